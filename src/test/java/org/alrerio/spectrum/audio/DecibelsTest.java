/*
 * Checks the in-place dB conversion, where 2^30, the square of the 16-bit full scale 2^15, reads
 * as 0 dB.
 */
package org.alrerio.spectrum.audio;

import static org.junit.Assert.*;

import org.junit.Test;

public class DecibelsTest {
    @Test
    public void fullScaleIsZeroAndSilenceIsTheFloor() {
        // 1/2^15 over 2^30 is 2^-45, and 10·log10(2^-45) ≈ -135.46, so this entry lands exactly on
        // the floor, as 0 and -1 do.
        float[] power = {1 << 30, (1 << 30) / 100f, 0, -1, 1.0f / (1 << 15)};
        Decibels.toDecibels(power);
        assertEquals(0, power[0], 1e-5);
        assertEquals(-20, power[1], 1e-4);
        assertEquals(Decibels.minDecibels, power[2], 1e-4);
        assertEquals(Decibels.minDecibels, power[3], 1e-4);
        assertEquals(Decibels.minDecibels, power[4], 1e-4);
        assertEquals(-135.46, Decibels.minDecibels, 0.01);
    }
}
