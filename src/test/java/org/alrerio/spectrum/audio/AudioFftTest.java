/*
 * Tests AudioFft's setup and lifecycle rules under Robolectric. configure checks the FFT size and
 * decimation count and is refused while running, and start refuses a second call. A failed start
 * leaves nothing running, smoothing must stay in [0, 1), and every window or test-signal
 * preference value resolves to an implementation.
 */
package org.alrerio.spectrum.audio;

import static org.junit.Assert.*;

import org.alrerio.spectrum.R;
import org.alrerio.spectrum.SpectrumActivityTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AudioFftTest {
    /**
     * The anonymous subclass returns the power array unchanged from processSpectrum, so only the
     * base class's own checks are exercised.
     */
    private final AudioFft fft = new AudioFft(RuntimeEnvironment.getApplication()) {
        @Override
        protected float[] processSpectrum(float[] power) {
            return power;
        }
    };

    @Test
    public void configureRefusesBadSizes() {
        assertThrows(IllegalArgumentException.class, () -> fft.configure(0, 0));
        // 1000 is not a power of two. With size 8, four decimations are refused while three are
        // accepted, so the limit is log2 of the size.
        assertThrows(IllegalArgumentException.class, () -> fft.configure(1000, 0));
        assertThrows(IllegalArgumentException.class, () -> fft.configure(8, -1));
        assertThrows(IllegalArgumentException.class, () -> fft.configure(8, 4));
        fft.configure(8, 3);
        assertEquals(3, fft.getDecimationCount());
    }

    @Test
    public void configureRefusesWhileRunning() throws Exception {
        fft.configure(1024, 1);
        fft.setUpdateIntervalMs(50);
        fft.start();
        try {
            // Both calls must fail while running. The finally block stops the analyser even if an
            // assertion fails.
            assertThrows(IllegalStateException.class, () -> fft.configure(2048, 1));
            assertThrows(IllegalStateException.class, fft::start);
        } finally {
            fft.stop();
        }
        assertFalse(fft.isRunning());
        fft.configure(2048, 1);
    }

    @Test
    @Config(shadows = SpectrumActivityTest.RefusingRecorder.class)
    public void failedStartCanBeTriedAgain() {
        fft.configure(1024, 1);
        // The shadowed recorder refuses to start, so each start throws AudioException. The second
        // call throws the same exception rather than IllegalStateException, so the failure left no
        // running state behind.
        assertThrows(AudioException.class, fft::start);
        assertThrows(AudioException.class, fft::start);
        assertFalse(fft.isRunning());
    }

    @Test
    public void smoothingMustStayBelowOne() {
        assertThrows(IllegalArgumentException.class, () -> fft.setSmoothing(1));
        assertThrows(IllegalArgumentException.class, () -> fft.setSmoothing(-0.01f));
        fft.setSmoothing(0);
        fft.setSmoothing(0.99f);
        assertEquals(0.99f, fft.getSmoothing(), 0);
    }

    @Test
    public void everySettingsNameHasAWindowOrSource() {
        for (String name : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.pref_windowFunction_values)) {
            assertNotNull(name, AudioFft.findWindow(name));
        }
        String none = RuntimeEnvironment.getApplication().getString(R.string.pref_testSignal_default);
        for (String name : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.pref_testSignal_values)) {
            // Only the default test-signal value maps to no source; every other value must find
            // one.
            assertEquals(name, name.equals(none), AudioFft.findSource(name) == null);
        }
    }
}
