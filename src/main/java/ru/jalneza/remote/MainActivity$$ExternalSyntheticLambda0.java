package ru.jalneza.remote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Show listener of the profile add/edit dialog: hands the dialog, its name, address and backup
 * fields, whether the profile is new, the edited profile, the connection names, their spinner and
 * the "make it active" check to MainActivity.onProfileDialogShown when the dialog appears.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda0 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ JSONObject f$6;
    public final /* synthetic */ String[] f$7;
    public final /* synthetic */ Spinner f$8;
    public final /* synthetic */ CheckBox f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda0(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, boolean z, EditText editText3, JSONObject jSONObject, String[] strArr, Spinner spinner, CheckBox checkBox) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = z;
        this.f$5 = editText3;
        this.f$6 = jSONObject;
        this.f$7 = strArr;
        this.f$8 = spinner;
        this.f$9 = checkBox;
    }

    /**
     * Arguments keep constructor order, with the shown DialogInterface appended last.
     */
    public final void onShow(DialogInterface dialogInterface) {
        this.f$0.onProfileDialogShown(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, dialogInterface);
    }
}
