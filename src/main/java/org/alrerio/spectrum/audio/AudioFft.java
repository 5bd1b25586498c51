/*
 * Records mono 16-bit PCM from the selected audio source, hands each block to an optional
 * Generator consumer and into a PowerSpectrum, and on a second thread turns the buffered audio
 * into a decibel spectrum that subclasses receive through processSpectrum. Source, sample rate and
 * FFT size are set while stopped. start builds the spectrum and the AudioRecord, then launches
 * FftThread before RecordingThread, because the recorder signals the FFT thread after every block.
 * The two threads share the spectrum, whose Decimator serializes feeding against computing, and a
 * semaphore that holds at most one pending frame request. stop joins both threads before releasing
 * the recorder, and static tables map names to generators and window functions.
 */
package org.alrerio.spectrum.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.rentatro.pool.WorkerPool;
import org.alrerio.spectrum.util.AudioUtility;
import org.alrerio.spectrum.waveform.ExponentialSweep;
import org.alrerio.spectrum.waveform.Generator;
import org.alrerio.spectrum.waveform.LinearSweep;
import org.alrerio.spectrum.waveform.SineTone;
import org.alrerio.spectrum.waveform.WhiteNoise;
import org.alrerio.spectrum.window.FiveTermCosineWindow;
import org.alrerio.spectrum.window.FourTermCosineWindow;
import org.alrerio.spectrum.window.PowerCosineWindow;
import org.alrerio.spectrum.window.RectangularWindow;
import org.alrerio.spectrum.window.ThreeTermCosineWindow;
import org.alrerio.spectrum.window.TriangularWindow;
import org.alrerio.spectrum.window.TwoTermCosineWindow;
import org.alrerio.spectrum.window.WelchWindow;
import org.alrerio.spectrum.window.WindowFunction;

/**
 * Audio FFT.
 */
public abstract class AudioFft {
    private static final String TAG = "AudioFft";

    private static final int NUMBER_OF_CHANNELS = 1;
    /**
     * Recorder buffer target in blocks; with 10 ms blocks this asks for about 100 ms of audio, as
     * traced in startAudioRecord.
     */
    private static final int BUFFER_BLOCK_COUNT = 10;
    private static final int SAMPLE_BLOCKS_PER_SECOND = 100; // number of times to read audio data from mic per second
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * findSource returns these same instances on every call rather than new ones.
     */
    private static final HashMap<String, Generator> SOURCES = new HashMap<String, Generator>();
    static {
        SOURCES.put("whiteNoise", WhiteNoise.INSTANCE);
        SOURCES.put("tone-1k", new SineTone(1000, 1.0f));
        SOURCES.put("logToneSweep-20", new ExponentialSweep(20.0f, 1.0f));
        SOURCES.put("linearToneSweep-20", new LinearSweep(20.0f, 1.0f));
    }

    /**
     * findWindow likewise hands out these shared instances.
     */
    private static final HashMap<String, WindowFunction> WINDOWS = new HashMap<String, WindowFunction>();
    static {
        WINDOWS.put("cosine", PowerCosineWindow.cosine);
        WINDOWS.put("vonHann", TwoTermCosineWindow.hann);
        WINDOWS.put("hamming", TwoTermCosineWindow.hamming);
        WINDOWS.put("blackman", ThreeTermCosineWindow.exactBlackman);
        WINDOWS.put("blackmanHarris", FourTermCosineWindow.blackmanHarris);
        WINDOWS.put("flatTop", FiveTermCosineWindow.flatTop);
        WINDOWS.put("rectangular", RectangularWindow.INSTANCE);
        WINDOWS.put("triangular", TriangularWindow.INSTANCE);
        WINDOWS.put("welch", WelchWindow.INSTANCE);
    }

    private final AudioManager audioManager;

    /**
     * audioSource is the source the caller asked for. resolvedAudioSource is the one actually
     * opened, and it falls back to DEFAULT when the requested source supports no sample rate.
     */
    private int audioSource = MediaRecorder.AudioSource.DEFAULT;
    private int resolvedAudioSource = MediaRecorder.AudioSource.DEFAULT;
    /**
     * 0 means no preference, so setSampleRate picks the device's optimal rate.
     */
    private int requestedSampleRate = 0;
    private int sampleRate;
    private AudioRecord audioRecord;

    private RecordingThread recordingThread;
    private FftThread fftThread;

    /**
     * Read by the recording thread on every block without a lock, hence volatile.
     */
    private volatile Generator consumer;

    /**
     * Non-null only between a successful start and stop, which is how start detects a second call.
     */
    private PowerSpectrum spectrum;
    /**
     * filterEnabled and window are kept here so start can apply them to a new spectrum, and they
     * are also pushed to a live one. fftSize and decimationCount only take effect at the next
     * start.
     */
    private boolean filterEnabled;
    private int fftSize;
    private int decimationCount;
    private WindowFunction window = RectangularWindow.INSTANCE;

    /**
     * Both are read by FftThread on each loop. updateIntervalMs starts at 0, so until it is set
     * the FFT thread does not pause between frames. A smoothing of 0 disables blending.
     */
    private volatile long updateIntervalMs;
    private volatile float smoothing;

    public AudioFft(Context context) {
        // Resolves a rate for the DEFAULT source at once, so getSampleRate is meaningful before
        // setSampleRate is ever called.
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        sampleRate = AudioUtility.getOptimalSampleRate(audioManager, resolvedAudioSource, CHANNEL_CONFIG, AUDIO_ENCODING);
    }

    public void start() throws AudioException {
        if (spectrum != null) {
            throw new IllegalStateException("Already started");
        }

        // fftSize is 0 until configure is called, and PowerSpectrum rejects a non-positive size,
        // so configure must precede start.
        spectrum = new PowerSpectrum(fftSize, decimationCount);
        spectrum.setFilterEnabled(filterEnabled);
        spectrum.setWindow(window);

        // A half-built recorder is released before rethrowing, so a failed start leaves
        // audioRecord and spectrum null and isRunning false, and start can be called again.
        try {
            startAudioRecord();
        } catch (Exception e) {
            releaseAudioRecord();
            spectrum = null;
            throw e;
        }

        // The FFT thread is created and stored before the recording thread exists, so
        // RecordingThread's fftThread.requestFrame call never sees null.
        fftThread = new FftThread();
        fftThread.start();

        recordingThread = new RecordingThread();
        recordingThread.start();
    }

    public void stop() {
        // Works even when never started. Recording stops first so nothing feeds the spectrum or
        // requests frames, then the FFT thread stops. Each requestStop joins, so the recorder is
        // released only once no thread reads from it.
        if (recordingThread != null) {
            recordingThread.requestStop();
            recordingThread = null;
        }

        if (fftThread != null) {
            fftThread.requestStop();
            fftThread = null;
        }

        releaseAudioRecord();

        spectrum = null;
    }

    public boolean isRunning() {
        // Reflects the recorder state only, so it is false after a failed start or after stop.
        return audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /**
     * Returns the audio source.
     */
    public int getAudioSource() {
        return audioSource;
    }

    /**
     * Sets the audio source.
     *
     * Must be called before {@link #start()}.
     */
    public void setAudioSource(int audioSource) {
        if (isRunning()) {
            throw new IllegalStateException("must not be running");
        }
        this.audioSource = audioSource;

        // Probes whether the requested source supports any rate with mono 16-bit input; if not,
        // DEFAULT is used instead.
        int resolvedAudioSource = audioSource;
        if (!AudioUtility.hasAnySampleRate(audioSource, CHANNEL_CONFIG, AUDIO_ENCODING)) {
            resolvedAudioSource = MediaRecorder.AudioSource.DEFAULT;
        }
        this.resolvedAudioSource = resolvedAudioSource;
        Log.d(TAG, String.format("setAudioSource: asked:%d got:%d", audioSource, resolvedAudioSource));

        // Supported rates depend on the source, so the previously requested rate is resolved again
        // against the new one.
        setSampleRate(requestedSampleRate);
    }

    /**
     * Returns the requested sample rate.
     *
     * Note: this may be different from the actual sample rate.
     */
    public int getRequestedSampleRate() {
        return requestedSampleRate;
    }

    /**
     * Returns the audio sample rate.
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Selects the target sample rate.
     *
     * Must be called before {@link #start()}.
     */
    public void setSampleRate(int sampleRate) {
        if (sampleRate < 0) {
            throw new IllegalArgumentException("must be non-negative");
        }
        if (isRunning()) {
            throw new IllegalStateException("must not be running");
        }
        this.requestedSampleRate = sampleRate;

        int resolvedSampleRate;
        // A nonzero rate is kept only when the resolved source supports it. Both 0 and an
        // unsupported request fall back to the optimal rate.
        if (sampleRate != 0 && AudioUtility.isSampleRateSupported(resolvedAudioSource, sampleRate, CHANNEL_CONFIG, AUDIO_ENCODING)) {
            resolvedSampleRate = sampleRate;
        } else {
            resolvedSampleRate = AudioUtility.getOptimalSampleRate(audioManager, resolvedAudioSource, CHANNEL_CONFIG, AUDIO_ENCODING);
        }
        this.sampleRate = resolvedSampleRate;
        Log.d(TAG, String.format("setSampleRate: asked:%d got:%d", sampleRate, resolvedSampleRate));

        // Keeps the consumer generating at the rate the recorder will run at.
        if (consumer != null) {
            consumer.setSampleRate(resolvedSampleRate);
        }
    }

    public Generator getConsumer() {
        return consumer;
    }

    public void setConsumer(Generator consumer) {
        // The rate is set before the volatile write publishes the consumer, so the recording
        // thread cannot render with it before its rate is set.
        if (consumer != null) {
            consumer.setSampleRate(sampleRate);
        }
        this.consumer = consumer;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        // Stored for the next start, and applied at once to a running spectrum.
        this.filterEnabled = filterEnabled;
        if (spectrum != null) {
            spectrum.setFilterEnabled(filterEnabled);
        }
    }

    public int getFftSize() {
        return fftSize;
    }

    public int getDecimationCount() {
        return decimationCount;
    }

    /**
     * Configures this analyzer.
     *
     * @param size the size of the FFT, must be a power of 2
     * @param decimationCount of times to downsample, must be non-negative
     */
    public void configure(int size, int decimationCount) {
        // Validation runs before the running check. size >> decimationCount must stay at least 1:
        // for example, size 8 allows up to 3 decimations (8 >> 3 = 1) but rejects 4.
        if (size < 1) {
            throw new IllegalArgumentException("size must be positive");
        }
        if (!WorkerPool.isPowerOfTwo(size)) {
            throw new IllegalArgumentException("size must be a power of 2");
        }
        if (decimationCount < 0) {
            throw new IllegalArgumentException("decimationCount must be non-negative");
        }
        if (size >> decimationCount < 1) {
            throw new IllegalArgumentException("insufficient size for decimationCount");
        }

        if (isRunning()) {
            throw new IllegalStateException("must not be running");
        }
        // Takes effect when start next builds a spectrum.
        this.fftSize = size;
        this.decimationCount = decimationCount;
    }

    /**
     * Sets the window function to use.
     */
    public void setWindow(WindowFunction window) {
        if (window == null) {
            throw new IllegalArgumentException("must not be null");
        }
        this.window = window;

        // Also replaces the coefficients of a running spectrum immediately.
        if (spectrum != null) {
            spectrum.setWindow(window);
        }
    }

    public long getUpdateIntervalMs() {
        return updateIntervalMs;
    }

    public void setUpdateIntervalMs(long interval) {
        // Milliseconds between the starts of successive FFT frames, as enforced in FftThread.
        if (interval <= 0) {
            throw new IllegalArgumentException("must be positive");
        }
        this.updateIntervalMs = interval;
    }

    public float getSmoothing() {
        return smoothing;
    }

    public void setSmoothing(float decay) {
        // Accepts 0 (off) up to but not including 1. The value is the weight kept from the
        // previous smoothed frame in blend.
        if (decay < 0 || decay >= 1) {
            throw new IllegalArgumentException("must be within (0, 1]");
        }
        this.smoothing = decay;
    }

    private void startAudioRecord() throws AudioException {
        int sampleRate = this.sampleRate;
        int numberOfChannels = NUMBER_OF_CHANNELS;
        int channelConfig = CHANNEL_CONFIG;
        int audioEncoding = AUDIO_ENCODING;
        // Worked example at 48000 Hz: a block is 480 samples or 960 bytes, so ten blocks ask for
        // 9600 bytes. An FFT size of 8192 needs 16384 bytes, so 16384 is used unless the platform
        // minimum is larger.
        int samplesPerBlock = sampleRate / SAMPLE_BLOCKS_PER_SECOND;
        int bytesPerSample = 2;
        int bytesPerBlock = samplesPerBlock * numberOfChannels * bytesPerSample;
        int desiredBufferSize = bytesPerBlock * BUFFER_BLOCK_COUNT;
        // The buffer must hold at least the platform minimum, one full FFT frame of 2-byte
        // samples, and ten blocks.
        int bufferSize = Math.max(Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding), fftSize * numberOfChannels * bytesPerSample),
                                  desiredBufferSize);

        Log.d(TAG, String.format("startAudioRecord: audioSource:%d sampleRate:%d channelConfig:%#x, encoding:%#x, bufferSize:%d", resolvedAudioSource, sampleRate, channelConfig, audioEncoding, bufferSize));
        // The constructor reports bad parameters by throwing IllegalArgumentException, but it can
        // also return an object that failed to initialize, so both paths become an AudioException.
        try {
            audioRecord = new AudioRecord(resolvedAudioSource, sampleRate, channelConfig, audioEncoding, bufferSize);
        } catch (IllegalArgumentException e) {
            throw new AudioException("Failed to initialize audio.", e);
        }

        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new AudioException("Failed to initialize audio.");
        }

        // Success is confirmed by the recording state that follows rather than by this call
        // itself.
        audioRecord.startRecording();

        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new AudioException("Failed to record audio.");
        }
    }

    private void releaseAudioRecord() {
        // Runs after both threads are joined, or after a failed start. stop is skipped on an
        // uninitialized recorder because AudioRecord.stop throws IllegalStateException in that
        // state; release still frees it.
        if (audioRecord != null) {
            if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                audioRecord.stop();
            }

            audioRecord.release();
            audioRecord = null;
        }
    }

    public static Generator findSource(String name) {
        // Both lookups return null for an unknown name.
        return SOURCES.get(name);
    }

    public static WindowFunction findWindow(String name) {
        return WINDOWS.get(name);
    }

    /**
     * Called on FftThread with bin-count decibel values, lowest frequency first. The returned
     * array becomes the next frame's buffer and is overwritten in place when its length still
     * matches the bin count, so an implementation must not keep it. Returning null or an array of
     * another length makes the thread allocate a fresh one.
     */
    protected abstract float[] processSpectrum(float[] power);

    /**
     * Reads 10 ms blocks, passes each to the consumer and then to the spectrum, and wakes the FFT
     * thread after every nonempty read.
     */
    private class RecordingThread extends Thread {
        private volatile boolean stopRequested;

        @Override
        public void run() {
            // One block is sampleRate / 100 samples. The rate is read when the thread starts, so
            // it matches the recorder built in start.
            short[] sampleBlock = new short[sampleRate / SAMPLE_BLOCKS_PER_SECOND * NUMBER_OF_CHANNELS];
            while (!stopRequested) {
                int numberOfSamples = audioRecord.read(sampleBlock, 0, sampleBlock.length);
                // Zero and negative read results, which AudioRecord uses for errors, are skipped.
                if (numberOfSamples > 0) {
                    // A single volatile read, so a concurrent setConsumer(null) cannot null it
                    // between the check and the call.
                    Generator consumer = AudioFft.this.consumer;
                    if (consumer != null) {
                        // Render runs before feed on the same array, so any change it makes to
                        // sampleBlock is what the spectrum analyses.
                        consumer.render(sampleBlock, 0, numberOfSamples);
                    }
                    spectrum.feed(sampleBlock, 0, numberOfSamples);
                    fftThread.requestFrame();
                }

                try {
                    // Throws here if an interrupt is pending, clearing the flag; continue then
                    // re-checks stopRequested.
                    sleep(0); // interruption point
                } catch (InterruptedException e) {
                    continue;
                }
            }
        }

        public void requestStop() {
            // Sets the flag and interrupts, then blocks the caller until run returns, which waits
            // for the current read to finish.
            stopRequested = true;
            interrupt();

            try {
                join();
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Produces frames no more often than updateIntervalMs, and only after the recorder has
     * delivered new samples since the last frame.
     */
    private class FftThread extends Thread {
        /**
         * Starts with no permits. requestFrame keeps at most one pending, so a burst of blocks
         * during a slow frame collapses into one wakeup.
         */
        private final Semaphore frameSignal = new Semaphore(0);
        private volatile boolean stopRequested;

        /**
         * Exponential moving average of per-frame CPU time; for example, a 10 ms average and a 20
         * ms frame give 10*0.7 + 20*0.3 = 13 ms.
         */
        private float averageProcessingTime;

        @Override
        public void run() {
            float[] power = null;
            float[] smoothedPower = null;
            // A value of 0 makes the first frame wait only for a signal, not for the interval.
            long lastUpdateTime = 0;
            while (!stopRequested) {
                try {
                    long now = SystemClock.elapsedRealtime();
                    // For example, a last frame at 1000 ms, an interval of 50 and now at 1020 give
                    // a 30 ms sleep. A result of zero or less skips sleeping.
                    long remainingInterval = lastUpdateTime + updateIntervalMs - now;
                    if (remainingInterval > 0) {
                        sleep(remainingInterval);
                    }

                    // An interrupt from requestStop during either wait lands in the catch and
                    // sends the loop back to its stop check.
                    frameSignal.acquire();
                } catch (InterruptedException e) {
                    continue;
                }

                // Taken after waking, so the interval is measured between frame starts rather than
                // from when the previous frame ended.
                lastUpdateTime = SystemClock.elapsedRealtime();

                // Initialize the power array
                if (power == null || power.length != spectrum.getBinCount()) {
                    // Allocated on the first frame and again whenever processSpectrum returns null
                    // or an array of another length. The fill is then overwritten by
                    // computePowerSpectrum, which writes every bin.
                    power = new float[spectrum.getBinCount()];
                    Arrays.fill(power, Decibels.minDecibels);
                }

                // Uses thread CPU time, not wall-clock time, so time spent blocked or preempted is
                // not counted.
                long processingTimeStart = SystemClock.currentThreadTimeMillis();
                spectrum.computePowerSpectrum(power);
                long processingTime = SystemClock.currentThreadTimeMillis() - processingTimeStart;

                averageProcessingTime = averageProcessingTime * 0.7f + processingTime * 0.3f;

                // Conversion happens before smoothing, so blending averages decibel values rather
                // than raw power.
                Decibels.toDecibels(power);

                // Read once so a frame uses a single value even if setSmoothing runs meanwhile.
                float smoothing = AudioFft.this.smoothing;
                if (smoothing != 0) {
                    if (smoothedPower == null || smoothedPower.length != spectrum.getBinCount()) {
                        // History persists across frames and starts at the decibel floor, so
                        // levels rise from minDecibels over the first frames.
                        smoothedPower = new float[spectrum.getBinCount()];
                        Arrays.fill(smoothedPower, Decibels.minDecibels);
                    }
                    blend(smoothedPower, power, smoothing);
                    // processSpectrum gets a copy, so whatever it does to its array leaves the
                    // history in smoothedPower intact.
                    System.arraycopy(smoothedPower, 0, power, 0, smoothedPower.length);
                }

                power = processSpectrum(power);
            }
        }

        private void blend(float[] smoothedPower, float[] power, float smoothing) {
            // Exponential smoothing per bin; for example, smoothing 0.8 with a previous -60 dB and
            // a current -40 dB gives -40*0.2 + -60*0.8 = -56 dB.
            float oneMinusSmoothing = 1 - smoothing;
            for (int i = 0; i < smoothedPower.length; i++) {
                float previous = smoothedPower[i];
                float current = power[i];
                smoothedPower[i] = current * oneMinusSmoothing + previous * smoothing;
            }
        }

        public void requestStop() {
            // Same stop handshake as the recording thread: set the flag, interrupt to break out of
            // sleep or acquire, then join.
            stopRequested = true;
            interrupt();

            try {
                join();
            } catch (InterruptedException e) {
                // ignore
            }
        }

        public void requestFrame() {
            // Drain then release leaves a single permit whatever was pending before. With only the
            // recording thread calling this, frame requests never queue up.
            frameSignal.drainPermits();
            frameSignal.release();
        }
    }
}
