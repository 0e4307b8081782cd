/*
 * Bundles one recording for upload into final fields that the constructor sets once and nothing
 * later changes; it does no checking, so null ids or empty bytes pass straight through.
 */
package internal;

/** One recording as the upload sends it: the gzipped video and the values of its headers. */
public class RecordingData {
    public final String recordingId;
    public final String appVersion;
    /**
     * Stored as the given array without a copy, so later writes to that array show up here.
     */
    public final byte[] data;
    public final long duration;
    public final long framesProcessed;
    public final long timestamp;
    public final int width;
    public final int height;
    public final int sourceWidth;
    public final int sourceHeight;

    public RecordingData(String recordingId, String appVersion, byte[] data, long duration, long framesProcessed,
                         long timestamp, int width, int height, int sourceWidth, int sourceHeight) {
        this.recordingId = recordingId;
        this.appVersion = appVersion;
        this.data = data;
        this.duration = duration;
        this.framesProcessed = framesProcessed;
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
    }
}
