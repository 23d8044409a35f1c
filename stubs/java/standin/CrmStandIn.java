// Stand-in for the restaurant CRM behind the app's server (the CRM that api/crm-proxy forwards to):
// routes the CRM paths (/admin/api/...) to an in-memory store seeded from stubs/data/crm.
// Writes change the store (never the seed files); repeated request_key / event_id get the first answer.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrmStandIn {
    /** A refused request: status 400 (bad input), 404 (no such row or path) or 409 (stale revision or status). */
    public static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        public final int status;

        public Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private interface Work { JSONObject run() throws Exception; }

    private final Db db;
    private final Stock stock;
    private final Menu menu;
    private final Sales sales;
    private final Staff staff;
    private final Orders orders;
    /** First answers by "target|request_key" or "target|event|event_id". */
    private final Map<String, String> answered = new HashMap<>();

    public CrmStandIn(Path dataDir) {
        try {
            db = new Db(dataDir);
        } catch (Exception e) {
            throw new IllegalStateException("CRM stand-in: cannot load the seeds in " + dataDir + ": " + e, e);
        }
        stock = new Stock(db);
        menu = new Menu(db);
        sales = new Sales(db);
        staff = new Staff(db);
        orders = new Orders(db);
    }

    public synchronized JSONObject get(String target) throws Refusal {
        int at = target.indexOf('?');
        String path = strip(at < 0 ? target : target.substring(0, at));
        Map<String, String> q = new HashMap<>();
        if (at >= 0) for (String pair : target.substring(at + 1).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return run(() -> {
            switch (path) {
                case "/admin/api/report":
                    return "analytics".equals(q.get("view"))
                        ? sales.analytics(Db.day(q.get("from"), db.today.minusDays(6)), Db.day(q.get("to"), db.today))
                        : sales.home(Db.day(q.get("date"), db.today));
                case "/admin/api/outgoings":
                    return sales.outgoings(Db.day(q.get("date"), db.today), q.getOrDefault("kind", "all"), Db.positive(q.get("page"), 1));
                case "/admin/api/procurement-orders":
                    return q.containsKey("id") ? orders.detail(id(q, "id"))
                        : orders.list(q.getOrDefault("status", ""), q.getOrDefault("q", ""), Db.positive(q.get("limit"), 90));
                case "/admin/api/customers":
                    return q.containsKey("id") ? sales.customerCard(id(q, "id"), Db.positive(q.get("orders_page"), 1))
                        : sales.customers(q.getOrDefault("q", ""), q.getOrDefault("status", "active"), Db.positive(q.get("page"), 1));
                case "/admin/api/schedule":
                    return staff.month(q.get("month"), Db.positive(q.get("page"), 1), Db.positive(q.get("page_size"), 4));
                case "/admin/api/warehouse":
                    return stock.list(q.getOrDefault("category", "Все"), q.getOrDefault("q", ""), Db.positive(q.get("page"), 1));
                case "/admin/api/warehouse/movements":
                    return stock.movements(id(q, "item_id"), Db.positive(q.get("limit"), 250));
                case "/admin/api/operations":
                    return stock.operations(q.getOrDefault("stage", "recipes"), q.getOrDefault("q", ""));
                case "/admin/api/operations/recipe":
                    return stock.recipe(id(q, "id"));
                case "/admin/api/operations/product":
                    return menu.composition(id(q, "id"));
                case "/admin/api/products":
                    return menu.products();
                case "/admin/api/products/image":
                    return menu.image("product-" + id(q, "id"));
                case "/admin/api/bot-menu":
                    return menu.bot();
                case "/admin/api/bot-menu/image":
                    return menu.image(q.getOrDefault("name", ""));
                default:
                    throw Db.gone("В CRM нет раздела " + path + ".");
            }
        });
    }

    public synchronized JSONObject post(String target, JSONObject payload) throws Refusal {
        String path = strip(target.contains("?") ? target.substring(0, target.indexOf('?')) : target);
        JSONObject p = payload == null ? new JSONObject() : payload;
        String key = !p.optString("request_key").isEmpty() ? path + "|" + p.optString("request_key")
            : "/admin/api/procurement-orders".equals(path) && !p.optString("event_id").isEmpty() ? path + "|event|" + p.optString("event_id") : null;
        if (key != null && answered.containsKey(key)) return run(() -> new JSONObject(answered.get(key)));
        JSONObject answer = run(() -> {
            switch (path) {
                case "/admin/api/warehouse":
                    return "save_product_recipe".equals(p.optString("action")) ? menu.saveComposition(p) : stock.post(p);
                case "/admin/api/products": return menu.saveProduct(p);
                case "/admin/api/bot-menu": return menu.post(p);
                case "/admin/api/outgoings": return sales.createPurchase(p);
                case "/admin/api/schedule": return staff.save(p);
                case "/admin/api/procurement-orders": return orders.post(p);
                default: throw Db.gone("В CRM нет раздела " + path + ".");
            }
        });
        if (key != null) answered.put(key, answer.toString());
        return answer;
    }

    /** Runs a read or write; answers are deep copies, so later writes never change a returned object. */
    private static JSONObject run(Work work) throws Refusal {
        try {
            return new JSONObject(work.run().toString());
        } catch (Refusal refusal) {
            throw refusal;
        } catch (JSONException e) {
            String text = String.valueOf(e.getMessage());
            throw new Refusal(400, "Неполный запрос к CRM: " + (text.startsWith("No value for ")
                ? "нет поля «" + text.substring(13) + "»." : "неверный формат поля (" + text + ")."));
        } catch (Exception e) {
            throw new Refusal(500, "Ошибка CRM: " + e);
        }
    }

    private static long id(Map<String, String> q, String key) throws Refusal {
        try {
            return Long.parseLong(q.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            throw Db.bad("Неверный номер записи: " + q.get(key));
        }
    }

    private static String strip(String path) { return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path; }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
