/*
 * Recognises a rightward swipe within one touch stream, keeping the start point and flags across
 * calls, so it must receive each event from ACTION_DOWN onward. handle returns 1 once when the
 * swipe is recognised, 2 for the rest of that gesture, and 0 otherwise.
 */
package ru.jalneza.remote;

import android.view.MotionEvent;

final class MenuSwipeGesture {
    private float x;
    private float y;
    private boolean tracking;
    private boolean consumed;

    int handle(int action, float touchX, float touchY, boolean menuOpenGesture, float density) {
        if (action == MotionEvent.ACTION_DOWN) {
            x = touchX;
            y = touchY;
            // Tracking starts only when the caller allows it and the touch begins at least 56dp
            // from the left edge.
            tracking = menuOpenGesture && x >= 56f * density;
            consumed = false;
        }
        if (consumed) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) consumed = false;
            return 2;
        }
        // A second finger abandons the swipe.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            tracking = false;
            return 0;
        }
        if (tracking && action == MotionEvent.ACTION_MOVE) {
            var dx = touchX - x;
            var dy = Math.abs(touchY - y);
            // At density 2 a move needs dx of at least 64px and more than 1.6 times dy, so dx 70
            // with dy 40 passes because 70 exceeds 64.
            if (dx >= 32f * density && dx > dy * 1.6f) {
                tracking = false;
                consumed = true;
                return 1;
            }
            // Since && binds tighter than ||, tracking stops on a mostly vertical move over 12dp
            // or on any leftward move over 12dp.
            if (dy > 12f * density && dy > Math.abs(dx) || dx < -12f * density) tracking = false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) tracking = false;
        return 0;
    }
}
