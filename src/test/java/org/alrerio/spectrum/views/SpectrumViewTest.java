/*
 * Tests SpectrumView under Robolectric on an 800 by 600 layout holding 101 bins at centers 0 to
 * 10000. Tapping and dragging move the marker to the nearest bin and notify the listener, and
 * drawing marks the highest local peaks. A pinch zooms the x axis and a two-finger pan stops at
 * the axis limit on both scales, and XML attributes set the colors and text sizes.
 */
package org.alrerio.spectrum.views;

import static org.alrerio.spectrum.Phone.field;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alrerio.spectrum.R;
import org.alrerio.spectrum.util.TopNHeap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpectrumViewTest {
    /**
     * Bin centers and widths shared by every test; each bin is 100 wide, so neighbouring bins
     * touch.
     */
    private static final float[] CENTERS = new float[101];
    private static final float[] WIDTHS = new float[101];
    static {
        for (int i = 0; i <= 100; i++) {
            CENTERS[i] = 100 * i;
            WIDTHS[i] = 100;
        }
    }

    private Activity activity;
    private SpectrumView view;
    /**
     * Down time of the current gesture, set by ACTION_DOWN and reused by the events that follow
     * it.
     */
    private long downTime;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new SpectrumView(activity);
        view.setData(CENTERS, WIDTHS);
        view.layout(0, 0, 800, 600);
    }

    /** Sets the axes in the order that SpectrumActivity uses. */
    private void plot(boolean log) {
        if (!log) {
            view.setXAxisScaleIsLog(false);
        }
        // The log plot's lower limit is 100 because center 0 has no logarithm. The range then gets
        // infinite bounds, and the zoom and pan assertions compare against the limits.
        view.setAxisLimits(log ? 100 : 0, 10000, -120, 0);
        view.setXAxisScaleIsLog(log);
        view.setAxisRange(Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
    }

    private void touch(int action, float... xy) {
        // xy holds x and y pairs, one per pointer, and pointer i gets id i.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        view.onTouchEvent(MotionEvent.obtain(downTime, downTime + 10, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void tapAndDragPutMarkerOnNearestBin() throws Exception {
        plot(false);
        List<Integer> changes = new ArrayList<>();
        view.setOnMarkerChangeListener((v, bin) -> changes.add(bin));
        // lineCoords is read by reflection. Four floats are taken per bin, and the one at offset 2
        // serves as that bin's x on screen.
        float[] coords = field(view, "lineCoords");

        // One pixel left of the midpoint between bins 37 and 38, so 37 is the nearer bin.
        float x = (coords[4 * 37 + 2] + coords[4 * 38 + 2]) / 2 - 1;
        touch(MotionEvent.ACTION_DOWN, x, 100);
        touch(MotionEvent.ACTION_UP, x, 100);
        assertEquals(37, view.getMarkerBin());

        float x2 = coords[4 * 80 + 2];
        // A press at bin 37 dragged to bin 80 must end with the marker, and the last listener
        // call, on 80.
        touch(MotionEvent.ACTION_DOWN, x, 100);
        touch(MotionEvent.ACTION_MOVE, x2, 100);
        touch(MotionEvent.ACTION_MOVE, x2, 100);
        touch(MotionEvent.ACTION_UP, x2, 100);
        assertEquals(80, view.getMarkerBin());
        assertEquals(Integer.valueOf(80), changes.get(changes.size() - 1));
    }

    @Test
    public void highestLocalPeaksAreMarked() throws Exception {
        plot(false);
        float[] trace = new float[CENTERS.length];
        for (int i = 0; i < trace.length; i++) {
            trace[i] = -100;
        }
        // Four raised spots sit on a -100 floor. Bins 30 and 31 form one peak whose top is 31, and
        // 90 at -60 is the lowest, so the three markers take 10, 31 and 60.
        trace[10] = -20;
        trace[30] = -50;
        trace[31] = -40;
        trace[60] = -30;
        trace[90] = -60;
        view.swapTrace(trace);
        view.setPeakMarkerCount(3);
        // The heap is read only after drawing onto a bitmap, so peak marking has to happen on
        // draw.
        view.draw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));

        List<Integer> peaks = new ArrayList<>();
        for (int bin : (TopNHeap) field(view, "peakMarkers")) {
            peaks.add(bin);
        }
        Collections.sort(peaks);
        assertEquals(List.of(10, 31, 60), peaks);
    }

    @Test
    public void pinchZoomsAndPanStaysWithinLimits() {
        for (boolean log : new boolean[]{false, true}) {
            plot(log);
            touch(MotionEvent.ACTION_DOWN, 300, 100);
            // The fingers spread from 200 to 400 and then 500 pixels apart. This must narrow the x
            // range inside both limits while the y maximum stays 0.
            touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 100, 500, 100);
            touch(MotionEvent.ACTION_MOVE, 200, 100, 600, 100);
            touch(MotionEvent.ACTION_MOVE, 150, 100, 650, 100);
            touch(MotionEvent.ACTION_UP, 150, 100);
            float min = view.getXAxisMin();
            float max = view.getXAxisMax();
            assertTrue(log + ": zoomed in", min > view.getXAxisMinLimit() && max < view.getXAxisMaxLimit());
            assertEquals(0, view.getYAxisMax(), 0);

            // a two-finger pan far to the right stops at the lower limit, keeping the zoomed width
            touch(MotionEvent.ACTION_DOWN, 80, 100);
            // The fingers, 100 apart, move 720 pixels right, far enough to push the left edge past
            // the lower limit. The kept width is a difference on the linear axis and a ratio on
            // the log one.
            touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 100, 180, 100);
            touch(MotionEvent.ACTION_MOVE, 400, 100, 500, 100);
            touch(MotionEvent.ACTION_MOVE, 800, 100, 900, 100);
            touch(MotionEvent.ACTION_UP, 800, 100);
            assertEquals(view.getXAxisMinLimit(), view.getXAxisMin(), 0.001);
            if (!log) {
                assertEquals(max - min, view.getXAxisMax() - view.getXAxisMin(), 1);
            } else {
                assertEquals(max / min, view.getXAxisMax() / view.getXAxisMin(), 0.01 * max / min);
            }
        }
    }

    @Test
    public void xmlAttributesStyleTheView() {
        // Pixel units keep the sizes free of density scaling.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.gridMajorColor, "#ff112233")
                .addAttribute(R.attr.gridMinorColor, "#ff445566")
                .addAttribute(R.attr.stubTextColor, "#ff778899")
                .addAttribute(R.attr.stubTextSize, "21px")
                .addAttribute(R.attr.spectrumColor, "#ffaabbcc")
                .addAttribute(R.attr.peakMarkerColor, "#ff010203")
                .addAttribute(R.attr.markerLabelTextSize, "9px")
                .build();
        SpectrumView styled = new SpectrumView(activity, attrs);
        assertEquals(0xff112233, styled.getGridMajorColor());
        assertEquals(0xff445566, styled.getGridMinorColor());
        assertEquals(0xff778899, styled.getStubTextColor());
        assertEquals(21, styled.getStubTextSize(), 0);
        assertEquals(0xffaabbcc, styled.getSpectrumColor());
        assertEquals(0xff010203, styled.getPeakMarkerColor());
        // No peak-marker stub color is given, yet it reads the peak-marker color.
        assertEquals(0xff010203, styled.getPeakMarkerStubTextColor());
        assertEquals(9, styled.getMarkerLabelTextSize(), 0);
    }
}
