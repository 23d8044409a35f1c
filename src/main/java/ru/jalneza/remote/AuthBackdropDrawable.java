/*
 * Paints a dark backdrop across its bounds in four layers: an opaque diagonal linear gradient, two
 * faint radial glows near the top-right and bottom-left corners, and a thin vertical line at 92%
 * of the width. Every gradient is rebuilt on each draw from the current bounds, so the pattern
 * scales with any size.
 */
package ru.jalneza.remote;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class AuthBackdropDrawable extends Drawable {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  @Override public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    float width = bounds.width();
    float height = bounds.height();
    // Bounds with zero or negative width or height draw nothing.
    if (width <= 0 || height <= 0) return;

    paint.setShader(new LinearGradient(0, 0, width, height, new int[] { 0xFF0D1723, 0xFF080D14, 0xFF0B1420 }, null, Shader.TileMode.CLAMP));
    canvas.drawRect(bounds, paint);

    paint.setShader(new RadialGradient(width * 0.95f, height * 0.08f, width * 1.15f, new int[] { 0x1C30617B, 0x0B244B65, 0x00000000 }, new float[] { 0, 0.55f, 1 }, Shader.TileMode.CLAMP));
    canvas.drawRect(bounds, paint);

    paint.setShader(new RadialGradient(width * 0.05f, height * 0.88f, width * 0.80f, new int[] { 0x081B4259, 0 }, null, Shader.TileMode.CLAMP));
    canvas.drawRect(bounds, paint);

    // The shader is cleared so the line uses the plain paint colour rather than the last glow.
    paint.setShader(null);
    paint.setStrokeWidth(1f);
    paint.setColor(0x102D709C);
    paint.setColor(0x0A8BAFC1);
    var edgeX = width * 0.92f;
    canvas.drawLine(edgeX, 0, edgeX, height, paint);
  }

  @Override public void setAlpha(int alpha) {}
  @Override public void setColorFilter(ColorFilter colorFilter) {}
  /**
   * Opaque is reported because the first gradient covers the whole bounds with fully opaque
   * colours.
   */
  @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
