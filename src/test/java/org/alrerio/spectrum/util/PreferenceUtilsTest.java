/*
 * Tests preference reading against Robolectric's default shared preferences. A PreferenceUtils
 * getter given a stored value of the wrong type, or a string that does not parse, returns the
 * resource default and deletes the key. PreferenceReader keeps the decimation count between 0 and
 * the FFT size exponent.
 */
package org.alrerio.spectrum.util;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.alrerio.spectrum.PreferenceReader;
import org.alrerio.spectrum.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {
    private SharedPreferences preferences;
    private Resources resources;

    @Before
    public void setUp() {
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        resources = RuntimeEnvironment.getApplication().getResources();
    }

    @Test
    public void wrongTypeFallsBackToDefaultAndIsRemoved() {
        // subtractDc and peakMarkers are stored as ints and smoothingFactor as a string, the wrong
        // types for their getters, while "large" and "half" are strings that do not parse.
        // getIntPref reads "large" yet rejects an int, so it parses a stored string.
        preferences.edit()
                .putInt("subtractDc", 1)
                .putString("smoothingFactor", "0.3")
                .putString("fftSizeLog", "large")
                .putInt("peakMarkers", 4)
                .putString("waterfallSize", "half")
                .commit();
        assertTrue(PreferenceUtils.getBooleanPref(preferences, resources, R.string.pref_subtractDc_key, R.string.pref_subtractDc_default));
        assertEquals(0.5f, PreferenceUtils.getFloatPref(preferences, resources, R.string.pref_smoothingFactor_key, R.string.pref_smoothingFactor_default), 0);
        assertEquals(12, PreferenceUtils.getIntPref(preferences, resources, R.string.pref_fftSizeLog_key, R.string.pref_fftSizeLog_default));
        assertEquals(3, PreferenceUtils.getIntPref(preferences, resources, R.string.pref_peakMarkers_key, R.string.pref_peakMarkers_default));
        assertEquals(0.5f, PreferenceUtils.getFloatStringPref(preferences, resources, R.string.pref_waterfallSize_key, R.string.pref_waterfallSize_default), 0);
        // Each bad key is gone after a single read.
        for (String key : new String[]{"subtractDc", "smoothingFactor", "fftSizeLog", "peakMarkers", "waterfallSize"}) {
            assertFalse(key, preferences.contains(key));
        }
    }

    @Test
    public void readerClampsDecimationsToFftSize() {
        // The reader is built before the values are written and still sees them, so it reads the
        // preferences on each call. 12 decimations exceed the fftSizeLog of 10 and are cut to 10,
        // and -1 is raised to 0.
        PreferenceReader reader = new PreferenceReader(preferences, resources);
        preferences.edit().putString("fftSizeLog", "10").putString("decimations", "12").commit();
        assertEquals(10, reader.getDecimations());
        preferences.edit().putString("decimations", "-1").commit();
        assertEquals(0, reader.getDecimations());
    }
}
