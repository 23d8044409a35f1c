/*
 * Builds a diagnostics screen that runs eight checks against the remote server through RemoteApi
 * on one background thread. Each check gets its own card, and the screen keeps a text report that
 * can be copied or shared. runChecks fills a Result array in a fixed order: network checks go
 * through test(), which times the GET and maps failures, and publish() writes each outcome to
 * OnixDiagnosticLog and posts the card update to the main thread. Later checks read earlier ones:
 * the Codex card needs the session result, the route card reuses the health result, and the
 * delivery card reads the JSON kept by the server-diagnostics check. The busy flag stops runs from
 * overlapping, and a 30-second repeating runnable reruns the checks only while the screen is
 * resumed.
 */
package ru.jalneza.remote;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity with no layout resource; the whole view tree is built in code in onCreate.
 */
public final class InstrumentariaActivity extends Activity {
    /**
     * ARGB palette; OK, WARN and BAD mark a card's outcome, and MUTED marks a result that is not
     * assessed.
     */
    private static final int BG = 0xff080c11;
    private static final int PANEL = 0xff10171f;
    private static final int LINE = 0xff293742;
    private static final int MUTED = 0xff939da8;
    private static final int WHITE = 0xffe9e8e3;
    private static final int BLUE = 0xff37aeff;
    private static final int OK = 0xff75c6ab;
    private static final int WARN = 0xffffc070;
    private static final int BAD = 0xffed929c;

    /**
     * Bound to the main looper, so every view change made on behalf of the worker thread is posted
     * through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the probes one after another, so when a later probe lambda reads an
     * earlier results slot, that slot is already filled.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();

    private RemoteApi api;
    private TextView summary;
    private TextView updated;
    private Button checkButton;
    private Button copyButton;
    private TextView logsView;

    /**
     * Turns a parsed server response into a Result; anything it throws is caught by test().
     */
    private interface Probe { Result run(JSONObject json) throws Exception; }

    /**
     * A result with assessed false counts as N/A and is left out of both the OK count and the
     * total in the summary.
     */
    private static final class Result {
        final boolean success;
        final int color;
        final String message;
        final boolean assessed;

        /**
         * Convenience form that always marks the result as assessed.
         */
        Result(boolean success, int color, String message) {
            this(success, color, message, true);
        }

        Result(boolean success, int color, String message, boolean assessed) {
            this.success = success;
            this.color = color;
            this.message = message;
            this.assessed = assessed;
        }
    }

    /**
     * The position in this array is also the card index in values and the slot in results, so its
     * length of eight fixes the size of both.
     */
    private final String[] titles = new String[] {
            "HTTPS / ONIX Remote",
            "Сессия и права",
            "Codex и отправка",
            "Локальный мост Instrumentaria",
            "ChatGPT и история",
            "Маршрут приложения",
            "Сервер · состояние и очередь",
            "Фактическая доставка сообщений"
    };

    private final TextView[] values = new TextView[titles.length];
    /**
     * Written by the worker inside the diagnostics probe and read on the main thread by
     * refreshLogs and fullReport, hence volatile.
     */
    private volatile String remoteLog = "";
    /**
     * Checked and set on the main thread, and cleared only in the final posted callback of a run.
     */
    private volatile boolean busy = false;
    /**
     * Gates the periodic runnable so no check starts while the screen is paused.
     */
    private volatile boolean visible = false;
    /**
     * Only touched on the main thread; it keeps the placeholder text until the first run
     * completes.
     */
    private String report = "Диагностика не выполнялась";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle("Instrumentaria · диагностика");
        api = new RemoteApi(this);

        // Vertical stack: header, summary line, timestamp line, a scrolling list of cards plus the
        // log, and the action row.
        LinearLayout root = vertical();
        root.setBackgroundColor(BG);
        root.setPadding(px(14), px(14), px(14), px(10));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label("Диагностика · " + actualVersion(), 21, WHITE, true);
        // Zero width with weight 1 lets the title take all space left beside the Back button.
        header.addView(title, new LinearLayout.LayoutParams(0, px(48), 1));
        Button back = button("Назад", v -> finish());
        header.addView(back);
        root.addView(header);

        summary = label("Ожидаю проверку", 14, BLUE, true);
        summary.setPadding(px(12), px(12), px(12), px(12));
        summary.setBackground(panel());
        root.addView(summary);

        updated = label("Реальные сетевые запросы с телефона", 11, MUTED, false);
        updated.setPadding(0, px(12), 0, px(12));
        root.addView(updated);

        ScrollView scroll = new ScrollView(this);
        LinearLayout list = vertical();
        for (int i = 0; i < titles.length; i++) {
            LinearLayout card = vertical();
            card.setPadding(px(12), px(11), px(12), px(12));
            card.setBackground(panel());
            TextView name = label(titles[i], 13, WHITE, true);
            card.addView(name);
            values[i] = label("Не проверено", 12, MUTED, false);
            values[i].setPadding(0, px(7), 0, 0);
            card.addView(values[i]);

            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
            cp.bottomMargin = px(9);
            list.addView(card, cp);
        }

        TextView logTitle = label("ЖУРНАЛ СОБЫТИЙ · сохранён на телефоне", 13, BLUE, true);
        logTitle.setPadding(px(8), px(12), 0, px(7));
        list.addView(logTitle);
        logsView = label("Журнал пока пуст", 11, WHITE, false);
        logsView.setTypeface(Typeface.MONOSPACE);
        logsView.setTextIsSelectable(true);
        logsView.setPadding(px(11), px(12), px(11), px(12));
        logsView.setBackground(panel());
        list.addView(logsView);
        scroll.addView(list);
        // Zero height with weight 1 makes the scroll area fill the space between the header block
        // and the action row, so the buttons stay on screen.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Must come after logsView is assigned, because refreshLogs returns early while it is
        // null.
        refreshLogs();

        LinearLayout actions = new LinearLayout(this);
        checkButton = button("Проверить", v -> runChecks());
        copyButton = button("Копировать всё", v -> copy());
        actions.addView(checkButton, new LinearLayout.LayoutParams(0, px(49), 1));
        actions.addView(copyButton, new LinearLayout.LayoutParams(0, px(49), 1));
        actions.addView(button("Поделиться", v -> share()), new LinearLayout.LayoutParams(0, px(49), 1));
        root.addView(actions);
        setContentView(root);
    }

    /**
     * Any failure, not only a missing package, falls back to the fixed text, so the header always
     * gets a label.
     */
    private String actualVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (Exception e) {
            return "неизвестная версия";
        }
    }

    /**
     * Built at tap time, so it carries the latest finished report and server log plus the full,
     * untrimmed phone log.
     */
    private String fullReport() {
        return report + "\n--- Сервер ---\n" + remoteLog + "\n--- Журнал телефона ---\n" + OnixDiagnosticLog.read(this);
    }

    private void refreshLogs() {
        if (logsView == null) return;
        String log = OnixDiagnosticLog.read(this);
        // Keeps only the tail: a 20000-character log is shown from character 6500 onward. Copy and
        // share still use the full log.
        if (log.length() > 13500) log = log.substring(log.length() - 13500);
        logsView.setText("СЕРВЕР · последние события\n" + remoteLog + "\n" +
                "ТЕЛЕФОН · сетевые запросы и проверки\n" +
                (log.isEmpty() ? "Журнал пока пуст" : log));
    }

    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, fullReport());
        startActivity(Intent.createChooser(intent, "Поделиться диагностикой ONIX"));
    }

    private void copy() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("ONIX diagnostics", fullReport()));
        Toast.makeText(this, "Отчёт скопирован", Toast.LENGTH_SHORT).show();
    }

    /**
     * Times the request and the probe together, but appends the elapsed milliseconds only on
     * success. An exception from the probe itself lands in the generic catch, the same as a
     * network error. An exception with no message, such as a bare NullPointerException, is
     * reported by its simple class name.
     */
    private Result test(String address, Probe probe) {
        long started = SystemClock.elapsedRealtime();
        try {
            JSONObject response = api.get(address);
            Result result = probe.run(response);
            long elapsed = SystemClock.elapsedRealtime() - started;
            // Rebuilt with the three-argument constructor, so every probe result coming back from
            // here counts as assessed.
            return new Result(result.success, result.color, result.message + " · " + elapsed + " мс");
        } catch (RemoteApi.RemoteException failure) {
            // 401, 403 and 404 get fixed explanations; any other status shows the exception's own
            // message.
            String message = failure.status == HttpURLConnection.HTTP_UNAUTHORIZED ? "Необходим вход" :
                    failure.status == HttpURLConnection.HTTP_FORBIDDEN ? "Недостаточно прав" :
                    failure.status == HttpURLConnection.HTTP_NOT_FOUND ? "Нет маршрута на сервере" :
                            failure.getMessage();
            return new Result(false, BAD, "HTTP " + failure.status + " · " + message);
        } catch (Exception failure) {
            String message = failure.getMessage();
            if (message == null) message = failure.getClass().getSimpleName();
            return new Result(false, BAD, "Ошибка: " + message);
        }
    }

    /**
     * Called on the worker thread: the log entry is written there, and only the view change is
     * posted. The finishing check skips updates when a run outlives the activity.
     */
    private void publish(int index, Result result) {
        OnixDiagnosticLog.add(this, "PROBE", titles[index],
                !result.assessed ? "N/A" : result.success ? "OK" : "WARN");
        handler.post(() -> {
            if (isFinishing() || isDestroyed()) return;
            values[index].setText("● " + result.message);
            values[index].setTextColor(result.color);
            refreshLogs();
        });
    }

    /**
     * Shares the raw diagnostics snapshot between probe 6 and the delivery card that follows it on
     * the same worker thread.
     */
    private volatile JSONObject latestBackendDiagnostics;

    /**
     * Every caller (the button, onResume, the periodic runnable) runs on the main thread, so the
     * busy test-and-set cannot race with itself.
     */
    private void runChecks() {
        if (busy) return;
        busy = true;
        // The same tag is used whether the run came from the button, a resume or the timer.
        OnixDiagnosticLog.add(this, "CHECK", "started", "manual-or-periodic");
        checkButton.setEnabled(false);
        summary.setText("Проверяю соединения…");
        work.execute(() -> {
            Result[] results = new Result[titles.length];
            // A missing ok field reads as false, giving BAD.
            results[0] = test("health", json -> json.optBoolean("ok")
                    ? new Result(true, OK, "ONIX Remote отвечает")
                    : new Result(false, BAD, "Неверный ответ сервера"));
            publish(0, results[0]);

            // If capabilities is missing, send is false, so a confirmed login still yields WARN.
            results[1] = test("api/me", json -> {
                JSONObject account = json.optJSONObject("account");
                if (account == null) return new Result(false, BAD, "Профиль не подтверждён");
                JSONObject caps = account.optJSONObject("capabilities");
                boolean send = caps != null && caps.optBoolean("send");
                return new Result(send, send ? OK : WARN, "Вход подтверждён · отправка " + (send ? "разрешена" : "запрещена ролью"));
            });
            publish(1, results[1]);

            // Ready needs both a connection and a successful session check. For example, connected
            // with a role lacking send gives WARN with "send unavailable".
            results[2] = test("api/state?provider=codex", json -> {
                boolean connected = json.optBoolean("connected", false);
                String thread = json.optString("threadId", "");
                boolean ready = connected && results[1].success;
                return new Result(ready, ready ? OK : WARN,
                        (connected ? "Codex подключён" : "Codex не подключён") +
                                (thread.isEmpty() ? " · диалог не выбран" : " · диалог выбран") +
                                (ready ? " · отправка доступна" : " · отправка недоступна"));
            });
            publish(2, results[2]);

            results[3] = test("api/instrumentaria/status", json -> {
                boolean listening = json.optBoolean("bridgeListening", false);
                return new Result(listening, listening ? OK : WARN,
                        listening ? "MCP TCP-мост отвечает · не подтверждает связь с ChatGPT" : "MCP TCP-мост не отвечает (8793)");
            });
            publish(3, results[3]);

            // Branches are tried in order: verified history plus canSend wins. Next comes a usable
            // catalog, meaning a count above 0 with state ready or stale. Otherwise it falls back
            // to showing the raw state. Example: history unverified, state stale, count 5 gives
            // WARN with 5 dialogs from the saved list. A count of 0 with state ready still falls
            // back.
            results[4] = test("api/chat/health", json -> {
                JSONObject chatgpt = json.optJSONObject("chatgpt");
                if (chatgpt == null) return new Result(false, BAD, "Сервер не предоставил диагностику ChatGPT.");
                JSONObject catalog = chatgpt.optJSONObject("catalog");
                String catalogState = catalog == null ? "not_tested" : catalog.optString("state", "not_tested");
                int chats = catalog == null ? 0 : catalog.optInt("count", 0);
                boolean usableCatalog = chats > 0 && ("ready".equals(catalogState) || "stale".equals(catalogState));
                boolean verified = "verified".equals(chatgpt.optString("history", "unverified")) && chatgpt.optBoolean("canSend", false);
                if (verified) return new Result(true, OK, "ChatGPT · просмотр и отправка подтверждены" + (chats > 0 ? " · чатов: " + chats : ""));
                if (usableCatalog) return new Result(false, WARN, "ChatGPT · " + chats + " диалогов (" + ("stale".equals(catalogState) ? "сохранённый список" : "список доступен") + ") · отправка требует перепривязки");
                return new Result(false, WARN, "ChatGPT · список не подтверждён (" + catalogState + ") · отправка требует перепривязки");
            });
            publish(4, results[4]);

            // Makes no request: success copies the health check, and the address and route label
            // come from RemoteApi as it stands after the earlier requests.
            results[5] = new Result(results[0].success, results[0].success ? OK : BAD,
                    "Адрес: " + api.baseUrl() + " · последний запрос: " +
                            (api.lastReadUsedBackup() ? "резервный маршрут" : "основной маршрут"));
            publish(5, results[5]);

            // Cleared first so the delivery card cannot pick up a snapshot from a previous run if
            // this request fails.
            latestBackendDiagnostics = null;
            results[6] = test("api/remote/diagnostics", json -> {
                // Stored before validation, so it is kept even when the probe goes on to report a
                // malformed snapshot.
                latestBackendDiagnostics = json;
                JSONObject codex = json.optJSONObject("codex");
                JSONObject chatgpt = json.optJSONObject("chatgpt");
                if (codex == null || chatgpt == null) return new Result(false, BAD, "Некорректный диагностический снимок сервера");
                JSONObject queue = chatgpt.optJSONObject("queue");
                JSONArray delivery = chatgpt.optJSONArray("recentDelivery");
                boolean chatgptVerified = chatgpt.optBoolean("historyVerifiedNow", false);
                long ageMs = chatgpt.optLong("historyAgeMs", -1L);
                String queueBlock = chatgpt.optString("lastQueueBlockReason", "-");
                String readError = chatgpt.optString("lastReadErrorKind", "-");
                // A JSON null can come back from optString as the text null, so it is normalized
                // to a dash along with empty text.
                if (queueBlock.isEmpty() || "null".equals(queueBlock)) queueBlock = "-";
                if (readError.isEmpty() || "null".equals(readError)) readError = "-";
                StringBuilder lines = new StringBuilder();
                lines.append("Сервер: ").append(json.optString("serverTime", "-")).append("\n");
                lines.append("Codex: ").append(codex.optBoolean("connected") ? "CONNECTED" : "DISCONNECTED");
                lines.append(" · чат выбран: ").append(codex.optBoolean("threadSelected")).append("\n");
                lines.append("ChatGPT: ").append(chatgptVerified ? "VERIFIED" : "STALE");
                lines.append(" · история: ").append(chatgpt.optInt("historyMessages")).append(" сообщений");
                lines.append(" · возраст: ").append(ageMs).append(" мс\n");
                lines.append("UIA: ").append(chatgpt.optBoolean("reading") ? "READING" : "IDLE");
                lines.append(" · ошибка: ").append(readError).append(" · блокировка: ").append(queueBlock).append("\n");
                lines.append("Очередь: ").append(chatgpt.optInt("queueCount")).append(" записей");
                if (queue != null) lines.append(" · ").append(queue.toString());
                lines.append("\n");
                // One line per delivery entry, in array order: time, an optional URGENT mark, then
                // status.
                if (delivery != null) {
                    for (int i = 0; i < delivery.length(); i++) {
                        JSONObject item = delivery.optJSONObject(i);
                        if (item == null) continue;
                        lines.append(item.optString("at", "-")).append(" | ");
                        lines.append(item.optBoolean("urgent") ? "URGENT " : "");
                        lines.append(item.optString("status", "unknown")).append("\n");
                    }
                }
                // Replaced only when this probe parses; after a failure the server log keeps the
                // previous run's text.
                remoteLog = lines.toString();
                // Success depends only on the Codex connection; the ChatGPT state changes the
                // message text but not the color.
                boolean codexConnected = codex.optBoolean("connected", false);
                return new Result(codexConnected, codexConnected ? OK : WARN,
                        "Codex " + (codex.optBoolean("connected") ? "подключён" : "не подключён") +
                        " · ChatGPT " + (chatgptVerified ? "подтверждён" : "не подтверждён (" +
                        chatgpt.optString("pairingReason", "нужна перепривязка") + ")") +
                        " · история " + chatgpt.optInt("historyMessages") + " · " + ageMs + " мс назад" +
                        "\nUIA: " + readError + " · блокировка: " + queueBlock + "\nОчередь: " + chatgpt.optInt("queueCount") + " записей");
            });
            publish(6, results[6]);

            // Reads the snapshot left by probe 6 on this same thread, so no request is made here.
            JSONArray delivery = null;
            JSONObject backendDiagnostics = latestBackendDiagnostics;
            JSONObject backendChatgpt = backendDiagnostics == null ? null : backendDiagnostics.optJSONObject("chatgpt");
            if (backendChatgpt != null) delivery = backendChatgpt.optJSONArray("recentDelivery");
            Result realDelivery;
            // No entries means nothing to judge, so the card is muted and marked not assessed.
            if (delivery == null || delivery.length() == 0) {
                realDelivery = new Result(false, MUTED,
                        "Доставка не тестировалась: в текущей диагностике нет подтверждённой отправки. Это НЕ ошибка сети.",
                        false);
            } else {
                // The last element of the array is treated as the attempt to report.
                JSONObject last = delivery.optJSONObject(delivery.length() - 1);
                String status = last == null ? "unknown" : last.optString("status", "unknown");
                String at = last == null ? "-" : last.optString("at", "-");
                long ageMs = -1;
                // Instant.parse needs an ISO-8601 instant. A dash or any unparsable time leaves
                // ageMs at -1, which can never be fresh.
                try { ageMs = System.currentTimeMillis() - Instant.parse(at).toEpochMilli(); } catch (Exception ignored) {}
                // Fresh means accepted within 120000 ms. For example, accepted 90 s ago is fresh
                // and OK, while accepted 3 minutes ago is muted and N/A.
                boolean fresh = "accepted".equals(status) && ageMs >= 0 && ageMs < 120000;
                String note = "Последняя попытка: " + status + " · " + at +
                        (fresh ? " · принятие сообщения подтверждено недавно" :
                                " · текущая доставка не проверена (это не доказательство сбоя)") +
                        "\nЭта проверка не отправляет тестовых сообщений.";
                int color = fresh ? OK : ("failed".equals(status) || "uncertain".equals(status) ? WARN : MUTED);
                // Counted only for a recent acceptance or an explicit failure; other states are N/A
                realDelivery = new Result(fresh, color, note, fresh || "failed".equals(status) || "uncertain".equals(status));
            }
            results[7] = realDelivery;
            publish(7, results[7]);

            StringBuilder text = new StringBuilder();
            // The report header uses a fixed pattern in the US locale, so its timestamp format
            // does not depend on the phone's language.
            text.append("ONIX Remote ").append(actualVersion()).append(" · ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append("\n");
            int ok = 0;
            int assessed = 0;
            // Example: seven assessed checks with six successes and a muted delivery card give 6/7
            // and 1 N/A.
            for (int i = 0; i < titles.length; i++) {
                if (results[i].assessed) {
                    assessed++;
                    if (results[i].success) ok++;
                }
                text.append(titles[i]).append(": ").append(results[i].message).append("\n");
            }
            String finalText = text.toString();
            // Copied into final locals so the posted lambda can capture them.
            int okCount = ok;
            int assessedCount = assessed;
            handler.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                report = finalText;
                // The green state needs every assessed check to succeed; one warning makes the
                // summary yellow.
                summary.setText("Проверено: " + okCount + "/" + assessedCount + " · " + (results.length - assessedCount) + " N/A · " + (okCount == assessedCount ? "Рабочие компоненты доступны" : "Есть предупреждения"));
                summary.setTextColor(okCount == assessedCount ? OK : WARN);
                updated.setText("Обновлено: " + new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()));
                OnixDiagnosticLog.add(InstrumentariaActivity.this, "CHECK", "completed", okCount + "/" + assessedCount + " (N/A " + (results.length - assessedCount) + ")");
                refreshLogs();
                checkButton.setEnabled(true);
                busy = false;
            });
        });
    }

    @Override
    protected void onResume() { super.onResume(); visible = true; runChecks(); handler.postDelayed(periodic, 30000); }
    @Override
    protected void onPause() { visible = false; handler.removeCallbacks(periodic); super.onPause(); }
    @Override
    protected void onDestroy() { visible = false; handler.removeCallbacks(periodic); work.shutdownNow(); super.onDestroy(); }

    /**
     * Reschedules itself after each tick, and stops the chain as soon as a tick finds the screen
     * not visible.
     */
    private final Runnable periodic = new Runnable() {
        @Override public void run() { if (!visible) return; runChecks(); handler.postDelayed(this, 30000); }
    };

    /**
     * Converts dp to pixels through the screen density; 14 at density 2.75 gives 38.5, rounded to
     * 39.
     */
    private int px(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable panel() { GradientDrawable d = new GradientDrawable(); d.setColor(PANEL); d.setCornerRadius(px(12)); d.setStroke(px(1), LINE); return d; }
    /**
     * setTextSize with a plain number takes scaled-pixel units, so the sp argument follows the
     * user's font scale.
     */
    private TextView label(String text, int sp, int color, boolean bold) { TextView t = new TextView(this); t.setText(text); t.setTextSize(sp); t.setTextColor(color); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
    private LinearLayout vertical() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Shares the panel background with the cards and turns off all-caps so button labels keep
     * their case.
     */
    private Button button(String text, View.OnClickListener listener) { Button b = new Button(this); b.setAllCaps(false); b.setText(text); b.setTextColor(WHITE); b.setBackground(panel()); b.setOnClickListener(listener); return b; }
}
