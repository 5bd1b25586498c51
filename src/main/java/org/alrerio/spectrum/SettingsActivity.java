/*
 * Builds the settings screen from header and preference XML resources and limits the fragments it
 * may host to the four nested ones. The audio fragment keeps four dependent lists in step. The
 * sources the device supports decide which sample rates are offered, the effective sample rate
 * decides the bin-width labels of the FFT sizes, and the chosen FFT size decides how many
 * decimation choices exist. These lists are rebuilt in that order once on creation, and again
 * whenever one of their inputs changes in the default shared preferences; the fragment listens for
 * changes from onCreate until onDestroy.
 */
package org.alrerio.spectrum;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alrerio.spectrum.preferences.SeekBarPreference;
import org.alrerio.spectrum.util.AudioUtility;
import org.alrerio.spectrum.util.LicensesDialog;
import org.alrerio.spectrum.util.PackageInfos;

/**
 * A {@link PreferenceActivity} that presents a set of application settings.
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * Fixed set of fragment class names that isValidFragment accepts. Any other name is refused,
     * so a new fragment type must be added here before it can open at all.
     */
    private static final Set<String> validFragmentNames = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            AudioPreferenceFragment.class.getName(),
            DisplayPreferenceFragment.class.getName(),
            MiscellaneousPreferenceFragment.class.getName(),
            AboutPreferenceFragment.class.getName()
    )));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        // getActionBar can return null, so the up arrow is only enabled when an action bar exists.
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * Handle click on action bar item.
     * @param item menu item clicked on.
     * @return true, if item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow reports android.R.id.home and is handled like the back key,
        // returning to whatever screen opened the settings.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Matches by exact class name, so any name outside the set, including null, gives false.
        return validFragmentNames.contains(fragmentName);
    }

    /**
     * Preference fragment for displaying audio preferences.
     */
    public static class AudioPreferenceFragment
            extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Both fields are set in onCreate and used by every populate method, so none of those
         * methods may run before onCreate.
         */
        private AudioManager audioManager;
        private Resources resources;

        // Preferences.
        private ListPreference audioSourcePref;
        private ListPreference sampleRatePref;
        private ListPreference fftSizePref;
        private ListPreference decimationPref;
        private ListPreference windowFunctionPref;
        private ListPreference transformIntervalPref;
        private SeekBarPreference smoothingPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Lets the fragment add the settings menu, whose reset action is handled in
            // onOptionsItemSelected.
            setHasOptionsMenu(true);

            addPreferencesFromResource(R.xml.pref_audio);
            final Activity activity = getActivity();

            audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
            resources = getResources();

            audioSourcePref = (ListPreference)findPreference(resources.getString(R.string.pref_audioSource_key));
            sampleRatePref = (ListPreference)findPreference(resources.getString(R.string.pref_sampleRate_key));
            fftSizePref = (ListPreference)findPreference(resources.getString(R.string.pref_fftSizeLog_key));
            decimationPref = (ListPreference)findPreference(resources.getString(R.string.pref_decimations_key));
            windowFunctionPref = (ListPreference)findPreference(resources.getString(R.string.pref_windowFunction_key));
            transformIntervalPref = (ListPreference)findPreference(resources.getString(R.string.pref_transformInterval_key));
            smoothingPref = (SeekBarPreference)findPreference(resources.getString(R.string.pref_smoothingFactor_key));

            // Order matters because each list is filled after the one it reads. Sample rates
            // depend on the selected source, FFT labels on the sample rate, and decimation entries
            // on the selected FFT size.
            populateAudioSourceEntries();
            populateSampleRateEntries();
            populateFftSizeEntries();
            populateDecimationEntries();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            // Registered only after the lists are filled, so a change callback never finds them
            // empty; the matching unregister is in onDestroy.
            sp.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Stops the list rebuilds once the fragment is gone, because the listener works on
            // this fragment's preference fields.
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            getActivity().getMenuInflater().inflate(R.menu.settings, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Resets only the transform settings to their resource defaults; audio source and
            // sample rate keep their values. The smoothing default is a string resource parsed as
            // a float here, so it must hold a valid number.
            if (item.getItemId() == R.id.action_reset_to_defaults) {
                fftSizePref.setValue(resources.getString(R.string.pref_fftSizeLog_default));
                decimationPref.setValue(resources.getString(R.string.pref_decimations_default));
                windowFunctionPref.setValue(resources.getString(R.string.pref_windowFunction_default));
                transformIntervalPref.setValue(resources.getString(R.string.pref_transformInterval_default));
                smoothingPref.setValue(Float.parseFloat(resources.getString(R.string.pref_smoothingFactor_default)));
                return true;
            }
            else
                return super.onOptionsItemSelected(item);
        }

        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A change rebuilds only the lists downstream of its key. A new source changes the
            // rates, bin labels and decimations; a new rate changes the labels and decimations; a
            // new FFT size changes how many decimations exist. Other keys are ignored.
            if (key.equals(resources.getString(R.string.pref_audioSource_key))) {
                populateSampleRateEntries();
                populateFftSizeEntries();
                populateDecimationEntries();
            } else if (key.equals(resources.getString(R.string.pref_sampleRate_key))) {
                populateFftSizeEntries();
                populateDecimationEntries();
            } else if (key.equals(resources.getString(R.string.pref_fftSizeLog_key))) {
                populateDecimationEntries();
            }
        }

        /**
         * Each supported source id is used as an index into the parallel value and name arrays.
         * Every id must therefore be a valid position in both arrays, and the two arrays must stay
         * aligned.
         */
        private void populateAudioSourceEntries() {
            int[] audioSourceValues = getAudioSourceValues();
            CharSequence[] newValues = new CharSequence[audioSourceValues.length];
            CharSequence[] newNames = new CharSequence[audioSourceValues.length];
            for (int i = 0; i < audioSourceValues.length; ++i) {
                int id = audioSourceValues[i];
                newValues[i] = resources.getStringArray(R.array.pref_audioSource_values)[id];
                newNames[i] = resources.getStringArray(R.array.pref_audioSource_names)[id];
            }

             audioSourcePref.setEntryValues(newValues);
             audioSourcePref.setEntries(newNames);
        }

        private void populateSampleRateEntries() {
            int[] sampleRates = getSampleRateValues();
            // One extra slot at the front holds the stored value 0, which getEffectiveSampleRate
            // reads as the device's native rate. For example, supported rates 8000 and 44100 give
            // the values 0, 8000 and 44100.
            CharSequence[] newValues = new CharSequence[sampleRates.length + 1];
            CharSequence[] newNames = new CharSequence[sampleRates.length + 1];
            int nativeSampleRate = getNativeSampleRate();

            // "Native" is always first.
            newValues[0] = Integer.toString(0);
            newNames[0] = resources.getString(R.string.pref_sampleRate_entry_native, nativeSampleRate);
            for (int i = 1; i < newValues.length; ++i) {
                int sampleRate = sampleRates[i - 1];
                newValues[i] = Integer.toString(sampleRate);
                newNames[i] = resources.getString(R.string.pref_sampleRate_entry, sampleRate);
            }

            sampleRatePref.setEntryValues(newValues);
            sampleRatePref.setEntries(newNames);
        }

        private void populateFftSizeEntries() {
            // The stored values stay as they are, each being log2 of the FFT size; only the
            // displayed names are rewritten to show the size and bin width at the current
            // effective rate.
            CharSequence[] newValues = fftSizePref.getEntryValues();
            CharSequence[] newNames = new CharSequence[newValues.length];
            int sampleRate = getEffectiveSampleRate();
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setGroupingUsed(false);
            for (int i = 0; i < newValues.length; ++i) {
                int fftSize = 1 << Integer.parseInt(newValues[i].toString());
                // Bin width in Hz is the rate divided by the size. For example, 44100 Hz and value
                // 10 give size 1024 and about 43.07 Hz.
                double binFrequency = (float)sampleRate / fftSize;
                // Keeps one digit past the leading one. For 43.07, floor(log10) is 1, which allows
                // 0 fraction digits and shows "43"; 2.69 allows 1 digit and shows "2.7"; 0.5 gives
                // floor -1 and allows 2 digits.
                decimalFormat.setMaximumFractionDigits(Math.max(0, 1 + (int)-Math.floor(Math.log10(binFrequency))));
                newNames[i] = resources.getString(R.string.pref_fftSizeLog_entry, fftSize, decimalFormat.format(binFrequency));
            }

            fftSizePref.setEntries(newNames);
        }

        private void populateDecimationEntries() {
            // Offers one entry for each decimation count from 0 to fftSizeLog minus 1, so a
            // smaller FFT size offers fewer counts; fftSizeLog 10 gives counts 0 through 9.
            int fftSizeLog = Integer.parseInt(fftSizePref.getValue());
            CharSequence[] newValues = new CharSequence[fftSizeLog];
            CharSequence[] newNames = new CharSequence[fftSizeLog];
            int sampleRate = getEffectiveSampleRate();
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setGroupingUsed(false);
            for (int i = 0; i < fftSizeLog; ++i) {
                // Each decimation doubles the transform length, so count i is labelled with the
                // bin width of size 2^(fftSizeLog+i). At 48000 Hz with fftSizeLog 10, count 0
                // shows 47 and count 9, size 524288, shows 0.092.
                int fftSize = 1 << (fftSizeLog + i);
                double binFrequency = (float)sampleRate / fftSize;
                decimalFormat.setMaximumFractionDigits(Math.max(0, 1 + (int)-Math.floor(Math.log10(binFrequency))));
                newValues[i] = Integer.toString(i);
                newNames[i] = resources.getString(R.string.pref_decimations_entry, i, decimalFormat.format(binFrequency));
            }

            decimationPref.setEntryValues(newValues);
            decimationPref.setEntries(newNames);

            // If the stored count is no longer offered, the largest remaining count is selected
            // instead. For example, a stored 9 after the FFT size drops to 2^8 becomes 7.
            if (decimationPref.findIndexOfValue(decimationPref.getValue()) < 0)
                decimationPref.setValueIndex(decimationPref.getEntryValues().length - 1);
        }

        private int[] getAudioSourceValues() {
            // We support 16-bit mono audio only.
            return AudioUtility.getSupportedSources(AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        }

        private int[] getSampleRateValues() {
            // We support 16-bit mono audio only.
            return AudioUtility.getSupportedSampleRates(Integer.parseInt(audioSourcePref.getValue()), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        }

        private int getEffectiveSampleRate() {
            // A stored 0 means the native rate, so the labels follow the rate the device would
            // actually use.
            int requestedSampleRate = Integer.parseInt(sampleRatePref.getValue());
            if (requestedSampleRate == 0)
                return getNativeSampleRate();
            else
                return requestedSampleRate;
        }

        private int getNativeSampleRate() {
            // We support 16-bit mono audio only.
            int requestedAudioSource = Integer.parseInt(audioSourcePref.getValue());
            // Depends on the currently stored audio source, which is why changing the source
            // rebuilds every list that shows a rate.
            return AudioUtility.getOptimalSampleRate(audioManager, requestedAudioSource, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        }
    }

    /**
     * Preference fragment for displaying display preferences.
     */
    public static class DisplayPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_display);
        }
    }

    /**
     * Preference fragment for displaying miscellaneous preferences.
     */
    public static class MiscellaneousPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_misc);
        }
    }

    /**
     * Preference fragment for displaying licenses and version information.
     */
    public static class AboutPreferenceFragment extends PreferenceFragment
    {
        /**
         * Handle fragment creation.
         * @param savedInstanceState saved instance state.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);

            Activity activity = getActivity();

            Preference versionPref = findPreference(getString(R.string.pref_version_key));
            try {
                // If reading the package version throws, the exception is ignored and the summary
                // defined in XML stays.
                versionPref.setSummary(PackageInfos.getPackageInfo(activity).versionName);
            }
            catch (Exception e) {}

            Preference licensesPref = findPreference(getString(R.string.pref_openSourceLicenses_key));
            licensesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Reads the activity at click time rather than using the one captured during
                    // onCreate; returning true marks the click as handled.
                    LicensesDialog.createLicensesDialog(AboutPreferenceFragment.this.getActivity()).show();
                    return true;
                }
            });
        }
    }
}
