/*
 * Tests WindowFunction.fill for each window. A 65-point fill must be symmetric about index 32 and
 * peak there at 1, or at the coefficient sum for the flat top, and the end values of short fills
 * must match each window.
 */
package org.alrerio.spectrum.window;

import static org.junit.Assert.*;

import org.junit.Test;

public class WindowFunctionTest {
    private static float[] fill(WindowFunction window, int n) {
        float[] data = new float[n];
        window.fill(data);
        return data;
    }

    @Test
    public void windowsAreSymmetricAndPeakInTheMiddle() {
        WindowFunction[] windows = {
                RectangularWindow.INSTANCE, TriangularWindow.INSTANCE, WelchWindow.INSTANCE,
                PowerCosineWindow.cosine, TwoTermCosineWindow.hann, TwoTermCosineWindow.hamming,
                ThreeTermCosineWindow.exactBlackman, FourTermCosineWindow.blackmanHarris,
                FourTermCosineWindow.nuttall, FourTermCosineWindow.minimumFourTerm, FiveTermCosineWindow.flatTop,
        };
        for (WindowFunction window : windows) {
            // An odd length puts a sample exactly at the center, index 32, so the peak can be
            // checked directly; the small tolerances allow for float rounding.
            float[] w = fill(window, 65);
            for (int i = 0; i < 65; i++) {
                assertEquals(window + " at " + i, w[i], w[64 - i], 1e-5);
                assertTrue(window + " at " + i, w[i] <= w[32] + 1e-6);
            }
            // the flat top's coefficients are not normalized: its peak is their sum
            assertEquals(window.toString(), window == FiveTermCosineWindow.flatTop ? 4.636 : 1, w[32], 0.01);
        }
    }

    @Test
    public void endValues() {
        // With three points the triangular and Welch windows stay above zero at the ends. Hann and
        // the cosine window reach zero there, and Hamming ends at 0.08.
        assertArrayEquals(new float[]{1, 1, 1}, fill(RectangularWindow.INSTANCE, 3), 0);
        assertArrayEquals(new float[]{0.5f, 1, 0.5f}, fill(TriangularWindow.INSTANCE, 3), 1e-6f);
        assertArrayEquals(new float[]{0.75f, 1, 0.75f}, fill(WelchWindow.INSTANCE, 3), 1e-6f);
        assertEquals(0, fill(TwoTermCosineWindow.hann, 9)[0], 1e-6);
        assertEquals(0.08f, fill(TwoTermCosineWindow.hamming, 9)[8], 1e-6);
        assertEquals(0, fill(PowerCosineWindow.cosine, 9)[0], 1e-6);
        assertEquals(0.00006f, fill(FourTermCosineWindow.blackmanHarris, 9)[0], 1e-5);
        assertEquals(0.00687f, fill(ThreeTermCosineWindow.exactBlackman, 9)[0], 1e-5);
        // the flat top dips below zero beside its ends
        assertTrue(fill(FiveTermCosineWindow.flatTop, 65)[10] < 0);
    }
}
