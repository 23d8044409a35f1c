/*
 * Defers building a purchase record: it keeps the activity's form controls and date holder, and
 * only when build() is called does it pass them to NativeCrmActivity.purchasePayload, so the JSON
 * reflects the form as it stands at that moment.
 */
package ru.jalneza.remote;

import android.widget.EditText;
import android.widget.Spinner;

import java.time.LocalDate;

import org.json.JSONObject;

/**
 * Payload whose build() hands a LocalDate array, five text fields, two spinners and a sixth text
 * field to purchasePayload.
 */
public final class PurchasePayload implements NativeCrmActivity.Payload {
    public final NativeCrmActivity activity;
    /**
     * The array itself is kept, not a copy, so a date written into it after construction is what
     * build() passes on.
     */
    public final LocalDate[] selectedDate;
    public final EditText time;
    public final EditText supplier;
    public final EditText item;
    public final EditText quantity;
    public final EditText price;
    public final Spinner unit;
    public final Spinner category;
    public final EditText note;

    public PurchasePayload(NativeCrmActivity activity, LocalDate[] selectedDate, EditText time, EditText supplier, EditText item, EditText quantity, EditText price, Spinner unit, Spinner category, EditText note) {
        this.activity = activity;
        this.selectedDate = selectedDate;
        this.time = time;
        this.supplier = supplier;
        this.item = item;
        this.quantity = quantity;
        this.price = price;
        this.unit = unit;
        this.category = category;
        this.note = note;
    }

    /**
     * Any exception from purchasePayload reaches the caller unchanged.
     */
    public final JSONObject build() throws Exception {
        return this.activity.purchasePayload(this.selectedDate, this.time, this.supplier, this.item, this.quantity, this.price, this.unit, this.category, this.note);
    }
}
