/*
 * Passes frames from a producer to one consumer and keeps only the newest. Offer overwrites any
 * unread frame and counts it as dropped. Take blocks until a frame is present or the slot closes,
 * and it returns null after close.
 */
package ru.jalneza.remote.screen;

/** A one-element conflating mailbox whose wait releases monitor while idle. */
public final class LatestFrameSlot {
    private OnsFrame pending;
    private long lastStamp;
    private long dropped;
    private boolean closed;

    public synchronized boolean offer(OnsFrame frame) {
        // Example: after a frame stamped 500, frames stamped 500 or 480 are refused and 520 is
        // accepted.
        if (closed || frame.capturedNs <= lastStamp) return false;
        lastStamp = frame.capturedNs;
        if (pending != null) dropped++;
        pending = frame;
        notifyAll();
        return true;
    }

    public synchronized OnsFrame take() throws InterruptedException {
        while (!closed && pending == null) wait();
        if (closed) return null;
        OnsFrame frame = pending;
        pending = null;
        return frame;
    }

    public synchronized void close() {
        closed = true;
        pending = null;
        notifyAll();
    }

    public synchronized long dropped() { return dropped; }
}
