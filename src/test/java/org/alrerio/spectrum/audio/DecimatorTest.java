/*
 * Tests Decimator, which collects pushed 16-bit samples into a full-rate level plus one level per
 * stage and yields a packed transform for a level once its 64-sample buffer is full. outputs()
 * reads every level into a row of its own, so there is one more row than there are stages.
 */
package org.alrerio.spectrum.audio;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class DecimatorTest {
    private static final float[] FLAT = new float[64];
    static {
        Arrays.fill(FLAT, 1);
    }

    private static float[][] outputs(Decimator decimator, int stages) {
        float[][] out = new float[stages + 1][64];
        decimator.computeOutputs(FLAT, out);
        return out;
    }

    private static boolean zero(float[] values) {
        for (float value : values) {
            if (value != 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void eachStageYieldsOnlyOnceItsBufferIsFull() {
        Decimator decimator = new Decimator(64, 2);
        short[] ones = new short[64 * 4];
        Arrays.fill(ones, (short) 1000);

        // 63 samples leave the 64-sample buffer one short, so level 0 still reads all zero; the
        // 64th sample fills it.
        decimator.push(ones, 0, 63);
        assertTrue(zero(outputs(decimator, 2)[0]));
        decimator.push(ones, 0, 1);
        float[][] out = outputs(decimator, 2);
        // the packed transform of a constant has all its energy in the DC term
        assertEquals(64 * 1000, out[0][0], 1);
        assertEquals(0, out[0][2], 1e-3);
        assertTrue(zero(out[1]));

        // Level 1 halves the rate, so it fills after 128 input samples and level 2 after 256. Here
        // 64 more samples make 128, then 128 more make 256.
        decimator.push(ones, 64, 64);
        assertFalse(zero(outputs(decimator, 2)[1]));
        assertTrue(zero(outputs(decimator, 2)[2]));
        decimator.push(ones, 0, 128);
        out = outputs(decimator, 2);
        assertFalse(zero(out[2]));
        // the low-pass stages pass DC at unit gain once settled
        assertEquals(64 * 1000, out[2][0], 64 * 1000 * 0.05);
    }

    @Test
    public void filterRemovesDcOffset() {
        // 90 buffers of a constant 1000: the plain decimator keeps a DC term of 64 × 1000, while
        // the enabled filter must bring it under 1% of that.
        short[] offset = new short[64 * 90];
        Arrays.fill(offset, (short) 1000);
        Decimator plain = new Decimator(64, 0);
        Decimator filtered = new Decimator(64, 0);
        filtered.setFilterEnabled(true);
        plain.push(offset, 0, offset.length);
        filtered.push(offset, 0, offset.length);
        assertEquals(64 * 1000, outputs(plain, 0)[0][0], 1);
        assertTrue(Math.abs(outputs(filtered, 0)[0][0]) < 64 * 1000 * 0.01);
    }

    @Test
    public void refusesBadSizes() {
        assertThrows(IllegalArgumentException.class, () -> new Decimator(0, 0));
        // 48 is not a power of two, and size 8 cannot take four stages.
        assertThrows(IllegalArgumentException.class, () -> new Decimator(48, 0));
        assertThrows(IllegalArgumentException.class, () -> new Decimator(64, -1));
        assertThrows(IllegalArgumentException.class, () -> new Decimator(8, 4));
    }
}
