/*
 * Draws a pointer over an image view whose matrix maps bitmap pixels to the screen, and turns
 * touch gestures into calls on Actions. The pointer lives in px and py as fractions of the bitmap
 * from 0 to 1, so every Actions call gets normalized coordinates. A one-finger drag moves it
 * relatively, and a tap becomes a delayed single click or a double click. A held touch, or a
 * second tap followed by a drag, sends press and release, while two fingers either scroll or
 * pinch-zoom the shared matrix. The trackpad methods and the touch code share the same pointer and
 * press state, and both timers run on the main-thread handler.
 */
package ru.jalneza.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

final class TouchpadOverlay extends View {

    /**
     * Every coordinate passed here is the pointer position as a fraction of the bitmap size, not
     * view pixels.
     */
    interface Actions {
        void move(double x, double y);
        void press(double x, double y);
        void release(double x, double y);
        void click(double x, double y, int count, boolean down);
        void scroll(double x, double y, int delta);
    }

    private final ImageView image;
    private final Matrix matrix;
    private final Actions actions;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap onixCursor;

    /**
     * The bitmap size is used only to turn the normalized pointer into bitmap pixels before the
     * matrix maps it. updateImage replaces these defaults.
     */
    private int bitmapW = 1280, bitmapH = 720;
    private float px = .5f, py = .5f, prevX, prevY, startX, startY, span, centerY;
    private float lastTapX, lastTapY;
    private long lastMove, lastTapAt;
    /**
     * moved stops the touch from ending as a tap, multi marks a gesture that has had a second
     * finger, and second marks a touch that follows a recent single tap.
     */
    private boolean moved, pressed, trackpadHeld, multi, zooming, second;
    private Runnable pendingClick, pressJob;
    private final ScaleGestureDetector scale;

    TouchpadOverlay(Context ctx, ImageView img, Matrix m, Actions a) {
        super(ctx); image = img; matrix = m; actions = a;
        setClickable(true);
        onixCursor = BitmapFactory.decodeResource(getResources(), R.drawable.onix_cursor);
        fill.setColor(0xFFF2F9FD); border.setColor(0xFF101E2B);
        border.setStyle(Paint.Style.STROKE); border.setStrokeWidth(dp(2));
        // A pinch scales the shared matrix directly around the focus point. It sets moved so the
        // gesture can no longer end as a tap or a press.
        scale = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                zooming = true; moved = true;
                m.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                img.setImageMatrix(m); invalidate(); return true;
            }
        });
        // With quick scale off, a double tap followed by a drag reaches onTouchEvent as a
        // press-and-drag and is not turned into a zoom.
        scale.setQuickScaleEnabled(false);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    void moveFromTrackpad(float dx, float dy) { move(dx, dy); }
    void scrollFromTrackpad(int delta) { actions.scroll(px, py, delta); }
    void pressFromTrackpad() { trackpadHeld = true; actions.press(px, py); }
    /**
     * The final move is sent unthrottled first, so the release lands where the pointer is now
     * drawn.
     */
    void releaseFromTrackpad() { actions.move(px, py); actions.release(px, py); trackpadHeld = false; }
    void clickFromTrackpad(int count) { actions.click(px, py, count, false); }

    void updateImage(int w, int h) {
        if (w > 0 && h > 0) { bitmapW = w; bitmapH = h; invalidate(); }
    }

    /**
     * Positions reported from outside are ignored while a press is held, within 650 ms of the last
     * sent move, or when outside 0 to 1 (NaN fails that check too). This keeps late echoes from
     * pulling the pointer back while the user is driving it.
     */
    void syncCursor(double x, double y) {
        if (pressed || trackpadHeld || SystemClock.uptimeMillis() - lastMove <= 650 ||
                !(x >= 0 && x <= 1 && y >= 0 && y <= 1)) return;
        px = (float)x; py = (float)y; invalidate();
    }

    private float clamp(float v) { return Math.min(1f, Math.max(0f, v)); }

    private void move(float dx, float dy) {
        if (getWidth() < 1 || getHeight() < 1) return;
        // A delta is scaled by 1.65 over the view size: with a width of 1000 and dx of 100, px
        // grows by 0.165 and is clamped to 0..1.
        px = clamp(px + dx * 1.65f / getWidth());
        py = clamp(py + dy * 1.65f / getHeight());
        invalidate();
        long n = SystemClock.uptimeMillis();
        if (n - lastMove >= 55) { // не чаще одного move раз в 55 мс
            lastMove = n;
            actions.move(px, py);
        }
    }

    private void stopClick() { if (pendingClick != null) { ui.removeCallbacks(pendingClick); pendingClick = null; } }
    private void stopPress() { if (pressJob != null) { ui.removeCallbacks(pressJob); pressJob = null; } }
    /**
     * At most one press is sent per gesture, and none once a second finger is down. A press
     * replaces any click still waiting to fire.
     */
    private void down() { if (!pressed && !multi) { stopClick(); pressed = true; actions.press(px, py); } }

    void releaseHeld() {
        stopClick(); stopPress();
        if (pressed) { pressed = false; actions.release(px, py); }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Worked example: px 0.5 with a width of 1280 gives bitmap x 640, and the matrix then maps
        // that to view coordinates, including any pinch zoom.
        float[] p = {px * bitmapW, py * bitmapH};
        matrix.mapPoints(p);
        c.save(); c.translate(p[0], p[1]);
        if (onixCursor != null) {
            // The bitmap is drawn as a 20 dp square, shifted slightly up and left so its tip sits
            // on the mapped point.
            float size = dp(20), inset = dp(1.6666666f);
            float top = dp(1.25f);
            c.drawBitmap(onixCursor, null, new RectF(-inset, -top, size - inset, size - top), cursorPaint);
        } else {
            // This vector arrow is drawn only when the cursor resource failed to decode.
            Path a = new Path();
            a.moveTo(0, 0); a.lineTo(0, dp(16)); a.lineTo(dp(4), dp(12)); a.lineTo(dp(9), dp(19));
            a.lineTo(dp(12), dp(17)); a.lineTo(dp(7), dp(11)); a.lineTo(dp(16), dp(11)); a.close();
            c.drawPath(a, fill); c.drawPath(a, border);
        }
        c.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The detector sees each event first, so isInProgress is current for the checks below.
        scale.onTouchEvent(e);
        long now = SystemClock.uptimeMillis();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = prevX = e.getX(); startY = prevY = e.getY();
                moved = false; multi = false; zooming = false;
                // A touch counts as a second tap when it starts within 340 ms and 48 dp of the
                // last single tap.
                second = now - lastTapAt < 340 &&
                        Math.hypot(startX - lastTapX, startY - lastTapY) < dp(48);
                // Cancelling the queued single click lets this touch become a double click or a
                // drag instead.
                if (second) stopClick();
                stopPress();
                pressJob = () -> { pressJob = null; if (!moved && !multi) down(); };
                // A hold presses after 230 ms on a second tap and 420 ms otherwise, but only if
                // the finger has not moved and no second finger came down.
                ui.postDelayed(pressJob, second ? 230 : 420);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger abandons any tap or press and records the starting centroid and
                // span for the scroll and pinch test.
                multi = true; moved = true; stopPress(); stopClick();
                if (e.getPointerCount() >= 2) {
                    centerY = (e.getY(0) + e.getY(1)) * .5f;
                    span = (float)Math.hypot(e.getX(0)-e.getX(1), e.getY(0)-e.getY(1));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() >= 2) {
                    float cy = (e.getY(0) + e.getY(1)) * .5f;
                    float s = (float)Math.hypot(e.getX(0)-e.getX(1), e.getY(0)-e.getY(1));
                    // The gesture counts as a pinch when the detector is active or the finger span
                    // has changed by at least 18 dp since the last event.
                    boolean pinch = scale.isInProgress() || zooming || Math.abs(s - span) >= dp(18);
                    // Each 20 dp of centroid travel sends one scroll step of 2 and resets the
                    // baseline. For example, moving down 25 dp sends +2, and moving up sends -2.
                    if (!pinch && Math.abs(cy - centerY) > dp(20)) {
                        actions.scroll(px, py, cy > centerY ? 2 : -2);
                        centerY = cy;
                    } else if (scale.isInProgress() || zooming) {
                        centerY = cy;
                    }
                    span = s;
                    return true;
                } else if (!multi) {
                    // Past 9 dp of slop the touch is a drag. On a second tap, that drag starts a
                    // press, which gives tap-then-drag selection.
                    if (Math.hypot(e.getX() - startX, e.getY() - startY) > dp(9)) {
                        moved = true; stopPress(); if (second && !pressed) down();
                    }
                    move(e.getX() - prevX, e.getY() - prevY);
                }
                prevX = e.getX(); prevY = e.getY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // multi stays set until the next ACTION_DOWN, so the rest of the gesture neither
                // moves the pointer nor taps.
                return true;
            case MotionEvent.ACTION_UP:
                stopPress();
                if (pressed) {
                    // Clearing lastTapAt keeps the next touch from counting as a second tap.
                    pressed = false; actions.move(px, py); actions.release(px, py); lastTapAt = 0;
                } else if (moved && !multi) {
                    // A one-finger move ends on its final position, which the throttle may have held back.
                    actions.move(px, py);
                } else if (!moved && !multi) {
                    // A second tap that never moved sends a double click at once.
                    if (second) { stopClick(); actions.click(px, py, 2, false); lastTapAt = 0; }
                    else {
                        // The position is captured now. The click waits 340 ms, the same window
                        // used to detect a second tap, so a following tap can cancel it and send a
                        // double click instead.
                        double x = px, y = py;
                        lastTapAt = now; lastTapX = e.getX(); lastTapY = e.getY();
                        stopClick(); pendingClick = () -> { pendingClick = null; actions.click(x, y, 1, false); };
                        ui.postDelayed(pendingClick, 340);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // On cancel, any held press is released and any pending click and press timers are
                // dropped.
                releaseHeld(); lastTapAt = 0; return true;
        }
        return true;
    }
}
