package org.alrerio.spectrum;

import static org.alrerio.spectrum.Phone.await;
import static org.alrerio.spectrum.Phone.field;
import static org.alrerio.spectrum.Phone.idle;
import static org.alrerio.spectrum.Phone.launch;
import static org.alrerio.spectrum.Phone.microphone;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.WindowManager;

import org.alrerio.spectrum.audio.PowerSpectrum;
import org.alrerio.spectrum.views.SpectrumView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpectrumActivityTest {
    private ActivityController<SpectrumActivity> controller;

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ShadowAudioRecord.clearSource();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private SpectrumView view() {
        return controller.get().findViewById(R.id.view_spectrum);
    }

    private Menu menu() {
        return shadowOf(controller.get()).getOptionsMenu();
    }

    private boolean running() {
        return menu().findItem(R.id.action_pause).getTitle().equals(controller.get().getString(R.string.action_pause));
    }

    /** The frequency of the highest bin of the trace. */
    private float peakFrequency() throws Exception {
        float[] trace = field(view(), "traceData");
        float[] centers = field(view(), "binCenters");
        int peak = 0;
        for (int i = 1; i < trace.length; i++) {
            if (trace[i] > trace[peak]) {
                peak = i;
            }
        }
        return trace[peak] > -60 ? centers[peak] : -1;
    }

    private boolean keepsScreenOn() {
        return (controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startAsksForRecordingAndRunsOnceGranted() throws Exception {
        microphone(1000, 0.5);
        controller = launch(true);
        assertEquals(android.Manifest.permission.RECORD_AUDIO,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(running());
        SpectrumView view = view();
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        assertEquals(0.5f, view.getWaterfallHeightFraction(), 0);
    }

    @Test
    public void refusedPermissionShowsToastAndNothingRuns() {
        controller = launch(false);
        assertFalse(running());
        assertEquals(controller.get().getString(R.string.toast_permissionRequiredRecordAudio), ShadowToast.getTextOfLatestToast());
    }

    @Implements(AudioRecord.class)
    public static class RefusingRecorder {
        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = RefusingRecorder.class)
    public void startFailureShowsItsMessage() {
        controller = launch(true);
        assertFalse(running());
        assertEquals("Failed to record audio.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inputToneShowsInTraceAndWaterfall() throws Exception {
        microphone(440, 0.5);
        controller = launch(true);
        float[] centers = field(view(), "binCenters");
        assertEquals(PowerSpectrum.getSpectrumSize(4096, 2), centers.length);
        await(() -> Math.abs(peakFrequency() - 440) < 10);
        int offset = field(view(), "waterfallRowOffset");
        await(() -> (int) field(view(), "waterfallRowOffset") != offset);
    }

    @Test
    public void testSignalReplacesInput() throws Exception {
        preferences().edit().putString("testSignal", "tone-1k").commit();
        microphone(5000, 0.5);
        controller = launch(true);
        await(() -> Math.abs(peakFrequency() - 1000) < 15);
    }

    @Test
    public void pauseAndResumeFromMenuKeepScreenOnWhileRunning() {
        preferences().edit().putBoolean("stayAwake", true).commit();
        microphone(1000, 0.5);
        controller = launch(true);
        assertTrue(keepsScreenOn());

        shadowOf(controller.get()).clickMenuItem(R.id.action_pause);
        idle();
        assertFalse(running());
        assertEquals(controller.get().getString(R.string.action_unpause), menu().findItem(R.id.action_pause).getTitle());
        assertEquals(R.drawable.ic_action_play, shadowOf(menu().findItem(R.id.action_pause).getIcon()).getCreatedFromResId());
        assertFalse(keepsScreenOn());

        shadowOf(controller.get()).clickMenuItem(R.id.action_pause);
        idle();
        assertTrue(running());
        assertEquals(R.drawable.ic_action_pause, shadowOf(menu().findItem(R.id.action_pause).getIcon()).getCreatedFromResId());
        assertTrue(keepsScreenOn());
    }

    @Test
    public void screenMayTurnOffWithoutStayAwake() {
        controller = launch(true);
        assertTrue(running());
        assertFalse(keepsScreenOn());
    }

    @Test
    public void hideMarkerShowsOnlyWhileMarkerExists() {
        controller = launch(true);
        assertFalse(menu().findItem(R.id.action_hide_marker).isVisible());
        view().setMarkerBin(100);
        assertTrue(menu().findItem(R.id.action_hide_marker).isVisible());
        shadowOf(controller.get()).clickMenuItem(R.id.action_hide_marker);
        assertEquals(-1, view().getMarkerBin());
        assertFalse(menu().findItem(R.id.action_hide_marker).isVisible());
    }

    @Test
    public void maxHoldSettingAndReset() throws Exception {
        controller = launch(true);
        assertFalse(view().getMaxHoldTraceEnabled());
        assertFalse(menu().findItem(R.id.action_reset_max_hold).isVisible());
        controller.pause().stop();

        preferences().edit().putBoolean("maxHoldTrace", true).commit();
        microphone(2000, 0.5);
        controller.restart().resume();
        idle();
        assertTrue(view().getMaxHoldTraceEnabled());
        assertTrue(menu().findItem(R.id.action_reset_max_hold).isVisible());
        await(() -> Math.abs(peakFrequency() - 2000) < 20);

        shadowOf(controller.get()).clickMenuItem(R.id.action_pause);
        float[] maxHold = field(view(), "maxHoldData");
        float[] trace = field(view(), "traceData");
        maxHold[0] = 0;
        shadowOf(controller.get()).clickMenuItem(R.id.action_reset_max_hold);
        assertArrayEquals(trace, maxHold, 0);
    }

    @Test
    public void plotRangeSavedOnPauseAndRestoredOnStart() {
        controller = launch(true);
        view().setAxisRange(100, 2000, -80, -10);
        controller.pause().stop().destroy();
        assertEquals(2000, preferences().getFloat("spectrum_plot_x_max_linear", 0), 0);

        controller = launch(true);
        assertEquals(100, view().getXAxisMin(), 0.01);
        assertEquals(2000, view().getXAxisMax(), 0.1);
        assertEquals(-80, view().getYAxisMin(), 0);
        assertEquals(-10, view().getYAxisMax(), 0);
    }

    /** Recreates the activity as Android does for the manifest's target SDK: state saved before onStop. */
    private void recreate() {
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        controller = Robolectric.buildActivity(SpectrumActivity.class).setup(state);
        idle();
    }

    @Test
    public void captureStateAndViewStateSurviveRecreation() {
        controller = launch(true);
        view().setMarkerBin(50);
        shadowOf(controller.get()).clickMenuItem(R.id.action_pause);
        recreate();
        assertFalse(running());
        assertEquals(50, view().getMarkerBin());

        shadowOf(controller.get()).clickMenuItem(R.id.action_pause);
        recreate();
        assertTrue(running());

        // as on API 28 and up for later targets: state saved after onStop
        controller.recreate();
        idle();
        assertTrue(running());
    }

    @Test
    public void changedSettingsTakeEffectOnReturn() throws Exception {
        controller = launch(true);
        controller.pause().stop();
        preferences().edit()
                .putString("fftSizeLog", "10")
                .putString("decimations", "1")
                .putString("frequencyAxisScale", "linear")
                .putString("waterfallSize", "0.25")
                .putString("peakMarkers", "5")
                .commit();
        microphone(4000, 0.5);
        controller.restart().resume();
        idle();
        SpectrumView view = view();
        assertEquals(PowerSpectrum.getSpectrumSize(1024, 1), ((float[]) field(view, "binCenters")).length);
        assertFalse(view.getXAxisScaleIsLog());
        assertEquals(0.25f, view.getWaterfallHeightFraction(), 0);
        assertEquals(5, view.getPeakMarkerCount());
        assertTrue(running());
        await(() -> Math.abs(peakFrequency() - 4000) < 60);
    }
}
