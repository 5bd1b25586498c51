/*
 * Fills a symmetric window from four cosine terms with alternating signs over a period of N-1
 * samples. The three static presets differ only in their coefficients.
 */
package org.alrerio.spectrum.window;

public abstract class FourTermCosineWindow implements WindowFunction {

    private final float constantTerm;
    private final float cos1Term;
    private final float cos2Term;
    private final float cos3Term;

    protected FourTermCosineWindow(
            float a0,
            float a1,
            float a2,
            float a3
    ) {
        this.constantTerm = a0;
        this.cos1Term = a1;
        this.cos2Term = a2;
        this.cos3Term = a3;
    }

    @Override
    public void fill(float[] data) {
        // Dividing by N-1 places index N-1 exactly one full period after index 0, so the first and
        // last values match.
        final int N = data.length;
        for (int i = 0; i < N; i++) {
            // At the centre i=(N-1)/2 the cosines are -1, 1 and -1, so the value is a0+a1+a2+a3,
            // which is about 1 for every preset. At both ends it is a0-a1+a2-a3, for example about
            // 0.00006 for BlackmanHarris.
            data[i] = constantTerm
                    - cos1Term * (float)Math.cos(2 * Math.PI * i / (N - 1))
                    + cos2Term * (float) Math.cos(2*Math.PI * i*2 / (N-1))
                    - cos3Term * (float) Math.cos(6*Math.PI * i / (N-1));
        }
    }

    public static final class BlackmanHarris extends FourTermCosineWindow {
        private BlackmanHarris() {
            super(0.35875f, 0.48829f, 0.14128f, 0.01168f);
        }
    }
    /**
     * The presets hold only final coefficients, so one instance can serve every caller.
     */
    public static final BlackmanHarris blackmanHarris = new BlackmanHarris();

    public static final class Nuttall extends FourTermCosineWindow {
        private Nuttall() {
            super(0.3635819f, 0.4891775f, 0.1365995f, 0.0106411f);
        }
    }
    public static final Nuttall nuttall = new Nuttall();

    public static final class MinimumFourTerm extends FourTermCosineWindow {
        private MinimumFourTerm() {
            super(0.355768f, 0.487396f, 0.144232f, 0.012604f);
        }
    }
    public static final MinimumFourTerm minimumFourTerm = new MinimumFourTerm();
}
