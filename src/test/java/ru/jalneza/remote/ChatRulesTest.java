/*
 * Robolectric tests for the chat client code, run against a local responder whose answers each
 * test scripts. scripted() starts the server once, swaps in the test's reply function, clears the
 * request log and makes a fresh profile pointing at the server active before building a RemoteApi.
 * Requests run on one worker thread and post results to the main looper, so every test calls
 * settle() to drain both before asserting. The log holds "path body" for each request in arrival
 * order, and tests compare it exactly.
 */
package ru.jalneza.remote;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the chat workspace: catalog dispatch, the list controller, ordering, message delivery. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
    /**
     * Static, so the server is started only while this is still null and is reused by later calls.
     */
    private static String scripted;
    /**
     * Volatile because the test thread replaces it while the server thread reads it for each
     * request.
     */
    private static volatile BiFunction<String, String, String> reply;
    /**
     * A copy-on-write list, since the server thread appends while the test thread clears and reads
     * it.
     */
    private static final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * One thread runs submitted tasks in order, which keeps the request log in fetch order and
     * lets settle() wait on a single empty task.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * A throwaway HTTPS responder for answers the stand-in's data never gives: each request's path
     * and body go to answer, which returns "status body", or null to drop the connection.
     */
    private RemoteApi scripted(BiFunction<String, String, String> answer) throws Exception {
        reply = answer;
        if (scripted == null) {
            scripted = StandIn.localServer(exchange -> {
                // Strips the "/mobile/" prefix, e.g. "/mobile/api/threads" becomes "api/threads".
                String path = exchange.getRequestURI().getPath().substring("/mobile/".length());
                String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
                sent.add(path + " " + body);
                String text = reply.apply(path, body);
                // Throwing here means no status line is ever sent, so the client sees the request
                // fail after its body was read.
                if (text == null) throw new IOException("connection dropped after the body was read");
                // Answers take the form "NNN body": "503 {...}" gives status 503 and the body from
                // index 4, past the space.
                byte[] bytes = text.substring(4).getBytes(UTF_8);
                exchange.sendResponseHeaders(Integer.parseInt(text.substring(0, 3)), bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
        }
        // Cleared on every call so only the current test's requests are compared.
        sent.clear();
        Context context = RuntimeEnvironment.getApplication();
        // The new profile is made active before the RemoteApi below is built from the same
        // context.
        RemoteProfiles.setActive(context, RemoteProfiles.add(context, "Скрипт", "Локально", scripted).id);
        return new RemoteApi(context);
    }

    /** Waits for the worker's requests, then runs what they posted to the main thread. */
    private void settle() throws Exception {
        // With one worker thread, finishing this empty task means every earlier request task has
        // finished too.
        worker.submit(() -> { }).get();
        // Runs the callbacks the finished tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void catalogDispatchesPerFilter() throws Exception {
        // Any body naming the chatgpt provider gets a 503 with an error text; all others get a
        // codex answer.
        RemoteApi api = scripted((path, body) -> body.contains("\"chatgpt\"") ? "503 {\"error\":\"GPT спит\"}" : "200 {\"provider\":\"codex\"}");
        ChatCatalogClient client = new ChatCatalogClient(worker, new Handler(Looper.getMainLooper()));
        List<String> results = new ArrayList<>();
        ChatCatalogClient.Listener listener = new ChatCatalogClient.Listener() {
            @Override public void onResult(String provider, JSONObject response) { results.add(provider + " ok"); }
            @Override public void onError(String provider, String message) { results.add(provider + " " + message); }
        };
        // Traced against the expected log: this call sends both providers; a cursor or
        // archived=true sends only codex; the chatgpt filter sends chatgpt with archived false and
        // no cursor.
        client.fetch(api, "all", "", false, listener);
        client.fetch(api, "all", "c9", false, listener);
        client.fetch(api, "all", "", true, listener);
        client.fetch(api, "chatgpt", "c9", true, listener);
        client.fetch(api, "codex", "c9", true, listener);
        // The unknown filter fails at once and sends nothing, which is why the log holds six
        // entries.
        assertThrows(IllegalArgumentException.class, () -> client.fetch(api, "gpt", "", false, listener));
        settle();
        assertEquals(Arrays.asList(
                "api/threads {\"provider\":\"codex\",\"archived\":false}",
                "api/threads {\"provider\":\"chatgpt\",\"archived\":false}",
                "api/threads {\"provider\":\"codex\",\"archived\":false,\"cursor\":\"c9\"}",
                "api/threads {\"provider\":\"codex\",\"archived\":true}",
                "api/threads {\"provider\":\"chatgpt\",\"archived\":false}",
                "api/threads {\"provider\":\"codex\",\"archived\":true,\"cursor\":\"c9\"}"), sent);
        // The 503's error text reaches onError unchanged, paired with the provider name.
        assertEquals(Arrays.asList("codex ok", "chatgpt GPT спит", "codex ok", "codex ok", "chatgpt GPT спит", "codex ok"), results);
    }

    @Test public void listControllerKeepsWellFormedRowsAndCurrentAnswers() throws Exception {
        String uuid = "c455feeb-4156-4788-8e21-57ce3476bf7f";
        String upper = "AA61DD91-948D-4A53-8E21-0ED7E9E3A800";
        String gpt = "gpt:" + "ab".repeat(32);
        // Rows: uuid with a seconds timestamp, upper with a milliseconds one, uuid with its
        // version digit changed to 9, "123", a gpt id, and a row naming the chatgpt provider.
        String[] codex = {"{\"provider\":\"codex\",\"nextCursor\":\"null\",\"threads\":["
                + "{\"id\":\"" + uuid + "\",\"updatedAt\":1700000000},{\"id\":\"" + upper + "\",\"updatedAt\":1700000500000},"
                + "{\"id\":\"c455feeb-4156-9788-8e21-57ce3476bf7f\"},{\"id\":\"123\"},{\"id\":\"" + gpt + "\"},"
                + "{\"id\":\"d25ddb58-28a3-4f8f-9125-86312d7564a5\",\"provider\":\"chatgpt\"}]}"};
        // This body names codex although it answers the chatgpt request, so it counts as a GPT
        // error.
        String[] chatgpt = {"{\"provider\":\"codex\",\"threads\":[]}"};
        RemoteApi api = scripted((path, body) -> "200 " + (body.contains("\"codex\"") ? codex[0] : chatgpt[0]));
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout list = new LinearLayout(context);
        TextView summary = new TextView(context), codexBadge = new TextView(context), gptBadge = new TextView(context);
        // Loads passing a generation other than this current value are shown as still loading, as
        // the checks after generation.set(2) show.
        AtomicLong generation = new AtomicLong(1);
        ChatHubListController controller = new ChatHubListController(context, new ChatCatalogClient(worker, new Handler(Looper.getMainLooper())),
                list, summary, codexBadge, gptBadge, new EditText(context), new Button(context), generation::get, () -> "",
                new ChatHubListController.Listener() {
                    @Override public void open(String threadId, String title) { }
                    @Override public void more(String cursor) { }
                    @Override public void loading(boolean active) { }
                });
        controller.load(api, "all", "", false, 1, false);
        settle();
        // Wrong format, another provider's row and a body naming another provider are all left out;
        // the cursor "null" shows no more button; Codex rows come newest first.
        assertEquals(Arrays.asList("", upper, uuid), tags(list));
        // Only uuid and upper survive, so the Codex count is 2.
        assertEquals("CODEX  2", codexBadge.getText().toString());
        assertEquals("GPT  ОШИБКА", gptBadge.getText().toString());
        assertEquals("Диалоги  2  ·  GPT недоступен", summary.getText().toString());
        assertFalse(Screens.texts(list).contains("Показать ещё диалоги Codex"));

        // nextCursor is now a real cursor, so the more button must appear after the next load.
        codex[0] = "{\"provider\":\"codex\",\"nextCursor\":\"c1\",\"threads\":[{\"id\":\"" + uuid + "\"}]}";
        chatgpt[0] = "{\"provider\":\"chatgpt\",\"providers\":{\"chatgpt\":{\"state\":\"stale\"}},\"threads\":["
                + "{\"id\":\"" + gpt + "\",\"workspace\":\"ChatGPT\"},{\"id\":\"gpt:abc\"}]}";
        controller.load(api, "all", "", false, 1, false);
        // Started before the first load's answers are shown, making those answers outdated.
        controller.load(api, "codex", "", false, 1, false);
        settle();
        // The first load's ChatGPT answer came after the second load and is dropped.
        assertEquals("GPT  0", gptBadge.getText().toString());
        assertTrue(Screens.texts(list).contains("Показать ещё диалоги Codex"));

        generation.set(2);
        // Passes generation 1 while the current one is now 2, so no rows are counted.
        controller.load(api, "all", "", false, 1, false);
        settle();
        assertEquals("CODEX  …", codexBadge.getText().toString());
        assertEquals("Диалоги  0  ·  Загрузка продолжается", summary.getText().toString());

        // Only the first four children are checked: the codex row, then the chatgpt row marked
        // with the workspace.
        controller.load(api, "all", "", false, 2, false);
        settle();
        assertEquals(Arrays.asList("", uuid, "", gpt), tags(list).subList(0, 4));
        // The provider state "stale" shows as the cache badge and the saved-list summary.
        assertEquals("GPT  КЭШ", gptBadge.getText().toString());
        assertEquals("Диалоги  2  ·  ChatGPT: сохранённый список (не проверен сейчас)", summary.getText().toString());
    }

    private static List<String> tags(LinearLayout list) {
        List<String> tags = new ArrayList<>();
        // Untagged children become "" so they compare equal to the empty entries in expected
        // lists.
        for (int i = 0; i < list.getChildCount(); i++) tags.add(String.valueOf(list.getChildAt(i).getTag() == null ? "" : list.getChildAt(i).getTag()));
        return tags;
    }

    @Test public void orderPolicy() {
        assertTrue(ChatOrderPolicy.chatgptFirst("gpt:1"));
        assertFalse(ChatOrderPolicy.chatgptFirst(null));
        assertFalse(ChatOrderPolicy.chatgptFirst("c455feeb"));
        // Seconds are scaled to milliseconds: 1_700_000_000 gives 1_700_000_000_000, while a value
        // already in milliseconds stays as it is.
        assertEquals(1_700_000_000_000d, ChatOrderPolicy.comparableTime(1_700_000_000), 0);
        assertEquals(1_700_000_000_000d, ChatOrderPolicy.comparableTime(1_700_000_000_000d), 0);
        assertEquals(0, ChatOrderPolicy.comparableTime(Double.NaN), 0);
        assertEquals(0, ChatOrderPolicy.comparableTime(-5), 0);
        double[] times = {0, 1_600_000_000, 1_700_000_000_000d, Double.POSITIVE_INFINITY, 1_650_000_000_000d, 0};
        List<Integer> rows = Arrays.asList(0, 1, 2, 3, 4, 5);
        // Traced: rows 2, 4 and 1 compare as 1.7e12, 1.65e12 and 1.6e12 ms; the zero rows and the
        // infinite row 3 follow in input order.
        assertEquals(Arrays.asList(2, 4, 1, 0, 3, 5), ChatOrderPolicy.recentFirst(rows, row -> times[row]));
    }

    @Test public void messageDeliveryIsLoggedAndUncertaintyKept() throws Exception {
        String[] next = new String[1];
        RemoteApi api = scripted((path, body) -> next[0]);
        // Only the held answer is sent with urgent=true; the log records the third answer, status
        // "lost", as received.
        for (String answer : new String[]{"200 {\"status\":\"held_review\"}", "200 {\"queued\":true}", "200 {\"status\":\"lost\"}"}) {
            next[0] = answer;
            api.post("api/message", new JSONObject().put("urgent", answer.contains("held")));
        }
        String log = OnixDiagnosticLog.read(RuntimeEnvironment.getApplication());
        assertTrue(log, log.contains("| DELIVERY | held_review | urgent=true\n") && log.contains("| DELIVERY | queued | urgent=false\n")
                && log.contains("| DELIVERY | received | urgent=false\n"));
        next[0] = "200 неполный";
        // A 200 with a non-JSON body is uncertain for api/message but not for api/threads.
        assertUncertain(true, "ONIX вернул неполный ответ. Проверьте соединение.", () -> api.post("api/message", new JSONObject()));
        assertUncertain(false, "ONIX вернул неполный ответ. Проверьте соединение.", () -> api.post("api/threads", new JSONObject()));
        next[0] = "409 {\"error\":\"Повтор задержан\",\"uncertain\":true}";
        // A 409 flagged uncertain keeps the server's own error text.
        assertUncertain(true, "Повтор задержан", () -> api.post("api/message", new JSONObject()));
        next[0] = null;
        assertUncertain(true, "Подтверждение отправки потеряно. Проверьте диалог Codex перед повтором.", () -> api.post("api/message", new JSONObject()));
        // Seven requests: three logged deliveries and four failures, the dropped one included
        // since its body was read first.
        assertEquals(7, sent.size());
    }

    private static void assertUncertain(boolean uncertain, String message, org.junit.function.ThrowingRunnable call) {
        // assertThrows returns the thrown exception, so its message and flag can be checked.
        RemoteApi.RemoteException failure = assertThrows(RemoteApi.RemoteException.class, call);
        assertEquals(message, failure.getMessage());
        assertEquals(uncertain, failure.uncertain);
    }
}
