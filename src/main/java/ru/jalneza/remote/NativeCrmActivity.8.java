package ru.jalneza.remote;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {
    private final Handler main = new Handler(Looper.getMainLooper());
    private EditText search;
    private LinearLayout list;
    private LinearLayout filters;
    private String section = "warehouse";
    private String category = "Все";
    private String stage = "recipes";
    private String query = "";
    private int page = 1;
    private int schedulePage = 1;
    private int customerPage = 1;
    private LocalDate homeDate = LocalDate.now();
    private LocalDate outgoingDate = LocalDate.now();
    private String outgoingKind = "all";
    private String procurementStatus = "";
    private int outgoingPage = 1;
    private String customerStatus = "active";
    /**
     * The default range is the last 7 days including today, matching the Неделя preset.
     */
    private LocalDate from = LocalDate.now().minusDays(6);
    private LocalDate to = LocalDate.now();
    private LocalDate scheduleMonth = LocalDate.now().withDayOfMonth(1);
    private JSONObject report;
    private Runnable delayedSearch;

    private void analyticsFilters() {
        LinearLayout row = row();
        row.addView(button(from.toString(), v -> pickDate(true)), new LinearLayout.LayoutParams(0, dp(40), 1));
        row.addView(button(to.toString(), v -> pickDate(false)), new LinearLayout.LayoutParams(0, dp(40), 1));
        filters.addView(row, lp(-1, 44));
        LinearLayout presets = row();
        String[] labels = {"День", "Неделя", "Месяц"};
        int[] days = {0, 6, 29};
        for (int i = 0; i < labels.length; i++) {
            int span = days[i];
            // Each preset captures its own span and counts back from today, inclusive: День gives
            // from equal to to, Неделя 6 days back (7 in all), Месяц 29 back (30 in all).
            presets.addView(button(labels[i], v -> { to = LocalDate.now(); from = to.minusDays(span); build(); }), new LinearLayout.LayoutParams(0, dp(40), 1));
        }
        filters.addView(presets, gap(lp(-1, 40), 7));
    }

    private void scheduleFilters() {
        LinearLayout row = row();
        // The page resets on every month change, since a page number from the previous month may
        // not exist in the new one.
        row.addView(button("‹", v -> { scheduleMonth = scheduleMonth.minusMonths(1); schedulePage = 1; build(); }), lp(40, 40));
        TextView title = text(scheduleMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.forLanguageTag("ru-RU")) + " " + scheduleMonth.getYear(), 14, -3413505, true);
        // 17 is Gravity.CENTER.
        title.setGravity(17);
        row.addView(title, new LinearLayout.LayoutParams(0, dp(40), 1));
        row.addView(button("›", v -> { scheduleMonth = scheduleMonth.plusMonths(1); schedulePage = 1; build(); }), lp(40, 40));
        filters.addView(row, lp(-1, 40));
    }

    // Each entry is {label, value}; revenue gets the accent colour.
    private void addMetricRow(String[][] metrics) {
        LinearLayout row = row();
        for (String[] metric : metrics) {
            String label = metric[0];
            homeMetric(row, label, metric[1], "Выручка".equals(label) ? -12201985 : -3413505);
        }
        list.addView(row, gap(lp(-1, -2), 6));
    }

    private void renderAnalytics(JSONObject data) throws Exception {
        JSONObject summary = data.optJSONObject("summary"); JSONArray days = data.optJSONArray("daily");
        // Validation happens before report or the list are touched, so a bad payload leaves the
        // previous screen and report in place, and the message reaches the user.
        if (summary == null || days == null || !summary.has("revenue")) throw new Exception("Отчёт пока недоступен. Повторите загрузку.");
        // The report is kept so the CSV share button exports exactly what is rendered.
        report = data; list.removeAllViews(); JSONObject range = data.optJSONObject("range");
        if (range != null) note(list, range.optString("start") + " — " + range.optString("end") + " · сравнение с " + range.optString("previous_start") + " — " + range.optString("previous_end"));
        addMetricRow(new String[][]{{"Выручка", money(summary.optDouble("revenue"))}, {"После учтённых затрат", money(summary.optDouble("net_revenue"))}});
        addMetricRow(new String[][]{{"Средний чек CRM", money(summary.optDouble("average_check"))}, {"Чеки CRM", n(summary.optDouble("receipt_count"))}});
        siteAnalyticsCosts(summary);
        JSONObject comparison = data.optJSONObject("comparison");
        if (comparison != null) {
            LinearLayout box = card(list); box.addView(text("К прошлому периоду", 12, -9332814, false), lp(-1, 22));
            note(box, "Выручка: " + deltaLabel(comparison.optJSONObject("revenue"), true) + " · чеки: " + deltaLabel(comparison.optJSONObject("receipt_count"), false));
            note(box, "После затрат: " + deltaLabel(comparison.optJSONObject("net_revenue"), true));
        }
        note(list, "«После учтённых затрат» — операционная оценка CRM, не бухгалтерская прибыль.");
        LinearLayout chart = card(list); chart.addView(text("Выручка по дням", 15, -3413505, true), lp(-1, 25));
        // The chart is drawn only with at least one day, but the legend is added either way.
        if (days.length() > 0) chart.addView(new RevenueChart(days), gap(lp(-1, 180), 4));
        LinearLayout legend = row();
        legend.addView(text("● Выручка", 10, -15299329, true), new LinearLayout.LayoutParams(0, dp(23), 1));
        legend.addView(text("● прошлый период", 10, -9332814, true), new LinearLayout.LayoutParams(0, dp(23), 1));
        legend.addView(text("● после затрат", 10, -8664406, true), new LinearLayout.LayoutParams(0, dp(23), 1));
        chart.addView(legend);
        renderHeatmap(data.optJSONArray("heatmap"));
        JSONArray channels = data.optJSONArray("channels");
        if (channels != null && channels.length() > 0) {
            LinearLayout box = card(list); box.addView(text("Каналы продаж", 15, -3413505, true), lp(-1, 26));
            // Starting at 1 keeps the division below from hitting zero when every channel has no
            // revenue. Bars scale to the largest channel, so revenues 500 and 250 give 100 and 50.
            double maxChannel = 1;
            for (int i = 0; i < channels.length(); i++) maxChannel = Math.max(maxChannel, channels.optJSONObject(i).optDouble("revenue"));
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i); LinearLayout line = row();
                line.addView(text(channel.optString("name"), 12, -3413505, false), new LinearLayout.LayoutParams(0, dp(25), 1));
                line.addView(text(money(channel.optDouble("revenue")), 12, -3413505, true));
                box.addView(line, gap(lp(-1, -2), 5));
                ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100); bar.setProgress((int) Math.round(channel.optDouble("revenue") / maxChannel * 100));
                bar.setProgressTintList(ColorStateList.valueOf(-15299329)); bar.setProgressBackgroundTintList(ColorStateList.valueOf(-15720146)); box.addView(bar, lp(-1, 4));
                note(box, "Доля " + n(channel.optDouble("share_pct")) + "% · чеков " + channel.optInt("receipts"));
            }
        }
        JSONArray products = data.optJSONArray("products");
        if (products != null && products.length() > 0) {
            LinearLayout box = card(list);
            box.addView(text("Товары по выручке", 15, -3413505, true), lp(-1, 26));
            // At most 12 products are drawn. The "of N" note uses the server's product_count, not
            // the array length.
            int shown = Math.min(products.length(), 12);
            for (int i = 0; i < shown; i++) {
                JSONObject product = products.getJSONObject(i);
                LinearLayout line = row();
                TextView name = text(product.optString("name"), 13, -3413505, true);
                name.setMaxLines(2);
                line.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                TextView grade = text(product.optString("abc"), 11, -12201985, true);
                line.addView(grade, lp(26, 28));
                box.addView(line, gap(lp(-1, -2), 5));
                note(box, product.optString("category") + " · " + n(product.optDouble("quantity")) + " шт · " + money(product.optDouble("revenue")) + " · " + n(product.optDouble("share_pct")) + "% продаж");
            }
            if (products.length() > shown) note(box, "Показаны первые " + shown + " из " + data.optInt("product_count") + " проданных позиций.");
        }
        if (days.length() > 0) {
            LinearLayout box = card(list); box.addView(text("По дням", 15, -3413505, true), lp(-1, 26));
            // Only the newest 14 days are listed, newest first; with 30 days recentStart is 16, so
            // indices 29 down to 16 are shown.
            int recentStart = Math.max(0, days.length() - 14);
            if (recentStart > 0) note(box, "Показаны последние 14 дней из " + days.length() + "; полный диапазон попадёт в CSV.");
            for (int i = days.length() - 1; i >= recentStart; i--) {
                JSONObject day = days.getJSONObject(i); LinearLayout line = row();
                line.addView(text(day.optString("date"), 12, -9332814, false), new LinearLayout.LayoutParams(0, dp(26), 1));
                line.addView(text(money(day.optDouble("revenue")), 13, -3413505, true));
                box.addView(line, gap(lp(-1, -2), 4));
                note(box, "Чеки " + day.optInt("receipts") + " · затраты " + money(day.optDouble("costs")) + " · остаток " + money(day.optDouble("net_revenue")));
            }
        }
        JSONArray notes = data.optJSONArray("notes");
        if (notes != null && notes.length() > 0) { LinearLayout box = card(list); box.addView(text("Примечания CRM", 14, -3413505, true), lp(-1, 25)); for (int i = 0; i < notes.length(); i++) note(box, notes.optString(i)); }
        list.addView(button("Поделиться отчётом CSV", v -> shareReport()), gap(lp(-1, 46), 12));
    }

    private void pickDate(boolean first) {
        LocalDate current = first ? from : to;
        // The picker's month is zero-based and LocalDate's is one-based, hence the -1 going in and
        // the +1 coming back.
        new DatePickerDialog(this, (view, year, month, day) -> { if (first) from = LocalDate.of(year, month + 1, day); else to = LocalDate.of(year, month + 1, day); build(); }, current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show();
    }

    private String currentTarget() {
        // LocalDate prints as ISO yyyy-MM-dd, the format the date parameters use.
        if ("home".equals(section)) return "/admin/api/report?date=" + homeDate;
        // The bot menu and loyalty sections read the same endpoint.
        if ("bot-menu".equals(section) || "loyalty".equals(section)) return "/admin/api/bot-menu";
        // An empty status encodes to an empty parameter, and results are capped at 90 orders.
        if ("procurement".equals(section)) return "/admin/api/procurement-orders?limit=90&status=" + Uri.encode(procurementStatus) + "&q=" + Uri.encode(query);
        if ("outgoings".equals(section)) return "/admin/api/outgoings?date=" + outgoingDate + "&kind=" + outgoingKind + "&page=" + outgoingPage;
        if ("analytics".equals(section)) return "/admin/api/report?view=analytics&from=" + from + "&to=" + to;
        if ("customers".equals(section)) return "/admin/api/customers?q=" + Uri.encode(query) + "&status=" + Uri.encode(customerStatus) + "&page=" + customerPage;
        // ISO "yyyy-MM-dd" is cut to "yyyy-MM" because the schedule is requested per month, four
        // entries per page.
        if ("schedule".equals(section)) return "/admin/api/schedule?month=" + scheduleMonth.toString().substring(0, 7) + "&page=" + schedulePage + "&page_size=4";
        if ("operations".equals(section) && "products".equals(stage)) return "/admin/api/products";
        // The warehouse section uses the chosen category. The goods and materials stages map to
        // fixed categories. Operations products is matched earlier, so it never reaches this
        // branch.
        if ("warehouse".equals(section) || "goods".equals(stage) || "materials".equals(stage)) return "/admin/api/warehouse?category=" + Uri.encode("warehouse".equals(section) ? category : "materials".equals(stage) ? "Материал" : "Товар") + "&q=" + Uri.encode(query) + "&page=" + page;
        return "/admin/api/operations?stage=" + stage + "&q=" + Uri.encode(query);
    }

    private void procurementFilters() {
        siteOrderText(filters, "Поиск", 11, -9332814);
        EditText input = new EditText(this); input.setTextColor(-3413505); input.setTextSize(12); input.setHintTextColor(-9332814);
        input.setHint("Номер, товар или ответственный");
        input.setSingleLine(true);
        input.setBackground(shape(-16314086, true));
        // The tint is cleared so the EditText's default tint does not recolour the custom shape
        // background.
        input.setBackgroundTintList(null);
        pad(input, 10);
        input.setText(query);
        filters.addView(input, lp(-1, 40));
        // search always refers to the field built most recently, since filters are rebuilt on each
        // build.
        search = input;
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int s, int n, int a) {}
            @Override public void onTextChanged(CharSequence c, int s, int b, int a) {
                query = c.toString().trim();
                // Debounce: reload only after typing pauses
                if (delayedSearch != null) main.removeCallbacks(delayedSearch);
                // Removing the previous callback first leaves at most one pending load, which
                // fires 300 ms after the last keystroke with the trimmed query.
                delayedSearch = () -> load(); main.postDelayed(delayedSearch, 300);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        siteProcurementToolbar();
    }

}
