/*
 * Walks the outgoings section: paging, the kind filter, a row's detail form, and the purchase form
 * with its date picker and live total. It then checks that the home report counts a new purchase.
 * rubles() turns money shown with Russian grouping and a decimal comma into a double for
 * comparisons.
 */
package ru.jalneza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.jalneza.remote.RestaurantUi.*;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Restaurant part 2: the outgoings section (expenses and purchases) against the CRM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantOutgoingsTest {
    @Test public void outgoingsDateKindPagesAndARowsDetails() throws Exception {
        View screen = open("anna", "2468", "outgoings");
        awaitText(screen, "1 / 2");
        // last takes the final › on screen, the list pager; the plain ‹ lookup and its neighbour
        // are the date header read at the end.
        tap(last(screen, "›"));
        awaitText(screen, "2 / 2");
        tap(last(screen, "Закупки"));
        // Filtering to purchases must leave no expense label, and filtering to expenses must leave
        // no purchase label.
        Screens.await(() -> Screens.texts(screen).contains("ЗАКУПКА") && !Screens.texts(screen).contains("РАСХОД"));
        tap(last(screen, "Расходы"));
        Screens.await(() -> Screens.texts(screen).contains("РАСХОД") && !Screens.texts(screen).contains("ЗАКУПКА"));
        tap(screen, "Все");
        tap(screen, "‹");
        // With all kinds shown and back on page 1, both a rent expense and the pizza box purchase
        // appear.
        awaitText(screen, "Аренда, часть месяца");
        awaitText(screen, "Коробка для пиццы");
        tap(near(screen, "Коробка для пиццы", "Подробнее  ›"));
        View details = form("Закупка из CRM");
        // The details show the supplier, a quantity of 100 pieces and a unit price of 12,00 ₽.
        assertTrue(shows(details, "УпакТорг") && shows(details, "Количество: 100 шт") && shows(details, "Цена за единицу: 12,00 ₽"));
        tap(details, "Закрыть");

        // A date picked in the purchase form becomes the screen's date, its header included.
        LocalDate day = LocalDate.now().minusDays(2);
        tap(screen, "＋  Внести закупку");
        View form = form("Новая закупка");
        tap(Screens.find(form, "Дата · "));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence getMonthValue() − 1.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        tap(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        // The form is closed without saving, yet after Refresh the screen shows the chosen date.
        tap(form, "Закрыть");
        tap(screen, "Обновить");
        awaitText(screen, "Обновлено из CRM");
        assertEquals(day.format(DateTimeFormatter.ofPattern("d MMMM yyyy", new Locale("ru"))), ((TextView) after(screen, "‹")).getText().toString());
        // The rent row seen earlier is not in the list for that day.
        assertFalse(shows(screen, "Аренда, часть месяца"));
    }

    @Test public void aNewPurchaseShowsItsLiveTotalThenTheListAndTheHomeReport() throws Exception {
        View screen = open("anna", "2468", "home");
        awaitText(screen, "Учтённые затраты   −");
        // The home report's purchases total before the new entry.
        double purchases = rubles(after(screen, "Закупки"));
        tap(screen, "Расходы");
        tap(screen, "＋  Внести закупку");
        View form = form("Новая закупка");
        TextView total = after(form, "ИТОГО ЗАКУПКИ");
        set(form, "Количество", "2,5");
        // With only the quantity filled in, the total shows a prompt instead of a number.
        assertEquals("Введите количество и цену", total.getText().toString());
        set(form, "Цена за единицу, ₽", "120");
        // 2,5 × 120 = 300, shown before anything is saved.
        assertEquals(300.0, rubles(total), 0.001);
        set(form, "Время", "23:59");
        set(form, "Поставщик", "Пекарня у дома");
        set(form, "Что купили", "Хлеб бородинский");
        tap(form, "Записать закупку");
        closed(screen, "Хлеб бородинский");
        assertTrue(shows(screen, "Пекарня у дома"));
        tap(screen, "Главная");
        // Home's purchases total must grow by exactly 300.
        Screens.await(() -> Screens.find(screen, "Учтённые затраты   −") != null && rubles(after(screen, "Закупки")) == purchases + 300);
    }

    /** "1 234,50 ₽" (Russian grouping and decimal comma) as a number. */
    private static double rubles(View value) {
        // Keeps digits, comma and minus, then turns the comma into a point: "1 234,50 ₽" becomes
        // "1234,50" and then 1234.5.
        return Double.parseDouble(((TextView) value).getText().toString().replaceAll("[^0-9,-]", "").replace(',', '.'));
    }
}
