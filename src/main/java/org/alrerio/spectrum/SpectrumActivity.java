/*
 * Runs the main spectrum screen. An AudioFft processor captures audio and passes each new spectrum
 * to the SpectrumView through swapTrace, taking back whatever array the view returns. Every
 * onStart copies all settings from PreferenceReader into the processor and the view, so changes
 * made in SettingsActivity take effect on return; settings that need new capture parameters stop
 * and restart processing. Whether capture was running is kept across onStop and onStart in a field
 * and across recreation in the saved state bundle. The visible plot range is saved on pause and
 * restored on start.
 */
package org.alrerio.spectrum;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import org.alrerio.spectrum.audio.AudioException;
import org.alrerio.spectrum.audio.AudioFft;
import org.alrerio.spectrum.audio.Decibels;
import org.alrerio.spectrum.audio.PowerSpectrum;
import org.alrerio.spectrum.waveform.Generator;
import org.alrerio.spectrum.window.WindowFunction;
import org.alrerio.spectrum.views.SpectrumView;

public class SpectrumActivity extends Activity implements SpectrumView.OnMarkerChangedListener {
    private Resources resources;
    private SharedPreferences preferences;
    private PreferenceReader settings;
    private SpectrumView spectrumView;
    private AudioFft processor;
    /**
     * Whether capture should run at the next onStart. It is true on a fresh launch, otherwise
     * restored from the bundle or read from the processor when the activity stops.
     */
    private boolean running;

    /**
     * Null until the options menu has been created, which is why onMarkerChanged checks it before
     * use.
     */
    private MenuItem hideMarkerItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The full-user orientation exists only from API 18, so older versions keep their
            // default orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        }

        resources = getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        settings = new PreferenceReader(preferences, resources);

        setContentView(R.layout.activity_spectrum);
        spectrumView = (SpectrumView)findViewById(R.id.view_spectrum);
        spectrumView.setOnMarkerChangeListener(this);

        processor = new AudioFft(this) {
            @Override
            protected float[] processSpectrum(float[] spectrum) {
                // Runs for every computed spectrum; the array that the view returns goes back to
                // the processor.
                return spectrumView.swapTrace(spectrum);
            }
        };

        if (savedInstanceState == null)
            running = true;
        else
            running = savedInstanceState.getBoolean("SpectrumActivity.running");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyAudioSource();
        applySampleRate();
        applySubtractDc();
        applyFftSize();
        applyWindowFunction();
        applyTransformInterval();
        applySmoothingFactor();
        applyTestSignal();
        applyFrequencyAxis();
        applyWaterfallHeight();
        applyMaxHoldTrace();
        applyPeakMarkerCount();
        // Runs after applyFrequencyAxis, so the saved view range is set after the axis limits.
        restorePlotBounds();

        if (running)
            startProcessing();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Read before stopping, so a capture that the user paused stays paused when the activity
        // starts again.
        running = processor.isRunning();
        if (running)
            stopProcessing();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate when the activity is recreated. The field, set in
        // onPause and onStop, holds the state also when this runs after onStop has stopped capture.
        outState.putBoolean("SpectrumActivity.running", running);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        running = processor.isRunning();
        // Stores the current plot range on every pause; restorePlotBounds reads the same keys on
        // the next start.
        savePlotBounds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean returnValue = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.spectrum, menu);

        hideMarkerItem = menu.findItem(R.id.action_hide_marker);

        return returnValue;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean returnValue = super.onPrepareOptionsMenu(menu);

        float markerBin = spectrumView.getMarkerBin();
        // A negative marker bin means there is no marker, which is the value the hide action sets.
        hideMarkerItem.setVisible(markerBin >= 0);

        MenuItem pause = menu.findItem(R.id.action_pause);
        // A single item toggles between pause while capture runs and play while it is stopped; the
        // invalidateOptionsMenu calls in startProcessing and stopProcessing make this run again.
        if (processor.isRunning()) {
            pause.setIcon(R.drawable.ic_action_pause);
            pause.setTitle(R.string.action_pause);
        } else {
            pause.setIcon(R.drawable.ic_action_play);
            pause.setTitle(R.string.action_unpause);
        }

        // The reset for the max-hold trace is offered only while that trace is enabled.
        menu.findItem(R.id.action_reset_max_hold).setVisible(spectrumView.getMaxHoldTraceEnabled());

        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_hide_marker:
            // -1 is the no-marker value that onPrepareOptionsMenu and onMarkerChanged test for.
            spectrumView.setMarkerBin(-1);
            return true;

        case R.id.action_pause:
            if (processor.isRunning())
                stopProcessing();
            else
                startProcessing();
            return true;

        case R.id.action_reset_max_hold:
            spectrumView.updateMaxHold();
            return true;

        case R.id.action_settings:
            startActivity(new Intent(this, SettingsActivity.class));
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMarkerChanged(SpectrumView view, int markerBin) {
        if (hideMarkerItem != null)
            hideMarkerItem.setVisible(markerBin >= 0);
    }

    private void applyAudioSource() {
        int audioSource = settings.getAudioSource();
        // A new source needs capture to be reopened. A running processor is stopped, reconfigured
        // and restarted, while a stopped one is only reconfigured.
        if (processor.getAudioSource() != audioSource) {
            boolean isRunning = processor.isRunning();
            if (isRunning)
                stopProcessing();
            processor.setAudioSource(audioSource);
            if (isRunning)
                startProcessing();
        }
    }

    private void applySampleRate() {
        int sampleRate = settings.getSampleRate();
        if (processor.getRequestedSampleRate() != sampleRate) {
            boolean isRunning = processor.isRunning();
            if (isRunning)
                stopProcessing();
            processor.setSampleRate(sampleRate);
            // Frequencies on the axis scale with the sample rate, so the plot data is rebuilt.
            applyFrequencyAxis();
            if (isRunning)
                startProcessing();
        }
    }

    private void applySubtractDc() {
        boolean subtractDc = settings.isSubtractDc();
        // The filter, like the window below, is set on every start without restarting capture.
        processor.setFilterEnabled(subtractDc);
    }

    private void applyFftSize() {
        // The setting is log2 of the size, so 10 gives 1024.
        int fftSize = 1 << settings.getFftSizeLog();
        int decimations = settings.getDecimations();
        if (processor.getFftSize() != fftSize || processor.getDecimationCount() != decimations) {
            boolean isRunning = processor.isRunning();
            if (isRunning)
                stopProcessing();
            // A new size or decimation count changes the bins, so the axis data is rebuilt as
            // well.
            processor.configure(fftSize, decimations);
            applyFrequencyAxis();
            if (isRunning)
                startProcessing();
        }
    }

    private void applyWindowFunction() {
        WindowFunction windowFunction = settings.getWindowFunction();
        processor.setWindow(windowFunction);
    }

    private void applyTransformInterval() {
        int transformInterval = settings.getTransformInterval();
        if (processor.getUpdateIntervalMs() != transformInterval)
            processor.setUpdateIntervalMs(transformInterval);
    }

    private void applySmoothingFactor() {
        float smoothingFactor = settings.getSmoothingFactor();
        if (processor.getSmoothing() != smoothingFactor)
            processor.setSmoothing(smoothingFactor);
    }

    private void applyWaterfallHeight() {
        float waterfallHeightFraction = settings.getWaterfallHeight();
        spectrumView.setWaterfallHeightFraction(waterfallHeightFraction);
    }

    private void applyMaxHoldTrace() {
        boolean maxHoldTrace = settings.isMaxHoldTrace();
        spectrumView.setMaxHoldTraceEnabled(maxHoldTrace);
    }

    private void applyPeakMarkerCount() {
        int peakMarkerCount = settings.getPeakMarkerCount();
        spectrumView.setPeakMarkerCount(peakMarkerCount);
    }

    private void applyTestSignal() {
        Generator generator = settings.getTestSignal();
        // Compared by reference, so the consumer is replaced only when findSource returns a
        // different object.
        if (processor.getConsumer() != generator)
            processor.setConsumer(generator);
    }

    private void applyFrequencyAxis() {
        // A linear scale is applied before the axis limits are set, a logarithmic one after.
        boolean isLogarithmic = settings.isLogarithmicFrequencyAxis();
        if (!isLogarithmic)
            spectrumView.setXAxisScaleIsLog(isLogarithmic);

        // Uses the values the processor now holds, so this must run after any configure or
        // setSampleRate call.
        int fftSize = processor.getFftSize();
        int decimations = processor.getDecimationCount();
        int sampleRate = processor.getSampleRate();
        // Skipped while no FFT size is configured, which leaves the view's data unchanged; the
        // scale is still applied below.
        if (fftSize > 0) {
            float[] frequencies = PowerSpectrum.createBinFrequencies(fftSize, decimations);
            for (int i = 0; i < frequencies.length; ++i)
                frequencies[i] *= sampleRate;

            float[] widths = PowerSpectrum.createBinWidths(fftSize, decimations);
            for (int i = 0; i < widths.length; ++i)
                widths[i] *= sampleRate;

            spectrumView.setData(frequencies, widths);
            // A logarithmic axis starts at the second frequency rather than the first; the level
            // axis runs from Decibels.minDecibels up to 0.
            spectrumView.setAxisLimits(frequencies[isLogarithmic ? 1 : 0], frequencies[frequencies.length - 1], Decibels.minDecibels, 0);
        }

        if (isLogarithmic)
            spectrumView.setXAxisScaleIsLog(isLogarithmic);
    }

    private void restorePlotBounds() {
        // Infinite defaults are used when nothing has been saved yet.
        float xMin = preferences.getFloat("spectrum_plot_x_min_linear", Float.NEGATIVE_INFINITY);
        float xMax = preferences.getFloat("spectrum_plot_x_max_linear", Float.POSITIVE_INFINITY);
        float yMin = preferences.getFloat("spectrum_plot_y_min", Float.NEGATIVE_INFINITY);
        float yMax = preferences.getFloat("spectrum_plot_y_max", Float.POSITIVE_INFINITY);
        spectrumView.setAxisRange(xMin, xMax, yMin, yMax);
    }

    private void savePlotBounds() {
        preferences
                .edit()
                .putFloat("spectrum_plot_x_min_linear", spectrumView.getXAxisMin())
                .putFloat("spectrum_plot_x_max_linear", spectrumView.getXAxisMax())
                .putFloat("spectrum_plot_y_min", spectrumView.getYAxisMin())
                .putFloat("spectrum_plot_y_max", spectrumView.getYAxisMax())
                .apply();
    }

    private void startProcessing() {
        // If a permission request has just been issued, nothing starts now;
        // onRequestPermissionsResult calls back here once access is granted.
        if (ensureRecordPermission())
            return;

        // Stopping first means the apply calls below see a stopped processor, so they only set
        // values and never call startProcessing again.
        processor.stop();
        applyAudioSource();
        applySampleRate();

        try {
            processor.start();
        }
        catch (AudioException e) {
            // A start failure is shown to the user and leaves the processor stopped, so the menu
            // and the screen flag below reflect that state.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            processor.stop();
        }

        invalidateOptionsMenu();

        // The screen is kept on only while capture actually runs and the stay-awake setting is on;
        // stopProcessing clears the flag.
        if (processor.isRunning() && settings.isStayAwake())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopProcessing() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        processor.stop();
        invalidateOptionsMenu();
    }

    private boolean ensureRecordPermission() {
        // Returns true when a request for recording permission has just been made. It returns
        // false when the permission is already held or the platform is below API 23, which has no
        // runtime permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is the only one handled in onRequestPermissionsResult.
            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, 0);
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        // Only the first result is checked because the request names a single permission; the
        // isRunning check avoids restarting a capture that is already running.
        case 0:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, try the operation again.
                if (!processor.isRunning())
                    startProcessing();
            } else {
                // Permission denied, show error.
                Toast.makeText(this, R.string.toast_permissionRequiredRecordAudio, Toast.LENGTH_LONG).show();
            }
            break;
        default:
            // Ignore all other requests.
            break;
        }
    }
}
