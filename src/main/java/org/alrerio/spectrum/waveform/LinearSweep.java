package org.alrerio.spectrum.waveform;

public class LinearSweep implements Generator {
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
     * Construct a frequency sweep with constant rate, and specified amplitude.
     *
     * @param duration time of one sweep between the lowest and highest frequency, in seconds.
     */
    public LinearSweep(float duration, float amplitude) {
        this.duration = duration;
        this.amplitude = amplitude;
    }

    @Override
    public void setSampleRate(int rate) {
        // The sweep starts at one cycle per sample-rate, 1/rate in normalized units; at 44100 Hz
        // that is about 2.3e-5.
        this.low = 1f / rate;
        this.frequency = low;
        // Per-sample increment so that one pass from low to peak takes duration*rate samples,
        // e.g. 0.5 s at 44100 Hz gives about 22050 steps.
        this.forwardStep = (peak - low) / (duration * rate);
        this.reversedStep = -forwardStep;
        this.step = forwardStep;
    }

    @Override
    public void render(short[] data, int off, int sz) {
        for (int i = 0; i < sz; i++) {
            // first do frequency modulation
            phase += 2 * (float) Math.PI * frequency;

            // now take sine of frequency modulated phase
            data[off+i] = (short) (amplitude * Short.MAX_VALUE * (float) Math.sin(phase));

            frequency += step;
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
