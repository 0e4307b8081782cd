package internal;

import java.util.Collections;
import java.util.Map;

/**
 * Recording settings from the host's configuration map. A null map or a missing key gives the
 * default; numbers may arrive as any Number, as a bridge hands them over.
 */
public class RecordingConfig {
    public final boolean enabled;
    public final boolean disabled;
    public final boolean blurEnabled;
    /** "very-low", "low", "medium" or "high"; null when absent. */
    public final String quality;
    /** Milliseconds between captured frames. */
    public final long frameInterval;
    /** Allowed recording length in seconds. */
    public final double minDuration;
    public final double maxDuration;

    public RecordingConfig(Map<String, Object> configuration) {
        final Map<String, Object> map = configuration != null ? configuration : Collections.emptyMap();
        this.enabled = Boolean.TRUE.equals(map.get("enabled"));
        this.disabled = Boolean.TRUE.equals(map.get("disabled"));
        this.blurEnabled = Boolean.TRUE.equals(map.get("blurEnabled"));
        this.quality = (String) map.get("quality");
        this.frameInterval = number(map.get("frameInterval"), 1000L).longValue();
        this.minDuration = number(map.get("minDuration"), 5.0).doubleValue();
        this.maxDuration = number(map.get("maxDuration"), 300.0).doubleValue();
    }

    private static Number number(Object value, Number fallback) {
        return value instanceof Number ? (Number) value : fallback;
    }
}
