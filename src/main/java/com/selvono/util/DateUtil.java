package com.selvono.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers.
 */
public class DateUtil {

    private static long sLast;

    /**
     * The current time as yyyyMMddHHmmssSSS, for file names. Each call gives a later value than the
     * one before, so names made in a loop differ.
     */
    public static synchronized String CurTime2Str() {
        long now = System.currentTimeMillis();
        if (now <= sLast) {
            now = sLast + 1;
        }
        sLast = now;
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(now));
    }
}
