/*
 * Scrolls a horizontal tab strip once after layout so that the selected child of the row is fully
 * in view, then removes itself.
 */
package ru.jalneza.remote;

import android.view.View;
import android.widget.LinearLayout;

public final class SiteNavReveal implements View.OnLayoutChangeListener {
    private final LinearLayout row;

    public SiteNavReveal(LinearLayout row) {
        this.row = row;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Scroll so the selected tab is visible, then stop listening
        for (int index = 0; index < row.getChildCount(); index++) {
            View child = row.getChildAt(index);
            if (child.isSelected()) {
                // Aligns the child's right edge with the view's right edge, e.g. child right 900
                // and width 400 give scroll x 500; a child already in view gives 0 through max.
                view.scrollTo(Math.max(child.getRight() - view.getWidth(), 0), 0);
                break;
            }
        }
        // Removed after the first layout even when no child is selected, so later layouts do not
        // scroll.
        view.removeOnLayoutChangeListener(this);
    }
}
