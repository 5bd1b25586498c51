/*
 * Reads typed preferences whose keys and defaults are string resources, parsing each default from
 * its resource text. If a read or parse fails, the stored entry is removed and the default
 * returned, so one bad value does not keep failing later reads.
 */
package org.alrerio.spectrum.util;

import android.content.SharedPreferences;
import android.content.res.Resources;

public final class PreferenceUtils {
    public static boolean getBooleanPref(SharedPreferences preferences,
                                         Resources resources, int key, int defaultKey) {
        String keyStr = resources.getString(key);
        // parseBoolean never throws; any text but "true", ignoring case, gives false.
        boolean default_ = Boolean.parseBoolean(resources.getString(defaultKey));
        try {
            return preferences.getBoolean(keyStr, default_);
        } catch (Exception e) {
            preferences.edit().remove(keyStr).apply();
            return default_;
        }
    }


    public static float getFloatPref(SharedPreferences preferences,
                                     Resources resources, int key, int defaultKey) {
        String keyStr = resources.getString(key);
        // Parsed outside the try, so a malformed default resource throws to the caller instead of
        // being caught.
        float default_ = Float.parseFloat(resources.getString(defaultKey));
        try {
            return preferences.getFloat(keyStr, default_);
        } catch (Exception e) {
            preferences.edit().remove(keyStr).apply();
            return default_;
        }
    }

    public static int getIntPref(SharedPreferences preferences,
                                 Resources resources, int key, int defaultKey) {
        String keyStr = resources.getString(key);
        try {
            // Ints are stored as strings here; a missing key skips to the default, while
            // unparseable text such as "abc" is removed and the default returned.
            String val = preferences.getString(keyStr, null);
            if (val != null) return Integer.parseInt(val);
        } catch (Exception e) {
            preferences.edit().remove(keyStr).apply();
        }
        return Integer.parseInt(resources.getString(defaultKey));
    }

    public static float getFloatStringPref(SharedPreferences preferences,
                                           Resources resources, int key, int defaultKey) {
        String keyStr = resources.getString(key);
        try {
            String val = preferences.getString(keyStr, null);
            if (val != null) return Float.parseFloat(val);
        } catch (Exception e) {
            preferences.edit().remove(keyStr).apply();
        }
        return Float.parseFloat(resources.getString(defaultKey));
    }
}
