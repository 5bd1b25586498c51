package org.alrerio.spectrum.waveform;

public class ExponentialSweep implements Generator {
    /** The highest normalized frequency of the sweep (half the sampling rate) */
    private final float peak = 0.5f;
    private final float duration;
    private final float amplitude;

    /* state */
    private float low;
    private float forwardStep;
    private float step;
    private float reversedStep;
    private float frequency;
    private float phase;

    /**
     * Construct an exponential frequency sweep with specified amplitude.
     *
     * @param duration time of one sweep between the lowest and highest frequency, in seconds.
     */
    public ExponentialSweep(float duration, float amplitude) {
        this.duration = duration;
        this.amplitude = amplitude;
    }

    @Override
    public void setSampleRate(int rate) {
        this.low = 1f / rate;
        this.frequency = low;
        // Per-sample multiplier whose power duration*rate equals peak/low, so one pass spans
        // the range geometrically in duration seconds.
        this.forwardStep = (float) Math.pow(peak / low, 1 / (duration * rate));
        // The reciprocal multiplier walks the frequency back down over the same number of samples.
        this.reversedStep = 1 / forwardStep;
        this.step = forwardStep;
    }

    @Override
    public void render(short[] data, int off, int sz) {
        for (int i = 0; i < sz; i++) {
            // first do frequency modulation
            phase += 2 * (float) Math.PI * frequency;

            // now take sine of frequency modulated phase
            data[off+i] = (short) (amplitude * Short.MAX_VALUE * (float) Math.sin(phase));

            // Multiplicative step; frequency stays positive because low is positive and step is
            // always forwardStep or its reciprocal.
            frequency *= step;
            if (frequency >= peak) {
                frequency = peak; // fix slight rounding error
                step = reversedStep;
            }
            else if (frequency <= low) {
                frequency = low; // fix slight rounding error
                step = forwardStep;
            }
        }

        // Wrapping once per buffer keeps the float phase small so sine precision does not degrade
        // over long runs.
        phase = phase % (2 * (float) Math.PI);
    }
}
