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
public final class ProfileDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText name;
    public final EditText address;
    public final boolean isNew;
    public final EditText backup;
    public final JSONObject profile;
    public final String[] connections;
    public final Spinner connection;
    public final CheckBox makeActive;

    public ProfileDialogShowListener(MainActivity activity, AlertDialog dialog, EditText name, EditText address, boolean isNew, EditText backup, JSONObject profile, String[] connections, Spinner connection, CheckBox makeActive) {
        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.address = address;
        this.isNew = isNew;
        this.backup = backup;
        this.profile = profile;
        this.connections = connections;
        this.connection = connection;
        this.makeActive = makeActive;
    }

    /**
     * Arguments keep constructor order, with the shown DialogInterface appended last.
     */
    public final void onShow(DialogInterface dialogInterface) {
        this.activity.onProfileDialogShown(this.dialog, this.name, this.address, this.isNew, this.backup, this.profile, this.connections, this.connection, this.makeActive, dialogInterface);
    }
}
