package ru.jalneza.remote;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {
    /**
     * Runs on a worker thread from `reads`, so it must not touch views.
     */
    private interface Task { JSONObject run() throws Exception; }
    /**
     * Called on the main thread with the payload that Task returned.
     */
    private interface Result { void accept(JSONObject payload) throws Exception; }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads let two requests run at once; each result is applied on the main thread
     * in whatever order the workers finish.
     */
    private final ExecutorService reads = Executors.newFixedThreadPool(2);
    private String section = "warehouse";
    private String stage = "recipes", query = "";
    private int page = 1, pages = 1;
    private JSONObject productCatalog;
    private int schedulePage = 1, schedulePages = 1;
    private LinearLayout list;
    private ScrollView contentScroll;
    private TextView status;
    /**
     * Checked on the main thread before any posted result touches views.
     */
    private boolean closed;

    private void changeSchedulePage(int delta) {
        int next = schedulePage + delta;
        // Out-of-range moves are ignored, so page 1 minus 1 or the last page plus 1 neither
        // reloads nor scrolls.
        if (next < 1 || next > schedulePages) return;
        schedulePage = next;
        if (contentScroll != null) contentScroll.smoothScrollTo(0, 0);
        load();
    }

    private void error(Exception cause) {
        status.setTextColor(0xffed929e);
        // A failure without a message is shown as a lost connection to the CRM.
        status.setText((cause.getMessage() == null ? "Нет соединения с CRM" : cause.getMessage())
                + " · нажмите ↻ для повтора");
    }

    /**
     * Fetches off the main thread and applies the payload on the main thread. Exceptions from
     * either the task or the applier end up in error().
     */
    private void request(Task task, Result applier) {
        status.setText("Загружаем карточку…");
        reads.execute(() -> {
            try {
                final JSONObject payload = task.run();
                main.post(() -> {
                    if (closed) return;
                    // The status is set before the payload is applied, so if applying throws,
                    // error() replaces the success text.
                    try { status.setText("Обновлено из CRM"); applier.accept(payload); }
                    catch (Exception cause) { error(cause); }
                });
            } catch (Exception cause) {
                main.post(() -> { if (!closed) error(cause); });
            }
        });
    }

    private void renderInventory(JSONObject payload) throws Exception {
        JSONArray array = items(payload);
        // Keeps the full unfiltered payload. The name filter below only narrows what is shown.
        if ("products".equals(stage)) productCatalog = payload;
        list.removeAllViews();
        // Warehouse-style rows are used for the whole warehouse section and for the goods and
        // materials stages in any section.
        boolean siteWarehouse = "warehouse".equals(section) || "goods".equals(stage) || "materials".equals(stage);
        if ("products".equals(stage)) {
            JSONArray visible = new JSONArray();
            for (int index = 0; index < array.length(); index++) {
                JSONObject product = array.optJSONObject(index);
                // Skips null entries. An empty query keeps every product. Matching ignores case
                // and uses Locale.ROOT, so it does not depend on the device language.
                if (product != null && (query.isEmpty()
                        || product.optString("name").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))) {
                    visible.put(product);
                }
            }
            // Counts shown against fetched, e.g. 3 matches out of 10 reads "3 из 10".
            note(list, "Карточки блюд, напитков и добавок · " + visible.length()
                    + " из " + array.length());
            array = visible;
        }
        if (siteWarehouse) {
            // Paging values come from the server and default to 1 when absent.
            page = payload.optInt("page", 1);
            pages = payload.optInt("pages", 1);
            JSONObject summary = payload.optJSONObject("summary");
            if (summary != null) siteWarehouseMetrics(summary);
        }
        if (array.length() == 0) note(list, "Ничего не найдено.");
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            LinearLayout body = siteListRow(list);
            // The title falls back from name to output_name, then to a fixed label.
            String title = item.optString("name", item.optString("output_name", "Позиция"));
            if (siteWarehouse) {
                siteWarehouseIdentity(body, item, title);
            } else {
                body.addView(text(title, 13, 0xffcbe9ff, true), lp(-1, -2));
            }
            if (siteWarehouse) {
                LinearLayout actions = row();
                if ("warehouse".equals(section)) {
                    if (can("warehouseEdit")) {
                        // Rows outside the Товар and Материал categories can only be produced.
                        // Goods and materials get stock operations instead.
                        if (!"Товар".equals(item.optString("category"))
                                && !"Материал".equals(item.optString("category"))) {
                            siteWarehouseAction(actions, "Выпустить", event -> produce(item));
                        } else {
                            siteWarehouseAction(actions, "Поступление", event -> stockAction(item, "receive"));
                            siteWarehouseAction(actions, "Списание", event -> stockAction(item, "write_off"));
                            siteWarehouseAction(actions, "Инвентаризация", event -> stockAction(item, "correct"));
                        }
                    }
                    // Shown even without edit rights.
                    siteWarehouseAction(actions, "Движения", event -> movements(item));
                } else if (can("operationsEdit")) {
                    siteWarehouseAction(actions, "Редактировать", event -> editItem(item));
                }
                siteWarehouseActions(body, actions);
            } else if ("production".equals(stage)) {
                note(body, "Выпуск №" + item.optLong("id") + " · "
                    + n(item.optDouble("output_quantity")) + " "
                    + item.optString("output_unit"));
                note(body, item.optString("created_at"));
                JSONArray components = item.optJSONArray("inputs");
                if (components != null) for (int part = 0; part < components.length(); part++) {
                    JSONObject component = components.getJSONObject(part);
                    note(body, component.optString("name") + " · " + qty(component));
                }
                if (can("operationsEdit")) {
                    Button cancel = button("Отменить выпуск", v -> cancelProduction(item));
                    body.addView(cancel, gap(lp(-1, 42), 9));
                }
            } else {
                if ("products".equals(stage)) {
                    note(body, item.optString("category") + " · "
                        + money(item.optDouble("price"))
                        + (item.has("cost") ? " · себестоимость "
                            + money(item.optDouble("cost")) : ""));
                    // An item without "active" counts as active.
                    note(body, item.optBoolean("active", true)
                        ? "Активен в кассе и меню сайта" : "Скрыт с кассы и меню сайта");
                    if (can("operationsEdit")) {
                        body.addView(button("Редактировать карточку",
                            v -> editProduct(item)), gap(lp(-1, 42), 7));
                        body.addView(button("Состав из полуфабрикатов",
                            v -> openProduct(item)), gap(lp(-1, 42), 7));
                    }
                } else {
                    note(body, qty(item) + " в наличии · партия "
                        + n(item.optDouble("batch_quantity")) + " "
                        + item.optString("unit"));
                    note(body, "Отход " + n(item.optDouble("waste_percent"))
                        + "%" + (item.optBoolean("dynamic_sources") ? " · по остаткам товаров" : ""));
                    JSONArray composition = item.optJSONArray("composition");
                    if (composition != null) for (int part = 0; part < composition.length(); part++) {
                        JSONObject source = composition.getJSONObject(part);
                        note(body, source.optString("name") + " · "
                            + n(source.optDouble("input_quantity"))
                            + " " + source.optString("unit"));
                    }
                    if (can("operationsEdit")) {
                        Button edit = button("Редактировать", v -> openRecipe(item));
                        body.addView(edit, gap(lp(-1, 42), 9));
                    }
                }
            }
        }
        if (siteWarehouse) {
            LinearLayout pager = row();
            // The enabled state is the only guard on the page number here. Each press reloads with
            // the changed page.
            Button previous = button("‹", event -> { page--; load(); });
            previous.setEnabled(page > 1);
            pager.addView(previous, lp(45, 40));
            TextView label = text(page + " / " + pages + " · "
                + payload.optInt("total") + " позиций", 11, 0xff7197b2, false);
            label.setGravity(Gravity.CENTER);
            pager.addView(label, new LinearLayout.LayoutParams(0, dp(40), 1));
            Button next = button("›", event -> { page++; load(); });
            next.setEnabled(page < pages);
            pager.addView(next, lp(45, 40));
            list.addView(pager, gap(lp(-1, 48), 12));
        }
    }

    private void action(LinearLayout card, String label, View.OnClickListener listener) {
        LinearLayout.LayoutParams params = lp(-2, 40);
        params.rightMargin = dp(6);
        card.addView(button(label, listener), params);
    }

    private void scrollActions(LinearLayout card, LinearLayout actions) {
        // Lets the action buttons run wider than the card and scroll sideways.
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(actions);
        card.addView(scroll, gap(lp(-1, 44), 10));
    }

    private String value(EditText field) {
        // Accepts a decimal comma, so " 1,5 " is sent as "1.5".
        return field.getText().toString().trim().replace(',', '.');
    }

    private String selected(Spinner spinner) {
        // String.valueOf turns no selection into the text "null".
        return String.valueOf(spinner.getSelectedItem());
    }

    private void stockAction(JSONObject item, String operation) {
        NativeCrmActivity.Form form = new NativeCrmActivity.Form(
            "receive".equals(operation) ? "Поступление"
            : "write_off".equals(operation) ? "Списание" : "Инвентаризация");
        note(form.fields, item.optString("name") + " · остаток " + qty(item));
        // A stock count starts from the current quantity and is sent as actual_quantity. The other
        // operations start empty and send quantity.
        EditText quantity = form.field("correct".equals(operation)
            ? "Фактический остаток" : "Количество",
            "correct".equals(operation) ? n(item.optDouble("quantity")) : "", true);
        // Only a receipt asks for a unit cost. Only operations without a cost field ask for a
        // reason.
        EditText cost = "receive".equals(operation) ? form.field("Цена за единицу, ₽",
            n(item.optDouble("cost")), true) : null;
        EditText reason = cost == null ? form.field("Причина", "correct".equals(operation)
            ? "Пересчёт остатков" : "Списание через приложение", false) : null;
        form.submit(() -> {
            // getLong and getString throw JSONException when id or revision is missing, unlike the
            // opt* reads above.
            JSONObject request = object("action", operation, "item_id", item.getLong("id"),
                "revision", item.getString("revision"));
            request.put("correct".equals(operation) ? "actual_quantity" : "quantity", value(quantity));
            if (cost != null) request.put("unit_cost", value(cost));
            if (reason != null) request.put("reason", reason.getText().toString().trim());
            return request;
        });
    }

    private void editItem(JSONObject source) {
        NativeCrmActivity.Form form = new NativeCrmActivity.Form(source == null
            ? "Новая позиция" : "Карточка позиции");
        EditText name = form.field("Название", source == null ? ""
            : source.optString("name"), false);
        Spinner type = form.choice("Тип", new String[] {"Товар", "Материал"},
            source == null ? ("materials".equals(stage) ? "Материал" : "Товар")
            : source.optString("category"));
        // The type is fixed once the item exists.
        type.setEnabled(source == null);
        Spinner unit = form.choice("Единица", new String[] {"г", "кг", "мл", "л", "шт", "порц", "уп"},
            source == null ? "шт" : source.optString("unit"));
        EditText cost = form.field("Себестоимость, ₽", source == null ? "0"
            : n(source.optDouble("cost")), true);
        EditText minimum = form.field("Минимальный остаток", source == null ? "0"
            : n(source.optDouble("min_quantity")), true);
        EditText supplier = form.field("Поставщик", source == null ? ""
            : source.optString("supplier"), false);
        EditText subcategory = form.field("Подкатегория", source == null ? ""
            : source.optString("subcategory"), false);
        EditText note = form.field("Примечание", source == null ? ""
            : source.optString("note"), false);
        // Receipt-linked items stay read-only: save is disabled and no submit action is attached.
        if (source != null && "mail_ofd".equals(source.optString("source_type"))) {
            form.error.setText("Позиция связана с чеком и редактируется в CRM.");
            form.save.setEnabled(false);
            return;
        }
        form.submit(() -> {
            JSONObject request = object("action", "save_item",
                "name", name.getText().toString().trim(),
                "category", selected(type), "unit", selected(unit),
                "cost", value(cost), "min_quantity", value(minimum),
                "supplier", supplier.getText().toString(),
                "subcategory", subcategory.getText().toString(),
                "note", note.getText().toString());
            // item_id and revision are sent only for an existing item. Without them the request
            // creates a new one.
            if (source != null) { request.put("item_id", source.getLong("id"));
                request.put("revision", source.getString("revision")); }
            return request;
        });
    }

}
