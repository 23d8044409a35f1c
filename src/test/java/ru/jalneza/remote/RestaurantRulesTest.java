/*
 * Checks the rules the restaurant screens rely on: section access per profile, the per-account
 * screen cache, reuse of a form's request key, number and money formats, and waste conversion. To
 * observe caching and ordering, the app is pointed at a relay in front of the test server. The
 * relay keeps every crm-proxy POST body and can hold back one matching answer until the test lets
 * it go. hold, awaitHeld and release are called in that order around the request they target, and
 * crm opens a section through the relay.
 */
package ru.jalneza.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.jalneza.remote.RestaurantUi.*;
import static ru.jalneza.remote.Screens.*;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** Part 1, the rules the jobs rest on: section access, the screen cache, Form's request key, formats, waste. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantRulesTest {
    /**
     * The warehouse list request a hold waits for; it is matched against the decoded query of the
     * relayed call.
     */
    static final String LIST = "/admin/api/warehouse?category=%D0%92%D1%81%D0%B5&q=&page=1";
    /** Every api/crm-proxy POST body that went through the relay. */
    static final List<JSONObject> posts = new CopyOnWriteArrayList<>();
    /**
     * The handler clears this on its first match, so a hold applies to a single request.
     */
    private static volatile String held;
    /**
     * Both latches start at zero, so nothing blocks before the first hold.
     */
    private static volatile CountDownLatch holding = new CountDownLatch(0), release = new CountDownLatch(0);
    /**
     * Base URL of the relay, built once and reused by every test in the class.
     */
    private static String relay;

    /** A relay in front of the stand-in (which keeps no request bodies): keeps CRM POST bodies, can hold one GET answer. */
    static synchronized String relay() throws Exception {
        if (relay != null) return relay;
        String upstream = StandIn.server().baseUrl();
        return relay = StandIn.localServer(exchange -> {
            // The app reaches the relay under "/mobile/"; that prefix is removed and the rest,
            // with its raw query, goes to the upstream base URL.
            String path = exchange.getRequestURI().getRawPath().substring("/mobile/".length()), query = exchange.getRequestURI().getRawQuery();
            HttpURLConnection to = (HttpURLConnection) new URL(upstream + path + (query == null ? "" : "?" + query)).openConnection();
            to.setRequestMethod(exchange.getRequestMethod());
            // Passing the Cookie header on keeps the login session working through the relay.
            if (exchange.getRequestHeaders().getFirst("Cookie") != null) to.setRequestProperty("Cookie", exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) {
                to.setDoOutput(true);
                to.getOutputStream().write(body);
                // crm-proxy bodies are kept when they parse as JSON; any other body is forwarded
                // without being kept.
                try { if (path.equals("api/crm-proxy")) posts.add(new JSONObject(new String(body, StandardCharsets.UTF_8))); } catch (Exception ignored) { }
            }
            int status = to.getResponseCode();
            // HttpURLConnection throws from getInputStream on error statuses, so their body is
            // read from the error stream.
            byte[] answer = (status >= 400 ? to.getErrorStream() : to.getInputStream()).readAllBytes();
            if (to.getHeaderField("Set-Cookie") != null) exchange.getResponseHeaders().add("Set-Cookie", to.getHeaderField("Set-Cookie"));
            String hold = held;
            // The upstream answer is already read, so a hold delays only its delivery: holding
            // tells the test the request arrived, and the app gets the answer after release or 15
            // seconds.
            if (hold != null && query != null && URLDecoder.decode(query, StandardCharsets.UTF_8).contains(hold)) {
                held = null;
                holding.countDown();
                try { release.await(15, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
    }

    /** The next GET of the target is answered by the stand-in at once, but reaches the app only on release(). */
    static void hold(String target) {
        // Fresh latches are made before held is set, so a handler that sees the target always
        // counts down and waits on this hold's latches, not earlier ones.
        holding = new CountDownLatch(1);
        release = new CountDownLatch(1);
        held = target;
    }

    /**
     * Fails with a message if no held request reaches the relay within 15 seconds.
     */
    static void awaitHeld() throws Exception { assertTrue("Запрос не дошёл до реле", holding.await(15, TimeUnit.SECONDS)); }

    static void release() { release.countDown(); }

    /** Screens.crm through the relay. */
    static View crm(String login, String pin, String section) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String base = relay();
        // Reuses the profile already pointing at the relay, or adds one, and makes it active so
        // the app talks through the relay.
        RemoteProfiles.Profile profile = RemoteProfiles.list(context).stream().filter(p -> p.baseUrl.equals(base)).findFirst().orElse(null);
        RemoteProfiles.setActive(context, profile != null ? profile.id : RemoteProfiles.add(context, "Реле", "Локально", base).id);
        RemoteApi api = new RemoteApi(context);
        // The login provides the account JSON the activity receives as an extra.
        api.login(login, pin);
        Intent intent = new Intent(context, NativeCrmActivity.class)
                .putExtra("account", api.me().getJSONObject("account").toString()).putExtra("section", section);
        return Robolectric.buildActivity(NativeCrmActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    /**
     * Shown while a cached copy is on screen and a fresh load is still running.
     */
    static boolean fromCache(View screen) { return text(screen).contains("Сохранённые данные · проверяем актуальность…"); }

    /**
     * Opens the receipt dialog from the item's row and fills its quantity; saving is left to the
     * caller.
     */
    static void receive(View screen, String item, String quantity) {
        click(row(screen, item), "Поступление");
        set(dialog(), "Количество", quantity);
    }

    @Test public void sectionsFollowTheCapabilitiesAndDeniedOnesLoadNothing() throws Exception {
        StandInServer server = StandIn.server();
        for (String section : new String[] {"home", "operations", "customers", "reports"}) {
            int before = server.requests().size();
            View screen = open("sklad", "8080", section);
            RestaurantUi.idle();
            assertTrue(section, text(screen).contains("У этого профиля нет доступа к разделу."));
            // The short wait gives any stray load time to reach the server before the log is
            // checked.
            Thread.sleep(200);
            assertFalse(section, server.requests().subList(before, server.requests().size()).stream().anyMatch(r -> r.contains("crm-proxy")));
        }
        View screen = open("sklad", "8080", "warehouse");
        assertTrue(texts(screen).containsAll(List.of("График", "Склад", "Ещё")));
        for (String hidden : new String[] {"Главная", "Аналитика", "Расходы", "Заявки", "Операции", "Клиенты", "Telegram", "Лояльность"})
            assertFalse(hidden, texts(screen).contains(hidden));
        click(screen, "Меню ONIX");
        List<String> menu = texts(dialog());
        // The menu counts 2 sections and does not include the home section.
        assertTrue(menu.toString(), menu.containsAll(List.of("2", "РАЗДЕЛОВ", "Склад", "График")) && !menu.contains("Главная"));
        click(dialog(), "График");
        loaded(screen, "Итого за месяц");
    }

    @Test public void savedScreensAreKeptPerAccount() throws Exception {
        // kitchen gets its own saved copy of the list before anna changes the stock.
        View kitchen = crm("kitchen", "1357", "warehouse");
        loaded(kitchen, "Сливки 33%");
        double cream = stock(kitchen, "Сливки 33%");
        View anna = crm("anna", "2468", "warehouse");
        loaded(anna, "Сливки 33%");
        receive(anna, "Сливки 33%", "1");
        save(anna, dialog());
        assertEquals(cream + 1, stock(anna, "Сливки 33%"), 1e-9);

        // Holding the list request keeps the reopened screen on its cache long enough to read it.
        hold(LIST);
        View again = crm("kitchen", "1357", "warehouse");
        awaitHeld();
        assertTrue(fromCache(again));
        assertEquals("Кухня видит свою сохранённую копию", cream, stock(again, "Сливки 33%"), 1e-9);
        release();
        loaded(again, "Сливки 33%");
        // After release, the fresh list shows the stock that includes anna's receipt.
        assertEquals(cream + 1, stock(again, "Сливки 33%"), 1e-9);
    }

    @Test public void aLoadStartedBeforeAWriteIsNotSavedAfterIt() throws Exception {
        View screen = crm("anna", "2468", "warehouse");
        loaded(screen, "Сливки 33%");
        double cream = stock(screen, "Сливки 33%");
        // This refresh starts before the write, so its answer carries the stock from before the
        // receipt.
        hold(LIST);
        click(screen, "Обновить");
        awaitHeld();
        receive(screen, "Сливки 33%", "1");
        save(screen, dialog());
        assertEquals(cream + 1, stock(screen, "Сливки 33%"), 1e-9);
        release();
        // Waits up to 15 seconds for the released answer to queue work on the main looper, then
        // runs it.
        for (long end = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) Thread.sleep(10);
        RestaurantUi.idle();
        assertEquals("Старый ответ не рисуется поверх нового", cream + 1, stock(screen, "Сливки 33%"), 1e-9);

        hold(LIST);
        View reopened = crm("anna", "2468", "warehouse");
        awaitHeld();
        assertTrue(fromCache(reopened));
        // The stale answer was not stored either: the cache still holds the value from after the
        // write.
        assertEquals("Старый ответ не сохранён", cream + 1, stock(reopened, "Сливки 33%"), 1e-9);
        release();
    }

    @Test public void formKeepsItsRequestKeyForARetryAndTakesANewOneForChangedData() throws Exception {
        View screen = crm("kitchen", "1357", "warehouse");
        loaded(screen, "Сыр пармезан");
        double cheese = stock(screen, "Сыр пармезан");
        // Quantity 0 passes the form, but the server refuses it, which puts the form into retry
        // mode.
        receive(screen, "Сыр пармезан", "0");
        View form = dialog();
        int first = posts.size();
        click(form, "Сохранить");
        await(() -> find(form, "Повторить сохранение") != null);
        assertTrue(text(form), text(form).contains("Количество должно быть больше нуля."));
        click(form, "Повторить сохранение");
        // The wait also needs the retry button enabled again before the data is changed.
        await(() -> posts.size() == first + 2 && find(form, "Повторить сохранение").isEnabled());
        set(form, "Количество", "0,5");
        click(form, "Повторить сохранение");
        await(() -> dialog() != form && text(screen).contains("Обновлено из CRM"));
        assertEquals(cheese + 0.5, stock(screen, "Сыр пармезан"), 1e-9);

        JSONObject refused = posts.get(first).getJSONObject("payload"), changed = posts.get(first + 2).getJSONObject("payload");
        // The refused attempt and its unchanged retry send the same payload, request key included.
        assertEquals(refused.toString(), posts.get(first + 1).getJSONObject("payload").toString());
        assertEquals(36, refused.getString("request_key").length());
        // Changed data is sent with a new key, and the quantity "0,5" is sent as "0.5".
        assertNotEquals(refused.getString("request_key"), changed.getString("request_key"));
        assertEquals("0.5", changed.getString("quantity"));
    }

    @Test public void numbersAndMoneyAsShown() throws Exception {
        View screen = open("kitchen", "1357", "warehouse");
        loaded(screen, "Говядина вырезка");
        // Stock amounts drop trailing zeros; negative and zero amounts are shown as they are.
        assertTrue(text(row(screen, "Говядина вырезка")).contains("\n12.5 кг\nЕсть в наличии\nМинимум 5 кг"));
        assertTrue(text(row(screen, "Лук репчатый")).contains("\n-2 кг\n") && text(row(screen, "Картофель")).contains("\n0 кг\n"));
        String value = texts(screen).get(texts(screen).indexOf("Стоимость склада") + 1);
        // Money is grouped by three with a non-breaking space and written with a comma and two
        // decimals before ₽.
        assertTrue(value, value.matches("\\d{1,3}(\u00a0\\d{3})+,\\d{2} ₽"));
        click(screen, "Операции");
        loaded(screen, "Фарш говяжий");
        tap(screen, "Продукты");
        loaded(screen, "Паста карбонара");
        assertTrue(text(row(screen, "Паста карбонара")).contains("Блюда · 520,00 ₽ · себестоимость 170,50 ₽"));
    }

    @Test public void wastePercentAndGramsConvertThroughTheBatchInGrams() {
        // The activity is only built, not set up; its waste helpers work on the views passed in.
        NativeCrmActivity activity = Robolectric.buildActivity(NativeCrmActivity.class).get();
        Context context = RuntimeEnvironment.getApplication();
        Spinner unit = new Spinner(context);
        unit.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, new String[] {"г", "кг", "шт"}));
        EditText base = new EditText(context), percent = new EditText(context), grams = new EditText(context);
        boolean[] busy = new boolean[1];
        unit.setSelection(1);
        // With kilograms selected, a base of 1.5 is 1500 g.
        base.setText("1,5");
        percent.setText("40");
        // The expected numbers fit waste = base·p/(100−p): 1500·40/60 = 1000 g.
        activity.updateWasteGrams(busy, unit, base, percent, grams);
        assertEquals("1.5 кг с отходом 40% — это 1000 г отхода", "1000", grams.getText().toString());
        grams.setText("500");
        // The reverse fits p = waste/(base+waste)·100: 500/(1500+500)·100 = 25.
        activity.updateWastePercent(busy, unit, base, grams, percent);
        assertEquals("25", percent.getText().toString());
        percent.setText("100");
        // Under that relation 100% has no finite amount, so the grams field keeps 500.
        activity.updateWasteGrams(busy, unit, base, percent, grams);
        assertEquals("Отход 100% не пересчитывается", "500", grams.getText().toString());

        // Index 2 is pieces, for which the grams field is disabled.
        unit.setSelection(2);
        percent.setText("10");
        activity.updateWasteGrams(busy, unit, base, percent, grams);
        assertFalse("Для штук граммы не вводятся", grams.isEnabled());
    }
}
