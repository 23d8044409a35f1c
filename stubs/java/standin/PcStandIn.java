// Stand-in for the app's server: the stand-in PC, its picture (WebSocket screen/v2/live) and its input (api/desktop/input).
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.ServerUpgradeResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/** The PC the phone watches and drives: pointer, held button, a notepad with typed text, clipboard, task manager. */
public final class PcStandIn {
    private static final List<String> KEYS = List.of("enter", "backspace", "escape");
    private static final List<String> MODS = List.of("ctrl", "alt", "shift", "win");

    /** One open screen stream. */
    public final class Stream implements Session.Listener.AutoDemanding {
        volatile Session session;
        volatile boolean sending;
        long sequence, sentVersion = -1, sentAt;

        @Override public void onWebSocketOpen(Session session) {
            this.session = session;
            streams.add(this);
            opened.incrementAndGet();
        }
        @Override public void onWebSocketPing(ByteBuffer payload) { session.sendPong(payload, Callback.NOOP); }
        @Override public void onWebSocketClose(int code, String reason, Callback callback) {
            streams.remove(this);
            callback.succeed();
        }
        @Override public void onWebSocketError(Throwable cause) { streams.remove(this); }
    }

    private final StandInServer server;
    private final String name, windowTitle;
    private final int width, height;
    private final long heartbeatNs;
    private final boolean bridgeListening;
    private final Set<Stream> streams = ConcurrentHashMap.newKeySet();
    private final AtomicInteger opened = new AtomicInteger();
    private final AtomicLong captured = new AtomicLong();
    private final long origin = System.nanoTime();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-pc-screen");
        t.setDaemon(true);
        return t;
    });

    // The PC's state, guarded by this.
    private double x = .5, y = .5;
    private boolean held, taskManager;
    private int scroll;
    private final StringBuilder typed = new StringBuilder();
    private String last = "—", clipboard;
    private long version = 1, jpegVersion;
    private byte[] jpeg;
    private final List<JSONObject> inputs = new ArrayList<>();

    PcStandIn(JSONObject data, StandInServer server) throws Exception {
        this.server = server;
        name = data.getString("name");
        windowTitle = data.getString("windowTitle");
        width = data.getInt("width");
        height = data.getInt("height");
        heartbeatNs = data.getLong("heartbeatMs") * 1_000_000L;
        bridgeListening = data.getBoolean("bridgeListening");
        clipboard = data.getString("clipboard");
    }

    void begin() {
        ticker.execute(() -> {
            // Draw the first picture before any phone asks (the first AWT use is slow).
            synchronized (this) {
                try { picture(); } catch (Exception ignored) { }
            }
        });
        ticker.scheduleWithFixedDelay(this::tick, 100, 100, TimeUnit.MILLISECONDS);
    }

    void end() {
        ticker.shutdownNow();
        drop();
    }

    boolean bridgeListening() { return bridgeListening; }

    /** The WebSocket upgrade of screen/v2/live: a signed-in session with desktopAccess only. */
    Object upgrade(ServerUpgradeRequest request, ServerUpgradeResponse response, org.eclipse.jetty.util.Callback callback) {
        server.record("GET screen/v2/live (WebSocket)");
        StandInServer.Login login = server.login(request.getHeaders().get(HttpHeader.COOKIE));
        if (login == null || !login.can("desktopAccess")) {
            Response.writeError(request, response, callback, login == null ? 401 : 403);
            return null;
        }
        return new Stream();
    }

    // ---- input ----

    /** One api/desktop/input body (server-api §3.8). */
    synchronized JSONObject input(JSONObject m) throws Exception {
        String action = m.optString("action", "");
        JSONObject answer = new JSONObject().put("ok", true);
        switch (action) {
            case "mouse_move", "mouse_down", "mouse_up", "click", "mouse_double" -> {
                point(m);
                if (action.equals("mouse_down")) held = true;
                if (action.equals("mouse_up")) held = false;
                last = action + String.format(Locale.ROOT, " %.3f, %.3f", x, y);
            }
            case "scroll" -> {
                if (!(m.opt("delta") instanceof Number delta)) throw new StandInServer.Fail(400, "Нет шага прокрутки");
                point(m);
                scroll += delta.intValue();
                last = "scroll " + delta.intValue();
            }
            case "key" -> {
                String key = m.optString("key", "");
                if (!KEYS.contains(key)) throw new StandInServer.Fail(400, "Неизвестная клавиша: " + key);
                press(key, List.of());
                last = "key " + key;
            }
            case "key_combo" -> {
                String key = m.optString("key", "");
                JSONArray list = m.optJSONArray("mods");
                if (key.isEmpty() || list == null) throw new StandInServer.Fail(400, "Нужны key и mods");
                List<String> mods = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    String mod = list.optString(i);
                    if (!MODS.contains(mod) || mods.contains(mod)) throw new StandInServer.Fail(400, "Неизвестный модификатор: " + mod);
                    mods.add(mod);
                }
                press(key, mods);
                last = "key_combo " + (mods.isEmpty() ? "" : String.join("+", mods) + "+") + key;
            }
            case "text" -> {
                if (!(m.opt("text") instanceof String text)) throw new StandInServer.Fail(400, "Нет текста");
                type(text);
                last = "text «" + shorten(text, 24) + "»";
            }
            case "shortcut" -> {
                if (!"task_manager".equals(m.optString("name"))) throw new StandInServer.Fail(400, "Неизвестное сочетание");
                taskManager = true;
                last = "shortcut task_manager";
            }
            case "paste" -> {
                String text = m.optString("text", "");
                if (text.isEmpty() || text.length() > 8000) throw new StandInServer.Fail(400, "Вставка: текст от 1 до 8000 символов");
                clipboard = text;
                type(text);
                last = "paste " + text.length() + " симв.";
            }
            case "copy" -> {
                answer.put("text", clipboard);
                last = "copy " + clipboard.length() + " симв.";
            }
            case "release_drag" -> {
                held = false;
                answer.put("released", true);
                last = "release_drag";
            }
            default -> throw new StandInServer.Fail(400, "Неизвестное действие ввода: " + action);
        }
        inputs.add(ChatStandIn.copy(m));
        version++;
        return answer;
    }

    private void point(JSONObject m) throws StandInServer.Fail {
        if (!(m.opt("x") instanceof Number px) || !(m.opt("y") instanceof Number py)) throw new StandInServer.Fail(400, "Нет координат x и y");
        double nx = px.doubleValue(), ny = py.doubleValue();
        if (!(nx >= 0 && nx <= 1 && ny >= 0 && ny <= 1)) throw new StandInServer.Fail(400, "Координаты вне кадра");
        x = nx;
        y = ny;
    }

    private void press(String key, List<String> mods) {
        boolean ctrl = mods.contains("ctrl"), plain = !ctrl && !mods.contains("alt") && !mods.contains("win");
        if (ctrl && mods.contains("shift") && key.equals("escape")) taskManager = true;
        else if (ctrl && mods.size() == 1 && key.equals("c")) { if (typed.length() > 0) clipboard = typed.toString(); }
        else if (ctrl && mods.size() == 1 && key.equals("v")) type(clipboard);
        else if (!plain) return;
        else if (key.equals("escape")) taskManager = false;
        else if (key.equals("enter")) type("\n");
        else if (key.equals("space")) type(" ");
        else if (key.equals("backspace")) { if (typed.length() > 0) typed.setLength(typed.length() - 1); }
        else if (key.length() == 1) type(mods.contains("shift") ? key.toUpperCase(Locale.ROOT) : key);
    }

    private void type(String text) {
        typed.append(text);
        if (typed.length() > 4000) typed.delete(0, typed.length() - 4000);
    }

    // ---- accessors ----

    synchronized List<JSONObject> inputs() {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject m : inputs) copy.add(ChatStandIn.copy(m));
        return copy;
    }

    synchronized String clipboard() { return clipboard; }

    synchronized JSONObject state() {
        try {
            return new JSONObject().put("x", x).put("y", y).put("held", held).put("typed", typed.toString())
                .put("lastInput", last).put("clipboard", clipboard).put("taskManager", taskManager).put("scroll", scroll);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    int opened() { return opened.get(); }

    int open() { return streams.size(); }

    void drop() { for (Stream s : streams) if (s.session != null) s.session.disconnect(); }

    // ---- stream ----

    /** Every 100 ms: a stream gets a frame when the picture changed, or after heartbeatMs without one. */
    private void tick() {
        try {
            for (Stream s : streams) {
                Session session = s.session;
                if (session == null || !session.isOpen() || s.sending) continue;
                long current;
                synchronized (this) { current = version; }
                if (current == s.sentVersion && System.nanoTime() - s.sentAt < heartbeatNs) continue;
                byte[] packet = packet(s);
                s.sentAt = System.nanoTime();
                s.sending = true;
                session.sendBinary(ByteBuffer.wrap(packet), Callback.from(() -> s.sending = false, failure -> s.sending = false));
            }
        } catch (Throwable ignored) {
            // A failed frame is retried on the next tick; the ticker must keep running.
        }
    }

    /** An ONC2 packet (server-api §4.3): 40-byte big-endian header with the cursor, then the JPEG. */
    private byte[] packet(Stream s) throws Exception {
        byte[] picture;
        int cursorX, cursorY;
        synchronized (this) {
            picture = picture();
            s.sentVersion = version;
            cursorX = (int) Math.round(x * 1_000_000);
            cursorY = (int) Math.round(y * 1_000_000);
        }
        long capturedNs = captured.updateAndGet(previous -> Math.max(previous + 1, System.nanoTime() - origin + 1));
        return ByteBuffer.allocate(40 + picture.length).putInt(0x4F4E4332).putLong(++s.sequence).putLong(capturedNs)
            .putInt(width).putInt(height).putInt(picture.length).putInt(cursorX).putInt(cursorY).put(picture).array();
    }

    /** The PC's picture as JPEG, drawn again only after a change. Caller holds the lock. */
    private byte[] picture() throws Exception {
        if (jpeg != null && jpegVersion == version) return jpeg;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int u = Math.max(8, height / 36);
        g.setPaint(new GradientPaint(0, 0, new Color(0x1f3b57), 0, height, new Color(0x0d1b2a)));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x11161d));
        g.fillRect(0, height - 2 * u, width, 2 * u);
        text(g, name + " · стенд", u, height - u * 2 / 3, Color.WHITE, u, false);

        int wx = width / 16, wy = height / 12, ww = width * 9 / 16, wh = height * 2 / 3;
        g.setColor(new Color(0xf4f4f4));
        g.fillRect(wx, wy, ww, wh);
        g.setColor(new Color(0x2b5797));
        g.fillRect(wx, wy, ww, u * 3 / 2);
        text(g, windowTitle, wx + u / 2, wy + u * 11 / 10, Color.WHITE, u * 9 / 10, true);
        List<String> lines = wrap(typed + "|", u, ww - u);
        int rows = (wh - 3 * u) / (u * 6 / 5);
        int top = wy + 3 * u;
        for (String line : lines.subList(Math.max(0, lines.size() - rows), lines.size())) {
            text(g, line, wx + u / 2, top, new Color(0x202020), u, false);
            top += u * 6 / 5;
        }

        int px = wx + ww + u, py = wy;
        g.setColor(new Color(0, 0, 0, 150));
        g.fillRect(px, py, width - px - u, 7 * u);
        String[] info = {
            String.format(Locale.ROOT, "Указатель: %.3f × %.3f%s", x, y, held ? " · кнопка нажата" : ""),
            "Последний ввод: " + last,
            "Прокрутка: " + scroll,
            "Буфер ПК: " + shorten(clipboard, 32),
        };
        for (int i = 0; i < info.length; i++) text(g, info[i], px + u / 2, py + u * 3 / 2 + i * u * 3 / 2, Color.WHITE, u * 4 / 5, i == 0);
        if (taskManager) {
            int tx = width / 3, ty = height / 3;
            g.setColor(new Color(0xe9e9e9));
            g.fillRect(tx, ty, width / 3, height / 3);
            g.setColor(new Color(0x333333));
            g.fillRect(tx, ty, width / 3, u * 3 / 2);
            text(g, "Диспетчер задач", tx + u / 2, ty + u * 11 / 10, Color.WHITE, u * 9 / 10, true);
            text(g, "ONIX Remote Bridge · Codex · Блокнот", tx + u / 2, ty + 3 * u, Color.BLACK, u * 4 / 5, false);
        }

        int cx = (int) Math.round(x * (width - 1)), cy = (int) Math.round(y * (height - 1));
        Polygon arrow = new Polygon(new int[] {cx, cx, cx + u * 4 / 10, cx + u * 7 / 10, cx + u * 9 / 10, cx + u * 6 / 10, cx + u * 11 / 10},
            new int[] {cy, cy + u * 16 / 10, cy + u * 12 / 10, cy + u * 19 / 10, cy + u * 18 / 10, cy + u * 11 / 10, cy + u * 11 / 10}, 7);
        g.setColor(held ? new Color(0xffc940) : Color.WHITE);
        g.fillPolygon(arrow);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(Math.max(1, u / 10f)));
        g.drawPolygon(arrow);
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "jpg", out)) throw new IllegalStateException("no JPEG writer");
        jpeg = out.toByteArray();
        jpegVersion = version;
        return jpeg;
    }

    /** Draws text; a machine without fonts still gets the rest of the picture. */
    private static void text(Graphics2D g, String text, int x, int y, Color color, int size, boolean bold) {
        try {
            g.setColor(color);
            g.setFont(new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size));
            g.drawString(text, x, y);
        } catch (Throwable ignored) {
            // No usable font on this machine.
        }
    }

    private static List<String> wrap(String text, int size, int widthPx) {
        List<String> lines = new ArrayList<>();
        FontMetrics metrics;
        try {
            metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
                .getFontMetrics(new Font(Font.SANS_SERIF, Font.PLAIN, size));
        } catch (Throwable noFonts) {
            metrics = null;
        }
        for (String paragraph : text.replace("\t", "    ").split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (char c : paragraph.toCharArray()) {
                line.append(c);
                boolean full = metrics == null ? line.length() > widthPx / (size * 6 / 10 + 1) : metrics.stringWidth(line.toString()) > widthPx;
                if (full) {
                    lines.add(line.substring(0, line.length() - 1));
                    line.setLength(0);
                    line.append(c);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    private static String shorten(String text, int max) {
        String flat = text.replace('\n', ' ');
        return flat.length() > max ? flat.substring(0, max) + "…" : flat;
    }
}
