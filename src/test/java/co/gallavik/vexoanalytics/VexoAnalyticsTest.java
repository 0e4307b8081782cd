/*
 * Drives VexoAnalytics end to end on a Robolectric activity. setUp points SessionReplayWorker at a
 * MockWebServer and runs WorkManager on a synchronous executor, so uploads that configure or
 * stopRecording enqueue run without a background thread. Each test stages recordings on disk,
 * either by hand or by recording the activity through a shadow encoder. It then checks the request
 * sent, the files left behind and the recorder's state.
 */
package co.gallavik.vexoanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Base64;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import internal.RecordingMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Each job as a host app drives it: VexoAnalytics on a Robolectric activity, uploads through WorkManager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VexoAnalyticsTest {
    /**
     * Turns recording on, with blur, and captures every 100 ms, so a 250 ms idle yields frames at
     * 0, 100 and 200 ms. minDuration and maxDuration keep their defaults of 5 and 300 seconds.
     */
    private static final Map<String, Object> ENABLED = Map.of("enabled", true, "blurEnabled", true, "frameInterval", 100);
    /**
     * One I420 frame at 320 by 470: 150,400 luma bytes plus half that again for chroma, 225,600 in
     * all. The shadow codec's buffers are this size and it copies input to output, so the video's
     * length counts frames.
     */
    private static final int FRAME_BYTES = 320 * 470 * 3 / 2;

    private final MockWebServer server = new MockWebServer();
    private final VexoAnalytics analytics = new VexoAnalytics();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Points every upload at the mock server. The field is static, so it is set per test
        // before any work can run.
        SessionReplayWorker.baseUrl = server.url("/api").toString();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Drains the main looper so tasks posted during activity setup have run before the tests
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        final Context context = activity.getApplicationContext();
        // SynchronousExecutor runs each work request on the thread that enqueued it, so an upload
        // happens inside the call that triggered it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The app version that the x-vexo-recordings-app-version header is expected to carry.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.2.3";
        // Configured without credentials or settings, which leaves recording off; the first check
        // in startRecordingSkipsWhenDisabledOrNameIsUsed relies on this.
        analytics.configure(null, null, null, activity);
    }

    @After
    public void tearDown() throws IOException {
        // Closes the test WorkManager database so the next test can initialize its own.
        WorkManagerTestInitHelper.closeWorkDatabase();
        server.shutdown();
    }

    @Test
    public void refusesNullActivityAndUseBeforeConfigure() {
        final VexoAnalytics unconfigured = new VexoAnalytics();
        // Even with valid settings, a null activity is refused.
        assertThrows(VexoAnalyticsException.class, () -> unconfigured.configure("device", "key", ENABLED, null));
        assertThrows(VexoAnalyticsException.class, () -> unconfigured.startRecording("session"));
        assertThrows(VexoAnalyticsException.class, unconfigured::stopRecording);
    }

    @Test
    public void configureWithCredentialsUploadsRecordingLeftOnDisk() throws Exception {
        // A track duration of 12,000,000 µs. The expected headers are 12 seconds and 12 times the
        // track's frame rate of 10, which gives 120 frames.
        final File video = leaveRecording("earlier", 12_000_000L);
        // An empty 200 response accepts the upload.
        server.enqueue(new MockResponse());

        // Credentials make configure enqueue the recording left over from the earlier run.
        analytics.configure("device", "key", ENABLED, activity);

        final RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/devices/device/recordings/earlier", request.getPath());
        assertEquals("12", request.getHeader("x-vexo-recordings-duration-in-seconds"));
        assertEquals("120", request.getHeader("x-vexo-recordings-frames-processed"));
        // After a successful upload the whole recording directory is removed, not just the video.
        assertFalse(video.getParentFile().exists());
    }

    @Test
    public void configureThatDisablesRecordingStopsAndDropsIt() throws Exception {
        // A fake H.264 encoder whose buffers hold one frame and which passes input bytes through
        // unchanged.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        analytics.configure("device", "key", ENABLED, activity);
        analytics.startRecording("live");
        // 150 ms lets the frames at 0 and 100 ms be captured before recording is turned off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));

        analytics.configure("device", "key", Map.of("enabled", false), activity);

        // Turning enabled off stops the recorder and deletes the live recording's directory, and
        // nothing is uploaded.
        assertFalse(analytics.recorder.isRecording);
        assertFalse(new File(analytics.recordingsDir, "live").exists());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void recordsFramesAndUploadsTheVideo() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        analytics.configure("device", "key", ENABLED, activity);
        final File directory = new File(analytics.recordingsDir, "session");
        // Registers a track for the video path before the file is written, reporting 9.5 s, which
        // is more than the default 5 s minDuration.
        addTrack(new File(directory, "session.mp4"), 9_500_000L);
        server.enqueue(new MockResponse());

        analytics.startRecording("session");
        // 250 ms of looper time runs the capture task at 0, 100 and 200 ms; the next one would
        // fall at 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        analytics.stopRecording();

        final RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/devices/device/recordings/session", request.getPath());
        assertEquals("key", request.getHeader("X-Api-Key"));
        assertEquals("1.2.3", request.getHeader("x-vexo-recordings-app-version"));
        assertEquals("320", request.getHeader("x-vexo-recordings-source-width"));
        assertEquals("470", request.getHeader("x-vexo-recordings-source-height"));
        // The body is multipart, and its first part is the gzipped video, which decompresses to
        // exactly three frames.
        final String boundary = MediaType.parse(request.getHeader("Content-Type")).parameter("boundary");
        final MultipartReader.Part part = new MultipartReader(request.getBody(), boundary).nextPart();
        final byte[] video = new GZIPInputStream(part.body().inputStream()).readAllBytes();
        assertEquals("frames at 0, 100 and 200 ms", 3 * FRAME_BYTES, video.length);
        assertFalse(directory.exists());
    }

    @Test
    public void startRecordingSkipsWhenDisabledOrNameIsUsed() throws Exception {
        // With the setUp configuration recording is off, so no directory is created.
        analytics.startRecording("off");
        assertFalse(new File(analytics.recordingsDir, "off").exists());

        analytics.configure("device", "key", ENABLED, activity);
        // An existing directory with that name makes startRecording refuse rather than reuse it.
        assertTrue(new File(analytics.recordingsDir, "used").mkdir());
        analytics.startRecording("used");
        assertFalse(analytics.recorder.isRecording);
    }

    @Test
    public void startRecordingRemovesOldestRecordingOnceStorageIsFull() throws Exception {
        analytics.configure("device", "key", ENABLED, activity);
        // setLength sizes the files without writing data, 30 and 20 MiB for 50 MiB in total.
        // Modification times of 1,000 and 2,000 ms make oldest the least recently modified.
        final File oldest = sparseRecording("oldest", 30, 1_000L);
        final File newer = sparseRecording("newer", 20, 2_000L);

        // With that usage, starting is expected to delete oldest, keep newer and still record.
        analytics.startRecording("next");

        assertFalse(oldest.exists());
        assertTrue(newer.exists());
        assertTrue(analytics.recorder.isRecording);
    }

    @Test
    public void uploadDropsRefusedRecordingAndKeepsOneForRetry() throws Exception {
        final File refused = leaveRecording("refused", 12_000_000L);
        // A 401 means the recording will never be accepted, so its directory is deleted.
        server.enqueue(new MockResponse().setResponseCode(401));
        analytics.configure("device", "key", ENABLED, activity);
        assertFalse(refused.getParentFile().exists());

        final File failing = leaveRecording("failing", 12_000_000L);
        // A 500 counts as temporary: the files stay and the work is left ENQUEUED for a retry.
        // That makes one request for each recording.
        server.enqueue(new MockResponse().setResponseCode(500));
        analytics.configure("device", "key", ENABLED, activity);
        assertTrue(failing.exists());
        final WorkInfo work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("failing").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void uploadDiscardsRecordingsThatCanNeverBeSent() throws Exception {
        // 2 s is under the default 5 s minimum, so the recording is deleted without any request.
        final File tooShort = leaveRecording("short", 2_000_000L);
        analytics.configure("device", "key", ENABLED, activity);
        assertFalse(tooShort.getParentFile().exists());

        final File video = leaveRecording("orphan", 12_000_000L);
        // A metadata path that does not exist makes the upload drop the directory rather than
        // retry it.
        analytics.uploader.enqueue(activity, video, new File(video.getParentFile(), "missing.dat"));
        assertFalse(video.getParentFile().exists());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void blurImageSoftensAnEdgeAndKeepsTheSize() throws Exception {
        // Left half black, right half white from x = 10.
        final Bitmap image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        for (int x = 10; x < 20; x++) {
            for (int y = 0; y < 10; y++) {
                image.setPixel(x, y, Color.WHITE);
            }
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);

        // With radius 3, the pixel at x = 9 lies within reach of the white columns and should turn
        // grey, while x = 0 lies 10 away and should stay black.
        final byte[] result = Base64.decode(analytics.blurImage(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), 3), Base64.DEFAULT);

        final Bitmap blurred = BitmapFactory.decodeByteArray(result, 0, result.length);
        assertEquals(20, blurred.getWidth());
        assertEquals(10, blurred.getHeight());
        final int edge = Color.red(blurred.getPixel(9, 5));
        assertTrue("edge is grey: " + edge, edge > 0 && edge < 255);
        assertEquals(Color.BLACK, blurred.getPixel(0, 5));
    }

    @Test
    public void blurImageRejectsBytesThatAreNoImage() {
        // Valid Base64 whose bytes do not decode as an image.
        final String junk = Base64.encodeToString("no image here".getBytes(), Base64.DEFAULT);
        assertThrows(VexoAnalyticsException.class, () -> analytics.blurImage(junk, 3));
    }

    /** A finished recording as an earlier run leaves it: the video, its metadata and the track it reports. */
    private File leaveRecording(String name, long durationUs) throws IOException {
        // Names the video and the metadata after the directory, which is the layout uploadPending
        // looks for.
        final File directory = new File(analytics.recordingsDir, name);
        directory.mkdir();
        final File video = new File(directory, name + ".mp4");
        // An empty file is enough, since the track registered below supplies the duration and
        // frame rate.
        new FileOutputStream(video).close();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(directory, name + ".dat")))) {
            out.writeObject(new RecordingMetadata("1.2.3", 320, 470, 42L));
        }
        addTrack(video, durationUs);
        return video;
    }

    /**
     * Ties this format to the path, so extracting that file reports the duration and a frame rate
     * of 10, whatever the file holds.
     */
    private static void addTrack(File video, long durationUs) {
        final MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 470);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format, new byte[0]);
    }

    private File sparseRecording(String name, int sizeMb, long lastModified) throws IOException {
        final File directory = new File(analytics.recordingsDir, name);
        directory.mkdir();
        try (RandomAccessFile file = new RandomAccessFile(new File(directory, name + ".mp4"), "rw")) {
            // Multiplying by 1,048,576 as a long gives sizes in MiB without int overflow.
            file.setLength(sizeMb * 1048576L);
        }
        // Set after the file is created, because creating the file would update the directory's
        // time.
        directory.setLastModified(lastModified);
        return directory;
    }
}
