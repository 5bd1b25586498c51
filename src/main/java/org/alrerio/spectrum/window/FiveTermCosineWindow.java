/*
 * Fills a symmetric window from five cosine terms with alternating signs, at harmonics zero to
 * four of one period from index 0 to N-1. FlatTop is the only preset given.
 */
package org.alrerio.spectrum.window;

public abstract class FiveTermCosineWindow implements WindowFunction {

    private final float constantTerm;
    private final float cos1Term;
    private final float cos2Term;
    private final float cos3Term;
    private final float cos4Term;

    protected FiveTermCosineWindow(
            float a0,
            float a1,
            float a2,
            float a3,
            float a4
    ) {
        this.constantTerm = a0;
        this.cos1Term = a1;
        this.cos2Term = a2;
        this.cos3Term = a3;
        this.cos4Term = a4;
    }

    @Override
    public void fill(float[] data) {
        final int N = data.length;
        for (int i = 0; i < N; i++) {
            // With the FlatTop coefficients, both ends (i=0 and i=N-1) sum to
            // 1-1.93+1.29-0.388+0.028 = 0. At the centre the cosines alternate -1 and 1, so the
            // value reaches 4.636.
            data[i] = constantTerm
                    - cos1Term * (float)Math.cos(2 * Math.PI * i / (N - 1))
                    + cos2Term * (float) Math.cos(2*Math.PI * i*2 / (N-1))
                    - cos3Term * (float) Math.cos(6*Math.PI * i / (N-1))
                    + cos4Term * (float) Math.cos(2*Math.PI * i*4 / (N-1));
        }
    }

    public static final class FlatTop extends FiveTermCosineWindow {
        private FlatTop() {
            super(1.000f, 1.930f, 1.290f, 0.388f, 0.028f);
        }
    }
    public static final FlatTop flatTop = new FlatTop();
}
