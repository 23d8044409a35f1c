/*
 * Builds purchase-progress views from order JSON and appends text rows, progress bars and buttons
 * to a given LinearLayout. append shows one order line's purchased and remaining quantities, its
 * buyers and a collapsible purchase history, and adds Entry buttons for recording a purchase or
 * voiding a history event. An Entry builds a request JSON and hands it to the host activity, which
 * must implement Bridge, to post it, reread the order and re-render it. A static weak map keyed by
 * the parent dialog marks a submission in progress, so other entries in the same dialog refuse to
 * start until it ends.
 */
package ru.jalneza.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SitePurchaseProgress {
    /**
     * Entry casts the host activity to this interface. submit hands its network work to
     * sitePurchaseQueue, and the task posts its result back through runOnUiThread. A
     * RuntimeException thrown by sitePurchaseQueue is treated as the task not being started.
     */
    public interface Bridge {
        void sitePurchaseQueue(Runnable task);
        JSONObject sitePurchasePost(JSONObject action) throws Exception;
        JSONObject sitePurchaseRead(long id) throws Exception;
        void sitePurchaseRender(JSONObject detail) throws Exception;
    }
    /**
     * Holds the dialogs that have a submission running; only key membership matters, and the weak
     * keys let an unreferenced dialog drop out. Both put and remove happen on the UI thread in
     * this code.
     */
    private static final WeakHashMap<Dialog, Boolean> busy = new WeakHashMap<>();
    public static void append(Activity activity, LinearLayout root, JSONObject line,
                       JSONObject order, Dialog dialog, boolean edit) {
        // A line without both progress fields gets no progress section at all, not even the
        // quantity note.
        if (!line.has("purchased_quantity") || !line.has("remaining_quantity")) return;
        double planned = line.optDouble("quantity", 0), purchased = line.optDouble("purchased_quantity", 0);
        double left = line.optDouble("remaining_quantity", 0); String unit = line.optString("unit", "");
        note(activity, root, "Куплено " + fmt(purchased) + " из " + fmt(planned) + " " + unit, 0xff7bcaaa);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The bar runs from 0 to 1000 to get finer steps than percent, e.g. purchased 2.5 of
        // planned 4 gives 625. Overbuying is capped at 1000, and a planned quantity of 0 or less
        // shows an empty bar instead of dividing by zero.
        bar.setMax(1000); bar.setProgress(planned > 0 ? (int)Math.min(1000, purchased * 1000 / planned) : 0);
        bar.setProgressTintList(ColorStateList.valueOf(0xff7bcaaa));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff10212e));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 4));
        barParams.topMargin = dp(activity, 5); root.addView(bar, barParams);
        // Any remaining quantity of 0 or below, negative included, counts as fully purchased.
        note(activity, root, left > 0 ? "Осталось " + fmt(left) + " " + unit : "Закуплено полностью", 0xff45cfff);
        // Array entries that are not objects are skipped, and a buyer without profile_name is
        // labelled with its profile_id instead.
        JSONArray buyers = line.optJSONArray("purchased_by");
        if (buyers != null) for (int i = 0; i < buyers.length(); i++) {
            JSONObject buyer = buyers.optJSONObject(i); if (buyer == null) continue;
            note(activity, root, buyer.optString("profile_name", "Профиль " + buyer.optString("profile_id"))
                    + " · " + fmt(buyer.optDouble("quantity", 0)) + " " + unit, 0xff87a7bb);
        }
        JSONArray history = line.optJSONArray("purchase_history");
        // The history starts collapsed. wrap is added right after its toggle so that the events
        // appear under the button that shows and hides them.
        if (history != null && history.length() > 0) {
            LinearLayout wrap = new LinearLayout(activity); wrap.setOrientation(LinearLayout.VERTICAL);
            wrap.setVisibility(View.GONE); Button toggle = new Button(activity); toggle.setAllCaps(false);
            toggle.setTextSize(11); toggle.setTextColor(0xff45cfff);
            toggle.setText("История покупок · " + history.length());
            toggle.setBackground(shape(activity, 0xff07111a, 0xff1c3c52));
            root.addView(toggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 36)));
            root.addView(wrap);
            toggle.setOnClickListener(v -> wrap.setVisibility(wrap.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            for (int i = 0; i < history.length(); i++) {
                JSONObject event = history.optJSONObject(i); if (event == null) continue;
                boolean voided = event.optBoolean("voided");
                String label = event.optString("profile_name") + " · " + fmt(event.optDouble("quantity", 0))
                        + " " + unit + " · " + date(event.optString("created_at"));
                // A voided event is shown in red with a second row giving who voided it, when and
                // why. A live event gets a void button only in edit mode when the server sets
                // can_void, and that button goes into wrap, so it is hidden along with the
                // history.
                note(activity, wrap, label, voided ? 0xffed929e : 0xffcbe9ff);
                if (voided) note(activity, wrap, "Отменил: " + event.optString("voided_by") + " · "
                        + date(event.optString("voided_at")) + " · " + event.optString("void_reason"), 0xff87a7bb);
                else if (edit && event.optBoolean("can_void")) new Entry(activity, wrap, line, order, dialog, left, unit, event);
            }
        }
        String status = order.optString("status");
        // The record button needs edit mode, a positive remaining quantity, one of the two listed
        // statuses matched exactly, and a positive line id, because the request carries that id.
        if (edit && left > 0 && ("Сохранена".equals(status) || "В работе".equals(status)) && line.optLong("id", 0) > 0)
            new Entry(activity, root, line, order, dialog, left, unit);
    }

    /**
     * One button together with the dialog and request state behind it. A null target means record
     * mode; otherwise the entry voids the given history event. The button's click listener keeps
     * the instance alive.
     */
    private static final class Entry {
        private final Activity activity; private final Bridge bridge; private final Dialog parent;
        /**
         * left and unit are the values from when the section was rendered. They are never updated
         * here, and after a success the host re-renders from fresh data.
         */
        private final JSONObject line, order, target; private final double left; private final String unit;
        // Kept after a failed submit so a retry sends the same event_id.
        private final Button button; private JSONObject pending; private boolean inFlight;

        private Entry(Activity activity, LinearLayout parentView, JSONObject line, JSONObject order,
                      Dialog parent, double left, String unit) {
            this(activity, parentView, line, order, parent, left, unit, null);
        }

        private Entry(Activity activity, LinearLayout parentView, JSONObject line, JSONObject order,
                      Dialog parent, double left, String unit, JSONObject target) {
            this.target = target;
            // The cast throws during append if the activity does not implement Bridge.
            this.activity = activity; this.bridge = (Bridge) activity; this.parent = parent;
            this.line = line; this.order = order; this.left = left; this.unit = unit;
            button = new Button(activity); button.setAllCaps(false);
            button.setText(target == null ? "Внести покупку" : "Отменить отметку");
            button.setTextSize(12); button.setTextColor(0xff45cfff);
            button.setBackground(shape(activity, 0xff071e30, 0xff1684ae));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 40));
            params.topMargin = dp(activity, 6); parentView.addView(button, params);
            button.setOnClickListener(v -> { if (target == null) open(); else openVoid(); });
        }

        private void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }

        private void open() {
            // Refuses while this entry or any other entry in the same parent dialog is submitting.
            if (inFlight || busy.containsKey(parent)) { toast("Сначала завершите текущую запись"); return; }
            EditText input = new EditText(activity); input.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL); input.setSingleLine(true);
            // On a retry the field is refilled with the pending quantity so that the same amount
            // is resent. Otherwise it holds the full remaining amount. fmt may use a locale comma,
            // which the parser below accepts.
            input.setText(pending != null ? pending.optString("quantity") : fmt(left)); input.selectAll();
            LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 8));
            note(activity, content, "К закупке: " + fmt(left) + " " + unit, 0xff87a7bb);
            content.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 44)));
            AlertDialog purchase = new AlertDialog.Builder(activity).setTitle(line.optString("item_name"))
                    .setView(content).setNegativeButton("Отмена", null)
                    .setPositiveButton("Записать", null).create();
            // The positive button's listener is replaced after show so that invalid input keeps
            // the dialog open. The default listener would dismiss it on any click.
            purchase.setOnShowListener(shown -> purchase.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(v -> {
                        try {
                            // A comma is read as a decimal point, and trailing zeros are stripped,
                            // so "1,500" becomes 1.5 with scale 1 and is sent as "1.5". Empty
                            // text, zero, negatives, more than three decimals such as 0.1234, or
                            // anything above left all reach the catch and show the range message.
                            BigDecimal quantity = new BigDecimal(input.getText().toString().trim()
                                    .replace(',', '.')).stripTrailingZeros();
                            if (quantity.signum() <= 0 || quantity.scale() > 3
                                    || quantity.compareTo(BigDecimal.valueOf(left)) > 0) throw new IllegalArgumentException();
                            // Once a request is pending, only the same quantity string is
                            // accepted, so its event_id is never reused for a different amount.
                            if (pending != null && !quantity.toPlainString()
                                    .equals(pending.optString("quantity"))) {
                                input.setError("Сначала повторите прежнюю запись или обновите заявку"); return;
                            }
                            // The request and its random event_id are created only once. Every
                            // later retry resends this same object.
                            if (pending == null) pending = new JSONObject()
                                    .put("action", "record_purchase").put("id", order.getLong("id"))
                                    .put("line_id", line.getLong("id"))
                                    .put("quantity", quantity.toPlainString())
                                    .put("event_id", UUID.randomUUID().toString());
                            // The input dialog closes before submit marks the entry busy. A retry
                            // therefore reopens it through the button.
                            purchase.dismiss(); submit();
                        } catch (Exception e) { input.setError("Введите количество от 0 до "
                                + fmt(left) + " (не более 3 знаков после запятой)"); }
                    }));
            purchase.show();
        }

        private void openVoid() {
            if (inFlight || busy.containsKey(parent)) { toast("Сначала завершите текущую запись"); return; }
            // On a retry the pending reason is restored. The reason is capped at 300 characters.
            EditText input = new EditText(activity); input.setHint("Причина отмены"); input.setText(pending != null ? pending.optString("reason") : "");
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
            LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 8));
            note(activity, content, "Будет возвращено к закупке: " + fmt(target.optDouble("quantity", 0)) + " " + unit, 0xffed929e);
            content.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            AlertDialog voidDialog = new AlertDialog.Builder(activity).setTitle("Отменить отметку о покупке")
                    .setView(content).setNegativeButton("Назад", null)
                    .setPositiveButton("Подтвердить", null).create();
            voidDialog.setOnShowListener(shown -> voidDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String reason = input.getText().toString().trim();
                // A reason made only of whitespace is trimmed to empty and rejected.
                if (reason.isEmpty()) { input.setError("Укажите причину"); return; }
                // As with quantities, a pending void accepts only its original reason.
                if (pending != null && !reason.equals(pending.optString("reason"))) {
                    input.setError("Повторите исходный запрос или откройте заявку заново"); return;
                }
                try {
                    // purchase_id points at the history event's event_id, and the void request
                    // gets its own new event_id. If the target lacks event_id, getString throws
                    // and the toast is shown instead.
                    if (pending == null) pending = new JSONObject().put("action", "void_purchase")
                            .put("id", order.getLong("id")).put("line_id", line.getLong("id"))
                            .put("purchase_id", target.getString("event_id"))
                            .put("event_id", UUID.randomUUID().toString()).put("reason", reason);
                    voidDialog.dismiss(); submit();
                } catch (Exception e) { toast("Не удалось подготовить отмену"); }
            }));
            voidDialog.show();
        }

        private void submit() {
            // The check is repeated because both dialogs reach submit. The entry and its parent
            // dialog are marked busy before queueing.
            if (inFlight || busy.containsKey(parent)) return; inFlight = true; busy.put(parent, true);
            button.setEnabled(false); button.setText("Сохраняем…");
            try {
            // The task posts the request and then rereads the order. A thrown exception, a missing
            // recorded flag or a missing purchase_progress flag all give the same message. pending
            // is kept, so a retry uses the same event_id.
            bridge.sitePurchaseQueue(() -> {
                JSONObject updated = null; String error = null;
                try {
                    if (!bridge.sitePurchasePost(pending).optBoolean("recorded", false))
                        throw new IllegalStateException("Сервер не подтвердил запись");
                    updated = bridge.sitePurchaseRead(order.getLong("id"));
                    if (!updated.optBoolean("purchase_progress", false)) throw new IllegalStateException("Не удалось обновить данные");
                } catch (Exception e) { error = "Не удалось подтвердить запись. Повтор использует тот же ID покупки."; }
                final JSONObject current = updated; final String failure = error;
                activity.runOnUiThread(() -> {
                    // Busy state is cleared before the early return, so a closed dialog or
                    // finishing activity never stays marked busy.
                    busy.remove(parent);
                    inFlight = false;
                    // If the activity is going away or the dialog is closed, the result is dropped
                    // and the button keeps its disabled "saving" state.
                    if (activity.isFinishing() || activity.isDestroyed() || !parent.isShowing()) return;
                    if (failure != null) {
                        button.setEnabled(true); button.setText("Повторить запись"); toast(failure); return;
                    }
                    try {
                        // The dialog is closed before the refreshed detail is rendered. A render
                        // failure is reported as saved but stale.
                        parent.dismiss(); bridge.sitePurchaseRender(current);
                        toast(target == null ? "Покупка записана" : "Отметка отменена");
                    } catch (Exception ignored) {
                        toast("Изменение записано. Откройте заявку заново.");
                    }
                });
            });
            } catch (RuntimeException queueStopped) {
                // The queue refused the task, so the busy marks are undone and retry is allowed.
                // pending is left in place.
                busy.remove(parent); inFlight = false; button.setEnabled(true);
                button.setText("Повторить запись"); toast("Не удалось запустить запрос");
            }
        }
    }

    public static void appendOrder(Activity activity, LinearLayout root, JSONObject detail) {
        // Only purchase_lines_total is required; missing done or partial counts read as 0.
        if (!detail.has("purchase_lines_total")) return;
        int total = detail.optInt("purchase_lines_total"), done = detail.optInt("purchase_lines_done"),
                partial = detail.optInt("purchase_lines_partial");
        note(activity, root, "Закуплено " + done + " из " + total + " позиций"
                + (partial > 0 ? " · Частично " + partial : ""), 0xff87a7bb);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The max is at least 1 so that an order with zero lines still gets a valid, empty bar.
        bar.setMax(Math.max(total, 1)); bar.setProgress(done); bar.setProgressTintList(ColorStateList.valueOf(0xff7bcaaa));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff10212e));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 4));
        params.topMargin = dp(activity, 4); root.addView(bar, params);
    }
    private static void note(Activity activity, LinearLayout root, String text, int color) {
        TextView view = new TextView(activity); view.setText(text); view.setTextColor(color); view.setTextSize(11);
        view.setPadding(0, dp(activity, 3), 0, 0); root.addView(view);
    }
    /**
     * An offset timestamp is shown in the device's time zone. Empty or unparseable text is
     * returned unchanged.
     */
    private static String date(String value) {
        try {
            return OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yy HH:mm"));
        } catch (Exception e) { return value; }
    }
    /**
     * Uses at most three fractional digits with no trailing zeros: 2.5 gives "2.5", 3.0 gives "3"
     * and 1.23456 gives "1.235". The separator follows the default locale.
     */
    private static String fmt(double value) { return new DecimalFormat("0.###").format(value); }
    private static int dp(Activity activity, int value) {
        // Converts density-independent units to pixels, rounded to the nearest whole pixel.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
    private static GradientDrawable shape(Activity activity, int fill, int stroke) {
        GradientDrawable background = new GradientDrawable(); background.setColor(fill);
        // Builds a filled rectangle with 2dp rounded corners and a 1dp border.
        background.setCornerRadius(dp(activity, 2)); background.setStroke(dp(activity, 1), stroke); return background;
    }
}
