/*
 * Connects a host activity to screen recording and upload. The first configure call sets up the
 * recordings directory, the uploader, the config and a recorder on the window's root view. Any
 * call that passes device id, api key and configuration refreshes the config and credentials and
 * asks the uploader to send pending recordings. startRecording trims storage, picks encoder
 * settings from the configured quality and starts the recorder into a new per-recording directory.
 * When a recording completes, onRecordingComplete writes a metadata file next to the video and
 * enqueues both for upload. startRecording and stopRecording throw until configure has run.
 * blurImage works on its own, without any of this state.
 */
package co.gallavik.vexoanalytics;

import internal.AnalyticsModule;
import internal.DirectoryUsage;
import internal.FileUtils;
import internal.RecordingConfig;
import internal.RecordingMetadata;
import internal.RecordingUploader;
import internal.ScreenRecorder;
import internal.VideoEncoder;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.google.android.renderscript.Toolkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

public final class VexoAnalytics implements AnalyticsModule {

    /**
     * Parent of all per-recording directories. Each recording has its own subdirectory, so
     * deleting a parent removes the video and its metadata together.
     */
    public File recordingsDir;

    /**
     * Weak so the module does not keep the activity alive. Null here also means configure has
     * never run.
     */
    public WeakReference<Activity> activityRef;

    public ScreenRecorder recorder;

    public RecordingUploader uploader;

    public RecordingConfig config;

    public void configure(final String deviceId, final String apiKey, final Map<String, Object> configuration, final Activity activity) throws VexoAnalyticsException {
        if (activity == null) {
            throw new VexoAnalyticsException("Main activity cannot be null");
        }
        // Setup happens only on the first call; later calls keep the first activity's view and
        // directory even if a different activity is passed.
        if (this.activityRef == null) {
            this.activityRef = new WeakReference<>(activity);
            final ContextWrapper cw = new ContextWrapper(this.activityRef.get().getApplicationContext());
            // getDir opens or creates a private app directory named after the files directory's
            // name, and recordings live in a subdirectory of it.
            final File filesDir = cw.getDir(this.activityRef.get().getApplicationContext().getFilesDir().getName(), Context.MODE_PRIVATE);
            this.recordingsDir = new File(filesDir, "co.gallavik.vexoanalytics");
            // exists is checked first, so a directory left from an earlier run is reused and not
            // treated as a failure.
            if (!this.recordingsDir.exists() && !this.recordingsDir.mkdir()) {
                throw new VexoAnalyticsException("Could not create session replays directory");
            }
            this.uploader = new RecordingUploader(this.activityRef.get().getApplicationContext(), this.recordingsDir);
            this.config = new RecordingConfig(configuration);
            View view = this.activityRef.get().getWindow().getDecorView().getRootView();
            this.recorder = new ScreenRecorder(view);
            // This module is the recorder's listener; onRecordingComplete below is the
            // AnalyticsModule method it overrides.
            this.recorder.listener = this;
        }
        // If any of the three is missing, setup still happens, but the uploader keeps whatever
        // credentials it had. onRecordingComplete then does not enqueue new recordings.
        if (deviceId != null && apiKey != null && configuration != null) {
            this.config = new RecordingConfig(configuration);
            // A configuration that disables recording stops a recording already in progress.
            if (this.recorder != null && (!this.config.enabled || this.config.disabled)) {
                this.recorder.stop();
            }

            uploader.deviceId = deviceId;
            uploader.apiKey = apiKey;
            uploader.config = config;
            // Pending uploads are started again each time full credentials are supplied.
            uploader.uploadPending(uploader.context);
        }

    }

    @Override
    public void onRecordingComplete(File file) {
        if (file == null) {
            return;
        }
        // If recording was disabled after it started, the finished recording is deleted instead of
        // uploaded.
        if (!config.enabled || config.disabled) {
            FileUtils.deleteDirectory(file.getParentFile());
            return;
        }
        String name = FileUtils.stripExtension(file.getName());
        File dir = file.getParentFile();
        // The timestamp marks when the recording completed, not when it started.
        long timestamp = System.currentTimeMillis();
        View rootView = activityRef.get().getWindow().getDecorView().getRootView();
        String versionName = "";

        if (activityRef.get() != null) {
            try {
                final Context context = activityRef.get().getApplicationContext();
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                Log.e("VexoAnalytics", "Failed to get app version." + ex.getMessage());
            }
        }

        // The root view's size is stored here, and the worker later sends it as the source width
        // and height.
        RecordingMetadata data = new RecordingMetadata(versionName, rootView.getWidth(), rootView.getHeight(), timestamp);
        // The metadata file shares the video's base name: abc.mp4 gets abc.dat in the same
        // directory.
        File metadataFile = new File(dir, String.format("%s.dat", name));
        try {
            FileOutputStream fileOut = new FileOutputStream(metadataFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(data);
            out.close();
            fileOut.close();
        } catch (IOException ex) {
            Log.d("VexoAnalytics", String.format("Could not create session replay metadata file: %s", ex.getMessage()));
            metadataFile = null;
        }
        // Without metadata the worker would fail on this recording anyway, so its directory is
        // deleted now.
        if (metadataFile == null) {
            FileUtils.deleteDirectory(file.getParentFile());
            return;
        }

        // Without credentials and config, the files are left on disk, not deleted.
        if (uploader.deviceId != null && uploader.apiKey != null && uploader.config != null) {
            this.uploader.enqueue(uploader.context, file, metadataFile);
        } else {
            Log.d("VexoAnalytics", "Session replay uploader not configured");
        }
    }

    public void startRecording(final String name) throws VexoAnalyticsException {
        if (this.activityRef == null) {
            throw new VexoAnalyticsException("Module is not configured");
        }
        // Only one recording runs at a time; a start call during a recording is ignored.
        if (this.recorder.isRecording || !config.enabled || config.disabled) {
            Log.d("VexoAnalytics", "Recording not allowed");
            return;
        }
        final File directory = this.recordingsDir;
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException("The provided file is not a directory.");
        }
        // The scan covers subdirectories only. It tracks the least recently modified one and their
        // total size.
        File oldestDirectory = null;
        long totalSize = 0L;
        DirectoryUsage usage = null;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    if (oldestDirectory == null || file.lastModified() < oldestDirectory.lastModified()) {
                        oldestDirectory = file;
                    }
                    totalSize += FileUtils.directorySize(file);
                }
            }
            // Bytes are converted to whole MiB by truncation, so 52,428,799 bytes counts as 49.
            usage = new DirectoryUsage(oldestDirectory, totalSize / 1048576L);
        }

        // At most one directory, the oldest, is removed per start, so usage can stay above 50 MiB
        // after this.
        if (usage != null && usage.sizeMb >= 50L && usage.oldestDirectory != null) {
            FileUtils.deleteDirectory(usage.oldestDirectory);
        }

        final File recordingDir = new File(this.recordingsDir, name);
        // mkdir fails if the name already exists, so reusing a recording name skips that recording
        // with only a debug log.
        if (!recordingDir.mkdir()) {
            Log.d("VexoAnalytics", "Could not create session replay directory");
            return;
        }
        final File newFile = new File(recordingDir, String.format("%s.mp4", name));
        recorder.blurEnabled = config.blurEnabled;
        String quality = config.quality;
        // A missing quality setting means "low".
        if (quality == null) {
            quality = "low";
        }
        // Pick the encoder settings for the configured quality
        switch (quality) {
            // Each case reads the root view's current size, so the view must already be laid out
            // when recording starts.
            case "very-low": {
                final int width = recorder.view.getWidth();
                final int height = recorder.view.getHeight();
                final VideoEncoder encoder = new VideoEncoder(325440, 2, 360);
                encoder.setSourceSize(width, height);
                recorder.encoder = encoder;
                break;
            }
            case "medium": {
                final int width = recorder.view.getWidth();
                final int height = recorder.view.getHeight();
                final VideoEncoder encoder = new VideoEncoder(579840, 5, 640);
                encoder.setSourceSize(width, height);
                recorder.encoder = encoder;
                break;
            }
            case "low": {
                final int width = recorder.view.getWidth();
                final int height = recorder.view.getHeight();
                final VideoEncoder encoder = new VideoEncoder(325440, 3, 480);
                encoder.setSourceSize(width, height);
                recorder.encoder = encoder;
                break;
            }
            case "high": {
                final int width = recorder.view.getWidth();
                final int height = recorder.view.getHeight();
                final VideoEncoder encoder = new VideoEncoder(579840, 15, 720);
                encoder.setSourceSize(width, height);
                recorder.encoder = encoder;
                break;
            }
            // An unknown quality leaves recorder.encoder as it was, which may be an encoder from
            // an earlier recording.
            default:
                break;
        }
        // The frame interval comes from config whatever the quality.
        recorder.frameInterval = config.frameInterval;
        recorder.start(newFile);
    }

    public void stopRecording() throws VexoAnalyticsException {
        if (this.activityRef == null) {
            throw new VexoAnalyticsException("Module is not configured");
        }
        // Stopping when nothing is recording does nothing, and does not throw.
        if (!this.recorder.isRecording) {
            return;
        }
        this.recorder.stop();
    }

    /**
     * Decodes Base64 into a Bitmap, blurs it with the RenderScript Toolkit, and returns it as a
     * Base64-encoded PNG.
     */
    public String blurImage(String image, int radius) throws VexoAnalyticsException {
        byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        // decodeByteArray returns null when the bytes are not a decodable image.
        if (bitmap == null) {
            throw new VexoAnalyticsException(
                    "Could not decode image to bitmap"
            );
        } else {
            final Bitmap blurred = Toolkit.INSTANCE.blur(bitmap, radius);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            blurred.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            // Base64.DEFAULT wraps the output with line breaks, so callers expecting a single-line
            // string must strip them.
            return Base64.encodeToString(imageBytes, Base64.DEFAULT);
        }
    }
}
