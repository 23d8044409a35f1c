/*
 * Keeps a list of connection profiles as one JSON array in a shared preferences file, together
 * with the id of the active profile, while each profile's own session data (cookie, backup
 * address, notification flag) lives in a separate preferences file named from its id. ensure
 * repairs and migrates the stored state: it seeds a default profile, moves old single-session
 * values into per-profile files and guarantees the active id names a stored profile. list and
 * active call it before reading, and add, update, delete and setActive work on a freshly parsed
 * list, check it, then rewrite the whole array. Writes use apply(), which updates the in-memory
 * preferences at once and saves to disk later.
 */
package ru.jalneza.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor blocks instances, and the mutating methods
 * synchronize on the class so their read-modify-write steps do not interleave.
 */
final class RemoteProfiles {
    /**
     * The four DEFAULT_ values seed the default profile in ensure and form the unsaved fallback
     * returned by active.
     */
    static final String DEFAULT_ID = "onix_default";
    static final String DEFAULT_NAME = "Мой профиль";
    static final String DEFAULT_CONNECTION = "RELAY";
    static final String DEFAULT_BASE = "https://api.remote-desk.example/mobile/";

    private static final String PREFS = "remote_session";
    private static final String KEY_PROFILES = "connection_profiles_json";
    private static final String KEY_ACTIVE = "active_connection_profile";
    /**
     * Stored in each profile's session file rather than in the main preferences.
     */
    static final String KEY_BACKUP = "backup_tunnel_url";
    /**
     * Old address of the default profile: ensure rewrites the default profile away from it, and
     * backupBaseUrl returns it as the default profile's backup when none is set.
     */
    private static final String LEGACY_BASE = "https://remote-desk.example/codex-remote/";

    private RemoteProfiles() {
    }

    /**
     * Immutable value; profiles built by readProfiles always have all four fields trimmed and
     * non-empty.
     */
    static final class Profile {
        final String id;
        final String name;
        final String connectionName;
        final String baseUrl;

        Profile(String id, String name, String connectionName, String baseUrl) {
            this.id = id;
            this.name = name;
            this.connectionName = connectionName;
            this.baseUrl = baseUrl;
        }
    }

    static synchronized void ensure(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only an absent key counts as first run; a present but unparsable value is handled later
        // by the empty-list branch.
        if (!prefs.contains(KEY_PROFILES)) {
            // First run: create the default profile and move the old single-session data into it
            JSONArray profiles = new JSONArray();
            JSONObject profile = new JSONObject();
            try {
                profile.put("id", DEFAULT_ID);
                profile.put("name", DEFAULT_NAME);
                profile.put("connectionName", DEFAULT_CONNECTION);
                profile.put("baseUrl", DEFAULT_BASE);
                profiles.put(profile);
            } catch (Exception ignored) {
            }
            // Copies the old cookie only when the default profile has none, so a cookie already in
            // its session file is never overwritten.
            SharedPreferences sessions = context.getSharedPreferences(sessionPrefsName(DEFAULT_ID), Context.MODE_PRIVATE);
            String oldCookie = prefs.getString("cookie", null);
            if (oldCookie != null && !sessions.contains("cookie")) {
                sessions.edit().putString("cookie", oldCookie).apply();
            }
            if (prefs.getBoolean("background_reply_notifications_enabled", false)) {
                sessions.edit().putBoolean("background_reply_notifications_enabled", true).apply();
            }
            prefs.edit()
                .putString(KEY_PROFILES, profiles.toString())
                .putString(KEY_ACTIVE, DEFAULT_ID)
                .remove("cookie")
                .apply();
        }
        // Reading right after apply() sees the new value because apply updates the in-memory
        // preferences immediately.
        List<Profile> profiles = readProfiles(prefs.getString(KEY_PROFILES, ""));
        if (!profiles.isEmpty()) {
            // Move the default profile off the legacy address
            List<Profile> updated = new ArrayList<Profile>(profiles);
            boolean changed = false;
            for (int index = 0; index < updated.size(); index++) {
                Profile profile = updated.get(index);
                // Only the default id with exactly the legacy address is moved; a user-edited
                // default profile is left alone.
                if (DEFAULT_ID.equals(profile.id) && LEGACY_BASE.equals(profile.baseUrl)) {
                    updated.set(index, new Profile(profile.id, profile.name, profile.connectionName, DEFAULT_BASE));
                    changed = true;
                }
            }
            // If writing fails, profiles keeps the unchanged list, so the active-id check below
            // still works on valid data.
            if (changed) {
                try {
                    writeProfiles(context, updated);
                    profiles = updated;
                } catch (Exception ignored) {
                }
            }
        }
        // If the stored active id matches no profile, for example after its entry vanished from
        // the array, the first profile becomes active.
        if (!profiles.isEmpty()) {
            String active = prefs.getString(KEY_ACTIVE, "");
            boolean found = false;
            for (Profile profile : profiles) {
                if (profile.id.equals(active)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                prefs.edit().putString(KEY_ACTIVE, profiles.get(0).id).apply();
            }
        } else {
            // Reached when nothing valid could be read, e.g. corrupt JSON or entries all missing
            // fields; the stored array is replaced by the default profile alone.
            JSONObject profile = new JSONObject();
            JSONArray defaultProfiles = new JSONArray();
            try {
                profile.put("id", DEFAULT_ID);
                profile.put("name", DEFAULT_NAME);
                profile.put("connectionName", DEFAULT_CONNECTION);
                profile.put("baseUrl", DEFAULT_BASE);
                defaultProfiles.put(profile);
            } catch (Exception ignored) {
            }
            prefs.edit()
                .putString(KEY_PROFILES, defaultProfiles.toString())
                .putString(KEY_ACTIVE, DEFAULT_ID)
                .apply();
        }
        SharedPreferences active = context.getSharedPreferences(sessionPrefsName(prefs.getString(KEY_ACTIVE, DEFAULT_ID)), Context.MODE_PRIVATE);
        // Moves the old global notification flag into the active profile's file and removes it, so
        // this runs at most once per stored flag; on first run it lands in the default file, which
        // is also the active one.
        if (prefs.getBoolean("background_reply_notifications_enabled", false)) {
            active.edit().putBoolean("background_reply_notifications_enabled", true).apply();
            prefs.edit().remove("background_reply_notifications_enabled").apply();
        }
    }

    /**
     * Each call parses a new ArrayList, so callers may change the returned list before passing it
     * to writeProfiles.
     */
    static List<Profile> list(Context context) {
        ensure(context);
        return readProfiles(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PROFILES, ""));
    }

    static Profile active(Context context) {
        ensure(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String activeId = prefs.getString(KEY_ACTIVE, DEFAULT_ID);
        for (Profile profile : readProfiles(prefs.getString(KEY_PROFILES, ""))) {
            if (profile.id.equals(activeId)) return profile;
        }
        // The fallback profile is returned without being stored.
        return new Profile(DEFAULT_ID, DEFAULT_NAME, DEFAULT_CONNECTION, DEFAULT_BASE);
    }

    /**
     * Does not call ensure; an empty stored value means no backup, except for the default profile,
     * which falls back to the legacy address.
     */
    static String backupBaseUrl(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(sessionPrefsName(id), Context.MODE_PRIVATE);
        String value = prefs.getString(KEY_BACKUP, "");
        if (value.isEmpty() && DEFAULT_ID.equals(id)) value = LEGACY_BASE;
        return value;
    }

    static void setBackupBaseUrl(Context context, String id, String value) throws Exception {
        // Normalizing first means an invalid address throws before anything is written; an empty
        // result removes the stored backup.
        String url = normalizeBackupBaseUrl(value);
        SharedPreferences.Editor editor = context.getSharedPreferences(sessionPrefsName(id), Context.MODE_PRIVATE).edit();
        if (url.isEmpty()) editor.remove(KEY_BACKUP);
        else editor.putString(KEY_BACKUP, url);
        editor.apply();
    }

    /**
     * Blank or null input gives an empty string, meaning no backup. Otherwise the address must be
     * HTTPS, have a host accepted by RemoteBackupPolicy.allowedHost, carry no user info, query or
     * fragment, and use no port or 443. Only three paths are allowed, and an empty path becomes /.
     * The result drops the port and lowercases the host, so a mixed-case host with port 443 and
     * path /mobile/ comes back as https, lowercase host, /mobile/.
     */
    static String normalizeBackupBaseUrl(String value) throws Exception {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) return "";
        Uri uri = Uri.parse(clean);
        if (!"https".equalsIgnoreCase(uri.getScheme())
            || !RemoteBackupPolicy.allowedHost(uri.getHost())
            || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
            || (uri.getPort() != -1 && uri.getPort() != 443)) {
            throw new Exception("Резерв: нужен HTTPS-адрес доверенного ts.net / ngrok / trycloudflare без параметров");
        }
        String path = uri.getPath();
        if (path == null || path.isEmpty() || "/".equals(path)) path = "/";
        else if (!"/codex-remote/".equals(path) && !"/mobile/".equals(path)) {
            throw new Exception("Резерв: путь только /, /mobile/ или /codex-remote/");
        }
        return "https://" + uri.getHost().toLowerCase(Locale.ROOT) + path;
    }

    /**
     * Removes every character outside letters, digits, underscore and hyphen, e.g. id "a.b/c" uses
     * file remote_profile_session_abc; an id left empty falls back to the default id's file, and a
     * null id becomes the text "null".
     */
    static String sessionPrefsName(String id) {
        String clean = String.valueOf(id).replaceAll("[^A-Za-z0-9_-]", "");
        return "remote_profile_session_" + (clean.isEmpty() ? DEFAULT_ID : clean);
    }

    /**
     * Goes through active, so ensure also runs here.
     */
    static SharedPreferences activePreferences(Context context) {
        return context.getSharedPreferences(sessionPrefsName(active(context).id), Context.MODE_PRIVATE);
    }

    /**
     * Both names pass cleanName and the address is normalized before the list is read. An address
     * matching a stored one, ignoring case, is rejected. The new id is a 32-character hex UUID
     * with dashes removed, so sessionPrefsName keeps it unchanged. The new profile is not made
     * active.
     */
    static synchronized Profile add(Context context, String name, String connectionName, String baseUrl) throws Exception {
        String cleanName = cleanName(name);
        String cleanConnection = cleanName(connectionName);
        String cleanBase = normalizeBaseUrl(baseUrl);
        List<Profile> profiles = list(context);
        for (Profile profile : profiles) {
            if (profile.baseUrl.equalsIgnoreCase(cleanBase)) throw new Exception("Для этого адреса уже есть профиль");
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        profiles.add(new Profile(id, cleanName, cleanConnection, cleanBase));
        writeProfiles(context, profiles);
        return new Profile(id, cleanName, cleanConnection, cleanBase);
    }

    /**
     * The duplicate check skips the profile being edited, so saving it with the same address is
     * allowed.
     */
    static synchronized Profile update(Context context, String id, String name, String connectionName, String baseUrl) throws Exception {
        String cleanName = cleanName(name);
        String cleanConnection = cleanName(connectionName);
        String cleanBase = normalizeBaseUrl(baseUrl);
        List<Profile> profiles = list(context);
        for (Profile item : profiles) {
            if (!item.id.equals(id) && item.baseUrl.equalsIgnoreCase(cleanBase)) {
                throw new Exception("Для этого адреса уже есть профиль");
            }
        }
        Profile updated = null;
        for (int i = 0; i < profiles.size(); i++) {
            Profile profile = profiles.get(i);
            if (!profile.id.equals(id)) continue;
            updated = new Profile(id, cleanName, cleanConnection, cleanBase);
            profiles.set(i, updated);
            // A session cookie is only valid for the address it was issued by
            if (!profile.baseUrl.equals(cleanBase)) {
                context.getSharedPreferences(sessionPrefsName(id), Context.MODE_PRIVATE).edit().remove("cookie").apply();
            }
            break;
        }
        // An unknown id throws before anything is written, although the cookie step only runs for
        // a found profile.
        if (updated == null) throw new Exception("Профиль не найден");
        writeProfiles(context, profiles);
        return updated;
    }

    static synchronized void delete(Context context, String id) throws Exception {
        List<Profile> profiles = list(context);
        // Refuses to leave the list empty and refuses to delete the active profile, so the active
        // id always stays valid.
        if (profiles.size() <= 1) throw new Exception("Нельзя удалить последний профиль");
        if (active(context).id.equals(id)) throw new Exception("Сначала переключитесь на другой профиль");
        boolean found = false;
        // Walking backwards keeps indices valid while removing; every entry with the id is
        // removed.
        for (int i = profiles.size() - 1; i >= 0; i--) {
            if (profiles.get(i).id.equals(id)) {
                profiles.remove(i);
                found = true;
            }
        }
        if (!found) throw new Exception("Профиль не найден");
        writeProfiles(context, profiles);
        // The profile's session file is cleared only after the list without it is written.
        context.getSharedPreferences(sessionPrefsName(id), Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Only switches the active id; both session files are left as they are.
     */
    static synchronized void setActive(Context context, String id) throws Exception {
        boolean found = false;
        for (Profile profile : list(context)) {
            if (profile.id.equals(id)) {
                found = true;
                break;
            }
        }
        if (!found) throw new Exception("Профиль не найден");
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ACTIVE, id).apply();
    }

    /**
     * Trimmed names of 1 to 40 characters pass; 41 or more, or blank, throw. Used for both the
     * name and the connection name.
     */
    static String cleanName(String value) throws Exception {
        String clean = (value == null ? "" : value).trim();
        if (clean.isEmpty()) throw new Exception("Укажите название профиля");
        if (clean.length() > 40) throw new Exception("Название профиля должно быть короче 40 символов");
        return clean;
    }

    /**
     * Unlike the backup check, any host and port are accepted and kept through getAuthority, and
     * the host's case is not changed, which is why duplicate checks ignore case. An empty path
     * becomes /mobile/ for the host of the default address and /codex-remote/ for any other host.
     * A given path only gains a trailing slash, so /x becomes /x/.
     */
    static String normalizeBaseUrl(String value) throws Exception {
        String clean = (value == null ? "" : value).trim();
        if (clean.isEmpty()) throw new Exception("Укажите HTTPS-адрес пульта");
        Uri uri = Uri.parse(clean);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty()
            || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
            throw new Exception("Введите HTTPS-адрес пульта без логина, параметров и фрагмента");
        }
        String path = uri.getPath();
        if (path == null || path.isEmpty() || "/".equals(path)) {
            path = "api.remote-desk.example".equalsIgnoreCase(uri.getHost()) ? "/mobile/" : "/codex-remote/";
        } else {
            if (!path.endsWith("/")) path += "/";
        }
        return "https://" + uri.getAuthority() + path;
    }

    /**
     * Never throws: unparsable text, including the empty default, gives an empty list. Non-object
     * entries and entries with any empty field are skipped.
     */
    private static List<Profile> readProfiles(String json) {
        List<Profile> result = new ArrayList<Profile>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", "").trim();
                String name = item.optString("name", "").trim();
                // Entries without connectionName take the name instead.
                String connectionName = item.optString("connectionName", name).trim();
                String baseUrl = item.optString("baseUrl", "").trim();
                if (!id.isEmpty() && !name.isEmpty() && !connectionName.isEmpty() && !baseUrl.isEmpty()) {
                    result.add(new Profile(id, name, connectionName, baseUrl));
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Replaces the whole stored array, so callers must pass the complete list.
     */
    private static void writeProfiles(Context context, List<Profile> profiles) throws Exception {
        JSONArray array = new JSONArray();
        for (Profile profile : profiles) {
            JSONObject item = new JSONObject();
            item.put("id", profile.id);
            item.put("name", profile.name);
            item.put("connectionName", profile.connectionName);
            item.put("baseUrl", profile.baseUrl);
            array.put(item);
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PROFILES, array.toString())
            .apply();
    }
}
