package ru.jalneza.remote;

import android.widget.EditText;
import android.widget.Spinner;

/**
 * Runnable forwarding a boolean array, a spinner and three text fields to
 * updateWasteGrams. The array is passed by reference, so writes
 * the callee makes to it are seen by other holders.
 */
public final /* synthetic */ class NativeCrmActivity$$ExternalSyntheticLambda119 implements Runnable {
    public final /* synthetic */ NativeCrmActivity f$0;
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;

    public /* synthetic */ NativeCrmActivity$$ExternalSyntheticLambda119(NativeCrmActivity nativeCrmActivity, boolean[] zArr, Spinner spinner, EditText editText, EditText editText2, EditText editText3) {
        this.f$0 = nativeCrmActivity;
        this.f$1 = zArr;
        this.f$2 = spinner;
        this.f$3 = editText;
        this.f$4 = editText2;
        this.f$5 = editText3;
    }

    public final void run() {
        this.f$0.updateWasteGrams(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
