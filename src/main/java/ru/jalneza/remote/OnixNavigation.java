/*
 * Shows a menu panel as a dimmed, left-anchored dialog with slide-in and slide-out animations, and
 * routes swipe gestures that open and close it. showLeft and close animate the same panel. close
 * marks a Panel as closing so it swallows touches until dismissal. EdgeSwipe decides at each press
 * whether an opening swipe may start, and Panel takes over leftward drags on itself.
 */
package ru.jalneza.remote;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Collections;

final class OnixNavigation {
    private OnixNavigation() {
    }

    static int dp(View view, float value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    /**
     * Walks down from origin along the topmost visible child under the screen point. It returns
     * true if any view on that path is a text field, horizontal scroller or seek bar, or can
     * scroll horizontally. Children are scanned last to first so a later, overlapping child wins,
     * and only the first hit is followed.
     */
    private static boolean ownsHorizontalGesture(View origin, float rawX, float rawY) {
        if (origin.getVisibility() != View.VISIBLE) return false;
        Rect bounds = new Rect();
        if (!origin.getGlobalVisibleRect(bounds) || !bounds.contains((int) rawX, (int) rawY)) return false;
        if (origin instanceof EditText || origin instanceof HorizontalScrollView || origin instanceof SeekBar
                || origin.canScrollHorizontally(-1) || origin.canScrollHorizontally(1)) return true;
        if (!(origin instanceof ViewGroup)) return false;

        ViewGroup group = (ViewGroup) origin;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child.getGlobalVisibleRect(bounds)
                    && bounds.contains((int) rawX, (int) rawY)) {
                return ownsHorizontalGesture(child, rawX, rawY);
            }
        }
        return false;
    }

    /** Clears any system gesture exclusion rects on the view. */
    static void edgeRegion(View decor, boolean active) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            decor.setSystemGestureExclusionRects(Collections.emptyList());
        }
    }

    static void showLeft(Activity a, Dialog dialog, View panel) {
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window win = dialog.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int screenWidth = a.getResources().getDisplayMetrics().widthPixels;
            // Width is the smaller of 360 dp and 88% of the screen: a 1080 px screen at density 3
            // gives min(1080, 950) = 950 px.
            win.setLayout(Math.min(dp(panel, 360), Math.round(screenWidth * .88f)), ViewGroup.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams params = win.getAttributes();
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.dimAmount = .55f;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            win.setAttributes(params);
        }
        panel.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> edgeRegion(v, true));
        // Posted so it runs once the panel has a width. The panel is moved one width to the left,
        // then slides to 0 at full alpha over 210 ms; the isShowing check skips this if the dialog
        // is already gone.
        panel.post(() -> {
            if (!dialog.isShowing()) return;
            panel.setTranslationX(-panel.getWidth());
            panel.animate().translationX(0).alpha(1).setDuration(210).start();
        });
    }

    static void close(Dialog dialog, View panel) {
        if (!dialog.isShowing()) return;
        panel.animate().cancel();
        // From here the panel takes no touch, so nothing cancels the slide and its dismiss.
        if (panel instanceof Panel) ((Panel) panel).closing = true;
        // Slides left by at least 260 dp, so even a panel of width 0 leaves the screen, then
        // dismisses the dialog when the 170 ms animation ends.
        panel.animate().translationX(-Math.max(panel.getWidth(), dp(panel, 260)))
                .setDuration(170).withEndAction(dialog::dismiss).start();
    }

    /**
     * Eligibility is fixed at ACTION_DOWN, from whether the menu is closed and whether the touched
     * view owns horizontal gestures, and is held for the rest of that touch stream.
     */
    static final class EdgeSwipe {
        private final MenuSwipeGesture gesture = new MenuSwipeGesture();
        private boolean eligible;

        int handle(View origin, MotionEvent event, boolean closed, float region) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                eligible = closed && !ownsHorizontalGesture(origin, event.getRawX(), event.getRawY());
            }
            return gesture.handle(event.getActionMasked(), event.getX(), event.getY(), eligible, region);
        }
    }

    /** Drawer-style interaction: a leftward swipe closes the menu even over its own children. */
    static final class Panel extends LinearLayout {
        private final Runnable close;
        private float downX, downY;
        private boolean candidate, dragging, closing;

        Panel(Activity a, Runnable close) {
            super(a);
            this.close = close;
            setOrientation(VERTICAL);
            setClickable(true);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent e) {
            if (closing) return true;
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = e.getRawX();
                downY = e.getRawY();
                candidate = true;
                dragging = false;
                animate().cancel();
            }
            // A second finger ends candidacy, and an active drag springs back to 0.
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                candidate = false;
                if (dragging) {
                    dragging = false;
                    animate().translationX(0).setDuration(150).start();
                    return true;
                }
            }
            if (candidate && action == MotionEvent.ACTION_MOVE && !dragging) {
                float dx = e.getRawX() - downX;
                float vertical = Math.abs(e.getRawY() - downY);
                // A drag starts after 20 dp of leftward travel that exceeds 1.6 times the vertical
                // travel, e.g. 40 px left with 20 px vertical qualifies, since 40 > 32. Children
                // then get an ACTION_CANCEL copy, which drops their pressed state and pending
                // click.
                if (dx < -dp(this, 20) && -dx > vertical * 1.6f) {
                    dragging = true;
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                } else if (vertical > dp(this, 12) && vertical > Math.abs(dx)) {
                    candidate = false;
                }
            }

            if (dragging) {
                if (action == MotionEvent.ACTION_MOVE) {
                    // Clamped between minus one width and 0, so the panel never moves right of its
                    // resting place.
                    setTranslationX(Math.max(-getWidth(), Math.min(0, e.getRawX() - downX)));
                    return true;
                }
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return true;
                // Closes only on a lift past the smaller of 80 dp and a quarter of the width, e.g.
                // min(240, 225) = 225 px for a 900 px panel at density 3; a cancel springs back.
                boolean shouldClose = action == MotionEvent.ACTION_UP
                        && -getTranslationX() >= Math.min(dp(this, 80), getWidth() * .25f);
                dragging = false;
                candidate = false;
                if (shouldClose) close.run();
                else animate().translationX(0).setDuration(160).start();
                return true;
            }

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) candidate = false;
            return super.dispatchTouchEvent(e);
        }
    }
}
