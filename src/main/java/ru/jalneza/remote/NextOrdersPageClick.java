package ru.jalneza.remote;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener passing its dialog, long and int, then the clicked view, to
 * openNextOrdersPage.
 */
public final class NextOrdersPageClick implements View.OnClickListener {
    public final NativeCrmActivity activity;
    public final Dialog dialog;
    public final long id;
    public final int page;

    public NextOrdersPageClick(NativeCrmActivity activity, Dialog dialog, long id, int page) {
        this.activity = activity;
        this.dialog = dialog;
        this.id = id;
        this.page = page;
    }

    public final void onClick(View view) {
        this.activity.openNextOrdersPage(this.dialog, this.id, this.page, view);
    }
}
