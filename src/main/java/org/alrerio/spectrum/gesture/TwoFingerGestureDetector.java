package org.alrerio.spectrum.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detector for two-finger gestures.  The touch events are
 * reported with the cumulative focus and span width specified for a two finger operation, instead of the incremental
 * focus and span that is typically supplied.  This makes it easier to define the transformation operation in full
 * each time the event is received, and avoid accumulating errors over discrete update operations.
 */
public class TwoFingerGestureDetector {
    private final Listener listener;

    private final float touchSlopSquare;
    /**
     * Squared thresholds let distance checks skip a square root; span slop is twice the touch
     * slop.
     */
    private final float spanSlopSquare;

    /**
     * Baseline captured when the gesture began.
     */
    private float prevFocusX;
    private float prevFocusY;
    private float prevSpanX;
    private float prevSpanY;

    /**
     * Baseline of the last accepted update; moves only when the listener returns true from
     * onGestureUpdate.
     */
    private float focusX;
    private float focusY;
    private float spanX;
    private float spanY;

    /**
     * Raw values from the latest event, kept whether or not the listener accepts them.
     */
    private float curFocusX;
    private float curFocusY;
    private float curSpanX;
    private float curSpanY;

    private boolean inProgress;

    /**
     * Construct a gesture detector for scale/scroll/etc. gestures
     */
    public TwoFingerGestureDetector(Context context, Listener listener) {
        this.listener = listener;
        ViewConfiguration config = ViewConfiguration.get(context);
        int slop = config.getScaledTouchSlop();
        this.touchSlopSquare = slop*slop;
        this.spanSlopSquare = 2*slop * 2*slop;
    }

    /**
     * Pass motion events for the relevant view
     *
     * @param event The motion event.
     * @return always true
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        boolean isCancel = action == MotionEvent.ACTION_CANCEL;
        // A final up or a cancel ends any gesture; the listener hears of it only if one had begun.
        boolean endGesture = isCancel || action == MotionEvent.ACTION_UP;

        if (endGesture) {
            if (inProgress) {
                if (isCancel) {
                    listener.onGestureCancel(this);
                }
                else {
                    listener.onGestureEnd(this);
                }

                inProgress = false;
            }
            return true;
        }

        // exclude the pointer being lifted from the calculated position
        int pointers = event.getPointerCount();
        boolean isUp = action == MotionEvent.ACTION_POINTER_UP;
        int up = isUp ? event.getActionIndex() : -1;
        // On a pointer-up the lifting pointer is still reported, so it is left out of both sums
        // and the count.
        int count = isUp ? pointers - 1 : pointers;

        float focusX = 0;
        float focusY = 0;
        for (int i = 0; i < pointers; i++) {
            if (up != i) {
                focusX += event.getX(i);
                focusY += event.getY(i);
            }
        }
        focusX /= count;
        focusY /= count;

        float avgDX = 0;
        float avgDY = 0;

        for (int i = 0; i < pointers; i++) {
            if (up != i) {
                avgDX += Math.abs(event.getX(i) - focusX);
                avgDY += Math.abs(event.getY(i) - focusY);
            }
        }
        avgDX /= count;
        avgDY /= count;
        // Twice the mean absolute distance from the focus; a single pointer always gives 0.
        float spanX = avgDX * 2;
        float spanY = avgDY * 2;

        // Any change in pointer count rebases focus and span, so later deltas never include the
        // jump caused by adding or removing a finger.
        boolean resetGesture = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ||
                action == MotionEvent.ACTION_POINTER_UP;
        if (resetGesture) {
            // the second and subsequent touch event is considered the start of a new gesture that needs to be
            // tracked independently
            if (inProgress) {
                listener.onGestureEnd(this);
                inProgress = false;
            }

            this.focusX = focusX;
            this.focusY = focusY;
            this.spanX = spanX;
            this.spanY = spanY;
        }

        // always updated with the current focus and span
        curFocusX = focusX;
        curFocusY = focusY;
        curSpanX = spanX;
        curSpanY = spanY;

        if (!inProgress) {
            // one pointer can be jiggled without causing a 'start' of a gesture
            // but two pointers must exceed the touch slop, or move in two opposite directions
            float dx = focusX - this.focusX;
            float dy = focusY - this.focusY;

            float dsx = spanX - this.spanX;
            float dsy = spanY - this.spanY;

            // Needs at least two pointers, and either the focus moved past the touch slop or the
            // span changed past twice that slop.
            boolean start = pointers > 1 && (
                    (dx*dx + dy*dy) > touchSlopSquare ||
                    (dsx*dsx + dsy*dsy) > spanSlopSquare);

            if (start) {
                // The rebased baseline becomes the prev values reported for the whole gesture.
                prevFocusX = this.focusX;
                prevFocusY = this.focusY;
                prevSpanX = this.spanX;
                prevSpanY = this.spanY;

                // The listener may refuse, in which case start is tested again on the next event.
                this.inProgress = listener.onGestureBegin(this);
            }
        }

        // Only moves produce updates; the baseline advances just when the listener accepts, so
        // rejected moves keep accumulating from the old one.
        if (action == MotionEvent.ACTION_MOVE && inProgress) {
            if (listener.onGestureUpdate(this)) {
                this.focusX = focusX;
                this.focusY = focusY;
                this.spanX = spanX;
                this.spanY = spanY;
            }
        }

        return true;
    }

    public float getPrevFocusX() {
        return prevFocusX;
    }

    public float getPrevFocusY() {
        return prevFocusY;
    }

    public float getPrevSpanX() {
        return prevSpanX;
    }

    public float getPrevSpanY() {
        return prevSpanY;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getSpanX() {
        return spanX;
    }

    public float getSpanY() {
        return spanY;
    }

    public float getCurFocusX() {
        return curFocusX;
    }

    public float getCurFocusY() {
        return curFocusY;
    }

    public float getCurSpanX() {
        return curSpanX;
    }

    public float getCurSpanY() {
        return curSpanY;
    }

    /**
     * callbacks for two-finger gestures
     */
    public interface Listener {
        /**
         * @return true to track the gesture, false to ignore it
         */
        boolean onGestureBegin(TwoFingerGestureDetector detector);

        boolean onGestureUpdate(TwoFingerGestureDetector detector);

        void onGestureEnd(TwoFingerGestureDetector detector);

        void onGestureCancel(TwoFingerGestureDetector detector);
    }
}
