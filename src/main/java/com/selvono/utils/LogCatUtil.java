/*
 * Builds one text record per HTTP exchange and hands it to LogUtil.w under the NetLog tag, but
 * only while LogUtil.debug is set. The request line comes first, then headers and params as {k=v}
 * lists with matching keys masked, then the body and the reply, each cut to MAX_TEXT characters.
 * The single instance is created lazily under a class lock.
 */
package com.selvono.utils;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Records each HTTP exchange (method, url, headers, params, body, reply or error) in the app log
 * while the debug log is on (LogUtil.debug). Secrets (password, token, cookie values) are masked.
 */
public class LogCatUtil {
    private static final String TAG = "NetLog";
    private static final int MAX_TEXT = 4000;
    /**
     * Matched against the whole key, ignoring case, so keys such as "userPassword" or "X-Token"
     * print *** while other keys print their value unchanged.
     */
    private static final Pattern SECRET = Pattern.compile("(?i).*(pass|pwd|token|cookie|session).*");

    private static LogCatUtil instance;

    public static synchronized LogCatUtil getInstance() {
        if (instance == null) {
            instance = new LogCatUtil();
        }
        return instance;
    }

    /**
     * A null response is logged as the text "null", and an empty or null body adds no body line at
     * all.
     */
    public void writeLog(String url, String body, Map<String, String> params, Map<String, String> headers, String method, String response) {
        if (!LogUtil.debug) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(method == null ? "" : method.toUpperCase()).append(' ').append(url);
        appendMap(sb, "headers", headers);
        appendMap(sb, "params", params);
        if (body != null && body.length() > 0) {
            sb.append("\nbody: ").append(cut(body));
        }
        sb.append("\nresponse: ").append(cut(response));
        LogUtil.w(TAG, sb.toString(), null);
    }

    private static void appendMap(StringBuilder sb, String title, Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        sb.append('\n').append(title).append(": {");
        boolean first = true;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            String key = entry.getKey();
            sb.append(key).append('=');
            sb.append(key != null && SECRET.matcher(key).matches() ? "***" : entry.getValue());
        }
        sb.append('}');
    }

    private static String cut(String text) {
        if (text == null) {
            return "null";
        }
        // For example, a 5000-character reply keeps its first 4000 characters followed by "...".
        return text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) + "..." : text;
    }
}
