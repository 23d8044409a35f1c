package ru.jalneza.remote;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener passing its dialog, long and int, then the clicked view, to
 * openPreviousOrdersPage.
 */
public final /* synthetic */ class NativeCrmActivity$$ExternalSyntheticLambda68 implements View.OnClickListener {
    public final /* synthetic */ NativeCrmActivity f$0;
    public final /* synthetic */ Dialog f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ int f$3;

    public /* synthetic */ NativeCrmActivity$$ExternalSyntheticLambda68(NativeCrmActivity nativeCrmActivity, Dialog dialog, long j, int i) {
        this.f$0 = nativeCrmActivity;
        this.f$1 = dialog;
        this.f$2 = j;
        this.f$3 = i;
    }

    public final void onClick(View view) {
        this.f$0.openPreviousOrdersPage(this.f$1, this.f$2, this.f$3, view);
    }
}
