package ru.jalneza.remote;

/**
 * Runnable passing its two boolean and two int values, in constructor order, to
 * updateThreadStatus: the open thread's poll findings handed to the main thread.
 */
public final class ThreadStatusUpdate implements Runnable {
    public final MainActivity activity;
    public final boolean busy;
    public final int messages;
    public final boolean connected;
    public final int queued;

    public ThreadStatusUpdate(MainActivity activity, boolean busy, int messages, boolean connected, int queued) {
        this.activity = activity;
        this.busy = busy;
        this.messages = messages;
        this.connected = connected;
        this.queued = queued;
    }

    public final void run() {
        this.activity.updateThreadStatus(this.busy, this.messages, this.connected, this.queued);
    }
}
