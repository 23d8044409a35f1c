package ru.jalneza.remote;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {
    /**
     * Bound to the main looper so that debounced search callbacks run on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private LinearLayout list;
    private LinearLayout filters;
    private EditText search;
    private Runnable delayedSearch;

    /**
     * Caches the last product catalog so the products stage can be filtered without a reload.
     */
    private JSONObject productCatalog;
    private String section = "warehouse";
    private String category = "Все";
    private String stage = "recipes";
    private String query = "";
    private int page = 1;
    private LocalDate homeDate = LocalDate.now();
    /**
     * This bot catalog page is 1-based and is tracked separately from the inventory page.
     */
    private int botPage = 1;

    private void renderBotCatalog(JSONObject catalog) throws Exception {
        list.removeAllViews();
        // In the "loyalty" section the same layout lists bonus rates instead of the Telegram menu.
        boolean referrals = "loyalty".equals(section);
        LinearLayout hero = card(list);
        hero.addView(text(referrals ? "Бонусная программа" : "Приём заказов", 12, -9332814, true), lp(-1, 20));
        // Basis points are hundredths of a percent, so 250 becomes 2.5 before formatting.
        hero.addView(text(referrals
                ? n(catalog.optDouble("bonus_basis_points") / 100.0) + "%"
                : (catalog.optBoolean("accept_orders") ? "Заказы включены" : "Заказы на паузе"), 19, -3413505, true), gap(lp(-1, -2), 3));
        note(hero, referrals ? "Общая ставка начисления для новых заказов. У блюда может быть своя ставка."
                : (catalog.optBoolean("delivery_enabled") ? "Доступны доставка и самовывоз" : "Только самовывоз · доставка выключена"));
        if (can("operationsEdit")) {
            hero.addView(button(referrals ? "Изменить общий процент" : "Настроить приём и доставку", v -> {
                if (referrals) editDefaultBonus(catalog); else editBotAvailability(catalog);
            }), gap(lp(-1, 40), 6));
        }
        JSONArray source = items(catalog);
        ArrayList<JSONObject> filtered = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            // The bonus view ignores the search query. Otherwise name, source_name and category
            // are joined and matched case-insensitively, with Locale.ROOT so the device locale
            // does not change case folding.
            if (referrals || query.isEmpty() || (item.optString("name") + " " + item.optString("source_name") + " " + item.optString("category")).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                filtered.add(item);
        }
        // Page count is the ceiling of size / 20 and never below 1. For example, 41 items give (41
        // + 19) / 20 = 3 pages, and 0 items still give 1 page.
        int pages = Math.max(1, (filtered.size() + 19) / 20);
        // A new search can shrink the list under the current page, so botPage is clamped here. For
        // example, page 3 with only 5 matches left falls back to page 1.
        botPage = Math.max(1, Math.min(botPage, pages));
        note(list, (referrals ? "Бонусы по блюдам" : "Меню Telegram") + " · " + filtered.size() + " позиций");
        // This shows the half-open slice [(botPage - 1) * 20, min(size, botPage * 20)). On page 3
        // of 41 items that is only index 40.
        for (int from = (botPage - 1) * 20, to = Math.min(filtered.size(), botPage * 20); from < to; from++) {
            JSONObject item = filtered.get(from);
            LinearLayout row = siteBotGridCard(list, from, referrals);
            if (!referrals) siteBotThumbnail(row, item);
            TextView title = text(item.optString("name"), 14, -3413505, true);
            title.setMaxLines(2);
            row.addView(title, lp(-1, -2));
            siteBotPrice(row, item.optString("category"),
                    referrals ? n(item.optDouble("bonus_basis_points") / 100.0) + "%"
                            : money(item.optDouble("price_cents") / 100.0),
                    -12201985);
            // isNull is also true when the key is absent, so a missing override reads as the
            // general rate.
            note(row, item.isNull("bonus_override") ? "Бонусы по общей ставке" : "Своя ставка бонусов");
            if (!referrals) {
                note(row, "CRM: " + item.optString("source_name") + " · " + money(item.optDouble("source_price_cents") / 100.0));
                String visibility = item.optString("visibility");
                row.addView(text("STOP".equals(visibility) ? "Стоп-лист" : "HIDDEN".equals(visibility) ? "Скрыто в Telegram" : "Показывается в Telegram", 11, "STOP".equals(visibility) ? -1207650 : "HIDDEN".equals(visibility) ? -9332814 : -8664406, true), gap(lp(-1, -2), 4));
            }
            if (can("operationsEdit")) {
                Button action = button(referrals ? "Настроить бонусы" : "Изменить блюдо", v -> {
                    if (referrals) editItemBonus(item); else editBotProduct(item);
                });
                siteToolbarButton(action);
                row.addView(action, gap(lp(-1, 40), 5));
            }
        }
        if (filtered.isEmpty()) note(list, "Позиций не найдено.");
        if (pages > 1) {
            LinearLayout nav = row();
            // Paging re-renders from the captured catalog without reloading. The buttons below are
            // disabled at the ends, so botPage only moves within 1..pages.
            Button previous = button("‹", v -> { botPage--; try { renderBotCatalog(catalog); } catch (Exception exception) { error(exception); } });
            previous.setEnabled(botPage > 1);
            nav.addView(previous, lp(48, 44));
            TextView mark = text(botPage + " / " + pages, 12, -9332814, false);
            mark.setGravity(Gravity.CENTER);
            nav.addView(mark, new LinearLayout.LayoutParams(0, dp(44), 1));
            Button next = button("›", v -> { botPage++; try { renderBotCatalog(catalog); } catch (Exception exception) { error(exception); } });
            next.setEnabled(botPage < pages);
            nav.addView(next, lp(48, 44));
            list.addView(nav, gap(lp(-1, 48), 10));
        }
    }


    private void homeFilters() {
        LinearLayout controls = row();
        controls.addView(button("‹", v -> { homeDate = homeDate.minusDays(1); build(); }), lp(44, 46));
        Button date = button(homeDate.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))), v -> {
            DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, day) -> {
                // DatePickerDialog months are zero-based, so 1 is added here and subtracted when
                // seeding the picker.
                homeDate = LocalDate.of(year, month + 1, day);
                build();
            }, homeDate.getYear(), homeDate.getMonthValue() - 1, homeDate.getDayOfMonth());
            picker.show();
        });
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(0, dp(46), 1);
        dateParams.leftMargin = dp(6);
        dateParams.rightMargin = dp(6);
        controls.addView(date, dateParams);
        controls.addView(button("›", v -> { homeDate = homeDate.plusDays(1); build(); }), lp(44, 46));
        filters.addView(controls, lp(-1, 46));
        // LocalDate.now() uses the device's default time zone. The reset button appears only once
        // the shown date has moved off today.
        if (!homeDate.equals(LocalDate.now())) {
            filters.addView(button("Сегодня", v -> { homeDate = LocalDate.now(); build(); }), gap(lp(-1, 44), 8));
        }
    }

    private void homeAction(LinearLayout row, String eyebrow, String title, String subtitle, View.OnClickListener click) {
        LinearLayout action = col();
        action.setMinimumHeight(dp(64));
        action.setPadding(dp(10), dp(10), dp(8), dp(10));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {-16314086, -16446445});
        background.setCornerRadius(dp(8));
        background.setStroke(dp(1), -14926766);
        action.setBackground(new RippleDrawable(ColorStateList.valueOf(629528822), background, null));
        LinearLayout topLine = row();
        // The eyebrow label is kept in the layout but set to GONE. Its zero-width weighted slot
        // still pushes the arrow to the right edge.
        TextView label = text(eyebrow, 10, -9332814, true); label.setLetterSpacing(0); label.setVisibility(View.GONE); topLine.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        topLine.addView(text("↗", 19, -12201985, true), lp(-2, -2));
        action.addView(topLine, lp(-1, 18));
        action.addView(text(title, 14, -3413505, true), gap(lp(-1, -2), 4));
        TextView note = text(subtitle, 11, -9332814, false); note.setMaxLines(2); action.addView(note, gap(lp(-1, -2), 5));
        // The content description uses only the title and subtitle, since the eyebrow is never
        // visible.
        action.setContentDescription(title + ", " + subtitle); action.setClickable(true); action.setOnClickListener(click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        // Only tiles after the first get a left margin, so the first tile stays flush with the
        // card edge.
        if (row.getChildCount() > 0) params.leftMargin = dp(9);
        row.addView(action, params);
    }

    private void homeActions() {
        TextView heading = text("БЫСТРЫЙ ДОСТУП", 10, -9332814, true); heading.setLetterSpacing(0);
        list.addView(heading, gap(lp(-1, -2), 9));
        LinearLayout first = row();
        if (can("warehouseView")) homeAction(first, "01 / INVENTORY", "Склад", "Остатки и движение", view -> switchSection("warehouse"));
        if (can("operationsView")) homeAction(first, "02 / OPERATIONS", "Операции", "Техкарты и товары", view -> switchSection("operations"));
        // A row is added only if the permission checks produced at least one tile. With weight 1,
        // a lone tile fills the row and two tiles split it evenly.
        if (first.getChildCount() > 0) list.addView(first, gap(lp(-1, -2), 13));
        LinearLayout second = row();
        if (can("operationsView")) homeAction(second, "03 / REQUESTS", "Заявки", "Закупки и статусы", view -> switchSection("procurement"));
        if (can("analyticsView")) homeAction(second, "04 / INSIGHTS", "Аналитика", "Отчёты и сравнения", view -> switchSection("analytics"));
        if (second.getChildCount() > 0) list.addView(second, gap(lp(-1, -2), 9));

    }

    private void inventoryFilters() {
        search = new EditText(this);
        // The query is restored before the watcher is attached, so restoring the text does not
        // trigger a search.
        search.setTextColor(-3413505); search.setTextSize(12); search.setHintTextColor(-9332814); search.setHint("Поиск по названию"); search.setSingleLine(true); search.setBackground(shape(-16314086, true)); search.setBackgroundTintList(null); pad(search, 10); search.setText(query);
        filters.addView(search, lp(-1, 40));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int before, int count) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Every edit trims the query and resets the inventory page to 1.
                query = value.toString().trim(); page = 1;
                // This is a debounce: each keystroke cancels the pending search, and only the last
                // one runs, 250 ms later.
                if (delayedSearch != null) main.removeCallbacks(delayedSearch);
                delayedSearch = () -> {
                    // The products stage filters the cached catalog locally. Every other view
                    // reloads through load().
                    if ("operations".equals(section) && "products".equals(stage) && productCatalog != null) {
                        try {
                            renderInventory(productCatalog);
                        } catch (Exception exception) {
                            error(exception);
                        }
                        return;
                    }
                    load();
                };
                main.postDelayed(delayedSearch, 250);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        boolean warehouse = "warehouse".equals(section);
        if (warehouse) {
            siteWarehouseToolbar();
            return;
        }
        String[] keys = warehouse ? new String[]{"Все", "Товар", "Материал", "Ингредиенты", "Полуфабрикаты"} : new String[]{"goods", "materials", "recipes", "techcards", "products", "production"};
        String[] labels = warehouse ? keys : new String[]{"Товары", "Материалы", "Ингредиенты", "Полуфабрикаты", "Продукты", "Выпуски"};
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(true);
        LinearLayout buttons = row();
        for (int i = 1; i < keys.length; i++) {
            String key = keys[i];
            Button button = button(labels[i], v -> selectFilter(key, v));
            String selected = warehouse ? category : stage;
            if (key.equals(selected)) selectPill(button); else { button.setTextColor(-9332814); button.setBackground(shape(1, true)); }
            LinearLayout.LayoutParams params = lp(-2, 44); params.rightMargin = dp(4); buttons.addView(button, params);
        }
        scroll.addView(buttons); filters.addView(scroll, gap(lp(-1, 48), 6));
        String add = "products".equals(stage) ? "Добавить продукт" : "recipes".equals(stage) ? "Добавить ингредиент" : "techcards".equals(stage) ? "Добавить полуфабрикат" : "Добавить позицию";
        // The add button is shown only to users with operationsEdit, and never in the production
        // stage.
        if ("operations".equals(section) && can("operationsEdit") && !"production".equals(stage)) {
            filters.addView(button("＋ " + add, v -> {
                // Passing null opens the editor for a new entry. Goods and materials use the item
                // editor, products use the product editor, and the remaining stages use the recipe
                // editor.
                if ("goods".equals(stage) || "materials".equals(stage)) editItem(null);
                else if ("products".equals(stage)) editProduct(null);
                else openRecipe(null);
            }), gap(lp(-1, 44), 7));
        }
    }

    private void homeBreakdown(String title, JSONObject data, String[] labels, String[] keys) {
        LinearLayout card = card(list); LinearLayout body = col(); body.setVisibility(View.VISIBLE);
        // The body starts expanded. The header suffix shows "−" while open and "＋" while
        // collapsed.
        Button header = button(title + "   −", v -> { boolean open = body.getVisibility() != View.VISIBLE; body.setVisibility(open ? View.VISIBLE : View.GONE); ((Button) v).setText(title + (open ? "   −" : "   ＋")); });
        header.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); header.setTextSize(14); header.setBackground(shape(0, false)); card.addView(header, lp(-1, 40));
        // labels must have at least as many entries as keys, because both are indexed by the same
        // i.
        for (int i = 0; i < keys.length; i++) {
            LinearLayout line = row(); line.setPadding(0, dp(7), 0, dp(7)); TextView name = text(labels[i], 12, -8869943, false); name.setMaxLines(2); line.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            TextView sum = text(money(data.optDouble(keys[i])), 12, -3413505, true); LinearLayout.LayoutParams paramsRight = lp(-2, -2); paramsRight.leftMargin = dp(9); line.addView(sum, paramsRight); body.addView(line, lp(-1, -2)); siteReportDivider(body);
        }
        card.addView(body, lp(-1, -2));
    }

}
