package com.selvono.util;

import android.icu.text.Transliterator;
import android.os.Build;

/**
 * Pinyin of names, used to sort contacts and to pick their index letter.
 */
public class FirstNameParser {

    private static Transliterator sHanToAscii;
    private static boolean sUnavailable;

    /**
     * The name in lower-case pinyin without tone marks or spaces (e.g. "张三" gives "zhangsan").
     * Latin letters stay as they are. Where the system has no Chinese transliteration (before
     * Android 10) the name is returned lower-cased. null gives "".
     */
    public static synchronized String converFullName(String name) {
        if (name == null) {
            return "";
        }
        String text = name.trim();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !sUnavailable) {
            try {
                if (sHanToAscii == null) {
                    sHanToAscii = Transliterator.getInstance("Han-Latin; Latin-ASCII");
                }
                text = sHanToAscii.transliterate(text);
            } catch (RuntimeException e) {
                sUnavailable = true;
            }
        }
        return text.replaceAll("\\s+", "").toLowerCase();
    }
}
