package org.alrerio.spectrum.waveform;

/**
 * Generates waveform data.
 */
public interface Generator {
    /**
     * @param rate The sampling rate of the waveform data expected in {@link #render(short[], int, int)}.
     */
    void setSampleRate(int rate);

    /**
     * @param data The buffer to write the waveform data to
     * @param off  The offset in the buffer to write at
     * @param sz   The number of samples to write
     */
    void render(short[] data, int off, int sz);
}
