/*
 * Fills a raised-cosine window a0 - a1·cos(2πi/(N-1)). Hamming and Hann differ only in their
 * coefficients.
 */
package org.alrerio.spectrum.window;

public abstract class TwoTermCosineWindow implements WindowFunction {

    private final float constantTerm;
    private final float cosineTerm;

    protected TwoTermCosineWindow(
            float a0,
            float a1
    ) {
        this.constantTerm = a0;
        this.cosineTerm = a1;
    }

    @Override
    public void fill(float[] data) {
        final int N = data.length;
        for (int i = 0; i < N; i++) {
            // The centre gives a0+a1 = 1 for both presets, since for N=5 and i=2 the cosine is
            // cos(π) = -1. The ends give a0-a1, which is 0 for Hann and 0.08 for Hamming.
            data[i] = constantTerm - cosineTerm * (float)Math.cos(2 * Math.PI * i / (N-1));
        }
    }

    public static final class Hamming extends TwoTermCosineWindow {
        private Hamming() {
            super(0.54f, 0.46f);
        }
    }
    public static final Hamming hamming = new Hamming();

    public static final class Hann extends TwoTermCosineWindow {
        private Hann() {
            super(0.5f, 0.5f);
        }
    }
    public static final Hann hann = new Hann();
}
