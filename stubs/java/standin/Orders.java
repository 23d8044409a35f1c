// Stand-in for the restaurant CRM behind the app's server (api/crm-proxy): procurement orders,
// their status and the purchase marks on their lines (/admin/api/procurement-orders).
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class Orders {
    static final List<String> STATUSES = List.of("Сохранена", "В работе", "Выполнена", "Отменена");
    private final Db db;

    Orders(Db db) { this.db = db; }

    private static boolean open(JSONObject order) { return List.of("Сохранена", "В работе").contains(order.optString("status")); }

    private JSONObject order(long id) throws Exception {
        for (JSONObject order : db.orders) if (order.getLong("id") == id) return order;
        throw Db.gone("Заявка №" + id + " не найдена.");
    }

    private static double purchased(JSONObject line) throws Exception {
        double sum = 0;
        JSONArray history = line.getJSONArray("history");
        for (int i = 0; i < history.length(); i++)
            if (!history.getJSONObject(i).optBoolean("voided")) sum += history.getJSONObject(i).getDouble("quantity");
        return Db.r3(sum);
    }

    private static JSONObject lineView(JSONObject line, JSONObject order) throws Exception {
        double quantity = line.getDouble("quantity"), bought = purchased(line);
        Map<Long, JSONObject> buyers = new LinkedHashMap<>();
        JSONArray history = new JSONArray(), events = line.getJSONArray("history");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            history.put(Db.copy(event, "event_id", "profile_id", "profile_name", "quantity", "created_at", "voided", "voided_by",
                "voided_at", "void_reason").put("can_void", !event.optBoolean("voided") && open(order)));
            if (event.optBoolean("voided")) continue;
            JSONObject buyer = buyers.computeIfAbsent(event.getLong("profile_id"), id -> new JSONObject());
            buyer.put("profile_id", event.getLong("profile_id")).put("profile_name", event.getString("profile_name"))
                .put("quantity", Db.r3(buyer.optDouble("quantity", 0) + event.getDouble("quantity")));
        }
        return Db.copy(line, "id", "item_name", "group_name", "quantity", "unit", "price")
            .put("amount", line.isNull("price") ? JSONObject.NULL : (Object) Db.r2(line.getDouble("price") * quantity))
            .put("purchased_quantity", bought).put("remaining_quantity", Db.r3(Math.max(0, quantity - bought)))
            .put("purchased_by", new JSONArray(buyers.values())).put("purchase_history", history);
    }

    private static JSONObject summary(JSONObject order) throws Exception {
        JSONArray lines = order.getJSONArray("lines");
        double known = 0;
        int missing = 0, done = 0, partial = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if (line.isNull("price")) missing++; else known += line.getDouble("price") * line.getDouble("quantity");
            double bought = purchased(line);
            if (bought + 1e-9 >= line.getDouble("quantity")) done++; else if (bought > 0) partial++;
        }
        return Db.copy(order, "id", "status", "created_at", "shift_no", "responsible_name", "revision")
            .put("line_count", lines.length()).put("total_amount", missing > 0 ? JSONObject.NULL : (Object) Db.r2(known))
            .put("known_amount", Db.r2(known)).put("missing_prices", missing).put("purchase_lines_total", lines.length())
            .put("purchase_lines_done", done).put("purchase_lines_partial", partial);
    }

    /** Newest first, by status, searched in number, line items, responsible person and shift. */
    JSONObject list(String status, String query, int limit) throws Exception {
        if (!status.isEmpty() && !STATUSES.contains(status)) throw Db.bad("Неизвестный статус заявки: " + status);
        String number = query.replace("№", "").trim();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject order : db.orders) {
            if (!status.isEmpty() && !status.equals(order.getString("status"))) continue;
            StringBuilder text = new StringBuilder(order.optString("responsible_name") + " смена " + order.optString("shift_no"));
            JSONArray lines = order.getJSONArray("lines");
            for (int i = 0; i < lines.length(); i++) text.append(' ').append(lines.getJSONObject(i).optString("item_name"));
            if (!number.equals(String.valueOf(order.getLong("id"))) && !Db.has(text.toString(), query)) continue;
            found.add(order);
        }
        found.sort((a, b) -> b.optString("created_at").equals(a.optString("created_at"))
            ? Long.compare(b.optLong("id"), a.optLong("id")) : b.optString("created_at").compareTo(a.optString("created_at")));
        JSONArray out = new JSONArray();
        for (int i = 0; i < Math.min(limit, found.size()); i++) out.put(summary(found.get(i)));
        return new JSONObject().put("orders", out).put("has_more", found.size() > limit).put("total", found.size());
    }

    /** One order with its lines and their purchase progress. */
    JSONObject detail(long id) throws Exception {
        JSONObject order = order(id);
        JSONArray lines = new JSONArray(), stored = order.getJSONArray("lines");
        for (int i = 0; i < stored.length(); i++) lines.put(lineView(stored.getJSONObject(i), order));
        return new JSONObject().put("order", summary(order)).put("lines", lines).put("purchase_progress", true);
    }

    /** A status change (no action), record_purchase or void_purchase. */
    JSONObject post(JSONObject p) throws Exception {
        String action = p.optString("action");
        JSONObject order = order(p.getLong("id"));
        if (action.isEmpty()) {
            String expected = p.optString("expected_status"), next = p.optString("status"), current = order.getString("status");
            if (!STATUSES.contains(next)) throw Db.bad("Неизвестный статус заявки: " + next);
            if (expected.isEmpty()) throw Db.bad("Не передан текущий статус заявки.");
            if (!expected.equals(current)) throw Db.stale("Статус заявки уже изменён: сейчас «" + current + "». Обновите заявку.");
            if (!open(order)) throw Db.stale("Заявка в итоговом статусе «" + current + "», его нельзя изменить.");
            db.touch(order.put("status", next));
            return new JSONObject().put("ok", true).put("id", order.getLong("id")).put("status", next);
        }
        if (!"record_purchase".equals(action) && !"void_purchase".equals(action)) throw Db.bad("Неизвестное действие заявки: " + action);
        if (p.optString("event_id").trim().isEmpty()) throw Db.bad("Не передан идентификатор операции.");
        if (!open(order)) throw Db.stale("Заявка в статусе «" + order.getString("status") + "»: отметки о покупке закрыты.");
        JSONObject line = null;
        JSONArray lines = order.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) if (lines.getJSONObject(i).getLong("id") == p.getLong("line_id")) line = lines.getJSONObject(i);
        if (line == null) throw Db.gone("Строка заявки не найдена. Обновите заявку.");
        JSONArray history = line.getJSONArray("history");
        if ("record_purchase".equals(action)) {
            BigDecimal quantity;
            try { quantity = new BigDecimal(p.optString("quantity").trim().replace(',', '.')).stripTrailingZeros(); }
            catch (NumberFormatException e) { throw Db.bad("Количество должно быть числом."); }
            double remaining = Db.r3(line.getDouble("quantity") - purchased(line));
            if (quantity.signum() <= 0) throw Db.bad("Количество должно быть больше нуля.");
            if (quantity.scale() > 3) throw Db.bad("Не больше трёх знаков после запятой.");
            if (quantity.doubleValue() > remaining + 1e-9)
                throw Db.bad("Больше, чем осталось купить: осталось " + Db.fmt(Math.max(0, remaining)) + " " + line.optString("unit") + ".");
            history.put(new JSONObject().put("event_id", p.getString("event_id")).put("profile_id", db.appProfile.getLong("profile_id"))
                .put("profile_name", db.appProfile.getString("profile_name")).put("quantity", quantity.doubleValue())
                .put("created_at", Db.nowOffset()).put("voided", false).put("voided_by", JSONObject.NULL)
                .put("voided_at", JSONObject.NULL).put("void_reason", JSONObject.NULL));
        } else {
            String reason = p.optString("reason").trim(), target = p.optString("purchase_id");
            if (reason.isEmpty()) throw Db.bad("Укажите причину отмены.");
            if (reason.length() > 300) throw Db.bad("Причина — не длиннее 300 символов.");
            JSONObject event = null;
            for (int i = 0; i < history.length(); i++) if (history.getJSONObject(i).optString("event_id").equals(target)) event = history.getJSONObject(i);
            if (event == null) throw Db.gone("Отметка о покупке не найдена. Обновите заявку.");
            if (event.optBoolean("voided")) throw Db.stale("Эта отметка уже отменена.");
            event.put("voided", true).put("voided_by", db.appProfile.getString("profile_name")).put("voided_at", Db.nowOffset())
                .put("void_reason", reason);
        }
        db.touch(order);
        JSONObject view = lineView(line, order);
        return new JSONObject().put("recorded", true).put("id", order.getLong("id")).put("line_id", line.getLong("id"))
            .put("event_id", p.getString("event_id")).put("purchased_quantity", view.get("purchased_quantity"))
            .put("remaining_quantity", view.get("remaining_quantity"));
    }
}
