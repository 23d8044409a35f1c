// Stand-in for the restaurant CRM behind the app's server (api/crm-proxy): product cards, their
// compositions and the Telegram bot menu with photos (/admin/api/products, /admin/api/bot-menu and
// save_product_recipe of /admin/api/warehouse).
package standin;

import java.util.Base64;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class Menu {
    static final List<String> CATEGORIES = List.of("Блюда", "Напитки", "Добавки");
    static final List<String> VISIBILITY = List.of("VISIBLE", "HIDDEN", "STOP");
    private final Db db;

    Menu(Db db) { this.db = db; }

    JSONObject productView(JSONObject product) throws Exception {
        return Db.copy(product, "id", "revision", "name", "category", "price", "cost").put("active", product.optBoolean("active", true))
            .put("has_image", product.optBoolean("image"));
    }

    /** Every card; the app filters by name itself. */
    JSONObject products() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject product : db.products) out.put(productView(product));
        return new JSONObject().put("items", out);
    }

    /** The product's semi-finished items per sale, and every semi-finished item to pick from. */
    JSONObject composition(long id) throws Exception {
        JSONObject product = db.product(id);
        JSONArray inputs = new JSONArray();
        for (JSONObject item : db.items) if ("Полуфабрикаты".equals(item.getString("category")))
            inputs.put(Db.copy(item, "id", "name", "quantity", "unit"));
        return new JSONObject().put("product", productView(product)).put("rules", new JSONArray(product.getJSONArray("rules").toString()))
            .put("inputs", inputs).put("revision", product.getString("revision"));
    }

    /** Create (product_id null) or update a card. */
    JSONObject saveProduct(JSONObject p) throws Exception {
        String name = p.optString("name").trim(), category = p.optString("category");
        if (name.isEmpty()) throw Db.bad("Укажите название продукта.");
        if (!CATEGORIES.contains(category)) throw Db.bad("Категория: Блюда, Напитки или Добавки.");
        double price = Db.num(p, "price", "цену", true), cost = Db.num(p, "cost", "себестоимость", true);
        if (price <= 0) throw Db.bad("Цена должна быть больше нуля.");
        if (cost < 0) throw Db.bad("Себестоимость не может быть отрицательной.");
        JSONObject product = p.isNull("product_id") ? null : db.product(p.getLong("product_id"));
        if (product != null) Db.same(product, p, "expected_revision");
        for (JSONObject other : db.products) if (other != product && other.getString("name").equalsIgnoreCase(name))
            throw Db.bad("Продукт «" + name + "» уже есть в CRM.");
        if (product == null) {
            product = new JSONObject().put("id", Db.nextId(db.products, 100)).put("rules", new JSONArray()).put("image", false)
                .put("bot", db.touch(new JSONObject().put("name_override", JSONObject.NULL).put("price_override_cents", JSONObject.NULL)
                    .put("bonus_override", JSONObject.NULL).put("image_name", JSONObject.NULL).put("visibility", "VISIBLE")));
            db.products.add(product);
        }
        product.put("name", name).put("category", category).put("price", Db.r2(price)).put("cost", Db.r2(cost))
            .put("active", p.optBoolean("active", true));
        if (p.optBoolean("clear_image")) { product.put("image", false); db.images.remove("product-" + product.getLong("id")); }
        return new JSONObject().put("ok", true).put("item", productView(db.touch(product)));
    }

    /** save_product_recipe (sent to /admin/api/warehouse): semi-finished items per sale. */
    JSONObject saveComposition(JSONObject p) throws Exception {
        JSONObject product = db.product(p.getLong("product_id"));
        Db.same(product, p, "revision");
        JSONArray sent = p.optJSONArray("items"), rules = new JSONArray();
        if (sent == null || sent.length() == 0) throw Db.bad("Выберите полуфабрикаты для продукта.");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject rule = sent.getJSONObject(i), item = db.item(rule.getLong("warehouse_item_id"));
            if (!"Полуфабрикаты".equals(item.getString("category")))
                throw Db.bad("«" + item.getString("name") + "» не полуфабрикат и не может входить в состав продукта.");
            double quantity = Db.num(rule, "quantity", "количество «" + item.getString("name") + "»", true);
            if (quantity <= 0) throw Db.bad("Количество «" + item.getString("name") + "» должно быть больше нуля.");
            rules.put(new JSONObject().put("warehouse_item_id", item.getLong("id")).put("quantity", Db.r3(quantity)));
        }
        product.put("rules", rules);
        return new JSONObject().put("ok", true).put("item", productView(db.touch(product)));
    }

    JSONObject botItem(JSONObject product) throws Exception {
        JSONObject over = product.getJSONObject("bot");
        long source = Math.round(product.getDouble("price") * 100);
        return new JSONObject().put("id", product.getLong("id")).put("revision", over.getString("revision"))
            .put("name", over.isNull("name_override") ? product.getString("name") : over.getString("name_override"))
            .put("source_name", product.getString("name")).put("category", product.getString("category"))
            .put("price_cents", over.isNull("price_override_cents") ? source : over.getLong("price_override_cents"))
            .put("source_price_cents", source)
            .put("bonus_basis_points", over.isNull("bonus_override") ? db.bot.getInt("bonus_basis_points") : over.getInt("bonus_override"))
            .put("bonus_override", over.get("bonus_override")).put("name_override", over.get("name_override"))
            .put("price_override_cents", over.get("price_override_cents")).put("visibility", over.getString("visibility"))
            .put("has_image", !over.isNull("image_name") || product.optBoolean("image"))
            .put("image_name", over.isNull("image_name") ? "" : over.getString("image_name"));
    }

    /** The bot catalog (active products only) with its switches and revisions. */
    JSONObject bot() throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject product : db.products) if (product.optBoolean("active", true)) items.put(botItem(product));
        return new JSONObject(db.bot.toString()).put("items", items);
    }

    /** A product's or the bot menu's photo. */
    JSONObject image(String name) throws Exception {
        String base64 = db.images.get(name);
        if (base64 == null) throw Db.gone("Фотография не найдена.");
        return new JSONObject().put("image_base64", base64);
    }

    /** Bonus, availability, delivery or product. */
    JSONObject post(JSONObject p) throws Exception {
        String action = p.optString("action");
        switch (action) {
            case "bonus": {
                check(db.bot, "bonus_revision", p);
                db.bot.put("bonus_basis_points", percent(p, true)).put("bonus_revision", db.rev());
                return new JSONObject().put("ok", true).put("bonus_basis_points", db.bot.getInt("bonus_basis_points"));
            }
            case "availability": case "delivery": {
                String key = "availability".equals(action) ? "accept_orders" : "delivery_enabled";
                check(db.bot, action + "_revision", p);
                if (!(p.opt(key) instanceof Boolean)) throw Db.bad("Не передано значение переключателя.");
                db.bot.put(key, p.getBoolean(key)).put(action + "_revision", db.rev());
                return new JSONObject().put("ok", true).put(key, p.getBoolean(key));
            }
            case "product": return product(p);
            default: throw Db.bad("Неизвестное действие меню: " + action);
        }
    }

    private static void check(JSONObject row, String key, JSONObject p) throws Exception {
        if (p.isNull("expected_revision")) throw Db.bad("Не передана версия настроек. Обновите экран.");
        if (!row.getString(key).equals(p.getString("expected_revision")))
            throw Db.stale("Настройки уже изменены в CRM. Обновите экран и повторите.");
    }

    private static Object percent(JSONObject p, boolean required) throws Exception {
        double percent = Db.num(p, "bonus_percent", "процент бонусов", required);
        if (Double.isNaN(percent)) return JSONObject.NULL;
        if (percent < 0 || percent > 100) throw Db.bad("Процент бонусов — от 0 до 100.");
        return (int) Math.round(percent * 100);
    }

    private JSONObject product(JSONObject p) throws Exception {
        JSONObject product = db.product(p.getLong("product_id")), over = product.getJSONObject("bot");
        Db.same(over, p, "expected_revision");
        String name = p.isNull("name") ? "" : p.getString("name").trim(), visibility = p.optString("visibility");
        if (name.length() > 120) throw Db.bad("Название в боте — не длиннее 120 символов.");
        if (!VISIBILITY.contains(visibility)) throw Db.bad("Неизвестная доступность: " + visibility);
        double price = Db.num(p, "price", "цену", false);
        if (price <= 0) throw Db.bad("Цена должна быть больше нуля.");
        Object bonus = percent(p, false);
        boolean clear = p.optBoolean("clear_image");
        String image = p.isNull("image_base64") ? null : p.getString("image_base64");
        String imageName = null;
        if (image != null) {
            if (image.length() > 3_000_000) throw Db.bad("Фотография слишком большая.");
            byte[] bytes;
            try { bytes = Base64.getMimeDecoder().decode(image); } catch (IllegalArgumentException e) { bytes = new byte[0]; }
            if (bytes.length < 4 || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8)
                throw Db.bad("Фотография должна быть в формате JPEG.");
            imageName = "bot-" + product.getLong("id") + "-" + db.rev() + ".jpg";
            db.images.put(imageName, Base64.getEncoder().encodeToString(bytes));
        }
        over.put("name_override", name.isEmpty() ? JSONObject.NULL : name)
            .put("price_override_cents", Double.isNaN(price) ? JSONObject.NULL : (Object) Math.round(price * 100))
            .put("bonus_override", bonus).put("visibility", visibility);
        if (clear) over.put("image_name", JSONObject.NULL);
        if (imageName != null) over.put("image_name", imageName);
        db.touch(over);
        return new JSONObject().put("ok", true).put("item", botItem(product));
    }
}
