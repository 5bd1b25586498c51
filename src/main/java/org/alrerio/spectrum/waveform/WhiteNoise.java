/*
 * Fills buffers with uniform random 16-bit samples from one shared instance, and ignores the
 * sample rate.
 */
package org.alrerio.spectrum.waveform;

import java.util.Random;

public class WhiteNoise implements Generator {
    public static final Generator INSTANCE = new WhiteNoise();

    private final Random random;

    private WhiteNoise() {
        random = new Random();
    }

    @Override
    public void render(short[] data, int off, int sz) {
        for (int i = 0; i < sz; i++) {
            // Adding 32768 and then casting wraps the values. Draws 0..32767 become -32768..-1,
            // and the rest become 0..32767.
            data[i+off] = (short) (random.nextInt(1 << 16) - Short.MIN_VALUE);
        }
    }

    @Override
    public void setSampleRate(int rate) {
    }
}
