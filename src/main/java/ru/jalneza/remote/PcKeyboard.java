/*
 * An on-screen PC keyboard view that sends typed text, key chords and pointer actions to a Keys
 * callback. The layout is rebuilt from scratch from boolean mode flags each time a mode key is
 * pressed. createKey wires every key's click to press, which either flips a flag and calls render,
 * or sends text or a chord built from the active modifiers and then clears the one-shot modifiers.
 * The nested TrackpadSurface turns touches into pointer moves, clicks, scroll steps and
 * press/release pairs, timing taps and holds with delayed tasks on the main thread. render cancels
 * any live trackpad gesture before dropping the old views, so a held pointer button gets its
 * release.
 */
package ru.jalneza.remote;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

final class PcKeyboard extends LinearLayout {
    /**
     * Receives everything the keyboard produces. Key names come from press, such as "escape",
     * "f5", "space", or a single character; modifiers are lowercase names in the order given by
     * mods.
     */
    interface Keys {
        void type(String text);
        void chord(String key, String[] modifiers);
        void pointerMove(float dx, float dy);
        void pointerClick(int count);
        void pointerScroll(int clicks);
        void pointerPress();
        void pointerRelease();
    }

    /**
     * Letter rows per layout; render reads exactly three rows from whichever array the ru flag
     * selects.
     */
    private static final String[] RU = {
            "йцукенгшщзхъ", "фывапролджэ", "ячсмитьбюё"
    };
    private static final String[] EN = {
            "qwertyuiop", "asdfghjkl", "zxcvbnm"
    };
    /**
     * Index-aligned with PC_PHYSICAL, so a Russian letter maps to the PC key in the same position.
     * It holds 33 letters against 32 PC characters, so index 32 ("ё") has no partner and physical
     * handles it separately.
     */
    private static final String RU_PHYSICAL =
            "йцукенгшщзхъфывапролджэячсмитьбюё";
    private static final String PC_PHYSICAL =
            "qwertyuiop[]asdfghjkl;'zxcvbnm,.";

    private final Keys keys;
    /**
     * Mode flags read by render to choose the layout and by press to build output; ctrl, alt, win
     * and shift are one-shot and cleared by reset.
     */
    private boolean ru = true;
    private boolean shift = false;
    private boolean ctrl = false;
    private boolean alt = false;
    private boolean win = false;
    private boolean fn = false;
    private boolean symbols = false;
    private boolean trackpadMode = true;
    /**
     * The trackpad currently shown, or null while the arrow-key row replaces it.
     */
    private TrackpadSurface pad;

    PcKeyboard(Context context, Keys keys) {
        super(context);
        this.keys = keys;
        setOrientation(VERTICAL);
        setPadding(dp(4), dp(5), dp(4), dp(5));
        setBackgroundColor(0xFF0E1926);
        render();
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable plate(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(8));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * The action string encodes behaviour: "C:" plus a character types that character, and any
     * other action is a key name or mode toggle. So "C:," counts as a character even though it is
     * longer than one char. Active modifiers and the RU language state are highlighted, and rows
     * of 12 or more keys get smaller text.
     */
    private TextView createKey(String label, String action, int rowKeys) {
        boolean activeModifier = (action.equals("SHIFT") && shift)
                || (action.equals("CTRL") && ctrl)
                || (action.equals("ALT") && alt)
                || (action.equals("WIN") && win)
                || (action.equals("FN") && fn)
                || (action.equals("LANG") && ru);
        boolean command = action.length() > 1 && !action.startsWith("C:");
        int fill = activeModifier ? 0xFF244B65 : (command ? 0xFF193144 : 0xFF2C4557);
        TextView key = new TextView(getContext());
        key.setGravity(Gravity.CENTER);
        key.setSingleLine(true);
        key.setIncludeFontPadding(false);
        key.setText(label);
        key.setTextSize(action.equals("SPACE") ? 12 : (rowKeys >= 12 ? 11.5f : 13.5f));
        key.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        key.setTextColor(activeModifier ? Color.WHITE : 0xFFF1F8FD);
        key.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2D85D8F6),
                plate(fill, activeModifier ? 0xFF85D8F6 : 0xFF37566C), null));
        key.setClickable(true);
        key.setSoundEffectsEnabled(true);
        key.setOnClickListener(view -> press(action));
        return key;
    }

    /**
     * Relative LinearLayout weights; keys are laid out with zero width, so Space takes 4.3 shares
     * of the row where a plain key takes 1.
     */
    private float weight(String action) {
        if ("SPACE".equals(action)) return 4.3f;
        if ("SHIFT".equals(action) || "backspace".equals(action)) return 1.4f;
        if ("SYM".equals(action)) return 1.5f;
        return 1f;
    }

    /**
     * Labels and actions must pair up by index. The wrapper is 3dp taller than the keys to leave
     * room for their 1dp top and bottom margins.
     */
    private void row(String[] labels, String[] actions, int height, int sideInsetDp) {
        if (labels.length != actions.length) throw new IllegalArgumentException("bad keyboard row");
        LinearLayout wrapper = new LinearLayout(getContext());
        wrapper.setOrientation(HORIZONTAL);
        wrapper.setGravity(Gravity.CENTER);
        wrapper.setPadding(dp(sideInsetDp), 0, dp(sideInsetDp), 0);
        addView(wrapper, new LayoutParams(-1, dp(height + 3)));
        for (int index = 0; index < labels.length; index++) {
            TextView key = createKey(labels[index], actions[index], labels.length);
            LayoutParams params = new LayoutParams(0, dp(height), weight(actions[index]));
            params.setMargins(dp(2), dp(1), dp(2), dp(1));
            wrapper.addView(key, params);
        }
    }

    private static String[] letters(String text) {
        String[] result = new String[text.length()];
        for (int i = 0; i < result.length; i++) result[i] = String.valueOf(text.charAt(i));
        return result;
    }

    private static String[] charActions(String text) {
        String[] result = letters(text);
        for (int i = 0; i < result.length; i++) result[i] = "C:" + result[i];
        return result;
    }

    /**
     * Returns a new array two longer, with first and last wrapped around a copy of source; the
     * input is left unchanged.
     */
    private static String[] addEdges(String[] source, String first, String last) {
        String[] result = new String[source.length + 2];
        result[0] = first;
        System.arraycopy(source, 0, result, 1, source.length);
        result[result.length - 1] = last;
        return result;
    }

    /**
     * Discards and rebuilds every row from the current flags. fn is checked before symbols, and
     * the letter block is drawn only when both are off. The top row and the two bottom rows are
     * always present.
     */
    private void render() {
        if (pad != null) { pad.cancelGesture(); pad = null; }
        removeAllViews();
        row(new String[]{"Esc", "Tab", "Ctrl", "Alt", "Win", "Fn", ru ? "RU" : "EN"},
                new String[]{"escape", "tab", "CTRL", "ALT", "WIN", "FN", "LANG"}, 35, 0);
        if (fn) {
            row(new String[]{"F1", "F2", "F3", "F4", "F5", "F6"}, new String[]{"f1", "f2", "f3", "f4", "f5", "f6"}, 44, 0);
            row(new String[]{"F7", "F8", "F9", "F10", "F11", "F12"}, new String[]{"f7", "f8", "f9", "f10", "f11", "f12"}, 44, 0);
        } else if (symbols) {
            row(letters("1234567890"), charActions("1234567890"), 44, 0);
            row(letters("!@#$%^&*()"), charActions("!@#$%^&*()"), 44, 0);
            row(letters("[]{};'/\\-="), charActions("[]{};'/\\-="), 44, 0);
        } else {
            String[] source = ru ? RU : EN;
            for (int rowIndex = 0; rowIndex < 3; rowIndex++) {
                String[] labels = letters(source[rowIndex]);
                String[] actions = charActions(source[rowIndex]);
                // Only labels are uppercased; actions stay lowercase and press applies shift when
                // it sends the text.
                if (shift) for (int i = 0; i < labels.length; i++) labels[i] = labels[i].toUpperCase(new Locale("ru"));
                if (rowIndex == 2) { labels = addEdges(labels, "⇧", "⌫"); actions = addEdges(actions, "SHIFT", "backspace"); }
                // The middle letter row gets a 6dp side inset on both sides.
                row(labels, actions, 44, rowIndex == 1 ? 6 : 0);
            }
        }
        row(new String[]{symbols ? "АБВ" : "?123", ",", "Пробел", ".", "↵"},
                new String[]{"SYM", "C:,", "SPACE", "C:.", "enter"}, 45, 0);
        // This Shift key uses the same SHIFT action as the ⇧ key in the letter block, so both
        // toggle one flag.
        row(new String[]{trackpadMode ? "▣ Тачпад" : "⇢ Стрелки", "Shift", "Del", "Home", "End"},
                new String[]{"PAD_MODE", "SHIFT", "delete", "home", "end"}, 35, 0);
        if (trackpadMode) {
            pad = new TrackpadSurface(getContext(), keys);
            LayoutParams params = new LayoutParams(-1, dp(89));
            params.setMargins(dp(3), dp(3), dp(3), 0);
            addView(pad, params);
        } else {
            row(new String[]{"←", "↑", "↓", "→"}, new String[]{"left", "up", "down", "right"}, 44, 0);
        }
    }

    /**
     * Builds the modifier list in a fixed order of ctrl, alt, shift, win. It is empty when none
     * are active.
     */
    private String[] mods() {
        ArrayList<String> modifiers = new ArrayList<>();
        if (ctrl) modifiers.add("ctrl");
        if (alt) modifiers.add("alt");
        if (shift) modifiers.add("shift");
        if (win) modifiers.add("win");
        return modifiers.toArray(new String[0]);
    }

    /**
     * Maps a character to the PC key at the same position so chords work in the Russian layout.
     * For example, "с" sits at index 25 of RU_PHYSICAL, and PC_PHYSICAL index 25 is "c", so Ctrl+с
     * sends "c". Characters outside the table, such as digits, come back unchanged. In the English
     * layout, or for multi-character names, the token is just lowercased.
     */
    private String physical(String token) {
        if (!ru || token.length() != 1) return token.toLowerCase(Locale.ROOT);
        int index = RU_PHYSICAL.indexOf(token.toLowerCase(new Locale("ru")));
        if (index == 32) return "grave";
        return index >= 0 ? PC_PHYSICAL.substring(index, index + 1) : token;
    }

    /**
     * Clears only the one-shot modifiers; language, Fn, symbols and trackpad mode persist.
     * Re-rendering removes their highlight.
     */
    private void reset() {
        ctrl = alt = win = shift = false;
        render();
    }

    /**
     * Mode toggles return early without sending anything. SYM and FN switch each other off so only
     * one alternate block is shown.
     */
    private void press(String action) {
        if (action.equals("LANG")) { ru = !ru; render(); return; }
        if (action.equals("SYM")) { symbols = !symbols; fn = false; render(); return; }
        if (action.equals("FN")) { fn = !fn; symbols = false; render(); return; }
        if (action.equals("CTRL")) { ctrl = !ctrl; render(); return; }
        if (action.equals("ALT")) { alt = !alt; render(); return; }
        if (action.equals("WIN")) { win = !win; render(); return; }
        if (action.equals("SHIFT")) { shift = !shift; render(); return; }
        if (action.equals("PAD_MODE")) { trackpadMode = !trackpadMode; render(); return; }

        // Routing: a character with Ctrl, Alt or Win becomes a chord on its physical key. A
        // character with only Shift, or none, is typed, uppercased when Shift is on. Space without
        // Ctrl, Alt or Win is typed as " ", even with Shift. Every other action becomes a chord
        // carrying all active modifiers, so Shift+Home sends chord("home", ["shift"]).
        boolean character = action.startsWith("C:");
        String raw = character ? action.substring(2) : action;
        if (character && (ctrl || alt || win)) keys.chord(physical(raw), mods());
        else if (character) keys.type(shift ? raw.toUpperCase(new Locale("ru")) : raw);
        else if ("SPACE".equals(action) && !ctrl && !alt && !win) keys.type(" ");
        else keys.chord("SPACE".equals(action) ? "space" : action, mods());
        // Modifiers apply to one key only; after any sent key they are cleared and the layout
        // redrawn.
        if (ctrl || alt || win || shift) reset();
    }

    /** Phone touchpad: one finger moves; two fingers scroll; hold-drag presses. */
    static final class TrackpadSurface extends View {
        private final Keys keys;
        /**
         * Runs the delayed hold and single-click tasks on the UI thread; each is tracked in its
         * field so it can be removed.
         */
        private final Handler ui = new Handler(Looper.getMainLooper());
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private Runnable holdTask;
        private Runnable singleClick;
        private long lastTap = 0;
        /**
         * lastX/lastY give per-event deltas, and downX/downY anchor the 8dp movement threshold.
         * lastTap with lastTapX/lastTapY records the previous tap for double-tap checks. twoY is
         * the last two-finger midpoint, and scrollRemainder holds scroll distance that has not yet
         * made a full step.
         */
        private float lastX, lastY, downX, downY, lastTapX, lastTapY, twoY, scrollRemainder;
        /**
         * moved means the finger left the 8dp radius or a second finger came down. second means
         * this touch started as a possible double tap. held means pointerPress was sent and its
         * release is still owed.
         */
        private boolean moved = false, multiple = false, second = false, held = false;

        TrackpadSurface(Context context, Keys keys) {
            super(context);
            this.keys = keys;
            setClickable(true);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * Returns unrounded pixels, unlike the outer dp, for drawing and distance thresholds.
         */
        private float dp(float value) {
            return value * getResources().getDisplayMetrics().density;
        }

        private void stopSingle() {
            if (singleClick != null) { ui.removeCallbacks(singleClick); singleClick = null; }
        }

        private void stopHold() {
            if (holdTask != null) { ui.removeCallbacks(holdTask); holdTask = null; }
        }

        /**
         * Does nothing once held or during multitouch, so at most one pointerPress is outstanding.
         * It also cancels a pending single click so a tap-and-drag does not click as well.
         */
        private void press() {
            if (held || multiple) return;
            held = true;
            stopSingle();
            keys.pointerPress();
            invalidate();
        }

        /**
         * Guarantees a pending pointerPress is matched by pointerRelease and that no delayed task
         * fires later. It is used by render, detach and ACTION_CANCEL.
         */
        void cancelGesture() {
            stopSingle();
            stopHold();
            if (held) {
                held = false;
                keys.pointerRelease();
            }
            invalidate();
        }

        @Override
        protected void onDetachedFromWindow() {
            cancelGesture();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setColor(0xFF182B3B);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(15), dp(15), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            // The border turns bright while a press is held, as visual feedback for dragging.
            paint.setColor(held ? 0xFF53C8FF : 0xFF365B75);
            canvas.drawRoundRect(dp(1), dp(1), getWidth() - dp(1), getHeight() - dp(1), dp(15), dp(15), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(14));
            paint.setColor(0xFFC6E8FC);
            canvas.drawText("ТАЧПАД", getWidth() * .5f, getHeight() * .44f, paint);
            paint.setTextSize(dp(10.5f));
            paint.setColor(0xFF83A5BD);
            canvas.drawText("1 палец: курсор     2 пальца: прокрутка", getWidth() * .5f, getHeight() * .72f, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returns true for every event so the view receives the whole gesture.
            long now = SystemClock.uptimeMillis();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = event.getX();
                    downY = lastY = event.getY();
                    moved = false;
                    multiple = false;
                    scrollRemainder = 0;
                    // A touch counts as a second tap if it starts within 340 ms and 48dp of the
                    // last tap. The 340 ms matches the single-click delay, so the pending single
                    // click is still cancellable here.
                    second = now - lastTap < 340
                            && Math.hypot(downX - lastTapX, downY - lastTapY) < dp(48);
                    if (second) stopSingle();
                    stopHold();
                    holdTask = () -> { holdTask = null; if (!moved && !multiple) press(); };
                    // Holding still starts a press after 460 ms, or after 240 ms on a second tap.
                    ui.postDelayed(holdTask, second ? 240 : 460);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Two-finger scroll: the midpoint's vertical travel builds up, and each full
                    // 16dp becomes one click, at most 4 either way per event. At density 2 the
                    // step is 32px, so a 70px remainder sends 2 clicks and keeps 6. A remainder of
                    // -40 sends -1 and keeps -8.
                    if (event.getPointerCount() >= 2) {
                        float center = (event.getY(0) + event.getY(1)) * .5f;
                        float delta = center - twoY;
                        twoY = center;
                        scrollRemainder += delta;
                        float step = dp(16);
                        int clicks = (int) (scrollRemainder / step);
                        if (clicks != 0) {
                            clicks = Math.max(-4, Math.min(4, clicks));
                            keys.pointerScroll(clicks);
                            scrollRemainder -= clicks * step;
                        }
                        return true;
                    }
                    if (!multiple) {
                        float dx = event.getX() - lastX;
                        float dy = event.getY() - lastY;
                        // Leaving the 8dp radius cancels the hold. On a second tap it starts a
                        // press at once, so tap then drag acts as a drag.
                        if (Math.hypot(event.getX() - downX, event.getY() - downY) > dp(8)) {
                            moved = true;
                            stopHold();
                            if (second && !held) press();
                        }
                        // Near-zero deltas are skipped to avoid empty move calls.
                        if (Math.abs(dx) + Math.abs(dy) > .05f) keys.pointerMove(dx, dy);
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                // A second finger ends any press and cancels pending click and hold tasks. It also
                // sets the scroll baseline so the first two-finger move does not jump.
                case MotionEvent.ACTION_POINTER_DOWN:
                    multiple = true;
                    moved = true;
                    stopSingle();
                    stopHold();
                    if (held) { held = false; keys.pointerRelease(); }
                    if (event.getPointerCount() >= 2) {
                        twoY = (event.getY(0) + event.getY(1)) * .5f;
                        scrollRemainder = 0;
                    }
                    invalidate();
                    return true;
                // Lifting one finger changes nothing; multiple stays set, so the final ACTION_UP
                // sends no click.
                case MotionEvent.ACTION_POINTER_UP:
                    return true;
                case MotionEvent.ACTION_UP:
                    stopHold();
                    // Ending a drag releases the button and clears lastTap so the next tap is not
                    // taken as a double tap.
                    if (held) {
                        held = false;
                        keys.pointerRelease();
                        lastTap = 0;
                        invalidate();
                        return true;
                    }
                    if (!moved && !multiple) {
                        // The second tap sends a double click immediately. A first tap instead
                        // waits 340 ms before sending a single click, so a quick follow-up tap can
                        // cancel it.
                        if (second) {
                            stopSingle();
                            keys.pointerClick(2);
                            lastTap = 0;
                        } else {
                            lastTap = now;
                            lastTapX = event.getX();
                            lastTapY = event.getY();
                            stopSingle();
                            singleClick = () -> { singleClick = null; keys.pointerClick(1); };
                            ui.postDelayed(singleClick, 340);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // Releases any held press and drops the tap history so a cancelled touch does
                    // not pair with the next one.
                    cancelGesture();
                    lastTap = 0;
                    return true;
            }
            return true;
        }
    }
}
