package ru.jalneza.remote;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import org.json.JSONObject;

public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {
    private LinearLayout list;
    private LinearLayout filters;
    private String section = "warehouse";
    private String category = "Все";
    private String procurementStatus = "";
    /**
     * A single worker runs queued purchase writes one at a time, in the order they were submitted.
     */
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    /**
     * Prefetch work gets its own single thread so it never waits behind or delays queued writes.
     */
    private final ExecutorService backgroundLoads = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(() -> {
            // setThreadPriority applies to the calling thread, so it has to run inside the new
            // thread before the task starts.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            task.run();
        }, "onix-crm-prefetch");
        return thread;
    });

    private void siteGroupStripe(final LinearLayout row, final String group) {
        final int color;
        // Groups are matched by exact name. Several groups share a colour, and any other or empty
        // group gets the last colour.
        if ("Мясо и птица".equals(group)) color = 0xffd94a4a;
        else if ("Рыба и морепродукты".equals(group)) color = 0xff3b82f6;
        else if ("Морепродукты".equals(group)) color = 0xff3b82f6;
        else if ("Овощи и зелень".equals(group)) color = 0xff2fbf5f;
        else if ("Фрукты".equals(group)) color = 0xffe86ba8;
        else if ("Иное".equals(group)) color = 0xffe86ba8;
        else if ("Необычное".equals(group)) color = 0xffe86ba8;
        else if ("Сыры и молочные".equals(group)) color = 0xffd9c68b;
        else if ("Соусы и заправки".equals(group)) color = 0xff8a5cff;
        else if ("Гарниры и лаваш".equals(group)) color = 0xffd9a441;
        else if ("Упаковка".equals(group)) color = 0xff58b7e8;
        else if ("Бумажная продукция".equals(group)) color = 0xff9dafc2;
        else if ("Перчатки и расходники".equals(group)) color = 0xff8e9eac;
        else if ("Уборка".equals(group)) color = 0xff80b5ab;
        else color = 0xff6f8599;
        final ColorDrawable stripe = new ColorDrawable(color);
        // The row's current background becomes the bottom layer and the stripe is drawn over its
        // left 2dp. Calling this again on the same row wraps the earlier layers inside a new one.
        final LayerDrawable splat = new LayerDrawable(
            new Drawable[]{row.getBackground(), stripe}
        );
        // Per-layer size and gravity need API 23 or later.
        splat.setLayerWidth(1, dp(2));
        splat.setLayerGravity(1, Gravity.LEFT | Gravity.FILL_VERTICAL);
        row.setBackground(splat);
    }

    private LinearLayout siteListRow(final LinearLayout parent) {
        final LinearLayout row = col();
        pad(row, 9);
        final GradientDrawable base = new GradientDrawable();
        base.setColor(0xff050c13);
        final GradientDrawable divider = new GradientDrawable();
        divider.setColor(0xff10212e);
        final LayerDrawable splat = new LayerDrawable(new Drawable[]{base, divider});
        // The divider layer is 1dp tall at the bottom of the row, drawn over the base fill.
        splat.setLayerHeight(1, dp(1));
        splat.setLayerGravity(1, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        row.setBackground(splat);
        parent.addView(row, gap(lp(-1, -2), 2));
        return row;
    }

    private void siteNavIcon(final TextView tab, final String key, final boolean active) {
        try {
            // An icon "x" loads "onix-site-nav/x_on.png" when active and "x_off.png" otherwise.
            final String path = "onix-site-nav/" + key + (active ? "_on.png" : "_off.png");
            final InputStream input = getAssets().open(path);
            final Drawable drawable = Drawable.createFromStream(input, null);
            input.close();
            // A missing asset or an image that cannot be decoded leaves the tab without an icon.
            // Any exception is ignored.
            if (drawable != null) {
                final int size = dp(16);
                // setCompoundDrawables draws nothing unless bounds are set, so the 16dp size is
                // applied first.
                drawable.setBounds(0, 0, size, size);
                tab.setCompoundDrawables(drawable, null, null, null);
                tab.setCompoundDrawablePadding(dp(6));
            }
        } catch (final Exception ignored) {
        }
    }

    private Drawable siteNavSurface(final boolean active) {
        // Colour 0 is fully transparent, so inactive tabs show the bar behind them.
        if (!active) return new ColorDrawable(0);
        // BOTTOM_TOP puts the first colour at the bottom, so the ramp darkens toward the top.
        final GradientDrawable ramp = new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{
                0xff071a30, 0xff07182d, 0xff07172a, 0xff061628,
                0xff061525, 0xff061423, 0xff061321, 0xff06121f,
                0xff06111e, 0xff06101c, 0xff060f1a, 0xff060e18,
                0xff050d17, 0xff050c15, 0xff050c13, 0xff050b12,
                0xff050a10
            }
        );
        // A 2dp accent line along the bottom marks the active tab.
        final ColorDrawable rule = new ColorDrawable(0xff168cff);
        final LayerDrawable surface = new LayerDrawable(new Drawable[]{ramp, rule});
        surface.setLayerHeight(1, dp(2));
        surface.setLayerGravity(1, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        return surface;
    }

    private void siteNavTab(final LinearLayout tabs, final String key,
                            final String label, final String icon, final String permission) {
        // An empty permission means the tab is always shown. Otherwise it is hidden when can()
        // refuses it.
        if (!permission.isEmpty() && !can(permission)) return;
        final boolean active = key.equals(section);
        final TextView tab = text(label, 12, active ? 0xff45cfff : 0xff7197b2, false);
        tab.setGravity(Gravity.CENTER);
        final int spacing = dp(12);
        tab.setPadding(spacing, 0, spacing, 0);
        tab.setSelected(active);
        tab.setBackground(siteNavSurface(active));
        siteNavIcon(tab, icon, active);
        tab.setSingleLine(true);
        tab.setOnClickListener(view -> {
            // The "more" tab opens the application menu instead of switching sections.
            if ("more".equals(key)) showApplicationMenu();
            else switchSection(key);
        });
        tabs.addView(tab, lp(-2, 42));
    }

    private void siteOrderCard(final LinearLayout parent, final JSONObject order) {
        final LinearLayout frame = siteListRow(parent);
        frame.setPadding(dp(12), dp(9), dp(12), dp(9));
        final LinearLayout editor = row();
        frame.addView(editor, lp(-1, -2));
        siteWeighted(editor, text("№ " + order.optString("id"), 13, 0xffcbe9ff, true), 1);
        siteOrderStatus(editor, order.optString("status"));
        final LinearLayout body = row();
        frame.addView(body, lp(-1, -2));
        final LinearLayout rail = col();
        siteWeighted(body, rail, 3);
        final LinearLayout progress = col();
        siteWeighted(body, progress, 2);
        progress.setGravity(Gravity.RIGHT);
        body.setPadding(0, dp(4), 0, 0);
        siteOrderText(rail, siteProcurementDate(order.optString("created_at")), 11, 0xff87a7bb);
        siteOrderText(rail, "Смена " + order.optString("shift_no", "—"), 11, 0xff87a7bb);
        siteOrderText(rail, "Ответственный: "
            + order.optString("responsible_name", "Не указан"), 11, 0xff87a7bb);
        // With no total, the large line says the total is not specified and the amount moves to
        // the smaller second line.
        if (order.isNull("total_amount")) {
            siteOrderText(progress, "Не указана", 19, 0xff45cfff);
            siteOrderText(progress, procurementAmount(order), 11, 0xff87a7bb);
        } else {
            siteOrderText(progress, procurementAmount(order), 19, 0xff45cfff);
            siteOrderText(progress, "Итого по " + order.optString("line_count")
                + " позициям", 11, 0xff87a7bb);
        }
        // optLong returns 0 when id is missing or not numeric.
        final long id = order.optLong("id");
        frame.setOnClickListener(view -> openProcurement(id));
        SitePurchaseProgress.appendOrder(this, frame, order);
    }

    private void siteOrderStatus(final LinearLayout parent, final String status) {
        final int textColor, stroke;
        if ("В работе".equals(status)) {
            textColor = 0xffb9e8ff;
            stroke = 0xff5288a7;
        } else if ("Выполнена".equals(status)) {
            textColor = 0xff9addc9;
            stroke = 0xff3b725e;
        } else if ("Отменена".equals(status)) {
            textColor = 0xfff6abb7;
            stroke = 0xff794551;
        } else {
            textColor = 0xffbfe3f4;
            stroke = 0xff44667b;
        }
        final TextView badge = text(status, 10, textColor, false);
        badge.setPadding(dp(6), dp(2), dp(6), dp(2));
        final GradientDrawable shape = shape(0x00000000, false);
        shape.setStroke(dp(1), stroke);
        badge.setBackground(shape);
        parent.addView(badge, lp(-2, -2));
    }

    private void siteOrderSummary(final LinearLayout parent, final JSONObject order) {
        final LinearLayout frame = siteListRow(parent);
        final LinearLayout headers = row();
        final LinearLayout left = col();
        siteWeighted(headers, left, 1);
        // Without a total only the known part of the amount can be shown.
        final boolean partial = order.isNull("total_amount");
        // When total_amount is missing or null, known_amount is shown instead. optDouble yields
        // NaN if that key is absent too.
        final String key = partial ? "known_amount" : "total_amount";
        final String label = partial ? "Известная часть" : "Итого";
        siteOrderText(left, label, 12, 0xff87a7bb);
        siteOrderText(headers, money(order.optDouble(key)), 22, 0xff45cfff);
        frame.addView(headers, lp(-1, -2));
    }

    private void siteOrderText(final LinearLayout parent, final String value,
                               final int size, final int color) {
        parent.addView(text(value, size, color, false), lp(-2, -2));
    }

    private Drawable sitePanel() {
        final GradientDrawable border = shape(0xff050c13, false);
        border.setStroke(dp(1), 0xff122b3b);
        final GradientDrawable top = new GradientDrawable();
        top.setColor(0xff24506a);
        final LayerDrawable panel = new LayerDrawable(new Drawable[]{border, top});
        panel.setLayerHeight(1, dp(1));
        panel.setLayerGravity(1, Gravity.TOP | Gravity.FILL_HORIZONTAL);
        return panel;
    }

    private void siteProcurementCell(final LinearLayout column, final String title,
                                     final String value) {
        siteOrderText(column, title, 9, 0xff89a4b6);
        siteOrderText(column, value, 11, 0xffcbe9ff);
    }

    private String siteProcurementDate(final String value) {
        if (value.isEmpty()) return "Дата не указана";
        // "YYYY-MM-DDThh:mm..." (or with a space instead of T) becomes "DD.MM.YYYY · hh:mm", and a
        // bare "YYYY-MM-DD" becomes "DD.MM.YYYY". Any other text is returned unchanged.
        return value
            .replaceFirst("^([0-9]{4})-([0-9]{2})-([0-9]{2})[T ]([0-9]{2}):([0-9]{2}).*$",
                "$3.$2.$1 · $4:$5")
            .replaceFirst("^([0-9]{4})-([0-9]{2})-([0-9]{2})$", "$3.$2.$1");
    }

    private void siteProcurementProgress(final LinearLayout parent, final JSONObject order,
                                         final JSONObject status, final Form form) {
        // The last argument is whether the user holds operationsEdit.
        SitePurchaseProgress.append(this, parent, order, status, form.dialog, can("operationsEdit"));
    }

    private void siteProcurementToolbar() {
        final LinearLayout search = filters;
        siteOrderText(search, "Статус", 11, 0xff7197b2);
        final LinearLayout row = row();
        // An empty status filter is shown as "Все", the same label the category filter uses by
        // default.
        final Button status = button((procurementStatus.isEmpty() ? "Все"
            : procurementStatus) + "  ▾", new SiteProcurementFilter(this));
        siteToolbarButton(status);
        siteWeighted(row, status, 1);
        final Button refresh = button("Обновить", view -> load());
        siteToolbarButton(refresh);
        final LinearLayout.LayoutParams spacing = lp(-2, 40);
        spacing.leftMargin = dp(7);
        row.addView(refresh, spacing);
        search.addView(row, lp(-1, 40));
    }

    private void siteProcurementValues(final LinearLayout parent, final String quantity,
                                       final String price, final String total) {
        final LinearLayout grid = row();
        final LinearLayout quantityColumn = col();
        siteWeighted(grid, quantityColumn, 1);
        siteProcurementCell(quantityColumn, "Количество", quantity);
        final LinearLayout priceColumn = col();
        siteWeighted(grid, priceColumn, 1);
        siteProcurementCell(priceColumn, "Цена", price);
        final LinearLayout totalColumn = col();
        siteWeighted(grid, totalColumn, 1);
        siteProcurementCell(totalColumn, "Сумма", total);
        parent.addView(grid, lp(-1, -2));
    }
    private void siteReportDivider(final LinearLayout parent) {
        final View divider = new View(this);
        divider.setBackgroundColor(0xff10212e);
        LinearLayout.LayoutParams rule = gap(lp(-1, 1), 0);
        rule.bottomMargin = dp(0);
        parent.addView(divider, rule);
    }

    private String siteReportMoney(final JSONObject data, final String key) {
        // isNull is true for both a missing key and a JSON null, and either shows a dash.
        return data.isNull(key) ? "—" : money(data.optDouble(key));
    }

    private void siteToolbarButton(final Button control) {
        control.setTextSize(12);
        control.setTextColor(0xffacd7f4);
        control.setMinHeight(dp(40));
        // TextView and View each keep their own minimum height. Setting both to 40dp stops the
        // button from shrinking below it through either one.
        control.setMinimumHeight(dp(40));
        control.setPadding(dp(8), 0, dp(8), 0);
    }

    private void siteWarehouseAction(final LinearLayout parent, final String label,
                                     final View.OnClickListener action) {
        final Button control = button(label, action);
        siteToolbarButton(control);
        // This runs after siteToolbarButton so that 11 overrides its size of 12.
        control.setTextSize(11);
        parent.addView(control, lp(-2, 40));
    }

    private void siteWarehouseActions(final LinearLayout wrap, final LinearLayout actions) {
        // Each pass moves up to two actions into one row. For example, 5 actions become rows of 2,
        // 2 and 1, and the last one fills its row alone.
        while (actions.getChildCount() > 0) {
            final LinearLayout pair = row();
            for (int index = 0; actions.getChildCount() > 0 && index < 2; index++) {
                // Always take index 0, because each removal shifts the remaining children down. A
                // view must be detached before it can be added to the new row.
                final View action = actions.getChildAt(0);
                actions.removeViewAt(0);
                siteWeighted(pair, action, 1);
            }
            wrap.addView(pair, gap(lp(-1, 40), 4));
        }
    }

    private void siteWarehouseIdentity(final LinearLayout parent, final JSONObject item,
                                       final String title) {
        final LinearLayout split = row();
        parent.addView(split, lp(-1, -2));
        final LinearLayout names = col();
        siteWeighted(split, names, 3);
        final LinearLayout stock = col();
        siteWeighted(split, stock, 2);
        stock.setGravity(Gravity.RIGHT);
        names.addView(text(title, 13, 0xffcbe9ff, true),
            lp(-1, -2));
        siteOrderText(names, item.optString("category"), 10, 0xff7197b2);
        final String supplier = item.optString("supplier");
        final String subcategory = item.optString("subcategory");
        // Supplier and subcategory are joined with " · " only when both are present. Otherwise
        // whichever is non-empty is shown.
        final String meta = supplier.isEmpty() ? subcategory
            : subcategory.isEmpty() ? supplier : supplier + " · " + subcategory;
        siteOrderText(names, meta.isEmpty() ? "Без поставщика / подкатегории" : meta,
            11, 0xff87a7bb);
        stock.addView(text(qty(item), 16, 0xffcbe9ff, true), lp(-2, -2));
        final String state = item.optString("stock_state");
        final String stockLabel;
        final int stockColor;
        // An unknown or missing stock_state falls through to the neutral "check the stock" label.
        if ("negative".equals(state)) {
            stockLabel = "Отрицательный остаток";
            stockColor = 0xffee9ca9;
        } else if ("empty".equals(state)) {
            stockLabel = "Нет в наличии";
            stockColor = 0xffee9ca9;
        } else if ("low".equals(state)) {
            stockLabel = "Заканчивается";
            stockColor = 0xffe6b36f;
        } else if ("available".equals(state)) {
            stockLabel = "Есть в наличии";
            stockColor = 0xff7bcaaa;
        } else {
            stockLabel = "Проверьте остаток";
            stockColor = 0xff87a7bb;
        }
        siteOrderText(stock, stockLabel, 11, stockColor);
        // A missing min_quantity counts as 0, and only a positive minimum is shown.
        final double minimum = item.optDouble("min_quantity", 0);
        if (minimum > 0) {
            siteOrderText(stock, "Минимум " + n(minimum) + " "
                + item.optString("unit"), 10, 0xff87a7bb);
        }
    }

    private void siteWarehouseMetrics(final JSONObject summary) {
        final LinearLayout metricGrid = list;
        final LinearLayout top = row();
        siteWarehouseMetric(top, "Позиций", String.valueOf(summary.optInt("items")),
            0xffcbe9ff);
        siteWarehouseMetric(top, "Ниже минимума", String.valueOf(summary.optInt("low")),
            0xffe6b36f);
        metricGrid.addView(top, gap(lp(-1, -2), 8));
        final LinearLayout bottom = row();
        siteWarehouseMetric(bottom, "Отрицательные", String.valueOf(summary.optInt("negative")),
            0xffee9ca9);
        siteWarehouseMetric(bottom, "Стоимость склада", money(summary.optDouble("value")),
            0xff45cfff);
        metricGrid.addView(bottom, gap(lp(-1, -2), 8));
    }

    private void siteWarehouseToolbar() {
        final LinearLayout search = filters;
        siteOrderText(search, "Категория", 11, 0xff7197b2);
        final LinearLayout row = row();
        final Button category = button((this.category.isEmpty() ? "Все" : this.category)
            + "  ▾", new SiteWarehouseFilter(this));
        siteToolbarButton(category);
        siteWeighted(row, category, 1);
        final Button refresh = button("Обновить", view -> load());
        siteToolbarButton(refresh);
        final LinearLayout.LayoutParams spacing = lp(-2, 40);
        spacing.leftMargin = dp(7);
        row.addView(refresh, spacing);
        search.addView(row, lp(-1, 40));
    }

    private void siteWeighted(final LinearLayout parent, final View child, final int weight) {
        // A width of 0 lets the weight alone divide the free space. For example, weights 3 and 2
        // give 60% and 40%.
        parent.addView(child, new LinearLayout.LayoutParams(0, -2, weight));
    }

    private void weekendColor(final TextView cell) {
        final String value = cell.getText().toString();
        // Saturday and Sunday abbreviations are matched ignoring case and coloured differently.
        // Other cells keep their colour.
        if ("Сб".equalsIgnoreCase(value) || "Вс".equalsIgnoreCase(value)) {
            cell.setTextColor(0xffffbd66);
        }
    }

    @Override
    public JSONObject sitePurchasePost(final JSONObject request) {
        try {
            return post("/admin/api/procurement-orders", request);
        } catch (final Throwable error) {
            // This override declares no checked exceptions, so a failure from post is thrown
            // unchanged rather than wrapped in another exception.
            throw rethrow(error);
        }
    }

    @Override
    public void sitePurchaseQueue(final Runnable task) {
        writes.execute(task);
    }

    @Override
    public JSONObject sitePurchaseRead(final long id) {
        try {
            return fetchProcurement(id);
        } catch (final Throwable error) {
            throw rethrow(error);
        }
    }

    @Override
    public void sitePurchaseRender(final JSONObject order) {
        try {
            // The cache for the current scope is invalidated before the detail view is rebuilt
            // from the returned order.
            invalidateCache(cacheScope());
            procurementDetail(order);
        } catch (final Throwable error) {
            throw rethrow(error);
        }
    }

    public void siteQueueThumb(final Runnable task) {
        try {
            // If the executor no longer accepts tasks, the task is dropped silently. A rejected
            // write in sitePurchaseQueue, by contrast, reaches its caller.
            backgroundLoads.execute(task);
        } catch (final RejectedExecutionException ignored) {
        }
    }

    /** Rethrows any throwable, checked ones included, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The generic T is inferred as RuntimeException at each call site, so a checked exception
        // passes through without a throws clause. The return type lets callers write "throw
        // rethrow(e)" so the compiler treats that branch as ending.
        throw (T) thrown;
    }

}
