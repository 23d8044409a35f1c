package ru.jalneza.remote;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: waiting on the paused main looper, reading and clicking what a screen shows. */
final class Screens {
    /** Idles the main looper until the condition holds (background requests are real threads). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("Не дождались экрана");
    }

    /** Texts (or hints of empty fields) and content descriptions of the visible views, depth first. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.add(text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint()));
        } else if (view.getContentDescription() != null) out.add(view.getContentDescription().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static String text(View view) { return String.join("\n", texts(view)); }

    /** The first visible view of the type that passes the test, depth first, or null. */
    static <T extends View> T first(View view, Class<T> type, Predicate<T> test) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends View> T first(View view, Class<T> type) { return first(view, type, any -> true); }

    /** The visible field with exactly this hint. */
    static EditText field(View view, String hint) { return first(view, EditText.class, field -> hint.equals(String.valueOf(field.getHint()))); }

    /** The first visible view whose text, hint or content description contains the given text. */
    static View find(View view, String text) {
        return first(view, View.class, candidate -> candidate instanceof TextView && ((TextView) candidate).getText().toString().contains(text)
                || candidate.getContentDescription() != null && candidate.getContentDescription().toString().contains(text));
    }

    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("Нет на экране: " + text + "\n" + text(root), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The content of the newest dialog still showing (the CRM's forms are dialogs). */
    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** NativeCrmActivity started as MainActivity starts it, for a signed-in stand-in account. */
    static NativeCrmActivity crm(String login, String pin, String section) throws Exception {
        JSONObject account = StandIn.signIn(login, pin);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativeCrmActivity.class)
                .putExtra("account", account.toString()).putExtra("section", section);
        return Robolectric.buildActivity(NativeCrmActivity.class, intent).setup().get();
    }
}
