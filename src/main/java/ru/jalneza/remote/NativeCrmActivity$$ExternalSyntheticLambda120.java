package ru.jalneza.remote;

import android.widget.EditText;
import android.widget.Spinner;

/**
 * Same captures as the Lambda119 runnable, but the call goes to
 * updateWastePercent. The boolean array is shared by reference, not
 * copied.
 */
public final /* synthetic */ class NativeCrmActivity$$ExternalSyntheticLambda120 implements Runnable {
    public final /* synthetic */ NativeCrmActivity f$0;
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;

    public /* synthetic */ NativeCrmActivity$$ExternalSyntheticLambda120(NativeCrmActivity nativeCrmActivity, boolean[] zArr, Spinner spinner, EditText editText, EditText editText2, EditText editText3) {
        this.f$0 = nativeCrmActivity;
        this.f$1 = zArr;
        this.f$2 = spinner;
        this.f$3 = editText;
        this.f$4 = editText2;
        this.f$5 = editText3;
    }

    public final void run() {
        this.f$0.updateWastePercent(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
