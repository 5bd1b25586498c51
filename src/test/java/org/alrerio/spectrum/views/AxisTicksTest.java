/*
 * Tests AxisTicks. rangeTicks spaces ticks at round steps over a linear range, and create places
 * ticks on a log10 axis by decades, by chosen digits or by every digit, depending on the space
 * given. The digit counters size the tick labels.
 */
package org.alrerio.spectrum.views;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AxisTicksTest {
    /**
     * Copies the iterable ticks into an array for assertArrayEquals.
     */
    private static float[] ticks(AxisTicks ticks) {
        List<Float> values = new ArrayList<>();
        for (float value : ticks) {
            values.add(value);
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * Converts the given values to log10 in place, matching the units create works in.
     */
    private static float[] log(float... values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) Math.log10(values[i]);
        }
        return values;
    }

    @Test
    public void linearTicksSnapToRoundSteps() {
        // The third argument steers the step rather than fixing the count: 10, 3 and 7 give steps
        // of 10, 25 and 20. The range starting at -135 gets its first tick at -120, the first
        // multiple of 20 inside it.
        assertArrayEquals(new float[]{0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100}, ticks(AxisTicks.rangeTicks(0, 100, 10)), 1e-4f);
        assertArrayEquals(new float[]{0, 25, 50, 75, 100}, ticks(AxisTicks.rangeTicks(0, 100, 3)), 1e-4f);
        assertArrayEquals(new float[]{-120, -100, -80, -60, -40, -20, 0}, ticks(AxisTicks.rangeTicks(-135, 0, 7)), 1e-4f);
    }

    @Test
    public void logTicksPerDecadeFollowTheSpace() {
        // under two lines a decade: decades only
        assertArrayEquals(new float[]{0, 1, 2, 3, 4}, ticks(AxisTicks.create(0, 4, 4, true)), 1e-5f);
        // a masked subset of the digits
        assertArrayEquals(log(10, 20, 30, 50, 70, 100, 200, 300, 500, 700, 1000),
                ticks(AxisTicks.create(1, 3, 10, false)), 1e-5f);
        // every digit
        assertArrayEquals(log(10, 20, 30, 40, 50, 60, 70, 80, 90, 100),
                ticks(AxisTicks.create(1, 2, 12, true)), 1e-5f);
        // less than a decade: linear steps of the unlogged values
        assertArrayEquals(log(100, 150, 200, 250, 300), ticks(AxisTicks.create(2, 2.5f, 5, true)), 1e-5f);
    }

    @Test
    public void labelDigits() {
        assertEquals(3, AxisTicks.digitCount(-120, 0));
        // 48000 has five integer digits, while 0.5 to 0.9 needs only the one before the point.
        assertEquals(5, AxisTicks.digitCount(20, 48000));
        assertEquals(1, AxisTicks.digitCount(0.5f, 0.9f));
        assertEquals(0, AxisTicks.fractionDigitCount(0, 1000, 10));
        assertEquals(2, AxisTicks.fractionDigitCount(0, 1, 4));
    }
}
