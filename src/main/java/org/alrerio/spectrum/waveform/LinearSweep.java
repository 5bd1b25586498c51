package org.alrerio.spectrum.waveform;

public class LinearSweep implements Generator {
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
     * Construct a frequency sweep with constant rate, and specified amplitude.
     *
     * @param ratio duration of one sweep between the lowest and highest frequency, in seconds.
     */
    public LinearSweep(float ratio, float amplitude) {
        this.ratio = ratio;
        this.amplitude = amplitude;
    }

    @Override
    public void setSampleRate(int rate) {
        // The sweep starts at one cycle per sample-rate, 1/rate in normalized units; at 44100 Hz
        // that is about 2.3e-5.
        this.low = 1f / rate;
        this.value = low;
        // Per-sample increment so that one pass from low to peak takes ratio*rate samples, e.g.
        // 0.5 s at 44100 Hz gives about 22050 steps.
        this.high = (peak - low) / (ratio * rate);
        this.reversedStep = -high;
        this.step = high;
    }

    @Override
    public void render(short[] data, int off, int sz) {
        for (int i = 0; i < sz; i++) {
            // first do frequency modulation
            phase += 2 * (float) Math.PI * value;

            // now take sine of frequency modulated phase
            data[off+i] = (short) (amplitude * Short.MAX_VALUE * (float) Math.sin(phase));

            value += step;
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
