/*
 * Builds a left-side navigation menu entirely in code. It creates a header with logo, close
 * button, user identity, section count, app version and two action tiles, plus a scrollable host
 * for menu entries and one row per entry whose look follows its selected state. Callers pass an
 * Activity for density and resources, the target LinearLayout, and Runnables that the created
 * views run on click. No method keeps state between calls. Entries get a hand-drawn line icon and
 * a background painted by a private Drawable, and select can be called again later to restyle an
 * existing entry.
 */
package ru.jalneza.remote;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

final class OnixMenuStyle {
    private static final int TEXT = 0xfff0f6fc, MUTED = 0xff9aafc0, BLUE = 0xff85d8f6;

    private OnixMenuStyle() {
    }

    /**
     * Converts density-independent pixels to physical pixels by multiplying by the display density
     * and rounding, e.g. 48 dp at density 2.75 gives 132 px; sizes handed to views and drawables
     * here go through it.
     */
    private static int dp(Activity a, int value) {
        return Math.round(value * a.getResources().getDisplayMetrics().density);
    }

    /**
     * Shared base for the text views here. TextView.setTextSize with a bare number uses scaled
     * pixels, so sp follows the user's font scale; callers override typeface or letter spacing
     * afterwards.
     */
    private static TextView label(Activity a, String text, int sp, int color) {
        TextView view = new TextView(a);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        return view;
    }

    /**
     * Solid rectangle with 4 dp corners, used as the content layer of the header tiles' ripple.
     */
    private static GradientDrawable surface(Activity a, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(a, 4));
        return drawable;
    }

    /**
     * Width and height are raw LayoutParams values, so -1 means MATCH_PARENT and -2 WRAP_CONTENT
     * as header passes them; only the top margin is converted from dp.
     */
    private static LinearLayout.LayoutParams above(Activity a, int width, int height, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.topMargin = dp(a, top);
        return params;
    }

    /**
     * Centered, focusable tile for the header actions. With a null mask the RippleDrawable masks
     * its ripple against its content layer, so the ripple stays inside the rounded surface.
     */
    private static TextView tool(Activity a, String title, Runnable action) {
        TextView view = label(a, title, 12, 0xff7197b2);
        view.setGravity(Gravity.CENTER);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2585d8f6), surface(a, 0xff101e2d), null));
        view.setFocusable(true);
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /**
     * Builds the header and appends it to panel. The name comes from name, falling back to
     * username, then a fixed placeholder; roleName falls back to empty. role is upper-cased with
     * Locale.ROOT so the text does not change with the device locale. apps, updates and close run
     * from the two tiles and the close button.
     */
    static void header(Activity a, LinearLayout panel, JSONObject user, String role, int sectionCount,
                       Runnable apps, Runnable updates, Runnable close) {
        // Caps the header height whatever the parent offers: it measures with AT_MOST of the
        // smaller of 265 dp and half the screen height. For example, a 1600 px tall screen at
        // density 2 gives min(530, 800) = 530 px. Content beyond the cap scrolls, which leaves the
        // rest of the panel to views added after it.
        ScrollView scroll = new ScrollView(a) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        Math.min(dp(a, 265), a.getResources().getDisplayMetrics().heightPixels / 2),
                        MeasureSpec.AT_MOST));
            }
        };
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(a, 4), dp(a, 10), dp(a, 4), dp(a, 8));

        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(a);
        logo.setImageResource(R.drawable.ic_onix_triangle);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        top.addView(logo, new LinearLayout.LayoutParams(dp(a, 34), dp(a, 42)));
        LinearLayout copy = new LinearLayout(a);
        copy.setOrientation(LinearLayout.VERTICAL);
        TextView brand = label(a, "ONIX", 23, 0xffcbe9ff); brand.setLetterSpacing(0.22f);
        copy.addView(brand);
        TextView product = label(a, "RESTAURANT OS", 8, 0xff7197b2); product.setLetterSpacing(0.16f);
        copy.addView(product);
        // Zero width with weight 1 lets the brand text absorb all space left after the fixed-size
        // logo and the 48 dp close button.
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        copyParams.leftMargin = dp(a, 14);
        top.addView(copy, copyParams);
        ImageButton closeButton = new ImageButton(a);
        closeButton.setImageResource(R.drawable.ic_nav_close);
        closeButton.setImageTintList(ColorStateList.valueOf(0xff7197b2));
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        // The close button shows only an icon, so this content description is what screen readers
        // announce.
        closeButton.setContentDescription("Закрыть меню");
        closeButton.setOnClickListener(v -> close.run());
        top.addView(closeButton, new LinearLayout.LayoutParams(dp(a, 48), dp(a, 48)));
        body.addView(top, new LinearLayout.LayoutParams(-1, -2));

        TextView roleLabel = label(a, role.toUpperCase(java.util.Locale.ROOT), 10, 0xff45cfff);
        roleLabel.setLetterSpacing(0.13f); body.addView(roleLabel, above(a, -1, -2, 17));
        TextView userName = label(a, user.optString("name", user.optString("username", "Профиль")), 18, 0xffcbe9ff);
        userName.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        body.addView(userName, above(a, -1, -2, 10));
        body.addView(label(a, user.optString("roleName", ""), 12, 0xff7197b2), above(a, -1, -2, 4));

        // If the package lookup throws, the version stays empty and the stat cell shows a blank
        // value instead of the header failing to build.
        String version = "";
        try { version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; } catch (Exception ignored) {}
        LinearLayout stats = new LinearLayout(a);
        // Parallel arrays: index 0 is the section count and index 1 the version, each shown as a
        // large value over a small caption. The loop bound of 2 matches their length.
        String[] values = {String.valueOf(sectionCount), version}, titles = {"РАЗДЕЛОВ", "ВЕРСИЯ"};
        for (int i = 0; i < 2; i++) {
            LinearLayout cell = new LinearLayout(a);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.addView(label(a, values[i], 21, 0xffcbe9ff));
            TextView name = label(a, titles[i], 8, 0xff7197b2);
            name.setLetterSpacing(0.1f);
            cell.addView(name, above(a, -1, -2, 4));
            // Width 0 with weight 1 splits the stats row into equal halves.
            stats.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        body.addView(stats, above(a, -1, -2, 16));

        LinearLayout tools = new LinearLayout(a);
        tools.addView(tool(a, "Приложения", apps), new LinearLayout.LayoutParams(0, dp(a, 48), 1));
        // Both tiles are 48 dp tall with equal weight; only the second gets the 8 dp left margin,
        // so the gap sits between them.
        LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(0, dp(a, 48), 1);
        secondParams.leftMargin = dp(a, 8);
        tools.addView(tool(a, "Обновления", updates), secondParams);
        body.addView(tools, above(a, -1, -2, 14));
        // Only body goes into the ScrollView, since a ScrollView accepts a single direct child.
        scroll.addView(body);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Creates one menu row: a single-line title ellipsized at the end, a 23 dp Icon on the left
     * chosen by iconName, and a click handler. The active or inactive styling is applied through
     * select, so creation and later state changes share one code path. entryParams supplies the
     * matching 52 dp row params.
     */
    static TextView entry(Activity a, String iconName, String title, boolean active, Runnable action) {
        TextView view = label(a, title, 14, 0xff7197b2);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(a, 16), 0, dp(a, 12), 0);
        view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END);
        view.setCompoundDrawablePadding(dp(a, 15));
        Icon icon = new Icon(iconName, 0xff7197b2);
        // setCompoundDrawables uses the drawable's own bounds, so they must be set first; Icon
        // maps this 23 dp square onto its 24-unit grid.
        icon.setBounds(0, 0, dp(a, 23), dp(a, 23));
        view.setCompoundDrawables(icon, null, null, null);
        view.setFocusable(true);
        view.setOnClickListener(v -> action.run());
        select(a, view, active);
        return view;
    }

    /**
     * Restyles an entry for a state: selected flag, text colour, icon colour and a fresh
     * background. The icon colour is written straight into the Icon field, and the closing
     * invalidate makes the row redraw with it. In the ripple, Selection is the content and the
     * white ColorDrawable acts only as a mask, bounding the ripple to the row rectangle.
     */
    static void select(Activity a, TextView view, boolean active) {
        view.setSelected(active);
        view.setTextColor(active ? 0xffd5f1ff : 0xff7197b2);
        // Only Icon drawables are recoloured; the empty top, right and bottom slots are null, fail
        // the instanceof test and are skipped.
        for (Drawable drawable : view.getCompoundDrawables())
            if (drawable instanceof Icon) ((Icon) drawable).color = active ? 0xff45cfff : 0xff7197b2;
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1885d8f6), new Selection(a, active), new ColorDrawable(Color.WHITE)));
        view.invalidate();
    }

    /**
     * Wraps the caller's host in a ScrollView that takes all remaining panel height through height
     * 0 and weight 1. fillViewport stretches host to at least the viewport height, and top gravity
     * keeps a short list at the top.
     */
    static void sections(Activity a, LinearLayout panel, LinearLayout host) {
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        host.setGravity(Gravity.TOP);
        scroll.addView(host);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * One entry row: full width, 52 dp tall, with a 4 dp gap above each row.
     */
    static LinearLayout.LayoutParams entryParams(Activity a) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(a, 52));
        params.topMargin = dp(a, 4);
        return params;
    }

    /**
     * Background painter for an entry. Inactive rows draw nothing, so only the ripple shows.
     * Active rows get a horizontal gradient fill with 2 dp corners and a glowing bar at the left
     * edge, inset 5 dp from top and bottom.
     */
    private static final class Selection extends Drawable {
        final Activity activity; final boolean active; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Selection(Activity a, boolean state) { activity = a; active = state; }
        @Override public void draw(Canvas canvas) {
            if (!active) return;
            Rect b = getBounds();
            // The gradient is built on each draw from the current bounds, so it always spans the
            // row width. The shader is cleared afterwards because the same paint is reused for
            // plain colour fills.
            paint.setShader(new LinearGradient(b.left, 0, b.right, 0, new int[]{0xff0a2337, 0xff07111a},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(b), dp(activity, 2), dp(activity, 2), paint);
            paint.setShader(null);
            // Soft glow: seven translucent rects, 7 dp down to 1 dp wide, all at alpha 7. The
            // strip nearest the edge is covered seven times, while the strip from 6 to 7 dp is
            // covered once, so the glow fades outward.
            for (int i = 7; i > 0; i--) {
                paint.setColor(Color.argb(7, 22, 140, 255));
                canvas.drawRect(b.left, b.top + dp(activity, 5), b.left + dp(activity, i),
                        b.bottom - dp(activity, 5), paint);
            }
            // The solid 2 dp bar is drawn last, on top of the glow.
            paint.setColor(0xff168cff);
            canvas.drawRect(b.left, b.top + dp(activity, 5), b.left + dp(activity, 2),
                    b.bottom - dp(activity, 5), paint);
        }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        /**
         * Reports translucent because inactive rows and rounded corners leave pixels uncovered.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Line-art icon drawn on a 24 by 24 unit grid and scaled to its bounds. color is mutable so
     * select can recolour an existing instance. name picks the shape, and some keys share one
     * drawing.
     */
    private static final class Icon extends Drawable {
        final String name; int color; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Icon(String key, int value) { name = key; color = value; }
        /**
         * Draws an open polyline through coordinate pairs x0, y0, x1, y1 and so on; repeating the
         * first point closes a shape, as the star does. It needs an even count of at least two
         * values.
         */
        void line(Canvas canvas, float... p) {
            android.graphics.Path path = new android.graphics.Path();
            path.moveTo(p[0], p[1]);
            for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
            canvas.drawPath(path, paint);
        }
        @Override public void draw(Canvas canvas) {
            // save and restore bracket the translate and scale so the host view's canvas is left
            // as it was. The scale maps grid units to pixels: 23 dp bounds at density 2 are 46 px,
            // a factor of about 1.92, and the 1.35 stroke width scales the same way.
            canvas.save(); Rect b = getBounds(); canvas.translate(b.left, b.top);
            canvas.scale(b.width() / 24f, b.height() / 24f);
            paint.setColor(color); paint.setStrokeWidth(1.35f); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            switch (name) {
                case "home": line(canvas, 3,11, 12,3, 21,11); line(canvas, 6,10, 6,21, 18,21, 18,10); break;
                case "schedule":
                    canvas.drawRoundRect(4,5, 20,21, 2,2, paint); line(canvas,4,10, 20,10);
                    line(canvas,8,3, 8,7); line(canvas,16,3, 16,7);
                    line(canvas,8,14, 11,14); line(canvas,14,14, 17,14); break;
                case "operations":
                    canvas.drawRect(3,4, 10,11, paint); canvas.drawRect(14,13, 21,20, paint);
                    line(canvas,10,7, 18,7, 18,13); line(canvas,6,11, 6,17, 14,17); break;
                case "outgoings":
                    canvas.drawRoundRect(3,5, 21,20, 2,2, paint); line(canvas,21,10, 14,10, 14,16, 21,16);
                    canvas.drawCircle(17,13, .7f, paint); break;
                case "loyalty":
                    line(canvas,12,2, 15,8, 22,9, 17,14, 18,21, 12,18, 6,21, 7,14, 2,9, 9,8, 12,2); break;
                case "threads": case "chat":
                    canvas.drawRoundRect(3,4, 21,17, 3,3, paint); line(canvas,7,17, 5,22, 13,17);
                    line(canvas,7,9, 17,9); line(canvas,7,13, 14,13); break;
                case "profiles": case "customers":
                    // drawArc angles are in degrees, clockwise from three o'clock, so a start of
                    // 180 with a sweep of 180 draws the upper half of the oval as shoulders.
                    canvas.drawCircle(9,7,3, paint); canvas.drawArc(3,12, 15,24, 180,180, false, paint);
                    canvas.drawArc(13,3, 20,11, -90,180, false, paint);
                    canvas.drawArc(14,13, 22,23, 200,140, false, paint); break;
                case "warehouse":
                    line(canvas,3,7, 12,3, 21,7, 21,17, 12,22, 3,17, 3,7, 12,12, 21,7);
                    line(canvas,12,12, 12,22); break;
                case "analytics":
                    canvas.drawRect(4,13, 7,20, paint); canvas.drawRect(11,8, 14,20, paint);
                    canvas.drawRect(18,3, 21,20, paint); line(canvas,2,23, 23,23); break;
                case "codex": line(canvas,8,5, 2,12, 8,19); line(canvas,16,5, 22,12, 16,19); line(canvas,14,3, 10,21); break;
                case "logout":
                    line(canvas,10,3, 4,3, 4,21, 10,21); line(canvas,9,12, 22,12, 17,7);
                    line(canvas,22,12, 17,17); break;
                default:
                    // Generic document icon for unknown keys
                    line(canvas,6,2, 15,2, 20,7, 20,22, 6,22, 6,2); line(canvas,15,2, 15,7, 20,7);
                    line(canvas,10,12, 16,12); line(canvas,10,16, 16,16); break;
            }
            canvas.restore();
        }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
