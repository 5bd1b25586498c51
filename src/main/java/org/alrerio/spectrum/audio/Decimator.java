/*
 * Keeps one ring buffer per octave. Ring 0 holds incoming samples, optionally with their running
 * average subtracted, and each further ring holds the previous ring's stream low-pass filtered and
 * halved by an IirDecimationFilter. push writes chunks into ring 0, and advance passes each chunk
 * down every stage in order. computeOutputs unrolls each ring oldest-first, applies the window and
 * runs an in-place real FFT per ring. push and computeOutputs are synchronized, so a producer
 * thread and a consumer thread never interleave on the rings, and a ring that has not yet filled
 * once yields all zeros.
 */
package org.alrerio.spectrum.audio;

import java.util.Arrays;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Buffers audio samples at successively halved sample rates and transforms them.
 */
final public class Decimator {
    /**
     * Coefficients of the running average subtracted in filterAndStore. For example, size 1024
     * gives an attack of 1/9216, so the average follows the input over roughly nine buffers' worth
     * of samples.
     */
    private final float attackCoefficient;
    private final float decayCoefficient;

    /**
     * buffers[0] is the input ring and buffers[i] holds the output of stages[i-1], all of length
     * size.
     */
    private final float[][] buffers;
    private final DecimationFilter[] stages;

    private final FloatFFT_1D fft;

    /**
     * positions holds each ring's next write index, which is also its oldest sample once wrapped
     * is true; wrapped marks a ring that has filled at least once.
     */
    private final int[] positions;
    private final boolean[] wrapped;

    private final int size;
    private final int stageCount;

    private boolean useFilter;
    /**
     * Running average carried between push calls so filtering continues across block boundaries.
     * It is not reset when the filter is turned on or off.
     */
    private float filterState;

    /**
     * @param size the size of each buffer, must be a power of 2
     * @param stageCount of times to downsample, must be non-negative
     */
    public Decimator(int size, int stageCount) {
        if (size < 1) {
            throw new IllegalArgumentException("size must be positive");
        }
        if (!isPowerOfTwo(size)) {
            throw new IllegalArgumentException("size must be a power of 2");
        }
        if (stageCount < 0) {
            throw new IllegalArgumentException("decimationCount must be non-negative");
        }
        // Same bounds as AudioFft.configure; for example, size 4 allows at most 2 stages.
        if (size >> stageCount < 1) {
            throw new IllegalArgumentException("insufficient size for decimationCount");
        }

        this.size = size;
        this.stageCount = stageCount;

        this.buffers = new float[stageCount + 1][size];
        this.positions = new int[stageCount + 1];
        this.wrapped = new boolean[stageCount + 1];

        this.attackCoefficient = 1.0f / (size * 9);
        this.decayCoefficient = 1.0f - this.attackCoefficient;

        this.stages = new IirDecimationFilter[stageCount];
        for (int i = 0; i < stageCount; ++i) {
            this.stages[i] = new IirDecimationFilter();
        }

        // A single transform object of length size serves every ring.
        this.fft = new FloatFFT_1D(size);
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.useFilter = filterEnabled;
    }

    /**
     * Pushes more samples into the internal audio buffer.
     */
    synchronized public void push(short[] buffer, int offset, int length) {
        // Worked example with size 1024, ring position 1000 and 480 new samples: 24 fit before the
        // end, ring 0 wraps to 0, then the remaining 456 follow. Each chunk written is therefore
        // contiguous.
        float[] tempBuffer = buffers[0];

        int srcRemaining = length;
        while (srcRemaining > 0) {
            int dstOffset = positions[0];
            int fitted = Math.min(tempBuffer.length - dstOffset, srcRemaining);

            if (useFilter) {
                filterAndStore(buffer, offset, tempBuffer, dstOffset, fitted);
            } else {
                copySamples(buffer, offset, tempBuffer, dstOffset, fitted);
            }

            // Called after the write, because advance reads positions[0] as the start of the chunk
            // just stored.
            advance(fitted);

            offset += fitted;
            srcRemaining -= fitted;
        }
    }

    private void filterAndStore(short[] srcBuffer, int srcOffset, float[] dstBuffer, int dstOffset, int length) {
        // Subtracts the running average from each sample, which removes a constant offset before
        // it reaches the FFT.
        float a = decayCoefficient;
        float b = attackCoefficient;

        float state = filterState;

        int remaining = length;
        while (remaining > 0) {
            float input = srcBuffer[srcOffset];

            // The output uses the average from before this sample, then the average moves a
            // fraction b toward the input.
            dstBuffer[dstOffset] = input - state;
            state = state*a + input*b;

            ++srcOffset;
            ++dstOffset;
            --remaining;
        }

        filterState = state;
    }

    private static void copySamples(short[] srcBuffer, int srcOffset, float[] dstBuffer, int dstOffset, int length) {
        int remaining = length;
        while (remaining > 0) {
            float input = srcBuffer[srcOffset];
            dstBuffer[dstOffset] = input;

            ++srcOffset;
            ++dstOffset;
            --remaining;
        }
    }

    private void advance(int length) {
        // Stage-0 chunks never cross the ring end, because push splits them there. Each stage
        // emits half its total input, rounded down, so every deeper stage's write also ends no
        // later than its own ring end, and the wrap test can be a plain equality.
        float[] sourceBuffer = buffers[0];
        int sourceOffset = positions[0];

        positions[0] += length;
        if (positions[0] == size) {
            positions[0] = 0;
            wrapped[0] = true;
        }
        assert positions[0] < size;

        for (int i = 0; i < stageCount; ++i) {
            int j = i + 1;

            float[] destinationBuffer = buffers[j];
            int destinationOffset = positions[j];

            // The stage reads exactly the span just written into the previous ring and returns how
            // many samples it wrote to the next ring.
            length = stages[i].process(sourceBuffer, sourceOffset, length, destinationBuffer, destinationOffset);

            positions[j] += length;
            if (positions[j] == size) {
                positions[j] = 0;
                wrapped[j] = true;
            }
            assert positions[j] < size;

            // The span just written becomes the input for the next stage.
            sourceBuffer = destinationBuffer;
            sourceOffset = destinationOffset;
        }
    }

    synchronized public void computeOutputs(float[] windowFunction, float[][] output) {
        // output must hold stageCount + 1 arrays of length size. Unrolling with size 8 and
        // position 3 copies indices 3..7 then 0..2, so window coefficient 0 meets the oldest
        // sample.
        assert windowFunction.length == size;
        assert output.length == stageCount + 1;

        for (int i = 0; i < stageCount + 1; ++i) {
            float[] destBuffer = output[i];

            assert destBuffer.length == size;

            // Ring i needs size·2^i input samples to fill. Until then its output stays zero rather
            // than showing a partial window.
            if (!wrapped[i]) {
                Arrays.fill(destBuffer, 0);
                continue;
            }

            float[] sourceBuffer = buffers[i];
            int outOffset = 0;
            int position = positions[i];
            for (int ic = position; ic < sourceBuffer.length; ++ic) {
                destBuffer[outOffset] = sourceBuffer[ic] * windowFunction[outOffset];
                ++outOffset;
            }
            for (int ic = 0; ic < position; ++ic) {
                destBuffer[outOffset] = sourceBuffer[ic] * windowFunction[outOffset];
                ++outOffset;
            }

            // JTransforms packs the result in place: index 0 holds the DC real part, index 1 the
            // Nyquist real part, and indices 2k and 2k+1 the real and imaginary parts of bin k.
            // PowerSpectrum reads this layout.
            fft.realForward(destBuffer);
        }
    }

    private static boolean isPowerOfTwo(int value) {
        // (value - 1) & value clears the lowest set bit, leaving 0 only when one bit was set: 8 &
        // 7 = 0, but 12 & 11 = 8.
        if (value <= 0) {
            return false;
        }

        return ((value - 1) & value) == 0;
    }

    private interface DecimationFilter {
        /**
         * Takes length samples from buffer at offset, writes filtered output to out at outOffset,
         * and returns how many it wrote.
         */
        public int process(float[] buffer, int offset, int length, float[] out, int outOffset);
    }

    /*
     * Fifth-order low-pass IIR filter that keeps every second output sample.
     */
    private static final class IirDecimationFilter implements DecimationFilter {
        /**
         * The numerator coefficients are symmetric: b0 applies to the newest and oldest input,
         * then b1 and b2 work inward, so only three are stored.
         */
        private static final float b0 = 0.009734564f;
        private static final float b1 = 0.041262843f;
        private static final float b2 = 0.076286614f;

        private static final float a1 = -1.8866786f;
        private static final float a2 = 1.8955362f;
        private static final float a3 = -1.0168133f;
        private static final float a4 = 0.29918352f;
        private static final float a5 = -0.036659777f;

        /**
         * The delay lines persist across calls, so the filter runs continuously over consecutive
         * chunks.
         */
        private float input;
        private float inputDelay1;
        private float inputDelay2;
        private float inputDelay3;
        private float inputDelay4;
        private float inputDelay5;

        private float output;
        private float outputDelay1;
        private float outputDelay2;
        private float outputDelay3;
        private float outputDelay4;
        private float outputDelay5;

        /**
         * Every sample updates the filter state, but only every second output is stored. Starting
         * at 1 makes the second input the first stored, and the counter carries across calls: two
         * chunks of 3 samples yield 1 and then 2 outputs, 3 in all.
         */
        private int skipCounter = 1;

        @Override
        public int process(float[] buffer, int offset, int length, float[] out, int outOffset) {
            int startOffset = outOffset;

            for (int remaining = length; remaining > 0; --remaining) {
                inputDelay5 = inputDelay4;
                inputDelay4 = inputDelay3;
                inputDelay3 = inputDelay2;
                inputDelay2 = inputDelay1;
                inputDelay1 = input;
                input = buffer[offset];

                outputDelay5 = outputDelay4;
                outputDelay4 = outputDelay3;
                outputDelay3 = outputDelay2;
                outputDelay2 = outputDelay1;
                outputDelay1 = output;
                output =
                    b0 * (input + inputDelay5) +
                        b1 * (inputDelay1 + inputDelay4) +
                        b2 * (inputDelay2 + inputDelay3) -
                        a1 * outputDelay1 -
                        a2 * outputDelay2 -
                        a3 * outputDelay3 -
                        a4 * outputDelay4 -
                        a5 * outputDelay5;

                ++offset;
                if (skipCounter == 0) {
                    out[outOffset] = output;
                    ++outOffset;

                    skipCounter = 1;
                } else {
                    --skipCounter;
                }
            }

            // Count of decimated samples written, which advance adds to the next ring's position.
            return outOffset - startOffset;
        }
    }
}
