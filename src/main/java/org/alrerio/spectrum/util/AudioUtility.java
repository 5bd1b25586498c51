/*
 * Probes the device's recording support by building AudioRecord instances for pairings of source
 * and sample rate and checking whether they initialize; nothing is cached, so each public call
 * repeats the probes. isSampleRateSupported is the single probe the other methods go through:
 * hasAnySampleRate and getSupportedSampleRates loop it over SAMPLE_RATES, getSupportedSources
 * loops hasAnySampleRate over sources, and getOptimalSampleRate tries the output rate first.
 */
package org.alrerio.spectrum.util;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AudioUtility {
    private static final String TAG = "AudioUtility";
    /**
     * Ordered highest first, so the first match in hasAnySampleRate or getOptimalSampleRate is the
     * highest supported rate, and getSupportedSampleRates returns rates in descending order.
     */
    private static final int[] SAMPLE_RATES = {96000, 48000, 44100, 22050, 16000, 11025, 8000};

    /**
     * Gets a list of audio sources that support at least one sample rate.
     *
     * @param channelConfig one of AudioFormat.CHANNEL_IN_*
     * @param audioEncoding one of AudioFormat.ENCODING_PCM_*
     */
    public static int[] getSupportedSources(int channelConfig, int audioEncoding) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        int[] sources = {
                MediaRecorder.AudioSource.DEFAULT,
                MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.VOICE_UPLINK,
                MediaRecorder.AudioSource.VOICE_DOWNLINK,
                MediaRecorder.AudioSource.VOICE_CALL,
                MediaRecorder.AudioSource.CAMCORDER,
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
        };
        // Sources appear in the result in the order listed.
        for (int candidate : sources) {
            if (hasAnySampleRate(candidate, channelConfig, audioEncoding)) {
                result.add(candidate);
            }
        }
        // REMOTE_SUBMIX and UNPROCESSED are probed only on the API levels that introduced them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                hasAnySampleRate(MediaRecorder.AudioSource.REMOTE_SUBMIX, channelConfig, audioEncoding)) {
            result.add(MediaRecorder.AudioSource.REMOTE_SUBMIX);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                hasAnySampleRate(MediaRecorder.AudioSource.UNPROCESSED, channelConfig, audioEncoding)) {
            result.add(MediaRecorder.AudioSource.UNPROCESSED);
        }
        return toIntArray(result);
    }

    public static boolean hasAnySampleRate(int source, int channelConfig, int audioEncoding) {
        for (int candidate : SAMPLE_RATES) {
            // Returns at the first hit, so a source that supports 96000 Hz costs a single probe.
            if (isSampleRateSupported(source, candidate, channelConfig, audioEncoding))
                return true;
        }
        return false;
    }

    /**
     * Gets the device's native output sample rate if the source supports it,
     * otherwise the first supported rate from the list, falling back to 44100.
     */
    public static int getOptimalSampleRate(
            AudioManager audioManager,
            int audioSource, int channelConfig, int audioEncoding) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (audioManager != null) {
                // getProperty can return null; parseInt then throws NumberFormatException, which
                // the catch turns into a fall-through to the list scan.
                String propRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                try {
                    int rate = Integer.parseInt(propRate);
                    // The output rate wins only if this source can also record at it.
                    if (isSampleRateSupported(audioSource, rate, channelConfig, audioEncoding)) {
                        return rate;
                    }
                } catch (NumberFormatException ignore) {
                }
            }
        }
        for (int candidate : SAMPLE_RATES) {
            if (isSampleRateSupported(audioSource, candidate, channelConfig, audioEncoding)) {
                return candidate;
            }
        }
        // Returned without a probe when no listed rate works, so the caller may get a rate the
        // source rejects.
        return 44100;
    }

    /**
     * Gets the supported sample rates.
     *
     * @param audioSource one of AudioSource.*
     * @param channelConfig one of AudioFormat.CHANNEL_IN_*
     * @param audioEncoding one of AudioFormat.ENCODING_PCM_*
     */
    public static int[] getSupportedSampleRates(int audioSource, int channelConfig, int audioEncoding) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int candidate : SAMPLE_RATES) {
            if (isSampleRateSupported(audioSource, candidate, channelConfig, audioEncoding))
                result.add(candidate);
        }
        return toIntArray(result);
    }

    /**
     * Returns true if the sample rate is supported.
     *
     * @param audioSource one of AudioSource.*
     * @param sampleRate in Hz
     * @param channelConfig one of AudioFormat.CHANNEL_IN_*
     * @param audioEncoding one of AudioFormat.ENCODING_PCM_*
     */
    public static boolean isSampleRateSupported(int audioSource,
            int sampleRate, int channelConfig, int audioEncoding) {
        boolean result;
        try {
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
            // getMinBufferSize reports invalid combinations as negative error codes, so those skip
            // construction.
            if (bufferSize <= 0) {
                result = false;
            } else {
                AudioRecord recorder = new AudioRecord(
                        audioSource, sampleRate, channelConfig, audioEncoding, bufferSize);
                // A constructor that fails without throwing leaves the recorder uninitialized;
                // checking the state catches that case.
                result = recorder.getState() != AudioRecord.STATE_UNINITIALIZED;
                try {
                    // Each probe frees its recorder right away, since it holds native resources
                    // while alive.
                    recorder.release();
                } catch (IllegalArgumentException error) {
                    // ignore
                }
            }
        } catch (IllegalArgumentException e) {
            // getMinBufferSize or the constructor can reject parameters with
            // IllegalArgumentException, which counts as unsupported.
            result = false;
        }
        // Logs every probe outcome at debug level, with channel and encoding in hex.
        Log.d(TAG, String.format("isSampleRateSupported: " +
                "audioSource:%d sampleRate:%d channelConfig:%#x encoding:%#x -> %b",
                audioSource, sampleRate, channelConfig, audioEncoding, result));
        return result;
    }

    private static int[] toIntArray(List<Integer> values) {
        // Unboxes the list into a new array; an empty list gives an empty array.
        int[] result = new int[values.size()];
        for (int i = 0; i < values.size(); i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}
