// Stand-in for the app's server (ONIX Remote): HTTPS and the screen WebSocket on one localhost port, base /mobile/.
package standin;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.X509ExtendedKeyManager;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server. Data comes from {@code stubs/data} (system property {@code standin.data}
 * overrides it); the key store is {@code localhost.p12} in the folder above the data folder.
 */
public final class StandInServer {
    /** A refused request: the status and the Russian text sent as {@code error}. */
    static final class Fail extends Exception {
        final int status;
        final String code;
        Fail(int status, String message) { this(status, message, null); }
        Fail(int status, String message, String code) { super(message); this.status = status; this.code = code; }
    }

    /** One signed-in phone: its account and its current chat thread. */
    static final class Login {
        final JSONObject account;
        volatile String threadId;
        Login(JSONObject account, String threadId) { this.account = account; this.threadId = threadId; }
        boolean can(String capability) {
            JSONObject caps = account.optJSONObject("capabilities");
            return caps != null && caps.optBoolean(capability);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path dataDir;
    private final JSONArray accounts;
    private final JSONObject release;
    private final Map<String, Login> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final ChatStandIn chat;
    private final PcStandIn pc;
    private final CrmStandIn crm;
    private final Server server;
    private final ServerConnector connector;

    private StandInServer() throws Exception {
        dataDir = Paths.get(System.getProperty("standin.data", "stubs/data")).toAbsolutePath();
        accounts = readJson(dataDir.resolve("accounts.json")).getJSONArray("accounts");
        release = readJson(dataDir.resolve("release.json"));
        try (var list = Files.list(dataDir.resolve("files"))) {
            for (Path file : (Iterable<Path>) list::iterator) {
                String name = file.getFileName().toString();
                if (name.matches("[a-f0-9]{32}\\.jpg")) files.put(name.substring(0, 32), Files.readAllBytes(file));
            }
        }
        chat = new ChatStandIn(readJson(dataDir.resolve("chat.json")));
        pc = new PcStandIn(readJson(dataDir.resolve("pc.json")), this);
        crm = new CrmStandIn(dataDir.resolve("crm"));

        QueuedThreadPool pool = new QueuedThreadPool(24, 4);
        pool.setName("standin");
        pool.setDaemon(true);
        server = new Server(pool, new ScheduledExecutorScheduler("standin-timer", true), null);
        SslContextFactory.Server ssl = new SslContextFactory.Server() {
            // One certificate, no SNI choice: inside Robolectric the TLS provider is Conscrypt, whose
            // handshake session cannot list requested server names.
            @Override protected X509ExtendedKeyManager newSniX509ExtendedKeyManager(X509ExtendedKeyManager keyManager) {
                return keyManager;
            }
        };
        ssl.setKeyStorePath(dataDir.getParent().resolve("localhost.p12").toString());
        ssl.setKeyStorePassword("standin");
        ssl.setKeyStoreType("PKCS12");
        HttpConfiguration http = new HttpConfiguration();
        http.setSendServerVersion(false);
        http.addCustomizer(new SecureRequestCustomizer(false));
        connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(http));
        connector.setHost("localhost");
        server.addConnector(connector);

        ContextHandler context = new ContextHandler("/mobile");
        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, context, container -> {
            container.setIdleTimeout(Duration.ofSeconds(30));
            container.addMapping("/screen/v2/live", pc::upgrade);
        });
        ws.setHandler(new Handler.Abstract() {
            @Override public boolean handle(Request request, Response response, Callback callback) {
                return serve(request, response, callback);
            }
        });
        context.setHandler(ws);
        server.setHandler(context);
    }

    /** Starts on a free localhost port. */
    public static StandInServer start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        StandInServer s = new StandInServer();
        s.server.start();
        s.pc.begin();
        return s;
    }

    public String baseUrl() { return "https://localhost:" + connector.getLocalPort() + "/mobile/"; }

    // ---- read accessors: what reached the stand-in ----

    /** "METHOD path" of every request served, in order (path relative to the base, query included). */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    /** The bytes stored under a file id (uploaded or seeded), or null. */
    public byte[] file(String fileId) { byte[] b = files.get(fileId); return b == null ? null : b.clone(); }

    /** Every message delivery (api/message) with its time, urgency and status. */
    public JSONArray deliveries() { return chat.deliveries(); }

    /** The messages of one thread as a state read would show them, or null for an unknown id. */
    public JSONArray messages(String threadId) { return chat.messages(threadId); }

    /** Every accepted api/desktop/input body, in order. */
    public List<JSONObject> inputs() { return pc.inputs(); }

    /** The stand-in PC's clipboard. */
    public String pcClipboard() { return pc.clipboard(); }

    /** The stand-in PC's visible state: pointer, held button, typed text, last input, windows. */
    public JSONObject pcState() { return pc.state(); }

    /** How many screen streams were opened in all, and how many are open now. */
    public int screenStreamsOpened() { return pc.opened(); }
    public int screenStreamsOpen() { return pc.open(); }

    /** Cuts every open screen stream, as a network drop would. */
    public void dropScreenStreams() { pc.drop(); }

    // ---- requests ----

    private boolean serve(Request request, Response response, Callback callback) {
        String path = Request.getPathInContext(request);
        path = path.startsWith("/") ? path.substring(1) : path;
        String query = request.getHttpURI().getQuery();
        record(request.getMethod() + " " + path + (query == null ? "" : "?" + query));
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object answer = route(request.getMethod(), path, request, response);
            if (answer instanceof byte[] bytes) {
                body = bytes;
                type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg";
            } else {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail fail) {
            status = fail.status;
            body = error(fail.getMessage(), fail.code);
        } catch (Exception e) {
            status = 500;
            body = error("Ошибка стенда: " + e, null);
        }
        response.setStatus(status);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, type);
        response.getHeaders().put(HttpHeader.CACHE_CONTROL, "no-store");
        response.getHeaders().put(HttpHeader.CONTENT_LENGTH, body.length);
        response.write(true, ByteBuffer.wrap(body), callback);
        return true;
    }

    private Object route(String method, String path, Request request, Response response) throws Exception {
        if (path.equals("health")) {
            need(method, "GET");
            return new JSONObject().put("ok", true);
        }
        if (path.equals("api/pair")) {
            need(method, "POST");
            return pair(jsonBody(request), response);
        }
        String token = token(request.getHeaders().get(HttpHeader.COOKIE));
        Login login = token == null ? null : sessions.get(token);
        if (login == null) throw new Fail(401, "Сессия ONIX Remote не найдена. Войдите снова.", "onix_session_required");
        switch (path) {
            case "api/me":
                need(method, "GET");
                return new JSONObject().put("account", login.account);
            case "api/unpair":
                need(method, "POST");
                sessions.remove(token);
                return new JSONObject().put("ok", true);
            case "api/threads":
                need(method, "POST");
                require(login, "codexView", "Нет доступа к чатам");
                return chat.threads(jsonBody(request));
            case "api/state": {
                need(method, "GET");
                require(login, "codexView", "Нет доступа к чатам");
                Fields query = Request.extractQueryParameters(request, StandardCharsets.UTF_8);
                return chat.state(login, query.getValue("provider"), query.getValue("threadId"));
            }
            case "api/message":
                need(method, "POST");
                require(login, "codexView", "Нет доступа к чатам");
                require(login, "send", "Нет права отправлять сообщения");
                return chat.message(login, jsonBody(request), files::containsKey);
            case "api/upload":
                need(method, "POST");
                return upload(request);
            case "api/instrumentaria/status":
                need(method, "GET");
                return new JSONObject().put("bridgeListening", pc.bridgeListening());
            case "api/chat/health":
                need(method, "GET");
                return chat.health(login.can("send"));
            case "api/remote/diagnostics":
                need(method, "GET");
                return chat.diagnostics(login);
            case "android-release.json":
                need(method, "GET");
                return new JSONObject().put("version", release.getString("version")).put("versionCode", release.getLong("versionCode"));
            case "onix-remote-latest.apk":
                need(method, "GET");
                return Files.readAllBytes(dataDir.resolve(release.getString("apk")));
            case "api/desktop/input":
                need(method, "POST");
                require(login, "desktopAccess", "Нет доступа к экрану ПК");
                return pc.input(jsonBody(request));
            case "api/crm-proxy":
                return crm(method, request);
            default:
                if (path.startsWith("api/files/")) {
                    need(method, "GET");
                    byte[] bytes = files.get(path.substring("api/files/".length()));
                    if (bytes == null) throw new Fail(404, "Файл не найден");
                    return bytes;
                }
                throw new Fail(404, "Адрес не найден: " + path);
        }
    }

    private JSONObject pair(JSONObject body, Response response) throws Exception {
        String username = body.optString("username", "").trim();
        String pin = body.optString("pin", "").trim();
        if (username.isEmpty() || pin.isEmpty()) throw new Fail(400, "Введите логин и PIN");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject entry = accounts.getJSONObject(i);
            JSONObject account = entry.getJSONObject("account");
            if (account.getString("username").equalsIgnoreCase(username) && entry.getString("pin").equals(pin)) {
                byte[] raw = new byte[32];
                RANDOM.nextBytes(raw);
                String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
                sessions.put(token, new Login(account, chat.firstThread()));
                response.getHeaders().put(HttpHeader.SET_COOKIE,
                    "onix_remote=" + token + "; Path=/mobile/; Secure; HttpOnly; SameSite=Strict");
                return new JSONObject().put("ok", true);
            }
        }
        throw new Fail(403, "Неверный логин или PIN");
    }

    private JSONObject upload(Request request) throws Exception {
        byte[] bytes = body(request, 16 * 1024 * 1024);
        byte[] raw = new byte[16];
        RANDOM.nextBytes(raw);
        String id = HexFormat.of().formatHex(raw);
        files.put(id, bytes);
        return new JSONObject().put("fileId", id);
    }

    private JSONObject crm(String method, Request request) throws Exception {
        try {
            if ("GET".equals(method)) {
                String target = Request.extractQueryParameters(request, StandardCharsets.UTF_8).getValue("target");
                if (target == null || !target.startsWith("/")) throw new Fail(400, "Не указан адрес CRM");
                return crm.get(target);
            }
            need(method, "POST");
            JSONObject body = jsonBody(request);
            String target = body.optString("target", "");
            JSONObject payload = body.optJSONObject("payload");
            if (!target.startsWith("/") || payload == null) throw new Fail(400, "Нужны target и payload");
            return crm.post(target, payload);
        } catch (CrmStandIn.Refusal refusal) {
            throw new Fail(refusal.status, refusal.getMessage());
        }
    }

    // ---- helpers ----

    synchronized void record(String request) { requests.add(request); }

    /** The session of a Cookie header, for the screen stream's upgrade. */
    Login login(String cookieHeader) {
        String token = token(cookieHeader);
        return token == null ? null : sessions.get(token);
    }

    private static String token(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String part : cookieHeader.split(";")) {
            String cookie = part.trim();
            if (cookie.startsWith("onix_remote=")) return cookie.substring("onix_remote=".length());
        }
        return null;
    }

    private static byte[] error(String message, String code) {
        String text = "{\"error\":" + JSONObject.quote(message) + (code == null ? "" : ",\"code\":" + JSONObject.quote(code)) + "}";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void need(String method, String expected) throws Fail {
        if (!expected.equals(method)) throw new Fail(405, "Метод " + method + " здесь не поддерживается");
    }

    private static void require(Login login, String capability, String message) throws Fail {
        if (!login.can(capability)) throw new Fail(403, message);
    }

    private static byte[] body(Request request, int limit) throws Exception {
        try (InputStream in = Content.Source.asInputStream(request)) {
            byte[] bytes = in.readNBytes(limit + 1);
            if (bytes.length > limit) throw new Fail(413, "Слишком большой запрос");
            return bytes;
        }
    }

    private static JSONObject jsonBody(Request request) throws Exception {
        String text = new String(body(request, 1024 * 1024), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new Fail(400, "Некорректный JSON в запросе");
        }
    }

    static JSONObject readJson(Path file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }
}
