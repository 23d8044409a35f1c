// Stand-in for the restaurant CRM behind the app's server (api/crm-proxy): the work schedule with
// day cells, accruals and payouts (/admin/api/schedule).
package standin;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class Staff {
    private final Db db;

    Staff(Db db) { this.db = db; }

    /** Every day of the month, page_size employees a page, each with a cell for every day. */
    JSONObject month(String text, int page, int size) throws Exception {
        YearMonth month;
        try { month = text == null || text.isEmpty() ? YearMonth.from(db.today) : YearMonth.parse(text); }
        catch (DateTimeParseException e) { throw Db.bad("Неверный месяц: " + text); }
        size = Math.min(50, size);
        List<JSONObject> all = db.employees;
        int pages = Db.pages(all.size(), size);
        page = Math.min(page, pages);
        JSONArray days = new JSONArray(), employees = new JSONArray();
        for (LocalDate day = month.atDay(1); !day.isAfter(month.atEndOfMonth()); day = day.plusDays(1)) days.put(day.toString());
        double[] totals = new double[3];
        for (int index = 0; index < all.size(); index++) {
            JSONObject employee = all.get(index);
            JSONArray cells = new JSONArray();
            double hours = 0, paid = 0;
            for (LocalDate day = month.atDay(1); !day.isAfter(month.atEndOfMonth()); day = day.plusDays(1)) {
                JSONObject cell = db.cell(employee.getLong("id"), day);
                if (!cell.isNull("actual_value")) hours += cell.getDouble("actual_value");
                paid += cell.optDouble("paid", 0);
                cells.put(Db.copy(cell, "planned_value", "actual_value", "paid", "revision").put("date", day.toString()));
            }
            double accrued = hours * employee.getDouble("rate");
            totals[0] += hours; totals[1] += accrued; totals[2] += paid;
            if (index >= (page - 1) * size && index < page * size) employees.put(Db.copy(employee, "id", "name", "role")
                .put("hours", Db.r2(hours)).put("accrued", Db.r2(accrued)).put("paid", Db.r2(paid))
                .put("remaining", Db.r2(accrued - paid)).put("cells", cells));
        }
        return new JSONObject().put("today", db.today.toString()).put("days", days)
            .put("employees", employees).put("page", page).put("pages", pages).put("total_employees", all.size())
            .put("totals", new JSONObject().put("hours", Db.r2(totals[0])).put("accrued", Db.r2(totals[1]))
                .put("paid", Db.r2(totals[2])).put("remaining", Db.r2(totals[1] - totals[2])));
    }

    private static Object hours(JSONObject p, String key, String label) throws Exception {
        double value = Db.num(p, key, label, false);
        if (Double.isNaN(value)) return JSONObject.NULL;
        if (value < 0 || value > 24) throw Db.bad("Часы за день — от 0 до 24.");
        return Db.r2(value);
    }

    /** One employee's day: planned hours, the day's payout and (for today and earlier) actual hours. */
    JSONObject save(JSONObject p) throws Exception {
        JSONObject employee = null;
        for (JSONObject row : db.employees) if (row.getLong("id") == p.getLong("employee_id")) employee = row;
        if (employee == null) throw Db.gone("Сотрудник не найден.");
        LocalDate day = Db.day(p.optString("date"), null);
        if (day == null) throw Db.bad("Не указана дата смены.");
        JSONObject cell = db.cell(employee.getLong("id"), day);
        Db.same(cell, p, "expected_revision");
        Object planned = hours(p, "planned_hours", "плановые часы");
        double paid = Db.num(p, "paid", "сумму выплаты", true);
        if (paid < 0) throw Db.bad("Выплата не может быть отрицательной.");
        if (p.has("actual_hours")) {
            Object actual = hours(p, "actual_hours", "фактические часы");
            if (actual != JSONObject.NULL && day.isAfter(db.today))
                throw Db.bad("Фактические часы можно внести только за сегодня и прошедшие дни.");
            cell.put("actual_value", actual);
        }
        cell.put("planned_value", planned).put("paid", Db.r2(paid));
        db.cells.put(employee.getLong("id") + "|" + day, db.touch(cell));
        return new JSONObject().put("ok", true);
    }
}
