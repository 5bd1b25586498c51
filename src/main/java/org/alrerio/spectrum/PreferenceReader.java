/*
 * Turns the default shared preferences into typed settings for SpectrumActivity, taking every key
 * and default value from string resources. Nothing is cached: each getter reads the store again,
 * so a value read after SettingsActivity changes it is already the new one.
 */
package org.alrerio.spectrum;

import android.content.SharedPreferences;
import android.content.res.Resources;

import org.alrerio.spectrum.audio.AudioFft;
import org.alrerio.spectrum.waveform.Generator;
import org.alrerio.spectrum.window.WindowFunction;
import org.alrerio.spectrum.util.PreferenceUtils;

public class PreferenceReader {
    private final SharedPreferences preferences;
    private final Resources resources;

    public PreferenceReader(SharedPreferences preferences, Resources resources) {
        this.preferences = preferences;
        this.resources = resources;
    }

    /**
     * Like the other numeric and boolean getters, this passes the resource ids of key and default,
     * together with the store and resources, to PreferenceUtils.
     */
    public int getAudioSource() {
        return PreferenceUtils.getIntPref(preferences, resources, R.string.pref_audioSource_key, R.string.pref_audioSource_default);
    }

    public int getSampleRate() {
        return PreferenceUtils.getIntPref(preferences, resources, R.string.pref_sampleRate_key, R.string.pref_sampleRate_default);
    }

    public boolean isSubtractDc() {
        return PreferenceUtils.getBooleanPref(preferences, resources, R.string.pref_subtractDc_key, R.string.pref_subtractDc_default);
    }

    public int getFftSizeLog() {
        return PreferenceUtils.getIntPref(preferences, resources, R.string.pref_fftSizeLog_key, R.string.pref_fftSizeLog_default);
    }

    public int getDecimations() {
        // Clamped to the range 0 to fftSizeLog. With fftSizeLog 10, a stored 12 reads as 10 and a
        // stored -1 reads as 0.
        return Math.max(0, Math.min(getFftSizeLog(), PreferenceUtils.getIntPref(preferences, resources, R.string.pref_decimations_key, R.string.pref_decimations_default)));
    }

    public WindowFunction getWindowFunction() {
        // Passes the stored window name, or the default name when none is stored, to
        // AudioFft.findWindow, which maps it to a window function.
        return AudioFft.findWindow(preferences.getString(
                resources.getString(R.string.pref_windowFunction_key),
                resources.getString(R.string.pref_windowFunction_default)));
    }

    public int getTransformInterval() {
        return PreferenceUtils.getIntPref(preferences, resources, R.string.pref_transformInterval_key, R.string.pref_transformInterval_default);
    }

    public float getSmoothingFactor() {
        return PreferenceUtils.getFloatPref(preferences, resources, R.string.pref_smoothingFactor_key, R.string.pref_smoothingFactor_default);
    }

    public boolean isLogarithmicFrequencyAxis() {
        // True only when the stored scale string equals the logarithmic value resource; any other
        // string gives false.
        return preferences.getString(
                resources.getString(R.string.pref_frequencyAxisScale_key),
                resources.getString(R.string.pref_frequencyAxisScale_default))
                .equals(resources.getString(R.string.pref_frequencyAxisScale_logarithmic_value));
    }

    public float getWaterfallHeight() {
        // Read with getFloatStringPref, unlike the smoothing factor, which uses getFloatPref.
        return PreferenceUtils.getFloatStringPref(preferences, resources, R.string.pref_waterfallSize_key, R.string.pref_waterfallSize_default);
    }

    public boolean isMaxHoldTrace() {
        return PreferenceUtils.getBooleanPref(preferences, resources, R.string.pref_maxHoldTrace_key, R.string.pref_maxHoldTrace_default);
    }

    public int getPeakMarkerCount() {
        return PreferenceUtils.getIntPref(preferences, resources, R.string.pref_peakMarkers_key, R.string.pref_peakMarkers_default);
    }

    public boolean isStayAwake() {
        return PreferenceUtils.getBooleanPref(preferences, resources, R.string.pref_stayAwake_key, R.string.pref_stayAwake_default);
    }

    public Generator getTestSignal() {
        // Maps the stored test-signal name to a Generator through AudioFft.findSource;
        // SpectrumActivity compares the result by reference with the processor's current consumer.
        return AudioFft.findSource(preferences.getString(
                resources.getString(R.string.pref_testSignal_key),
                resources.getString(R.string.pref_testSignal_default)));
    }
}
