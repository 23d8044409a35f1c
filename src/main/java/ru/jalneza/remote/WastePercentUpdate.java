package ru.jalneza.remote;

import android.widget.EditText;
import android.widget.Spinner;

/**
 * Same captures as the WasteGramsUpdate runnable, but the call goes to
 * updateWastePercent. The boolean array is shared by reference, not
 * copied.
 */
public final class WastePercentUpdate implements Runnable {
    public final NativeCrmActivity activity;
    public final boolean[] busy;
    public final Spinner unit;
    public final EditText baseQuantity;
    public final EditText wasteAmount;
    public final EditText waste;

    public WastePercentUpdate(NativeCrmActivity activity, boolean[] busy, Spinner unit, EditText baseQuantity, EditText wasteAmount, EditText waste) {
        this.activity = activity;
        this.busy = busy;
        this.unit = unit;
        this.baseQuantity = baseQuantity;
        this.wasteAmount = wasteAmount;
        this.waste = waste;
    }

    public final void run() {
        this.activity.updateWastePercent(this.busy, this.unit, this.baseQuantity, this.wasteAmount, this.waste);
    }
}
