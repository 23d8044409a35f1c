package ru.jalneza.remote;

/**
 * Runnable passing its two boolean and two int values, in constructor order, to
 * updateThreadStatus: the open thread's poll findings handed to the main thread.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda177 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda177(MainActivity mainActivity, boolean z, int i, boolean z2, int i2) {
        this.f$0 = mainActivity;
        this.f$1 = z;
        this.f$2 = i;
        this.f$3 = z2;
        this.f$4 = i2;
    }

    public final void run() {
        this.f$0.updateThreadStatus(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
