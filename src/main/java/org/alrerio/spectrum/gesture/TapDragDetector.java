package org.alrerio.spectrum.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detector for one-finger tap and drag gestures.  Drag positions are reported relative to the focus at which the
 * drag was last accepted, instead of incrementally.
 */
public class TapDragDetector {
    private final Listener listener;

    private final int tapTimeout;
    /**
     * Stored squared so the drag test avoids a square root.
     */
    private final int touchSlopSquare;

    /**
     * Focus at drag start or at the tap; focusX/focusY is the last accepted drag position,
     * currentX/currentY the latest raw one.
     */
    private float prevX;
    private float prevY;
    private float focusX;
    private float focusY;
    private float currentX;
    private float currentY;

    private boolean tapping;
    private boolean dragging;

    /**
     * Construct a gesture detector for simple one-finger drag or tap gestures
     */
    public TapDragDetector(Context context, Listener listener) {
        this.listener = listener;
        ViewConfiguration config = ViewConfiguration.get(context);
        int slop = config.getScaledTouchSlop();
        tapTimeout = ViewConfiguration.getTapTimeout();
        this.touchSlopSquare = slop * slop;
    }

    /**
     * Pass motion events for the relevant view
     *
     * @param event The motion event.
     * @return always true
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int pointers = event.getPointerCount();

        boolean isCancel = action == MotionEvent.ACTION_CANCEL;
        boolean endGesture = isCancel || action == MotionEvent.ACTION_UP;
        if (endGesture) {
            if (tapping) {
                // A tap counts only when released without cancel within the tap timeout and before
                // any drag or second pointer cleared tapping.
                if (!isCancel && (event.getEventTime() - event.getDownTime()) < tapTimeout) {
                    prevX = focusX;
                    prevY = focusY;
                    listener.onTap(this);
                }

                tapping = false;
            }

            if (dragging) {
                if (isCancel) {
                    listener.onDragCancel(this);
                }
                else {
                    listener.onDragEnd(this);
                }

                dragging = false;
            }
            return true;
        }

        boolean isUp = action == MotionEvent.ACTION_POINTER_UP;

        int up = isUp ? event.getActionIndex() : -1;
        // The lifting pointer is still in the event, so it is left out of the average.
        int count = isUp ? pointers - 1 : pointers;

        float focusX = 0;
        float focusY = 0;
        for (int i = 0; i < pointers; i++) {
            // always exclude the pointer that's being lifted
            if (up != i) {
                focusX += event.getX(i);
                focusY += event.getY(i);
            }
        }
        focusX /= count;
        focusY /= count;

        boolean resetGesture = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ||
                action == MotionEvent.ACTION_POINTER_UP;
        if (resetGesture) {
            // Once a second finger appears, a drag already under way is dropped silently, with no
            // end or cancel callback.
            if (pointers > 1) {
                // an additional pointer invalidates a tap or drag
                this.tapping = false;
                this.dragging = false;
            }

            if (action == MotionEvent.ACTION_DOWN) {
                this.tapping = true;

                // Cannot be true after the block above when more than one pointer is present; this
                // only matters for a new single-pointer down.
                if (dragging) {
                    // if we're dragging and we see a new down, then end the drag, a new gesture is starting
                    listener.onDragEnd(this);
                    dragging = false;
                }
            }

            this.focusX = focusX;
            this.focusY = focusY;
        }

        currentX = focusX;
        currentY = focusY;

        if (!dragging) {
            float dx = focusX - this.focusX;
            float dy = focusY - this.focusY;

            // Drags start only with exactly one pointer moved past the slop, and starting one
            // rules out a tap.
            boolean start = pointers == 1 && (dx*dx + dy*dy > touchSlopSquare);

            if (start) {
                tapping = false;
                prevX = this.focusX;
                prevY = this.focusY;
                // A refusing listener leaves dragging false, so start is tested again on later
                // events.
                dragging = listener.onDragStart(this);
            }
        }

        if (action == MotionEvent.ACTION_MOVE && dragging) {
            // The baseline advances only on accepted drags, so positions stay relative to the last
            // accepted focus.
            if (listener.onDrag(this)) {
                this.focusX = focusX;
                this.focusY = focusY;
            }
        }

        return true;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getCurrentX() {
        return currentX;
    }

    /**
     * callbacks for tap and drag gestures
     */
    public interface Listener {
        void onTap(TapDragDetector detector);

        boolean onDragStart(TapDragDetector detector);

        boolean onDrag(TapDragDetector detector);

        void onDragEnd(TapDragDetector detector);

        void onDragCancel(TapDragDetector detector);
    }
}
