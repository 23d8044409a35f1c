package ru.jalneza.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {
    // Screen responses keyed by "scope|target"; size counted in kilobytes of JSON text.
    private static final LruCache<String, JSONObject> SCREEN_CACHE = new LruCache<String, JSONObject>(4096) {
        @Override protected int sizeOf(String key, JSONObject value) {
            // Entries under 1024 characters still count as 1, so the cache holds at most 4096
            // entries; a 3500-character response counts as 3.
            return Math.max(1, value.toString().length() / 1024);
        }
    };

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService reads = Executors.newFixedThreadPool(2);
    private final ExecutorService backgroundLoads = Executors.newSingleThreadExecutor(runnable ->
            new Thread(() -> {
                // Priority is set inside the worker thread, so it applies to that thread itself.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }, "onix-crm-prefetch"));
    /**
     * One writer thread runs status changes one at a time.
     */
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    private boolean backgroundPrefetchStarted;
    private LinearLayout list;
    private TextView status;
    private JSONObject botCatalog;
    private String section = "warehouse";
    private String procurementStatus = "";
    private boolean closed;
    private long generation;

    private void renderHeatmap(JSONArray rows) {
        if (rows == null || rows.length() == 0) return;
        LinearLayout card = card(list);
        card.addView(text("Нагрузка по дням и часам", 14, 0xffcbe9ff, true), lp(-1, 26));
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        GridLayout grid = new GridLayout(this);
        // One label column plus 24 hours, and one header row plus 7 days.
        grid.setColumnCount(25); grid.setRowCount(8);
        grid.addView(text("", 8, 0xff7197b2, false), new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0)));
        for (int h = 0; h < 24; h++) {
            TextView label = text(String.format(Locale.US, "%02d", h), 8, 0xff7197b2, false);
            label.setGravity(android.view.Gravity.CENTER);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(h + 1));
            p.width = dp(23); p.height = dp(26);
            grid.addView(label, p);
        }
        String[] days = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};
        // Starting at 1 avoids division by zero and keeps revenues below 1 faint.
        double max = 1;
        for (int i = 0; i < rows.length(); i++)
            max = Math.max(max, rows.optJSONObject(i).optDouble("revenue"));
        for (int day = 0; day < 7; day++) {
            TextView label = text(days[day], 8, 0xff7197b2, true);
            label.setGravity(android.view.Gravity.CENTER);
            weekendColor(label);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams(GridLayout.spec(day + 1), GridLayout.spec(0));
            p.width = dp(28); p.height = dp(26);
            grid.addView(label, p);
            for (int hour = 0; hour < 24; hour++) {
                // Rows are read as day*24+hour, Monday first; a missing row draws an empty cell at
                // the lowest alpha.
                JSONObject row = rows.optJSONObject(day * 24 + hour);
                double revenue = row == null ? 0 : row.optDouble("revenue");
                double ratio = Math.max(0, Math.min(1, revenue / max));
                // Alpha runs from 20 to 225; a ratio of 0.5 gives 122.
                int alpha = (int) ((float) ratio * 205 + 20);
                TextView cell = text(row != null && row.optInt("receipts") > 0 ? String.valueOf(row.optInt("receipts")) : "", 10, 0xffcbe9ff, false);
                cell.setGravity(android.view.Gravity.CENTER);
                cell.setBackgroundColor((alpha << 24) | 0x168cff);
                cell.setContentDescription(days[day] + " " + String.format(Locale.US, "%02d", hour) + ":00 · " + money(revenue));
                GridLayout.LayoutParams cp = new GridLayout.LayoutParams(GridLayout.spec(day + 1), GridLayout.spec(hour + 1));
                cp.width = dp(23); cp.height = dp(26); cp.setMargins(dp(1), dp(1), dp(1), dp(1));
                grid.addView(cell, cp);
            }
        }
        scroll.addView(grid);
        card.addView(scroll, gap(lp(-1, 224), 4));
        note(card, "В ячейках — число чеков. Прокрутите по горизонтали, чтобы увидеть все часы.");
    }

    private String procurementAmount(JSONObject order) {
        // A null total means some prices are missing; the known partial sum and the count of
        // missing prices are shown instead.
        return order.isNull("total_amount")
                ? "Известно: " + money(order.optDouble("known_amount")) + " · без " + order.optInt("missing_prices") + " цен"
                : money(order.optDouble("total_amount"));
    }

    private void renderProcurement(JSONObject data) throws Exception {
        JSONArray orders = data.optJSONArray("orders");
        if (orders == null) throw new Exception("Нет данных о заявках.");
        list.removeAllViews();
        note(list, "Найдено: " + orders.length() + (data.optBoolean("has_more") ? " · последние 90 заявок" : ""));
        if (orders.length() == 0) {
            note(list, "Сохранённых заявок по выбранному фильтру нет.");
            return;
        }
        for (int i = 0; i < orders.length(); i++) siteOrderCard(list, orders.getJSONObject(i));
    }

    private void openProcurement(long orderId) {
        if (orderId <= 0) return;
        request(() -> get("/admin/api/procurement-orders?id=" + orderId), this::procurementDetail);
    }

    private void procurementDetail(JSONObject data) throws Exception {
        JSONObject order = data.getJSONObject("order");
        JSONArray lines = data.getJSONArray("lines");
        String current = order.getString("status");
        long id = order.getLong("id");
        Form form = new Form("Заявка №" + id);
        note(form.fields, siteProcurementDate(order.optString("created_at")) + " · смена " + order.optString("shift_no", "—"));
        note(form.fields, "Ответственный: " + order.optString("responsible_name", "Не указан"));
        note(form.fields, "Статус: " + current);
        note(form.fields, "Состав заявки · " + order.optInt("line_count") + " позиций");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            LinearLayout row = siteListRow(form.fields);
            row.addView(text(line.optString("item_name"), 13, 0xffcbe9ff, true), lp(-1, -2));
            String group = line.optString("group_name");
            siteGroupStripe(row, group); note(row, group);
            siteProcurementValues(row, n(line.optDouble("quantity")) + " " + line.optString("unit"),
                    line.isNull("price") ? "Цена не указана" : money(line.optDouble("price")),
                    line.isNull("amount") ? "—" : money(line.optDouble("amount")));
            siteProcurementProgress(row, lines.getJSONObject(i), order, form);
        }
        siteOrderSummary(form.fields, order);
        // Final statuses hide the save button even for users with edit rights.
        boolean terminal = "Выполнена".equals(current) || "Отменена".equals(current);
        if (!can("operationsEdit") || terminal) {
            note(form.fields, terminal
                    ? "Итоговый статус. Изменение недоступно."
                    : "Только просмотр. Нет прав на изменение статуса.");
            form.save.setVisibility(View.GONE);
            return;
        }
        Spinner statuses = form.choice("Статус заявки", new String[]{
                "Сохранена", "В работе", "Выполнена", "Отменена"}, current);
        form.save.setText("Сохранить статус");
        form.save.setOnClickListener(v -> {
            String next = selected(statuses);
            // An unchanged selection sends nothing.
            if (next.equals(current)) {
                form.error.setText("Статус не изменён.");
                return;
            }
            Runnable save = () -> {
                form.save.setEnabled(false); statuses.setEnabled(false);
                form.error.setText("Сохраняем в ONIX…");
                writes.execute(() -> {
                    try {
                        JSONObject response = post("/admin/api/procurement-orders", object(
                                "id", id, "expected_status", current, "status", next));
                        // A response without the requested status counts as failure, even when the
                        // request itself succeeded.
                        if (!next.equals(response.optString("status")))
                            throw new Exception("Сервер не подтвердил статус.");
                        invalidateCache(cacheScope());
                        // Reloads only if the user is still in the procurement section.
                        main.post(() -> { if (closed) return; form.dialog.dismiss(); if ("procurement".equals(section)) load(); });
                    } catch (Exception e) {
                        // The error is shown only while the dialog is still open; the controls are
                        // re-enabled for another attempt.
                        main.post(() -> { if (!closed && form.dialog.isShowing()) {
                            form.error.setText((e.getMessage() == null ? "Изменение не подтверждено." : e.getMessage()) + " Обновите заявку перед повтором.");
                            form.save.setEnabled(true); statuses.setEnabled(true);
                        }});
                    }
                });
            };
            // Completing or cancelling needs confirmation because those statuses are final.
            if ("Выполнена".equals(next) || "Отменена".equals(next))
                new AlertDialog.Builder(this).setTitle("Подтвердить статус «" + next + "»?")
                        .setMessage("После завершения или отмены статус этой заявки больше нельзя изменить.")
                        .setNegativeButton("Назад", null).setPositiveButton("Подтвердить", (a, w) -> save.run()).show();
            else save.run();
        });
    }

    private void renderCurrent(JSONObject data) throws Exception {
        // Any unlisted section falls through to the inventory renderer.
        if ("home".equals(section)) renderHome(data);
        else if ("bot-menu".equals(section) || "loyalty".equals(section)) {
            botCatalog = data;
            renderBotCatalog(data);
        } else if ("outgoings".equals(section)) renderOutgoings(data);
        else if ("procurement".equals(section)) renderProcurement(data);
        else if ("analytics".equals(section)) renderAnalytics(data);
        else if ("schedule".equals(section)) renderSchedule(data);
        else if ("customers".equals(section)) renderCustomers(data);
        else renderInventory(data);
    }

    private void load() {
        if (!allowed()) return;
        String target = currentTarget(); String scope = cacheScope();
        // Each load takes a new token; responses that come back after a newer load started, or
        // after the screen closed, are dropped at the token checks below.
        long token = ++generation;
        long version = cacheVersion(scope);
        // Customers and procurement are never read from or written to the screen cache; they
        // always show server data.
        boolean clientCacheSafe = !"customers".equals(section) && !"procurement".equals(section);
        JSONObject cached = clientCacheSafe
                ? SCREEN_CACHE.get(scope + "|" + target) : null;
        if (cached != null) try {
            // Rendering works on a fresh copy parsed from text, so a renderer keeping the object,
            // as botCatalog does, never shares the cached entry.
            JSONObject copy = new JSONObject(cached.toString());
            renderCurrent(copy);
            status.setTextColor(0xff7197b2);
            status.setText("Сохранённые данные · проверяем актуальность…");
        } catch (Exception ignored) {
            cached = null;
            SCREEN_CACHE.remove(scope + "|" + target);
        }
        else {
            status.setTextColor(0xff7197b2);
            status.setText("Загружаем данные…");
        }
        final JSONObject shownCache = cached;
        reads.execute(() -> {
            try {
                JSONObject fresh = get(target);
                // When the fresh text equals what is already shown, the re-render is skipped and
                // only the status line changes.
                boolean unchanged = shownCache != null
                        && shownCache.toString().equals(fresh.toString());
                // The version is read before the request starts, so the caching check also covers
                // invalidations made while the request was in flight.
                if (clientCacheSafe) cacheIfCurrent(scope, version, target, fresh);
                main.post(() -> {
                    if (closed || token != generation) return;
                    try {
                        if (!unchanged) {
                            renderCurrent(fresh);
                            // Runs only on the first render of a load, not when fresh data
                            // replaces cached content.
                            if (shownCache == null) UiMotion.update(list);
                        }
                        status.setTextColor(0xff7197b2); status.setText("Обновлено из CRM");
                        // Prefetch starts once per activity, 350 ms after the first successful
                        // load; the flag is checked again inside because several loads can
                        // schedule it first.
                        if (!backgroundPrefetchStarted)
                            main.postDelayed(() -> prefetchOtherScreens(target), 350);
                    } catch (Exception error) { error(error); }
                });
            } catch (Exception error) { main.post(() -> {
                if (closed || token != generation) return;
                // With cached content on screen, a network failure leaves it visible and reports
                // no connection instead of an error.
                if (shownCache != null) {
                    status.setTextColor(0xff7197b2);
                    status.setText("Показаны сохранённые данные · нет связи с CRM");
                } else error(error);
            }); }
        });
    }

    private void prefetchOtherScreens(String active) {
        if (closed || backgroundPrefetchStarted) return;
        backgroundPrefetchStarted = true;
        ArrayList<String> targets = new ArrayList<>();
        if (can("warehouseView")) targets.add("/admin/api/warehouse?category=" + Uri.encode("Все") + "&q=&page=1");
        if (can("operationsView")) targets.add("/admin/api/operations?stage=recipes&q=");
        // Seven days including today.
        if (can("analyticsView")) targets.add("/admin/api/report?view=analytics&from=" + LocalDate.now().minusDays(6) + "&to=" + LocalDate.now());
        // The first seven characters of an ISO date give the year and month.
        if (can("scheduleView")) targets.add("/admin/api/schedule?month=" + LocalDate.now().toString().substring(0, 7) + "&page=1&page_size=4");
        // The target load() just fetched is skipped; this matches only an identical URL string.
        targets.remove(active);
        String scope = cacheScope(); long version = cacheVersion(scope);
        backgroundLoads.execute(() -> {
            for (String target : targets) {
                // Stops once the scope's cache version changes, so entries from before a write are
                // not stored.
                if (closed || Thread.currentThread().isInterrupted() || cacheVersion(scope) != version) return;
                if (SCREEN_CACHE.get(scope + "|" + target) != null) continue;
                try {
                    JSONObject fresh = get(target);
                    // The request may block for a long time, so closing is checked again before
                    // caching.
                    if (closed || Thread.currentThread().isInterrupted()) return;
                    cacheIfCurrent(scope, version, target, fresh);
                } catch (Exception ignored) {
                    // Prefetch failures are silent; user-triggered loads show their own state.
                }
            }
        });
    }

}
