/*
 * Checks ColorMap's ramp from opaque black to opaque white, with brightness rising every 16
 * entries. A count of zero gives an empty result, and a negative count or a position of 1.5 is
 * refused.
 */
package org.alrerio.spectrum.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ColorMapTest {
    /**
     * Sums the red, green and blue bytes, ignoring alpha.
     */
    private static int brightness(int color) {
        return ((color >> 16) & 0xff) + ((color >> 8) & 0xff) + (color & 0xff);
    }

    @Test
    public void rampRunsFromBlackToWhite() {
        int[] colors = ColorMap.generateColors(256, 2.0f / 3.0f, 1.0f, 1.0f, 1.0f);
        assertEquals(256, colors.length);
        assertEquals(0xff000000, colors[0]);
        assertEquals(0xffffffff, colors[255]);
        for (int i = 16; i < 256; i += 16) {
            assertTrue(brightness(colors[i]) > brightness(colors[i - 16]));
        }
        assertEquals(0, ColorMap.generateColors(0, 0, 1, 1, 1).length);
        assertThrows(IllegalArgumentException.class, () -> ColorMap.generateColors(-1, 0, 1, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> ColorMap.colorAt(1.5f, 0, 1, 1, 1));
    }
}
