/*
 * Lets the user draw freehand strokes, ovals and arrows over a photo, then draws those marks onto
 * a full-resolution copy of it. Each mark keeps its coordinates as fractions of the image from 0
 * to 1. That way the same marks list serves both the screen, where the photo is fitted and centred
 * in the view, and the bitmap copy, where it fills the canvas. Touch events create and extend the
 * newest mark and onDraw repaints everything, while undo, clear and renderMarkedBitmap work on
 * that same shared list.
 */
package ru.jalneza.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

final class PhotoMarkupView extends View {
    /**
     * Tool codes stored in Mark.type. setTool accepts any int, and drawMark draws every value
     * other than PEN and CIRCLE as an arrow.
     */
    static final int PEN = 0;
    static final int CIRCLE = 1;
    static final int ARROW = 2;
    private static final int LINE = 0xFFFF3E52;

    private final Bitmap bitmap;
    /**
     * Marks in drawing order. The last element is the one undo removes and, during a gesture, the
     * one being extended through active.
     */
    private final ArrayList<Mark> marks = new ArrayList<>();
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Where the photo sits in view pixels. updateBounds recomputes it before each draw and each
     * touch, so size changes are picked up.
     */
    private final RectF imageBounds = new RectF();
    private int tool = PEN;
    /**
     * Mark built by the current gesture, or null between gestures. It is also held in marks, so
     * changes to it show on the next redraw.
     */
    private Mark active;

    PhotoMarkupView(Context context, Bitmap source) {
        super(context);
        bitmap = source;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void setTool(int nextTool) {
        tool = nextTool;
    }

    void undo() {
        if (!marks.isEmpty()) {
            marks.remove(marks.size() - 1);
            invalidate();
        }
    }

    void clear() {
        marks.clear();
        invalidate();
    }

    private void updateBounds() {
        // Before layout the view size is zero, so the previous bounds are kept.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        // The smaller ratio fits the whole photo inside the view. Example: a 2000x1000 photo in a
        // 1000x1000 view gives min(0.5, 1.0) = 0.5, a 1000x500 image centred with left 0 and top
        // 250.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = (getWidth() - width) / 2f;
        float top = (getHeight() - height) / 2f;
        imageBounds.set(left, top, left + width, top + height);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        updateBounds();
        canvas.drawColor(Color.rgb(8, 12, 17));
        canvas.drawBitmap(bitmap, null, imageBounds, imagePaint);
        markPaint.setColor(LINE);
        markPaint.setStyle(Paint.Style.STROKE);
        // Stroke width follows the displayed image. A 950 px short side gives 950/190 = 5 px,
        // while anything under 570 px stays at the 3 px floor.
        markPaint.setStrokeWidth(Math.max(3f, Math.min(imageBounds.width(), imageBounds.height()) / 190f));
        markPaint.setStrokeCap(Paint.Cap.ROUND);
        markPaint.setStrokeJoin(Paint.Join.ROUND);
        for (Mark mark : marks) drawMark(canvas, mark, imageBounds, markPaint);
    }

    private void drawMark(Canvas canvas, Mark mark, RectF bounds, Paint paint) {
        // Converts the fractional start and end points into pixels inside bounds; for a pen mark,
        // x1,y1 is also where a lone dot is drawn.
        float x1 = bounds.left + mark.startX * bounds.width();
        float y1 = bounds.top + mark.startY * bounds.height();
        float x2 = bounds.left + mark.endX * bounds.width();
        float y2 = bounds.top + mark.endY * bounds.height();
        if (mark.type == PEN) {
            Path path = new Path();
            boolean first = true;
            for (PointF point : mark.points) {
                float x = bounds.left + point.x * bounds.width();
                float y = bounds.top + point.y * bounds.height();
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else path.lineTo(x, y);
            }
            // A tap with no movement leaves one point, so a circle with a radius of half the
            // stroke width is drawn; with a stroke of that same width it covers a solid dot.
            if (mark.points.size() == 1) canvas.drawCircle(x1, y1, paint.getStrokeWidth() / 2f, paint);
            else canvas.drawPath(path, paint);
        } else if (mark.type == CIRCLE) {
            // Orders the corners so that dragging up or to the left still gives a valid rectangle
            // for the oval.
            canvas.drawOval(new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2)), paint);
        } else {
            drawArrow(canvas, x1, y1, x2, y2, paint);
        }
    }

    private void drawArrow(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
        canvas.drawLine(x1, y1, x2, y2, paint);
        // Each head line runs back from the tip at PI/6 (30 degrees) either side of the shaft
        // direction. Its length is 4.5 stroke widths with a 12 px minimum, so a 5 px stroke gives
        // 22.5 px.
        double angle = Math.atan2(y2 - y1, x2 - x1);
        float length = Math.max(12f, paint.getStrokeWidth() * 4.5f);
        canvas.drawLine(x2, y2, (float) (x2 - length * Math.cos(angle - Math.PI / 6d)), (float) (y2 - length * Math.sin(angle - Math.PI / 6d)), paint);
        canvas.drawLine(x2, y2, (float) (x2 - length * Math.cos(angle + Math.PI / 6d)), (float) (y2 - length * Math.sin(angle + Math.PI / 6d)), paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        updateBounds();
        // Touch positions become image fractions and are clamped, so a drag that leaves the photo
        // pins the mark to its edge.
        float x = clamp((event.getX() - imageBounds.left) / imageBounds.width());
        float y = clamp((event.getY() - imageBounds.top) / imageBounds.height());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only a press on the photo starts a mark. Returning false on the down event means the
            // view does not receive the rest of that gesture.
            if (!imageBounds.contains(event.getX(), event.getY())) return false;
            active = new Mark(tool, x, y);
            marks.add(active);
            invalidate();
            return true;
        }
        // With no active mark, later events are not consumed.
        if (active == null) return false;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            active.endX = x;
            active.endY = y;
            // Pen marks keep every sampled point, while circles and arrows only need the latest
            // end point.
            if (active.type == PEN) active.points.add(new PointF(x, y));
            invalidate();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            active.endX = x;
            active.endY = y;
            if (active.type == PEN) active.points.add(new PointF(x, y));
            // Clearing active ends the gesture, and the finished mark stays in marks.
            active = null;
            invalidate();
            return true;
        }
        // Other actions, such as extra pointers, are consumed without changing the mark.
        return true;
    }

    private float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Draws the marks onto a mutable ARGB_8888 copy at the photo's own size, leaving the source
     * bitmap and the view as they are. The stroke is the short side / 210 with a 5 px floor, e.g.
     * 3024 / 210 = 14.4 px.
     */
    Bitmap renderMarkedBitmap() {
        Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(LINE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(5f, Math.min(output.getWidth(), output.getHeight()) / 210f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        drawAnnotations(canvas, output.getWidth(), output.getHeight(), paint);
        return output;
    }

    private void drawAnnotations(Canvas canvas, float width, float height, Paint paint) {
        // Because the bounds cover the whole bitmap, a fraction maps straight to bitmap pixels:
        // 0.5 on a 4000 px wide image is x = 2000.
        RectF bounds = new RectF(0, 0, width, height);
        for (Mark mark : marks) drawMark(canvas, mark, bounds, paint);
    }

    /**
     * One drawing operation in image-fraction coordinates. Start is fixed at the press, end
     * follows the finger, and points is filled only for pen marks.
     */
    private static final class Mark {
        int type;
        float startX;
        float startY;
        float endX;
        float endY;
        final ArrayList<PointF> points = new ArrayList<>();

        Mark(int type, float x, float y) {
            this.type = type;
            // Start and end begin equal, so a tap with the circle or arrow tool gives a shape of
            // zero size.
            startX = endX = x;
            startY = endY = y;
            if (type == PEN) points.add(new PointF(x, y));
        }
    }
}
