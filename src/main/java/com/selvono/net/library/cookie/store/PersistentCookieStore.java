/*
 * Keeps cookies in memory as maps of host to (cookie key to Cookie) and mirrors a host's map into
 * SharedPreferences after each change to it. The constructor loads every saved host and drops
 * cookies that have already expired. add and remove rewrite only the host they touch, while get
 * and getCookies scan all hosts and skip expired cookies at read time.
 */
package com.selvono.net.library.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookies kept per host (keyed by name, domain and path) and saved in the SharedPreferences file
 * "CookiePrefsFile", one JSON array per host. Session cookies are saved too, so a login survives
 * a restart. With a null context the store lives in memory only.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String COOKIE_PREFS = "CookiePrefsFile";
    private static final String HOST_PREFIX = "host_";

    /**
     * Keyed by the host of the url that set the cookies, not by the cookie's domain attribute.
     */
    private final Map<String, ConcurrentHashMap<String, Cookie>> cookies = new ConcurrentHashMap<>();
    private final SharedPreferences cookiePrefs;

    public PersistentCookieStore(Context context) {
        cookiePrefs = context == null ? null : context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        if (cookiePrefs == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : cookiePrefs.getAll().entrySet()) {
            // Only string values under host_ keys are read, so other entries in the same file are
            // ignored.
            if (!entry.getKey().startsWith(HOST_PREFIX) || !(entry.getValue() instanceof String)) {
                continue;
            }
            ConcurrentHashMap<String, Cookie> hostCookies = new ConcurrentHashMap<>();
            // On a JSON error, the cookies parsed before it are kept, and the host is still
            // registered below.
            try {
                JSONArray array = new JSONArray((String) entry.getValue());
                for (int i = 0; i < array.length(); i++) {
                    Cookie cookie = decodeCookie(array.getJSONObject(i));
                    if (cookie != null && !isExpired(cookie)) {
                        hostCookies.put(cookieKey(cookie), cookie);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Expired cookies dropped here stay in the saved string until the next save for that
            // host.
            cookies.put(entry.getKey().substring(HOST_PREFIX.length()), hostCookies);
        }
    }

    @Override
    public void add(HttpUrl uri, List<Cookie> cookieList) {
        String host = uri.host();
        ConcurrentHashMap<String, Cookie> hostCookies = cookies.get(host);
        if (hostCookies == null) {
            hostCookies = new ConcurrentHashMap<>();
            cookies.put(host, hostCookies);
        }
        for (Cookie cookie : cookieList) {
            // okhttp gives a cookie without an expiry a far-future expiresAt, so session cookies
            // are stored here too.
            if (isExpired(cookie)) {
                hostCookies.remove(cookieKey(cookie));
            } else {
                hostCookies.put(cookieKey(cookie), cookie);
            }
        }
        save(host);
    }

    /**
     * Every stored, unexpired cookie that matches the url (domain cookies of other hosts too).
     */
    @Override
    public List<Cookie> get(HttpUrl uri) {
        List<Cookie> result = new ArrayList<>();
        // A domain cookie set by one host can match others, so every host is scanned and
        // Cookie.matches checks domain, path and secure.
        for (Cookie cookie : getCookies()) {
            if (cookie.matches(uri)) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public List<Cookie> getCookies() {
        List<Cookie> result = new ArrayList<>();
        for (ConcurrentHashMap<String, Cookie> hostCookies : cookies.values()) {
            for (Cookie cookie : hostCookies.values()) {
                // Expired cookies are skipped here but stay stored until they are replaced or
                // cleared.
                if (!isExpired(cookie)) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public boolean remove(HttpUrl uri, Cookie cookie) {
        ConcurrentHashMap<String, Cookie> hostCookies = cookies.get(uri.host());
        // Looks only under the url's host and matches by name, domain and path, not by value. A
        // false result means nothing was removed or saved.
        if (hostCookies == null || hostCookies.remove(cookieKey(cookie)) == null) {
            return false;
        }
        save(uri.host());
        return true;
    }

    @Override
    public boolean removeAll() {
        cookies.clear();
        if (cookiePrefs != null) {
            // Clears the whole preferences file, including keys without the host_ prefix.
            cookiePrefs.edit().clear().apply();
        }
        return true;
    }

    private void save(String host) {
        if (cookiePrefs == null) {
            return;
        }
        ConcurrentHashMap<String, Cookie> hostCookies = cookies.get(host);
        // An empty host removes its key instead of saving an empty array; apply writes in the
        // background.
        if (hostCookies == null || hostCookies.isEmpty()) {
            cookiePrefs.edit().remove(HOST_PREFIX + host).apply();
            return;
        }
        JSONArray array = new JSONArray();
        for (Cookie cookie : hostCookies.values()) {
            array.put(encodeCookie(cookie));
        }
        cookiePrefs.edit().putString(HOST_PREFIX + host, array.toString()).apply();
    }

    private static boolean isExpired(Cookie cookie) {
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    private static String cookieKey(Cookie cookie) {
        // Example: name sid, domain d and path / give "sid@d/". The same name under another path
        // is a separate entry.
        return cookie.name() + "@" + cookie.domain() + cookie.path();
    }

    private static JSONObject encodeCookie(Cookie cookie) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", cookie.name());
            json.put("value", cookie.value());
            json.put("expiresAt", cookie.expiresAt());
            json.put("domain", cookie.domain());
            json.put("path", cookie.path());
            json.put("secure", cookie.secure());
            json.put("httpOnly", cookie.httpOnly());
            json.put("hostOnly", cookie.hostOnly());
            json.put("persistent", cookie.persistent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static Cookie decodeCookie(JSONObject json) {
        try {
            Cookie.Builder builder = new Cookie.Builder()
                    .name(json.getString("name"))
                    .value(json.getString("value"))
                    .path(json.optString("path", "/"));
            String domain = json.getString("domain");
            // Restores exact-host or domain matching, so a reloaded cookie matches the same urls
            // as before.
            if (json.optBoolean("hostOnly")) {
                builder.hostOnlyDomain(domain);
            } else {
                builder.domain(domain);
            }
            // Only persistent cookies get their expiresAt back; a session cookie keeps the
            // builder's far-future default and so survives a restart.
            if (json.optBoolean("persistent")) {
                builder.expiresAt(json.getLong("expiresAt"));
            }
            if (json.optBoolean("secure")) {
                builder.secure();
            }
            if (json.optBoolean("httpOnly")) {
                builder.httpOnly();
            }
            return builder.build();
        } catch (Exception e) {
            // A missing field or a value the builder rejects throws, and the null result tells the
            // constructor to skip this cookie.
            e.printStackTrace();
            return null;
        }
    }
}
