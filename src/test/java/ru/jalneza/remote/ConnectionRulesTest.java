/*
 * Checks the connection rules under Robolectric with the application's own SharedPreferences. One
 * part covers migration of the legacy "remote_session" file into per-profile session preferences.
 * The rest covers profile and backup address normalisation, which failures the backup path
 * retries, and which pairing links are accepted. Tests seed or read the legacy file directly, then
 * call static methods of RemoteProfiles, RemoteBackupPolicy and RemotePolicy. Refusals are matched
 * on their exact user-facing message through refused.
 */
package ru.jalneza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the sign-in and profiles rest on: RemoteProfiles, RemoteBackupPolicy, RemotePolicy. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {
    /**
     * Key of the background reply switch; the tests expect it to move out of the legacy file into
     * the active profile's session preferences.
     */
    private static final String FLAG = BackgroundReplyService.PREF_ENABLED;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The legacy session file where the cookie and the flag lived before profiles existed.
     */
    private final SharedPreferences shared = context.getSharedPreferences("remote_session", Context.MODE_PRIVATE);

    /**
     * Unlike Runnable, this lets the tested call throw checked exceptions.
     */
    private interface Call { void run() throws Exception; }

    /**
     * Passes only when the call throws an Exception whose message equals message exactly. fail
     * throws an AssertionError, which is not an Exception, so an accepted call is not swallowed by
     * the catch and fails the test with "принято: " and the expected text.
     */
    private static void refused(String message, Call call) {
        try {
            call.run();
            fail("принято: " + message);
        } catch (Exception refusal) {
            assertEquals(message, refusal.getMessage());
        }
    }

    @Test public void firstRunMovesTheOldSessionIntoTheDefaultProfile() {
        shared.edit().putString("cookie", "onix_remote=old").putBoolean(FLAG, true).apply();
        // The first profile read performs the migration, leaving exactly one default profile.
        assertEquals(1, RemoteProfiles.list(context).size());
        assertEquals(RemoteProfiles.DEFAULT_BASE, RemoteProfiles.active(context).baseUrl);
        SharedPreferences session = RemoteProfiles.activePreferences(context);
        assertEquals("onix_remote=old", session.getString("cookie", null));
        assertTrue(session.getBoolean(FLAG, false));
        // The legacy keys are removed, not copied, so a second migration cannot pick them up
        // again.
        assertFalse(shared.contains("cookie") || shared.contains(FLAG));
    }

    @Test public void defaultProfileLeavesTheLegacyAddressAndTheFlagMovesToTheActiveProfile() {
        // The stored default profile carries another address and a RELAY connection name, and the
        // active profile p2 has no connectionName at all.
        shared.edit().putString("connection_profiles_json", "[{\"id\":\"onix_default\",\"name\":\"Мой профиль\",\"connectionName\":\"RELAY\","
                + "\"baseUrl\":\"https://remote-desk.example/codex-remote/\"},{\"id\":\"p2\",\"name\":\"Дом\",\"baseUrl\":\"https://home.example/mobile/\"}]")
                .putString("active_connection_profile", "p2").putBoolean(FLAG, true).apply();
        // The default profile keeps DEFAULT_BASE even though the stored JSON names a different
        // address.
        assertEquals(RemoteProfiles.DEFAULT_BASE, RemoteProfiles.list(context).get(0).baseUrl);
        // With no connectionName stored for p2, its name "Дом" is reported as the connection name.
        assertEquals("Дом", RemoteProfiles.active(context).connectionName);
        // The legacy flag lands in the session preferences of the active profile p2, not in the
        // default profile's.
        assertTrue(context.getSharedPreferences(RemoteProfiles.sessionPrefsName("p2"), Context.MODE_PRIVATE).getBoolean(FLAG, false));
        assertFalse(shared.contains(FLAG));
    }

    @Test public void profilesRefuseDuplicatesBadNamesAndDeletingTheLastOrActiveOne() throws Exception {
        RemoteProfiles.Profile office = RemoteProfiles.add(context, "  Офис  ", "Tailscale", "https://pult.example");
        // The name is trimmed, and an address with no path gets "/codex-remote/" appended.
        assertEquals("Офис", office.name);
        assertEquals("https://pult.example/codex-remote/", office.baseUrl);
        // The default path depends on the host: with no path this one gets "/mobile/". An explicit
        // path like "/x" is kept, spaces trimmed, a trailing slash added and port 8443 kept.
        assertEquals("https://api.remote-desk.example/mobile/", RemoteProfiles.normalizeBaseUrl("https://api.remote-desk.example"));
        assertEquals("https://h.example:8443/x/", RemoteProfiles.normalizeBaseUrl(" https://h.example:8443/x "));
        // Duplicates are compared after normalising, so an upper-case host with the same path
        // counts as the same address.
        refused("Для этого адреса уже есть профиль", () -> RemoteProfiles.add(context, "Копия", "RELAY", "https://PULT.example/codex-remote/"));
        refused("Укажите название профиля", () -> RemoteProfiles.add(context, " ", "RELAY", "https://a.example/"));
        // A 41-character name is refused with this message.
        refused("Название профиля должно быть короче 40 символов", () -> RemoteProfiles.add(context, "я".repeat(41), "RELAY", "https://a.example/"));
        refused("Введите HTTPS-адрес пульта без логина, параметров и фрагмента", () -> RemoteProfiles.add(context, "Дом", "RELAY", "https://a.example/?k=1"));
        // The default profile is active here, so it cannot be deleted while another profile still
        // exists.
        refused("Сначала переключитесь на другой профиль", () -> RemoteProfiles.delete(context, RemoteProfiles.DEFAULT_ID));
        RemoteProfiles.delete(context, office.id);
        // Once office is gone, the default is both last and active, and the last-profile message
        // is the one reported.
        refused("Нельзя удалить последний профиль", () -> RemoteProfiles.delete(context, RemoteProfiles.DEFAULT_ID));
    }

    @Test public void backupAddressesAreTrustedTunnelsOnly() throws Exception {
        // With nothing set, the default profile's backup address is this one.
        assertEquals("https://remote-desk.example/codex-remote/", RemoteProfiles.backupBaseUrl(context, RemoteProfiles.DEFAULT_ID));
        RemoteProfiles.setBackupBaseUrl(context, "p2", " https://Box.TS.net:443/mobile/ ");
        // Host case is lowered, spaces trimmed and the default port 443 dropped.
        assertEquals("https://box.ts.net/mobile/", RemoteProfiles.backupBaseUrl(context, "p2"));
        RemoteProfiles.setBackupBaseUrl(context, "p2", " ");
        // A blank address clears the backup to an empty string instead of being refused.
        assertEquals("", RemoteProfiles.backupBaseUrl(context, "p2"));
        // Refused: plain http, the bare ts.net domain, a non-default port, an unlisted host and a
        // fragment.
        for (String address : new String[]{"http://box.ts.net/", "https://ts.net/", "https://box.ts.net:8443/", "https://evil.example/", "https://box.ts.net/#x"}) {
            refused("Резерв: нужен HTTPS-адрес доверенного ts.net / ngrok / trycloudflare без параметров", () -> RemoteProfiles.normalizeBackupBaseUrl(address));
        }
        // An allowed path must end with a slash; "/mobile" without one is refused with the path
        // message.
        refused("Резерв: путь только /, /mobile/ или /codex-remote/", () -> RemoteProfiles.normalizeBackupBaseUrl("https://a.ngrok.app/mobile"));
    }

    @Test public void backupPolicyRetriesOnlyNetworkFailuresAndGatewayErrors() {
        // Hosts match case-insensitively as subdomains of the tunnel domains.
        assertTrue(RemoteBackupPolicy.allowedHost("A.TryCloudflare.com") && RemoteBackupPolicy.allowedHost("x.ngrok-free.app"));
        // The bare ngrok.app domain, a ts.net label placed inside another domain, and null are all
        // refused.
        assertFalse(RemoteBackupPolicy.allowedHost("ngrok.app") || RemoteBackupPolicy.allowedHost("ts.net.evil.example") || RemoteBackupPolicy.allowedHost(null));
        // Network causes count whether they are the exception itself or its cause.
        assertTrue(RemoteBackupPolicy.recoverable(new SocketTimeoutException()) && RemoteBackupPolicy.recoverable(new IOException(new UnknownHostException())));
        assertFalse(RemoteBackupPolicy.recoverable(new SSLHandshakeException("certificate")) || RemoteBackupPolicy.recoverable(new IOException("closed")));
        // An SSLException in the chain refuses a retry even when a ConnectException lies beneath
        // it.
        assertFalse(RemoteBackupPolicy.recoverable(new IOException(new SSLException("tls", new ConnectException()))));
        // Only the gateway codes 502, 503 and 504 are retried among those checked; 500 and 401 are
        // not.
        assertTrue(RemoteBackupPolicy.retryableHttp(502) && RemoteBackupPolicy.retryableHttp(503) && RemoteBackupPolicy.retryableHttp(504));
        assertFalse(RemoteBackupPolicy.retryableHttp(500) || RemoteBackupPolicy.retryableHttp(401));
    }

    @Test public void pairingLinksComeOnlyFromTheServiceHosts() {
        // A 43-character token, ten copies of "Ab_-" plus "xyz", made only of URL-safe characters.
        String pair = "pair=" + "Ab_-".repeat(10) + "xyz";
        // Accepted: https with /mobile/ on the api host or /codex-remote/ on the bare host, with
        // port 443 allowed.
        assertTrue(RemotePolicy.trusted("https://api.service.example/mobile/x") && RemotePolicy.trusted("https://service.example:443/codex-remote/"));
        // Refused: http, the wrong path for the host, encoded or plain dot segments, user info,
        // another port, and null.
        for (String link : new String[]{"http://api.service.example/mobile/", "https://service.example/mobile/", "https://api.service.example/mobile/%2e%2e/",
                "https://api.service.example/mobile/../x", "https://u@api.service.example/mobile/", "https://api.service.example:8443/mobile/", null}) {
            assertFalse(link, RemotePolicy.trusted(link));
        }
        // A trusted link is reduced to HOME plus its pair fragment, so the link's own path ("app")
        // is dropped.
        assertEquals(RemotePolicy.HOME + "#" + pair, RemotePolicy.connection("https://service.example/codex-remote/app#" + pair));
        // A pair token as short as "short" yields no connection.
        assertNull(RemotePolicy.connection("https://api.service.example/mobile/#pair=short"));
        assertNull(RemotePolicy.connection("https://evil.example/mobile/#" + pair));
    }
}
