package ru.jalneza.remote;

import android.widget.EditText;
import android.widget.Spinner;

import java.time.LocalDate;

import org.json.JSONObject;

/**
 * Payload whose build() hands a LocalDate array, five text fields, two spinners and a sixth text
 * field to purchasePayload.
 */
public final /* synthetic */ class NativeCrmActivity$$ExternalSyntheticLambda8 implements NativeCrmActivity.Payload {
    public final /* synthetic */ NativeCrmActivity f$0;
    public final /* synthetic */ LocalDate[] f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ Spinner f$7;
    public final /* synthetic */ Spinner f$8;
    public final /* synthetic */ EditText f$9;

    public /* synthetic */ NativeCrmActivity$$ExternalSyntheticLambda8(NativeCrmActivity nativeCrmActivity, LocalDate[] localDateArr, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, Spinner spinner, Spinner spinner2, EditText editText6) {
        this.f$0 = nativeCrmActivity;
        this.f$1 = localDateArr;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = editText5;
        this.f$7 = spinner;
        this.f$8 = spinner2;
        this.f$9 = editText6;
    }

    /**
     * The callee gets the array itself, so it sees the dates stored as of this call, not as of
     * construction. Exceptions thrown there pass out of build() unchanged.
     */
    public final JSONObject build() throws Exception {
        return this.f$0.purchasePayload(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
