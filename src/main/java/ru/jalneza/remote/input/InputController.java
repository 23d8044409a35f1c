/*
 * Bridges JSON input commands from the UI to a background InputEngine with a 16-command queue, and
 * reports engine faults back on the UI handler. Both offer and move hand commands to the engine. A
 * rejected or malformed command disables the engine and reports a fault. After close, offer
 * ignores new commands and pending fault callbacks are not delivered.
 */
package ru.jalneza.remote.input;

import android.os.Handler;

import org.json.JSONObject;

public final class InputController implements AutoCloseable {
    public interface FaultListener { void inputFault(String reason); }

    private final Handler ui;
    private final FaultListener faultListener;
    private final InputEngine engine;
    private volatile boolean closed;

    public InputController(InputEngine.Sender sender, Handler ui, FaultListener faultListener) {
        this.ui = ui;
        this.faultListener = faultListener;
        // The engine calls fault from its own worker thread, so fault moves the report onto the UI
        // handler before the listener sees it.
        engine = new InputEngine(sender, this::fault, 16);
    }

    private void fault(String reason) {
        // Closed is checked when the posted task runs, so a fault queued just before close is
        // dropped.
        ui.post(() -> { if (!closed) faultListener.inputFault(reason); });
    }

    /**
     * Also fails while the engine is busy or a button press may still be held; see
     * InputEngine.enable.
     */
    public boolean enable() { return !closed && engine.enable(); }
    public void disable() { engine.disable(); }

    public void offer(JSONObject payload) {
        if (closed) return;
        String action = payload.optString("action", "");
        InputEngine.Result result;
        try {
            // The engine throws IllegalArgumentException for an action outside its list or JSON
            // longer than 32 KiB.
            result = engine.offer(action, payload.toString());
        } catch (RuntimeException error) {
            // Disabling also empties the queue, so no command accepted earlier runs after the
            // rejected one, and enable must be called again.
            engine.disable();
            fault("invalid_input");
            return;
        }

        // A dropped click or key release is an explicit operator-visible fault.
        // A dropped transient pointer coordinate is superseded by the next move.
        if (result == InputEngine.Result.FULL && !"mouse_move".equals(action)) fault("queue_full");
    }

    public void move(double x, double y) {
        // NaN and infinite coordinates are dropped silently rather than clamped.
        if (!Double.isFinite(x) || !Double.isFinite(y)) return;
        try {
            JSONObject move = new JSONObject();
            move.put("action", "mouse_move");
            // Clamped into 0..1, for example x = 1.3 is sent as 1.0 and x = -0.2 as 0.0.
            move.put("x", Math.max(0, Math.min(1, x)));
            move.put("y", Math.max(0, Math.min(1, y)));
            offer(move);
        } catch (Exception error) {
            engine.disable();
            fault("invalid_input");
        }
    }

    @Override public void close() {
        closed = true;
        engine.close();
    }
}
