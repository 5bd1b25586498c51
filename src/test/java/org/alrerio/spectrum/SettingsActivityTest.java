package org.alrerio.spectrum;

import static org.alrerio.spectrum.Phone.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final String[] FRAGMENTS = {
            SettingsActivity.AudioPreferenceFragment.class.getName(),
            SettingsActivity.DisplayPreferenceFragment.class.getName(),
            SettingsActivity.MiscellaneousPreferenceFragment.class.getName(),
            SettingsActivity.AboutPreferenceFragment.class.getName(),
    };

    private SettingsActivity activity;

    private PreferenceFragment open(Class<?> fragment) {
        Intent intent = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private static List<String> strings(CharSequence[] values) {
        List<String> result = new ArrayList<>();
        for (CharSequence value : values) {
            result.add(value.toString());
        }
        return result;
    }

    @Test
    public void headersOpenTheFourFragmentsAndNoOther() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        activity.onBuildHeaders(headers);
        assertEquals(FRAGMENTS.length, headers.size());
        for (int i = 0; i < headers.size(); i++) {
            assertEquals(FRAGMENTS[i], headers.get(i).fragment);
            activity.onHeaderClick(headers.get(i), i);
            activity.getFragmentManager().executePendingTransactions();
            List<Fragment> shown = activity.getFragmentManager().getFragments();
            assertEquals(FRAGMENTS[i], shown.get(shown.size() - 1).getClass().getName());
        }

        Intent other = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceFragment.class.getName());
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(SettingsActivity.class, other).setup());
    }

    @Test
    public void upArrowReturns() {
        open(SettingsActivity.DisplayPreferenceFragment.class);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void audioListsFollowSourceRateAndFftSize() {
        PreferenceFragment fragment = open(SettingsActivity.AudioPreferenceFragment.class);
        ListPreference source = (ListPreference) fragment.findPreference("audioSource");
        ListPreference rate = (ListPreference) fragment.findPreference("sampleRate");
        ListPreference fftSize = (ListPreference) fragment.findPreference("fftSizeLog");
        ListPreference decimations = (ListPreference) fragment.findPreference("decimations");

        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), strings(source.getEntryValues()));
        assertEquals("Microphone", source.getEntries()[1].toString());
        assertEquals(Arrays.asList("0", "96000", "48000", "44100", "22050", "16000", "11025", "8000"), strings(rate.getEntryValues()));
        assertEquals("Native (96000 Hz)", rate.getEntries()[0].toString());
        assertEquals("8000 Hz", rate.getEntries()[7].toString());
        assertEquals("4096 (23 Hz bins)", fftSize.getEntries()[4].toString());
        assertEquals("32768 (2.9 Hz bins)", fftSize.getEntries()[7].toString());
        assertEquals(12, decimations.getEntryValues().length);
        assertEquals("11 (0.011 Hz lowest bins)", decimations.getEntries()[11].toString());

        rate.setValue("8000");
        assertEquals("256 (31 Hz bins)", fftSize.getEntries()[0].toString());

        decimations.setValue("11");
        fftSize.setValue("8");
        assertEquals(8, decimations.getEntryValues().length);
        assertEquals("7", decimations.getValue());
    }

    @Test
    public void resetToDefaultsResetsTransformSettingsOnly() {
        PreferenceFragment fragment = open(SettingsActivity.AudioPreferenceFragment.class);
        ((ListPreference) fragment.findPreference("sampleRate")).setValue("44100");
        ((ListPreference) fragment.findPreference("fftSizeLog")).setValue("9");
        ((ListPreference) fragment.findPreference("windowFunction")).setValue("flatTop");
        ((ListPreference) fragment.findPreference("transformInterval")).setValue("500");

        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_reset_to_defaults));
        shadowOf(activity).clickMenuItem(R.id.action_reset_to_defaults);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        PreferenceReader settings = new PreferenceReader(preferences, activity.getResources());
        assertEquals(12, settings.getFftSizeLog());
        assertEquals(2, settings.getDecimations());
        assertEquals(50, settings.getTransformInterval());
        assertEquals("vonHann", preferences.getString("windowFunction", null));
        assertEquals(0.5f, settings.getSmoothingFactor(), 0);
        assertEquals(44100, settings.getSampleRate());
    }

    @Test
    public void smoothingSliderStoresFloatBelowOne() {
        PreferenceFragment fragment = open(SettingsActivity.AudioPreferenceFragment.class);
        Preference smoothing = fragment.findPreference("smoothingFactor");
        assertEquals("0.50", smoothing.getSummary().toString());
        smoothing.performClick(fragment.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar bar = dialog.findViewById(R.id.seekbar);
        TextView label = dialog.findViewById(R.id.label);
        assertEquals("0.5", label.getText().toString());
        assertEquals(99, bar.getMax());

        bar.setProgress(bar.getMax());
        assertEquals("0.99", label.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(0.99f, new PreferenceReader(preferences, activity.getResources()).getSmoothingFactor(), 0);
    }

    @Test
    public void aboutShowsVersionAndLicences() throws Exception {
        PreferenceFragment fragment = open(SettingsActivity.AboutPreferenceFragment.class);
        assertEquals("1.0", fragment.findPreference("version").getSummary().toString());
        Preference licences = fragment.findPreference("openSourceLicenses");
        licences.performClick(fragment.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.pref_openSourceLicenses_title), shadowOf(dialog).getTitle().toString());
        assertNotNull(RuntimeEnvironment.getApplication().getAssets().open("open_source_licenses.html"));
    }
}
