/*
 * Merges the per-octave FFTs from a Decimator into one power array ordered from DC up to the
 * Nyquist frequency. With decimation, ring 0 supplies bins from just above one-eighth of the
 * sample rate up to Nyquist. Each decimated ring, at half the previous rate, supplies the next
 * octave down, and the last ring extends to DC. createBinFrequencies and createBinWidths give the
 * matching axis for that layout. feed and computePowerSpectrum may run on different threads, with
 * the Decimator serializing them.
 */
package org.alrerio.spectrum.audio;

import org.alrerio.spectrum.window.RectangularWindow;
import org.alrerio.spectrum.window.WindowFunction;

/**
 * Buffers audio samples and computes their power spectrum.
 */
public class PowerSpectrum {
    private final float[][] decimatedBuffers;
    private final Decimator decimator;

    private float[] windowCoefficients;
    private WindowFunction window = RectangularWindow.INSTANCE;

    private final int size;
    private final int decimationCount;
    private final int binCount;

    /**
     * @param size the size of the FFT, must be a power of 2
     * @param decimationCount of times to downsample, must be non-negative
     */
    public PowerSpectrum(int size, int decimationCount) {
        // The power-of-two and size-versus-decimation checks happen in the Decimator constructor
        // below.
        if (size <= 0) {
            throw new IllegalArgumentException("must be positive");
        }
        if (decimationCount < 0) {
            throw new IllegalArgumentException("must be non-negative");
        }

        this.size = size;
        this.decimationCount = decimationCount;

        // For example, size 16 with 2 decimations gives 8 + 2*2 + 1 = 13 bins.
        this.binCount = getSpectrumSize(size, decimationCount);

        this.decimator = new Decimator(size, decimationCount);

        // Scratch outputs for Decimator.computeOutputs, one per ring, reused every frame.
        this.decimatedBuffers = new float[decimationCount + 1][size];

        // Rectangular coefficients by default, so a spectrum can be computed before setWindow is
        // called.
        this.windowCoefficients = new float[size];
        window.fill(windowCoefficients);
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.decimator.setFilterEnabled(filterEnabled);
    }

    public int getBinCount() {
        return binCount;
    }

    public void setWindow(WindowFunction window) {
        if (window == null) {
            throw new IllegalArgumentException("must not be null");
        }
        this.window = window;
        // The new table is filled in a fresh array and then swapped in, so the array that a
        // concurrent computePowerSpectrum is reading is never overwritten.
        float[] windowCoefficients = new float[size];
        window.fill(windowCoefficients);
        this.windowCoefficients = windowCoefficients;
    }

    /**
     * Returns the spectrum size for an FFT of a certain size.
     */
    public static int getSpectrumSize(int size, int decimationCount) {
        // Each decimation adds size/8 bins, the octave below the previous lowest. With no
        // decimation this is the usual size/2 + 1 bins of a real FFT.
        return size / 2 + decimationCount * (size / 8) + 1;
    }

    /**
     * Returns the frequency of each spectrum bin as a fraction of the sample rate.
     */
    public static float[] createBinFrequencies(int size, int decimationCount) {
        // Fills from the top, starting at 0.5 and stepping by 1/size, then halving the step for
        // each lower ring. For size 16 with 2 decimations this gives 8/16 down to 3/16 from ring
        // 0, then 4/32 and 3/32, then 4/64 down to 0: 13 values.
        int halfSize = size / 2;
        int quarterSize = size / 4;
        int eighthSize = size / 8;
        float oneOverSize = 1.0f / size;

        int spectrumSize = getSpectrumSize(size, decimationCount);
        float[] result = new float[spectrumSize];
        int resultIndex = spectrumSize - 1;

        float frequency = 0.5f;
        for (int i = 0; i < decimationCount + 1; ++i) {
            // Every ring but the last stops above its eighth bin, while the last runs down to bin
            // 0. The running frequency carries over, so each ring continues where the previous one
            // stopped.
            int end = i != decimationCount ? eighthSize : -1;
            while (halfSize > end) {
                result[resultIndex--] = frequency;
                frequency -= oneOverSize;
                --halfSize;
            }
            oneOverSize /= 2.0f;
            halfSize = quarterSize;
        }

        assert resultIndex == -1;
        assert result[0] == 0;
        return result;
    }

    /**
     * Returns the width of each spectrum bin as a fraction of the sample rate.
     */
    public static float[] createBinWidths(int size, int decimationCount) {
        // Each entry is the bin spacing of the ring it came from: 1/size for ring 0 including
        // Nyquist, 1/(2·size) for the next ring, and so on, with DC counted in the last ring.
        int halfSize = size / 2;
        int quarterSize = size / 4;
        int eighthSize = size / 8;
        float oneOverSize = 1.0f / size;

        int spectrumSize = getSpectrumSize(size, decimationCount);
        float[] result = new float[spectrumSize];
        int resultIndex = spectrumSize - 1;

        float width = oneOverSize;
        for (int i = 0; i < decimationCount + 1; ++i) {
            int end = (i != decimationCount ? eighthSize : -1);
            while (halfSize > end) {
                result[resultIndex--] = width;
                --halfSize;
            }
            oneOverSize /= 2.0f;
            width = oneOverSize;
            halfSize = quarterSize;
        }

        assert resultIndex == -1;
        return result;
    }

    /**
     * Pushes more samples into the internal audio buffer.
     */
    public void feed(short[] buffer, int offset, int length) {
        decimator.push(buffer, offset, length);
    }

    /**
     * Computes the power spectrum for the audio buffer.
     */
    public void computePowerSpectrum(float[] out) {
        // Guards the shared decimatedBuffers when frames are computed from more than one thread.
        // feed does not take this lock and is serialized by the Decimator instead.
        synchronized (decimatedBuffers) {
            decimator.computeOutputs(windowCoefficients, decimatedBuffers);

            // 4/size² makes a bin-centred sinusoid of amplitude A read as A² with a rectangular
            // window, since its bin magnitude is A·size/2.
            float magnitude = 4.0f / (size * size);

            int halfSize = size / 2;
            int quarterSize = size / 4;
            int eighthSize = size / 8;

            assert out.length == halfSize + decimationCount * eighthSize + 1;

            int halfSizeMinusOne = halfSize - 1;

            int outIndex = out.length - 1;

            // Nyquist comes from index 1 of ring 0's packed FFT and has no imaginary part.
            float nyquistAmplitude = decimatedBuffers[0][1];
            out[outIndex] = (0.0f + nyquistAmplitude*nyquistAmplitude) * magnitude;
            --outIndex;

            // For size 16 with 2 decimations, this fills out[11..7] from ring 0 bins 7..3,
            // out[6..5] from ring 1 bins 4..3, and out[4..1] from ring 2 bins 4..1, around Nyquist
            // at out[12] and DC at out[0].
            for (int i = 0; i < decimationCount + 1; ++i) {
                float[] buf = decimatedBuffers[i];

                int start = i == decimationCount ? 0 : eighthSize;

                int index = halfSizeMinusOne;
                // After ring 0, every ring starts at its quarter bin, whose frequency equals that
                // of the eighth bin of the ring above, which that ring excluded.
                halfSizeMinusOne = quarterSize;

                for (; index > start; --index) {
                    int bufIndex = index * 2;
                    float real = buf[bufIndex];
                    float imag = buf[bufIndex + 1];

                    out[outIndex] = (real*real + imag*imag) * magnitude;
                    --outIndex;
                }
            }

            // DC comes from index 0 of the most decimated ring.
            float dcAmplitude = decimatedBuffers[decimationCount][0];
            out[outIndex] = (0.0f + dcAmplitude*dcAmplitude) * magnitude;
            --outIndex;

            assert outIndex == -1;
        }
    }
}
