package com.selvono.util;

/**
 * Text helpers.
 */
public class StringUtil {

    /** The text, or "" for null. */
    public static String doEmpty(String s) {
        return s == null ? "" : s;
    }
}
