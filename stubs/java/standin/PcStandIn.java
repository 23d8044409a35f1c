// Stand-in for the app's server: the stand-in PC, its picture (WebSocket screen/v2/live) and its input (api/desktop/input).
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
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
import org.json.JSONObject;

/** The PC the phone watches and drives: a picture of what it received (pointer, held button, scroll, text, clipboard, last input). */
public final class PcStandIn {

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
    private boolean held;
    private int scroll;
    private final StringBuilder typed = new StringBuilder();
    private String last = "—", clipboard;
    private long version = 1, jpegVersion;
    private byte[] jpeg;
    private final List<JSONObject> inputs = new ArrayList<>();

    PcStandIn(JSONObject data, StandInServer server) throws Exception {
        this.server = server;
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

    /** One api/desktop/input body. */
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
                point(m);
                scroll += m.optInt("delta");
                last = "scroll " + m.optInt("delta");
            }
            case "key", "key_combo", "shortcut" -> last = action + " " + m.optString("key", m.optString("name")) + " " + m.optString("mods", "");
            case "text" -> {
                typed.append(m.optString("text"));
                last = "text «" + shorten(m.optString("text"), 24) + "»";
            }
            case "paste" -> {
                clipboard = m.optString("text");
                last = "paste " + clipboard.length() + " симв.";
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
                .put("lastInput", last).put("clipboard", clipboard).put("scroll", scroll);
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

    /** An ONC2 packet: 40-byte big-endian header with the cursor, then the JPEG. */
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
        g.setColor(new Color(0x0d1b2a));
        g.fillRect(0, 0, width, height);
        int px = width / 16, py = height / 12;
        g.setColor(new Color(0xf4f4f4));
        g.fillRect(px, py, width - 2 * px, 9 * u);
        String[] info = {
            String.format(Locale.ROOT, "Указатель: %.3f × %.3f%s", x, y, held ? " · кнопка нажата" : ""),
            "Последний ввод: " + last,
            "Прокрутка: " + scroll,
            "Текст: " + shorten(typed.toString(), 48),
            "Буфер ПК: " + shorten(clipboard, 32),
        };
        for (int i = 0; i < info.length; i++) text(g, info[i], px + u / 2, py + u * 3 / 2 + i * u * 3 / 2, new Color(0x202020), u, i == 0);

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

    private static String shorten(String text, int max) {
        String flat = text.replace('\n', ' ');
        return flat.length() > max ? flat.substring(0, max) + "…" : flat;
    }
}
