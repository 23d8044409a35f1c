/*
 * Builds a wss endpoint under an https base and streams binary screen packets from it to a Sink.
 * Endpoint and header building reject anything other than an https base and a single-line session.
 * The constructor permits plain ws only to 127.0.0.1. Text messages close the connection, and
 * binary messages are copied into a fresh array before the sink receives them.
 */
package ru.jalneza.remote.screen;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

/** Secure UI-independent transport confined to the canonical ONS2 endpoint. */
public final class OnsSocket extends WebSocketClient {
    public interface Sink {
        void opened();
        void packet(byte[] bytes);
        void ended(int code);
    }

    private final Sink sink;

    public static URI endpoint(String rawBase) {
        URI base = URI.create(rawBase);
        if (!"https".equalsIgnoreCase(base.getScheme()) || base.getHost() == null ||
            base.getUserInfo() != null || base.getQuery() != null || base.getFragment() != null) {
            throw new IllegalArgumentException("HTTPS base required");
        }
        String path = base.getRawPath();
        if (path == null || path.isEmpty()) path = "/";
        if (!path.endsWith("/")) path += "/";
        return URI.create("wss://" + base.getRawAuthority() + path + "screen/v2/live");
    }

    private static Map<String, String> headers(URI endpoint, String session) {
        // A CR or LF in the cookie would split the header line, so they are refused.
        if (session == null || session.isEmpty() || session.indexOf('\r') >= 0 || session.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("session required");
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", session);
        // For wss, Origin uses the endpoint's authority; other schemes get a fixed https origin.
        headers.put("Origin", "wss".equals(endpoint.getScheme()) ?
            "https://" + endpoint.getRawAuthority() : "https://screen-service.example");
        headers.put("X-ONIX-Client", "android");
        return headers;
    }

    public OnsSocket(String base, String session, Sink sink) {
        this(endpoint(base), session, sink);
    }

    OnsSocket(URI endpoint, String session, Sink sink) {
        // No extensions; the draft's buffer limit matches the largest packet OnsFrame.parse
        // accepts, and 4000 is the connect timeout in milliseconds.
        super(endpoint, new Draft_6455(Collections.emptyList(), OnsFrame.HEADER + OnsFrame.MAX_JPEG),
            headers(endpoint, session), 4_000);
        this.sink = Objects.requireNonNull(sink);
        if ("wss".equals(endpoint.getScheme())) setSocketFactory(SSLSocketFactory.getDefault());
        else if (!("ws".equals(endpoint.getScheme()) && "127.0.0.1".equals(endpoint.getHost()))) {
            throw new IllegalArgumentException("secure websocket required");
        }
        // Connection-lost checking runs at an interval of 8 seconds.
        setConnectionLostTimeout(8);
    }

    @Override public void onOpen(ServerHandshake ignored) { sink.opened(); }
    @Override public void onMessage(String ignored) { close(CloseFrame.REFUSE, "Binary required"); }
    @Override public void onMessage(ByteBuffer bytes) {
        // Oversized messages close the connection with TOOBIG instead of reaching the sink.
        if (bytes.remaining() > OnsFrame.HEADER + OnsFrame.MAX_JPEG) {
            close(CloseFrame.TOOBIG, "Frame too large");
            return;
        }
        // Copied into a new array so the sink holds bytes independent of the library's buffer.
        byte[] copy = new byte[bytes.remaining()];
        bytes.get(copy);
        sink.packet(copy);
    }
    /**
     * Every close, local or remote, reaches the sink with its code.
     */
    @Override public void onClose(int code, String reason, boolean remote) { sink.ended(code); }
    @Override public void onError(Exception ignored) {}
}
