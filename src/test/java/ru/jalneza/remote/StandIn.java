package ru.jalneza.remote;

import android.content.Context;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** Test helper: the stand-in server of stubs/, started once, and a profile on this machine pointing at it. */
final class StandIn {
    private static StandInServer server;

    static synchronized StandInServer server() throws Exception {
        if (server == null) server = StandInServer.start();
        return server;
    }

    /** Adds (or reuses) the profile for the stand-in and makes it active, as a user would in the profiles dialog. */
    static Context useServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String base = server().baseUrl();
        for (RemoteProfiles.Profile profile : RemoteProfiles.list(context)) {
            if (profile.baseUrl.equals(base)) { RemoteProfiles.setActive(context, profile.id); return context; }
        }
        RemoteProfiles.setActive(context, RemoteProfiles.add(context, "Стенд", "Локально", base).id);
        return context;
    }

    /** Signs in through the app's own RemoteApi and returns the account that api/me gives. */
    static JSONObject signIn(String login, String pin) throws Exception {
        RemoteApi api = new RemoteApi(useServer());
        api.login(login, pin);
        return api.me().getJSONObject("account");
    }

    /** How many times the stand-in has taken this request line. */
    static long count(String request) { return server.requests().stream().filter(request::equals).count(); }

    /** A throwaway HTTPS server on localhost with the stand-in's certificate, handling /mobile/; returns its base URL. */
    static String localServer(HttpHandler handler) throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/mobile/", handler);
        server.start();
        return "https://localhost:" + server.getAddress().getPort() + "/mobile/";
    }
}
