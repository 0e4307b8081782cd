package internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.google.android.renderscript.Toolkit;

import java.io.File;

/**
 * Records a view into a video file: every frameInterval ms, on the main looper, the view is drawn
 * into a bitmap, blurred when blurEnabled, and handed to the encoder with its time since start.
 * stop completes the file and reports it to the listener, or null when encoding failed.
 */
public class ScreenRecorder {
    private static final int BLUR_RADIUS = 25;

    public final View view;
    public AnalyticsModule listener;
    public boolean isRecording;
    public boolean blurEnabled;
    public VideoEncoder encoder;
    public long frameInterval;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private File file;
    private long startTime;
    private boolean failed;

    private final Runnable capture = new Runnable() {
        @Override
        public void run() {
            try {
                Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(frame));
                if (blurEnabled) {
                    frame = Toolkit.INSTANCE.blur(frame, BLUR_RADIUS);
                }
                encoder.encodeFrame(frame, (SystemClock.uptimeMillis() - startTime) * 1000L);
            } catch (RuntimeException e) {
                // No further frames: the recording is reported as failed when it stops.
                Log.e("VexoAnalytics", String.format("Could not capture screen: %s", e.getMessage()));
                failed = true;
                return;
            }
            handler.postDelayed(this, frameInterval);
        }
    };

    public ScreenRecorder(View view) {
        this.view = view;
    }

    public void start(File file) {
        try {
            encoder.start(file);
        } catch (Exception e) {
            Log.e("VexoAnalytics", String.format("Could not start screen recording: %s", e.getMessage()));
            return;
        }
        this.file = file;
        this.failed = false;
        this.isRecording = true;
        this.startTime = SystemClock.uptimeMillis();
        handler.post(capture);
    }

    public void stop() {
        if (!isRecording) {
            return;
        }
        handler.removeCallbacks(capture);
        isRecording = false;
        try {
            encoder.finish();
        } catch (RuntimeException e) {
            Log.e("VexoAnalytics", String.format("Could not complete screen recording: %s", e.getMessage()));
            failed = true;
        }
        listener.onRecordingComplete(failed ? null : file);
    }
}
