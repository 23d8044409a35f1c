/*
 * Static helpers for short view animations: a fade-and-rise entrance, a brief fade-in pulse on
 * update, and a staggered entrance for a container's children. Each cancels the view's running
 * animation first. When system animators are disabled, each jumps straight to the final state.
 */
package ru.jalneza.remote;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

final class UiMotion {
    private static final DecelerateInterpolator EASE_OUT =
            new DecelerateInterpolator(1.6f);

    private UiMotion() {}

    /**
     * The view starts fully transparent and 8 dp lower, then eases up into place after the given
     * delay.
     */
    static void reveal(View view, long delay, long duration) {
        if (view == null) return;
        view.animate().cancel();
        if (!ValueAnimator.areAnimatorsEnabled()) {
            view.setAlpha(1f);
            view.setTranslationY(0f);
            return;
        }
        view.setAlpha(0f);
        view.setTranslationY(view.getResources().getDisplayMetrics().density * 8f);
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(delay)
                .setDuration(duration)
                .setInterpolator(EASE_OUT)
                .start();
    }

    /**
     * Translation is reset first, so a reveal cancelled midway does not leave the view offset. The
     * view then fades from 0.82 to full opacity over 140 ms.
     */
    static void update(View view) {
        if (view == null) return;
        view.animate().cancel();
        view.setTranslationY(0f);
        if (!ValueAnimator.areAnimatorsEnabled()) {
            view.setAlpha(1f);
            return;
        }
        view.setAlpha(0.82f);
        view.animate()
                .alpha(1f)
                .setStartDelay(0)
                .setDuration(140)
                .setInterpolator(EASE_OUT)
                .start();
    }

    /**
     * Only visible children are counted and staggered 18 ms apart. The third visible child starts
     * after 36 ms, and children past maxItems are left as they are.
     */
    static void revealChildren(ViewGroup parent, int maxItems) {
        if (parent == null) return;
        int visible = 0;
        for (int i = 0; i < parent.getChildCount() && visible < maxItems; i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            reveal(child, visible * 18L, 170);
            visible++;
        }
    }
}
