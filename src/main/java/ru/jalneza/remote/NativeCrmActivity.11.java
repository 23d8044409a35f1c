package ru.jalneza.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {
    private LinearLayout list;
    private String stage = "recipes";

    private void editProduct(JSONObject product) {
        Form form = new Form(product == null ? "Новая карточка продукта" : "Карточка продукта");
        EditText name = form.field("Название в CRM, кассе и меню", product == null ? "" : product.optString("name"), false);
        EditText price = form.field("Цена, ₽", product == null ? "" : decimal2(product.optDouble("price")), true);
        // A new card starts its cost at "0.00"; the same text is compared at submit to detect an
        // untouched cost.
        String costText = product == null ? "0.00" : decimal2(product.optDouble("cost"));
        EditText cost = form.field("Себестоимость, ₽", costText, true);
        Spinner category = form.choice("Категория", new String[] {"Блюда", "Напитки", "Добавки"},
            product == null ? "Блюда" : product.optString("category", "Блюда"));
        Spinner active = form.choice("Доступность", new String[] {"Активен в кассе и меню", "Скрыт с кассы и меню"},
            product == null || product.optBoolean("active", true) ? "Активен в кассе и меню" : "Скрыт с кассы и меню");
        note(form.fields, "Сохранение меняет общую карточку CRM. Новое название и цена появятся в кассе и на сайте.");
        form.submit("/admin/api/products", () -> {
            // An unchanged cost keeps its full stored precision instead of the rounded text.
            Object costValue = product != null && value(cost).equals(costText) ? product.optDouble("cost") : value(cost);
            // A new product sends null for both id and revision; an existing one sends the
            // revision it was loaded with.
            return object("product_id", product == null ? JSONObject.NULL : product.getLong("id"),
                "expected_revision", product == null ? JSONObject.NULL : product.getString("revision"),
                "name", name.getText().toString().trim(), "price", value(price), "cost", costValue, "category", selected(category),
                "active", selected(active).startsWith("Активен"), "clear_image", false);
        });
    }

    private void movements(JSONObject item) {
        // At most 250 movements are requested.
        request(() -> get("/admin/api/warehouse/movements?item_id=" + item.getLong("id") + "&limit=250"), data -> {
            Form form = new Form("Движения · " + item.optString("name"));
            // The movements view is read-only, so the save button is hidden.
            form.save.setVisibility(View.GONE);
            JSONArray rows = items(data);
            if (rows.length() == 0) note(form.fields, "Движений пока нет.");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                LinearLayout card = card(form.fields);
                // The label falls back from movement_type to kind, then to "Движение".
                card.addView(text(row.optString("movement_type", row.optString("kind", "Движение")) + " · " +
                    n(row.optDouble("quantity")), 14, -3413505, true), lp(-1, -2));
                note(card, row.optString("created_at"));
                String reason = row.optString("reason", row.optString("note", ""));
                if (!reason.isEmpty()) note(card, reason);
            }
        });
    }

    private JSONObject newRecipe() throws Exception {
        // The "recipes" stage builds ingredients from goods; any other stage builds semi-finished
        // items from ingredients.
        boolean ingredients = "recipes".equals(stage);
        String outputCategory = ingredients ? "Ингредиенты" : "Полуфабрикаты";
        String inputCategory = "recipes".equals(stage) ? "Товар" : "Ингредиенты";
        JSONArray stock = new JSONArray();
        // Collects every page of warehouse items for the input category.
        for (int page = 1, pages = 1; page <= pages; page++) {
            JSONObject data = get("/admin/api/warehouse?category=" + Uri.encode(inputCategory) + "&page=" + page);
            JSONArray rows = items(data);
            for (int i = 0; i < rows.length(); i++) stock.put(rows.getJSONObject(i));
            pages = data.optInt("pages", 1);
        }
        // A new recipe starts at 1000 g output with no waste and no rules, and all fetched stock
        // is offered as inputs.
        return object("output", object("category", outputCategory, "name", "", "unit", "г"),
            "input_category", inputCategory, "inputs", stock, "rules", new JSONArray(),
            "base_quantity", 1000, "waste_percent", 0, "dynamic_sources", "recipes".equals(stage));
    }

    private void openRecipe(JSONObject item) {
        // A null item opens a blank recipe built locally instead of one loaded from the server.
        request(() -> item == null ? newRecipe() : get("/admin/api/operations/recipe?id=" + item.getLong("id")), data -> recipeForm(data, item == null));
    }

    private void recipeForm(JSONObject data, boolean creating) throws Exception {
        JSONObject output = data.getJSONObject("output");
        Form form = new Form(creating ? "Новая рецептура" : output.optString("name"));
        EditText name = form.field("Название", output.optString("name"), false);
        Spinner unit = form.choice("Единица выхода", new String[] {"г", "кг", "мл", "л", "шт", "порц", "уп"},
            output.optString("unit", "г"));
        EditText baseQuantity = form.field("Выход партии", n(data.optDouble("base_quantity", 1000)), true);
        EditText waste = form.field("Отход, %", n(data.optDouble("waste_percent")), true);
        EditText wasteAmount = form.field("Отход, г", "0", true);
        // Guards against the two waste fields updating each other in a loop.
        boolean[] wasteSync = new boolean[1];
        Runnable syncWasteAmount = () -> updateWasteGrams(wasteSync, unit, baseQuantity, waste, wasteAmount);
        watch(baseQuantity, syncWasteAmount);
        watch(waste, syncWasteAmount);
        watch(wasteAmount, () -> updateWastePercent(wasteSync, unit, baseQuantity, wasteAmount, waste));
        unit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                syncWasteAmount.run();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The initial run fills the grams field from the loaded percent and base.
        syncWasteAmount.run();
        boolean polufabricat = "Ингредиенты".equals(output.optString("category"));
        CheckBox dynamic = new CheckBox(this);
        dynamic.setText("Распределять товары по остаткам");
        dynamic.setTextColor(-3413505);
        dynamic.setTextSize(12);
        // The checkbox can only be checked when it is visible, which happens only for the
        // "Ингредиенты" output category.
        dynamic.setChecked(polufabricat && data.optBoolean("dynamic_sources"));
        dynamic.setVisibility(polufabricat ? View.VISIBLE : View.GONE);
        form.fields.addView(dynamic, gap(lp(-1, -2), 14));
        note(form.fields, "В составе: " + data.optString("input_category"));
        EditText search = form.field("Поиск состава", "", false);
        JSONArray inputs = data.getJSONArray("inputs");
        JSONArray rules = data.getJSONArray("rules");
        // Keyed by input item id; if the same id appears twice, the later rule wins.
        Map<Long, String> amounts = new LinkedHashMap<>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            amounts.put(rule.getLong("input_item_id"), n(rule.optDouble("input_quantity")));
        }
        ArrayList<Source> sources = new ArrayList<>();
        for (int i = 0; i < inputs.length(); i++) {
            JSONObject input = inputs.getJSONObject(i);
            // Inputs that have a saved rule start ticked with their stored quantity; all others
            // start unticked and empty.
            sources.add(new Source(form, input, amounts.getOrDefault(input.getLong("id"), ""),
                amounts.containsKey(input.getLong("id")), dynamic.isChecked()));
        }
        watch(search, () -> {
            String query = search.getText().toString().toLowerCase(Locale.ROOT);
            // Matching is case-insensitive, and an empty query shows every row.
            for (Source source : sources) source.row.setVisibility(
                source.item.optString("name").toLowerCase(Locale.ROOT).contains(query) ? View.VISIBLE : View.GONE);
        });
        // Each toggle replaces every row's check listener, so rows ticked later also stay disabled
        // while dynamic mode is on.
        dynamic.setOnCheckedChangeListener((button, checked) -> {
            for (Source source : sources) {
                source.amount.setEnabled(source.check.isChecked() && !checked);
                source.check.setOnCheckedChangeListener((checkButton, child) -> source.amount.setEnabled(child && !dynamic.isChecked()));
            }
        });
        form.submit(() -> {
            JSONArray items = new JSONArray();
            for (Source source : sources) if (source.check.isChecked())
                items.put(object("input_item_id", source.item.getLong("id"),
                    "input_quantity", dynamic.isChecked() ? 0 : value(source.amount)));
            // An empty composition aborts the submit before anything is sent.
            if (items.length() == 0) throw new Exception("Выберите хотя бы одну позицию состава.");
            String action = creating ? "create_recipe" : "save_recipe";
            JSONObject payload = object("action", action, "name", name.getText().toString().trim(), "category",
                output.getString("category"), "unit", selected(unit), "base_quantity", value(baseQuantity),
                "waste_percent", value(waste), "dynamic_sources", dynamic.isChecked(), "items", items);
            // Only edits carry the output id and the revision they were loaded with; a new recipe
            // has neither.
            if (!creating) {
                payload.put("output_item_id", output.getLong("id"));
                payload.put("revision", data.getString("revision"));
            }
            return payload;
        });
    }

    private void updateWasteGrams(
        boolean[] busy, Spinner unit, EditText baseQuantity, EditText waste, EditText wasteAmount
    ) {
        if (busy[0]) return;
        try {
            // Only mass units convert to grams (кг × 1000, г × 1). Any other unit gives 0, which
            // disables the grams field and leaves it unchanged.
            double factor = "кг".equals(selected(unit)) ? 1000.0 : "г".equals(selected(unit)) ? 1.0 : 0.0;
            double base = Double.parseDouble(value(baseQuantity)) * factor;
            double percent = Double.parseDouble(value(waste));
            // The flag is raised before setText so the grams watcher's call to updateWastePercent
            // returns at once instead of writing the percent back.
            busy[0] = true;
            wasteAmount.setEnabled(factor > 0);
            // Percent is the share of waste in the total (base + waste), so 20% on 1000 g gives
            // 1000 × 20 / 80 = 250 g. Values of 100 or more are skipped because the divisor would
            // be zero or negative.
            if (factor > 0 && base > 0 && percent >= 0 && percent < 100) {
                wasteAmount.setText(n(base * percent / (100 - percent)));
            }
        } catch (Exception ignored) {
        } finally {
            busy[0] = false;
        }
    }

    private void updateWastePercent(
        boolean[] busy, Spinner unit, EditText baseQuantity, EditText wasteAmount, EditText waste
    ) {
        if (busy[0]) return;
        try {
            double factor = "кг".equals(selected(unit)) ? 1000.0 : "г".equals(selected(unit)) ? 1.0 : 0.0;
            double base = Double.parseDouble(value(baseQuantity)) * factor;
            double amount = Double.parseDouble(value(wasteAmount));
            // A positive base keeps the divisor above zero; the flag is raised only when a value
            // is actually written.
            if (base > 0 && amount >= 0) {
                busy[0] = true;
                // Inverse of updateWasteGrams: 250 g on a 1000 g base gives 250 / 1250 × 100 =
                // 20%.
                waste.setText(n(amount / (base + amount) * 100));
            }
        } catch (Exception ignored) {
        } finally {
            // Parse failures on half-typed numbers are ignored, and the flag is always cleared so
            // later edits still sync.
            busy[0] = false;
        }
    }

    private void watch(EditText input, Runnable action) {
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // This fires on every keystroke and also on programmatic setText, which is why the
            // waste fields need the busy flag.
            public void onTextChanged(CharSequence s, int start, int before, int count) { action.run(); }
            public void afterTextChanged(Editable s) {}
        });
    }

    private void openProduct(JSONObject product) {
        request(() -> get("/admin/api/operations/product?id=" + product.getLong("id")), data -> {
            Form form = new Form("Состав · " + product.optString("name"));
            note(form.fields, "Полуфабрикаты на одну продажу");
            ArrayList<Source> sources = new ArrayList<>();
            Map<Long, String> amounts = new LinkedHashMap<>();
            JSONArray rules = data.getJSONArray("rules");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                amounts.put(rule.getLong("warehouse_item_id"), n(rule.optDouble("quantity")));
            }
            JSONArray inputs = data.getJSONArray("inputs");
            for (int i = 0; i < inputs.length(); i++) {
                JSONObject input = inputs.getJSONObject(i);
                sources.add(new Source(form, input, amounts.getOrDefault(input.getLong("id"), ""),
                    amounts.containsKey(input.getLong("id")), false));
            }
            form.submit(() -> {
                JSONArray items = new JSONArray();
                // Unticked rows are dropped; the quantity is sent as the typed text.
                for (Source source : sources) if (source.check.isChecked())
                    items.put(object("warehouse_item_id", source.item.getLong("id"), "quantity", value(source.amount)));
                if (items.length() == 0) throw new Exception("Выберите полуфабрикаты для продукта.");
                return object("action", "save_product_recipe", "product_id", product.getLong("id"),
                    "revision", data.getString("revision"), "items", items);
            });
        });
    }

    private void produce(JSONObject recipe) {
        request(() -> get("/admin/api/operations/recipe?id=" + recipe.getLong("id")), data -> {
            Form form = new Form("Выпуск · " + recipe.optString("name"));
            note(form.fields, "CRM проверит наличие сырья и пересчитает списание перед выпуском.");
            EditText quantity = form.field("Количество выхода, " + recipe.optString("unit"),
                n(data.optDouble("base_quantity")), true);
            // The recipe revision fetched when this form opened is sent with the production
            // request.
            form.submit(() -> object("action", "produce", "output_item_id", recipe.getLong("id"),
                "revision", data.getString("revision"), "quantity", value(quantity)));
        });
    }

    private void cancelProduction(JSONObject production) {
        new AlertDialog.Builder(this).setTitle("Отменить выпуск №" + production.optLong("id") + "?")
            .setMessage("CRM проверит запас результата и запишет обратные движения.")
            .setNegativeButton("Отмена", null).setPositiveButton("Продолжить", (dialog, which) -> {
                Form form = new Form("Отмена выпуска");
                note(form.fields, production.optString("output_name"));
                form.submit(() -> object("action", "cancel_production", "production_id",
                    production.getLong("id"), "revision", production.getString("revision")));
            }).show();
    }

}
