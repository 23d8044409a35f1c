/*
 * Runs chat-list requests on a worker executor and delivers each provider's result or error
 * through a main-thread Handler. fetch checks the filter and turns "all" into one or two
 * per-provider requests, so one fetch may produce two callbacks. dispatch builds the JSON body and
 * posts it to api/threads with a 65000 timeout.
 */
package ru.jalneza.remote;

import android.os.Handler;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class ChatCatalogClient {
    private final ExecutorService workers;
    private final Handler main;

    interface Listener {
        void onResult(String provider, JSONObject response);

        void onError(String provider, String message);
    }

    ChatCatalogClient(ExecutorService workers, Handler main) {
        this.workers = workers;
        this.main = main;
    }

    void fetch(RemoteApi api, String filter, String cursor, boolean archived, Listener listener) {
        if (api == null || listener == null) return;
        // An unknown filter throws, while a null api or listener only makes fetch return without
        // doing anything.
        if (!"all".equals(filter) && !"codex".equals(filter) && !"chatgpt".equals(filter))
            throw new IllegalArgumentException("Unknown chat filter");
        if ("all".equals(filter)) {
            dispatch(api, "codex", cursor, archived, listener);
            // Archive and paging requests go to Codex only.
            if (!archived && (cursor == null || cursor.isEmpty())) {
                dispatch(api, "chatgpt", null, false, listener);
            }
        } else {
            dispatch(api, filter, cursor, archived, listener);
        }
    }

    private void dispatch(RemoteApi api, String provider, String cursor, boolean archived, Listener listener) {
        workers.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("provider", provider);
                // The archived flag and the cursor reach the body only for codex, so a chatgpt
                // request always sends archived false and no cursor.
                body.put("archived", archived && "codex".equals(provider));
                if (cursor != null && !cursor.isEmpty() && "codex".equals(provider)) body.put("cursor", cursor);
                JSONObject response = api.post("api/threads", body, 65000);
                main.post(() -> listener.onResult(provider, response));
            } catch (Exception e) {
                // A null exception message is replaced with a fixed text, so onError never
                // receives null.
                String message = e.getMessage() == null ? "Не удалось получить список" : e.getMessage();
                main.post(() -> listener.onError(provider, message));
            }
        });
    }
}
