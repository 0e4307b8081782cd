/*
 * Uploads one finished screen recording as a background WorkManager job. doWork reads the video
 * file and its serialized metadata, gzips the video, and reads duration, size and frame rate from
 * the file's first track. It then hands the result to upload, which posts it as multipart form
 * data with the recording details in headers. Every outcome that can never succeed deletes the
 * video's whole parent directory, so the video and its metadata file are expected to share that
 * directory. Only a non-401 error response or an IOException from the call returns retry, which
 * leaves the files in place for the next attempt.
 */
package co.gallavik.vexoanalytics;

import internal.FileUtils;
import internal.RecordingData;
import internal.RecordingMetadata;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SessionReplayWorker extends Worker {
    /** Where recordings are uploaded; a host or a test may point it at another server. */
    public static String baseUrl = "https://api.replay-service.example";

    /**
     * Runs the call synchronously on the calling thread, so it must run off the main thread as
     * doWork does. The caller owns the returned Response and must close it.
     */
    public static Response upload(String apiKey, String deviceId, RecordingData recordingData) throws IOException {
        // Create a multipart body holding the Gzip compressed video bytes
        final MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM) // Set the content type to multipart/form-data
                .addFormDataPart("file",    // Name parameter for the content-disposition header
                        "video.gz",         // The filename of the part
                        // The value of the 'file' part along with its content type
                        RequestBody.create(recordingData.data, MediaType.parse("application/gzip")))
                .build(); // Build the multipart body


        // Numeric fields are sent as decimal strings; a 42-second recording sends "42" as the
        // duration header. The device id and recording id become path segments of the URL.
        final Request request = new Request.Builder()
                .header("x-vexo-recordings-duration-in-seconds", String.valueOf(recordingData.duration))
                .header("x-vexo-recordings-frames-processed", String.valueOf(recordingData.framesProcessed))
                .header("x-vexo-recordings-timestamp", String.valueOf(recordingData.timestamp))
                .header("x-vexo-recordings-width", String.valueOf(recordingData.width))
                .header("x-vexo-recordings-height", String.valueOf(recordingData.height))
                .header("x-vexo-recordings-source-width", String.valueOf(recordingData.sourceWidth))
                .header("x-vexo-recordings-source-height", String.valueOf(recordingData.sourceHeight))
                .header("x-vexo-recordings-app-version", recordingData.appVersion)
                .header("X-Api-Key", apiKey)
                .header("Content-Encoding", "gzip")
                .url(String.format("%s/devices/%s/recordings/%s", baseUrl, deviceId, recordingData.recordingId))
                .post(requestBody)
                .build();


        // A new client is built for each upload, and only the status of the response is used by
        // the caller.
        final OkHttpClient client = new OkHttpClient();
        return client.newCall(request).execute();
    }

    public SessionReplayWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // All inputs come from the work request's input Data. A missing key or device id fails
        // before any file path is known, so nothing is deleted in that case.
        final String apiKey = getInputData().getString("session_replay_api_key");
        final String deviceId = getInputData().getString("session_replay_device_id");

        if (apiKey == null || deviceId == null) {
            return Result.failure();
        }

        final String videoUri = getInputData().getString("session_replay_recording_uri");
        if (videoUri == null || videoUri.isEmpty()) {
            return Result.failure();
        }

        final String metadataUri = getInputData().getString("session_replay_metadata_uri");
        if (metadataUri == null || metadataUri.isEmpty()) {
            return Result.failure();
        }

        final File videoFile = new File(videoUri);
        // getRunAttemptCount starts at zero, so after three runs that returned retry, the fourth
        // run discards the recording instead of sending it again.
        if (getRunAttemptCount() >= 3) {
            FileUtils.deleteDirectory(videoFile.getParentFile());
            return Result.failure();
        }

        final File metadataFile = new File(metadataUri);
        // Either file missing makes the pair unusable, so the directory is dropped.
        if (!videoFile.exists() || !metadataFile.exists()) {
            FileUtils.deleteDirectory(videoFile.getParentFile());
            return Result.failure();
        }

        RecordingData recordingData;
        final MediaExtractor extractor = new MediaExtractor();
        try {
            // Read the raw video bytes
            final FileInputStream videoStream = new FileInputStream(videoFile.getAbsolutePath());
            // The whole video is held in memory, and later a gzipped copy of it as well. The
            // buffer length comes from the file channel's size.
            final int videoSize = (int) videoStream.getChannel().size();
            final byte[] videoBytes = new byte[videoSize];
            videoStream.read(videoBytes);
            videoStream.close();

            // Read the serialized metadata
            final RecordingMetadata metadata;
            try (final FileInputStream metadataStream = new FileInputStream(metadataFile.getAbsolutePath());
                 final ObjectInputStream objectStream = new ObjectInputStream(metadataStream)) {
                metadata = (RecordingMetadata) objectStream.readObject();
            }

            // Gzip the video bytes
            final ByteArrayOutputStream compressedStream = new ByteArrayOutputStream(videoSize);
            final OutputStream gzipStream = new GZIPOutputStream(compressedStream);
            gzipStream.write(videoBytes);
            // Closing the gzip stream writes its trailer, so toByteArray must come after close or
            // the data would be cut short.
            gzipStream.close();
            final byte[] compressedBytes = compressedStream.toByteArray();
            compressedStream.close();

            // The uncompressed file on disk is opened again to read its format, and track 0 is
            // taken as the source of every value.
            extractor.setDataSource(videoFile.getPath());
            if (extractor.getTrackCount() != 0) {
                final MediaFormat format = extractor.getTrackFormat(0);
                // Integer division truncates: 12,800,000 µs gives 12 seconds.
                final long duration = format.getLong("durationUs") / 1000000L;
                final int height = format.getInteger("height");
                final int width = format.getInteger("width");
                // The frame count is estimated, not counted: 10 fps over 12 s gives 120, and a
                // format without a frame-rate key gives 0.
                final long framesProcessed = format.containsKey("frame-rate")
                        ? format.getInteger("frame-rate") * duration : 0L;
                // width and height are the encoded video's, while the source size and timestamp
                // come from the metadata written when the recording finished.
                recordingData = new RecordingData(FileUtils.stripExtension(videoFile.getName()), metadata.appVersion,
                        compressedBytes, duration, framesProcessed, metadata.timestamp, width, height,
                        metadata.width, metadata.height);
            } else {
                Log.w("VexoAnalytics", "Could not get metadata from session replay");
                recordingData = null;
            }
        } catch (Exception e) {
            // Any exception while reading, deserializing, compressing or probing ends up as a null
            // recording and is handled with the empty-track case below.
            recordingData = null;
        } finally {
            extractor.release();
        }

        if (recordingData == null) {
            Log.e("VexoAnalytics", "Failed to read session replay. Discarding it.");
            FileUtils.deleteDirectory(videoFile.getParentFile());
            return Result.failure();
        }

        // Allowed duration range in seconds
        final double maxDuration = getInputData().getDouble("session_replay_max_duration", 300.0);
        final double minDuration = getInputData().getDouble("session_replay_min_duration", 5.0);
        if (recordingData.duration > maxDuration || recordingData.duration < minDuration) {
            Log.i("VexoAnalytics", "Session replay duration outside of range. Discarding it.");
            FileUtils.deleteDirectory(videoFile.getParentFile());
            return Result.failure();
        }

        // try-with-resources closes the response on every path, including the returns inside.
        try (final Response response = upload(apiKey, deviceId, recordingData)) {
            if (response.isSuccessful()) {
                FileUtils.deleteDirectory(videoFile.getParentFile());
                return Result.success();
            }

            // A 401 means the key is refused, and a retry would get the same answer, so the
            // recording is dropped. Other error statuses such as 500 return retry.
            if (response.code() == 401) {
                FileUtils.deleteDirectory(videoFile.getParentFile());
                return Result.failure();
            }

            return Result.retry();
        } catch (IOException e) {
            Log.w("VexoAnalytics", String.format("Unable to send session replay: %s", e.getMessage()));
            return Result.retry();
        }
    }
}
