/*
 * Accepts only https URLs on the default port under two fixed host and path pairs. It also turns a
 * scanned pairing URL into HOME carrying the pairing fragment.
 */
package ru.jalneza.remote;

import java.net.URI;

public final class RemotePolicy {
    public static final String HOME = "https://api.service.example/mobile/";

    public static boolean trusted(String url) {
        try {
            URI u = new URI(url);
            // && binds tighter than ||, so each host is tied to its own path prefix.
            boolean hosted = "https".equalsIgnoreCase(u.getScheme()) && ("api.service.example".equalsIgnoreCase(u.getHost()) && u.getRawPath() != null && u.getRawPath().startsWith("/mobile/") || "service.example".equalsIgnoreCase(u.getHost()) && u.getRawPath() != null && u.getRawPath().startsWith("/codex-remote/"));
            // Rejects user info, any port other than 443, and any percent escape, dot-dot or
            // backslash in the raw path, so the path cannot leave the checked prefix.
            return hosted && u.getRawUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443) &&
                    !u.getRawPath().contains("%") &&
                    !u.getRawPath().contains("..") && !u.getRawPath().contains("\\");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String connection(String scanned) {
        if (!trusted(scanned)) return null;
        try {
            String f = new URI(scanned).getRawFragment();
            // Keeps only a fragment of exactly pair= followed by 43 letters, digits, underscores
            // or hyphens. A trusted URL without one returns null.
            if (f != null && f.matches("pair=[A-Za-z0-9_-]{43}")) return HOME + "#" + f;
        } catch (Exception ignored) {}
        return null;
    }
}
