/*
 * Gives every element weight 1, so samples stay unchanged. One instance is shared.
 */
package org.alrerio.spectrum.window;

import java.util.Arrays;

public final class RectangularWindow implements WindowFunction {

    public static final RectangularWindow INSTANCE = new RectangularWindow();

    private RectangularWindow() {
    }

    @Override
    public void fill(float[] data) {
        Arrays.fill(data, 1);
    }
}
