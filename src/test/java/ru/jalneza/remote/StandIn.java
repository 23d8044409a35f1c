package ru.jalneza.remote;

import android.content.Context;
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
}
