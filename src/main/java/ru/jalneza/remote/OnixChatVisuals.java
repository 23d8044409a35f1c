/*
 * Builds a dark-themed screen's pieces in code: a fixed palette of ARGB constants, a dp converter
 * that every pixel size passes through, and factories for rounded panels, gradients, text labels,
 * badges, filter tabs, a search box and a loading placeholder. Small builders such as label,
 * panel, vertical and horizontal are reused by the larger ones, so header composes caption, badge
 * and label into one card. All methods are static and keep no state, and each call creates new
 * views and drawables that the caller attaches. updateFilter restyles a view made by filter when
 * its selection changes.
 */
package ru.jalneza.remote;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class OnixChatVisuals {
    /**
     * Colors are packed ARGB ints with full alpha in the leading FF byte, passed straight to
     * setColor, setTextColor and similar calls.
     */
    static final int BG = 0xFF080E15;
    static final int SURFACE = 0xFF142333;
    static final int SURFACE_HIGH = 0xFF1A3144;
    static final int GRAPHITE = 0xFF101D29;
    static final int BORDER = 0xFF29465C;
    static final int TEXT = 0xFFEDF5FB;
    static final int MUTED = 0xFF8EA4B7;
    static final int BLUE = 0xFF38B5FF;
    static final int BLUE_HI = 0xFF82D9FF;
    static final int GREEN = 0xFF72DBC0;
    static final int AMBER = 0xFFFFC275;
    static final int RED = 0xFFEF8C97;

    private OnixChatVisuals() {
    }

    /**
     * Converts density-independent units to pixels by multiplying by the screen density and
     * rounding to the nearest int; for example density 2.625 and value 10 give 26.25, which rounds
     * to 26.
     */
    static int dp(Context context, int value) {
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    /**
     * Solid rounded rectangle with a one-dp border; radius is in dp, while color and stroke are
     * ARGB ints. skeleton passes the same value for fill and stroke so the border blends into the
     * fill.
     */
    static GradientDrawable panel(Context context, int color, int radiusDp, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    /**
     * Diagonal three-stop fill from top-left to bottom-right with 16 dp corners; the flag picks
     * the brighter color set and lighter border when true, and skeleton uses the false form.
     */
    static GradientDrawable gradient(Context context, boolean active) {
        int[] colors = active
                ? new int[]{0xFF234C6C, 0xFF132738, 0xFF0B1520}
                : new int[]{0xFF182A39, 0xFF101C28, 0xFF0C1620};
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                colors
        );
        drawable.setCornerRadius(dp(context, 16));
        drawable.setStroke(dp(context, 1), active ? 0xFF408DC1 : 0xFF29465C);
        return drawable;
    }

    /**
     * Base text view for every other text builder here; sp goes to setTextSize, which treats it as
     * scaled pixels, and font padding is turned off so the callers' fixed heights are not padded
     * further.
     */
    static TextView label(
            Context context,
            String text,
            int sp,
            int color,
            boolean bold
    ) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /**
     * Small bold accent-colored text with wide letter spacing, used for the section labels in
     * header and skeleton.
     */
    static TextView caption(Context context, String text) {
        TextView view = label(context, text, 10, BLUE_HI, true);
        view.setLetterSpacing(0.14f);
        return view;
    }

    static LinearLayout vertical(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Keeps the LinearLayout default orientation, which is horizontal, and centers children
     * vertically.
     */
    static LinearLayout horizontal(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static TextView badge(Context context, String text, int color, int background) {
        TextView view = label(context, text, 10, color, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 10), dp(context, 1), dp(context, 10), dp(context, 1));
        // The stroke depends on the text color: only a color equal to BLUE gets the stronger blue
        // border, so in header the CODEX badge is outlined differently from LIVE and CHATGPT.
        view.setBackground(panel(
                context,
                background,
                8,
                color == 0xFF38B5FF ? 0xFF286A91 : 0xFF2E4658
        ));
        view.setMinHeight(dp(context, 24));
        return view;
    }

    /**
     * Stacks the top card vertically: a row with the caption and a LIVE badge, then the title, a
     * subtitle capped at two lines, and a row of two channel badges. The content description gives
     * accessibility services one summary for the whole card.
     */
    static LinearLayout header(Context context) {
        LinearLayout header = vertical(context);
        header.setPadding(
                dp(context, 18),
                dp(context, 17),
                dp(context, 18),
                dp(context, 18)
        );
        // Double-brace anonymous GradientDrawable subclass: its instance initializer sets radius
        // and stroke right after construction, using the context captured from the enclosing
        // method.
        header.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1B425E, 0xFF112A3C, 0xFF0B1824}
        ) {{
            setCornerRadius(dp(context, 18));
            setStroke(dp(context, 1), 0xFF315B76);
        }});

        LinearLayout top = horizontal(context);
        TextView kicker = caption(context, "ONIX  /  REMOTE");
        // Width 0 with weight 1 makes the caption take all width left over after the badge.
        top.addView(
                kicker,
                new LinearLayout.LayoutParams(
                        0,
                        dp(context, 22),
                        1
                )
        );
        top.addView(
                badge(context, "LIVE", GREEN, 0xFF173E3F),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        dp(context, 25)
                )
        );
        header.addView(
                top,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(context, 26)
                )
        );

        TextView title = label(context, "Пространство диалогов", 22, TEXT, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 37)
        );
        titleParams.topMargin = dp(context, 9);
        header.addView(title, titleParams);

        TextView subtitle = label(
                context,
                "Codex и ChatGPT — два независимых канала связи",
                11,
                MUTED,
                false
        );
        subtitle.setMaxLines(2);
        subtitle.setLineSpacing(dp(context, 3), 1.04f);
        header.addView(
                subtitle,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        LinearLayout chips = horizontal(context);
        LinearLayout.LayoutParams codexChip = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(context, 25)
        );
        codexChip.rightMargin = dp(context, 8);
        chips.addView(
                badge(context, "◉  CODEX", BLUE, 0xFF132F46),
                codexChip
        );
        chips.addView(
                badge(context, "●  CHATGPT", BLUE_HI, 0xFF222F44),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        dp(context, 25)
                )
        );
        LinearLayout.LayoutParams chipsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 29)
        );
        chipsParams.topMargin = dp(context, 13);
        header.addView(chips, chipsParams);
        header.setContentDescription("ONIX Remote. Пространство диалогов. Codex и ChatGPT.");
        return header;
    }

    /**
     * Tappable tab with at least a 44 dp touch height, starting in the unselected text color; the
     * rounded panel is the ripple's content layer and no mask is given. Call updateFilter to show
     * selection.
     */
    static TextView filter(Context context, String title) {
        TextView view = label(context, title, 12, MUTED, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 44));
        view.setClickable(true);
        view.setFocusable(true);
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x3342B5FC),
                panel(context, GRAPHITE, 12, BORDER),
                null
        ));
        return view;
    }

    /**
     * Replaces the whole background with a fresh ripple and panel on every call, then fades alpha
     * over 140 ms to 1 when active or 0.88 when not. A null view is ignored.
     */
    static void updateFilter(Context context, TextView view, boolean active) {
        if (view == null) {
            return;
        }
        view.setTextColor(active ? TEXT : MUTED);
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x4438B5FF),
                panel(context, active ? 0xFF1C5374 : 0xFF12212F, 12, active ? 0xFF4EBEFF : BORDER),
                null
        ));
        view.animate()
                .alpha(active ? 1f : 0.88f)
                .setDuration(140)
                .start();
    }

    /**
     * Search row: a tinted system search icon followed by a single-line EditText that takes the
     * remaining width. The watcher is optional; when given it is attached before the row is
     * returned, so it sees every later edit.
     */
    static LinearLayout searchField(
            Context context,
            TextWatcher watcher
    ) {
        LinearLayout wrapper = horizontal(context);
        wrapper.setPadding(dp(context, 13), 0, dp(context, 12), 0);
        wrapper.setBackground(panel(context, 0xFF0C1925, 12, BORDER));
        ImageView icon = new ImageView(context);
        icon.setImageResource(android.R.drawable.ic_menu_search);
        icon.setColorFilter(BLUE);
        wrapper.addView(icon, new LinearLayout.LayoutParams(
                dp(context, 20),
                dp(context, 20)
        ));

        EditText field = new EditText(context);
        field.setSingleLine(true);
        field.setTextSize(13f);
        field.setTextColor(TEXT);
        field.setHintTextColor(0xFF617E95);
        field.setHint("Поиск по диалогам");
        field.setPadding(dp(context, 10), 0, 0, 0);
        field.setBackgroundColor(Color.TRANSPARENT);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        if (watcher != null) {
            field.addTextChangedListener(watcher);
        }
        wrapper.addView(field, new LinearLayout.LayoutParams(
                0,
                dp(context, 46),
                1
        ));
        // The EditText is stored as the wrapper's tag, so callers holding only the returned row
        // can reach the field through getTag.
        wrapper.setTag(field);
        return wrapper;
    }

    /**
     * Loading placeholder card: a caption and two bars, one full-width and one 135 dp wide, on the
     * inactive gradient.
     */
    static LinearLayout skeleton(Context context, String title) {
        LinearLayout skeleton = vertical(context);
        skeleton.setPadding(
                dp(context, 14),
                dp(context, 12),
                dp(context, 14),
                dp(context, 12)
        );
        skeleton.setBackground(gradient(context, false));
        TextView text = caption(context, title);
        skeleton.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 18)
        ));
        View first = new View(context);
        first.setBackground(panel(context, 0xFF244054, 5, 0xFF244054));
        LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 10)
        );
        firstParams.topMargin = dp(context, 11);
        skeleton.addView(first, firstParams);
        View second = new View(context);
        second.setBackground(panel(context, 0xFF1D3547, 5, 0xFF1D3547));
        LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(
                dp(context, 135),
                dp(context, 8)
        );
        secondParams.topMargin = dp(context, 9);
        skeleton.addView(second, secondParams);
        // One pulse only: fades to 0.68 over 400 ms, then back to full opacity if the view is
        // attached at that moment; a view detached before then stays at 0.68.
        skeleton.animate()
                .alpha(0.68f)
                .setDuration(400)
                .withEndAction(() -> {
                    if (skeleton.isAttachedToWindow()) {
                        skeleton.animate().alpha(1f).setDuration(400).start();
                    }
                })
                .start();
        return skeleton;
    }
}
