/*
 * Checks the customers and schedule sections. For customers it covers paging, the status filter,
 * search, and a card with paged receipts. For the schedule it covers month and staff paging and
 * day edits with their hour totals. The schedule tests depend on today's date: which day cells
 * exist and which can be edited follow from it, and tomorrow may fall in the next month. Totals
 * are read before and after an edit and compared.
 */
package ru.jalneza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.jalneza.remote.RestaurantUi.*;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Restaurant part 2: the customers and the schedule sections against the CRM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantPeopleTest {
    @Test public void customersSearchStatusPagesAndACardWithItsReceiptPages() throws Exception {
        View screen = open("anna", "2468", "customers");
        // The default status filter gives two pages.
        awaitText(screen, "клиентов · страница 1 из 2");
        tap(last(screen, "›"));
        awaitText(screen, "страница 2 из 2");
        // The dropdown label shows the current status followed by ▾; pick chooses an entry from
        // the popup.
        tap(screen, "Активные  ▾");
        pick("Архив");
        // The archive holds two customers on a single page.
        awaitText(screen, "2 клиентов · страница 1 из 1");
        assertTrue(shows(screen, "Павел Лебедев") && shows(screen, "#9 · Архив"));
        tap(screen, "Архив  ▾");
        pick("Все");
        // All statuses together give nine customers on two pages.
        awaitText(screen, "9 клиентов · страница 1 из 2");
        // A lower-case query matches exactly one customer.
        type(Screens.field(screen, "Имя, телефон или код клиента"), "смирнова");
        awaitText(screen, "1 клиентов · страница 1 из 1");

        tap(card(screen, "Анна Смирнова"));
        // The card's title carries the receipt pager, page 1 of the total.
        View card = form("Чеки · 1 / ");
        for (String part : new String[] {"ул. Ленина 12\nподъезд 2 · этаж 5 · кв. 41", "пр. Мира, 7, офис 310", "Любит столик у окна",
                "Бонусные операции", "Оплата бонусами", "Бонусный баланс"}) assertTrue(part, shows(card, part));
        tap(last(card, "›"));
        // Moving to the next receipt page retitles the form to page 2, and form waits for that
        // title.
        form("Чеки · 2 / ");
    }

    @Test public void scheduleMonthsPagesAndADayEditWithTheTotals() throws Exception {
        View screen = open("anna", "2468", "schedule");
        LocalDate today = LocalDate.now();
        // Staff are paged four at a time: 1–4 of 6, then 5–6.
        awaitText(screen, "Сотрудники 1–4 из 6");
        // The header shows the month name in its standalone form, followed by the year.
        assertEquals(today.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, new Locale("ru")) + " " + today.getYear(),
                ((TextView) after(screen, "‹")).getText().toString());
        tap(screen, "‹");
        // Day cells start with the ISO date and " · ", so after ‹ the first day of the previous
        // month must appear.
        Screens.await(() -> Screens.find(screen, today.minusMonths(1).withDayOfMonth(1) + " · ") != null);
        tap(screen, "›");
        Screens.await(() -> Screens.find(screen, today.withDayOfMonth(1) + " · ") != null);
        tap(last(screen, "›"));
        awaitText(screen, "Сотрудники 5–6 из 6");
        tap(last(screen, "‹"));
        awaitText(screen, "Сотрудники 1–4 из 6");

        // The hours total before the edit, for example "42.5 ч" becomes 42.5.
        double hours = Double.parseDouble(((TextView) after(screen, "Часы")).getText().toString().replace(" ч", ""));
        tap(Screens.find(screen, today + " · "));
        View form = form("Алексей Иванов · " + today);
        EditText actual = after(form, "Фактически отработано, часов");
        assertTrue(actual.isEnabled());
        // An empty field counts as 0. The new value is 7.5 unless it already is 7.5, so the value
        // always changes.
        double before = actual.getText().length() == 0 ? 0 : Double.parseDouble(actual.getText().toString());
        String next = before == 7.5 ? "6.5" : "7.5";
        // Typed with a comma but shown in the cell with a point, as in "7.5 ч".
        actual.setText(next.replace('.', ','));
        set(form, "Выплачено за день, ₽", "1200");
        tap(form, "Сохранить");
        Screens.await(() -> Screens.dialog() == null && Screens.find(screen, today + " · " + next + " ч") != null);
        awaitText(screen, "Обновлено из CRM");
        // The total moves by the new value minus the old: 42.5 with 0 changed to 7.5 gives 50.0.
        assertEquals(hours + Double.parseDouble(next) - before,
                Double.parseDouble(((TextView) after(screen, "Часы")).getText().toString().replace(" ч", "")), 0.001);
    }

    /** The future-day rule: actual hours can't be typed and are left out, so the plan still saves; no scheduleEdit, no taps. */
    @Test public void aFutureDayTakesAPlanButNoActualHours() throws Exception {
        View screen = open("kitchen", "1357", "schedule");
        LocalDate day = LocalDate.now().plusDays(1);
        awaitText(screen, "Сотрудники 1–4 из 6");
        // If tomorrow is the first of the month, its cell is in the next month, so the screen
        // moves there first.
        if (day.getDayOfMonth() == 1) tap(screen, "›");
        Screens.await(() -> Screens.find(screen, day + " · ") != null);
        tap(Screens.find(screen, day + " · "));
        View form = form("Плановые часы");
        // The actual-hours field is disabled for a future day.
        assertFalse(((EditText) after(form, "Фактически отработано, часов")).isEnabled());
        // The planned hours flip between 8 and 9, so the save always changes something.
        String next = "9".equals(((EditText) after(form, "Плановые часы")).getText().toString()) ? "8" : "9";
        set(form, "Плановые часы", next);
        tap(form, "Сохранить");
        Screens.await(() -> Screens.dialog() == null && Screens.find(screen, day + " · " + next + " ч") != null);

        View readOnly = open("sklad", "8080", "schedule");
        Screens.await(() -> Screens.find(readOnly, LocalDate.now() + " · ") != null);
        // For this third login, day cells have no click listener, so days cannot be opened for
        // editing.
        assertFalse(Screens.find(readOnly, LocalDate.now() + " · ").hasOnClickListeners());
    }
}
