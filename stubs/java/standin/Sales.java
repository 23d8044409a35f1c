// Stand-in for the restaurant CRM behind the app's server (api/crm-proxy): reports summed from the
// stored receipts and costs, outgoings and customers (/admin/api/report, /admin/api/outgoings, /admin/api/customers).
package standin;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class Sales {
    static final int OUTGOINGS_PAGE = 5, CUSTOMERS_PAGE = 5, ORDERS_PAGE = 5;
    static final String[] SUMMARY = {"revenue", "receipt_count", "cash_revenue", "terminal_revenue", "qr_revenue",
        "other_payment_revenue", "aggregator_revenue", "recorded_expenses", "purchases", "payroll_accrual", "employee_payouts",
        "aggregator_commission", "acquiring", "taxes", "royalty"};
    private final Db db;

    Sales(Db db) { this.db = db; }

    private static String paymentKey(String payment) {
        switch (payment) {
            case "Наличные": return "cash_revenue";
            case "Карта": return "terminal_revenue";
            case "QR / СБП": return "qr_revenue";
            case "Агрегатор": return "aggregator_revenue";
            default: return "other_payment_revenue";
        }
    }

    private List<JSONObject> receipts(LocalDate from, LocalDate to) {
        List<JSONObject> out = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) out.addAll(db.receiptsOn(day));
        return out;
    }

    /** Revenue and costs of the days from..to, every money field of the day report's summary. */
    JSONObject totals(LocalDate from, LocalDate to) throws Exception {
        Map<String, Double> sum = new LinkedHashMap<>();
        for (String key : SUMMARY) sum.put(key, 0.0);
        for (JSONObject receipt : receipts(from, to)) {
            sum.merge("revenue", receipt.getDouble("total"), Double::sum);
            sum.merge("receipt_count", 1.0, Double::sum);
            sum.merge(paymentKey(receipt.getString("payment")), receipt.getDouble("total"), Double::sum);
        }
        String start = from.toString(), end = to.toString();
        for (JSONObject row : db.outgoings) if (row.getString("date").compareTo(start) >= 0 && row.getString("date").compareTo(end) <= 0)
            sum.merge("purchase".equals(row.getString("type")) ? "purchases" : "recorded_expenses", row.getDouble("amount"), Double::sum);
        for (JSONObject employee : db.employees) for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            JSONObject cell = db.cells.get(employee.getLong("id") + "|" + day);
            if (cell == null) continue;
            if (!cell.isNull("actual_value")) sum.merge("payroll_accrual", cell.getDouble("actual_value") * employee.getDouble("rate"), Double::sum);
            sum.merge("employee_payouts", cell.optDouble("paid", 0), Double::sum);
        }
        double revenue = sum.get("revenue");
        sum.put("aggregator_commission", sum.get("aggregator_revenue") * db.rates.getDouble("aggregator_commission_pct") / 100);
        sum.put("acquiring", (sum.get("terminal_revenue") + sum.get("qr_revenue")) * db.rates.getDouble("acquiring_pct") / 100);
        sum.put("taxes", revenue * db.rates.getDouble("tax_pct") / 100);
        sum.put("royalty", revenue * db.rates.getDouble("royalty_pct") / 100);
        // Payouts to employees are already in the payroll accrual, so they are not counted twice.
        double payouts = sum.get("recorded_expenses") + sum.get("purchases") + sum.get("payroll_accrual")
            + sum.get("aggregator_commission") + sum.get("acquiring") + sum.get("taxes") + sum.get("royalty");
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Double> entry : sum.entrySet()) out.put(entry.getKey(), Db.r2(entry.getValue()));
        int count = (int) Math.round(sum.get("receipt_count"));
        return out.put("receipt_count", count).put("average_check", count == 0 ? 0 : Db.r2(revenue / count))
            .put("payouts", Db.r2(payouts)).put("net_revenue", Db.r2(revenue - payouts));
    }

    /** Products sold in the receipts, by revenue, with share and ABC class. */
    private JSONArray products(List<JSONObject> receipts) throws Exception {
        Map<Long, double[]> sold = new HashMap<>();
        double total = 0;
        for (JSONObject receipt : receipts) {
            JSONArray lines = receipt.getJSONArray("lines");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                double[] row = sold.computeIfAbsent(line.getLong("product"), id -> new double[2]);
                row[0] += line.getDouble("quantity");
                row[1] += line.getDouble("quantity") * line.getDouble("price");
                total += line.getDouble("quantity") * line.getDouble("price");
            }
        }
        List<Map.Entry<Long, double[]>> ranked = new ArrayList<>(sold.entrySet());
        ranked.sort((a, b) -> a.getValue()[1] == b.getValue()[1] ? Long.compare(a.getKey(), b.getKey()) : Double.compare(b.getValue()[1], a.getValue()[1]));
        JSONArray out = new JSONArray();
        double running = 0;
        for (Map.Entry<Long, double[]> entry : ranked) {
            JSONObject product = db.product(entry.getKey());
            double share = total == 0 ? 0 : entry.getValue()[1] / total * 100;
            running += share;
            out.put(new JSONObject().put("id", entry.getKey()).put("name", product.getString("name")).put("category", product.getString("category"))
                .put("quantity", Db.r3(entry.getValue()[0])).put("revenue", Db.r2(entry.getValue()[1])).put("share_pct", Db.r2(share))
                .put("abc", running - share < 80 ? "A" : running - share < 95 ? "B" : "C"));
        }
        return out;
    }

    /** One day, the day before, the 7 days up to it, and its top products. */
    JSONObject home(LocalDate date) throws Exception {
        JSONArray week = new JSONArray();
        for (int back = 6; back >= 0; back--) {
            LocalDate day = date.minusDays(back);
            JSONObject total = totals(day, day);
            week.put(new JSONObject().put("date", day.toString()).put("revenue", total.getDouble("revenue"))
                .put("net_revenue", total.getDouble("net_revenue"))
                .put("previous_revenue", totals(day.minusDays(7), day.minusDays(7)).getDouble("revenue")));
        }
        JSONObject previous = totals(date.minusDays(1), date.minusDays(1));
        JSONArray top = products(receipts(date, date)), five = new JSONArray();
        for (int i = 0; i < Math.min(5, top.length()); i++) five.put(top.getJSONObject(i));
        return new JSONObject().put("date", date.toString()).put("summary", totals(date, date))
            .put("previous", new JSONObject().put("date", date.minusDays(1).toString()).put("revenue", previous.getDouble("revenue"))
                .put("receipt_count", previous.getInt("receipt_count")).put("net_revenue", previous.getDouble("net_revenue")))
            .put("week", week).put("products", five).put("updated_at", Db.now());
    }

    private static JSONObject change(double now, double before) throws Exception {
        return new JSONObject().put("delta", Db.r2(now - before))
            .put("percent", before == 0 ? JSONObject.NULL : (Object) (Math.round((now - before) / Math.abs(before) * 1000) / 10.0));
    }

    /** The range against the same number of days just before it. */
    JSONObject analytics(LocalDate from, LocalDate to) throws Exception {
        if (from.isAfter(to)) throw Db.bad("Начало периода позже его конца.");
        long span = ChronoUnit.DAYS.between(from, to) + 1;
        if (span > 370) throw Db.bad("Выберите период не длиннее года.");
        LocalDate previousFrom = from.minusDays(span), previousTo = from.minusDays(1);
        JSONObject summary = totals(from, to), before = totals(previousFrom, previousTo);
        JSONArray daily = new JSONArray(), heatmap = new JSONArray(), channels = new JSONArray(), notes = new JSONArray();
        for (int i = 0; i < span; i++) {
            JSONObject day = totals(from.plusDays(i), from.plusDays(i)), previousDay = totals(previousFrom.plusDays(i), previousFrom.plusDays(i));
            // A previous day without receipts is no base: its previous_revenue is left out.
            daily.put(new JSONObject().put("date", from.plusDays(i).toString()).put("revenue", day.getDouble("revenue"))
                .put("net_revenue", day.getDouble("net_revenue")).put("receipts", day.getInt("receipt_count"))
                .put("costs", day.getDouble("payouts"))
                .put("previous_revenue", previousDay.getInt("receipt_count") == 0 ? null : previousDay.getDouble("revenue")));
        }
        List<JSONObject> receipts = receipts(from, to);
        double[] hourRevenue = new double[168];
        int[] hourCount = new int[168];
        Map<String, double[]> byChannel = new LinkedHashMap<>();
        for (JSONObject receipt : receipts) {
            int slot = (LocalDate.parse(receipt.getString("date")).getDayOfWeek().getValue() - 1) * 24 + receipt.getInt("hour");
            hourRevenue[slot] += receipt.getDouble("total");
            hourCount[slot]++;
            double[] channel = byChannel.computeIfAbsent(receipt.getString("channel"), name -> new double[2]);
            channel[0] += receipt.getDouble("total");
            channel[1]++;
        }
        for (int slot = 0; slot < 168; slot++) heatmap.put(new JSONObject().put("day", slot / 24).put("hour", slot % 24)
            .put("revenue", Db.r2(hourRevenue[slot])).put("receipts", hourCount[slot]));
        List<Map.Entry<String, double[]>> ranked = new ArrayList<>(byChannel.entrySet());
        ranked.sort((a, b) -> Double.compare(b.getValue()[0], a.getValue()[0]));
        double revenue = summary.getDouble("revenue");
        for (Map.Entry<String, double[]> entry : ranked) channels.put(new JSONObject().put("name", entry.getKey())
            .put("revenue", Db.r2(entry.getValue()[0])).put("receipts", (int) entry.getValue()[1])
            .put("share_pct", revenue == 0 ? 0 : Db.r2(entry.getValue()[0] / revenue * 100)));
        JSONArray products = products(receipts);
        if (receipts.isEmpty()) notes.put("За выбранный период чеков нет.");
        if (!to.isBefore(db.today) && !from.isAfter(db.today)) notes.put("Сегодняшний день ещё не закрыт: данные за него неполные.");
        notes.put("Налоги " + db.rates.get("tax_pct") + "%, роялти " + db.rates.get("royalty_pct") + "%, эквайринг "
            + db.rates.get("acquiring_pct") + "% и комиссия агрегатора " + db.rates.get("aggregator_commission_pct") + "% — расчётные.");
        return new JSONObject().put("summary", summary).put("daily", daily)
            .put("range", new JSONObject().put("start", from.toString()).put("end", to.toString())
                .put("previous_start", previousFrom.toString()).put("previous_end", previousTo.toString()))
            .put("comparison", new JSONObject().put("revenue", change(revenue, before.getDouble("revenue")))
                .put("receipt_count", change(summary.getInt("receipt_count"), before.getInt("receipt_count")))
                .put("net_revenue", change(summary.getDouble("net_revenue"), before.getDouble("net_revenue"))))
            .put("heatmap", heatmap).put("channels", channels).put("products", products).put("product_count", products.length())
            .put("notes", notes);
    }

    /** One date's expenses and purchases, newest first, OUTGOINGS_PAGE a page. */
    JSONObject outgoings(LocalDate date, String kind, int page) throws Exception {
        if (!List.of("all", "expense", "purchase").contains(kind)) throw Db.bad("Неизвестный вид операций: " + kind);
        List<JSONObject> found = new ArrayList<>();
        double expenses = 0, purchases = 0;
        int expenseCount = 0, purchaseCount = 0;
        for (JSONObject row : db.outgoings) {
            if (!row.getString("date").equals(date.toString())) continue;
            boolean purchase = "purchase".equals(row.getString("type"));
            if (purchase) { purchases += row.getDouble("amount"); purchaseCount++; }
            else { expenses += row.getDouble("amount"); expenseCount++; }
            if ("all".equals(kind) || kind.equals(row.getString("type"))) found.add(new JSONObject(row.toString()));
        }
        found.sort((a, b) -> a.optString("time").equals(b.optString("time")) ? Long.compare(b.optLong("id"), a.optLong("id"))
            : b.optString("time").compareTo(a.optString("time")));
        int pages = Db.pages(found.size(), OUTGOINGS_PAGE);
        page = Math.min(page, pages);
        return new JSONObject().put("date", date.toString()).put("kind", kind).put("items", Db.slice(found, page, OUTGOINGS_PAGE))
            .put("page", page).put("page_count", pages).put("summary", new JSONObject().put("total", Db.r2(expenses + purchases))
                .put("expenses", Db.r2(expenses)).put("purchases", Db.r2(purchases)))
            .put("expense_count", expenseCount).put("purchase_count", purchaseCount).put("total_count", found.size());
    }

    /** A purchase recorded from the app; it counts in the day's purchases and the reports. */
    JSONObject createPurchase(JSONObject p) throws Exception {
        if (!"create_purchase".equals(p.optString("action"))) throw Db.bad("Неизвестное действие: " + p.optString("action"));
        LocalDate date;
        try { date = LocalDate.parse(p.optString("date")); } catch (DateTimeParseException e) { throw Db.bad("Неверная дата закупки."); }
        String time = p.optString("time").trim(), item = p.optString("item").trim(), unit = p.optString("unit"), category = p.optString("category");
        try { time = LocalTime.parse(time.length() == 4 ? "0" + time : time).toString(); }
        catch (DateTimeParseException e) { throw Db.bad("Укажите время в формате ЧЧ:ММ."); }
        if (item.isEmpty()) throw Db.bad("Укажите, что купили.");
        double quantity = Db.num(p, "quantity", "количество", true), price = Db.num(p, "unit_price", "цену за единицу", true);
        if (quantity <= 0) throw Db.bad("Количество должно быть больше нуля.");
        if (price < 0) throw Db.bad("Цена не может быть отрицательной.");
        JSONObject row = db.outgoing(new JSONObject().put("type", "purchase").put("date", date.toString()).put("time", time)
            .put("category", category).put("title", item).put("supplier", p.optString("supplier").trim())
            .put("quantity", Db.r3(quantity)).put("unit", unit).put("unit_price", Db.r2(price)).put("note", p.optString("note").trim()));
        db.outgoings.add(row);
        return new JSONObject().put("ok", true).put("id", row.getLong("id")).put("item", new JSONObject(row.toString()));
    }

    private JSONObject customer(long id) throws Exception {
        for (JSONObject row : db.customers) if (row.getLong("id") == id) return row;
        throw Db.gone("Клиент не найден.");
    }

    private JSONObject customerView(JSONObject customer) throws Exception {
        int orders = 0;
        double spent = 0, balance = 0;
        String last = "";
        for (JSONObject receipt : db.receipts) if (receipt.optLong("customer") == customer.getLong("id")) {
            orders++;
            spent += receipt.getDouble("total");
            if (receipt.getString("date").compareTo(last) > 0) last = receipt.getString("date");
        }
        for (JSONObject bonus : db.bonuses) if (bonus.getLong("customer") == customer.getLong("id")) balance += bonus.getDouble("amount");
        return Db.copy(customer, "id", "name", "customer_code", "phone", "active", "created_at", "note")
            .put("orders", orders).put("spent", Db.r2(spent)).put("bonus_balance", Db.r2(balance)).put("last_order", last);
    }

    /** By status, searched in name, phone (digits too) and code, CUSTOMERS_PAGE a page. */
    JSONObject customers(String query, String status, int page) throws Exception {
        if (!List.of("active", "inactive", "all").contains(status)) throw Db.bad("Неизвестный статус клиента: " + status);
        String digits = query.replaceAll("\\D", "");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject customer : db.customers) {
            boolean active = customer.optBoolean("active", true);
            if ("active".equals(status) && !active || "inactive".equals(status) && active) continue;
            if (!Db.has(customer.getString("name") + " " + customer.optString("phone") + " " + customer.optString("customer_code"), query)
                && (digits.isEmpty() || !customer.optString("phone").replaceAll("\\D", "").contains(digits))) continue;
            found.add(customerView(customer));
        }
        int pages = Db.pages(found.size(), CUSTOMERS_PAGE);
        page = Math.min(page, pages);
        return new JSONObject().put("items", Db.slice(found, page, CUSTOMERS_PAGE)).put("page", page).put("pages", pages)
            .put("total", found.size());
    }

    /** The card, addresses, receipts newest first (ORDERS_PAGE a page) and bonus operations. */
    JSONObject customerCard(long id, int ordersPage) throws Exception {
        JSONObject customer = customer(id);
        List<JSONObject> mine = new ArrayList<>();
        for (int i = db.receipts.size() - 1; i >= 0; i--) if (db.receipts.get(i).optLong("customer") == id) {
            JSONObject receipt = db.receipts.get(i);
            mine.add(new JSONObject().put("id", receipt.getLong("id")).put("order_no", Db.receiptNo(receipt))
                .put("total", receipt.getDouble("total")).put("created_at", receipt.getString("created_at"))
                .put("order_mode", receipt.getString("channel")).put("order_status", "Закрыт").put("payment", receipt.getString("payment")));
        }
        int pages = Db.pages(mine.size(), ORDERS_PAGE);
        ordersPage = Math.min(ordersPage, pages);
        JSONArray bonuses = new JSONArray();
        double balance = 0;
        List<JSONObject> history = new ArrayList<>();
        for (JSONObject bonus : db.bonuses) if (bonus.getLong("customer") == id) {
            balance += bonus.getDouble("amount");
            history.add(0, Db.copy(bonus, "created_at", "operation", "amount", "note").put("balance_after", Db.r2(balance)));
        }
        for (int i = 0; i < Math.min(30, history.size()); i++) bonuses.put(history.get(i));
        return new JSONObject().put("customer", customerView(customer).put("history_available", true))
            .put("addresses", new JSONArray(customer.getJSONArray("addresses").toString()))
            .put("orders", Db.slice(mine, ordersPage, ORDERS_PAGE)).put("orders_page", ordersPage).put("orders_pages", pages)
            .put("bonuses", bonuses);
    }
}
