/*
 * Fills a symmetric window from a constant and two cosine harmonics spanning index 0 to N-1.
 * ExactBlackman supplies the coefficients.
 */
package org.alrerio.spectrum.window;

public abstract class ThreeTermCosineWindow implements WindowFunction {

    private final float constantTerm;
    private final float cosineTerm;
    private final float cos2Term;

    protected ThreeTermCosineWindow(
            float a0,
            float a1,
            float a2
    ) {
        this.constantTerm = a0;
        this.cosineTerm = a1;
        this.cos2Term = a2;
    }

    @Override
    public void fill(float[] data) {
        final int N = data.length;
        for (int i = 0; i < N; i++) {
            // For ExactBlackman the centre value is 0.42659+0.49656+0.076849 ≈ 1. Each end is
            // 0.42659-0.49656+0.076849 ≈ 0.0069.
            data[i] = constantTerm - cosineTerm * (float)Math.cos(2 * Math.PI * i / (N - 1))
                    + cos2Term * (float) Math.cos(2*Math.PI * i*2 / (N-1));
        }
    }

    private static final class ExactBlackman extends ThreeTermCosineWindow {
        protected ExactBlackman() {
            super(0.42659f, 0.49656f, 0.076849f);
        }
    }
    public static final ExactBlackman exactBlackman = new ExactBlackman();
}
