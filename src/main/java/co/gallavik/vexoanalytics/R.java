package co.gallavik.vexoanalytics;

public final class R {
  private R() {}
}
