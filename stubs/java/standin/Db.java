// Stand-in for the restaurant CRM behind the app's server (api/crm-proxy): the in-memory store
// loaded from stubs/data/crm (day offsets become dates relative to today) and shared helpers.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

final class Db {
    final LocalDate today = LocalDate.now();
    final List<JSONObject> items = new ArrayList<>(), movements = new ArrayList<>(), runs = new ArrayList<>(),
        products = new ArrayList<>(), customers = new ArrayList<>(), bonuses = new ArrayList<>(),
        receipts = new ArrayList<>(), outgoings = new ArrayList<>(), employees = new ArrayList<>(),
        orders = new ArrayList<>();
    /** Receipts by date (receipts come only from the seeds, so this is built once). */
    private final Map<String, List<JSONObject>> receiptsByDate = new HashMap<>();
    /** Schedule day cells keyed "employeeId|yyyy-MM-dd". */
    final Map<String, JSONObject> cells = new HashMap<>();
    /** JPEGs in Base64 by name: "product-<id>" for CRM photos, image_name for bot photos. */
    final Map<String, String> images = new HashMap<>();
    final JSONObject bot, rates, appProfile;
    private long revision;

    Db(Path dir) throws Exception {
        JSONObject warehouse = read(dir, "warehouse.json"), menu = read(dir, "menu.json"),
            people = read(dir, "people.json"), money = read(dir, "money.json"), buying = read(dir, "procurement.json");
        for (JSONObject row : rows(warehouse, "items")) {
            JSONObject recipe = row.optJSONObject("recipe");
            if (recipe != null) recipe.put("rules", pairs(recipe.getJSONArray("rules"), "input_item_id", "input_quantity"));
            items.add(touch(row));
        }
        for (JSONObject row : rows(warehouse, "movements"))
            addMovement(row.getLong("item"), row.getString("type"), row.getDouble("quantity"), row.getString("reason"), stamp(row));
        for (JSONObject row : rows(warehouse, "runs")) {
            row.put("created_at", stamp(row)).put("inputs", pairs(row.getJSONArray("inputs"), "item", "quantity"));
            runs.add(touch(row));
        }
        int shade = 0;
        for (JSONObject row : rows(menu, "products")) {
            row.put("rules", pairs(row.getJSONArray("rules"), "warehouse_item_id", "quantity"));
            if (row.optBoolean("image")) images.put("product-" + row.getLong("id"), jpeg(shade++));
            JSONObject over = row.optJSONObject("bot") == null ? new JSONObject() : row.getJSONObject("bot");
            for (String key : new String[] {"name_override", "price_override_cents", "bonus_override", "image_name"})
                if (!over.has(key)) over.put(key, JSONObject.NULL);
            if (!over.has("visibility")) over.put("visibility", "VISIBLE");
            if (!over.isNull("image_name")) images.put(over.getString("image_name"), jpeg(shade++));
            row.put("bot", touch(over));
            products.add(touch(row));
        }
        bot = menu.getJSONObject("bot").put("bonus_revision", rev()).put("availability_revision", rev())
            .put("delivery_revision", rev());
        rates = money.getJSONObject("rates");
        appProfile = buying.getJSONObject("app_profile");
        for (JSONObject row : rows(people, "customers")) {
            if (!row.has("active")) row.put("active", true);
            row.put("created_at", date(row.getInt("day")).toString());
            customers.add(touch(row));
        }
        loadReceipts(money);
        for (JSONObject row : rows(people, "bonuses")) bonuses.add(row.put("created_at", stamp(row).replace('T', ' ')));
        for (JSONObject receipt : receipts) if (receipt.optLong("customer") > 0) bonuses.add(new JSONObject()
            .put("customer", receipt.getLong("customer")).put("created_at", receipt.getString("created_at"))
            .put("operation", "Начисление").put("amount", Math.floor(receipt.getDouble("total") * rates.getDouble("bonus_pct") / 100))
            .put("note", "Чек " + receiptNo(receipt)));
        bonuses.sort(Comparator.comparing(row -> row.optString("created_at")));
        for (JSONObject row : rows(money, "outgoings")) outgoings.add(outgoing(row));
        generateOutgoings(money.getJSONObject("generate_outgoings"));
        for (JSONObject row : rows(people, "employees")) { employees.add(touch(row)); generateCells(row); }
        for (JSONObject order : rows(buying, "orders")) {
            order.put("created_at", stamp(order));
            for (JSONObject line : rows(order, "lines")) {
                if (!line.has("price")) line.put("price", JSONObject.NULL);
                JSONArray history = line.optJSONArray("history") == null ? new JSONArray() : line.getJSONArray("history");
                for (int i = 0; i < history.length(); i++) {
                    JSONObject event = history.getJSONObject(i);
                    event.put("created_at", offset(event.getInt("day"), event.getString("time")));
                    if (event.optBoolean("voided")) event.put("voided_at", offset(event.getInt("void_day"), event.getString("void_time")));
                    else event.put("voided", false).put("voided_by", JSONObject.NULL).put("voided_at", JSONObject.NULL).put("void_reason", JSONObject.NULL);
                }
                line.put("history", history);
            }
            orders.add(touch(order));
        }
    }

    private void loadReceipts(JSONObject money) throws Exception {
        for (JSONObject row : rows(money, "receipts")) receipts.add(receipt(date(row.getInt("day")), row.getInt("hour"),
            row.getInt("minute"), row.getString("channel"), row.getString("payment"), row.optLong("customer"), row.getJSONArray("lines")));
        JSONObject g = money.getJSONObject("generate");
        Random random = new Random(g.getLong("seed"));
        JSONArray hours = g.getJSONArray("hours"), channels = g.getJSONArray("channels"), payments = g.getJSONArray("payments"),
            buyers = g.getJSONArray("customers"), sold = g.getJSONArray("products");
        for (int back = g.getInt("days_back") - 1; back >= 0; back--) {
            LocalDate day = today.minusDays(back);
            int count = g.getInt("per_day_min") + random.nextInt(g.getInt("per_day_spread"))
                + (day.getDayOfWeek().getValue() >= 5 ? g.getInt("weekend_extra") : 0);
            for (int n = 0; n < count; n++) {
                String channel = channels.getString(random.nextInt(channels.length()));
                String payment = channel.equals(rates.getString("aggregator_channel")) ? "Агрегатор"
                    : payments.getString(random.nextInt(payments.length()));
                long customer = random.nextDouble() < g.getDouble("customer_share") ? buyers.getLong(random.nextInt(buyers.length())) : 0;
                JSONArray lines = new JSONArray();
                int kinds = 1 + random.nextInt(3), first = random.nextInt(sold.length());
                for (int k = 0; k < kinds; k++)
                    lines.put(new JSONArray().put(sold.getLong((first + k * 2) % sold.length())).put(random.nextInt(4) == 0 ? 2 : 1));
                receipts.add(receipt(day, hours.getInt(random.nextInt(hours.length())), random.nextInt(60), channel, payment, customer, lines));
            }
        }
        receipts.sort(Comparator.comparing(row -> row.optString("created_at")));
        for (int i = 0; i < receipts.size(); i++) {
            receipts.get(i).put("id", 5001 + i);
            receiptsByDate.computeIfAbsent(receipts.get(i).getString("date"), key -> new ArrayList<>()).add(receipts.get(i));
        }
    }

    private JSONObject receipt(LocalDate day, int hour, int minute, String channel, String payment, long customer, JSONArray lines) throws Exception {
        double total = 0;
        JSONArray out = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONArray line = lines.getJSONArray(i);
            double price = product(line.getLong(0)).getDouble("price"), quantity = line.getDouble(1);
            out.put(new JSONObject().put("product", line.getLong(0)).put("quantity", quantity).put("price", price));
            total += price * quantity;
        }
        return new JSONObject().put("date", day.toString()).put("hour", hour)
            .put("created_at", day + " " + String.format(Locale.ROOT, "%02d:%02d", hour, minute))
            .put("channel", channel).put("payment", payment).put("customer", customer).put("lines", out).put("total", r2(total));
    }

    List<JSONObject> receiptsOn(LocalDate day) { return receiptsByDate.getOrDefault(day.toString(), List.of()); }

    static String receiptNo(JSONObject receipt) { return String.format(Locale.ROOT, "Ч-%06d", receipt.optLong("id")); }

    private void generateOutgoings(JSONObject g) throws Exception {
        Random random = new Random(g.getLong("seed"));
        JSONObject expense = g.getJSONObject("expense"), purchase = g.getJSONObject("purchase");
        for (int back = g.getInt("days_back") - 1; back >= 1; back--) {
            outgoings.add(outgoing(new JSONObject().put("type", "expense").put("day", -back).put("time", "08:00")
                .put("category", expense.getString("category")).put("title", expense.getString("title"))
                .put("payment", expense.getString("payment")).put("note", "")
                .put("amount", expense.getInt("min") + random.nextInt(expense.getInt("max") - expense.getInt("min") + 1))));
            if (back % g.getInt("purchase_every") == 0) outgoings.add(outgoing(new JSONObject().put("type", "purchase").put("day", -back)
                .put("time", "07:30").put("category", purchase.getString("category")).put("title", purchase.getString("title"))
                .put("supplier", purchase.getString("supplier")).put("unit", purchase.getString("unit")).put("note", "")
                .put("quantity", purchase.getInt("min_qty") + random.nextInt(purchase.getInt("max_qty") - purchase.getInt("min_qty") + 1))
                .put("unit_price", purchase.getDouble("unit_price"))));
        }
    }

    /** Fills in date, id and the fields an expense or a purchase lacks. */
    JSONObject outgoing(JSONObject row) throws Exception {
        if (row.has("day")) row.put("date", date(row.getInt("day")).toString()).remove("day");
        boolean purchase = "purchase".equals(row.getString("type"));
        if (purchase) row.put("amount", r2(row.getDouble("quantity") * row.getDouble("unit_price"))).put("payment", "");
        else row.put("quantity", JSONObject.NULL).put("unit_price", JSONObject.NULL).put("unit", "").put("supplier", "");
        return touch(row.put("id", nextId(outgoings, 1)));
    }

    /** A shift pattern becomes day cells from the start of last month to the end of next month. */
    private void generateCells(JSONObject employee) throws Exception {
        YearMonth month = YearMonth.from(today);
        JSONArray weekDays = employee.getJSONArray("week_days");
        double hours = employee.getDouble("hours"), rate = employee.getDouble("rate");
        for (LocalDate day = month.minusMonths(1).atDay(1); !day.isAfter(month.plusMonths(1).atEndOfMonth()); day = day.plusDays(1)) {
            boolean works = false;
            for (int i = 0; i < weekDays.length(); i++) works |= weekDays.getInt(i) == day.getDayOfWeek().getValue();
            if (!works) continue;
            boolean past = day.isBefore(today);
            cells.put(employee.getLong("id") + "|" + day, touch(new JSONObject().put("planned_value", hours)
                .put("actual_value", past ? (Object) hours : JSONObject.NULL)
                .put("paid", day.isBefore(today.minusDays(7)) ? r2(hours * rate) : 0)));
        }
        JSONArray changes = employee.optJSONArray("changes");
        if (changes != null) for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            JSONObject cell = cell(employee.getLong("id"), date(change.getInt("day")));
            if (change.has("actual")) cell.put("actual_value", change.getDouble("actual"));
            if (change.has("paid")) cell.put("paid", change.getDouble("paid"));
            cells.put(employee.getLong("id") + "|" + date(change.getInt("day")), touch(cell));
        }
    }

    /** The stored cell of that day, or an empty one (revision "r0") that a save turns into a stored cell. */
    JSONObject cell(long employee, LocalDate day) throws Exception {
        JSONObject cell = cells.get(employee + "|" + day);
        if (cell != null) return cell;
        return new JSONObject().put("planned_value", JSONObject.NULL).put("actual_value", JSONObject.NULL).put("paid", 0).put("revision", "r0");
    }

    void addMovement(long item, String type, double quantity, String reason, String at) throws Exception {
        movements.add(new JSONObject().put("id", movements.size() + 1).put("item_id", item).put("movement_type", type)
            .put("quantity", r3(quantity)).put("created_at", at.replace('T', ' ')).put("reason", reason));
    }

    JSONObject item(long id) throws Exception {
        for (JSONObject row : items) if (row.getLong("id") == id) return row;
        throw gone("Позиция склада не найдена. Обновите список.");
    }

    JSONObject product(long id) throws Exception {
        for (JSONObject row : products) if (row.getLong("id") == id) return row;
        throw gone("Карточка продукта не найдена. Обновите список.");
    }

    // ---- shared helpers ----

    String rev() { return "r" + (++revision); }

    JSONObject touch(JSONObject row) throws Exception { return row.put("revision", rev()); }

    LocalDate date(int offset) { return today.plusDays(offset); }

    String stamp(JSONObject row) throws Exception { return date(row.getInt("day")) + "T" + row.getString("time"); }

    String offset(int day, String time) {
        return LocalDateTime.of(date(day), LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString();
    }

    static String now() { return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString(); }

    static String nowOffset() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString();
    }

    static long nextId(List<JSONObject> rows, long first) {
        long id = first;
        for (JSONObject row : rows) id = Math.max(id, row.optLong("id") + 1);
        return id;
    }

    static List<JSONObject> rows(JSONObject source, String key) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = source.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    /** [[id, quantity], …] from the seeds as [{idKey: id, quantityKey: quantity}, …]. */
    private static JSONArray pairs(JSONArray raw, String idKey, String quantityKey) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < raw.length(); i++)
            out.put(new JSONObject().put(idKey, raw.getJSONArray(i).getLong(0)).put(quantityKey, raw.getJSONArray(i).getDouble(1)));
        return out;
    }

    static JSONObject copy(JSONObject row, String... keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : keys) if (row.has(key)) out.put(key, row.get(key));
        return out;
    }

    static CrmStandIn.Refusal bad(String message) { return new CrmStandIn.Refusal(400, message); }

    static CrmStandIn.Refusal gone(String message) { return new CrmStandIn.Refusal(404, message); }

    static CrmStandIn.Refusal stale(String message) { return new CrmStandIn.Refusal(409, message); }

    /** The write must carry the row's current revision under key; otherwise 409 (or 400 when missing). */
    static void same(JSONObject row, JSONObject payload, String key) throws Exception {
        if (payload.isNull(key)) throw bad("Не передана версия записи. Обновите экран и повторите.");
        if (!row.getString("revision").equals(payload.getString(key)))
            throw stale("Запись уже изменена в CRM. Обновите данные и повторите.");
    }

    /** A number sent as text ("1.5", "") or as a number. Empty or absent: NaN, or 400 when required. */
    static double num(JSONObject payload, String key, String label, boolean required) throws Exception {
        String text = payload.isNull(key) ? "" : String.valueOf(payload.get(key)).trim().replace(',', '.');
        if (text.isEmpty()) {
            if (required) throw bad("Укажите " + label + ".");
            return Double.NaN;
        }
        try { return new BigDecimal(text).doubleValue(); }
        catch (NumberFormatException e) { throw bad("Поле «" + label + "» должно быть числом, а не «" + text + "»."); }
    }

    static LocalDate day(String text, LocalDate fallback) throws Exception {
        if (text == null || text.isEmpty()) return fallback;
        try { return LocalDate.parse(text); } catch (DateTimeParseException e) { throw bad("Неверная дата: " + text); }
    }

    static int positive(String text, int fallback) throws Exception {
        if (text == null || text.isEmpty()) return fallback;
        try { return Math.max(1, Integer.parseInt(text)); } catch (NumberFormatException e) { throw bad("Неверный номер страницы: " + text); }
    }

    static boolean has(String text, String query) {
        return query.isEmpty() || text.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
    }

    static int pages(int count, int size) { return Math.max(1, (count + size - 1) / size); }

    static JSONArray slice(List<JSONObject> rows, int page, int size) {
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) out.put(rows.get(i));
        return out;
    }

    /** A quantity for a Russian message: 2.5 → "2,5", 15.0 → "15". */
    static String fmt(double value) { return BigDecimal.valueOf(r3(value)).stripTrailingZeros().toPlainString().replace('.', ','); }

    static double r2(double value) { return Math.round(value * 100) / 100.0; }

    static double r3(double value) { return Math.round(value * 1000) / 1000.0; }

    private static JSONObject read(Path dir, String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8));
    }

    /** A small real JPEG (96×72, a coloured plate on a tinted background), made with ImageIO. */
    static String jpeg(int shade) throws Exception {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        int w = 96, h = 72, back = java.awt.Color.HSBtoRGB(shade * 0.17f % 1f, 0.5f, 0.8f);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            double dx = (x - w / 2.0) / (h * 0.4), dy = (y - h / 2.0) / (h * 0.4);
            image.setRGB(x, y, dx * dx + dy * dy < 1 ? 0xf4efe6 : back);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "jpg", out)) throw new IllegalStateException("no JPEG writer");
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
