package org.alrerio.spectrum.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.Arrays;
import java.util.Iterator;

import org.alrerio.spectrum.R;
import org.alrerio.spectrum.ResourceIds;
import org.alrerio.spectrum.gesture.TapDragDetector;
import org.alrerio.spectrum.gesture.TwoFingerGestureDetector;
import org.alrerio.spectrum.util.ColorMap;
import org.alrerio.spectrum.util.FloatArrays;
import org.alrerio.spectrum.util.TopNHeap;

/**
 * Power spectrum view with a waterfall below the plot.
 */
public class SpectrumView
        extends View
        implements TwoFingerGestureDetector.Listener,
        TapDragDetector.Listener {

    public interface OnMarkerChangedListener {
        /**
         * Called when the marker changes.
         *
         * @param view      This view.
         * @param markerBin Marker position.  The value will be in the range
         *                  [-1, numBins). A value of -1 means that the
         *                  marker is not active.
         */
        void onMarkerChanged(SpectrumView view,
                             int markerBin);
    }

    public interface OnAxesChangedListener {
        /**
         * Called when the axis ranges change.
         *
         * @param view This view.
         * @param xmin Lower bound of x-axis.
         * @param xmax Upper bound of x-axis.
         * @param ymin Lower bound of y-axis.
         * @param ymax Upper bound of y-axis.
         */
        void onAxesChanged(SpectrumView view,
                           float xmin, float xmax, float ymin, float ymax);
    }

    /**
     * A color ramp for use in the waterfall plot.
     */
    private static final int[] colorRamp = ColorMap.generateColors(
            256,
            2.0f / 3.0f, 1.0f, 1.0f, 1.0f);

    /**
     * A FieldPosition for no field, so DecimalFormat appends into a reused buffer without
     * reporting any field bounds.
     */
    private static final FieldPosition noFieldPosition = new FieldPosition(-1);

    // =======================================================================

    private static final class SpectrumSavedState
            extends BaseSavedState {

        public static final Creator<SpectrumSavedState> CREATOR =
                new Creator<SpectrumSavedState>() {
                    @Override
                    public SpectrumSavedState createFromParcel(Parcel in) {
                        return new SpectrumSavedState(in);
                    }

                    @Override
                    public SpectrumSavedState[] newArray(int size) {
                        return new SpectrumSavedState[size];
                    }
                };

        public float xAxisMinLimit,
                xAxisMaxLimit;

        public float xAxisMin,
                xAxisMax;

        public boolean xAxisScaleIsLog;

        public float yAxisMinLimit,
                yAxisMaxLimit;

        public float yAxisMin,
                yAxisMax;

        public float waterfallHeightFraction;

        public float[] binCenters;

        public float[] binWidths;

        public float[] traceData,
                maxHoldData;

        public int peakMarkerCount;

        public int markerBin;

        public SpectrumSavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them; both methods must change
         * together.
         */
        private SpectrumSavedState(Parcel in) {
            super(in);
            xAxisMinLimit = in.readFloat();
            xAxisMaxLimit = in.readFloat();
            xAxisMin = in.readFloat();
            xAxisMax = in.readFloat();
            xAxisScaleIsLog = (in.readByte() != 0);
            yAxisMinLimit = in.readFloat();
            yAxisMaxLimit = in.readFloat();
            yAxisMin = in.readFloat();
            yAxisMax = in.readFloat();
            waterfallHeightFraction = in.readFloat();
            binCenters = in.createFloatArray();
            binWidths = in.createFloatArray();
            traceData = in.createFloatArray();
            maxHoldData = in.createFloatArray();
            peakMarkerCount = in.readInt();
            markerBin = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out,
                                  int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(xAxisMinLimit);
            out.writeFloat(xAxisMaxLimit);
            out.writeFloat(xAxisMin);
            out.writeFloat(xAxisMax);
            out.writeByte((byte)(xAxisScaleIsLog ? 1 : 0));
            out.writeFloat(yAxisMinLimit);
            out.writeFloat(yAxisMaxLimit);
            out.writeFloat(yAxisMin);
            out.writeFloat(yAxisMax);
            out.writeFloat(waterfallHeightFraction);
            out.writeFloatArray(binCenters);
            out.writeFloatArray(binWidths);
            out.writeFloatArray(traceData);
            out.writeFloatArray(maxHoldData);
            out.writeInt(peakMarkerCount);
            out.writeInt(markerBin);
        }
    }

    // =======================================================================

    /**
     * Grid formatting information.
     */
    private final class GridStyle {

        private final int majorColor,
                minorColor;

        private final Paint majorPaint,
                minorPaint;

        private GridStyle(int majorColor,
                          int minorColor) {
            this.majorColor = majorColor;
            this.minorColor = minorColor;
            majorPaint = new Paint();
            majorPaint.setStrokeWidth(1.0F);
            majorPaint.setColor(majorColor);
            minorPaint = new Paint();
            minorPaint.setStrokeWidth(1.0F);
            minorPaint.setColor(minorColor);
        }
    }

    /**
     * Axis label formatting information.
     */
    private final class AxisLabelStyle {

        private final int color;

        private final float textSize;

        private final TextPaint paint,
                outlinePaint;

        private final float zeroWidth,
                textHeight,
                lineHeight;

        private final Paint.FontMetrics fontMetrics;

        private AxisLabelStyle(int color,
                               float textSize) {
            this.color = color;
            this.textSize = textSize;
            paint = new TextPaint();
            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setTextSize(textSize);
            outlinePaint = new TextPaint(paint);
            outlinePaint.setColor(Color.BLACK);
            outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // A thick black stroke drawn under the text gives it an outline that stays readable
            // over the trace and the grid.
            outlinePaint.setStrokeWidth(outlinePaint.getTextSize() / 5.0F);
            zeroWidth = paint.measureText("0");
            fontMetrics = paint.getFontMetrics();
            textHeight = (-fontMetrics.ascent) + fontMetrics.descent;
            lineHeight = fontMetrics.leading + textHeight;
        }
    }

    /**
     * Marker formatting information.
     */
    private final class MarkerStyle {

        private final float strokeWidth;

        private final int color;

        private final Paint paint;

        private MarkerStyle(float strokeWidth,
                            int color) {
            this.strokeWidth = strokeWidth;
            this.color = color;
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(1.0F);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
        }
    }

    /**
     * Marker text label formatting information.
     * <p>
     * The text is centered on the marker.
     */
    private final class LabelStyle {

        private final int color;

        private final float textSize;

        private final TextPaint paint,
                outlinePaint;

        private final Paint.FontMetrics fontMetrics;

        private final float textHeight;

        private LabelStyle(int color,
                           float textSize) {
            this.color = color;
            this.textSize = textSize;
            paint = new TextPaint();
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(color);
            paint.setTextSize(textSize);
            outlinePaint = new TextPaint(paint);
            outlinePaint.setColor(Color.BLACK);
            outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            outlinePaint.setStrokeWidth(outlinePaint.getTextSize() / 5.0F);
            fontMetrics = paint.getFontMetrics();
            textHeight = fontMetrics.leading + (-fontMetrics.ascent) +
                    fontMetrics.descent;
        }
    }

    /**
     * Marker stub label formatting information.
     */
    private final class StubStyle {

        private final int color;

        private final float textSize;

        private final TextPaint paint,
                outlinePaint;

        private final float zeroWidth;

        private final Paint.FontMetrics fontMetrics;

        private StubStyle(int color,
                          float textSize) {
            this.color = color;
            this.textSize = textSize;
            paint = new TextPaint();
            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setTextSize(textSize);
            outlinePaint = new TextPaint(paint);
            outlinePaint.setColor(Color.BLACK);
            outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            outlinePaint.setStrokeWidth(outlinePaint.getTextSize() / 5.0F);
            zeroWidth = paint.measureText("0");
            fontMetrics = paint.getFontMetrics();
        }
    }

    /**
     * Spectrum formatting information.
     */
    private final class TraceStyle {

        private final int color;

        private final Paint paint;

        private TraceStyle(int color) {
            this.color = color;
            paint = new Paint();
            paint.setAntiAlias(false);
            paint.setStrokeWidth(1.0F);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
        }
    }

    // =======================================================================

    private final Object dataLock = new Object();

    /**
     * False when the plot layer (grid, tick labels and waterfall scale)
     * must be rendered again before the next draw.
     */
    private boolean plotValid;


    private float[] binCenters,
            binWidths;

    private String[] binLabels;

    private float[] traceData,
            maxHoldData;


    /**
     * Precomputed locations of the data in pixel coordinates in the plot.
     */
    private float[] lineCoords;

    /**
     * Precomputed location of the data in pixel coordinates in the waterfall.
     */
    private int[] binPixelRanges;

    private TopNHeap peakMarkers;

    private int markerBin;


    private Rect plotRect,
            waterfallRect;

    private float waterfallHeightFraction;

    private float xAxisLogMinLimit,
            xAxisLogMaxLimit,
            xAxisMinLimit,
            xAxisMaxLimit;

    private float xAxisLogMin,
            xAxisLogMax,
            xAxisMin,
            xAxisMax;

    private boolean xAxisScaleIsLog;

    private float yAxisMinLimit,
            yAxisMaxLimit,
            yAxisMin,
            yAxisMax;


    private Bitmap plotBitmap;

    private Canvas plotCanvas;


    private final Object waterfallLock = new Object();

    private Bitmap[] waterfallBitmaps;


    /**
     * Index of the tile holding the newest waterfall row.
     */
    private int waterfallHead;

    /**
     * Row within the head tile where the newest waterfall row is written.
     */
    private int waterfallRowOffset;


    /**
     * Pixel buffer for the next row of the waterfall.
     * <p>
     * Indexed by X pixel coordinate.
     */
    private int[] waterfallRow;


    private final DecimalFormat valueFormat,
            labelFormat;

    private final StringBuffer labelBuffer;


    private GridStyle gridStyle;

    private AxisLabelStyle stubStyle;

    private MarkerStyle peakMarkerStyle;

    private LabelStyle peakLabelStyle;

    private StubStyle peakStubStyle;

    private MarkerStyle markerStyle;

    private LabelStyle markerLabelStyle;

    private StubStyle markerStubStyle;

    private TraceStyle spectrumStyle,
            peakSpectrumStyle;

    private Paint shadowPaint,
            highlightPaint;

    /**
     * Touch slop used as the threshold for recognizing gestures.
     *
     * @see android.view.ViewConfiguration
     */
    private final int touchSlop;

    private final TapDragDetector tapDragDetector;

    private final TwoFingerGestureDetector twoFingerDetector;

    private OnMarkerChangedListener markerListener;

    private OnAxesChangedListener axesListener;


    private boolean touchXDominant,
            touchYDominant;

    private boolean touchXChanged,
            touchYChanged;

    private float dragXMin,
            dragXMax,
            dragYMin,
            dragYMax;

    private Rect dragRect;


    public SpectrumView(Context context) {
        this(context, null);
    }

    public SpectrumView(Context context,
                        AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpectrumView(Context context,
                        AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);

        xAxisLogMinLimit = 0.0f;
        xAxisLogMaxLimit = 1.0f;
        xAxisMinLimit = (float) Math.pow(10.0, xAxisLogMinLimit);
        xAxisMaxLimit = (float) Math.pow(10.0, xAxisLogMaxLimit);
        xAxisLogMin = 0.0f;
        xAxisLogMax = 1.0f;
        xAxisMin = (float) Math.pow(10.0, xAxisLogMinLimit);
        xAxisMax = (float) Math.pow(10.0, xAxisLogMaxLimit);
        xAxisScaleIsLog = true;
        yAxisMinLimit = 0.0f;
        yAxisMaxLimit = 1.0f;
        yAxisMin = yAxisMinLimit;
        yAxisMax = yAxisMaxLimit;

        valueFormat = new DecimalFormat();
        labelFormat = new DecimalFormat();
        labelBuffer = new StringBuffer();

        peakMarkers = new TopNHeap(0);

        markerBin = -1;

        final ViewConfiguration configuration =
                ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        tapDragDetector = new TapDragDetector(context, this);
        twoFingerDetector = new TwoFingerGestureDetector(context, this);

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                ResourceIds.Styleable.SpectrumView,
                defStyle,
                0);
        Resources r = getResources();
        final float density = r.getDisplayMetrics().density;
        gridStyle = new GridStyle(
                a.getColor(
                        ResourceIds.Styleable.SpectrumView_gridMajorColor,
                        r.getColor(R.color.gray6)),
                a.getColor(
                        ResourceIds.Styleable.SpectrumView_gridMinorColor,
                        r.getColor(R.color.gray3)));
        stubStyle = new AxisLabelStyle(
                a.getColor(
                        ResourceIds.Styleable.SpectrumView_stubTextColor,
                        r.getColor(R.color.gray9)),
                a.getDimension(
                        ResourceIds.Styleable.SpectrumView_stubTextSize,
                        15.0f * density));
        // Rounded to whole pixels; it serves as the radius of the marker circles, while the paint
        // stroke stays 1 pixel.
        final float markerStrokeWidth =
                (int) (5.0f * density + 0.5f);
        peakMarkerStyle = new MarkerStyle(
                markerStrokeWidth,
                a.getColor(
                        ResourceIds.Styleable.SpectrumView_peakMarkerColor,
                        r.getColor(R.color.blue_ncsS1565B)));
        peakLabelStyle = new LabelStyle(
                a.getColor(
                        ResourceIds.Styleable.SpectrumView_peakMarkerLabelTextColor,
                        peakMarkerStyle.color),
                a.getDimension(
                        ResourceIds.Styleable.SpectrumView_peakMarkerLabelTextSize,
                        stubStyle.textSize * 0.75f));
        peakStubStyle = new StubStyle(
                a.getColor(
                        ResourceIds.Styleable.SpectrumView_peakMarkerStubTextColor,
                        peakMarkerStyle.color),
                a.getDimension(
                        ResourceIds.Styleable.SpectrumView_peakMarkerStubTextSize,
                        stubStyle.textSize * 0.75f));
        markerStyle = new MarkerStyle(
                markerStrokeWidth,
                a.getColor(
                        ResourceIds.Styleable.SpectrumView_markerColor,
                        r.getColor(R.color.green_ncsS1565G)));
        markerLabelStyle = new LabelStyle(
                a.getColor(
                        ResourceIds.Styleable.SpectrumView_markerLabelTextColor,
                        markerStyle.color),
                a.getDimension(
                        ResourceIds.Styleable.SpectrumView_markerLabelTextSize,
                        stubStyle.textSize * 0.75f));
        markerStubStyle = new StubStyle(
                a.getColor(
                        ResourceIds.Styleable.SpectrumView_markerStubTextColor,
                        markerStyle.color),
                a.getDimension(
                        ResourceIds.Styleable.SpectrumView_markerStubTextSize,
                        stubStyle.textSize));
        spectrumStyle = new TraceStyle(
                a.getColor(
                        ResourceIds.Styleable.SpectrumView_spectrumColor,
                        r.getColor(R.color.yellow_ncsS0580Y)));
        peakSpectrumStyle = new TraceStyle(
                a.getColor(
                        ResourceIds.Styleable.SpectrumView_peakSpectrumColor,
                        r.getColor(R.color.red_ncsS1080R)));
        a.recycle();
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(false);
        shadowPaint.setStrokeWidth(1.0f);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(Color.argb(0x80, 0x00, 0x00, 0x00));
        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(false);
        highlightPaint.setStrokeWidth(1.0f);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setColor(Color.argb(0x80, 0xFF, 0xFF, 0xFF));

        // Placeholder bins until real data is set.
        setData(new float[]{0.0f, 1.0f}, new float[]{1.0f, 1.0f});
        updateLayout();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Saves the axes, the bins and copies of the traces.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SpectrumSavedState state = new SpectrumSavedState(superState);
        state.xAxisMinLimit = xAxisMinLimit;
        state.xAxisMaxLimit = xAxisMaxLimit;
        state.xAxisMin = xAxisMin;
        state.xAxisMax = xAxisMax;
        state.xAxisScaleIsLog = xAxisScaleIsLog;
        state.yAxisMinLimit = yAxisMinLimit;
        state.yAxisMaxLimit = yAxisMaxLimit;
        state.yAxisMin = yAxisMin;
        state.yAxisMax = yAxisMax;
        state.waterfallHeightFraction = waterfallHeightFraction;
        state.binCenters = binCenters;
        state.binWidths = binWidths;
        synchronized (dataLock) {
            // Traces are copied under the lock because swapTrace replaces them from other threads.
            state.traceData = traceData.clone();
            state.maxHoldData =
                    (maxHoldData == null) ? null : maxHoldData.clone();
        }
        // Only the peak count is saved; the peaks themselves are recomputed on each draw.
        state.peakMarkerCount = peakMarkers.capacity();
        state.markerBin = markerBin;
        return state;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Restores the axes, the bins and the traces.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SpectrumSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SpectrumSavedState s = (SpectrumSavedState) state;
        super.onRestoreInstanceState(s.getSuperState());
        xAxisMinLimit = s.xAxisMinLimit;
        xAxisMaxLimit = s.xAxisMaxLimit;
        xAxisLogMinLimit = (float) Math.log10(xAxisMinLimit);
        xAxisLogMaxLimit = (float) Math.log10(xAxisMaxLimit);
        xAxisMin = s.xAxisMin;
        xAxisMax = s.xAxisMax;
        xAxisLogMin = (float) Math.log10(xAxisMin);
        xAxisLogMax = (float) Math.log10(xAxisMax);
        xAxisScaleIsLog = s.xAxisScaleIsLog;
        yAxisMinLimit = s.yAxisMinLimit;
        yAxisMaxLimit = s.yAxisMaxLimit;
        yAxisMin = s.yAxisMin;
        yAxisMax = s.yAxisMax;
        waterfallHeightFraction = s.waterfallHeightFraction;
        peakMarkers = new TopNHeap(s.peakMarkerCount);
        markerBin = s.markerBin;
        // setData allocates a fresh, cleared trace, so the saved traces must be restored after it,
        // not before.
        setData(s.binCenters, s.binWidths);
        updateLayout();
        synchronized (dataLock) {
            traceData = s.traceData.clone();
            maxHoldData =
                    (s.maxHoldData == null) ? null : s.maxHoldData.clone();
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Recreates the plot bitmap for the new size.
     */
    @Override
    protected void onSizeChanged(int w,
                                 int h,
                                 int oldw,
                                 int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The old bitmap is recycled before replacement. A zero-sized view keeps no bitmap and
        // skips the cached layer in onDraw.
        if (plotBitmap != null) {
            plotBitmap.recycle();
        }
        if ((w > 0) && (h > 0)) {
            plotBitmap = Bitmap.createBitmap(w,
                    h,
                    Bitmap.Config.ARGB_8888);
            plotCanvas = new Canvas(plotBitmap);
            plotValid = false;
        } else {
            plotBitmap = null;
            plotCanvas = null;
        }

        updateLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int viewWidth = canvas.getWidth();
        final int viewHeight = canvas.getHeight();

        // From API level 24, REPLACE clip operations are restricted on the canvas passed to
        // onDraw; this resets the clip to the whole view before drawing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            canvas.clipRect(0.0f, 0.0f, viewWidth, viewHeight, Region.Op.REPLACE);
        }

        if (plotBitmap != null) {
            if (!plotValid) {
                renderPlot();
                plotValid = true;
            }
            canvas.drawBitmap(plotBitmap, 0.0f, 0.0f, null);
        }

        final float minY = yAxisMin;
        final float maxY = yAxisMax;

        final Rect plotArea = plotRect;
        final int plotOrigin = plotArea.bottom;
        final int plotHeight = plotArea.height();
        final int waterfallHeight = waterfallRect.height();

        // The Y scale is negative because pixel Y grows downward; yAxisMin maps to plotOrigin - 1
        // and yAxisMax maps to the top row.
        final float scaleY = -(plotHeight - 1) / (maxY - minY);
        final float offsetY = (plotOrigin - 1) - (minY * scaleY);

        synchronized (dataLock) {
            final float[] data = traceData;

            // Peaks are searched before any drawing. The markers and the labels read the same heap
            // under the same lock, so they always agree.
            findPeaks(data);

            if (plotHeight > 0) {
                if (maxHoldData != null) {
                    drawSpectrumLine(canvas,
                            scaleY, offsetY,
                            maxHoldData,
                            peakSpectrumStyle);
                }

                drawPeakMarkers(canvas, scaleY, offsetY, data);

                drawMarkerLine(canvas, scaleY, offsetY, data);

                drawSpectrumLine(canvas,
                        scaleY, offsetY,
                        data,
                        spectrumStyle);
            }
            drawPeakLabels(canvas, scaleY, offsetY, data);
            drawMarkerLabel(canvas, scaleY, offsetY, data);
        } // Scope for dataLock.

        if (waterfallHeight > 0) {
            drawWaterfall(canvas);
            drawWaterfallMarker(canvas);
        }

        canvas.clipRect(0.0f, 0.0f, viewWidth, viewHeight, Region.Op.REPLACE);
    }

    /**
     * Searches the trace for local maxima and keeps the highest ones.
     *
     * @param data One trace.
     */
    private void findPeaks(final float[] data) {
        final TopNHeap peaks = peakMarkers;
        if (peaks.capacity() == 0) {
            return;
        }

        peaks.clear();

        int i = 0;
        final float[] centers = binCenters;
        // Skips bins whose center lies below the lower X limit so peaks never land on bins that
        // cannot be shown. The loop has no bound check, so it relies on at least one bin center
        // being at or above that limit.
        while (centers[i] < xAxisMinLimit) {
            ++i;
        }

        float prev0 = Float.NEGATIVE_INFINITY,
                prev1 = Float.NEGATIVE_INFINITY;
        final int n = data.length;
        while (i < n) {
            final float x = data[i];
            // A bin is a local maximum when it is at least as high as both neighbours; plateaus
            // therefore offer every bin of the flat top. Starting with both previous values at
            // negative infinity lets the first scanned bin qualify.
            if ((prev0 <= prev1) &&
                    (x <= prev1)) {
                peaks.offer(prev1, i - 1);
            }
            prev0 = prev1;
            prev1 = x;
            ++i;
        }
        // The last bin has no right neighbour, so it is offered unconditionally; the heap keeps it
        // only if it ranks among the highest. With an empty trace this offers index -1.
        peaks.offer(prev1, i - 1);
    }

    /**
     * Draws the peak marker circles onto the view.
     *
     * @param canvas Canvas.
     * @param scaleY Y-value to Y-pixel scale factor.
     * @param offsetY Y-value to Y-pixel scale offset.
     * @param data One trace.
     */
    private void drawPeakMarkers(Canvas canvas,
                                 float scaleY,
                                 float offsetY,
                                 float[] data) {
        final TopNHeap peaks = peakMarkers;
        if (peaks.capacity() == 0) {
            return;
        }

        final int viewWidth = canvas.getWidth();
        final int viewHeight = canvas.getHeight();

        final MarkerStyle style = peakMarkerStyle;

        Rect plotArea = plotRect;
        final int minX = plotArea.left;
        final int minY = plotArea.top;
        final int maxX = plotArea.right;
        final int maxY = plotArea.bottom;

        final float[] pixels = lineCoords;

        final Iterator<Integer> i = peaks.newIterator();
        while (i.hasNext()) {
            final int bin = i.next();
            final float centerX = pixels[(bin * 4) + 2];
            final float centerY = (data[bin] * scaleY) + offsetY;

            if ((centerX < minX) || (centerX > maxX) ||
                    (centerY < minY) || (centerY > maxY)) {
                continue;
            }

            // The clip is widened so marker circles near the plot edge are not cut off.
            canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);
            canvas.drawCircle(centerX, centerY, style.strokeWidth, style.paint);
        }
    }

    /**
     * Draws the frequency marker crosshair and circle onto the view.
     *
     * @param canvas Canvas.
     * @param scaleY Y-value to Y-pixel scale factor.
     * @param offsetY Y-value to Y-pixel scale offset.
     * @param data One trace.
     */
    private void drawMarkerLine(Canvas canvas,
                                float scaleY,
                                float offsetY,
                                float[] data) {
        final int bin = markerBin;
        if (bin < 0) {
            return;
        }

        final MarkerStyle style = markerStyle;

        final int viewWidth = canvas.getWidth();
        final int viewHeight = canvas.getHeight();

        final Rect plot = plotRect;
        final int minX = plot.left;
        final int minY = plot.top;
        final int maxX = plot.right;
        final int maxY = plot.bottom;

        final float[] pixels = lineCoords;
        final float markerX = pixels[(bin * 4) + 2];
        final float markerY = (data[bin] * scaleY) + offsetY;

        canvas.clipRect(plot, Region.Op.REPLACE);
        canvas.drawLine(markerX, minY, markerX, maxY, style.paint);
        canvas.drawLine(minX, markerY, maxX, markerY, style.paint);

        if ((markerX < minX) || (markerX > maxX) ||
                (markerY < minY) || (markerY > maxY)) {
            return;
        }

        canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);
        canvas.drawCircle(markerX, markerY, style.strokeWidth, style.paint);
    }

    /**
     * Fills in the Y coordinates of the line segments and draws them.
     *
     * @param canvas Canvas.
     * @param scaleY Y-value to Y-pixel scale factor.
     * @param offsetY Y-value to Y-pixel scale offset.
     * @param data One trace.
     * @param style Line formatting information.
     */
    private void drawSpectrumLine(Canvas canvas,
                                  float scaleY,
                                  float offsetY,
                                  float[] data,
                                  TraceStyle style) {
        final Rect plot = plotRect;
        final int axisHeight = plot.bottom;
        final int plotHeight = plot.height();

        final float[] pixels = lineCoords;
        float yH = axisHeight - 1;
        int i = 0;
        while (i < data.length) {
            final float level = data[i];
            float yL = (level * scaleY) + offsetY;

            // Levels of negative infinity are drawn below the plot.
            if (yL == Float.POSITIVE_INFINITY) {
                yL = axisHeight + plotHeight;
            }
            // Each bin owns four floats: start x, start y, end x and end y. Start y is the
            // previous bin's level, which draws the vertical riser, and end y is this bin's level.
            final int jL = (i * 4) + 1;
            final int jH = jL + 2;
            final float xL = pixels[jL - 1];
            final float xH = pixels[jH - 1];
            // When the start and end x are the same, as in a joined run, the riser is skipped by
            // using this bin's level for both ends.
            if (xL == xH) {
                yH = yL;
            }
            pixels[jL] = yH;
            pixels[jH] = yL;
            yH = yL;

            ++i;
        }
        canvas.clipRect(plot, Region.Op.REPLACE);
        canvas.drawLines(pixels, style.paint);
    }

    /**
     * Draws the peak marker annotations onto the view.
     *
     * @param canvas Canvas.
     * @param scaleY Y-value to Y-pixel scale factor.
     * @param offsetY Y-value to Y-pixel scale offset.
     * @param data One trace.
     */
    private void drawPeakLabels(Canvas canvas,
                                float scaleY,
                                float offsetY,
                                float[] data) {
        final TopNHeap peaks = peakMarkers;
        if (peaks.capacity() == 0) {
            return;
        }

        final int viewWidth = canvas.getWidth();
        final int viewHeight = canvas.getHeight();

        final float strokeWidth = peakMarkerStyle.strokeWidth;
        final LabelStyle labelStyle = peakLabelStyle;

        Rect plotArea = plotRect;
        final int minX = plotArea.left;
        final int minY = plotArea.top;
        final int maxX = plotArea.right;
        final int maxY = plotArea.bottom;

        final DecimalFormat df = labelFormat;
        final StringBuffer buffer = labelBuffer;
        final float[] pixels = lineCoords;
        // Labels sit above the circle: the frequency line clears the marker radius plus the
        // descent, and the level line sits one text height higher.
        final float pBase = labelStyle.fontMetrics.descent + strokeWidth;
        final float dbOffset = pBase + labelStyle.textHeight;
        final StubStyle stubStyle = peakStubStyle;
        final float fBase = maxY + (stubStyle.fontMetrics.leading / 2.0f) +
                (-stubStyle.fontMetrics.ascent);
        stubStyle.outlinePaint.setTextAlign(Paint.Align.CENTER);
        stubStyle.paint.setTextAlign(Paint.Align.CENTER);

        final Iterator<Integer> i = peaks.newIterator();
        while (i.hasNext()) {
            final int bin = i.next();
            final float markerX = pixels[(bin * 4) + 2];
            final float markerY = (data[bin] * scaleY) + offsetY;

            // The frequency stub below the axis is drawn whenever the bin is in the X range. The
            // labels above the marker also need its level to be inside the plot.
            if ((markerX < minX) || (markerX > maxX)) {
                continue;
            }

            final String hzString = binLabel(bin);
            canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);
            canvas.drawText(hzString, markerX, fBase, stubStyle.outlinePaint);
            canvas.drawText(hzString, markerX, fBase, stubStyle.paint);

            if ((markerY < minY) || (markerY > maxY)) {
                continue;
            }

            buffer.setLength(0);
            df.format(data[bin], buffer, noFieldPosition);
            final String powerString = buffer.toString();

            canvas.drawText(hzString + " Hz",
                    markerX, markerY - pBase,
                    labelStyle.outlinePaint);
            canvas.drawText(hzString + " Hz",
                    markerX, markerY - pBase,
                    labelStyle.paint);

            canvas.drawText(powerString + " dB",
                    markerX, markerY - dbOffset,
                    labelStyle.outlinePaint);
            canvas.drawText(powerString + " dB",
                    markerX, markerY - dbOffset,
                    labelStyle.paint);
        }
    }

    /**
     * Draws the annotation about the marker line onto the view.
     *
     * @param canvas Canvas.
     * @param scaleY Y-value to Y-pixel scale factor.
     * @param offsetY Y-value to Y-pixel scale offset.
     * @param data One trace.
     */
    private void drawMarkerLabel(Canvas canvas,
                                 float scaleY,
                                 float offsetY,
                                 float[] data) {
        final int bin = markerBin;
        if (bin < 0) {
            return;
        }

        final int viewWidth = canvas.getWidth();
        final int viewHeight = canvas.getHeight();

        final Rect plotArea = plotRect;
        final int minX = plotArea.left;
        final int minY = plotArea.top;
        final int maxX = plotArea.right;
        final int maxY = plotArea.bottom;

        final float[] pixels = lineCoords;
        final DecimalFormat df = labelFormat;
        final StringBuffer buffer = labelBuffer;
        final float pBase = markerStyle.strokeWidth +
                markerLabelStyle.fontMetrics.descent;
        final float dbOffset = markerLabelStyle.textHeight + pBase;
        final StubStyle stubStyle = markerStubStyle;
        final float fBase = maxY + (stubStyle.fontMetrics.leading / 2.0f) +
                (-stubStyle.fontMetrics.ascent);

        // The level stub is right-aligned a third of a zero width left of the plot, in the Y-axis
        // label column.
        final float pStubMargin = (-stubStyle.zeroWidth) / 3.0f;
        final float pBase2 = minX + pStubMargin;
        final float pOffset = (-stubStyle.fontMetrics.ascent) / 2.0f;

        final float markerX = pixels[(bin * 4) + 2];
        final float markerY = (data[bin] * scaleY) + offsetY;

        // If the marker is outside the visible X range, the clip is left at the plot area when
        // returning. onDraw resets it at the end.
        canvas.clipRect(plotArea, Region.Op.REPLACE);

        if ((markerX < minX) || (markerX > maxX)) {
            return;
        }

        final String hzString = binLabel(bin);
        canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);
        stubStyle.outlinePaint.setTextAlign(Paint.Align.CENTER);
        stubStyle.paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(hzString, markerX, fBase, stubStyle.outlinePaint);
        canvas.drawText(hzString, markerX, fBase, stubStyle.paint);

        if ((markerY < minY) || (markerY > maxY)) {
            return;
        }

        buffer.setLength(0);
        df.format(data[bin], buffer, noFieldPosition);
        final String powerString = buffer.toString();

        stubStyle.outlinePaint.setTextAlign(Paint.Align.RIGHT);
        stubStyle.paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(powerString,
                pBase2, markerY + pOffset,
                stubStyle.outlinePaint);
        canvas.drawText(powerString,
                pBase2, markerY + pOffset,
                stubStyle.paint);

        canvas.drawText(hzString + " Hz",
                markerX, markerY - pBase,
                markerLabelStyle.outlinePaint);
        canvas.drawText(hzString + " Hz",
                markerX, markerY - pBase,
                markerLabelStyle.paint);

        canvas.drawText(powerString + " dB",
                markerX, markerY - dbOffset,
                markerLabelStyle.outlinePaint);
        canvas.drawText(powerString + " dB",
                markerX, markerY - dbOffset,
                markerLabelStyle.paint);
    }

    /**
     * Returns the label string for a bin's center frequency.
     * <p>
     * Strings are formatted on first use and cached.
     *
     * @param bin Index into bin array.
     * @return Label string.
     */
    private String binLabel(int bin) {
        final StringBuffer buffer = labelBuffer;
        final String[] array = binLabels;
        // Labels are cached per bin until renderPlot changes the fraction digits and clears the
        // cache.
        final String string = array[bin];
        if (string != null) {
            return string;
        }
        buffer.setLength(0);
        valueFormat.format(binCenters[bin], buffer, noFieldPosition);
        final String newString = buffer.toString();
        array[bin] = newString;
        return newString;
    }

    /**
     * Draws the waterfall onto the view.
     *
     * @param canvas Canvas.
     */
    private void drawWaterfall(Canvas canvas) {
        final int viewWidth = canvas.getWidth();
        final int viewHeight = canvas.getHeight();

        final Rect waterfall = waterfallRect;
        final int minX = waterfall.left;
        final int minY = waterfall.top;
        final int maxY = waterfall.bottom;

        canvas.clipRect(waterfall, Region.Op.REPLACE);

        synchronized (waterfallLock) {
            final Bitmap[] tiles = waterfallBitmaps;
            if (tiles == null) {
                return;
            }

            // The head tile is drawn shifted up by the current row offset, so its newest row sits
            // on the top edge of the waterfall. Following tiles are stacked below it in ring
            // order.
            int y0 = minY - waterfallRowOffset;
            int i = waterfallHead;
            while (true) {
                final Bitmap bitmap = tiles[i];
                canvas.drawBitmap(bitmap,
                        minX, y0,
                        null);

                // Stops only after drawing a tile that starts at or below the bottom edge. This
                // needs the tiles to cover the height plus the offset, which the extra rows in
                // rebuildWaterfall ensure.
                if (y0 >= maxY) {
                    break;
                }
                ++i;
                if (i == tiles.length) {
                    i = 0;
                }
                y0 += bitmap.getHeight();
            }
        }

        canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);
    }

    /**
     * Draws the frequency marker line onto the waterfall.
     *
     * @param canvas Canvas.
     */
    private void drawWaterfallMarker(Canvas canvas) {
        final int bin = markerBin;
        if (bin < 0) {
            return;
        }

        final Rect waterfall = waterfallRect;
        final int x0 = waterfall.left;
        final int y0 = waterfall.top;
        final int y1 = waterfall.bottom;

        final int markerX;
        synchronized (waterfallLock) {
            // The end pixel of the marker bin is read under the lock because gestures and layout
            // can rebuild the ranges.
            markerX = x0 + binPixelRanges[(bin * 2) + 1];
        }

        canvas.clipRect(waterfall, Region.Op.REPLACE);
        // Two pairs of lines, light outside and dark inside, frame the marker 2 to 3 pixels either
        // side. This keeps the waterfall pixels under it visible.
        canvas.drawLine(markerX - 3.0f, y0,
                markerX - 3.0f, y1, highlightPaint);
        canvas.drawLine(markerX - 2.0f, y0,
                markerX - 2.0f, y1, shadowPaint);
        canvas.drawLine(markerX + 2.0f, y0,
                markerX + 2.0f, y1, shadowPaint);
        canvas.drawLine(markerX + 3.0f, y0,
                markerX + 3.0f, y1, highlightPaint);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Passes the event to both gesture detectors and always consumes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapDragDetector.onTouchEvent(event);
        twoFingerDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Moves the marker to the bin nearest the touch position.
     *
     * @param detector Gesture detector.
     */
    @Override
    public void onTap(TapDragDetector detector) {
        final Rect plot = this.plotRect;
        if (plot == null) {
            return;
        }

        final float xAxisMin;
        final float xAxisMax;
        if (xAxisScaleIsLog) {
            xAxisMin = xAxisLogMin;
            xAxisMax = xAxisLogMax;
        } else {
            xAxisMin = this.xAxisMin;
            xAxisMax = this.xAxisMax;
        }

        final int plotX = plot.left;
        final int plotWidth = plot.width();

        final float[] bins = binCenters;
        // This inverts the plot mapping: the touch x is converted back to an axis value, raised to
        // a power of 10 on a log axis, and then snapped to the nearest bin.
        final float scaleX = (plotWidth - 1) / (xAxisMax - xAxisMin);
        final float offsetX = plotX + (xAxisMin * -scaleX);

        final float x = detector.getCurrentX();
        final float value = xAxisScaleIsLog ?
                (float) Math.pow(10.0, (x - offsetX) / scaleX) :
                (x - offsetX) / scaleX;

        setMarkerBin(nearestBin(bins, value));

        invalidate();
    }

    @Override
    public boolean onDragStart(TapDragDetector detector) {
        // A drag is accepted only after moving horizontally more than twice the touch slop from
        // the initial touch, so small jitters still count as taps.
        final float dx = Math.abs(detector.getFocusX() - detector.getCurrentX());
        return (dx > touchSlop * 2);
    }

    @Override
    public boolean onDrag(TapDragDetector detector) {
        onTap(detector);
        return true;
    }

    @Override
    public void onDragEnd(TapDragDetector detector) {
    }

    @Override
    public void onDragCancel(TapDragDetector detector) {
    }

    @Override
    public boolean onGestureBegin(TwoFingerGestureDetector detector) {
        final Rect plotArea = plotRect;
        final Rect waterfall = waterfallRect;

        final float spanX = detector.getCurSpanX();
        final float spanY = detector.getCurSpanY();
        // A pinch counts as zooming one axis only when its span along that axis passes the slop
        // and is more than twice its span along the other axis.
        touchXDominant = ((spanX > touchSlop) && (spanX > spanY * 2));
        touchYDominant = ((spanY > touchSlop) && (spanY > spanX * 2));
        boolean consumed = touchXDominant || touchYDominant;

        if (!consumed) {
            // Otherwise a change of span since the gesture began beyond twice the slop counts as a
            // zoom on that axis.
            final float dx = Math.abs(spanX - detector.getSpanX());
            final float dy = Math.abs(spanY - detector.getSpanY());
            touchXDominant = (dx > (touchSlop * 2));
            touchYDominant = (dy > (touchSlop * 2));
            consumed = (touchXDominant || touchYDominant);
        }

        final float startX = detector.getFocusX();
        final float startY = detector.getFocusY();
        // If neither zoom test passes, movement of the focus beyond the slop makes the gesture a
        // pan.
        if (!consumed) {
            final float currentX = detector.getCurFocusX();
            final float currentY = detector.getCurFocusY();
            touchXChanged = Math.abs(currentX - startX) > touchSlop;
            touchYChanged = Math.abs(currentY - startY) > touchSlop;
            consumed = touchXChanged || touchYChanged;
        }

        if (consumed) {
            if (xAxisScaleIsLog) {
                dragXMin = xAxisLogMin;
                dragXMax = xAxisLogMax;
            } else {
                dragXMin = xAxisMin;
                dragXMax = xAxisMax;
            }
            dragYMin = yAxisMin;
            dragYMax = yAxisMax;

            // The gesture applies to the area in which it started.
            final int x = (int) (startX + 0.5f);
            final int y = (int) (startY + 0.5f);
            if (plotArea.contains(x, y)) {
                dragRect = plotArea;
            } else if (waterfall.contains(x, y)) {
                dragRect = waterfall;
            } else {
                // Gestures that start on the axis labels are not consumed.
                consumed = false;
            }
        }

        return consumed;
    }

    @Override
    public boolean onGestureUpdate(TwoFingerGestureDetector detector) {
        final Rect viewArea = dragRect;
        final int viewX = viewArea.left;
        final int viewY = viewArea.top;
        final int viewWidth = viewArea.width();
        final int viewHeight = viewArea.height();

        final float startFocusX = detector.getPrevFocusX();
        final float currentFocusX = detector.getCurFocusX();

        // Fractional position of the gesture start within the area.
        final float offsetS = (startFocusX - viewX) / viewWidth;

        // Fractional position of the current focus, once it has moved
        // beyond the slop.
        final boolean movedX = Math.abs(currentFocusX - startFocusX) >
                (touchSlop * 1.5f);
        final float offsetC = movedX ? (currentFocusX - viewX) / viewWidth :
                offsetS;

        final float scaleX;
        if (touchXDominant) {
            final float startSpanX = detector.getPrevSpanX();
            final float currentSpanX = detector.getCurSpanX();
            final boolean scaledX = Math.abs(currentSpanX - startSpanX) >
                    (touchSlop * 1.5f);
            // The zoom factor is the inverse ratio of the spans. Spreading the fingers from 100 to
            // 200 pixels gives 0.5, which halves the visible range.
            scaleX = scaledX ? startSpanX / currentSpanX : 1.0f;
        } else {
            scaleX = 1.0f;
        }

        float startRangeX = dragXMax - dragXMin;
        // The axis value under the starting focus stays under the current focus. The range is then
        // rebuilt around it at the new width.
        final float originX = dragXMin + (offsetS * startRangeX);
        final float rangeX = scaleX * startRangeX;
        float minX = originX - (offsetC * rangeX);
        float maxX = originX + (1.0f - offsetC) * rangeX;
        final float minXLimit;
        final float maxXLimit;
        if (xAxisScaleIsLog) {
            minXLimit = xAxisLogMinLimit;
            maxXLimit = xAxisLogMaxLimit;
        } else {
            minXLimit = xAxisMinLimit;
            maxXLimit = xAxisMaxLimit;
        }
        if (minX < minXLimit) {
            // The shift back inside the limits is capped by how far the focus actually moved. This
            // keeps a pure zoom from sliding the view.
            float dx = (offsetC - offsetS) * startRangeX;
            float overshoot = minXLimit - minX;
            overshoot = (dx > overshoot) ? overshoot : dx;
            minX += overshoot;
            maxX += overshoot;
        }
        if (maxX > maxXLimit) {
            float dx = (offsetC - offsetS) * startRangeX;
            float overshoot = maxXLimit - maxX;
            overshoot = (dx < overshoot) ? overshoot : dx;
            minX += overshoot;
            maxX += overshoot;
        }
        // Snap to the limits when close to them.
        final double tooCloseX = rangeX * 0.01;
        if ((minX - minXLimit) < tooCloseX) {
            minX = minXLimit;
        }
        if ((maxXLimit - maxX) < tooCloseX) {
            maxX = maxXLimit;
        }
        if (xAxisScaleIsLog) {
            minX = (float) Math.pow(10.0, minX);
            maxX = (float) Math.pow(10.0, maxX);
        }
        // A zoom can invert or collapse the range; in that case the previous X range is kept.
        if (minX < maxX) {
            clampXRange(minX, maxX);
        }

        final float startFocusY = detector.getPrevFocusY();
        final float currentFocusY = detector.getCurFocusY();
        final float offsetSBase = (startFocusY - viewY) / viewHeight;
        // Y fractions are flipped so that 0 is the bottom edge, matching increasing axis values
        // upward.
        final float offsetS2 = 1.0f - offsetSBase;
        final float offsetCBase = currentFocusY - viewY;
        final boolean movedY = Math.abs(currentFocusY - startFocusY) >
                (touchSlop * 1.5f);
        final float offsetC2 = movedY ? 1.0f - (offsetCBase / viewHeight) :
                offsetS2;
        final float scaleY;
        if (touchYDominant) {
            final float startSpanY = detector.getPrevSpanY();
            final float currentSpanY = detector.getCurSpanY();
            final boolean scaledY = Math.abs(currentSpanY - startSpanY) >
                    (touchSlop * 1.5f);
            scaleY = scaledY ? startSpanY / currentSpanY : 1.0f;
        } else {
            scaleY = 1.0f;
        }

        float startRangeY = dragYMax - dragYMin;
        final float originY = dragYMin + (offsetS2 * startRangeY);
        final float rangeY = scaleY * startRangeY;
        float minY = originY - (offsetC2 * rangeY);
        float maxY = originY + (1.0f - offsetC2) * rangeY;
        final float minYLimit = yAxisMinLimit;
        final float maxYLimit = yAxisMaxLimit;
        if (minY < minYLimit) {
            float dy = (offsetC2 - offsetS2) * startRangeY;
            float overshoot = minYLimit - minY;
            overshoot = (dy > overshoot) ? overshoot : dy;
            minY += overshoot;
            maxY += overshoot;
        }
        if (maxY > maxYLimit) {
            float dy = (offsetC2 - offsetS2) * startRangeY;
            float overshoot = maxYLimit - maxY;
            overshoot = (dy < overshoot) ? overshoot : dy;
            minY += overshoot;
            maxY += overshoot;
        }
        final double tooCloseY = rangeY * 0.01;
        if ((minY - minYLimit) < tooCloseY) {
            minY = minYLimit;
        }
        if ((maxYLimit - maxY) < tooCloseY) {
            maxY = maxYLimit;
        }
        if (minY < maxY) {
            clampYRange(minY, maxY);
        }

        // Marks the cached grid layer for redraw and remaps the bins to pixels before the view is
        // invalidated.
        plotValid = false;

        updateLinePoints();
        updateBinPixels();

        invalidate();
        if (axesListener != null) {
            axesListener.onAxesChanged(this,
                    xAxisMin, xAxisMax,
                    yAxisMin, yAxisMax);
        }

        return true;
    }

    @Override
    public void onGestureEnd(TwoFingerGestureDetector detector) {
    }


    @Override
    public void onGestureCancel(TwoFingerGestureDetector detector) {
    }

    /**
     * Returns the lower limit of the X-axis.
     *
     * @return The lower limit of the X-axis.
     */
    public float getXAxisMinLimit() {
        return xAxisMinLimit;
    }

    /**
     * Returns the upper limit of the X-axis.
     *
     * @return The upper limit of the X-axis.
     */
    public float getXAxisMaxLimit() {
        return xAxisMaxLimit;
    }

    /**
     * Returns the lower limit of the Y-axis.
     *
     * @return The lower limit of the Y-axis.
     */
    public float getYAxisMinLimit() {
        return yAxisMinLimit;
    }

    /**
     * Returns the upper limit of the Y-axis.
     *
     * @return The upper limit of the Y-axis.
     */
    public float getYAxisMaxLimit() {
        return yAxisMaxLimit;
    }

    /**
     * Sets the limits within which the axes can be panned and zoomed.
     *
     * @param xAxisMinLimit New lower limit of the X-axis.
     * @param xAxisMaxLimit New upper limit of the X-axis.
     * @param yAxisMinLimit New lower limit of the Y-axis.
     * @param yAxisMaxLimit New upper limit of the Y-axis.
     */
    public void setAxisLimits(float xAxisMinLimit, float xAxisMaxLimit,
                              float yAxisMinLimit, float yAxisMaxLimit) {
        if (!(xAxisMinLimit < xAxisMaxLimit)) {
            throw new IllegalArgumentException("invalid span");
        }
        if (!(yAxisMinLimit < yAxisMaxLimit)) {
            throw new IllegalArgumentException("invalid span");
        }
        if (xAxisScaleIsLog && (xAxisMinLimit <= 0.0f)) {
            throw new IllegalArgumentException("invalid lower limit");
        }

        this.xAxisMinLimit = xAxisMinLimit;
        this.xAxisMaxLimit = xAxisMaxLimit;
        xAxisLogMinLimit = (float) Math.log10(this.xAxisMinLimit);
        xAxisLogMaxLimit = (float) Math.log10(this.xAxisMaxLimit);
        // Keep the log limits distinct.
        if (xAxisLogMinLimit == xAxisLogMaxLimit) {
            // Very close float limits can share one log value, which would give a zero-width log
            // axis and a division by zero in the pixel scale; the upper log limit is moved up by
            // one ulp.
            xAxisLogMaxLimit = Math.nextAfter(xAxisLogMaxLimit,
                    Double.POSITIVE_INFINITY);
            this.xAxisMaxLimit = (float) Math.pow(10.0, xAxisLogMaxLimit);
        }
        this.yAxisMinLimit = yAxisMinLimit;
        this.yAxisMaxLimit = yAxisMaxLimit;

        // Re-clamp the current ranges to the new limits.
        setAxisRange(xAxisMin, xAxisMax, yAxisMin, yAxisMax);
    }

    /**
     * Returns the lower bound of the X-axis.
     *
     * @return The lower bound of the X-axis.
     */
    public float getXAxisMin() {
        return xAxisMin;
    }

    /**
     * Returns the upper bound of the X-axis.
     *
     * @return The upper bound of the X-axis.
     */
    public float getXAxisMax() {
        return xAxisMax;
    }

    /**
     * Returns the lower bound of the Y-axis.
     *
     * @return The lower bound of the Y-axis.
     */
    public float getYAxisMin() {
        return yAxisMin;
    }

    /**
     * Returns the upper bound of the Y-axis.
     *
     * @return The upper bound of the Y-axis.
     */
    public float getYAxisMax() {
        return yAxisMax;
    }

    /**
     * Sets the visible ranges of both axes, clamped to the axis limits.
     *
     * @param xAxisMin New lower bound of the X-axis.
     * @param xAxisMax New upper bound of the X-axis.
     * @param yAxisMin New lower bound of the Y-axis.
     * @param yAxisMax New upper bound of the Y-axis.
     */
    public void setAxisRange(float xAxisMin, float xAxisMax,
                             float yAxisMin, float yAxisMax) {
        clampXRange(xAxisMin, xAxisMax);
        clampYRange(yAxisMin, yAxisMax);

        plotValid = false;
        updateLinePoints();
        updateBinPixels();
        postInvalidate();
        if (axesListener != null) {
            axesListener.onAxesChanged(this,
                    this.xAxisMin, this.xAxisMax,
                    this.yAxisMin, this.yAxisMax);
        }
    }

    private void clampXRange(float xAxisMin, float xAxisMax) {
        this.xAxisMin = xAxisMin;
        this.xAxisMax = xAxisMax;
        if (this.xAxisMin < xAxisMinLimit) {
            this.xAxisMin = xAxisMinLimit;
        } else if (this.xAxisMin > xAxisMaxLimit) {
            this.xAxisMin = xAxisMaxLimit;
        }
        if (this.xAxisMax < xAxisMinLimit) {
            this.xAxisMax = xAxisMinLimit;
        } else if (this.xAxisMax > xAxisMaxLimit) {
            this.xAxisMax = xAxisMaxLimit;
        }
        // An empty range is widened by one ulp toward whichever limit has more room. This keeps
        // the pixel scale finite.
        if (this.xAxisMin == this.xAxisMax) {
            if ((this.xAxisMin - xAxisMinLimit) >
                    (xAxisMaxLimit - this.xAxisMax)) {
                this.xAxisMin = Math.nextAfter(this.xAxisMin,
                        Double.NEGATIVE_INFINITY);
            } else {
                this.xAxisMax = Math.nextAfter(this.xAxisMax,
                        Double.POSITIVE_INFINITY);
            }
        }
        // log10 is computed even on a linear axis, so a bound at or below zero yields NaN or
        // negative infinity. These values are only read when the log scale is on.
        xAxisLogMin = (float) Math.log10(this.xAxisMin);
        xAxisLogMax = (float) Math.log10(this.xAxisMax);
        // Distinct linear bounds can still collapse to the same log10 value in float precision, so
        // the log bounds are separated the same way. The linear bound is then recomputed from
        // them.
        if (xAxisLogMin == xAxisLogMax) {
            if ((xAxisLogMin - xAxisLogMinLimit) >
                    (xAxisLogMaxLimit - xAxisLogMax)) {
                xAxisLogMin = Math.nextAfter(xAxisLogMin,
                        Double.NEGATIVE_INFINITY);
                this.xAxisMin = (float) Math.pow(10.0, xAxisLogMin);
            } else {
                xAxisLogMax = Math.nextAfter(xAxisLogMax,
                        Double.POSITIVE_INFINITY);
                this.xAxisMax = (float) Math.pow(10.0, xAxisLogMax);
            }
        }
    }

    private void clampYRange(float yAxisMin, float yAxisMax) {
        this.yAxisMin = yAxisMin;
        this.yAxisMax = yAxisMax;
        if (this.yAxisMin < yAxisMinLimit) {
            this.yAxisMin = yAxisMinLimit;
        } else if (this.yAxisMin > yAxisMaxLimit) {
            this.yAxisMin = yAxisMaxLimit;
        }
        if (this.yAxisMax < yAxisMinLimit) {
            this.yAxisMax = yAxisMinLimit;
        } else if (this.yAxisMax > yAxisMaxLimit) {
            this.yAxisMax = yAxisMaxLimit;
        }
        if (this.yAxisMin == this.yAxisMax) {
            if ((this.yAxisMin - yAxisMinLimit) >
                    (yAxisMaxLimit - this.yAxisMax)) {
                this.yAxisMin = Math.nextAfter(this.yAxisMin,
                        Double.NEGATIVE_INFINITY);
            } else {
                this.yAxisMax = Math.nextAfter(this.yAxisMax,
                        Double.POSITIVE_INFINITY);
            }
        }
    }

    /**
     * Returns whether the X-axis uses a log scale.
     *
     * @return True if the X-axis uses a log scale.
     */
    public boolean getXAxisScaleIsLog() {
        return xAxisScaleIsLog;
    }

    /**
     * Sets whether the X-axis uses a log scale.
     *
     * <p>Enabling the log scale while the X-axis lower bound is not
     * positive throws an {@link IllegalArgumentException}.
     *
     * @param xAxisScaleIsLog New log scale state.
     */
    public void setXAxisScaleIsLog(boolean xAxisScaleIsLog) {
        if (xAxisScaleIsLog && (xAxisMin <= 0.0f)) {
            throw new IllegalArgumentException("invalid lower limit");
        }
        if (this.xAxisScaleIsLog == xAxisScaleIsLog) {
            return;
        }
        this.xAxisScaleIsLog = xAxisScaleIsLog;
        // A bin at or below zero has no position on a log axis, so the marker is removed.
        if (this.xAxisScaleIsLog && (markerBin >= 0) &&
                (binCenters[markerBin] <= 0.0f)) {
            setMarkerBin(-1);
        }
        updateLayout();
        postInvalidate();
    }

    /**
     * Returns the fraction of the view height which is allocated to the
     * waterfall.
     *
     * @return Waterfall fraction.
     */
    public float getWaterfallHeightFraction() {
        return waterfallHeightFraction;
    }

    /**
     * Sets the fraction of the view height which is allocated to the
     * waterfall.
     *
     * @param waterfallHeightFraction Fraction in range [0, 1].
     */
    public void setWaterfallHeightFraction(float waterfallHeightFraction) {
        if ((waterfallHeightFraction < 0.0f) ||
                (waterfallHeightFraction > 1.0f)) {
            throw new IllegalArgumentException("must be in [0, 1]");
        }
        if (this.waterfallHeightFraction == waterfallHeightFraction) {
            return;
        }
        this.waterfallHeightFraction = waterfallHeightFraction;
        updateLayout();
        postInvalidate();
    }

    /**
     * Clears the spectrum line at the next refresh.
     */
    public void clearTrace() {
        synchronized (dataLock) {
            Arrays.fill(traceData, Float.NEGATIVE_INFINITY);
        }
        postInvalidate();
    }


    /**
     * Returns whether the peak hold spectrum line is enabled.
     *
     * @return True if the peak hold spectrum line is enabled.
     */
    public boolean getMaxHoldTraceEnabled() {
        synchronized (dataLock) {
            return (maxHoldData != null);
        }
    }

    /**
     * Enables or disables the peak hold spectrum line.
     *
     * @param enabled True to enable the peak hold spectrum line.
     */
    public void setMaxHoldTraceEnabled(boolean enabled) {
        synchronized (dataLock) {
            if ((maxHoldData != null) == enabled) {
                return;
            }
            maxHoldData = enabled ?
                    traceData.clone() :
                    null;
        }
        postInvalidate();
    }

    /**
     * Resets the peak hold spectrum line to the current trace.
     */
    public void updateMaxHold() {
        synchronized (dataLock) {
            if (maxHoldData != null) {
                System.arraycopy(traceData, 0, maxHoldData, 0, traceData.length);
            }
        }
        postInvalidate();
    }

    /**
     * Returns the maximum number of peaks to display.
     *
     * @return Peak marker count.
     */
    public int getPeakMarkerCount() {
        return peakMarkers.capacity();
    }

    /**
     * Sets the maximum number of peaks to display.
     * <p>
     * Set to 0 to disable peak detection.
     *
     * @param peakMarkerCount Peak marker count.
     */
    public void setPeakMarkerCount(int peakMarkerCount) {
        if (peakMarkerCount < 0) {
            throw new IllegalArgumentException("must be non-negative");
        }
        if (peakMarkers.capacity() == peakMarkerCount) {
            return;
        }
        peakMarkers = new TopNHeap(peakMarkerCount);
        postInvalidate();
    }

    /**
     * Returns the frequency marker bin.
     *
     * @return Frequency marker bin.
     */
    public int getMarkerBin() {
        return markerBin;
    }

    /**
     * Sets the bin for the frequency line marker.
     *
     * @param markerBin Frequency marker bin, or -1 for none.
     */
    public void setMarkerBin(int markerBin) {
        // The valid range is -1 through numBins - 1; -1 clears the marker.
        if ((markerBin < -1) || (markerBin >= binCenters.length)) {
            throw new IllegalArgumentException("out of range");
        }
        if (this.markerBin == markerBin) {
            return;
        }
        this.markerBin = markerBin;
        // Even a valid bin is replaced by -1 on a log axis when its center is not positive.
        // Listeners receive the stored value, not the requested one.
        if (xAxisScaleIsLog && this.markerBin >= 0 &&
                binCenters[this.markerBin] <= 0.0f) {
            this.markerBin = -1;
        }

        if (markerListener != null) {
            markerListener.onMarkerChanged(this, this.markerBin);
        }

        postInvalidate();
    }

    /**
     * Returns the major line color for the grid.
     *
     * @return Major line color for the grid.
     */
    public int getGridMajorColor() {
        return gridStyle.majorColor;
    }

    /**
     * Sets the grid major color.
     *
     * @param gridMajorColor New color, ARGB.
     */
    public void setGridMajorColor(int gridMajorColor) {
        gridStyle = new GridStyle(gridMajorColor, gridStyle.minorColor);
        plotValid = false;
        postInvalidate();
    }

    /**
     * Returns the minor line color for the grid.
     *
     * @return Minor line color for the grid.
     */
    public int getGridMinorColor() {
        return gridStyle.minorColor;
    }

    /**
     * Sets the grid minor color.
     *
     * @param gridMinorColor New color, ARGB.
     */
    public void setGridMinorColor(int gridMinorColor) {
        gridStyle = new GridStyle(gridStyle.majorColor, gridMinorColor);
        plotValid = false;
        postInvalidate();
    }

    /**
     * Returns the color of the axis label text.
     *
     * @return Axis label text color.
     */
    public int getStubTextColor() {
        return stubStyle.color;
    }

    /**
     * Sets the color of the axis label text.
     *
     * @param stubColor New axis label text color, ARGB.
     */
    public void setStubTextColor(int stubColor) {
        stubStyle = new AxisLabelStyle(stubColor, stubStyle.textSize);
        plotValid = false;
        postInvalidate();
    }

    /**
     * Returns the size of the axis label text.
     *
     * @return Axis label text size.
     */
    public float getStubTextSize() {
        return stubStyle.textSize;
    }

    /**
     * Sets the size of the axis label text.
     *
     * @param stubTextSize New axis label text size.
     */
    public void setStubTextSize(float stubTextSize) {
        if (stubTextSize <= 0.0f) {
            throw new IllegalArgumentException("must be positive");
        }
        stubStyle = new AxisLabelStyle(stubStyle.color, stubTextSize);
        updateLayout();
        postInvalidate();
    }

    /**
     * Returns the peak marker color.
     *
     * @return Peak marker color.
     */
    public int getPeakMarkerColor() {
        return peakMarkerStyle.color;
    }

    /**
     * Sets the peak marker color.
     *
     * @param peakMarkerColor New peak marker color, ARGB.
     */
    public void setPeakMarkerColor(int peakMarkerColor) {
        peakMarkerStyle =
                new MarkerStyle(peakMarkerStyle.strokeWidth, peakMarkerColor);
        postInvalidate();
    }

    /**
     * Returns the color of the text labels on the peak markers.
     *
     * @return Text color for the labels on the peak markers.
     */
    public int getPeakMarkerLabelTextColor() {
        return peakLabelStyle.color;
    }

    /**
     * Sets the color of the text labels on the peak markers.
     *
     * @param peakMarkerLabelTextColor New text color, ARGB.
     */
    public void setPeakMarkerLabelTextColor(int peakMarkerLabelTextColor) {
        peakLabelStyle =
                new LabelStyle(peakMarkerLabelTextColor, peakLabelStyle.textSize);
        postInvalidate();
    }

    /**
     * Returns the size of the text labels on the peak markers.
     *
     * @return Size of the text labels on the peak markers.
     */
    public float getPeakMarkerLabelTextSize() {
        return peakLabelStyle.textSize;
    }

    /**
     * Sets the size of the text labels on the peak markers.
     *
     * @param peakMarkerLabelTextSize New text size.
     */
    public void setPeakMarkerLabelTextSize(float peakMarkerLabelTextSize) {
        if (peakMarkerLabelTextSize <= 0.0f) {
            throw new IllegalArgumentException("must be positive");
        }
        peakLabelStyle =
                new LabelStyle(peakLabelStyle.color, peakMarkerLabelTextSize);
        postInvalidate();
    }

    /**
     * Returns the text color for the peak marker frequency labels.
     *
     * @return Text color for the peak marker frequency labels.
     */
    public int getPeakMarkerStubTextColor() {
        return peakStubStyle.color;
    }

    /**
     * Sets the text color for the peak marker frequency labels.
     *
     * @param peakMarkerStubTextColor New text color.
     */
    public void setPeakMarkerStubTextColor(int peakMarkerStubTextColor) {
        peakStubStyle =
                new StubStyle(peakMarkerStubTextColor, peakStubStyle.textSize);
        postInvalidate();
    }

    /**
     * Returns the peak marker frequency text size.
     *
     * @return Peak marker frequency text size.
     */
    public float getPeakMarkerStubTextSize() {
        return peakStubStyle.textSize;
    }

    /**
     * Sets the peak marker frequency text size.
     *
     * @param peakMarkerStubTextSize Peak marker frequency text size.
     */
    public void setPeakMarkerStubTextSize(float peakMarkerStubTextSize) {
        if (peakMarkerStubTextSize <= 0.0f) {
            throw new IllegalArgumentException("must be positive");
        }
        peakStubStyle =
                new StubStyle(peakStubStyle.color, peakMarkerStubTextSize);
        postInvalidate();
    }

    /**
     * Returns the color used by the frequency marker.
     *
     * @return Frequency marker color.
     */
    public int getMarkerColor() {
        return markerStyle.color;
    }

    /**
     * Sets the color used by the frequency marker.
     *
     * @param markerColor New frequency marker line color.
     */
    public void setMarkerColor(int markerColor) {
        markerStyle =
                new MarkerStyle(markerStyle.strokeWidth, markerColor);
        postInvalidate();
    }

    /**
     * Returns the frequency marker label text color.
     *
     * @return Text color for the frequency and level labels on the marker.
     */
    public int getMarkerLabelTextColor() {
        return markerLabelStyle.color;
    }

    /**
     * Sets the frequency marker label text color.
     *
     * @param markerLabelTextColor New text color.
     */
    public void setMarkerLabelTextColor(int markerLabelTextColor) {
        markerLabelStyle =
                new LabelStyle(markerLabelTextColor, markerLabelStyle.textSize);
        postInvalidate();
    }

    /**
     * Returns the text size for labels on the marker.
     *
     * @return Text size for labels on the marker.
     */
    public float getMarkerLabelTextSize() {
        return markerLabelStyle.textSize;
    }

    /**
     * Sets the text size for labels on the marker.
     *
     * @param markerLabelTextSize New text size.
     */
    public void setMarkerLabelTextSize(float markerLabelTextSize) {
        if (markerLabelTextSize <= 0.0f) {
            throw new IllegalArgumentException("must be positive");
        }
        markerLabelStyle =
                new LabelStyle(markerLabelStyle.color, markerLabelTextSize);
        postInvalidate();
    }

    /**
     * Returns the text color for the frequency label on the marker.
     *
     * @return Text color for the frequency label on the marker.
     */
    public int getMarkerStubTextColor() {
        return markerStubStyle.color;
    }

    /**
     * Sets the text color for the frequency label on the marker.
     *
     * @param markerStubTextColor New text color.
     */
    public void setMarkerStubTextColor(int markerStubTextColor) {
        markerStubStyle =
                new StubStyle(markerStubTextColor, markerStubStyle.textSize);
        postInvalidate();
    }

    /**
     * Returns the marker frequency text size.
     *
     * @return Marker frequency text size.
     */
    public float getMarkerStubTextSize() {
        return markerStubStyle.textSize;
    }

    /**
     * Sets the marker frequency text size.
     *
     * @param markerStubTextSize Text size for the marker stub.
     */
    public void setMarkerStubTextSize(float markerStubTextSize) {
        if (markerStubTextSize <= 0.0f) {
            throw new IllegalArgumentException("must be positive");
        }
        markerStubStyle =
                new StubStyle(markerStubStyle.color, markerStubTextSize);
        postInvalidate();
    }

    /**
     * Returns the color of the spectrum trace line.
     *
     * @return Color of the spectrum trace line.
     */
    public int getSpectrumColor() {
        return spectrumStyle.color;
    }

    /**
     * Sets the spectrum trace color.
     *
     * @param color New color, ARGB.
     */
    public void setSpectrumColor(int color) {
        spectrumStyle =
                new TraceStyle(color);
        postInvalidate();
    }

    /**
     * Returns the color of the peak hold spectrum line.
     *
     * @return Color of the peak hold spectrum line.
     */
    public int getPeakSpectrumColor() {
        return peakSpectrumStyle.color;
    }

    /**
     * Sets the peak hold spectrum color.
     *
     * @param color New color, ARGB.
     */
    public void setPeakSpectrumColor(int color) {
        peakSpectrumStyle =
                new TraceStyle(color);
        postInvalidate();
    }

    /**
     * Sets the listener notified when the marker changes.
     *
     * @param markerListener New listener, or null.
     */
    public void setOnMarkerChangeListener(OnMarkerChangedListener markerListener) {
        this.markerListener = markerListener;
    }

    /**
     * Sets the listener notified when the axis ranges change.
     *
     * @param axesListener New listener, or null.
     */
    public void setOnAxesChangedListener(OnAxesChangedListener axesListener) {
        this.axesListener = axesListener;
    }

    /**
     * Sets the bin center frequencies and widths.
     * <p>
     * The bins are assumed to be sorted by increasing center frequency.
     *
     * @param binCenters Bin center frequencies in Hz.
     * @param binWidths Width of each bin in Hz.
     */
    public void setData(float[] binCenters, float[] binWidths) {
        if (binCenters == null) {
            throw new IllegalArgumentException("must not be null");
        }
        if (binWidths == null) {
            throw new IllegalArgumentException("must not be null");
        }
        if (binCenters.length != binWidths.length) {
            throw new IllegalArgumentException("must be of equal lengths");
        }
        // Skips all reallocation when the same bins arrive again, so the trace, the max hold line
        // and the waterfall mapping survive repeated calls.
        if (Arrays.equals(this.binCenters, binCenters) &&
                Arrays.equals(this.binWidths, binWidths)) {
            return;
        }

        // The arrays are stored by reference; the caller must not modify them afterwards.
        this.binCenters = binCenters;
        this.binWidths = binWidths;

        synchronized (dataLock) {
            traceData = new float[binCenters.length];
            // The new trace starts at negative infinity, so it draws below the plot until the
            // first swap.
            clearTrace();
            if (maxHoldData != null) {
                maxHoldData = new float[traceData.length];
            }
            // The max hold line restarts from the cleared trace rather than keeping levels from
            // the old bin layout.
            updateMaxHold();
        }

        if (markerBin >= binCenters.length) {
            setMarkerBin(-1);
        } else if (xAxisScaleIsLog && markerBin >= 0 &&
                binCenters[markerBin] <= 0.0f) {
            setMarkerBin(-1);
        }

        binLabels = new String[binCenters.length];

        plotValid = false;
        updateLinePoints();
        updateBinPixels();

        postInvalidate();
    }

    /**
     * Swaps in a new trace and returns the old one.
     * <p>
     * The trace ownership is then exchanged. If the length does not match
     * the number of bins, the given array is returned unchanged.
     *
     * @param trace New trace data buffer in dB.
     * @return The previous trace data array.
     */
    public float[] swapTrace(float[] trace) {
        if (trace == null) {
            throw new IllegalArgumentException("must not be null");
        }

        float[] oldData;
        synchronized (dataLock) {
            // A length mismatch hands the caller's buffer straight back, with nothing changed.
            if (trace.length != traceData.length) {
                return trace;
            }

            oldData = traceData;
            traceData = trace;
            if (maxHoldData != null) {
                // The max hold line is raised elementwise to the new trace before the lock is
                // released, so drawing never sees one without the other.
                FloatArrays.maxInto(trace, maxHoldData, maxHoldData);
            }
        }
        // The waterfall row is rendered outside the data lock and under the waterfall lock only.
        // The caller must not reuse this array until it gets it back from a later swap.
        updateWaterfallRow(trace);
        postInvalidate();
        return oldData;
    }


    /**
     * Sets the size and offset of the plot and waterfall from the view size,
     * the axis label size and the waterfall fraction.
     */
    private void updateLayout() {
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        // Leaves room on the left for about five digit widths of Y-axis labels.
        final int labelWidth = (int) Math.ceil(stubStyle.zeroWidth * 5.0f);
        final int labelHeight = (int) Math.ceil(stubStyle.textHeight);

        // The waterfall takes its fraction of the height left after one axis-label line, rounded
        // to whole pixels. For example, 800 pixels with a 40 pixel label and 0.25 give 190 rows.
        final int waterfallHeight =
                (int) (((viewHeight - labelHeight) *
                        waterfallHeightFraction) + 0.5);
        final int viewAreaHeight = viewHeight - waterfallHeight;

        plotRect = new Rect(labelWidth, 0,
                viewWidth, viewAreaHeight - labelHeight);
        waterfallRect = new Rect(labelWidth, viewAreaHeight,
                viewWidth, viewHeight);

        rebuildWaterfall();

        plotValid = false;
        updateLinePoints();
        updateBinPixels();
    }

    /**
     * Recreates the row buffer and the bitmap tiles of the waterfall.
     */
    private void rebuildWaterfall() {
        final int width = waterfallRect.width();
        final int height = waterfallRect.height();

        synchronized (waterfallLock) {
            if (waterfallBitmaps != null) {
                for (Bitmap tile : waterfallBitmaps) {
                    tile.recycle();
                }
            }

            if ((width > 0) && (height > 0)) {
                waterfallRow = new int[width];

                // Tiles are 128 rows high; 16 extra rows are covered so
                // that a partly scrolled head tile still fills the area.
                final int heightFixed = height + 16;
                waterfallBitmaps = new Bitmap[(heightFixed + 127) / 128];

                for (int i = 0; i < waterfallBitmaps.length; ++i) {
                    waterfallBitmaps[i] = Bitmap.createBitmap(
                            width,
                            128,
                            Bitmap.Config.ARGB_8888);
                    waterfallBitmaps[i].eraseColor(Color.BLACK);
                }
            } else {
                waterfallRow = null;
                waterfallBitmaps = null;
            }
            // A rebuilt waterfall restarts empty. The first new row then wraps the head to the
            // last tile.
            waterfallHead = 0;
            waterfallRowOffset = 0;
        }
    }

    /**
     * Renders the grid, the axis labels and the waterfall scale into the
     * plot bitmap.
     */
    private void renderPlot() {
        final GridStyle g = gridStyle;
        final AxisLabelStyle s = stubStyle;

        final Canvas canvas = plotCanvas;
        final int viewWidth = canvas.getWidth();
        final int viewHeight = canvas.getHeight();

        canvas.clipRect(0.0f, 0.0f, viewWidth, viewHeight, Region.Op.REPLACE);
        canvas.drawColor(Color.BLACK);

        final Rect plot = plotRect;
        final int minX = plot.left;
        final int minY = plot.top;
        final int maxX = plot.right;
        final int maxY = plot.bottom;
        final int plotWidth = plot.width();
        final int plotHeight = plot.height();

        final float minXValue = xAxisMin;
        final float maxXValue = xAxisMax;

        float minXComparison = xAxisLogMin;
        float maxXComparison = xAxisLogMax;
        if (!xAxisScaleIsLog) {
            minXComparison = minXValue;
            maxXComparison = maxXValue;
        }

        // Increase the number of fraction digits until the X-axis labels
        // at the resulting spacing need no more digits than that.
        final int digits = AxisTicks.digitCount(minXValue, maxXValue);
        int xFractionDigits = 0;
        boolean xOK = false;
        float xLabelStep = 0.0f;
        while (!xOK) {
            // One label is allowed per 30 percent of a label width, where a label width is the
            // integer digits plus the fraction digits plus half a zero. Each extra fraction digit
            // widens the labels and so widens the step.
            xLabelStep = (plotWidth * 0.3f) /
                    (((digits + xFractionDigits + 0.5f) * s.zeroWidth));
            // The loop ends once the labels at this step need no more fraction digits than are
            // already allowed. It relies on the needed digits eventually falling to the allowed.
            xOK = AxisTicks.fractionDigitCount(minXValue, maxXValue, xLabelStep) <= xFractionDigits;
            if (!xOK) {
                ++xFractionDigits;
            }
        }

        final float xTickStep = xLabelStep * 5.0f;
        valueFormat.setGroupingUsed(false);
        valueFormat.setMaximumFractionDigits(xFractionDigits);
        // Cached bin labels used the previous digit count, so they are dropped and reformatted on
        // the next use.
        Arrays.fill(binLabels, null);

        final float minYValue = yAxisMin;
        final float maxYValue = yAxisMax;
        final float yLabelStep = (plotHeight * 0.3f) / s.lineHeight;
        final float yTickStep = yLabelStep * 5.0f;
        int fractionalDigits = AxisTicks.fractionDigitCount(minYValue, maxYValue, yLabelStep);
        labelFormat.setGroupingUsed(false);
        labelFormat.setMaximumFractionDigits(fractionalDigits);

        if (plotHeight > 0) {
            canvas.clipRect(plot, Region.Op.REPLACE);

            final float scaleX = (plotWidth - 1) / (maxXComparison - minXComparison);
            final float offsetX = (minXComparison * -scaleX);
            {
                final AxisTicks xTicks = xAxisScaleIsLog ?
                        AxisTicks.create(minXComparison, maxXComparison,
                                xTickStep, true) :
                        AxisTicks.rangeTicks(minXComparison, maxXComparison,
                                xTickStep);
                for (float v : xTicks) {
                    if (v < minXComparison) {
                        continue;
                    }
                    if (v > maxXComparison) {
                        break;
                    }
                    final float x = minX + (v * scaleX) + offsetX;
                    canvas.drawLine(x, minY, x, maxY, g.minorPaint);
                }
            }

            // A negative scale turns pixel Y upside down: maxYValue maps to the top of the plot
            // and minYValue maps to plotHeight - 1 below it.
            final float scaleY = (plotHeight - 1) / (minYValue - maxYValue);
            final float offsetY = (maxYValue * -scaleY);
            {
                final AxisTicks yTicks = AxisTicks.rangeTicks(minYValue, maxYValue,
                        yTickStep);
                for (float v : yTicks) {
                    if (v < minYValue) {
                        continue;
                    }
                    if (v > maxYValue) {
                        break;
                    }
                    final float y = minY + (v * scaleY) + offsetY;
                    canvas.drawLine(minX, y, maxX, y, g.minorPaint);
                }
            }

            {
                final DecimalFormat df = this.valueFormat;
                final StringBuffer buffer = this.labelBuffer;
                final AxisTicks ticks = xAxisScaleIsLog ?
                        AxisTicks.create(minXComparison, maxXComparison,
                                xLabelStep, false) :
                        AxisTicks.rangeTicks(minXComparison, maxXComparison,
                                xLabelStep);

                s.paint.setTextAlign(Paint.Align.CENTER);
                final float base = maxY + (-s.fontMetrics.ascent);
                for (Float value : ticks) {
                    if (value < minXComparison) {
                        continue;
                    }
                    if (value > maxXComparison) {
                        break;
                    }

                    final float actualValue =
                            xAxisScaleIsLog ? (float) Math.pow(10.0, value) : value;
                    buffer.setLength(0);
                    df.format(actualValue, buffer, noFieldPosition);
                    final String string = buffer.toString();

                    final float x = minX + (value * scaleX) + offsetX;

                    canvas.clipRect(plot, Region.Op.REPLACE);
                    canvas.drawLine(x, minY, x, maxY, g.majorPaint);

                    canvas.clipRect(0.0f, 0.0f, viewWidth, viewHeight, Region.Op.REPLACE);
                    canvas.drawText(string, x, base, s.paint);
                }

                s.outlinePaint.setTextAlign(Paint.Align.RIGHT);
                s.paint.setTextAlign(Paint.Align.RIGHT);
                canvas.clipRect(0.0f, 0.0f, viewWidth, viewHeight, Region.Op.REPLACE);
                canvas.drawText("Hz", maxX, base, s.outlinePaint);
                canvas.drawText("Hz", maxX, base, s.paint);
            }

            {
                final DecimalFormat df = labelFormat;
                final StringBuffer buffer = labelBuffer;
                final AxisTicks ticks = AxisTicks.rangeTicks(minYValue, maxYValue,
                        yLabelStep);

                s.paint.setTextAlign(Paint.Align.RIGHT);
                float base = minX - s.zeroWidth / 3.0f;
                for (Float value : ticks) {
                    if (value < minYValue) {
                        continue;
                    }
                    if (value > maxYValue) {
                        break;
                    }

                    buffer.setLength(0);
                    df.format(value, buffer, noFieldPosition);
                    final String string = buffer.toString();

                    final float y = minY + (value * scaleY) + offsetY;
                    canvas.clipRect(plot, Region.Op.REPLACE);
                    canvas.drawLine(minX, y, maxX, y, g.majorPaint);

                    final float offset = (-s.fontMetrics.ascent) / 2.0f;
                    canvas.clipRect(0.0f, 0.0f, viewWidth, viewHeight, Region.Op.REPLACE);
                    canvas.drawText(string, base, y + offset, s.paint);
                }

                s.outlinePaint.setTextAlign(Paint.Align.RIGHT);
                s.paint.setTextAlign(Paint.Align.RIGHT);
                canvas.clipRect(0.0f, 0.0f, viewWidth, viewHeight, Region.Op.REPLACE);
                canvas.drawText("dB", base, minY + (-s.fontMetrics.ascent),
                        s.outlinePaint);
                canvas.drawText("dB", base, minY + (-s.fontMetrics.ascent),
                        s.paint);
            }
        }

        final Rect waterfall = waterfallRect;
        final int waterfallMinY = waterfall.top;
        final int waterfallMaxY = waterfall.bottom;
        final int waterfallHeight = waterfall.height();

        if (waterfallHeight > 0) {
            final int[] colorRamp = SpectrumView.colorRamp;
            final int colorRampSize = colorRamp.length - 1;

            final float waterfallScaleY = waterfallHeight - 1;
            final float scaleY = waterfallScaleY / (minYValue - maxYValue);
            final float offsetY = (maxYValue * -scaleY);
            // Maps minYValue to ramp index 0 and maxYValue to the last index. For example, a range
            // of -100 to 0 over 255 gives a scale of 2.55, so -50 maps to index 128 after
            // rounding.
            final float waterfallColorScale = colorRampSize / (maxYValue - minYValue);
            final float waterfallColorOffset = (minYValue * -waterfallColorScale);
            {
                final DecimalFormat df = labelFormat;
                final StringBuffer buffer = labelBuffer;
                final AxisTicks ticks = AxisTicks.rangeTicks(minYValue, maxYValue,
                        (waterfallHeight * 0.8f) / s.lineHeight);

                s.paint.setTextAlign(Paint.Align.RIGHT);
                final Paint colorPaint = new Paint(s.paint);
                final float base = minX - s.zeroWidth / 3.0f;
                for (Float value : ticks) {
                    if (value < minYValue) {
                        continue;
                    }
                    if (value > maxYValue) {
                        break;
                    }

                    buffer.setLength(0);
                    df.format(value, buffer, noFieldPosition);
                    final String string = buffer.toString();

                    // Each label is drawn in the waterfall color of its level.
                    int colorIndex = (int) ((value * waterfallColorScale) + waterfallColorOffset + 0.5f);
                    if (colorIndex < 0) {
                        colorIndex = 0;
                    } else if (colorIndex > colorRampSize) {
                        colorIndex = colorRampSize;
                    }
                    colorPaint.setColor(colorRamp[colorIndex]);

                    final float y = waterfallMinY +
                            (value * scaleY) + offsetY +
                            (-(s.fontMetrics.ascent) / 2.0f);
                    canvas.clipRect(0.0f, 0.0f, viewWidth, viewHeight, Region.Op.REPLACE);
                    canvas.drawText(string, base, y, colorPaint);
                }

                s.outlinePaint.setTextAlign(Paint.Align.RIGHT);
                s.paint.setTextAlign(Paint.Align.RIGHT);
                canvas.clipRect(0.0f, 0.0f, viewWidth, viewHeight, Region.Op.REPLACE);
                canvas.drawText("dB", base, waterfallMaxY - s.fontMetrics.descent,
                        s.outlinePaint);
                canvas.drawText("dB", base, waterfallMaxY - s.fontMetrics.descent,
                        s.paint);
            }
        }
    }

    /**
     * Maps the bins to X pixel coordinates of the plot line segments.
     * <p>
     * Adjacent bins with equal widths are joined into one segment.
     */
    private void updateLinePoints() {
        if (plotRect == null) {
            return;
        }

        float minX = this.xAxisMin;
        float maxX = this.xAxisMax;
        if (xAxisScaleIsLog) {
            minX = xAxisLogMin;
            maxX = xAxisLogMax;
        }

        final int minPixelX = plotRect.left;
        final int plotWidth = plotRect.width();

        final float[] binCenters = this.binCenters;
        final float[] binWidths = this.binWidths;
        if ((lineCoords == null) ||
                (lineCoords.length != binCenters.length * 4)) {
            lineCoords = new float[binCenters.length * 4];
        }
        final float[] pixels = lineCoords;

        // Map [minX, maxX] to [minPixelX, minPixelX + plotWidth - 1].
        final float scaleX = (plotWidth - 1) /
                (maxX - minX);
        final float offsetX = minPixelX + (minX * -scaleX);
        float prevWidth = Float.NaN;
        if (xAxisScaleIsLog) {
            float prevX = 0.0f;
            for (int i = 0; i < binCenters.length; ++i) {
                final float width = binWidths[i];
                // A bin at zero maps to negative infinity; keep it out of view.
                float x = (float) Math.log10(binCenters[i]);
                x = (x * scaleX) + offsetX;
                // log10 of 0 is negative infinity; pinning it a full plot width to the left keeps
                // the segment finite but clipped.
                if (x == Float.NEGATIVE_INFINITY) {
                    x = minPixelX - plotWidth;
                }

                final int j = i * 4;
                // Within a run of equal widths, each segment starts where the previous bin's
                // segment started, so the run draws as one horizontal step.
                prevX = (width == prevWidth) ? prevX : x;
                pixels[j + 0] = prevX;
                pixels[j + 2] = x;

                prevWidth = width;
                prevX = x;
            }
        } else {
            float prevX = 0.0f;
            for (int i = 0; i < binCenters.length; ++i) {
                final float width = binWidths[i];
                final float x = (binCenters[i] * scaleX) + offsetX;

                final int j = i * 4;
                prevX = (width == prevWidth) ? prevX : x;
                pixels[j + 0] = prevX;
                pixels[j + 2] = x;

                prevWidth = width;
                prevX = x;
            }
        }
    }

    /**
     * Maps the bins to pixel ranges of the waterfall.
     * <p>
     * Adjacent bins with equal widths share the start of the range.
     */
    private void updateBinPixels() {
        if (waterfallRect == null) {
            return;
        }

        float minX = xAxisMin;
        float maxX = xAxisMax;
        if (xAxisScaleIsLog) {
            minX = xAxisLogMin;
            maxX = xAxisLogMax;
        }

        final int plotWidth = waterfallRect.width();

        final float[] binCenters = this.binCenters;
        final float[] binWidths = this.binWidths;
        synchronized (waterfallLock) {
            if ((binPixelRanges == null) ||
                    (binPixelRanges.length != binCenters.length * 2)) {
                binPixelRanges = new int[binCenters.length * 2];
            }
            final int[] pixels = binPixelRanges;

            // Map [minX, maxX] to [0, width - 1].
            final float scaleX = (plotWidth - 1) / (maxX - minX);
            final float offsetX = (minX * -scaleX);
            float prevWidth = Float.NaN;
            if (xAxisScaleIsLog) {
                int prevX = 0;
                for (int i = 0; i < binCenters.length; ++i) {
                    final float width = binWidths[i];
                    final float x = (float) Math.log10(binCenters[i]);
                    // Rounds to the nearest pixel column; 0.5 is added before truncation, so
                    // negative positions round toward zero.
                    final int x1 = (int) (0.5f + ((x * scaleX) + offsetX));

                    final int j = i * 2;
                    prevX = (width == prevWidth) ? prevX : x1;
                    pixels[j + 0] = prevX;
                    pixels[j + 1] = x1;

                    prevWidth = width;
                    prevX = x1;
                }
            } else {
                int prevX = 0;
                for (int i = 0; i < binCenters.length; ++i) {
                    final float width = binWidths[i];
                    final int x1 = (int) (0.5f + ((binCenters[i] * scaleX) + offsetX));

                    final int j = i * 2;
                    prevX = (width == prevWidth) ? prevX : x1;
                    pixels[j + 0] = prevX;
                    pixels[j + 1] = x1;

                    prevWidth = width;
                    prevX = x1;
                }
            }
        }
    }

    /**
     * Renders a trace as a new row at the top of the waterfall.
     *
     * @param data New row to be added to the waterfall.
     */
    private void updateWaterfallRow(float[] data) {
        final int[] colorRamp = SpectrumView.colorRamp;
        final int colorRampSize = colorRamp.length - 1;
        synchronized (waterfallLock) {
            final int[] pixels = waterfallRow;
            if (pixels == null) {
                return;
            }
            final int[] binPixels = binPixelRanges;
            if ((binPixels == null) ||
                    (binPixels.length != data.length * 2)) {
                return;
            }

            final int maxX = pixels.length - 1;

            final float colorScale = colorRampSize / (yAxisMax - yAxisMin);
            final float colorOffset = (yAxisMin * -colorScale);

            // End pixel and level of the previous bin, and the highest
            // level written to the current pixel.
            int prevX = binPixels[0] - 1;
            float prevY = 0.0f;
            float peakY = 0.0f;
            for (int i = 0; i < data.length; ++i) {
                final int j = i * 2;
                int x0 = binPixels[j + 0];
                final int x1 = binPixels[j + 1];
                final float y = (data[i] * colorScale) + colorOffset;

                // Bins that map left of the waterfall are skipped entirely, but their pixel and
                // level still become the previous values for interpolation.
                if (x1 >= 0) {
                    if (x1 == prevX) {
                        // Several bins map to this pixel; keep the highest.
                        if (y > peakY) {
                            // Pixel 0 is never overwritten by the keep-the-highest path, so the
                            // leftmost column keeps the level written by the interpolating branch.
                            if (x1 > 0) {
                                pixels[x1] = (int) (y + 0.5f);
                            }
                            peakY = y;
                        }
                    } else {
                        // The previous bin already owns its end pixel, so the fill starts one
                        // pixel to the right to avoid writing it twice.
                        if (x0 <= prevX) {
                            ++x0;
                        }
                        if (x0 < 0) {
                            x0 = 0;
                        }
                        final int xEnd = (x1 > maxX) ?
                                maxX :
                                x1;

                        // Interpolate linearly from the previous bin's level.
                        final float dy = (y - prevY) / (x1 - prevX);
                        // Backs off one step per pixel being filled, so the first increment inside
                        // the loop lands on the level for x0 and the last lands exactly on y at
                        // x1.
                        float value = y - ((x1 - x0 + 1) * dy);
                        for (; x0 <= xEnd; ++x0) {
                            value += dy;
                            pixels[x0] = (int) (value + 0.5f);
                        }
                        peakY = y;
                    }

                    // The rest of the bins lie beyond the right edge.
                    if (x1 > maxX) {
                        break;
                    }
                }
                prevX = x1;
                prevY = y;
            }

            // Convert the levels to colors.
            final int n = pixels.length;
            for (int i = 0; i < n; ++i) {
                final int level = pixels[i];
                final int index = (level < 0) ?
                        0 :
                        ((level > colorRampSize) ?
                                colorRampSize :
                                level);
                final int c = colorRamp[index];
                pixels[i] = c;
            }

            // The tiles form a ring buffer; the newest row is written one
            // row above the previous one, moving to the previous tile when
            // the current one is full.
            final Bitmap[] tiles = waterfallBitmaps;
            final Bitmap tile;
            // The head moves to the previous tile, wrapping from 0 to the last index, and writing
            // restarts at that tile's bottom row. The tiles therefore scroll downward on screen,
            // with the newest row on top.
            if (waterfallRowOffset == 0) {
                waterfallHead = (waterfallHead == 0) ? tiles.length : waterfallHead;
                --waterfallHead;
                tile = tiles[waterfallHead];
                waterfallRowOffset = tile.getHeight() - 1;
            } else {
                tile = tiles[waterfallHead];
                --waterfallRowOffset;
            }

            tile.setPixels(pixels, 0, pixels.length, 0, waterfallRowOffset, pixels.length, 1);
        }
    }

    /**
     * Returns the index of the bin whose value is closest to the given value.
     *
     * @param bins Bins array, sorted in increasing order.
     * @param value Value to look up.
     * @return The index of the closest bin.
     */
    private static int nearestBin(float[] bins,
                                  float value) {
        int c = Arrays.binarySearch(bins, value);
        // A miss returns the insertion point, the first bin greater than the value, which is then
        // clamped to the last bin.
        c = (c < 0) ? (-c) - 1 : c;
        c = (c >= bins.length) ?
                bins.length - 1 :
                c;
        // Picks the lower neighbour when it is strictly closer; ties go to the higher bin.
        c = (c == 0) ?
                0 :
                c - (((value - bins[c - 1]) < (bins[c] - value)) ? 1 : 0);
        return c;
    }
}
