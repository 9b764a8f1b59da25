/*
 * Hides the soft keyboard of an activity. The window work runs on the main thread through
 * Util.runOnMain, so any thread may call it.
 */
package com.selvono.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers.
 */
public class KeyBoardUtils {

    /** Hides the soft keyboard of the activity (the context must be an Activity), from any thread. */
    public static void closeKeybord(Context context) {
        // Only an Activity has a window and a focused view to take a window token from, so any
        // other context is ignored.
        if (!(context instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) context;
        Util.runOnMain(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = activity.getCurrentFocus();
                // With nothing focused, the decor view still gives a token for the activity's
                // window, so the keyboard can still be hidden.
                if (focus == null) {
                    focus = activity.getWindow().getDecorView();
                }
                if (imm != null && focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        });
    }
}
