/*
 * Fills data with cos(πi/(N-1) - π/2) raised to a fixed exponent. Cosine uses exponent 1.
 */
package org.alrerio.spectrum.window;

public abstract class PowerCosineWindow implements WindowFunction {

    private final float exponent;

    protected PowerCosineWindow(float exponent) {
        this.exponent = exponent;
    }

    @Override
    public void fill(float[] data) {
        final int N = data.length;
        for (int i = 0; i < N; i++) {
            // Shifting the angle by π/2 makes the base 0 at both ends and 1 at the centre.
            data[i] = (float) Math.pow(Math.cos(Math.PI * i / (N-1) - Math.PI/2), exponent);
        }
    }


    public static final class Cosine extends PowerCosineWindow {
        private Cosine() {
            super(1);
        }
    }
    public static final Cosine cosine = new Cosine();
}
