/*
 * Tests PowerSpectrum's bin layout and levels, with frequencies in cycles per sample. The
 * full-rate spectrum of N samples has N/2 + 1 bins, and each decimation level adds finer bins at
 * half the previous spacing below the full-rate ones. Samples reach feed in chunks, and results
 * are checked through Decibels and a peak search.
 */
package org.alrerio.spectrum.audio;

import static org.junit.Assert.*;

import org.alrerio.spectrum.window.RectangularWindow;
import org.alrerio.spectrum.window.TwoTermCosineWindow;
import org.junit.Test;

public class PowerSpectrumTest {
    /**
     * Rounds amplitude times a sine at the given cycles per sample to a short; 32767 keeps a
     * full-scale tone in range.
     */
    private static short[] tone(double cyclesPerSample, double amplitude, int length) {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            samples[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * cyclesPerSample * i));
        }
        return samples;
    }

    /**
     * Returns the index of the first largest value.
     */
    private static int highest(float[] values) {
        int peak = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[peak]) {
                peak = i;
            }
        }
        return peak;
    }

    @Test
    public void binLayoutWithoutDecimation() {
        assertEquals(513, PowerSpectrum.getSpectrumSize(1024, 0));
        float[] frequencies = PowerSpectrum.createBinFrequencies(16, 0);
        float[] widths = PowerSpectrum.createBinWidths(16, 0);
        assertEquals(9, frequencies.length);
        for (int k = 0; k <= 8; k++) {
            assertEquals(k / 16f, frequencies[k], 1e-7);
            assertEquals(1 / 16f, widths[k], 0);
        }
    }

    @Test
    public void binLayoutWithDecimations() {
        // Each level adds N/8 bins. With size 16 and one level, the full-rate bins 0 to 2/16 give
        // way to decimated bins 0 to 4/32 at spacing 1/32, giving 11 bins in place of 9. With 1024
        // and two levels the count is 513 + 2 × 128 = 769.
        assertEquals(769, PowerSpectrum.getSpectrumSize(1024, 2));
        assertArrayEquals(new float[]{0, 1 / 32f, 2 / 32f, 3 / 32f, 4 / 32f, 3 / 16f, 4 / 16f, 5 / 16f, 6 / 16f, 7 / 16f, 8 / 16f},
                PowerSpectrum.createBinFrequencies(16, 1), 1e-7f);
        assertArrayEquals(new float[]{1 / 32f, 1 / 32f, 1 / 32f, 1 / 32f, 1 / 32f, 1 / 16f, 1 / 16f, 1 / 16f, 1 / 16f, 1 / 16f, 1 / 16f},
                PowerSpectrum.createBinWidths(16, 1), 0);

        float[] frequencies = PowerSpectrum.createBinFrequencies(1024, 3);
        float[] widths = PowerSpectrum.createBinWidths(1024, 3);
        assertEquals(PowerSpectrum.getSpectrumSize(1024, 3), frequencies.length);
        assertEquals(0, frequencies[0], 0);
        assertEquals(0.5f, frequencies[frequencies.length - 1], 0);
        // Three levels divide the full-rate spacing 1/1024 by 2^3, giving 1/8192 at the bottom.
        assertEquals(1 / 8192f, widths[0], 0);
        for (int i = 1; i < frequencies.length; i++) {
            // each bin sits one bin width of its own level above the one below it
            assertEquals(widths[i], frequencies[i] - frequencies[i - 1], 1e-6);
        }
    }

    @Test
    public void fullScaleToneReadsZeroDecibelsWithRectangularWindow() {
        PowerSpectrum spectrum = new PowerSpectrum(1024, 0);
        spectrum.setWindow(RectangularWindow.INSTANCE);
        // 64 cycles in 1024 samples falls exactly on bin 64, and with no window there is no
        // leakage. The peak reads 0 dB and a distant bin stays at the floor.
        spectrum.feed(tone(64 / 1024.0, 32767, 1024), 0, 1024);
        float[] power = new float[spectrum.getBinCount()];
        spectrum.computePowerSpectrum(power);
        Decibels.toDecibels(power);
        assertEquals(64, highest(power));
        assertEquals(0, power[64], 0.01);
        assertEquals(Decibels.minDecibels, power[200], 1);
    }

    @Test
    public void decimatedLevelsResolveLowTones() {
        int size = 256;
        PowerSpectrum spectrum = new PowerSpectrum(size, 2);
        spectrum.setWindow(TwoTermCosineWindow.hann);
        float[] frequencies = PowerSpectrum.createBinFrequencies(size, 2);
        // below the full-rate first bin: only the decimated levels can place it
        double frequency = 1.5 / size / 4;
        // 2048 samples fed in chunks of 100, ending with one of 48, exercise partial pushes. Two
        // levels make the finest spacing 1/1024, so the tone at 1.5/1024 must peak within half
        // that spacing.
        short[] samples = tone(frequency, 16000, size * 8);
        for (int offset = 0; offset < samples.length; offset += 100) {
            spectrum.feed(samples, offset, Math.min(100, samples.length - offset));
        }
        float[] power = new float[spectrum.getBinCount()];
        spectrum.computePowerSpectrum(power);
        assertEquals(frequency, frequencies[highest(power)], 0.5 / size / 4);
    }
}
