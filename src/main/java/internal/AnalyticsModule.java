package internal;

import java.io.File;

/** Receives each finished recording from the ScreenRecorder; the file is null when encoding failed. */
public interface AnalyticsModule {
    void onRecordingComplete(File file);
}
