package co.gallavik.vexoanalytics;

/** Thrown when the module is used before configure, or when its input cannot be used. */
public class VexoAnalyticsException extends Exception {
    public VexoAnalyticsException(String message) {
        super(message);
    }
}
