/*
 * Static checks that decide whether a remote host is accepted and whether a failed request is
 * worth retrying. Network-level failures and gateway-style HTTP errors count as transient, while
 * TLS failures never do.
 */
package ru.jalneza.remote;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

final class RemoteBackupPolicy {
    private RemoteBackupPolicy() {}

    static boolean allowedHost(String host) {
        if (host == null) return false;
        final String h = host.toLowerCase(Locale.ROOT);
        // Case-insensitive. It matches the two named hosts exactly, or any host ending in one of
        // the tunnel suffixes; null is rejected.
        return h.equals("service.example") || h.equals("api.service.example") || h.endsWith(".ts.net")
                || h.endsWith(".ngrok-free.app") || h.endsWith(".ngrok.app")
                || h.endsWith(".trycloudflare.com");
    }

    static boolean recoverable(IOException error) {
        // Walks the cause chain from the outside in, and the first matching type decides. So an
        // SSLException nested under a plain IOException is still not retried, and a chain with no
        // match returns false.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof SSLException) return false;
            if (t instanceof UnknownHostException || t instanceof ConnectException ||
                    t instanceof NoRouteToHostException || t instanceof SocketTimeoutException ||
                    t instanceof SocketException) return true;
        }
        return false;
    }

    static boolean retryableHttp(int status) {
        // Only 502, 503 and 504 are retried; every other status, 500 included, is not.
        return status == HttpURLConnection.HTTP_BAD_GATEWAY || status == HttpURLConnection.HTTP_UNAVAILABLE
                || status == HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
    }
}
