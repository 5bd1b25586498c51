/*
 * Stand-in for the outside org.dsp.fft.RealFft, which is not to be had here. It holds only the
 * members that Decimator calls and hands the transform on to JTransforms' FloatFFT_1D.
 */
package org.dsp.fft;

import org.jtransforms.fft.FloatFFT_1D;

public final class RealFft {
    private final FloatFFT_1D fft;

    public RealFft(int size) {
        fft = new FloatFFT_1D(size);
    }

    /**
     * Forward transform of data.length real samples in place, unscaled, packed as [0] DC,
     * [1] Nyquist, then the real and imaginary parts of bin k at [2k] and [2k+1].
     */
    public void transform(float[] data) {
        fft.realForward(data);
    }
}
