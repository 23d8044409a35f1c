package ru.jalneza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's sign-in, session check, profiles and log-out against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Fills the fields found by their hints and taps the button without waiting, so each caller
     * awaits the outcome it expects.
     */
    private static MainActivity signIn(String login, String pin) throws Exception {
        StandIn.useServer();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View screen = activity.getWindow().getDecorView();
        Screens.field(screen, "Логин").setText(login);
        Screens.field(screen, "PIN").setText(pin);
        Screens.click(screen, "Войти");
        return activity;
    }

    @Test public void codexAccountOpensTheChatWorkspace() throws Exception {
        MainActivity activity = signIn("anna", "2468");
        Screens.await(() -> Screens.text(activity.getWindow().getDecorView()).contains("Пространство диалогов"));
        // This account stays in MainActivity's chat workspace, so no other activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void wrongPinShowsTheServersErrorAndAnEmptyPinSendsNothing() throws Exception {
        View screen = signIn("anna", "0000").getWindow().getDecorView();
        Screens.await(() -> Screens.text(screen).contains("Неверный логин или PIN"));
        // The pairing count is taken after the server's refusal, so an unchanged count proves the
        // empty PIN was stopped before any request.
        long pairs = StandIn.count("POST api/pair");
        Screens.field(screen, "PIN").setText("");
        Screens.click(screen, "Войти");
        // No await: the empty-PIN message must already show once click has idled the main looper.
        assertTrue(Screens.text(screen).contains("Введите логин и PIN"));
        assertEquals(pairs, StandIn.count("POST api/pair"));
    }

    @Test public void aRefusedStoredSessionShowsSignIn() throws Exception {
        // A stale cookie in the active profile's preferences makes MainActivity check the session
        // on start; the refusal shows sign-in and clears the cookie.
        RemoteProfiles.activePreferences(StandIn.useServer()).edit().putString("cookie", "onix_remote=stale").apply();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Screens.await(() -> Screens.text(activity.getWindow().getDecorView()).contains("Войдите снова"));
        assertNull(new RemoteApi(activity).cookieHeader());
    }

    @Test public void profileFormRefusesHttpAndMakesAGoodProfileActive() throws Exception {
        StandIn.useServer();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Screens.click(activity.getWindow().getDecorView(), "Профиль: Стенд");
        Screens.click(Screens.dialog(), "Добавить");
        View form = Screens.dialog();
        Screens.field(form, "Название профиля").setText("Дача");
        Screens.field(form, "HTTPS-адрес пульта").setText("http://pult.example/mobile/");
        Screens.click(form, "Сделать активным");
        Screens.click(form, "Сохранить");
        assertTrue(Screens.text(Screens.dialog()).contains("Введите HTTPS-адрес пульта без логина"));
        // After the plain-HTTP address is refused, the HTTPS one is saved and becomes active,
        // ending in "/codex-remote/".
        Screens.field(form, "HTTPS-адрес пульта").setText("https://pult.example");
        Screens.click(form, "Сохранить");
        assertEquals("https://pult.example/codex-remote/", RemoteProfiles.active(activity).baseUrl);
        assertTrue(Screens.text(activity.getWindow().getDecorView()).contains("Профиль: Дача"));
    }

    @Test public void restaurantOnlyAccountLandsInTheRestaurantAndLogsOutFromIt() throws Exception {
        MainActivity activity = signIn("kitchen", "1357");
        Intent[] started = new Intent[1];
        // getNextStartedActivity hands each started intent out once, so the loop keeps it in the
        // array as it arrives.
        Screens.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(NativeCrmActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("home", started[0].getStringExtra("section"));
        assertEquals("kitchen", new JSONObject(started[0].getStringExtra("account")).getString("username"));
        long revoked = StandIn.count("POST api/unpair");
        // The logout extra on a new intent makes the activity revoke the session; the await
        // watches for the extra unpair request.
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("logout_from_restaurant", true));
        Screens.await(() -> StandIn.count("POST api/unpair") > revoked);
        assertNull(new RemoteApi(activity).cookieHeader());
        assertTrue(Screens.text(activity.getWindow().getDecorView()).contains("Войти"));
    }
}
