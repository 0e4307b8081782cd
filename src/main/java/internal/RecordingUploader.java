/*
 * Turns recordings on disk into WorkManager jobs. enqueue packs the credentials, both file paths
 * and the duration limits into the worker's input, and uploadPending scans the recordings
 * directory for complete pairs and enqueues each one. deviceId, apiKey and config are public
 * fields that must be set before either call, since enqueue reads all three.
 */
package internal;

import co.gallavik.vexoanalytics.SessionReplayWorker;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;

/**
 * Hands finished recordings to WorkManager, one SessionReplayWorker each. The work is unique per
 * recording name and kept when already pending, so a recording is never sent twice at once.
 */
public class RecordingUploader {
    public final Context context;
    private final File recordingsDir;
    public String deviceId;
    public String apiKey;
    public RecordingConfig config;

    public RecordingUploader(Context context, File recordingsDir) {
        this.context = context;
        this.recordingsDir = recordingsDir;
    }

    /**
     * Uses the context argument, not the field, to reach WorkManager. session.mp4 becomes work
     * named session, so a second call for it while the first is still pending is dropped under
     * KEEP.
     */
    public void enqueue(Context context, File video, File metadata) {
        final Data input = new Data.Builder()
                .putString("session_replay_api_key", apiKey)
                .putString("session_replay_device_id", deviceId)
                .putString("session_replay_recording_uri", video.getAbsolutePath())
                .putString("session_replay_metadata_uri", metadata.getAbsolutePath())
                .putDouble("session_replay_max_duration", config.maxDuration)
                .putDouble("session_replay_min_duration", config.minDuration)
                .build();
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SessionReplayWorker.class)
                .setInputData(input)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(
                FileUtils.stripExtension(video.getName()), ExistingWorkPolicy.KEEP, request);
    }

    /** Enqueues every recording directory that holds both <name>.mp4 and <name>.dat. */
    public void uploadPending(Context context) {
        final File[] directories = recordingsDir.listFiles();
        // listFiles gives null when the directory is missing or cannot be listed, which here means
        // there is nothing to upload.
        if (directories == null) {
            return;
        }
        for (File directory : directories) {
            final File video = new File(directory, String.format("%s.mp4", directory.getName()));
            final File metadata = new File(directory, String.format("%s.dat", directory.getName()));
            // A directory lacking either file is left alone. Stray plain files fail this check
            // too, since no child path can exist under them.
            if (video.exists() && metadata.exists()) {
                enqueue(context, video, metadata);
            }
        }
    }
}
