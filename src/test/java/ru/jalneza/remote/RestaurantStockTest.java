package ru.jalneza.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.jalneza.remote.RestaurantUi.*;
import static ru.jalneza.remote.Screens.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Part 1, warehouse and operations. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantStockTest {
    @Test public void warehouseListsSearchesFiltersAndPages() throws Exception {
        View screen = open("sklad", "8080", "warehouse");
        loaded(screen, "Говядина вырезка");
        // find matches substrings, so the assertion fails if any visible view mentions a receipt,
        // not just a button with exactly that label.
        assertNull("Без warehouseEdit нет складских операций", find(screen, "Поступление"));
        assertNotNull(find(row(screen, "Говядина вырезка"), "Движения"));
        // Screens.text joins view texts with newlines, and (?s) lets .* cross them, so the pager
        // label must be one view of its own, e.g. "1 / 3 · 42 позиций".
        assertTrue(text(screen), text(screen).matches("(?s).*\n1 / [3-9] · \\d+ позиций\n.*"));
        tap(screen, "›");
        // The leading newline ties the match to the start of the pager label, so "12 / " or a row
        // text containing "2 / " cannot satisfy the wait.
        loaded(screen, "\n2 / ");
        tap(screen, "‹");
        loaded(screen, "\n1 / ");

        // click matches a substring while tap needs the exact text; the two spaces and the arrow
        // belong to the filter button, whose label becomes "Материал  ▾" after the pick.
        click(screen, "Все  ▾");
        pick("Материал");
        loaded(screen, "Коробка для пиццы");
        assertTrue(find(screen, "Материал  ▾") != null && find(screen, "Говядина вырезка") == null);
        click(screen, "Материал  ▾");
        pick("Товар");
        // search types into the field under the "ONIX  /  OPERATIONS" header and idles 400 ms for
        // the debounce; the query combines with the "Товар" filter just chosen.
        search(screen, "сливки");
        loaded(screen, "1 / 1 · 1 позиций");
        // all compares whole texts, so this needs a view whose text is exactly the item name.
        assertTrue(!all(screen, "Сливки 33%").isEmpty() && find(screen, "Говядина вырезка") == null);
    }

    @Test public void stockWritesChangeTheListAndARefusedOneShowsTheCrmError() throws Exception {
        View screen = open("anna", "2468", "warehouse");
        loaded(screen, "Мука пшеничная");
        // stock reads the first "\n<number> <unit>\n" in the row's text, e.g. 12.5 for "12.5 кг".
        double flour = stock(screen, "Мука пшеничная");
        click(row(screen, "Мука пшеничная"), "Поступление");
        View receive = dialog();
        set(receive, "Количество", "2,5");
        save(screen, receive);
        assertEquals(flour + 2.5, stock(screen, "Мука пшеничная"), 1e-9);

        click(row(screen, "Мука пшеничная"), "Списание");
        View writeOff = dialog();
        set(writeOff, "Количество", "1000");
        // save is not used because it waits for the form to close; a refused write keeps the form
        // open with the CRM's message and a retry button.
        click(writeOff, "Сохранить");
        await(() -> find(writeOff, "Повторить сохранение") != null);
        assertTrue(text(writeOff), text(writeOff).contains("Нельзя списать больше остатка: на складе "));
        // Closing without a retry leaves the stock unchanged, which is why the movement list later
        // has no write-off.
        click(writeOff, "Закрыть");

        click(row(screen, "Мука пшеничная"), "Инвентаризация");
        View count = dialog();
        // The count form starts from the current stock, i.e. the flour before plus the 2.5
        // received.
        assertEquals(flour + 2.5, Double.parseDouble(value(count, "Фактический остаток")), 1e-9);
        set(count, "Фактический остаток", "30");
        save(screen, count);
        // An inventory count sets the stock to the counted value instead of adding to it.
        assertEquals(30, stock(screen, "Мука пшеничная"), 1e-9);

        click(row(screen, "Мука пшеничная"), "Движения");
        String moves = text(form("Движения · Мука пшеничная"));
        // Movements list the newest first, so the count comes before the receipt; the receipt
        // shows as "2.5" with a dot.
        assertTrue(moves, moves.indexOf("Инвентаризация · ") < moves.indexOf("Поступление · 2.5") && !moves.contains("Списание · "));
    }

    @Test public void itemsAndProductsAreAddedEditedAndComposed() throws Exception {
        View screen = open("kitchen", "1357", "operations");
        loaded(screen, "Фарш говяжий");
        tap(screen, "Товары");
        loaded(screen, "Мясной двор · Мясо");
        tap(screen, "Материалы");
        loaded(screen, "Коробка для пиццы");
        click(screen, "＋ Добавить позицию");
        View item = dialog();
        String foil = "Фольга " + SUFFIX;
        set(item, "Название", foil);
        choose(item, "Единица", "уп");
        set(item, "Себестоимость, ₽", "250");
        set(item, "Минимальный остаток", "3");
        save(screen, item);
        // A fresh material has no supplier or subcategory, zero stock in its chosen unit and the
        // minimum typed above; each line is a separate view.
        assertTrue(text(row(screen, foil)).contains("Материал\nБез поставщика / подкатегории\n0 уп\nНет в наличии\nМинимум 3 уп"));
        click(row(screen, foil), "Редактировать");
        View edit = dialog();
        set(edit, "Поставщик", "УпакТорг");
        save(screen, edit);
        assertTrue(text(row(screen, foil)).contains("УпакТорг"));

        tap(screen, "Продукты");
        loaded(screen, "Бургер классический");
        click(screen, "＋ Добавить продукт");
        View product = dialog();
        String roll = "Рулет " + SUFFIX;
        set(product, "Название в CRM, кассе и меню", roll);
        set(product, "Цена, ₽", "1234.5");
        set(product, "Себестоимость, ₽", "410");
        choose(product, "Категория", "Добавки");
        save(screen, product);
        // The price is grouped with a no-break space and shown with a decimal comma and two
        // places: 1234.5 becomes "1 234,50 ₽".
        assertTrue(text(row(screen, roll)).contains("Добавки · 1\u00a0234,50 ₽ · себестоимость 410,00 ₽\nАктивен в кассе и меню сайта"));
        click(row(screen, roll), "Редактировать карточку");
        View card = dialog();
        choose(card, "Доступность", "Скрыт с кассы и меню");
        save(screen, card);
        assertTrue(text(row(screen, roll)).contains("Скрыт с кассы и меню сайта"));

        click(row(screen, roll), "Состав из полуфабрикатов");
        View composition = form("Состав · " + roll);
        // Components appear as check boxes whose labels start with the name and a " · "; the
        // quantity field is the view right after the box in its parent.
        CheckBox cutlet = (CheckBox) find(composition, "Котлета говяжья · ");
        cutlet.setChecked(true);
        set(composition, cutlet, "2");
        save(screen, composition);
        click(row(screen, roll), "Состав из полуфабрикатов");
        // Waits for a fresh dialog, since the saved composition form may still be the newest one
        // for a moment.
        await(() -> dialog() != composition && dialog() != null);
        CheckBox again = (CheckBox) find(dialog(), "Котлета говяжья · ");
        assertTrue(again.isChecked());
        assertEquals("2", value(dialog(), again));
        click(dialog(), "Закрыть");
        // The lower-case query still finds "Рулет …", and the header then counts one shown
        // product.
        search(screen, "рулет " + SUFFIX);
        await(() -> text(screen).contains("Карточки блюд, напитков и добавок · 1 из "));
    }

    @Test public void recipesAreCreatedAndEditedWithWasteInStep() throws Exception {
        View screen = open("kitchen", "1357", "operations");
        loaded(screen, "Фарш говяжий");
        click(screen, "＋ Добавить ингредиент");
        View recipe = form("Новая рецептура");
        String glaze = "Глазурь " + SUFFIX;
        set(recipe, "Название", glaze);
        set(recipe, "Отход, %", "20");
        // Waste is a share of the gross weight: with the 1000 g batch, 20% gives 250 g, because
        // 250 / (1000 + 250) = 0.2.
        assertEquals("250", value(recipe, "Отход, г"));
        // Automatic spreading over stock starts checked; clearing it lets a specific product be
        // tied to the recipe.
        CheckBox dynamic = (CheckBox) find(recipe, "Распределять товары по остаткам");
        assertTrue(dynamic.isChecked());
        dynamic.setChecked(false);
        CheckBox flour = (CheckBox) find(recipe, "Мука пшеничная · ");
        flour.setChecked(true);
        set(recipe, flour, "0.8");
        save(screen, recipe);
        assertTrue(text(row(screen, glaze)).contains("0 г в наличии · партия 1000 г\nОтход 20%\nМука пшеничная · 0.8 кг"));

        click(row(screen, glaze), "Редактировать");
        await(() -> dialog() != recipe && dialog() != null && text(dialog()).contains(glaze));
        View edit = dialog();
        assertEquals("250", value(edit, "Отход, г"));
        set(edit, "Отход, г", "100");
        // The same rule backwards: 100 g of waste gives 100 / (1000 + 100) = 9.0909…%, shown with
        // three decimals.
        assertEquals("9.091", value(edit, "Отход, %"));
        save(screen, edit);
        assertTrue(text(row(screen, glaze)).contains("Отход 9.091%"));
        tap(screen, "Полуфабрикаты");
        loaded(screen, "Котлета говяжья");
        // The semi-finished tab lists composed items with their components and offers its own add
        // button.
        assertTrue(text(row(screen, "Котлета говяжья")).contains("Фарш говяжий · 1200 г") && find(screen, "＋ Добавить полуфабрикат") != null);
    }

    @Test public void productionFromTheWarehouseIsListedAndCancelled() throws Exception {
        View screen = open("anna", "2468", "warehouse");
        loaded(screen, "Говядина вырезка");
        click(screen, "Все  ▾");
        pick("Полуфабрикаты");
        loaded(screen, "Котлета говяжья");
        double cutlets = stock(screen, "Котлета говяжья");
        click(row(screen, "Котлета говяжья"), "Выпустить");
        View produce = form("Выпуск · Котлета говяжья");
        // The release form starts with a yield of 10 pieces.
        assertEquals("10", value(produce, "Количество выхода, шт"));
        set(produce, "Количество выхода, шт", "1");
        save(screen, produce);
        assertEquals(cutlets + 1, stock(screen, "Котлета говяжья"), 1e-9);

        click(screen, "Операции");
        loaded(screen, "Фарш говяжий");
        tap(screen, "Выпуски");
        loaded(screen, "Отменить выпуск");
        // The releases tab has no add button at all, so no view text may contain "＋ Добавить".
        assertNull(find(screen, "＋ Добавить"));
        View run = row(screen, "Котлета говяжья");
        // Pulls the release number out of the row text; a row without the pattern would keep the
        // whole text and fail the title check.
        String number = text(run).replaceAll("(?s).*Выпуск №(\\d+) · 1 шт.*", "$1");
        click(run, "Отменить выпуск");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Отменить выпуск №" + number + "?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the confirmation, the newest showing dialog is a form that is saved like the
        // others.
        save(screen, dialog());
        // The trailing space keeps, say, release 1 from matching "Выпуск №12".
        assertFalse(text(screen), text(screen).contains("Выпуск №" + number + " "));
    }
}
