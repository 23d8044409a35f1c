/*
 * Exercises NativeCrmActivity's navigation by clicking views found by their text and by
 * dispatching raw MotionEvents. The StandIn server records requests, so a refresh can be checked
 * by what was sent. swipe() opens the side menu without its button. The tests check outcomes
 * through Robolectric's shadows: the next started activity's class and extras, whether the
 * activity is finishing, and whether its task was moved back.
 */
package ru.jalneza.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.jalneza.remote.RestaurantUi.*;
import static ru.jalneza.remote.Screens.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.StandInServer;

/** Part 1, navigation: side menu (button, swipe), tabs, refresh, app switcher, update banner, log-out, back. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantNavigationTest {
    /** A rightward thumb swipe starting over the given view. */
    static void swipe(NativeCrmActivity activity, View over) {
        int[] at = new int[2];
        over.getLocationOnScreen(at);
        // The gesture starts 80 px in from the view's left edge at its vertical centre, then moves
        // 60 px right and 4 px down.
        float x = at[0] + 80, y = at[1] + over.getHeight() / 2f;
        // Event times step by 30 ms from one uptime value, so the whole gesture lasts 60 ms.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, x + 60, y + 4, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x + 60, y + 4, 0));
        // Running the queued work makes the menu dialog exist before the caller looks for it.
        idle();
    }

    @Test public void menuButtonSwipeTabsAndRefreshSwitchAndReloadSections() throws Exception {
        NativeCrmActivity activity = Screens.crm("kitchen", "1357", "warehouse");
        View screen = activity.getWindow().getDecorView();
        loaded(screen, "Говядина вырезка");
        StandInServer server = StandIn.server();
        // The request count is taken before the click, so only requests made after the refresh are
        // searched.
        int before = server.requests().size();
        click(screen, "Обновить");
        // The reload goes through the CRM proxy, with /admin/api/warehouse? URL-encoded in the
        // target parameter.
        await(() -> server.requests().subList(before, server.requests().size()).stream()
                .anyMatch(request -> request.startsWith("GET api/crm-proxy?target=%2Fadmin%2Fapi%2Fwarehouse%3F")));
        click(screen, "Меню ONIX");
        // The menu shows its section count of 10, the section names and the log-out entry.
        assertTrue(text(dialog()), texts(dialog()).containsAll(List.of("10", "РАЗДЕЛОВ", "Главная", "Операции", "Лояльность", "Выйти из профиля")));
        click(dialog(), "Операции");
        // Picking a section closes the menu.
        assertNull(dialog());
        loaded(screen, "＋ Добавить ингредиент");
        // The swipe starts over a text on the operations screen, not at the screen edge.
        swipe(activity, find(screen, "Точность в каждой рецептуре."));
        assertNotNull("Свайп не открыл меню", dialog());
        click(dialog(), "График");
        loaded(screen, "Итого за месяц");
        click(screen, "Аналитика");
        loaded(screen, "К прошлому периоду");
        click(screen, "Ещё");
        View menu = dialog();
        assertNotNull(find(menu, "Выйти из профиля"));
        // Closing starts a slide. A touch on the panel at 40,40 during that slide must not stop
        // it, and 400 ms of looper time lets it finish.
        find(menu, "Закрыть меню").performClick();
        long now = SystemClock.uptimeMillis();
        first(menu, OnixNavigation.Panel.class).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull("a touch during the close slide does not stop it", dialog());
    }

    @Test public void switcherUpdateBannerAndLogOutHandOver() throws Exception {
        NativeCrmActivity activity = Screens.crm("anna", "2468", "home");
        View screen = activity.getWindow().getDecorView();
        click(screen, "Приложения");
        // The switcher marks the restaurant app as the current one.
        assertTrue(text(dialog()), text(dialog()).contains("ONIX Ресторан, текущее приложение"));
        click(dialog(), "Экран ПК");
        assertEquals(DesktopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The update banner appears once the offer has loaded. Tapping it hands over to
        // MainActivity with open_update_center and finishes this activity.
        await(() -> find(screen, "Доступно обновление 3.1.0") != null);
        click(screen, "Доступно обновление 3.1.0");
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("open_update_center", false) && activity.isFinishing());

        // A new activity is needed because the first one is finishing.
        NativeCrmActivity other = Screens.crm("anna", "2468", "home");
        click(other.getWindow().getDecorView(), "Меню ONIX");
        click(dialog(), "Выйти из профиля");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Выйти из профиля?", shadowOf(ask).getTitle().toString());
        // Until the log-out is confirmed, nothing is started and the activity stays open.
        assertTrue(shadowOf(other).getNextStartedActivity() == null && !other.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent logout = shadowOf(other).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), logout.getComponent().getClassName());
        // A confirmed log-out returns to MainActivity with logout_from_restaurant set.
        assertTrue(logout.getBooleanExtra("logout_from_restaurant", false) && other.isFinishing());
        NativeCrmActivity third = Screens.crm("anna", "2468", "home");
        click(third.getWindow().getDecorView(), "Приложения");
        // Switching to Codex finishes the restaurant activity.
        click(dialog(), "Codex");
        assertTrue(third.isFinishing());
    }

    @Test public void backGoesHomeThenLeavesTheTaskOrClosesForCodexUsers() throws Exception {
        NativeCrmActivity kitchen = Screens.crm("kitchen", "1357", "warehouse");
        // From another section, back first returns to the home section.
        kitchen.onBackPressed();
        loaded(kitchen.getWindow().getDecorView(), "Ресторан в одном взгляде.");
        kitchen.onBackPressed();
        // For this login, a second back moves the task to the background instead of finishing the
        // activity.
        assertTrue(shadowOf(kitchen).isTaskMovedToBack() && !kitchen.isFinishing());

        NativeCrmActivity anna = Screens.crm("anna", "2468", "warehouse");
        anna.onBackPressed();
        // For the second login, back from a section finishes the activity at once.
        assertTrue(anna.isFinishing());
    }
}
