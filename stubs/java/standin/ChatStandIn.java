// Stand-in for the app's server: the chat side (thread lists, state reads, message delivery, diagnostics).
package standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** Threads and messages of the stand-in PC's Codex and ChatGPT, from chat.json, plus what the phone sent. */
final class ChatStandIn {
    private static final class Thread {
        final String id, provider, title, workspace;
        final boolean archived, readOnly;
        final List<JSONObject> messages = new ArrayList<>();
        long updatedAt;
        int working;

        Thread(JSONObject data, long now) {
            id = data.optString("id");
            provider = data.optString("provider");
            title = data.optString("title");
            workspace = data.optString("workspace");
            archived = data.optBoolean("archived");
            readOnly = data.optBoolean("verificationRequired");
            updatedAt = now - data.optLong("updatedMinutesAgo") * 60_000L;
        }
    }

    private final Map<String, Thread> threads = new LinkedHashMap<>();
    private final List<JSONObject> deliveries = new ArrayList<>();
    private final ScheduledExecutorService pc = Executors.newSingleThreadScheduledExecutor(r -> {
        java.lang.Thread t = new java.lang.Thread(r, "standin-chat-pc");
        t.setDaemon(true);
        return t;
    });
    private final int pageSize;
    private final long replyDelayMs;
    private final boolean connected;
    private final String currentThread, reply, replyAttachments;
    private final JSONObject chatgpt;
    private long nextMessage = 1;
    private long historyReadAt = -1;

    ChatStandIn(JSONObject data) throws Exception {
        long now = System.currentTimeMillis();
        pageSize = data.getInt("pageSize");
        replyDelayMs = data.getLong("replyDelayMs");
        connected = data.getBoolean("connected");
        currentThread = data.getString("currentThread");
        reply = data.getString("reply");
        replyAttachments = data.getString("replyAttachments");
        chatgpt = data.getJSONObject("chatgpt");
        JSONArray list = data.getJSONArray("threads");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Thread thread = new Thread(item, now);
            JSONArray messages = item.getJSONArray("messages");
            for (int m = 0; m < messages.length(); m++) {
                JSONObject message = messages.getJSONObject(m);
                JSONArray files = message.optJSONArray("attachments");
                add(thread, message.getString("role"), message.getString("text"), files == null ? new JSONArray() : files);
            }
            threads.put(thread.id, thread);
        }
    }

    String firstThread() { return currentThread; }

    /** POST api/threads {provider, archived, cursor}. */
    synchronized JSONObject threads(JSONObject body) throws Exception {
        String provider = body.optString("provider", "");
        if (!provider.equals("codex") && !provider.equals("chatgpt")) throw new StandInServer.Fail(400, "Неизвестный источник чатов");
        boolean archived = body.optBoolean("archived") && provider.equals("codex");
        List<Thread> rows = new ArrayList<>();
        for (Thread t : threads.values()) if (t.provider.equals(provider) && t.archived == archived) rows.add(t);
        rows.sort(Comparator.comparingLong((Thread t) -> -t.updatedAt).thenComparing(t -> t.id));
        JSONObject answer = new JSONObject().put("provider", provider);
        int from = 0, to = rows.size();
        if (provider.equals("codex")) {
            String cursor = body.optString("cursor", "");
            if (!cursor.isEmpty()) {
                from = -1;
                for (int i = 0; i < rows.size() && from < 0; i++) if (cursor(rows.get(i)).equals(cursor)) from = i + 1;
                if (from < 0) throw new StandInServer.Fail(400, "Список чатов изменился, обновите его");
            }
            to = Math.min(rows.size(), from + pageSize);
            answer.put("nextCursor", to < rows.size() ? cursor(rows.get(to - 1)) : JSONObject.NULL);
        } else {
            answer.put("providers", new JSONObject().put("chatgpt", new JSONObject().put("state", chatgpt.getString("state"))));
        }
        JSONArray list = new JSONArray();
        for (Thread t : rows.subList(from, to)) {
            JSONObject item = new JSONObject().put("id", t.id).put("provider", t.provider).put("title", t.title)
                .put("preview", preview(t)).put("updatedAt", t.updatedAt).put("workspace", t.workspace);
            if (t.readOnly) item.put("verificationRequired", true);
            list.put(item);
        }
        return answer.put("threads", list);
    }

    /** GET api/state?provider=codex|instrumentaria[&historyBatches=1][&threadId=…]. */
    synchronized JSONObject state(StandInServer.Login login, String provider, String threadId) throws Exception {
        if (!"codex".equals(provider) && !"instrumentaria".equals(provider)) throw new StandInServer.Fail(400, "Неизвестный источник состояния");
        if (threadId != null && !threadId.isEmpty()) {
            if (!threads.containsKey(threadId)) throw new StandInServer.Fail(404, "Диалог не найден");
            login.threadId = threadId;
        }
        Thread t = login.threadId == null ? null : threads.get(login.threadId);
        JSONObject answer = new JSONObject().put("connected", connected);
        if (t == null) return answer.put("threadId", "").put("threadTitle", "").put("messages", new JSONArray()).put("busy", false);
        if (t.provider.equals("chatgpt")) historyReadAt = System.currentTimeMillis();
        JSONArray messages = new JSONArray();
        for (JSONObject m : t.messages) messages.put(copy(m));
        answer.put("threadId", t.id).put("threadTitle", t.title).put("messages", messages).put("busy", t.working > 0);
        if (t.readOnly) answer.put("verificationRequired", true);
        return answer;
    }

    /** POST api/message {threadId, text, urgent, attachments}: the PC answers after replyDelayMs. */
    synchronized JSONObject message(StandInServer.Login login, JSONObject body, Predicate<String> fileExists) throws Exception {
        String threadId = body.optString("threadId", "");
        Thread t = threads.get(threadId.isEmpty() ? login.threadId : threadId);
        if (t == null) throw new StandInServer.Fail(404, "Диалог не найден");
        if (t.readOnly) throw new StandInServer.Fail(409, "Диалог ChatGPT открыт только для просмотра");
        String text = body.optString("text", "").trim();
        JSONArray attachments = body.optJSONArray("attachments");
        if (attachments == null) attachments = new JSONArray();
        for (int i = 0; i < attachments.length(); i++) {
            if (!fileExists.test(attachments.optString(i))) throw new StandInServer.Fail(400, "Вложение не найдено, загрузите фото заново");
        }
        if (text.length() > 32_000) throw new StandInServer.Fail(413, "Сообщение слишком длинное");
        add(t, "user", text, attachments);
        t.updatedAt = System.currentTimeMillis();
        t.working++;
        login.threadId = t.id;
        deliveries.add(new JSONObject().put("at", Instant.now().toString()).put("urgent", body.optBoolean("urgent")).put("status", "accepted"));
        String answer = String.format(reply, text.length() > 200 ? text.substring(0, 200) + "…" : text)
            + (attachments.length() > 0 ? String.format(replyAttachments, attachments.length()) : "");
        pc.schedule(() -> answer(t, answer), replyDelayMs, TimeUnit.MILLISECONDS);
        return new JSONObject().put("status", "accepted");
    }

    private synchronized void answer(Thread t, String text) {
        try {
            add(t, "assistant", text, new JSONArray());
        } catch (Exception ignored) {
            // org.json's put cannot fail for these values.
        }
        t.updatedAt = System.currentTimeMillis();
        t.working--;
    }

    /** GET api/chat/health. */
    synchronized JSONObject health(boolean accountCanSend) throws Exception {
        int count = 0;
        for (Thread t : threads.values()) if (t.provider.equals("chatgpt")) count++;
        return new JSONObject().put("chatgpt", new JSONObject()
            .put("catalog", new JSONObject().put("state", chatgpt.getString("state")).put("count", count))
            .put("history", chatgpt.getString("history"))
            .put("canSend", chatgpt.getBoolean("canSend") && accountCanSend));
    }

    /** GET api/remote/diagnostics. */
    synchronized JSONObject diagnostics(StandInServer.Login login) throws Exception {
        long now = System.currentTimeMillis();
        Thread current = login.threadId == null ? null : threads.get(login.threadId);
        int gptMessages = 0, working = 0;
        for (Thread t : threads.values()) {
            if (t.provider.equals("chatgpt")) gptMessages += t.messages.size();
            working += t.working;
        }
        long age = historyReadAt < 0 ? -1 : now - historyReadAt;
        JSONArray recent = new JSONArray();
        for (JSONObject d : deliveries.subList(Math.max(0, deliveries.size() - 10), deliveries.size())) recent.put(copy(d));
        return new JSONObject().put("serverTime", Instant.ofEpochMilli(now).toString())
            .put("codex", new JSONObject().put("connected", connected).put("threadSelected", current != null && current.provider.equals("codex")))
            .put("chatgpt", new JSONObject()
                .put("historyVerifiedNow", "verified".equals(chatgpt.getString("history")) && age >= 0 && age < 120_000)
                .put("historyMessages", gptMessages).put("historyAgeMs", age).put("reading", false)
                .put("lastReadErrorKind", JSONObject.NULL).put("lastQueueBlockReason", JSONObject.NULL)
                .put("queueCount", working).put("queue", new JSONObject().put("pending", working).put("delivered", deliveries.size()))
                .put("pairingReason", chatgpt.getString("pairingReason")).put("recentDelivery", recent));
    }

    synchronized JSONArray deliveries() {
        JSONArray copy = new JSONArray();
        for (JSONObject d : deliveries) copy.put(copy(d));
        return copy;
    }

    synchronized JSONArray messages(String threadId) {
        Thread t = threads.get(threadId);
        if (t == null) return null;
        JSONArray copy = new JSONArray();
        for (JSONObject m : t.messages) copy.put(copy(m));
        return copy;
    }

    private void add(Thread t, String role, String text, JSONArray attachments) throws Exception {
        t.messages.add(new JSONObject().put("id", "m" + nextMessage++).put("role", role).put("text", text).put("attachments", attachments));
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String cursor(Thread t) { return t.updatedAt + "_" + t.id; }

    private static String preview(Thread t) {
        String text = t.messages.isEmpty() ? "" : t.messages.get(t.messages.size() - 1).optString("text");
        return text.length() > 140 ? text.substring(0, 140) + "…" : text;
    }
}
