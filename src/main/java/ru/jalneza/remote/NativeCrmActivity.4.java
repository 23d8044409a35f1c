package ru.jalneza.remote;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {
    private LinearLayout list;
    private int schedulePage = 1;
    private int schedulePages = 1;
    private LocalDate homeDate = LocalDate.now();
    private LocalDate outgoingDate = LocalDate.now();

    private int outgoingPage = 1;
    private String scheduleToday = LocalDate.now().toString();

    /**
     * This builds the home screen from the summary, the optional previous day, the week, and
     * products. The summary is required, and getJSONObject throws without it.
     */
    private void renderHome(JSONObject root) throws Exception {
        JSONObject summary = root.getJSONObject("summary");
        JSONObject previous = root.optJSONObject("previous");
        // The list is cleared first so that a reload replaces the home screen rather than
        // appending to it.
        list.removeAllViews();

        // Стартовый блок: выручка за выбранный день и сравнение с предыдущим днём.
        LinearLayout revenueCard = col();
        revenueCard.setPadding(dp(12), dp(14), dp(12), dp(12));
        revenueCard.setBackground(sitePanel());
        TextView label = text("ВЫРУЧКА  /  " + homeDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), 10, 0xff7197b2, true);
        label.setLetterSpacing(0f);
        revenueCard.addView(label, lp(-1, -2));
        TextView totalValue = text(money(summary.optDouble("revenue")), 24, 0xff45cfff, true);
        // Long amounts shrink from 24 down to 17 so they stay on one line.
        totalValue.setAutoSizeTextTypeUniformWithConfiguration(17, 24, 1, 2);
        totalValue.setSingleLine(true);
        revenueCard.addView(totalValue, gap(lp(-1, 34), 4));
        View split = new View(this);
        split.setBackgroundColor(0xff183a50);
        revenueCard.addView(split, gap(lp(-1, 1), 5));
        String trend;
        // The percentage is computed only when the previous day had positive revenue, which avoids
        // dividing by zero. For example, 120 against 100 gives +20%.
        if (previous != null && previous.optDouble("revenue") > 0) {
            double delta = (summary.optDouble("revenue") / previous.optDouble("revenue") - 1) * 100;
            trend = (delta >= 0 ? "↑ +" : "↓ ") + n(delta) + "% к предыдущему дню";
        } else {
            trend = "Для предыдущего дня нет данных";
        }
        revenueCard.addView(text(trend, 12, 0xff87a7bb, false), gap(lp(-1, -2), 6));
        list.addView(revenueCard, lp(-1, -2));


        TextView paymentsLabel = text("ПОКАЗАТЕЛИ ДНЯ", 10, 0xff7197b2, true);
        paymentsLabel.setLetterSpacing(0f);
        list.addView(paymentsLabel, gap(lp(-1, -2), 14));

        LinearLayout dayMetricsTop = row();
        // A negative net value is drawn in the warning colour instead of green.
        homeMetric(dayMetricsTop, "После учтённых затрат", money(summary.optDouble("net_revenue")), summary.optDouble("net_revenue") < 0 ? 0xffed929e : 0xff7bcaaa);
        homeMetric(dayMetricsTop, "Чеков CRM", String.valueOf(summary.optInt("receipt_count")), 0xffcbe9ff);
        list.addView(dayMetricsTop, gap(lp(-1, -2), 12));

        LinearLayout dayMetricsBottom = row();
        homeMetric(dayMetricsBottom, "Средний чек CRM", money(summary.optDouble("average_check")), 0xffcbe9ff);
        homeMetric(dayMetricsBottom, "Учтённые затраты", money(summary.optDouble("payouts")), 0xffcbe9ff);
        list.addView(dayMetricsBottom, gap(lp(-1, -2), 9));

        note(list, "После учтённых затрат — управленческий показатель, не бухгалтерская прибыль.");

        JSONArray week = root.optJSONArray("week");
        if (week != null && week.length() > 0) {
            LinearLayout chartCard = card(list);

            chartCard.addView(text("Динамика за 7 дней", 20, 0xffcbe9ff, true), lp(-1, 34));
            chartCard.addView(new RevenueChart(week), lp(-1, 180));
            note(chartCard, "Голубой — выручка · зелёный — после затрат");

            // The range label takes the date of the first and the last entry in array order.
            note(chartCard, week.getJSONObject(0).optString("date") + " — " + week.getJSONObject(week.length() - 1).optString("date"));
        }

        TextView structureLabel = text("ФИНАНСОВАЯ СТРУКТУРА", 10, 0xff7197b2, true);
        structureLabel.setLetterSpacing(0f);
        list.addView(structureLabel, gap(lp(-1, -2), 25));
        homeBreakdown("Оплаты и каналы", summary, new String[]{"Наличные", "Терминал / карты", "QR / СБП", "Другие оплаты", "Агрегаторы · сохранённые данные"}, new String[]{"cash_revenue", "terminal_revenue", "qr_revenue", "other_payment_revenue", "aggregator_revenue"});
        homeBreakdown("Учтённые затраты", summary, new String[]{"Расходы", "Закупки", "ФОТ · начислено за день", "Сотрудникам · выплачено за день", "Комиссии агрегаторов", "Эквайринг", "Налоги · расчёт", "Роялти", "Итого без повторного учёта выплат"}, new String[]{"recorded_expenses", "purchases", "payroll_accrual", "employee_payouts", "aggregator_commission", "acquiring", "taxes", "royalty", "payouts"});

        // Переход в раздел расходов и закупок; дата с главного экрана переносится.
        list.addView(button("Открыть расходы и закупки  ↗", view -> {
            // The outgoings section opens on the date chosen here. Its page resets to 1 because
            // the old page may not exist for that date.
            outgoingDate = homeDate;
            outgoingPage = 1;
            switchSection("outgoings");
        }), gap(lp(-1, 40), 10));

        JSONArray top = root.optJSONArray("products");
        if (top != null && top.length() > 0) {
            LinearLayout products = card(list);
            products.addView(text("Популярные блюда", 15, 0xffcbe9ff, true), lp(-1, 34));
            for (int i = 0; i < top.length(); i++) {
                JSONObject p = top.getJSONObject(i);
                products.addView(text(p.optString("name"), 15, 0xffcbe9ff, true), gap(lp(-1, -2), 12));
                note(products, n(p.optDouble("quantity")) + " шт · " + money(p.optDouble("revenue")));
            }
        }
        // The 'T' between the date and the time in the timestamp is replaced with a space for
        // display.
        note(list, "Обновлено: " + root.optString("updated_at").replace('T', ' ') + " · общая база ACME");
        homeActions();
    }

    /**
     * This adds one title/value row. The value is right-aligned in the right half and shrinks down
     * to 11 to fit on one line.
     */
    private void inventoryValue(LinearLayout card, String title, String value, int color) {
        LinearLayout r = row();
        r.addView(text(title, 11, 0xff7197b2, false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView tv = text(value, 16, color, true);
        tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        tv.setSingleLine(true);
        tv.setAutoSizeTextTypeUniformWithConfiguration(11, 16, 1, 2);
        r.addView(tv, new LinearLayout.LayoutParams(0, dp(30), 1));
        card.addView(r, gap(lp(-1, -2), 3));
    }

    /**
     * This draws month totals and one calendar card per employee for the current page. A response
     * without employees or days is rejected with an exception.
     */
    private void renderSchedule(JSONObject root) throws Exception {
        JSONArray employees = root.optJSONArray("employees");
        JSONArray days = root.optJSONArray("days");
        if (employees == null || days == null || days.length() == 0) throw new Exception("CRM вернула неполный график. Нажмите ↻ для повтора.");
        // If the server sends no today value, the previous one is kept, and it drives the today
        // highlight.
        scheduleToday = root.optString("today", scheduleToday);
        // The page count is never below 1, even when the server sends 0 or nothing.
        schedulePages = Math.max(1, root.optInt("pages", 1));
        // When the response omits page, the requested page is assumed.
        int returnedPage = Math.max(1, root.optInt("page", schedulePage));
        // If the server reports a page beyond the last one, the page is clamped and the data is
        // reloaded. Returning here leaves the current views untouched rather than drawing
        // out-of-range data.
        if (returnedPage > schedulePages) {
            schedulePage = schedulePages;
            load();
            return;
        }
        schedulePage = returnedPage;
        int totalEmployees = root.optInt("total_employees", employees.length());
        list.removeAllViews();
        JSONObject totals = root.optJSONObject("totals");
        if (totals != null) {
            LinearLayout summaryCard = card(list);
            summaryCard.addView(text("Итого за месяц", 14, 0xffcbe9ff, true), lp(-1, 24));
            scheduleSummaryPair(summaryCard, "Часы", n(totals.optDouble("hours")) + " ч", "Начислено", money(totals.optDouble("accrued")));
            scheduleSummaryPair(summaryCard, "Выплачено", money(totals.optDouble("paid")), "Остаток", money(totals.optDouble("remaining")));
        }
        // Month totals are still shown when there are no employees. Only the per-employee cards
        // are skipped.
        if (totalEmployees == 0) {
            note(list, "Активных сотрудников пока нет.");
            return;
        }
        // По 4 сотрудника на страницу.
        int first = (schedulePage - 1) * 4 + 1;
        // The upper bound comes from the rows actually returned, capped by the server total. For
        // example, page 3 starts at 9; with 4 rows returned and 10 employees in total, last is
        // min(10, 12) = 10.
        int last = Math.min(totalEmployees, employees.length() + first - 1);
        note(list, "Сотрудники " + first + "–" + last + " из " + totalEmployees);

        // Смещение первого дня месяца от понедельника и число недельных строк календаря.
        int firstOffset = LocalDate.parse(days.optString(0)).getDayOfWeek().getValue() - 1;
        // This is ceiling division into week rows. A month whose first day is a Sunday (offset 6)
        // with 31 days needs (6 + 31 + 6) / 7 = 6 rows.
        int calendarRows = (firstOffset + days.length() + 6) / 7;
        String[] weekdays = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};
        for (int front = 0; front < employees.length(); front++) {
            JSONObject staff = employees.getJSONObject(front);
            LinearLayout scheduleCard = card(list);

            scheduleCard.addView(text(staff.optString("name"), 14, 0xffcbe9ff, true), lp(-1, -2));
            String role = staff.optString("role");
            if (role.isEmpty()) role = staff.optString("category");
            if (!role.isEmpty()) note(scheduleCard, role);
            scheduleSummaryPair(scheduleCard, "Часы", n(staff.optDouble("hours")) + " ч", "Начислено", money(staff.optDouble("accrued")));
            scheduleSummaryPair(scheduleCard, "Выплачено", money(staff.optDouble("paid")), "К выплате", money(staff.optDouble("remaining")));

            JSONArray sourceCells = staff.optJSONArray("cells");
            // An employee without cells still gets the name and totals card, but no calendar.
            if (sourceCells == null) continue;
            // If two cells share a date, the later one replaces the earlier. Entries that are not
            // objects are skipped.
            Map<String, JSONObject> cellsByDate = new LinkedHashMap<>();
            for (int index = 0; index < sourceCells.length(); index++) {
                JSONObject cell = sourceCells.optJSONObject(index);
                if (cell != null) cellsByDate.put(cell.optString("date"), cell);
            }

            GridLayout calendar = new GridLayout(this);
            scheduleGridSurface(calendar);
            calendar.setColumnCount(7);
            // One extra row is reserved for the weekday header, which is why day slots start at
            // grid row 1.
            calendar.setRowCount(calendarRows + 1);
            for (int weekdayIndex = 0; weekdayIndex < 7; weekdayIndex++) {
                TextView header = text(weekdays[weekdayIndex], 11, 0xff78a7c8, true);
                header.setGravity(Gravity.CENTER);
                weekendColor(header);
                GridLayout.LayoutParams headerParams = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(weekdayIndex, 1f));
                // Width 0 with column weight 1 shares the card width equally across the seven
                // columns. The day cells below use the same settings.
                headerParams.width = 0;
                headerParams.height = dp(26);
                calendar.addView(header, headerParams);
            }
            for (int slot = 0; slot < calendarRows * 7; slot++) {
                // Slots before the first day give a negative index, and slots after the last day
                // give an index past the end. Both stay blank, unclickable cells that only keep
                // the grid aligned.
                int dayIndex = slot - firstOffset;
                int gridRow = slot / 7 + 1;
                int gridColumn = slot % 7;
                TextView cell = text("", 11, 0xffcbe9ff, false);
                cell.setGravity(Gravity.CENTER);
                cell.setIncludeFontPadding(false);
                cell.setPadding(dp(1), dp(2), dp(1), dp(2));
                GridLayout.LayoutParams position = new GridLayout.LayoutParams(GridLayout.spec(gridRow), GridLayout.spec(gridColumn, 1f));
                position.width = 0;
                position.height = dp(42);
                dp(1);
                dp(1);
                dp(1);
                dp(1);
                scheduleCellMargins(position);
                if (dayIndex >= 0 && dayIndex < days.length()) {
                    String date = days.optString(dayIndex);
                    JSONObject stored = cellsByDate.get(date);
                    if (stored != null) {
                        // Фактические часы важнее плановых.
                        String shown = stored.isNull("actual_value")
                                ? (stored.isNull("planned_value") ? "" : n(stored.optDouble("planned_value")))
                                : n(stored.optDouble("actual_value"));
                        // Characters from index 8 onward of a yyyy-MM-dd date are the day of the
                        // month.
                        String dayLabel = date.substring(8);
                        // The newline is always present, so every filled cell keeps two lines even
                        // when no hours are shown.
                        String label = dayLabel + "\n" + (shown.isEmpty() ? "" : shown + "ч");
                        SpannableString styled = new SpannableString(label);
                        styled.setSpan(new ForegroundColorSpan(date.equals(scheduleToday) ? 0xff45cfff : 0xff89939d), 0, dayLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The hours colour starts one character after the day label, which skips
                        // the newline.
                        if (!shown.isEmpty()) styled.setSpan(new ForegroundColorSpan(0xff7bcaaa), dayLabel.length() + 1, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        cell.setText(styled);
                        // There are three shades: no hours, planned hours only, and actual hours.
                        // Today's colour below replaces whichever shade was chosen.
                        GradientDrawable shape = scheduleCellSurface(shown.isEmpty()
                                ? 0xff050c13
                                : stored.isNull("actual_value") ? 0xff07111a : 0xff071823);
                        if (date.equals(scheduleToday)) {
                            dp(1);
                            shape.setColor(0xff0a2030);
                        }
                        cell.setBackground(shape);
                        cell.setContentDescription(date + (shown.isEmpty() ? " · часы не внесены" : " · " + shown + " ч"));

                        // Only days that have a stored cell can be edited. Days the server sent no
                        // cell for stay inert.
                        if (can("scheduleEdit")) {
                            cell.setClickable(true);
                            cell.setOnClickListener(click -> editSchedule(staff, stored));
                        } else {
                            cell.setAlpha(0.88f);
                        }
                    }
                }
                calendar.addView(cell, position);
            }
            scheduleCard.addView(calendar, gap(lp(-1, -2), 8));
        }
        // The page controls appear only when there is more than one page. Each arrow is disabled
        // at its end of the range.
        if (schedulePages > 1) {
            LinearLayout pagination = row();
            Button previous = button("‹", click -> changeSchedulePage(-1));
            previous.setEnabled(schedulePage > 1);
            pagination.addView(previous, lp(48, 44));
            TextView pages = text("Страница " + schedulePage + " из " + schedulePages, 12, 0xffcbe9ff, true);
            pages.setGravity(Gravity.CENTER);
            pagination.addView(pages, new LinearLayout.LayoutParams(0, dp(44), 1));
            Button next = button("›", click -> changeSchedulePage(1));
            next.setEnabled(schedulePage < schedulePages);
            pagination.addView(next, lp(48, 44));
            list.addView(pagination, gap(lp(-1, 48), 10));
        }
        note(list, "Нажмите на день, чтобы внести плановые часы и выплату. Фактические часы сохраняются только для прошедших дат.");
    }

}
