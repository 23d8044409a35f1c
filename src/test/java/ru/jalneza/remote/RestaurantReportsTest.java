/*
 * Checks the home report and the analytics screen, counting the server's request log to prove
 * which report each action fetched. The home test steps through days with the arrows, the date
 * picker and "Сегодня". It then follows the outgoings tile with the chosen day and waits for the
 * per-minute refresh. The analytics test moves the range by presets and two date pickers, then
 * checks the comparison text, the shared CSV and the drawn chart.
 */
package ru.jalneza.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.jalneza.remote.RestaurantUi.*;
import static ru.jalneza.remote.Screens.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInServer;

/** Part 1, the home report and analytics. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantReportsTest {
    /**
     * Taken once when the class loads; every expected date is computed from it.
     */
    static final LocalDate TODAY = LocalDate.now();

    /** Sets the day in the newest date picker and confirms it. */
    static void pick(LocalDate day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, hence the minus one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static boolean asked(StandInServer server, int from, String target) {
        // Only requests logged from index from onward count, and each is URI-decoded first so
        // targets can be written with plain characters.
        return server.requests().subList(from, server.requests().size()).stream().anyMatch(r -> Uri.decode(r).contains(target));
    }

    /**
     * The header of the day's revenue block, with the day as dd.MM.yyyy.
     */
    static String revenue(LocalDate day) { return "ВЫРУЧКА  /  " + day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")); }

    @Test public void homeMovesByDayPickerAndTodayLinksOutgoingsTilesAndRefreshesEachMinute() throws Exception {
        StandInServer server = StandIn.server();
        View screen = open("anna", "2468", "home");
        loaded(screen, revenue(TODAY));
        // On today the "Сегодня" shortcut is hidden.
        assertTrue(text(screen).contains("Популярные блюда") && find(screen, "Сегодня") == null);
        tap(screen, "‹");
        loaded(screen, revenue(TODAY.minusDays(1)));
        // The date label uses the full Russian month name; tapping it opens the picker that pick
        // then fills.
        click(screen, TODAY.minusDays(1).format(DateTimeFormatter.ofPattern("d MMMM yyyy", new Locale("ru"))));
        LocalDate picked = TODAY.minusDays(5);
        pick(picked);
        loaded(screen, revenue(picked));

        // Counted before the tile so that asked sees only what the tile triggered: the outgoings
        // request must carry the picked day.
        int before = server.requests().size();
        click(screen, "Открыть расходы и закупки");
        await(() -> text(screen).contains("Расходы и закупки") && asked(server, before, "/admin/api/outgoings?date=" + picked));
        click(screen, "Главная");
        // Returning home keeps the picked day rather than jumping back to today.
        loaded(screen, revenue(picked));
        tap(screen, "›");
        loaded(screen, revenue(picked.plusDays(1)));
        click(screen, "Сегодня");
        loaded(screen, revenue(TODAY));
        assertNull(find(screen, "Сегодня"));

        int minute = server.requests().size();
        // Moving the main looper on by 61 seconds lets the one-minute refresh fire, and the new
        // report request must be for today.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> asked(server, minute, "/admin/api/report?date=" + TODAY));

        assertTrue(texts(screen).containsAll(List.of("Операции", "Заявки", "Аналитика")));
        click(screen, "Склад, Остатки и движение");
        loaded(screen, "Запасы под контролем.");
    }

    /**
     * Native graphics mode makes the chart actually draw pixels into the bitmap checked at the
     * end.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void analyticsRangeFromPickersAndPresetsWithComparisonAndCsv() throws Exception {
        StandInServer server = StandIn.server();
        NativeCrmActivity activity = Screens.crm("anna", "2468", "analytics");
        View screen = activity.getWindow().getDecorView();
        // The default range is the last seven days, today minus 6 to today, compared with today
        // minus 13 to minus 7.
        loaded(screen, TODAY.minusDays(6) + " — " + TODAY + " · сравнение с " + TODAY.minusDays(13) + " — " + TODAY.minusDays(7));
        // Revenue carries an up, down or flat arrow, followed by the receipt count and the result
        // after costs.
        assertTrue(text(screen), text(screen).matches("(?s).*К прошлому периоду\nВыручка: [↑↓→].*· чеки: .*\nПосле затрат: .*"));
        click(screen, "День");
        // A one-day range is compared with the day before.
        loaded(screen, TODAY + " — " + TODAY + " · сравнение с " + TODAY.minusDays(1));
        click(screen, "Месяц");
        // The month preset spans 30 days, today minus 29 to today.
        loaded(screen, TODAY.minusDays(29) + " — " + TODAY);
        // Range ends are shown as ISO dates; tapping the start opens its picker.
        click(screen, TODAY.minusDays(29).toString());
        pick(TODAY.minusDays(10));
        click(screen, TODAY.toString());
        // Counted after the start pick, so only the request for the complete range is looked for.
        int before = server.requests().size();
        pick(TODAY.minusDays(3));
        await(() -> asked(server, before, "/admin/api/report?view=analytics&from=" + TODAY.minusDays(10) + "&to=" + TODAY.minusDays(3)));
        loaded(screen, TODAY.minusDays(10) + " — " + TODAY.minusDays(3) + " · сравнение");

        click(screen, "Поделиться отчётом CSV");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ONIX · отчёт " + TODAY.minusDays(10) + " — " + TODAY.minusDays(3), share.getStringExtra(Intent.EXTRA_SUBJECT));
        String[] csv = share.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        // One header plus one row per day: today minus 10 through minus 3 is 8 days, so 9 lines.
        assertEquals(9, csv.length);
        assertEquals("Дата;Выручка;После учтённых затрат;Чеки", csv[0]);
        // The last row is the range's last day; revenue and after-costs have decimals, after-costs
        // may be negative, and receipts are whole.
        assertTrue(csv[8], csv[8].matches(TODAY.minusDays(3) + ";\\d+\\.\\d+;-?\\d+\\.\\d+;\\d+"));

        // A range whose previous period predates the CRM's receipts has no previous_revenue; revenue is still drawn.
        click(screen, TODAY.minusDays(10).toString());
        pick(TODAY.minusDays(75));
        loaded(screen, TODAY.minusDays(75) + " — " + TODAY.minusDays(3) + " · сравнение");
        View chart = find(screen, "График выручки");
        Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        // At least one pixel anywhere in the chart must have the revenue line's colour.
        assertTrue("the revenue line is drawn", Arrays.stream(pixels).anyMatch(pixel -> pixel == 0xFF168CFF));
    }
}
