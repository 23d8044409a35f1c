package ru.jalneza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.shadows.ShadowPopupMenu;

/** Test helper for the restaurant tests: exact lookups, forms, typing with its debounce, popup picks, list rows and stock. */
final class RestaurantUi {
    static final String SUFFIX = Long.toString(System.nanoTime() % 100000);

    static View open(String login, String pin, String section) throws Exception { return Screens.crm(login, pin, section).getWindow().getDecorView(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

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

    static void tap(View view) {
        view.performClick();
        idle();
    }

    static void tap(View root, String text) { tap(first(root, text)); }

    static boolean shows(View view, String text) { return Screens.text(view).contains(text); }

    /** The text of the first view whose text contains the given text. */
    static String line(View root, String text) { return ((TextView) Screens.find(root, text)).getText().toString(); }

    /** The view just after the label (or the given view) in the same parent: a Form field or choice, or a value beside its label. */
    static <T extends View> T after(View root, Object label) {
        View name = label instanceof View ? (View) label : first(root, (String) label);
        ViewGroup parent = (ViewGroup) name.getParent();
        @SuppressWarnings("unchecked") T next = (T) parent.getChildAt(parent.indexOfChild(name) + 1);
        return next;
    }

    static void set(View form, Object label, String value) { ((EditText) after(form, label)).setText(value); }

    static String value(View root, Object label) { return ((EditText) after(root, label)).getText().toString(); }

    static void choose(View root, String label, String value) {
        Spinner spinner = after(root, label);
        for (int i = 0; i < spinner.getCount(); i++) if (value.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        assertEquals(value, spinner.getSelectedItem());
    }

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
        idle();
    }

    static void awaitText(View root, String text) {
        Screens.await(() -> shows(root, text));
    }

    /** Types into the list's search field and lets its debounce pass. */
    static void search(View root, String value) {
        type((EditText) ((ViewGroup) first(root, "ONIX  /  OPERATIONS").getParent().getParent()).getChildAt(1), value);
    }

    /** The list row that shows the title. */
    static View row(View root, String title) {
        View view = first(root, title);
        while (!(view.getParent().getParent().getParent() instanceof ScrollView)) view = (View) view.getParent();
        return view;
    }

    /** The stock a warehouse row shows, e.g. 12.5 for "12.5 кг". */
    static double stock(View root, String title) {
        Matcher number = Pattern.compile("\n(-?[0-9.]+) [^\n]+\n").matcher(Screens.text(row(root, title)));
        assertTrue(Screens.text(row(root, title)), number.find());
        return Double.parseDouble(number.group(1));
    }

    static void loaded(View screen, String shown) { Screens.await(() -> shows(screen, "Обновлено из CRM") && shows(screen, shown)); }

    /** Saves the form and waits for the list reloaded from the CRM. */
    static void save(View screen, View form) {
        Screens.click(form, "Сохранить");
        Screens.await(() -> Screens.dialog() != form && shows(screen, "Обновлено из CRM"));
    }
}
