package com.selvono.utils;

import android.os.SystemClock;

/**
 * Click helpers.
 */
public class CommonUtils {

    private static final long DOUBLE_CLICK_MS = 500;
    private static long sLastClick;

    /** True when called again within half a second of the last accepted call. */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - sLastClick < DOUBLE_CLICK_MS) {
            return true;
        }
        sLastClick = now;
        return false;
    }
}
