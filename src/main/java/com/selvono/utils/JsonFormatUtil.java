package com.selvono.utils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pretty-printing of JSON text for the log screen.
 */
public class JsonFormatUtil {
    /** Where JSON may start: an object with a quoted key (or none), or an array; not a map written as {k=v}. */
    private static final Pattern START = Pattern.compile("\\{\\s*[\"}]|\\[");

    /** The text with the JSON object or array that ends any of its lines (a logged body or reply) indented. */
    public static String formatJson(String text) {
        if (text == null) {
            return "";
        }
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            lines[i] = indent(lines[i]);
        }
        return TextUtils.join("\n", lines);
    }

    private static String indent(String line) {
        Matcher start = START.matcher(line);
        if (!start.find()) {
            return line;
        }
        try {
            JSONTokener tokener = new JSONTokener(line.substring(start.start()).trim());
            Object value = tokener.nextValue();
            if (tokener.more()) {
                return line;
            }
            return line.substring(0, start.start()) + (value instanceof JSONObject
                    ? ((JSONObject) value).toString(4) : ((JSONArray) value).toString(4));
        } catch (Exception e) {
            return line;
        }
    }
}
