package com.selvono.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pretty-printing of JSON text for the log screen.
 */
public class JsonFormatUtil {

    /** The text indented when it is a JSON object or array, else unchanged. */
    public static String formatJson(String text) {
        if (text == null) {
            return "";
        }
        String t = text.trim();
        try {
            if (t.startsWith("{")) {
                return new JSONObject(t).toString(4);
            }
            if (t.startsWith("[")) {
                return new JSONArray(t).toString(4);
            }
        } catch (Exception ignored) {
        }
        return text;
    }
}
