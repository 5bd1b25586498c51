/*
 * Produces a fixed-frequency sine at the given amplitude. setSampleRate must run before render:
 * until then phaseStep is zero and every sample is 0.
 */
package org.alrerio.spectrum.waveform;

public class SineTone implements Generator {
    private final float frequency;
    private final float amplitude;

    private float phase;
    private float phaseStep;

    public SineTone(int frequency, float amplitude) {
        if (frequency <= 0) throw new IllegalArgumentException("frequency must be positive");
        if (amplitude < 0 || amplitude > 1) throw new IllegalArgumentException("amplitude must be in [0, 1]");

        this.frequency = frequency;
        this.amplitude = amplitude;
    }

    @Override
    public void setSampleRate(int rate) {
        // Gives cycles per sample. For example, 1000 Hz at 48000 Hz gives about 0.0208, or 0.131
        // radians per sample.
        phaseStep = frequency / rate;
    }

    @Override
    public void render(short[] data, int off, int sz) {
        for (int i = 0; i < sz; i++) {
            phase += phaseStep * 2 * (float) Math.PI;
            data[off+i] = (short)(amplitude * Short.MAX_VALUE * (float) Math.sin(phase));
        }

        // Wrapping after each buffer keeps phase small, so float precision does not degrade over
        // long playback.
        phase = phase % (2 * (float) Math.PI);
    }
}
