/*
 * Runs input commands one at a time through a Sender on a daemon worker thread, in the order offer
 * accepts them, with the queue bounded by limit. Every flag and the queue are guarded by the
 * object's monitor. Offer and disable wake the worker with notifyAll, and the worker waits until
 * it has a command to run or a release to send. A dequeued mouse_down sets held until a confirmed
 * mouse_up or release, and disabling while held triggers one sender.release() attempt. A failed
 * send, a stale command or a full queue for a non-move command disables the engine and clears the
 * queue.
 */
package ru.jalneza.remote.input;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** Ordered, bounded side-effect executor with stale-command handling. */
public final class InputEngine implements AutoCloseable {
    public enum Result { ACCEPTED, COALESCED, FULL, DISABLED }
    public interface Sender { void send(String json) throws Exception; void release() throws Exception; }

    private static final List<String> ACTIONS = Arrays.asList("click", "mouse_move", "mouse_down", "mouse_up",
        "mouse_double", "key_combo", "text", "key", "scroll", "shortcut", "copy", "paste");

    private final Sender sender;
    private final Consumer<String> fault;
    private final int limit;
    private final ArrayDeque<Item> queue = new ArrayDeque<>();
    private final Thread worker;
    /**
     * Commands are accepted and run only while true; cleared by disable, by overflow of a non-move
     * command and by any failed send.
     */
    private boolean enabled;
    private boolean closed;
    /**
     * True while the worker runs the sender outside the monitor.
     */
    private boolean busy;
    /**
     * Set when a mouse_down is dequeued, before it is sent, so a press whose send failed still
     * counts as possibly latched.
     */
    private boolean held;
    /**
     * Limits the automatic release to one attempt per held press; reset by the next mouse_down or
     * a confirmed release.
     */
    private boolean releaseAttempted;

    public InputEngine(Sender sender, Consumer<String> fault, int limit) {
        if (limit < 2 || limit > 64) throw new IllegalArgumentException();
        this.sender = Objects.requireNonNull(sender);
        this.fault = Objects.requireNonNull(fault);
        this.limit = limit;
        worker = new Thread(this::run, "ONIX-input-engine");
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized boolean enable() {
        if (closed) return false;
        if (enabled) return true;
        // If the single release attempt failed, held stays true and enable keeps returning false.
        if (busy || held) return false;
        enabled = true;
        return true;
    }

    public synchronized Result offer(String action, String json) {
        // Checked before validation, so a disabled engine returns DISABLED even for an unknown
        // action or null arguments.
        if (closed || !enabled) return Result.DISABLED;
        Objects.requireNonNull(action); Objects.requireNonNull(json);
        if (!ACTIONS.contains(action)) throw new IllegalArgumentException("action");
        if (json.length() > 32 * 1024) throw new IllegalArgumentException("command size");

        Item item = new Item(action, json);
        // A move arriving behind a queued move replaces it, so the replacement carries a fresh
        // creation time. For example, [click, move(0.1)] plus move(0.2) becomes [click,
        // move(0.2)].
        if (item.move() && !queue.isEmpty() && queue.peekLast().move()) {
            queue.removeLast();
            queue.addLast(item);
            notifyAll();
            return Result.COALESCED;
        }
        // A move is simply dropped when the queue is full. Any other command disables the engine
        // and clears the queue, so the caller must enable again.
        if (queue.size() >= limit) {
            if (item.move()) return Result.FULL;
            enabled = false;
            queue.clear();
            notifyAll();
            return Result.FULL;
        }
        queue.addLast(item);
        notifyAll();
        return Result.ACCEPTED;
    }

    public synchronized void disable() {
        enabled = false;
        queue.clear();
        notifyAll();
    }

    public synchronized boolean isBusy() { return busy; }
    public synchronized int queued() { return queue.size(); }

    private void run() {
        try {
            while (true) {
                Item item;
                boolean ok;
                synchronized (this) {
                    // Waits until a release is due (disabled, held and not yet attempted), or the
                    // engine is enabled with a queued command, or the engine is closed.
                    while ((enabled || !held || releaseAttempted) && (!enabled || queue.isEmpty()) && !closed) {
                        wait();
                    }
                    // A pending button release is attempted even when closing.
                    if (!enabled && held && !releaseAttempted) {
                        // Marked before sending, so a failed release is not retried on the next
                        // pass.
                        releaseAttempted = true;
                        item = null;
                    } else {
                        // Reached on close only once no release is due, because the release branch
                        // takes priority.
                        if (closed) return;
                        // The queue is non-empty here: with no release due and not closed, the
                        // wait ends only when the engine is enabled with a queued command.
                        item = queue.removeFirst();
                        if ("mouse_down".equals(item.action)) {
                            held = true;
                            releaseAttempted = false;
                        }
                    }
                    // While busy, enable refuses, because the sender is running outside the lock.
                    busy = true;
                }

                ok = false;
                try {
                    if (item == null) sender.release();
                    else {
                        // A command older than two seconds since it was offered counts as a
                        // failure and disables the engine.
                        if (System.nanoTime() - item.created > 2_000_000_000L) throw new IllegalStateException("stale command");
                        sender.send(item.json);
                    }
                    ok = true;
                } catch (Exception ignored) {
                    ok = false;
                }

                synchronized (this) {
                    // Only a confirmed release or mouse_up clears held; a failed one leaves it
                    // set.
                    if (ok && (item == null || "mouse_up".equals(item.action))) {
                        held = false;
                        releaseAttempted = false;
                    }
                    if (!ok) {
                        enabled = false;
                        queue.clear();
                    }
                    busy = false;
                    notifyAll();
                }
                if (!ok) {
                    // The fault callback runs outside the monitor, and its exceptions are
                    // swallowed so the worker loop continues.
                    try { fault.accept(item == null ? "release_unconfirmed" : "input_unconfirmed"); }
                    catch (RuntimeException ignored) {}
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            // On interrupt the engine marks itself closed and disabled, and drops the queue.
            synchronized (this) { enabled = false; closed = true; busy = false; queue.clear(); notifyAll(); }
        }
    }

    /** True once a button press may have left a remote button latched. */
    public synchronized boolean mayHoldButton() { return held; }

    /**
     * The worker may still make its one pending release attempt before it exits; awaitStopped
     * waits for that.
     */
    @Override public synchronized void close() { closed = true; disable(); }
    public boolean awaitStopped(long milliseconds) throws InterruptedException {
        // join(0) waits without a time limit; the result is true once the worker has exited.
        worker.join(milliseconds);
        return !worker.isAlive();
    }

    private static final class Item {
        /**
         * The creation time comes from nanoTime and is compared against it for the staleness
         * check.
         */
        final String action, json; final long created = System.nanoTime();
        Item(String action, String json) { this.action = action; this.json = json; }
        boolean move() { return "mouse_move".equals(action); }
    }
}
