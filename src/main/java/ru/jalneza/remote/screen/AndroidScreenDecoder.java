/*
 * Parses packets into OnsFrame on the caller's thread, keeps only the newest frame in a
 * LatestFrameSlot, decodes it to a Bitmap on its own worker, and hands the Bitmap to the listener
 * on the Handler's thread. Only one deliver task is queued at a time. A newer decoded bitmap
 * replaces and recycles an undelivered one. Bitmaps this class still holds are recycled on close
 * or when they cannot be delivered.
 */
package ru.jalneza.remote.screen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.Closeable;

/** Bounded ONS2 validation, bitmap decode, UI handoff, and decoded-memory ownership. */
public final class AndroidScreenDecoder implements Closeable {
    public interface Listener { void frame(Bitmap bitmap, OnsFrame metadata); }

    private final Handler handler;
    private final Listener listener;
    private final LatestFrameSlot slot = new LatestFrameSlot();
    private final Thread worker;
    /**
     * The newest decoded bitmap not yet delivered, paired with info; guarded by this object's
     * monitor.
     */
    private Bitmap ready;
    private OnsFrame info;
    /**
     * True while a deliver task is queued, so a burst of decodes posts only once.
     */
    private boolean posted;
    private boolean closed;
    /**
     * Counts packets rejected by parse plus frames whose decode failed or whose size disagreed
     * with the header.
     */
    private long bad;

    public AndroidScreenDecoder(Handler handler, Listener listener) {
        this.handler = handler;
        this.listener = listener;
        worker = new Thread(this::loop, "ONIX-screen-decoder");
        worker.start();
    }

    public boolean accept(byte[] packet) {
        // Returns false for a malformed packet, or when the slot refuses a frame that is not newer
        // or arrives after close.
        try { return slot.offer(OnsFrame.parse(packet)); }
        catch (IllegalArgumentException error) { synchronized (this) { bad++; } return false; }
    }

    private Bitmap decode(OnsFrame frame) {
        byte[] jpeg = frame.jpeg();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only pass reads the JPEG size without allocating pixels. For example, a header
        // claiming 1920x1080 over a 1280x720 image is rejected before the full decode.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        if (bounds.outWidth != frame.width || bounds.outHeight != frame.height) return null;
        bounds.inJustDecodeBounds = false;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        // The size is checked again after the real decode; a mismatched bitmap is recycled here,
        // since nothing else holds it.
        if (bitmap == null || bitmap.getWidth() != frame.width || bitmap.getHeight() != frame.height) {
            if (bitmap != null) bitmap.recycle();
            return null;
        }
        return bitmap;
    }

    private void loop() {
        try {
            while (true) {
                OnsFrame frame = slot.take();
                // Null means the slot was closed.
                if (frame == null) return;
                Bitmap decoded = decode(frame);
                if (decoded == null) { synchronized (this) { bad++; } continue; }
                synchronized (this) {
                    // After close, a finished decode has no taker, so it is recycled and the
                    // worker ends.
                    if (closed) { decoded.recycle(); return; }
                    // An undelivered bitmap is recycled when replaced; only the newest is handed
                    // over.
                    if (ready != null) ready.recycle();
                    ready = decoded;
                    info = frame;
                    if (!posted) {
                        posted = true;
                        // If the handler refuses the post, deliver will never run. The pending
                        // bitmap is freed and posted is reset so a later frame can try again.
                        if (!handler.post(this::deliver)) {
                            ready.recycle();
                            ready = null;
                            info = null;
                            posted = false;
                        }
                    }
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void deliver() {
        // Cleared first, so the next decoded frame posts a new task.
        posted = false;
        Bitmap bitmap = ready;
        OnsFrame metadata = info;
        ready = null;
        info = null;
        // Close may already have taken and recycled the pending bitmap.
        if (bitmap == null) return;
        if (closed) { bitmap.recycle(); return; }
        // Runs while holding this object's monitor, so the worker cannot publish the next bitmap
        // until the listener returns.
        listener.frame(bitmap, metadata);
    }

    public synchronized long badFrames() { return bad; }
    public long droppedFrames() { return slot.dropped(); }

    @Override public synchronized void close() {
        closed = true;
        slot.close();
        // A decode already in progress finishes, then hits the closed check in loop and is
        // recycled.
        worker.interrupt();
        if (ready != null) { ready.recycle(); ready = null; info = null; }
    }
}
