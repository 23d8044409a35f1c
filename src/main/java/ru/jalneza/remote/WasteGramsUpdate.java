package ru.jalneza.remote;

import android.widget.EditText;
import android.widget.Spinner;

/**
 * Runnable forwarding a boolean array, a spinner and three text fields to
 * updateWasteGrams. The array is passed by reference, so writes
 * the callee makes to it are seen by other holders.
 */
public final class WasteGramsUpdate implements Runnable {
    public final NativeCrmActivity activity;
    public final boolean[] busy;
    public final Spinner unit;
    public final EditText baseQuantity;
    public final EditText waste;
    public final EditText wasteAmount;

    public WasteGramsUpdate(NativeCrmActivity activity, boolean[] busy, Spinner unit, EditText baseQuantity, EditText waste, EditText wasteAmount) {
        this.activity = activity;
        this.busy = busy;
        this.unit = unit;
        this.baseQuantity = baseQuantity;
        this.waste = waste;
        this.wasteAmount = wasteAmount;
    }

    public final void run() {
        this.activity.updateWasteGrams(this.busy, this.unit, this.baseQuantity, this.waste, this.wasteAmount);
    }
}
