/*
 * Fills a linear ramp that peaks at the centre. One instance is shared.
 */
package org.alrerio.spectrum.window;

public final class TriangularWindow implements WindowFunction {

    public static final TriangularWindow INSTANCE = new TriangularWindow();

    private TriangularWindow() {
    }

    @Override
    public void fill(float[] data) {
        final int N = data.length;
        for (int i = 0; i < N; i++) {
            // Dividing by (N+1)/2 keeps the ends above zero. For N=5 this gives 1/3, 2/3, 1, 2/3,
            // 1/3.
            data[i] = 1 - Math.abs((i - (N-1)/(float)2) / ((N+1)/(float)2));
        }
    }
}
