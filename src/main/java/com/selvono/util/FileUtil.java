package com.selvono.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File-type helpers.
 */
public class FileUtil {

    /** Suffixes of one kind that FileIconUtil knows under another name. */
    private static final Map<String, String> ALIASES = new HashMap<String, String>();

    /** Every key FileIconUtil has an icon for. */
    private static final String[] KNOWN = {"pdf", "txt", "xml", "html", "xhtml", "doc", "docx", "wps",
            "ppt", "pptx", "xls", "xlsx", "jpg", "png", "gif", "bmp", "pic", "amr", "mp3", "mp4",
            "zip", "rar", "7z"};

    static {
        ALIASES.put("jpeg", "jpg");
        ALIASES.put("jpe", "jpg");
        ALIASES.put("htm", "html");
        ALIASES.put("log", "txt");
        ALIASES.put("dot", "doc");
        ALIASES.put("dotx", "docx");
        ALIASES.put("pps", "ppt");
        ALIASES.put("ppsx", "pptx");
        ALIASES.put("csv", "xls");
        ALIASES.put("wav", "mp3");
        ALIASES.put("aac", "mp3");
        ALIASES.put("m4a", "mp3");
        ALIASES.put("3gp", "mp4");
        ALIASES.put("tar", "zip");
        ALIASES.put("gz", "zip");
        ALIASES.put("jar", "zip");
        for (String key : KNOWN) {
            ALIASES.put(key, key);
        }
    }

    /**
     * The type key of a suffix or file name: "PDF", ".pdf" and "a/b.pdf" all give "pdf", "jpeg"
     * gives "jpg". A suffix of no known type gives "unknown", null or an empty one gives null.
     */
    public static String matching(String suffix) {
        if (suffix == null) {
            return null;
        }
        String s = suffix.trim().toLowerCase(Locale.US);
        int dot = s.lastIndexOf('.');
        if (dot >= 0) {
            s = s.substring(dot + 1);
        }
        if (s.length() == 0) {
            return null;
        }
        String key = ALIASES.get(s);
        return key != null ? key : "unknown";
    }
}
