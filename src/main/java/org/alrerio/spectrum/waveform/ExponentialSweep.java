package org.alrerio.spectrum.waveform;

public class ExponentialSweep implements Generator {
    /** The highest normalized frequency of the sweep (half the sampling rate) */
    private final float peak = 0.5f;
    private final float ratio;
    private final float amplitude;

    /* state */
    private float low;
    private float high;
    private float step;
    private float reversedStep;
    private float value;
    private float phase;

    /**
     * Construct an exponential frequency sweep with specified amplitude.
     *
     * @param ratio duration of one sweep between the lowest and highest frequency, in seconds.
     */
    public ExponentialSweep(float ratio, float amplitude) {
        this.ratio = ratio;
        this.amplitude = amplitude;
    }

    @Override
    public void setSampleRate(int rate) {
        this.low = 1f / rate;
        this.value = low;
        // Per-sample multiplier whose power ratio*rate equals peak/low, so one pass spans the
        // range geometrically in ratio seconds.
        this.high = (float) Math.pow(peak / low, 1 / (ratio * rate));
        // The reciprocal multiplier walks the frequency back down over the same number of samples.
        this.reversedStep = 1 / high;
        this.step = high;
    }

    @Override
    public void render(short[] data, int off, int sz) {
        for (int i = 0; i < sz; i++) {
            // first do frequency modulation
            phase += 2 * (float) Math.PI * value;

            // now take sine of frequency modulated phase
            data[off+i] = (short) (amplitude * Short.MAX_VALUE * (float) Math.sin(phase));

            // Multiplicative step; value stays positive because low is positive and step is always
            // high or its reciprocal.
            value *= step;
            if (value >= peak) {
                value = peak; // fix slight rounding error
                step = reversedStep;
            }
            else if (value <= low) {
                value = low; // fix slight rounding error
                step = high;
            }
        }

        // Wrapping once per buffer keeps the float phase small so sine precision does not degrade
        // over long runs.
        phase = phase % (2 * (float) Math.PI);
    }
}
