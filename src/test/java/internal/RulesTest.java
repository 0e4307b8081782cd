/*
 * Checks two pure computations without a device: the output size that VideoEncoder.setSourceSize
 * derives, and RecordingConfig's defaults and number conversion.
 */
package internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** The rules the recording jobs rest on. */
public class RulesTest {
    @Test
    public void encoderSizeKeepsAspectWithEvenSidesAndNeverUpscales() {
        final VideoEncoder encoder = new VideoEncoder(325440, 3, 480);
        // The scale is 480/1080, so the width is 480 and the height is round(853.3) = 853, cleared
        // to the even 852.
        encoder.setSourceSize(1080, 1920);
        assertEquals(480, encoder.width);
        assertEquals(852, encoder.height);
        // The scale is 480/1081: 1921 gives round(852.98) = 853, then 852, and 1081 gives 480.
        encoder.setSourceSize(1921, 1081);
        assertEquals(852, encoder.width);
        assertEquals(480, encoder.height);
        // The shorter side, 321, is under 480, so the scale stays 1 and only the odd low bit is
        // dropped, giving 320 by 470.
        encoder.setSourceSize(321, 471);
        assertEquals(320, encoder.width);
        assertEquals(470, encoder.height);
    }

    @Test
    public void configFallsBackToDefaultsAndTakesAnyNumber() {
        final RecordingConfig defaults = new RecordingConfig(null);
        assertFalse(defaults.enabled);
        assertNull(defaults.quality);
        assertEquals(1000L, defaults.frameInterval);
        assertEquals(5.0, defaults.minDuration, 0.0);
        assertEquals(300.0, defaults.maxDuration, 0.0);

        // 250.0 is a Double, 2 an Integer and 60L a Long, and each is read through Number. So
        // 250.0 truncates to 250 and the others widen to doubles. disabled is absent and so false.
        final RecordingConfig given = new RecordingConfig(Map.of("enabled", true, "blurEnabled", true,
                "quality", "high", "frameInterval", 250.0, "minDuration", 2, "maxDuration", 60L));
        assertTrue(given.enabled && given.blurEnabled && !given.disabled);
        assertEquals("high", given.quality);
        assertEquals(250L, given.frameInterval);
        assertEquals(2.0, given.minDuration, 0.0);
        assertEquals(60.0, given.maxDuration, 0.0);
    }
}
