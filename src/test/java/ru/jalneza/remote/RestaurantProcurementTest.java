/*
 * Drives the procurement section end to end, then tests SitePurchaseProgress on its own. The first
 * three tests log in as anna, filter and search orders, change an order's status from its detail
 * form, and record and void a purchase. Each of them checks both the detail form and the list
 * behind it. The later tests host SitePurchaseProgress in Host, an activity whose bridge runs
 * queued work inline, keeps every posted action and answers from a scripted queue. That way a test
 * decides, post by post, whether the server records, refuses or fails. entry, ask, ok and input
 * are the shared helpers for those dialogs.
 */
package ru.jalneza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.jalneza.remote.RestaurantUi.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Restaurant part 2: procurement orders against the CRM stand-in, then the rules of SitePurchaseProgress. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantProcurementTest {
    /**
     * Waits for the "Найдено: " counter so the list has loaded before any search is typed; an
     * empty search leaves the list unfiltered.
     */
    private static View procurement(String search) throws Exception {
        View screen = open("anna", "2468", "procurement");
        awaitText(screen, "Найдено: ");
        if (!search.isEmpty()) type(Screens.field(screen, "Номер, товар или ответственный"), search);
        return screen;
    }

    @Test public void ordersByStatusAndSearchOpenTheirDetail() throws Exception {
        View screen = procurement("");
        // The filter label shows the current choice followed by "  ▾", so after picking "Отменена"
        // it has to be tapped as "Отменена  ▾" to get back to "Все".
        tap(screen, "Все  ▾");
        pick("Отменена");
        awaitText(screen, "Найдено: 1\n№ 4");
        tap(screen, "Отменена  ▾");
        pick("Все");
        // Searching by a product name finds the order holding that product, here № 1, whose card
        // also carries a "Закуплено " progress line.
        type(Screens.field(screen, "Номер, товар или ответственный"), "пармезан");
        awaitText(screen, "Найдено: 1\n№ 1");
        assertTrue(shows(screen, "Закуплено "));
        tap(card(screen, "№ 1"));
        View detail = form("Заявка №1");
        // Each part doubles as the assertion message, so a failure names the missing text.
        for (String part : new String[] {"Ответственный: Алексей Иванов", "Сыр пармезан", "Цена не указана", "Известная часть"})
            assertTrue(part, shows(detail, part));
    }

    /** The status rules: an unchanged one sends nothing, a final one is asked first, then the order is read-only. */
    @Test public void statusChangeAsksBeforeAFinalStatus() throws Exception {
        View screen = procurement("томаты");
        awaitText(screen, "Найдено: 1\n№ 6");
        tap(card(screen, "№ 6"));
        View form = form("Заявка №6");
        Spinner status = after(form, "Статус заявки");
        // Chooses a status other than the current one; the spinner order used below is 0
        // "Сохранена", 1 "В работе", 2 "Выполнена", as the later confirmation title bears out.
        String next = "Сохранена".equals(status.getSelectedItem()) ? "В работе" : "Сохранена";
        // Saving the status already selected is not sent; the form answers "Статус не изменён."
        // instead.
        tap(form, "Сохранить статус");
        awaitText(form, "Статус не изменён.");
        status.setSelection(next.equals("В работе") ? 1 : 0);
        tap(form, "Сохранить статус");
        // A non-final status is saved without a question, and the list card then shows it under
        // the order number.
        closed(screen, "№ 6\n" + next);

        tap(card(screen, "№ 6"));
        View again = form("Заявка №6");
        ((Spinner) after(again, "Статус заявки")).setSelection(2);
        AlertDialog confirm = ask(again, "Сохранить статус");
        assertEquals("Подтвердить статус «Выполнена»?", shadowOf(confirm).getTitle().toString());
        // Declining keeps the form open and leaves the card at the previous status.
        tap(confirm.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(again.isAttachedToWindow() && shows(screen, "№ 6\n" + next));
        tap(again, "Сохранить статус");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        closed(screen, "№ 6\nВыполнена");
        tap(card(screen, "№ 6"));
        // Once the status is final, the reopened form offers neither the status save nor the
        // purchase button.
        View done = form("Итоговый статус. Изменение недоступно.");
        assertTrue(all(done, "Сохранить статус").isEmpty() && all(done, "Внести покупку").isEmpty());
    }

    @Test public void aPurchaseOnALineMovesItsProgressAndHistoryAndCanBeVoided() throws Exception {
        View screen = procurement("говядина");
        awaitText(screen, "Найдено: 1\n№ 1");
        // The card's progress line before the purchase, used later to see it change and then come
        // back after the void.
        String bar = line(screen, "Закуплено ");
        tap(card(screen, "№ 1"));
        // The detail line reads "Куплено <quantity> из 10 кг", so the second space-separated token
        // is the amount already bought.
        double bought = Double.parseDouble(line(form("Заявка №1"), "Куплено ").split(" ")[1]);
        AlertDialog purchase = ask(Screens.dialog(), "Внести покупку");
        input(purchase).setText("1,5");
        ok(purchase);
        // "0.###" drops trailing zeros, so 2 bought plus 1.5 is expected as 3.5.
        String after = "Куплено " + new DecimalFormat("0.###").format(bought + 1.5) + " из 10 кг";
        View row = (View) Screens.find(form(after), after).getParent();
        // The row's bar counts hundredths of the unit: 3.5 kg bought gives (int) 350.
        assertEquals((int) ((bought + 1.5) * 100), Screens.first(row, ProgressBar.class).getProgress());
        Screens.await(() -> !bar.equals(line(screen, "Закуплено ")));

        tap(Screens.find(row, "История покупок · "));
        // The last void button belongs to the purchase just added, since voiding it brings the
        // bought amount back to its original value.
        tap(last(row, "Отменить отметку"));
        AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
        input(cancel).setText("Ошиблись строкой");
        ok(cancel);
        // After the void the form shows the original amount again, and the history names who
        // voided the entry.
        View back = form("Куплено " + new DecimalFormat("0.###").format(bought) + " из 10 кг");
        tap(Screens.find(back, "История покупок · "));
        assertTrue(shows(back, "Отменил: Управляющий (ONIX Remote) · "));
        Screens.await(() -> bar.equals(line(screen, "Закуплено ")));
    }
    // ---- SitePurchaseProgress, with a host that answers as a test tells it ----

    public static class Host extends Activity implements SitePurchaseProgress.Bridge {
        /**
         * Copies are made from each action's JSON text, so later changes to the object passed in
         * don't show here.
         */
        final List<JSONObject> posts = new ArrayList<>();
        /**
         * One answer is consumed per post, in order: an Exception is thrown from the post,
         * anything else is returned as its JSON; posting with the queue empty fails with
         * ArrayDeque's NoSuchElementException.
         */
        final ArrayDeque<Object> answers = new ArrayDeque<>();
        /**
         * reread is what every re-read of the order returns, an empty object unless a test sets
         * it; rendered stays null until a render is asked for.
         */
        JSONObject reread = new JSONObject(), rendered;

        /**
         * Running the task inline lets every post, re-read and render finish before the tapped
         * click returns, so assertions can follow a tap directly.
         */
        @Override public void sitePurchaseQueue(Runnable task) { task.run(); }
        @Override public JSONObject sitePurchasePost(JSONObject action) throws Exception {
            posts.add(new JSONObject(action.toString()));
            Object answer = answers.remove();
            if (answer instanceof Exception) throw (Exception) answer;
            return (JSONObject) answer;
        }
        @Override public JSONObject sitePurchaseRead(long id) { return reread; }
        @Override public void sitePurchaseRender(JSONObject detail) { rendered = detail; }
    }

    /**
     * 5 packs with 1 bought and 4 remaining, plus one voidable history entry e1; org.json accepts
     * the unquoted keys and single quotes.
     */
    private static final String LINE = "{id:51,item_name:'Перчатки',quantity:5,unit:'уп',purchased_quantity:1,remaining_quantity:4,"
            + "purchase_history:[{event_id:'e1',profile_name:'Ира',quantity:1,created_at:'2025-03-14T10:00:00+03:00',can_void:true}]}";

    /** A line's purchase views in a new showing dialog of the host; root.isAttachedToWindow() tells if it still shows. */
    private static LinearLayout entry(Host host, String status, String line, boolean edit) throws Exception {
        Dialog parent = new Dialog(host);
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        parent.setContentView(root);
        parent.show();
        // The order has id 5 and the given status; turning edit off is one of the cases in which
        // the purchase button is hidden.
        SitePurchaseProgress.append(host, root, new JSONObject(line), new JSONObject().put("id", 5).put("status", status), parent, edit);
        return root;
    }

    /**
     * Relies on the tap having opened the newest alert dialog.
     */
    private static AlertDialog ask(View root, String button) {
        tap(root, button);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) { tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE)); }

    @Test public void aPurchaseTakesAQuantityUpToTheRestAndRetriesWithTheSameEventId() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        LinearLayout root = entry(host, "В работе", LINE, true);
        AlertDialog purchase = ask(root, "Внести покупку");
        // The quantity field starts at the line's remaining quantity, 4.
        assertEquals("4", input(purchase).getText().toString());
        // Zero, more than the remaining 4, more than three decimals, a negative and words are each
        // refused inside the dialog, and none reaches the bridge.
        for (String wrong : new String[] {"0", "4.001", "1.2345", "-1", "две"}) {
            input(purchase).setText(wrong);
            ok(purchase);
            assertTrue(wrong, purchase.isShowing() && input(purchase).getError() != null && host.posts.isEmpty());
        }
        // The comma form "1,250" is accepted and sent as "1.25".
        input(purchase).setText("1,250");
        host.answers.add(new IOException("нет связи"));
        ok(purchase);
        JSONObject sent = host.posts.get(0);
        // The action carries the order id 5, the line id 51 and the quantity as a string.
        assertEquals("record_purchase|5|51|1.25", sent.getString("action") + "|" + sent.getLong("id") + "|" + sent.getLong("line_id") + "|" + sent.getString("quantity"));
        // An event id is made before the first post; the retry below resends it unchanged.
        assertTrue(sent.getString("event_id").length() > 8);

        // The failed post leaves a "Повторить запись" button whose dialog is prefilled with the
        // failed quantity.
        AlertDialog retry = ask(root, "Повторить запись");
        assertEquals("1.25", input(retry).getText().toString());
        // While a retry is pending, a different quantity is refused with an error naming the two
        // ways out.
        input(retry).setText("2");
        ok(retry);
        assertEquals("Сначала повторите прежнюю запись или обновите заявку", input(retry).getError().toString());
        input(retry).setText("1.25");
        host.answers.add(new JSONObject().put("recorded", true));
        host.reread = new JSONObject().put("purchase_progress", true);
        ok(retry);
        assertEquals(sent.toString(), host.posts.get(1).toString());
        // Success needs both recorded:true from the post and a re-read with purchase_progress;
        // then the re-read detail is rendered and the parent dialog is dismissed.
        assertTrue(host.rendered == host.reread && !root.isAttachedToWindow());
    }

    /** Success needs recorded:true and a re-read with purchase_progress:true; a void needs a reason; where the buttons show. */
    @Test public void aMarkNeedsBothConfirmationsAndAVoidNeedsAReason() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        LinearLayout root = entry(host, "Сохранена", LINE, true);
        // Answers are refused, then recorded twice; the re-read stays empty until the third
        // attempt.
        host.answers.add(new JSONObject().put("recorded", false));
        host.answers.add(new JSONObject().put("recorded", true));
        host.answers.add(new JSONObject().put("recorded", true));
        // recorded:false, and recorded:true with a re-read lacking purchase_progress, both leave
        // the entry open, render nothing and keep the retry button.
        for (String button : new String[] {"Внести покупку", "Повторить запись"}) {
            ok(ask(root, button));
            assertTrue(root.isAttachedToWindow() && host.rendered == null && !all(root, "Повторить запись").isEmpty());
        }
        host.reread = new JSONObject().put("purchase_progress", true);
        ok(ask(root, "Повторить запись"));
        assertTrue(host.rendered == host.reread && !root.isAttachedToWindow() && host.posts.size() == 3);

        root = entry(host, "В работе", LINE, true);
        // The history header ends with the entry count, here 1.
        tap(root, "История покупок · 1");
        AlertDialog cancel = ask(root, "Отменить отметку");
        // An empty reason is refused: the dialog stays and no fourth post is made.
        ok(cancel);
        assertTrue(cancel.isShowing() && host.posts.size() == 3);
        // Spaces around the reason are trimmed before sending, and the entry is named by its event
        // id as purchase_id.
        input(cancel).setText("  Не та строка ");
        host.answers.add(new JSONObject().put("recorded", true));
        ok(cancel);
        JSONObject sent = host.posts.get(3);
        assertEquals("void_purchase|e1|Не та строка", sent.getString("action") + "|" + sent.getString("purchase_id") + "|" + sent.getString("reason"));

        // No purchase button for a final status, with edit off, or when nothing remains to buy.
        assertTrue(all(entry(host, "Выполнена", LINE, true), "Внести покупку").isEmpty());
        assertTrue(all(entry(host, "В работе", LINE, false), "Внести покупку").isEmpty());
        assertTrue(all(entry(host, "В работе", LINE.replace("remaining_quantity:4", "remaining_quantity:0"), true), "Внести покупку").isEmpty());
    }

    /**
     * The first EditText in the dialog's window is its quantity or reason field.
     */
    private static EditText input(AlertDialog dialog) { return Screens.first(dialog.getWindow().getDecorView(), EditText.class); }
}
