/*
 * Keeps one screen connection alive by running a 250 ms tick on the UI handler that starts an
 * attempt, watches it and replaces it when it fails. Each Attempt pairs an OnsSocket with its own
 * AndroidScreenDecoder, and their callbacks compare against current so that a retired attempt's
 * packets and frames are ignored. An attempt is retired when its socket ends, when it fails to
 * start, or when no frame arrives for more than 5.5 s. Backoff then delays the next connect.
 * Current and ended are volatile because socket callback threads read them.
 */
package ru.jalneza.remote.screen;

import android.os.Handler;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.framing.CloseFrame;

/** Owns one WebSocket plus its private decoder and every reconnection timer. */
public final class ConnectionManager implements Closeable {
    public interface Session { String base(); String cookie(); }
    public interface Listener extends AndroidScreenDecoder.Listener { void state(String state); }

    private static final class Attempt {
        OnsSocket socket;
        AndroidScreenDecoder decoder;
        final long started = SystemClock.elapsedRealtime();
        /**
         * Elapsed-realtime of the last delivered frame, 0 until the first one; while it is 0, tick
         * measures from started instead.
         */
        final AtomicLong last = new AtomicLong();
        volatile boolean ended;
    }

    private final Handler ui;
    private final Session session;
    private final Listener listener;
    private final Runnable ticker = this::tick;
    private volatile Attempt current;
    private boolean running;
    /**
     * Consecutive failed attempts, capped at 5 and reset when any frame is delivered.
     */
    private int failures;
    private long retryAt;

    public ConnectionManager(Handler ui, Session session, Listener listener) {
        this.ui = ui;
        this.session = session;
        this.listener = listener;
    }

    public void start() {
        if (running) return;
        running = true;
        failures = 0;
        retryAt = 0;
        tick();
    }

    private void tick() {
        if (!running) return;
        long now = SystemClock.elapsedRealtime();
        Attempt attempt = current;
        if (attempt != null) {
            long lastFrame = attempt.last.get();
            // Example: an attempt started at 10 000 ms with no frames is retired once now passes
            // 15 500; after a frame at 20 000 the limit moves to 25 500.
            if (attempt.ended || now - (lastFrame == 0 ? attempt.started : lastFrame) > 5_500) {
                retire();
                backoff(now);
                listener.state("reconnecting");
            }
        }
        if (current == null && now >= retryAt) connect(now);
        // Reposted on every tick while running; close removes the pending one.
        ui.postDelayed(ticker, 250);
    }

    private void backoff(long now) {
        failures = Math.min(5, failures + 1);
        // Failures 1 to 5 give delays of 500, 1000, 2000, 4000 and 4000 ms (250 << 5 = 8000 is
        // capped at 4000).
        retryAt = now + Math.min(4_000L, 250L << failures);
    }

    private void connect(long now) {
        Attempt attempt = new Attempt();
        // Set before the decoder and socket exist, so the callbacks built below can compare
        // against it.
        current = attempt;
        listener.state("connecting");
        try {
            attempt.decoder = new AndroidScreenDecoder(ui, (bitmap, metadata) -> {
                // A frame from a stale or ended attempt is recycled here because the listener
                // never receives it.
                if (current != attempt || !running || attempt.ended) { bitmap.recycle(); return; }
                // The first frame of an attempt reports live; later frames only refresh the
                // watchdog time.
                if (attempt.last.getAndSet(SystemClock.elapsedRealtime()) == 0) listener.state("live");
                failures = 0;
                listener.frame(bitmap, metadata);
            });
            attempt.socket = new OnsSocket(session.base(), session.cookie(), new OnsSocket.Sink() {
                @Override public void opened() {
                    // A socket that opens after its attempt was retired is closed at once.
                    if (current != attempt || attempt.ended) attempt.socket.closeConnection(CloseFrame.NORMAL, "Retired");
                }
                @Override public void packet(byte[] data) {
                    // Runs on the socket's thread; accept parses there and keeps only the newest
                    // frame.
                    if (current == attempt && !attempt.ended) attempt.decoder.accept(data);
                }
                @Override public void ended(int code) {
                    // Set directly on the socket thread so tick sees it even if the posted task is
                    // delayed; the posted task acts only while this attempt is still current.
                    attempt.ended = true;
                    ui.post(() -> {
                        if (current == attempt && running) {
                            retire();
                            backoff(SystemClock.elapsedRealtime());
                            listener.state("reconnecting");
                        }
                    });
                }
            });
            attempt.socket.connect();
        } catch (RuntimeException error) {
            retire();
            backoff(now);
            listener.state("reconnecting");
        }
    }

    private void retire() {
        Attempt attempt = current;
        // Cleared first, so any in-flight callback for this attempt starts ignoring its data.
        current = null;
        if (attempt == null) return;
        attempt.ended = true;
        if (attempt.decoder != null) attempt.decoder.close();
        if (attempt.socket != null) {
            OnsSocket socket = attempt.socket;
            // Closing runs on its own thread, so the calling thread does not wait for the network
            // close.
            new Thread(() -> {
                // The raw socket is closed first, then a WebSocket close is requested; errors from
                // either are ignored.
                try { if (socket.getSocket() != null) socket.getSocket().close(); }
                catch (IOException | RuntimeException ignored) {}
                try { socket.closeConnection(CloseFrame.NORMAL, "Screen closed"); }
                catch (RuntimeException ignored) {}
            }, "ONIX-screen-close").start();
        }
    }

    @Override public void close() {
        // Stops tick from doing work and from reposting itself.
        running = false;
        ui.removeCallbacks(ticker);
        retire();
    }
}
