/*
 * Stand-in for the CRM back end, which can't be had here: its state. The whole seed.json is held
 * as one mutable JSON document (tables are arrays of records under "users", "roles", "modules",
 * "schedules", "tasks", "messages", ...), plus the live sessions. Handlers read and change it under
 * the server's lock.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class State {

    private final JSONObject db;
    /** session token -> login name */
    private final Map<String, String> sessions = new HashMap<>();

    State(File seed) throws IOException {
        try {
            db = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException("bad seed file " + seed + ": " + e.getMessage(), e);
        }
    }

    /** A table (created empty if the seed has none). */
    public JSONArray table(String name) {
        JSONArray a = db.optJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            try {
                db.put(name, a);
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return a;
    }

    public List<JSONObject> rows(String table) {
        return CrmServer.each(table(table));
    }

    /** The first record of a table whose field equals value (as text), or null. */
    public JSONObject find(String table, String field, String value) {
        for (JSONObject o : rows(table)) {
            if (o.has(field) && o.optString(field).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** Every function of every module. */
    public List<JSONObject> funcs() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : rows("modules")) {
            list.addAll(CrmServer.each(m.optJSONArray("funcs")));
        }
        return list;
    }

    /** A settings object of the seed ({} if absent). */
    public JSONObject settings(String name) {
        JSONObject o = db.optJSONObject(name);
        return o == null ? new JSONObject() : o;
    }

    /** The user with this login name (case ignored), or null. */
    public JSONObject user(String login) {
        if (login == null) {
            return null;
        }
        for (JSONObject u : rows("users")) {
            if (u.optString("login").equalsIgnoreCase(login.trim())) {
                return u;
            }
        }
        return null;
    }

    /** A new id for a table: one more than the largest numeric id there. */
    public String nextId(String table, String field) {
        long max = 0;
        for (JSONObject o : rows(table)) {
            try {
                max = Math.max(max, Long.parseLong(o.optString(field)));
            } catch (NumberFormatException ignored) {
                // ids that aren't numbers don't count
            }
        }
        return String.valueOf(max + 1);
    }

    // ------------------------------------------------------------------ sessions

    public String newSession(String login) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, login);
        return token;
    }

    /** The user of a live session whose account is still enabled, or null. */
    public JSONObject sessionUser(String token) {
        JSONObject u = token == null ? null : user(sessions.get(token));
        return u == null || u.optBoolean("disabled") ? null : u;
    }
}
