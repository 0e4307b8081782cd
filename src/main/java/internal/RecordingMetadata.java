package internal;

import java.io.Serializable;

/** Written beside each finished video as <name>.dat and read back by the upload worker. */
public class RecordingMetadata implements Serializable {
    public final String appVersion;
    public final int width;
    public final int height;
    public final long timestamp;

    public RecordingMetadata(String appVersion, int width, int height, long timestamp) {
        this.appVersion = appVersion;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
    }
}
