/*
 * Fills a parabola that peaks at 1 in the centre. One instance is shared.
 */
package org.alrerio.spectrum.window;

public final class WelchWindow implements WindowFunction {

    public static final WelchWindow INSTANCE = new WelchWindow();

    private WelchWindow() {
    }

    @Override
    public void fill(float[] data) {
        final int N = data.length;
        for (int i = 0; i < N; i++) {
            // The (N+1)/2 divisor keeps the ends above zero. For N=5, i=0 gives 1-(2/3)² = 5/9.
            data[i] = 1 - (float)Math.pow((i - (N-1)/(float)2) / ((N+1)/(float)2), 2);
        }
    }
}
