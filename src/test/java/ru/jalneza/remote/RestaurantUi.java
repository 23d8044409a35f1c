package ru.jalneza.remote;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.robolectric.shadows.ShadowPopupMenu;

/** Test helper for the restaurant part 2 tests: exact lookups, forms, typing with its debounce, popup picks. */
final class RestaurantUi {
    /** Visible views, depth first, that pass the test. */
    static List<View> all(View view, Predicate<View> test) {
        List<View> out = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) return out;
        if (test.test(view)) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(all(((ViewGroup) view).getChildAt(i), test));
        return out;
    }

    /** Visible views whose text or content description equals the given text. */
    static List<View> all(View view, String text) {
        return all(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)
                || v.getContentDescription() != null && v.getContentDescription().toString().equals(text));
    }

    static View first(View root, String text) {
        List<View> found = all(root, text);
        assertNotNull("Нет на экране: " + text + "\n" + Screens.text(root), found.isEmpty() ? null : found.get(0));
        return found.get(0);
    }

    static View last(View root, String text) {
        first(root, text);
        List<View> found = all(root, text);
        return found.get(found.size() - 1);
    }

    /** The first visible view of the type (with no test: any). */
    static <T extends View> T typed(View root, Class<T> type, Predicate<T> test) {
        List<View> found = all(root, v -> type.isInstance(v) && test.test(type.cast(v)));
        return found.isEmpty() ? null : type.cast(found.get(0));
    }

    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View root, String text) { tap(first(root, text)); }

    static boolean shows(View view, String text) { return Screens.text(view).contains(text); }

    /** The text of the first view whose text contains the given text. */
    static String line(View root, String text) { return ((TextView) Screens.find(root, text)).getText().toString(); }

    /** The view just after the label in the same parent: a Form field or choice, or a value beside its label. */
    static <T extends View> T after(View root, String label) {
        View name = first(root, label);
        ViewGroup parent = (ViewGroup) name.getParent();
        @SuppressWarnings("unchecked") T next = (T) parent.getChildAt(parent.indexOfChild(name) + 1);
        return next;
    }

    static void set(View form, String label, String value) { ((EditText) after(form, label)).setText(value); }

    /** The view with the other text in the same parent as the view with this text (a button of a list row). */
    static View near(View root, String text, String other) {
        return first((View) first(root, text).getParent(), other);
    }

    /** The nearest clickable ancestor of the view with this text (a card). */
    static View card(View root, String text) {
        View view = first(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    /** Waits for a form (a dialog) that shows the text. */
    static View form(String text) {
        Screens.await(() -> Screens.dialog() != null && shows(Screens.dialog(), text));
        return Screens.dialog();
    }

    /** Waits until the form has closed and the screen shows the text. */
    static void closed(View screen, String text) {
        Screens.await(() -> Screens.dialog() == null && shows(screen, text));
    }

    /** The visible EditText with this hint (an empty search field shows only its hint). */
    static EditText hinted(View root, String hint) {
        return typed(root, EditText.class, field -> hint.equals(String.valueOf(field.getHint())));
    }

    /** Types into a field, then lets the screen's debounce run out. */
    static void type(EditText field, String value) {
        field.setText(value);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Picks an item of the newest popup menu, as a tap on it does. */
    static void pick(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void awaitText(View root, String text) {
        Screens.await(() -> shows(root, text));
    }
}
