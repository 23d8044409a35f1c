package ru.jalneza.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.jalneza.remote.Screens.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Part 1, warehouse and operations; also the view helpers of the part 1 tests. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantStockTest {
    static final String SUFFIX = Long.toString(System.nanoTime() % 100000);

    static View open(String login, String pin, String section) throws Exception { return Screens.crm(login, pin, section).getWindow().getDecorView(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The first visible view whose whole text is the given one. */
    static View exact(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = exact(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void press(View root, String text) {
        View found = exact(root, text);
        assertNotNull("Нет на экране: " + text, found);
        found.performClick();
        idle();
    }

    /** The view after the label (or the given view) in its parent: a form field or choice. */
    @SuppressWarnings("unchecked")
    static <T extends View> T next(View root, Object label) {
        View at = label instanceof View ? (View) label : exact(root, (String) label);
        assertNotNull("Нет поля: " + label, at);
        ViewGroup parent = (ViewGroup) at.getParent();
        return (T) parent.getChildAt(parent.indexOfChild(at) + 1);
    }

    static EditText input(View root, Object label) { return next(root, label); }

    static String value(View root, Object label) { return input(root, label).getText().toString(); }

    static void type(View root, String label, String value) { input(root, label).setText(value); }

    static void choose(View root, String label, String value) {
        Spinner spinner = next(root, label);
        for (int i = 0; i < spinner.getCount(); i++) if (value.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        assertEquals(value, spinner.getSelectedItem());
    }

    /** Types into the list's search field and lets its debounce pass. */
    static void search(View root, String value) {
        EditText field = (EditText) ((ViewGroup) exact(root, "ONIX  /  OPERATIONS").getParent().getParent()).getChildAt(1);
        field.setText(value);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The list row that shows the title. */
    static View row(View root, String title) {
        View view = exact(root, title);
        assertNotNull("Нет строки: " + title + "\n" + text(root), view);
        while (!(view.getParent().getParent().getParent() instanceof ScrollView)) view = (View) view.getParent();
        return view;
    }

    /** The stock a warehouse row shows, e.g. 12.5 for "12.5 кг". */
    static double stock(View root, String title) {
        Matcher number = Pattern.compile("\n(-?[0-9.]+) [^\n]+\n").matcher(text(row(root, title)));
        assertTrue(text(row(root, title)), number.find());
        return Double.parseDouble(number.group(1));
    }

    static void loaded(View screen, String shown) { await(() -> text(screen).contains("Обновлено из CRM") && text(screen).contains(shown)); }

    static View opened(String title) {
        await(() -> dialog() != null && text(dialog()).contains(title));
        return dialog();
    }

    /** Saves the form and waits for the list reloaded from the CRM. */
    static void save(View screen, View form) {
        click(form, "Сохранить");
        await(() -> dialog() != form && text(screen).contains("Обновлено из CRM"));
    }

    static void popup(String title) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        idle();
    }

    @Test public void warehouseListsSearchesFiltersAndPages() throws Exception {
        View screen = open("sklad", "8080", "warehouse");
        loaded(screen, "Говядина вырезка");
        assertNull("Без warehouseEdit нет складских операций", find(screen, "Поступление"));
        assertNotNull(find(row(screen, "Говядина вырезка"), "Движения"));
        assertTrue(text(screen), text(screen).matches("(?s).*\n1 / [3-9] · \\d+ позиций\n.*"));
        press(screen, "›");
        loaded(screen, "\n2 / ");
        press(screen, "‹");
        loaded(screen, "\n1 / ");

        click(screen, "Все  ▾");
        popup("Материал");
        loaded(screen, "Коробка для пиццы");
        assertTrue(find(screen, "Материал  ▾") != null && find(screen, "Говядина вырезка") == null);
        click(screen, "Материал  ▾");
        popup("Товар");
        search(screen, "сливки");
        loaded(screen, "1 / 1 · 1 позиций");
        assertTrue(exact(screen, "Сливки 33%") != null && find(screen, "Говядина вырезка") == null);
    }

    @Test public void stockWritesChangeTheListAndARefusedOneShowsTheCrmError() throws Exception {
        View screen = open("anna", "2468", "warehouse");
        loaded(screen, "Мука пшеничная");
        double flour = stock(screen, "Мука пшеничная");
        click(row(screen, "Мука пшеничная"), "Поступление");
        View receive = dialog();
        type(receive, "Количество", "2,5");
        save(screen, receive);
        assertEquals(flour + 2.5, stock(screen, "Мука пшеничная"), 1e-9);

        click(row(screen, "Мука пшеничная"), "Списание");
        View writeOff = dialog();
        type(writeOff, "Количество", "1000");
        click(writeOff, "Сохранить");
        await(() -> find(writeOff, "Повторить сохранение") != null);
        assertTrue(text(writeOff), text(writeOff).contains("Нельзя списать больше остатка: на складе "));
        click(writeOff, "Закрыть");

        click(row(screen, "Мука пшеничная"), "Инвентаризация");
        View count = dialog();
        assertEquals(flour + 2.5, Double.parseDouble(value(count, "Фактический остаток")), 1e-9);
        type(count, "Фактический остаток", "30");
        save(screen, count);
        assertEquals(30, stock(screen, "Мука пшеничная"), 1e-9);

        click(row(screen, "Мука пшеничная"), "Движения");
        String moves = text(opened("Движения · Мука пшеничная"));
        assertTrue(moves, moves.indexOf("Инвентаризация · ") < moves.indexOf("Поступление · 2.5") && !moves.contains("Списание · "));
    }

    @Test public void itemsAndProductsAreAddedEditedAndComposed() throws Exception {
        View screen = open("kitchen", "1357", "operations");
        loaded(screen, "Фарш говяжий");
        press(screen, "Материалы");
        loaded(screen, "Коробка для пиццы");
        click(screen, "＋ Добавить позицию");
        View item = dialog();
        String foil = "Фольга " + SUFFIX;
        type(item, "Название", foil);
        choose(item, "Единица", "уп");
        type(item, "Себестоимость, ₽", "250");
        type(item, "Минимальный остаток", "3");
        save(screen, item);
        assertTrue(text(row(screen, foil)).contains("Материал\nБез поставщика / подкатегории\n0 уп\nНет в наличии\nМинимум 3 уп"));
        click(row(screen, foil), "Редактировать");
        View edit = dialog();
        type(edit, "Поставщик", "УпакТорг");
        save(screen, edit);
        assertTrue(text(row(screen, foil)).contains("УпакТорг"));

        press(screen, "Продукты");
        loaded(screen, "Бургер классический");
        click(screen, "＋ Добавить продукт");
        View product = dialog();
        String roll = "Рулет " + SUFFIX;
        type(product, "Название в CRM, кассе и меню", roll);
        type(product, "Цена, ₽", "1234.5");
        type(product, "Себестоимость, ₽", "410");
        choose(product, "Категория", "Добавки");
        save(screen, product);
        assertTrue(text(row(screen, roll)).contains("Добавки · 1\u00a0234,50 ₽ · себестоимость 410,00 ₽\nАктивен в кассе и меню сайта"));
        click(row(screen, roll), "Редактировать карточку");
        View card = dialog();
        choose(card, "Доступность", "Скрыт с кассы и меню");
        save(screen, card);
        assertTrue(text(row(screen, roll)).contains("Скрыт с кассы и меню сайта"));

        click(row(screen, roll), "Состав из полуфабрикатов");
        View composition = opened("Состав · " + roll);
        CheckBox cutlet = (CheckBox) find(composition, "Котлета говяжья · ");
        cutlet.setChecked(true);
        input(composition, cutlet).setText("2");
        save(screen, composition);
        click(row(screen, roll), "Состав из полуфабрикатов");
        await(() -> dialog() != composition && dialog() != null);
        CheckBox again = (CheckBox) find(dialog(), "Котлета говяжья · ");
        assertTrue(again.isChecked());
        assertEquals("2", value(dialog(), again));
        click(dialog(), "Закрыть");
        search(screen, "рулет " + SUFFIX);
        await(() -> text(screen).contains("Карточки блюд, напитков и добавок · 1 из "));
    }

    @Test public void recipesAreCreatedAndEditedWithWasteInStep() throws Exception {
        View screen = open("kitchen", "1357", "operations");
        loaded(screen, "Фарш говяжий");
        click(screen, "＋ Добавить ингредиент");
        View recipe = opened("Новая рецептура");
        String glaze = "Глазурь " + SUFFIX;
        type(recipe, "Название", glaze);
        type(recipe, "Отход, %", "20");
        assertEquals("250", value(recipe, "Отход, г"));
        CheckBox dynamic = (CheckBox) find(recipe, "Распределять товары по остаткам");
        assertTrue(dynamic.isChecked());
        dynamic.setChecked(false);
        CheckBox flour = (CheckBox) find(recipe, "Мука пшеничная · ");
        flour.setChecked(true);
        input(recipe, flour).setText("0.8");
        save(screen, recipe);
        assertTrue(text(row(screen, glaze)).contains("0 г в наличии · партия 1000 г\nОтход 20%\nМука пшеничная · 0.8 кг"));

        click(row(screen, glaze), "Редактировать");
        await(() -> dialog() != recipe && dialog() != null && text(dialog()).contains(glaze));
        View edit = dialog();
        assertEquals("250", value(edit, "Отход, г"));
        type(edit, "Отход, г", "100");
        assertEquals("9.091", value(edit, "Отход, %"));
        save(screen, edit);
        assertTrue(text(row(screen, glaze)).contains("Отход 9.091%"));
        press(screen, "Полуфабрикаты");
        loaded(screen, "Котлета говяжья");
        assertTrue(text(row(screen, "Котлета говяжья")).contains("Фарш говяжий · 1200 г") && find(screen, "＋ Добавить полуфабрикат") != null);
    }

    @Test public void productionFromTheWarehouseIsListedAndCancelled() throws Exception {
        View screen = open("anna", "2468", "warehouse");
        loaded(screen, "Говядина вырезка");
        click(screen, "Все  ▾");
        popup("Полуфабрикаты");
        loaded(screen, "Котлета говяжья");
        double cutlets = stock(screen, "Котлета говяжья");
        click(row(screen, "Котлета говяжья"), "Выпустить");
        View produce = opened("Выпуск · Котлета говяжья");
        assertEquals("10", value(produce, "Количество выхода, шт"));
        type(produce, "Количество выхода, шт", "1");
        save(screen, produce);
        assertEquals(cutlets + 1, stock(screen, "Котлета говяжья"), 1e-9);

        click(screen, "Операции");
        loaded(screen, "Фарш говяжий");
        press(screen, "Выпуски");
        loaded(screen, "Отменить выпуск");
        assertNull(find(screen, "＋ Добавить"));
        View run = row(screen, "Котлета говяжья");
        String number = text(run).replaceAll("(?s).*Выпуск №(\\d+) · 1 шт.*", "$1");
        click(run, "Отменить выпуск");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Отменить выпуск №" + number + "?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        save(screen, dialog());
        assertFalse(text(screen), text(screen).contains("Выпуск №" + number + " "));
    }
}
