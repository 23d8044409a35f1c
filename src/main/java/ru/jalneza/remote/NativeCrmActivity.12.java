package ru.jalneza.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.time.LocalDate;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService reads = Executors.newFixedThreadPool(2);
    /**
     * A single thread runs writes one at a time, in the order they were submitted.
     */
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    // Prefetch runs on a background-priority thread.
    private final ExecutorService backgroundLoads = Executors.newSingleThreadExecutor(task ->
            new Thread(() -> {
                // The priority is set on the new thread itself, before the task runs on it.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                task.run();
            }, "onix-crm-prefetch"));
    private long generation;
    private boolean closed;
    private Dialog menuDialog;
    private LinearLayout filters;
    private LinearLayout list;
    private LinearLayout navigationLinks;
    private ScrollView contentScroll;
    private int customerPage = 1;
    private int customerPages = 1;
    private String customerStatus = "active";
    private LocalDate from = LocalDate.now().minusDays(6);
    private LocalDate to = LocalDate.now();
    private JSONObject report;
    private String scheduleToday = LocalDate.now().toString();

    private void editSchedule(JSONObject row, JSONObject shift) {
        Form form = new Form(row.optString("name") + " · " + shift.optString("date"));
        EditText plan = form.field("Плановые часы", shift.isNull("planned_value") ? "" : n(shift.optDouble("planned_value")), true);
        EditText actual = form.field("Фактически отработано, часов", shift.isNull("actual_value") ? "" : n(shift.optDouble("actual_value")), true);
        EditText paid = form.field("Выплачено за день, ₽", decimal2(shift.optDouble("paid")), true);
        // Dates are ISO strings (yyyy-MM-dd), so string order matches calendar order. A later date
        // counts as future, and its actual hours can't be edited.
        boolean future = shift.optString("date").compareTo(scheduleToday) > 0;
        if (future) actual.setEnabled(false);
        note(form.fields, "Выплата задаётся итоговой суммой за дату. Изменение сохранится в общей базе CRM.");
        form.submit("/admin/api/schedule", () -> {
            // getLong/getString throw JSONException when the key is missing, unlike the opt* reads
            // used for the form fields.
            JSONObject body = object("employee_id", row.getLong("id"), "date", shift.getString("date"),
                    "expected_revision", shift.getString("revision"),
                    "planned_hours", value(plan).isEmpty() ? JSONObject.NULL : value(plan), "paid", value(paid));
            // For a future date actual_hours is left out of the body altogether rather than sent
            // as null. An empty plan or actual field is sent as JSON null, but paid is always sent
            // as typed.
            if (!future) body.put("actual_hours", value(actual).isEmpty() ? JSONObject.NULL : value(actual));
            return body;
        });
    }
    /**
     * Pages outside 1..customerPages are ignored, so paging past either end does nothing. The list
     * scrolls back to the top before the reload.
     */
    private void changeCustomerPage(int offset) { int page = customerPage + offset; if (page < 1 || page > customerPages) return; customerPage = page; if (contentScroll != null) contentScroll.smoothScrollTo(0, 0); load(); }
    private void openCustomerDetail(long id, int open) { request(() -> get("/admin/api/customers?id=" + id + "&orders_page=" + open), detail -> showCustomerDetail(detail, id)); }

    /**
     * page is the orders page currently shown. The dialog is dismissed first, and the neighbouring
     * page opens in a fresh detail view.
     */
    void openPreviousOrdersPage(Dialog dialog, long id, int page, View unused) { dialog.dismiss(); openCustomerDetail(id, page - 1); }
    void openNextOrdersPage(Dialog dialog, long id, int page, View unused) { dialog.dismiss(); openCustomerDetail(id, page + 1); }
    private String deltaLabel(JSONObject change, boolean money) {
        if (change == null) return "нет данных";
        // optDouble gives NaN for a missing delta. NaN is neither above nor below zero, so it
        // falls through to the "→ " prefix.
        double delta = change.optDouble("delta");
        // The magnitude is printed without sign, and the arrow prefix carries the direction. For
        // example, a delta of -150 shows as "↓ −" followed by 150.
        String amount = money ? money(Math.abs(delta)) : n(Math.abs(delta));
        String prefix = delta > 0 ? "↑ +" : delta < 0 ? "↓ −" : "→ ";
        // Only a positive percent gets an explicit "+". A negative percent keeps the minus from
        // its own number, and a null percent means there was no base to compare with.
        String base = change.isNull("percent") ? " · нет базы" : " (" + (change.optDouble("percent") > 0 ? "+" : "") + n(change.optDouble("percent")) + "%)";
        return prefix + amount + base;
    }

    private void shareReport() {
        if (report == null) return;
        StringBuilder text = new StringBuilder("Дата;Выручка;После учтённых затрат;Чеки\n");
        JSONArray daily = report.optJSONArray("daily");
        if (daily != null) for (int i = 0; i < daily.length(); i++) {
            JSONObject day = daily.optJSONObject(i);
            // Null entries in daily are skipped. append(double) always writes '.' as the decimal
            // point, so the ';' separator never clashes with the numbers.
            if (day != null) text.append(day.optString("date")).append(';').append(day.optDouble("revenue")).append(';')
                    .append(day.optDouble("net_revenue")).append(';').append(day.optInt("receipts")).append('\n');
        }
        Intent share = new Intent(Intent.ACTION_SEND); share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "ONIX · отчёт " + from + " — " + to);
        share.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(share, "Поделиться CSV"));
    }
    @Override protected void onDestroy() {
        // closed and generation change before callbacks are cleared and executors stopped.
        // shutdownNow interrupts running tasks and drops queued ones.
        closed = true;
        if (menuDialog != null) menuDialog.dismiss();
        generation++;
        // A null token removes every pending callback and message on this handler.
        main.removeCallbacksAndMessages(null);
        reads.shutdownNow();
        writes.shutdownNow();
        backgroundLoads.shutdownNow();
        super.onDestroy();
    }

    private void scheduleCellMargins(GridLayout.LayoutParams params) {
// The right and bottom gaps let the grid's own background show through as 1dp lines between cells.
int gap = dp(1);
params.setMargins(0, 0, gap, gap);
    }
    private GradientDrawable scheduleCellSurface(int color) {
GradientDrawable surface = new GradientDrawable();
surface.setColor(color);
return surface;
    }
    private void scheduleGridSurface(GridLayout grid) {
grid.setBackgroundColor(0xff10212e);
    }
    private void sectionNavigation() {
        LinearLayout host = navigationLinks;
        host.removeAllViews(); host.setVisibility(View.VISIBLE);
        LinearLayout options = row();
        siteNavTab(options, "home", "Главная", "home", "analyticsView");
        siteNavTab(options, "analytics", "Аналитика", "chart", "analyticsView");
        siteNavTab(options, "outgoings", "Расходы", "wallet", "analyticsView");
        siteNavTab(options, "procurement", "Заявки", "truck", "operationsView");
        siteNavTab(options, "schedule", "График", "calendar", "scheduleView");
        siteNavTab(options, "warehouse", "Склад", "cube", "warehouseView");
        siteNavTab(options, "operations", "Операции", "receipt", "operationsView");
        siteNavTab(options, "customers", "Клиенты", "users", "customersView");
        siteNavTab(options, "bot-menu", "Telegram", "book", "operationsView");
        siteNavTab(options, "loyalty", "Лояльность", "book", "operationsView");
        siteNavTab(options, "more", "Ещё", "gear", "");
        HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(options); scroll.addOnLayoutChangeListener(new SiteNavReveal(options));
        host.addView(scroll, lp(-1, 42));
    }
    private void siteAnalyticsCosts(JSONObject money) {
LinearLayout primary = row();
homeMetric(primary, "Учтённые затраты", siteReportMoney(money, "payouts"), 0xffcbe9ff);
homeMetric(primary, "Закупки", siteReportMoney(money, "purchases"), 0xffcbe9ff);
list.addView(primary, gap(lp(-1, -2), 6));
LinearLayout staff = row();
homeMetric(staff, "ФОТ начислено", siteReportMoney(money, "payroll_accrual"), 0xffcbe9ff);
homeMetric(staff, "Выплачено сотрудникам", siteReportMoney(money, "employee_payouts"), 0xffcbe9ff);
list.addView(staff, gap(lp(-1, -2), 6));
    }
    private LinearLayout siteBotCard(LinearLayout grid) {
LinearLayout card = card(grid);
pad(card, 8);
return card;
    }
    // On wider screens cards go two per row; an odd card takes the place of the spacer left beside the even one.
    private LinearLayout siteBotGridCard(LinearLayout grid, int index, boolean first) {
// The first card, or any card on screens 350dp wide or less, takes a full-width row.
if (first || getResources().getConfiguration().screenWidthDp <= 350) return siteBotCard(grid);
LinearLayout band;
// An even index opens a new row holding the card plus a spacer. An odd index reuses the grid's
// last row and removes that spacer at position 1. This relies on indices arriving in order with
// nothing else added to the grid in between.
if ((index & 1) == 0) {
    band = row();
    grid.addView(band, gap(lp(-1, -2), 6));
} else {
    band = (LinearLayout) grid.getChildAt(grid.getChildCount() - 1);
    band.removeViewAt(1);
}
LinearLayout card = col();
GradientDrawable surface = shape(0xff050c13, false);
surface.setStroke(dp(1), 0xff122b3b);
card.setBackground(surface);
pad(card, 8);
siteBotWeighted(band, card);
if ((index & 1) == 0) {
    View spacer = new View(this);
    siteBotWeighted(band, spacer);
}
return card;
    }
    private void siteBotImageView(FrameLayout holder, JSONObject bot) {
ImageView photo = new ImageView(this);
photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
photo.setContentDescription("Открыть фотографию");
photo.setOnClickListener(ignored -> viewBotImage(bot));
String path = siteBotImagePath(bot);
photo.addOnAttachStateChangeListener(new SiteBotThumb(this, photo, path));
holder.addView(photo, new FrameLayout.LayoutParams(-1, -1));
    }
    private void siteBotPrice(LinearLayout parent, String label, String value, int color) {
siteOrderText(parent, label, 11, 0xff7197b2);
siteOrderText(parent, value, 19, 0xff45cfff);
    }

    private void siteBotThumbnail(LinearLayout card, JSONObject bot) {
FrameLayout holder = new FrameLayout(this);
holder.setBackgroundColor(0xff050b10);
boolean hasImage = bot.optBoolean("has_image");
TextView label = text(hasImage ? "Фото" : "Без фото", 11, 0xff7197b2, false);
label.setGravity(Gravity.CENTER);
// The placeholder label goes in first, so the photo added later covers it.
holder.addView(label, new FrameLayout.LayoutParams(-1, -1));
card.addView(holder, lp(-1, 95));
if (hasImage) siteBotImageView(holder, bot);
    }
    private void siteBotWeighted(LinearLayout parent, View view) {
LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
// Children have width 0 and weight 1, so they split the row evenly. Only a child after the first
// gets the 6dp left gap.
if (parent.getChildCount() > 0) params.leftMargin = dp(6);
parent.addView(view, params);
    }

private void siteCustomerCard(JSONObject customer) {
LinearLayout card = card(list);
LinearLayout top = row();
card.addView(top, lp(-1, -2));
String name = customer.optString("name");
TextView initials = text(siteCustomerInitials(name), 11, 0xff78a7c8, true);
initials.setGravity(Gravity.CENTER);
initials.setBackground(shape(0xff071e30, false));
top.addView(initials, lp(30, 30));
LinearLayout head = col();
siteWeighted(top, head, 1);
head.setPadding(dp(8), 0, 0, 0);
head.addView(text(name, 14, 0xffcbe9ff, true), lp(-1, -2));
String code = customer.optString("customer_code");
// A customer with no code is shown by "#" plus the id.
if (code.isEmpty()) code = "#" + customer.optString("id");
// A missing active flag counts as an active customer.
siteOrderText(head, code + (customer.optBoolean("active", true) ? " · Активный клиент" : " · Архив"), 11, 0xff87a7bb);
String phone = customer.optString("phone");
siteOrderText(card, phone.isEmpty() ? "Телефон не указан" : phone, 11, 0xff87a7bb);
siteCustomerDivider(card);
LinearLayout bottom = row();
card.addView(bottom, lp(-1, -2));
LinearLayout money = col();
siteWeighted(bottom, money, 1);
siteOrderText(money, "Бонусный баланс", 10, 0xff7197b2);
siteOrderText(money, money(customer.optDouble("bonus_balance")), 16, 0xff45cfff);
LinearLayout orders = col();
siteWeighted(bottom, orders, 1);
siteOrderText(orders, "По сохранённым чекам", 10, 0xff7197b2);
siteOrderText(orders, customer.optInt("orders") + " · " + money(customer.optDouble("spent")), 16, 0xffcbe9ff);
LinearLayout last = row();
card.addView(last, lp(-1, -2));
siteWeighted(last, text("Последний чек: " + siteProcurementDate(customer.optString("last_order")), 11, 0xff87a7bb, false), 1);
siteOrderText(last, "Открыть →", 11, 0xff87a7bb);
String id = customer.optString("id");
card.setOnClickListener(ignored -> {
// A non-numeric id shows a toast instead of throwing out of the click handler.
try {
openCustomerDetail(Long.parseLong(id), 1);
} catch (Exception error) {
Toast.makeText(this, "Не удалось открыть карточку клиента", Toast.LENGTH_SHORT).show();
}
});
card.setFocusable(true);
    }
    private void siteCustomerDetailMetrics(LinearLayout parent, JSONObject customer) {
LinearLayout metrics = row();
siteCustomerDetailMetric(metrics, "Бонусный баланс", money(customer.optDouble("bonus_balance")), 0xff45cfff);
siteCustomerDetailMetric(metrics, "Чеков в CRM", String.valueOf(customer.optInt("orders")), 0xffcbe9ff);
siteCustomerDetailMetric(metrics, "Сумма по чекам", money(customer.optDouble("spent")), 0xffcbe9ff);
parent.addView(metrics, lp(-1, -2));
    }
    private void siteCustomerDivider(LinearLayout parent) {
View divider = new View(this);
divider.setBackgroundColor(0xff10212e);
LinearLayout.LayoutParams params = gap(lp(-1, 1), 6); params.bottomMargin = dp(6);
parent.addView(divider, params);
    }
    private String siteCustomerInitials(String name) {
// Takes the first letter of the first two words, e.g. "anna petrova" gives "AP", and a single word
// gives one letter. A blank name doesn't match, so it comes back unchanged. Locale.ROOT keeps
// upper-casing independent of the device language.
return name.replaceFirst("^\\s*(\\S)\\S*(?:\\s+(\\S)\\S*)?.*$", "$1$2").toUpperCase(Locale.ROOT);
    }
    private void siteCustomerToolbar() {
LinearLayout stack = filters;
siteOrderText(stack, "Статус", 11, 0xff7197b2);
LinearLayout actions = row();
// Any status other than active or inactive is labelled as all customers.
String label = "active".equals(customerStatus) ? "Активные" : "inactive".equals(customerStatus) ? "Архив" : "Все";
Button filter = button(label + "  ▾", new SiteCustomerFilter(this));
siteToolbarButton(filter);
siteWeighted(actions, filter, 1);
Button refresh = button("Обновить", view -> load());
siteToolbarButton(refresh);
// Refresh keeps its own width, and the filter button takes the rest of the row.
LinearLayout.LayoutParams params = lp(-2, 40); params.leftMargin = dp(7);
actions.addView(refresh, params);
stack.addView(actions, lp(-1, 40));
    }
}
