/*
 * Holds Codex and ChatGPT thread rows, fills them from ChatCatalogClient responses and rebuilds a
 * LinearLayout of grouped cards, along with badges, a summary and the archive button state. load
 * bumps an epoch, resets state, marks which providers are pending and calls fetch. Its callbacks
 * drop answers whose epoch, profile generation or closed flag no longer match; otherwise they
 * update pending, error, cursor and staleness and then render. render works only from the fields
 * and the search text, and each run reports the loading state to the Listener. After close, load
 * and render do nothing.
 */
package ru.jalneza.remote;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders the chat list. Each row is tagged with its thread identifier, and responses from
 * superseded requests or another profile generation are ignored.
 */
final class ChatHubListController {
    interface Listener {
        void open(String threadId, String title);
        void more(String cursor);
        void loading(boolean active);
    }

    private final Context context;
    private final ChatCatalogClient catalog;
    private final LinearLayout list;
    private final TextView summary;
    private final TextView codexBadge;
    private final TextView gptBadge;
    private final EditText search;
    private final Button archive;
    private final LongSupplier profileGeneration;
    private final Supplier<String> selectedThread;
    private final Listener listener;
    /**
     * put on an existing id replaces the row data but keeps its first position, so a repeated id
     * across responses is not duplicated.
     */
    private final LinkedHashMap<String, JSONObject> codexRows = new LinkedHashMap<>();
    private final LinkedHashMap<String, JSONObject> gptRows = new LinkedHashMap<>();
    private boolean codexPending;
    private boolean gptPending;
    private String codexError = "";
    private String gptError = "";
    /**
     * Set when the chatgpt response reports providers.chatgpt.state as "stale"; the badge then
     * shows a cache marker instead of a count.
     */
    private boolean gptStale;
    private String filter = "all";
    /**
     * Codex paging cursor from the last codex response; an empty value hides the load-more button.
     */
    private String cursor = "";
    private boolean archived;
    /**
     * Incremented by every load and by close; each load's callbacks capture their value and ignore
     * answers once it has moved on.
     */
    private int epoch;
    private boolean closed;

    ChatHubListController(Context context, ChatCatalogClient catalog, LinearLayout list, TextView summary,
                         TextView codexBadge, TextView gptBadge, EditText search, Button archive,
                         LongSupplier profileGeneration, Supplier<String> selectedThread,
                         Listener listener) {
        this.context = context;
        this.catalog = catalog;
        this.list = list;
        this.summary = summary;
        this.codexBadge = codexBadge;
        this.gptBadge = gptBadge;
        this.search = search;
        this.archive = archive;
        this.profileGeneration = profileGeneration;
        this.selectedThread = selectedThread;
        this.listener = listener;
    }

    void close() {
        closed = true;
        // Bumping epoch makes the callbacks of in-flight requests return early, because their
        // request no longer equals epoch.
        epoch++;
        codexRows.clear();
        gptRows.clear();
    }

    boolean loading() {
        return codexPending || gptPending;
    }

    void load(RemoteApi connector, String selectedFilter, String currentCursor,
              boolean withArchived, long generation, boolean loadingMore) {
        // selectedFilter is dereferenced next, so it must not be null; an unknown filter returns
        // without touching any state.
        if (closed || connector == null) return;
        if (!selectedFilter.equals("all") && !selectedFilter.equals("codex") && !selectedFilter.equals("chatgpt")) return;
        int request = ++epoch;
        filter = selectedFilter;
        archived = withArchived;
        // A load-more call keeps the existing rows and errors and only adds the next Codex page.
        if (!loadingMore) {
            cursor = "";
            // Both errors clear, so a failure of a group the filter no longer covers is not shown.
            codexError = "";
            gptError = "";
            // Only the groups the new filter covers are cleared; for example, switching to "codex"
            // leaves gptRows in place, and render hides them.
            if (!"chatgpt".equals(filter)) codexRows.clear();
            if (!"codex".equals(filter)) { gptRows.clear(); gptStale = false; }
        }
        codexPending = !"chatgpt".equals(filter);
        // ChatGPT counts as pending only on a fresh, non-archived load, which is the case in which
        // fetch sends the chatgpt request under the "all" filter.
        gptPending = !"codex".equals(filter) && !archived && !loadingMore;
        // Rendering before the fetch shows the skeleton, or the kept rows with pending badges,
        // right away.
        render();
        catalog.fetch(connector, filter, currentCursor, withArchived, new ChatCatalogClient.Listener() {
            @Override public void onResult(String provider, JSONObject response) {
                // A later load or close changes epoch, and a profile switch changes the
                // generation; any such answer is dropped without touching state.
                if (closed || request != epoch || generation != profileGeneration.getAsLong()) return;
                String answered = response.optString("provider", "");
                // A response labelled with another provider becomes an error for the requesting
                // provider through onError, which repeats the staleness check.
                if (!provider.equals(answered)) { onError(provider, "Ответ другого источника"); return; }
                if ("codex".equals(provider)) {
                    codexPending = false;
                    codexError = "";
                    Object next = response.opt("nextCursor");
                    // A missing or JSON null nextCursor becomes "", and so does the text "null" in
                    // any case, so the load-more button appears only for a real cursor.
                    cursor = next == null || next == JSONObject.NULL ? "" : String.valueOf(next);
                    if ("null".equalsIgnoreCase(cursor)) cursor = "";
                } else {
                    gptPending = false;
                    gptError = "";
                    JSONObject providers = response.optJSONObject("providers");
                    JSONObject status = providers == null ? null : providers.optJSONObject("chatgpt");
                    gptStale = status != null && "stale".equals(status.optString("state", ""));
                }
                JSONArray threads = response.optJSONArray("threads");
                for (int index = 0; threads != null && index < threads.length(); index++) {
                    JSONObject item = threads.optJSONObject(index);
                    if (item == null) continue;
                    String id = item.optString("id", "");
                    String itemProvider = item.optString("provider", "");
                    // Items with no provider field are accepted; items naming another provider are
                    // skipped.
                    if (!itemProvider.isEmpty() && !provider.equals(itemProvider)) continue;
                    // ChatGPT keeps only ids of the form gpt: plus 64 lowercase hex digits. Codex
                    // keeps only UUID-shaped ids in any case, with a version digit of 1–8 and a
                    // variant of 8, 9, a or b. Any other item is dropped without an error.
                    if ("chatgpt".equals(provider)) { if (id.matches("gpt:[a-f0-9]{64}")) gptRows.put(id, item); }
                    else if ("codex".equals(provider) && id.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) codexRows.put(id, item);
                }
                render();
            }
            @Override public void onError(String provider, String message) {
                if (closed || request != epoch || generation != profileGeneration.getAsLong()) return;
                // Any provider other than codex is handled as chatgpt here.
                if ("codex".equals(provider)) { codexPending = false; codexError = message; }
                else { gptPending = false; gptError = message; }
                render();
            }
        });
    }

    void render() {
        if (closed || list == null) return;
        list.removeAllViews();
        // Search is a case-insensitive substring match on the title plus the preview, using the
        // trimmed needle lowercased in the root locale.
        String needle = search == null ? "" : search.getText().toString().toLowerCase(Locale.ROOT).trim();
        boolean gptFirst = ChatOrderPolicy.chatgptFirst(selectedThread.get());
        int count = 0;
        int codexCount = 0;
        int gptCount = 0;
        for (int pass = 0; pass < 2; pass++) {
            // The ChatGPT rows come first only while a gpt: thread is selected.
            boolean chatGptRows = gptFirst ? pass == 0 : pass == 1;
            Iterable<JSONObject> rows = chatGptRows
                    ? gptRows.values()
                    : ChatOrderPolicy.recentFirst(codexRows.values(), item -> item.optDouble("updatedAt", 0));
            int groupCount = 0;
            for (JSONObject item : rows) {
                String id = item.optString("id", "");
                // A group the filter excludes is skipped row by row, so it never reaches the
                // heading step and gets no heading.
                if ("codex".equals(filter) && chatGptRows) continue;
                if ("chatgpt".equals(filter) && !chatGptRows) continue;
                String title = item.optString("title", "");
                String haystack = (title + " " + item.optString("preview", "")).toLowerCase(Locale.ROOT);
                if (!needle.isEmpty() && !haystack.contains(needle)) continue;
                // The heading is added just before a group's first visible row, so a group fully
                // hidden by search gets none; the first heading in the list gets a 7 dp top margin
                // instead of 17.
                if (groupCount == 0) {
                    TextView heading = OnixChatVisuals.caption(context,
                            chatGptRows ? "CHATGPT  /  ИСТОРИЯ" : "CODEX  /  РАБОЧИЕ ЧАТЫ");
                    LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1,
                            OnixChatVisuals.dp(context, 29));
                    headingParams.topMargin = OnixChatVisuals.dp(context, count == 0 ? 7 : 17);
                    list.addView(heading, headingParams);
                }
                groupCount++;
                count++;
                if (chatGptRows) gptCount++; else codexCount++;
                String openTitle = item.optString("title", "Диалог");
                // id and openTitle are captured per row, so a tap opens that row's thread; the
                // card is marked selected when its id equals the selected thread.
                LinearLayout row = ChatThreadCard.create(context, item, id.equals(selectedThread.get()),
                        ignored -> listener.open(id, openTitle));
                row.setTag(id);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.topMargin = OnixChatVisuals.dp(context, 8);
                list.addView(row, rowParams);
            }
        }
        // With no visible rows, the skeleton names Codex while it is pending, otherwise ChatGPT.
        // Once nothing is pending, the empty card shows an error text if either error is set, and
        // otherwise a no-dialogs or no-matches text depending on the search.
        if (count == 0) {
            if (loading()) {
                LinearLayout loadingView = OnixChatVisuals.skeleton(context,
                        codexPending ? "CODEX  /  ЗАГРУЗКА" : "CHATGPT  /  ЗАГРУЗКА");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = OnixChatVisuals.dp(context, 10);
                list.addView(loadingView, params);
            } else {
                LinearLayout empty = OnixChatVisuals.vertical(context);
                empty.setPadding(OnixChatVisuals.dp(context, 18), OnixChatVisuals.dp(context, 20),
                        OnixChatVisuals.dp(context, 18), OnixChatVisuals.dp(context, 20));
                empty.setBackground(OnixChatVisuals.gradient(context, false));
                String message = codexError.isEmpty() && gptError.isEmpty()
                        ? (needle.isEmpty() ? "Нет доступных диалогов" : "Совпадений не найдено")
                        : "Не удалось получить диалоги";
                empty.addView(OnixChatVisuals.label(context, message, 15, 0xffedf5fb, true),
                        new LinearLayout.LayoutParams(-1, OnixChatVisuals.dp(context, 30)));
                empty.addView(OnixChatVisuals.label(context,
                        "Проверьте подключение или нажмите кнопку обновления.", 11, 0xff8ea4b7, false),
                        new LinearLayout.LayoutParams(-1, -2));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = OnixChatVisuals.dp(context, 8);
                list.addView(empty, params);
            }
        }
        // The load-more button appears under any non-chatgpt filter while a Codex cursor is held,
        // and hands that cursor to the listener.
        if (!cursor.isEmpty() && !"chatgpt".equals(filter)) {
            TextView more = OnixChatVisuals.filter(context, "Показать ещё диалоги Codex");
            more.setOnClickListener(ignored -> listener.more(cursor));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, OnixChatVisuals.dp(context, 44));
            params.topMargin = OnixChatVisuals.dp(context, 13);
            list.addView(more, params);
        }
        if (codexBadge != null) {
            // Badge priority is pending, then error, then the number of Codex rows actually drawn
            // after the filter and search.
            codexBadge.setText("CODEX  " + (codexPending ? "…" : !codexError.isEmpty() ? "ОШИБКА" : String.valueOf(codexCount)));
            codexBadge.setTextColor(!codexError.isEmpty() ? 0xffef8c97 : 0xff38b5ff);
        }
        if (gptBadge != null) {
            // The GPT badge adds a stale state between error and count, while its colour reflects
            // only the error.
            gptBadge.setText("GPT  " + (gptPending ? "…" : !gptError.isEmpty() ? "ОШИБКА"
                    : gptStale ? "КЭШ" : String.valueOf(gptCount)));
            gptBadge.setTextColor(gptError.isEmpty() ? 0xff82d9ff : 0xffef8c97);
        }
        if (summary != null) {
            String note = "Диалоги  " + count;
            if (loading()) note += "  ·  Загрузка продолжается";
            if (!codexError.isEmpty()) note += "  ·  Codex недоступен";
            if (!gptError.isEmpty()) note += "  ·  GPT недоступен";
            if (gptStale) note += "  ·  ChatGPT: сохранённый список (не проверен сейчас)";
            summary.setText(note);
        }
        // Archive is disabled while loading and under the chatgpt filter, because dispatch never
        // sends archived true for chatgpt.
        if (archive != null) archive.setEnabled(!loading() && !"chatgpt".equals(filter));
        listener.loading(loading());
    }
}
