/*
 * A client for the ONIX Remote JSON API that keeps a session cookie per remote profile in
 * SharedPreferences. Most calls go through request, which labels the path with a kind for
 * diagnostic logging. request hands off to requestInternal, which sends a GET to the backup base
 * URL when the main one fails in a recoverable way. requestInternal then calls requestAt, which
 * builds the connection, stores any new onix_remote cookie and turns non-2xx answers into
 * RemoteException. uploadPhoto, attachment and revokeSession open their own connections to the
 * main base URL, with no backup and no logging. lastReadBackup is written by requestInternal and
 * read both by the success log and by lastReadUsedBackup.
 */
package ru.jalneza.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONObject;

final class RemoteApi {
    static final String BASE = "https://api.service.example/mobile/";

    /**
     * Carries the HTTP status, or 0 when no answer arrived. uncertain is set when a message may
     * already have reached the server, so a retry could duplicate it.
     */
    static final class RemoteException extends Exception {
        final int status;
        final boolean uncertain;

        RemoteException(int status, String message) {
            this(status, message, false);
        }

        RemoteException(int status, String message, boolean uncertain) {
            super(message);
            this.status = status;
            this.uncertain = uncertain;
        }
    }

    private final Context diagnosticContext;
    private final SharedPreferences preferences;
    private final String baseUrl;
    private final String backupBaseUrl;
    /**
     * Set by each call that passes through requestInternal, so it reflects whichever call wrote it
     * last. volatile makes that write visible to other threads.
     */
    private volatile boolean lastReadBackup;

    RemoteApi(Context context) {
        // Only the application context is kept, so the instance does not hold on to a caller's
        // activity.
        diagnosticContext = context.getApplicationContext();
        RemoteProfiles.Profile profile = RemoteProfiles.active(context);
        this.baseUrl = profile.baseUrl;
        this.backupBaseUrl = RemoteProfiles.backupBaseUrl(context, profile.id);
        // The preferences file is named from the profile id, so each profile keeps its own cookie.
        this.preferences = context.getSharedPreferences(RemoteProfiles.sessionPrefsName(profile.id), Context.MODE_PRIVATE);
    }

    String baseUrl() {
        return baseUrl;
    }

    boolean lastReadUsedBackup() {
        return lastReadBackup;
    }

    String cookieHeader() {
        return preferences.getString("cookie", null);
    }

    JSONObject login(String login, String pin) throws Exception {
        JSONObject body = new JSONObject();
        body.put("client", "android");
        body.put("pinLogin", true);
        body.put("username", login);
        body.put("pin", pin);
        return request("POST", "api/pair", body);
    }

    JSONObject me() throws Exception {
        return request("GET", "api/me", null);
    }

    JSONObject state() throws Exception {
        return state("codex");
    }

    JSONObject state(String provider) throws Exception {
        return request("GET", statePath(provider), null);
    }

    private static String statePath(String provider) {
        // Any provider other than "instrumentaria", null included, maps to codex. For example,
        // "instrumentaria" gives "api/state?provider=instrumentaria&historyBatches=1".
        String target = "instrumentaria".equals(provider) ? "instrumentaria&historyBatches=1" : "codex";
        return "api/state?provider=" + target;
    }

    /**
     * Makes the thread current and reads its state: gpt: ids through instrumentaria, others
     * through codex.
     */
    JSONObject thread(String threadId) throws Exception {
        String provider = threadId.startsWith("gpt:") ? "instrumentaria" : "codex";
        // The path already holds "?", so threadId is appended with "&". For example, "gpt:7" gives
        // "...historyBatches=1&threadId=gpt%3A7". A null threadId throws before any request is
        // made.
        return request("GET", statePath(provider) + "&threadId=" + Uri.encode(threadId), null);
    }

    /** The delivery an api/message answer reports, as logged and shown. */
    static String delivery(JSONObject response) {
        // An explicit "status" takes precedence; without it the "queued" flag chooses. For
        // example, {"queued":true} gives "queued", and {"status":"done"} fails the allow-list and
        // becomes "received".
        String delivery = response.optString("status", response.optBoolean("queued", false) ? "queued" : "received");
        if (!delivery.matches("queued|sending|accepted|uncertain|failed|duplicate_held|held_review")) delivery = "received";
        return delivery;
    }

    JSONObject get(String path) throws Exception {
        return request("GET", path, null);
    }

    JSONObject get(String path, int readTimeoutMs) throws Exception {
        return request("GET", path, null, readTimeoutMs);
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        return request("POST", path, body);
    }

    JSONObject post(String path, JSONObject body, int readTimeoutMs) throws Exception {
        return request("POST", path, body, readTimeoutMs);
    }

    /**
     * Sends the raw JPEG bytes with a fixed length. It reads no Set-Cookie, so the stored cookie
     * is never changed here.
     */
    JSONObject uploadPhoto(byte[] bytes) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + "api/upload").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(30_000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-ONIX-Client", "android");
            connection.setRequestProperty("Origin", new URL(baseUrl).getProtocol() + "://" + new URL(baseUrl).getAuthority());
            connection.setRequestProperty("Content-Type", "image/jpeg");
            String cookie = preferences.getString("cookie", null);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // A missing error stream becomes "{}". A body that is not JSON makes the JSONObject
            // constructor throw before the status is checked.
            JSONObject response = new JSONObject(stream == null ? "{}" : readUtf8(stream));
            if (status < 200 || status >= 300) {
                throw new RemoteException(status, response.optString("error", "Не удалось загрузить фото (" + status + ")"));
            }
            return response;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    byte[] attachment(String fileId) throws Exception {
        // The id must be exactly 32 lowercase hex characters, so it can add nothing but a single
        // path segment to the URL.
        if (!fileId.matches("[a-f0-9]{32}")) throw new Exception("Некорректный идентификатор файла");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + "api/files/" + fileId).openConnection();
            connection.setConnectTimeout(9_000);
            connection.setReadTimeout(20_000);
            connection.setUseCaches(false);
            String cookie = preferences.getString("cookie", null);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            int status = connection.getResponseCode();
            // Error bodies are not read; only the status reaches the message.
            if (status < 200 || status >= 300) throw new RemoteException(status, "Не удалось получить файл (" + status + ")");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The cap is checked before each write, so the bytes kept never pass 16 MiB.
                    // With 16 MiB already stored, one more byte read throws.
                    if (output.size() + read > 16 * 1024 * 1024) throw new Exception("Файл слишком большой для предпросмотра");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    void forgetSession() {
        // apply writes asynchronously, so a read made straight after may still run before the file
        // is updated.
        preferences.edit().remove("cookie").apply();
    }

    /**
     * The cookie is passed in rather than read from preferences, so a caller can revoke a cookie
     * it read before calling forgetSession. A null cookie returns without any network call.
     */
    void revokeSession(String cookie) throws Exception {
        if (cookie == null) return;
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "api/unpair").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Origin", new URL(baseUrl).getProtocol() + "://" + new URL(baseUrl).getAuthority());
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] bytes = "{}".getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            // The status is read only to complete the exchange; any failure code is ignored.
            connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        // Read timeout defaults to 16 seconds; the connect timeout is set separately in requestAt.
        return request(method, path, body, 16_000);
    }

    private JSONObject request(String method, String path, JSONObject body, int readTimeoutMs) throws Exception {
        long started = SystemClock.elapsedRealtime();
        // Order matters: "api/message" also starts with "api/me", and history paths also start
        // with "api/instrumentaria", so the more specific prefixes are tested first.
        String kind = path.startsWith("api/state") ? "state" : path.startsWith("api/instrumentaria/history") ? "history"
                : path.startsWith("api/message") ? "message" : path.startsWith("api/me") ? "session"
                : path.startsWith("api/instrumentaria") ? "instrumentaria"
                : path.startsWith("api/pair") ? "pair" : path.startsWith("api/remote/diagnostics") ? "remote-diagnostics" : "other";
        try {
            JSONObject response = requestInternal(method, path, body, readTimeoutMs);
            if ("POST".equals(method) && "message".equals(kind)) {
                OnixDiagnosticLog.add(diagnosticContext, "DELIVERY", delivery(response), "urgent=" + (body != null && body.optBoolean("urgent", false)));
            }
            long elapsed = SystemClock.elapsedRealtime() - started;
            // A successful state poll is logged only when it takes longer than 1000 ms; every
            // other kind is logged each time. The text records 200 for any 2xx status.
            if (elapsed > 1_000L || !"state".equals(kind)) {
                OnixDiagnosticLog.add(diagnosticContext, "HTTP", method + " " + kind,
                    "200 " + elapsed + "ms " + (lastReadBackup ? "backup" : "main"));
            }
            return response;
        } catch (RemoteException exception) {
            OnixDiagnosticLog.add(diagnosticContext, "HTTP", method + " " + kind,
                "HTTP " + exception.status + " " + (SystemClock.elapsedRealtime() - started) + "ms");
            throw exception;
        } catch (Exception exception) {
            OnixDiagnosticLog.add(diagnosticContext, "HTTP", method + " " + kind,
                exception.getClass().getSimpleName() + " " + (SystemClock.elapsedRealtime() - started) + "ms");
            throw exception;
        }
    }

    private JSONObject requestInternal(String method, String path, JSONObject body, int readTimeoutMs) throws Exception {
        // Only a GET with a non-empty backup URL can fall back. A POST is never repeated, so its
        // body is sent at most once.
        if ("GET".equals(method) && !backupBaseUrl.isEmpty()) {
            try {
                JSONObject response = requestAt(baseUrl, method, path, body, readTimeoutMs);
                lastReadBackup = false;
                return response;
            } catch (IOException ioException) {
                // Errors that RemoteBackupPolicy does not accept are rethrown unchanged. Any other
                // exception type, such as a JSON failure, skips the backup entirely.
                if (!RemoteBackupPolicy.recoverable(ioException)) throw ioException;
            } catch (RemoteException remoteException) {
                if (!RemoteBackupPolicy.retryableHttp(remoteException.status)) throw remoteException;
            }
            // If the backup also fails, its exception propagates and lastReadBackup keeps its old
            // value.
            JSONObject response = requestAt(backupBaseUrl, method, path, body, readTimeoutMs);
            lastReadBackup = true;
            return response;
        }
        lastReadBackup = false;
        return requestAt(baseUrl, method, path, body, readTimeoutMs);
    }

    private JSONObject requestAt(String endpoint, String method, String path, JSONObject body, int readTimeoutMs) throws Exception {
        HttpURLConnection connection = null;
        // sentBody is set once the output stream opens, before the write, so a failure partway
        // through the write still counts as possibly delivered.
        boolean sentBody = false;
        boolean responseRead = false;
        boolean returnConnection = "GET".equals(method) && path.startsWith("api/desktop/frame");
        try {
            URL url = new URL(endpoint + path);
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx answer ends as a RemoteException instead of
            // being sent elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(9_000);
            connection.setReadTimeout(readTimeoutMs);
            connection.setUseCaches(false);
            if (path.startsWith("api/desktop/frame")) connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-ONIX-Client", "android");
            connection.setRequestProperty("Origin", new URL(baseUrl).getProtocol() + "://" + new URL(baseUrl).getAuthority());
            String cookie = preferences.getString("cookie", null);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    sentBody = true;
                    output.write(bytes);
                }
            }

            int status = connection.getResponseCode();
            // When the server sends several Set-Cookie headers, HttpURLConnection returns only the
            // last one, so that is the only one checked.
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                // Keeps only the name=value part. For example, "onix_remote=abc; Path=/; HttpOnly"
                // is stored as "onix_remote=abc"; cookies with other names are ignored.
                String sessionCookie = setCookie.split(";", 2)[0].trim();
                if (sessionCookie.startsWith("onix_remote=")) {
                    preferences.edit().putString("cookie", sessionCookie).apply();
                }
            }

            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = stream == null ? "{}" : readUtf8(stream);
            responseRead = true;
            JSONObject json;
            try { json = new JSONObject(text); }
            catch (Exception ignored) {
                // A 2xx answer with an unreadable body is an error. It is marked uncertain only
                // when a message body was sent. An unreadable error body becomes {} so that the
                // default message is used.
                if (status >= 200 && status < 300) {
                    boolean uncertainText = sentBody && "api/message".equals(path);
                    throw new RemoteException(status, "ONIX вернул неполный ответ. Проверьте соединение.", uncertainText);
                }
                json = new JSONObject();
            }
            if (status < 200 || status >= 300) {
                boolean sessionRequired = "onix_session_required".equals(json.optString("code"))
                        || "api/me".equals(path) || "api/state".equals(path);
                // The cookie is dropped only if the stored value still equals the one this request
                // sent, so a newer cookie saved meanwhile by another request survives.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED && sessionRequired && Objects.equals(cookie, preferences.getString("cookie", null))) {
                    forgetSession();
                }
                String message = json.optString("error", "Ошибка подключения (" + status + ")");
                boolean uncertain = json.optBoolean("uncertain", false);
                throw new RemoteException(status, message, uncertain);
            }
            return json;
        } catch (IOException ioException) {
            // This applies only to the message endpoint with a body written. Any other IOException
            // is rethrown as is.
            if (sentBody && "api/message".equals(path)) {
                // Отправка могла уже дойти до сервера, поэтому результат считается неопределённым.
                throw new RemoteException(0,
                    "Подтверждение отправки потеряно. Проверьте диалог Codex перед повтором.", true);
            }
            throw ioException;
        } finally {
            // Соединение для кадра экрана не закрывается, если ответ уже прочитан.
            if (connection != null && (!returnConnection || !responseRead)) connection.disconnect();
        }
    }

    /**
     * The stream is closed by try-with-resources. Decoding happens after the full read, so a
     * multi-byte UTF-8 character split across buffers is still decoded correctly.
     */
    private static String readUtf8(InputStream stream) throws Exception {
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The same cap-before-write check as in attachment, at 2 MiB for API responses.
                if (output.size() + read > 2 * 1024 * 1024) throw new Exception("Ответ ONIX Remote слишком большой");
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
