// Stand-in for the restaurant CRM behind the app's server (api/crm-proxy): warehouse, recipes,
// techcards and production (/admin/api/warehouse, its movements and /admin/api/operations).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps warehouse items, their stock movements and production runs in the shared Db, and serves
 * item lists, movement history, recipe and techcard views, and a post dispatcher keyed by
 * "action". Each write first runs its checks, then changes the item JSON in place, records a
 * movement through db.addMovement and passes the changed object to db.touch. Most edits first pass
 * the sent "revision" to Db.same. A production run subtracts its inputs, adds the output, and
 * stores how much each input gave; cancel uses that stored list to return the inputs and marks the
 * run cancelled. A dynamic recipe splits the gross amount (the output divided by one minus the
 * waste fraction) across its inputs in proportion to their stock, with кг and л counted as 1000 г
 * or мл.
 */
final class Stock {
    static final int PAGE = 8;
    static final List<String> CATEGORIES = List.of("Товар", "Материал", "Ингредиенты", "Полуфабрикаты");
    static final List<String> UNITS = List.of("г", "кг", "мл", "л", "шт", "порц", "уп");
    private final Db db;

    Stock(Db db) { this.db = db; }

    static String state(JSONObject item) {
        double quantity = item.optDouble("quantity"), minimum = item.optDouble("min_quantity", 0);
        return quantity < 0 ? "negative" : quantity == 0 ? "empty" : quantity < minimum ? "low" : "available";
    }

    JSONObject view(JSONObject item) throws Exception {
        JSONObject out = Db.copy(item, "id", "revision", "name", "category", "supplier", "subcategory", "note", "quantity",
            "unit", "cost", "min_quantity", "source_type");
        for (String key : new String[] {"supplier", "subcategory", "note"}) if (!out.has(key)) out.put(key, "");
        return out.put("stock_state", state(item));
    }

    /** One category (or Все), searched in name, supplier, subcategory and note, PAGE rows a page. */
    JSONObject list(String category, String query, int page) throws Exception {
        boolean all = category.isEmpty() || "Все".equals(category);
        if (!all && !CATEGORIES.contains(category)) throw Db.bad("Неизвестная категория склада: " + category);
        List<JSONObject> found = new ArrayList<>();
        int low = 0, negative = 0;
        double value = 0;
        for (JSONObject item : db.items) {
            if (!all && !category.equals(item.getString("category"))) continue;
            if (!Db.has(item.getString("name") + " " + item.optString("supplier") + " " + item.optString("subcategory")
                + " " + item.optString("note"), query)) continue;
            found.add(view(item));
            low += "low".equals(state(item)) ? 1 : 0;
            negative += "negative".equals(state(item)) ? 1 : 0;
            value += Math.max(0, item.getDouble("quantity")) * item.getDouble("cost");
        }
        int pages = Db.pages(found.size(), PAGE);
        page = Math.min(page, pages);
        return new JSONObject().put("items", Db.slice(found, page, PAGE)).put("page", page).put("pages", pages)
            .put("total", found.size()).put("summary", new JSONObject().put("items", found.size()).put("low", low)
                .put("negative", negative).put("value", Db.r2(value)));
    }

    /** Newest first. */
    JSONObject movements(long itemId, int limit) throws Exception {
        db.item(itemId);
        JSONArray out = new JSONArray();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : db.movements) if (row.getLong("item_id") == itemId) rows.add(row);
        rows.sort((a, b) -> b.optString("created_at").equals(a.optString("created_at"))
            ? Long.compare(b.optLong("id"), a.optLong("id")) : b.optString("created_at").compareTo(a.optString("created_at")));
        for (int i = 0; i < Math.min(limit, rows.size()); i++) out.put(new JSONObject(rows.get(i).toString()));
        return new JSONObject().put("items", out);
    }

    static String inputCategory(String output) { return "Полуфабрикаты".equals(output) ? "Ингредиенты" : "Товар"; }

    /** Recipes (ingredients from goods), techcards (semi-finished from ingredients) or production runs. */
    JSONObject operations(String stage, String query) throws Exception {
        JSONArray out = new JSONArray();
        if ("production".equals(stage)) {
            for (int i = db.runs.size() - 1; i >= 0; i--) {
                JSONObject run = db.runs.get(i), output = db.item(run.getLong("item"));
                if (run.optBoolean("cancelled") || !Db.has(output.getString("name"), query)) continue;
                JSONArray inputs = new JSONArray(), used = run.getJSONArray("inputs");
                for (int k = 0; k < used.length(); k++) {
                    JSONObject input = db.item(used.getJSONObject(k).getLong("item"));
                    inputs.put(new JSONObject().put("item_id", input.getLong("id")).put("name", input.getString("name"))
                        .put("quantity", used.getJSONObject(k).getDouble("quantity")).put("unit", input.getString("unit")));
                }
                out.put(new JSONObject().put("id", run.getLong("id")).put("revision", run.getString("revision"))
                    .put("output_item_id", output.getLong("id")).put("output_name", output.getString("name"))
                    .put("output_quantity", run.getDouble("quantity")).put("output_unit", output.getString("unit"))
                    .put("created_at", run.getString("created_at").replace('T', ' ')).put("inputs", inputs));
            }
            return new JSONObject().put("items", out);
        }
        String category = "recipes".equals(stage) ? "Ингредиенты" : "techcards".equals(stage) ? "Полуфабрикаты" : null;
        if (category == null) throw Db.bad("Неизвестный раздел операций: " + stage);
        for (JSONObject item : db.items) {
            JSONObject recipe = item.optJSONObject("recipe");
            if (recipe == null || !category.equals(item.getString("category")) || !Db.has(item.getString("name"), query)) continue;
            JSONArray composition = new JSONArray(), rules = recipe.getJSONArray("rules");
            for (int k = 0; k < rules.length(); k++) {
                JSONObject input = db.item(rules.getJSONObject(k).getLong("input_item_id"));
                composition.put(new JSONObject().put("item_id", input.getLong("id")).put("name", input.getString("name"))
                    .put("input_quantity", rules.getJSONObject(k).getDouble("input_quantity")).put("unit", input.getString("unit")));
            }
            out.put(new JSONObject().put("id", item.getLong("id")).put("name", item.getString("name"))
                .put("output_name", item.getString("name")).put("category", category).put("quantity", item.getDouble("quantity"))
                .put("unit", item.getString("unit")).put("batch_quantity", recipe.getDouble("base_quantity"))
                .put("waste_percent", recipe.optDouble("waste_percent", 0)).put("dynamic_sources", recipe.optBoolean("dynamic_sources"))
                .put("composition", composition));
        }
        return new JSONObject().put("items", out);
    }

    /** The recipe of an ingredient or semi-finished item, with every possible input. */
    JSONObject recipe(long id) throws Exception {
        JSONObject item = db.item(id), recipe = item.optJSONObject("recipe");
        String category = item.getString("category");
        if (!"Ингредиенты".equals(category) && !"Полуфабрикаты".equals(category))
            throw Db.bad("Рецептура есть только у ингредиентов и полуфабрикатов.");
        JSONArray inputs = new JSONArray();
        for (JSONObject input : db.items) if (inputCategory(category).equals(input.getString("category")))
            inputs.put(Db.copy(input, "id", "name", "quantity", "unit"));
        boolean mass = List.of("г", "мл").contains(item.getString("unit"));
        return new JSONObject().put("output", Db.copy(item, "id", "name", "unit", "category"))
            .put("base_quantity", recipe == null ? (mass ? 1000 : 1) : recipe.getDouble("base_quantity"))
            .put("waste_percent", recipe == null ? 0 : recipe.optDouble("waste_percent", 0))
            .put("dynamic_sources", recipe != null && recipe.optBoolean("dynamic_sources"))
            .put("input_category", inputCategory(category)).put("inputs", inputs)
            .put("rules", recipe == null ? new JSONArray() : new JSONArray(recipe.getJSONArray("rules").toString()))
            .put("revision", item.getString("revision"));
    }

    JSONObject post(JSONObject p) throws Exception {
        switch (p.optString("action")) {
            case "receive": case "write_off": case "correct": return stockAction(p);
            case "save_item": return saveItem(p);
            case "create_recipe": case "save_recipe": return saveRecipe(p);
            case "produce": return produce(p);
            case "cancel_production": return cancel(p);
            default: throw Db.bad("Неизвестное действие склада: " + p.optString("action"));
        }
    }

    private JSONObject stockAction(JSONObject p) throws Exception {
        String action = p.getString("action");
        JSONObject item = db.item(p.getLong("item_id"));
        if (!"Товар".equals(item.getString("category")) && !"Материал".equals(item.getString("category")))
            throw Db.bad("Остаток ингредиентов и полуфабрикатов меняется выпуском.");
        Db.same(item, p, "revision");
        double stock = item.getDouble("quantity"), change;
        String unit = item.getString("unit"), type, reason = p.optString("reason").trim();
        if ("correct".equals(action)) {
            double actual = Db.num(p, "actual_quantity", "фактический остаток", true);
            if (actual < 0) throw Db.bad("Фактический остаток не может быть отрицательным.");
            change = actual - stock; type = "Инвентаризация";
            if (reason.isEmpty()) reason = "Пересчёт остатков";
        } else {
            double quantity = Db.num(p, "quantity", "количество", true);
            if (quantity <= 0) throw Db.bad("Количество должно быть больше нуля.");
            if ("receive".equals(action)) {
                double cost = Db.num(p, "unit_cost", "цена за единицу", false);
                if (cost < 0) throw Db.bad("Цена за единицу не может быть отрицательной.");
                if (!Double.isNaN(cost)) item.put("cost", Db.r2(cost));
                change = quantity; type = "Поступление";
                reason = "Поступление через приложение" + (Double.isNaN(cost) ? "" : " · " + Db.r2(cost) + " ₽ за " + unit);
            } else {
                if (quantity > Math.max(0, stock) + 1e-9)
                    throw Db.bad("Нельзя списать больше остатка: на складе " + Db.fmt(stock) + " " + unit + ".");
                change = -quantity; type = "Списание";
                if (reason.isEmpty()) reason = "Списание через приложение";
            }
        }
        item.put("quantity", Db.r3(stock + change));
        db.addMovement(item.getLong("id"), type, change, reason, Db.now());
        return new JSONObject().put("ok", true).put("item", view(db.touch(item)));
    }

    private void uniqueName(String name, JSONObject self) throws Exception {
        for (JSONObject item : db.items) if (item != self && item.getString("name").equalsIgnoreCase(name))
            throw Db.bad("Позиция «" + name + "» уже есть на складе.");
    }

    private JSONObject saveItem(JSONObject p) throws Exception {
        String name = p.optString("name").trim(), category = p.optString("category"), unit = p.optString("unit");
        if (name.isEmpty()) throw Db.bad("Укажите название позиции.");
        if (!"Товар".equals(category) && !"Материал".equals(category)) throw Db.bad("Тип позиции: «Товар» или «Материал».");
        if (!UNITS.contains(unit)) throw Db.bad("Неизвестная единица измерения: " + unit);
        double cost = Db.num(p, "cost", "себестоимость", true), minimum = Db.num(p, "min_quantity", "минимальный остаток", true);
        if (cost < 0 || minimum < 0) throw Db.bad("Себестоимость и минимальный остаток не могут быть отрицательными.");
        JSONObject item;
        if (!p.isNull("item_id")) {
            item = db.item(p.getLong("item_id"));
            Db.same(item, p, "revision");
            if ("mail_ofd".equals(item.optString("source_type"))) throw Db.stale("Позиция связана с чеком и редактируется в CRM.");
            if (!category.equals(item.getString("category"))) throw Db.bad("Тип позиции нельзя изменить.");
        } else item = null;
        uniqueName(name, item);
        if (item == null) db.items.add(item = new JSONObject().put("id", Db.nextId(db.items, 1)).put("category", category).put("quantity", 0));
        item.put("name", name).put("unit", unit).put("cost", Db.r2(cost)).put("min_quantity", Db.r3(minimum))
            .put("supplier", p.optString("supplier")).put("subcategory", p.optString("subcategory")).put("note", p.optString("note"));
        return new JSONObject().put("ok", true).put("item", view(db.touch(item)));
    }

    private JSONObject saveRecipe(JSONObject p) throws Exception {
        boolean creating = "create_recipe".equals(p.getString("action"));
        String name = p.optString("name").trim(), category = p.optString("category"), unit = p.optString("unit");
        JSONObject item = null;
        if (!creating) {
            item = db.item(p.getLong("output_item_id"));
            Db.same(item, p, "revision");
            category = item.getString("category");
        }
        if (name.isEmpty()) throw Db.bad("Укажите название рецептуры.");
        if (!"Ингредиенты".equals(category) && !"Полуфабрикаты".equals(category))
            throw Db.bad("Рецептура создаёт ингредиент или полуфабрикат.");
        if (!UNITS.contains(unit)) throw Db.bad("Неизвестная единица выхода: " + unit);
        double base = Db.num(p, "base_quantity", "выход партии", true), waste = Db.num(p, "waste_percent", "отход", false);
        if (base <= 0) throw Db.bad("Выход партии должен быть больше нуля.");
        if (Double.isNaN(waste)) waste = 0;
        if (waste < 0 || waste >= 100) throw Db.bad("Отход — от 0 до 100%.");
        boolean dynamic = p.optBoolean("dynamic_sources") && "Ингредиенты".equals(category);
        JSONArray sent = p.optJSONArray("items");
        if (sent == null || sent.length() == 0) throw Db.bad("Выберите хотя бы одну позицию состава.");
        Map<Long, Double> rules = new LinkedHashMap<>();
        double cost = 0;
        for (int i = 0; i < sent.length(); i++) {
            JSONObject rule = sent.getJSONObject(i), input = db.item(rule.getLong("input_item_id"));
            if (!inputCategory(category).equals(input.getString("category")))
                throw Db.bad("«" + input.getString("name") + "» нельзя добавить в состав: нужна категория «" + inputCategory(category) + "».");
            double quantity = dynamic ? 0 : Db.num(rule, "input_quantity", "количество «" + input.getString("name") + "»", true);
            if (!dynamic && quantity <= 0) throw Db.bad("Количество «" + input.getString("name") + "» должно быть больше нуля.");
            rules.put(input.getLong("id"), Db.r3(quantity));
            cost += quantity * input.getDouble("cost");
        }
        uniqueName(name, item);
        if (creating) db.items.add(item = new JSONObject().put("id", Db.nextId(db.items, 1)).put("category", category)
            .put("quantity", 0).put("min_quantity", 0).put("supplier", "").put("subcategory", "").put("note", ""));
        JSONArray stored = new JSONArray();
        for (Map.Entry<Long, Double> rule : rules.entrySet())
            stored.put(new JSONObject().put("input_item_id", rule.getKey()).put("input_quantity", rule.getValue()));
        item.put("name", name).put("unit", unit).put("recipe", new JSONObject().put("base_quantity", Db.r3(base))
            .put("waste_percent", Db.r3(waste)).put("dynamic_sources", dynamic).put("rules", stored));
        if (!dynamic || creating) item.put("cost", dynamic ? 0 : Db.r2(cost / base));
        db.touch(item);
        return new JSONObject().put("ok", true).put("item", view(item));
    }

    /** Mass and volume units in grams or millilitres, so a dynamic recipe can mix кг and г. */
    private static double baseUnits(String unit) { return "кг".equals(unit) || "л".equals(unit) ? 1000 : 1; }

    private JSONObject produce(JSONObject p) throws Exception {
        JSONObject output = db.item(p.getLong("output_item_id")), recipe = output.optJSONObject("recipe");
        Db.same(output, p, "revision");
        if (recipe == null) throw Db.bad("У позиции «" + output.getString("name") + "» нет рецептуры.");
        double quantity = Db.num(p, "quantity", "количество выхода", true);
        if (quantity <= 0) throw Db.bad("Количество выхода должно быть больше нуля.");
        JSONArray rules = recipe.getJSONArray("rules");
        Map<JSONObject, Double> need = new LinkedHashMap<>();
        if (recipe.optBoolean("dynamic_sources")) {
            // Inputs share the gross mass (output plus waste) in proportion to what each has in stock.
            double gross = quantity * baseUnits(output.getString("unit")) / (1 - recipe.optDouble("waste_percent", 0) / 100), stocked = 0;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject input = db.item(rules.getJSONObject(i).getLong("input_item_id"));
                stocked += Math.max(0, input.getDouble("quantity")) * baseUnits(input.getString("unit"));
            }
            if (stocked + 1e-9 < gross) throw Db.bad("Не хватает сырья для выпуска: нужно " + Db.fmt(gross) + ", на складе " + Db.fmt(stocked) + ".");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject input = db.item(rules.getJSONObject(i).getLong("input_item_id"));
                double share = Math.max(0, input.getDouble("quantity")) * baseUnits(input.getString("unit")) / stocked;
                if (share > 0) need.put(input, Db.r3(gross * share / baseUnits(input.getString("unit"))));
            }
        } else for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i), input = db.item(rule.getLong("input_item_id"));
            double amount = Db.r3(rule.getDouble("input_quantity") * quantity / recipe.getDouble("base_quantity"));
            if (input.getDouble("quantity") + 1e-9 < amount) throw Db.bad("Не хватает «" + input.getString("name") + "»: нужно "
                + Db.fmt(amount) + " " + input.getString("unit") + ", на складе " + Db.fmt(input.getDouble("quantity")) + " " + input.getString("unit") + ".");
            need.put(input, amount);
        }
        long id = Db.nextId(db.runs, 1);
        String at = Db.now();
        JSONArray used = new JSONArray();
        for (Map.Entry<JSONObject, Double> entry : need.entrySet()) {
            JSONObject input = entry.getKey();
            input.put("quantity", Db.r3(input.getDouble("quantity") - entry.getValue()));
            db.addMovement(input.getLong("id"), "Списание в выпуск", -entry.getValue(), "Выпуск №" + id + ": " + output.getString("name"), at);
            used.put(new JSONObject().put("item", input.getLong("id")).put("quantity", entry.getValue()));
            db.touch(input);
        }
        output.put("quantity", Db.r3(output.getDouble("quantity") + quantity));
        db.addMovement(output.getLong("id"), "Выпуск", quantity, "Выпуск №" + id, at);
        db.touch(output);
        JSONObject run = db.touch(new JSONObject().put("id", id).put("item", output.getLong("id")).put("quantity", Db.r3(quantity))
            .put("created_at", at).put("inputs", used));
        db.runs.add(run);
        return new JSONObject().put("ok", true).put("production_id", id).put("item", view(output));
    }

    private JSONObject cancel(JSONObject p) throws Exception {
        JSONObject run = null;
        for (JSONObject row : db.runs) if (row.getLong("id") == p.getLong("production_id")) run = row;
        if (run == null) throw Db.gone("Выпуск не найден.");
        if (run.optBoolean("cancelled")) throw Db.stale("Выпуск №" + run.getLong("id") + " уже отменён.");
        Db.same(run, p, "revision");
        JSONObject output = db.item(run.getLong("item"));
        double quantity = run.getDouble("quantity");
        if (output.getDouble("quantity") + 1e-9 < quantity) throw Db.stale("Нельзя отменить выпуск: на складе "
            + Db.fmt(output.getDouble("quantity")) + " " + output.getString("unit") + " «" + output.getString("name") + "», выпущено " + Db.fmt(quantity) + ".");
        String at = Db.now();
        output.put("quantity", Db.r3(output.getDouble("quantity") - quantity));
        db.addMovement(output.getLong("id"), "Отмена выпуска", -quantity, "Отмена выпуска №" + run.getLong("id"), at);
        db.touch(output);
        JSONArray used = run.getJSONArray("inputs");
        for (int i = 0; i < used.length(); i++) {
            JSONObject input = db.item(used.getJSONObject(i).getLong("item"));
            double amount = used.getJSONObject(i).getDouble("quantity");
            input.put("quantity", Db.r3(input.getDouble("quantity") + amount));
            db.addMovement(input.getLong("id"), "Возврат по отмене выпуска", amount, "Отмена выпуска №" + run.getLong("id"), at);
            db.touch(input);
        }
        db.touch(run.put("cancelled", true));
        return new JSONObject().put("ok", true).put("production_id", run.getLong("id"));
    }
}
