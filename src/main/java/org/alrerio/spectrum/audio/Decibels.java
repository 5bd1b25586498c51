package org.alrerio.spectrum.audio;

/**
 * Decibel conversions.
 */
public class Decibels {
    /**
     * Lowest level, 2^-45 in decibels.
     */
    public static final float minDecibels = ((float)Math.log10(1.0d / ((double)(1 << 15) * (1 << 30))) * 10.0f);

    /**
     * Converts power values to decibels in-place.
     *
     * @param amplitudes the power spectrum
     */
    public static void toDecibels(float[] amplitudes) {
        for (int i = 0; i < amplitudes.length; ++i) {
            float value = amplitudes[i];
            // Values below 2^-15 are clamped so the log stays finite; this floor matches
            // minDecibels.
            if (value < 1.0f / (1 << 15)) {
                value = 1.0f / (1 << 15);
            }
            // Dividing by 2^30, the square of 16-bit full scale, makes 0 dB full scale.
            amplitudes[i] = (float)Math.log10(value / (1 << 30)) * 10.0f; // dBFS
        }
    }
}
