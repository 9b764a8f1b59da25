/*
 * Stand-in for the Sobot customer-service chat SDK, which no registry serves: the chat runs on the
 * vendor's service, so this only tells the user the chat is not available here.
 */
package com.sobot.chat;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.sobot.chat.api.model.Information;

public class SobotApi {

    private static final String TAG = "SobotApi";

    /**
     * Would open the chat screen for the user described by info. Without the service there is no
     * chat to open, so a short notice is shown instead.
     */
    public static void startSobotChat(Context context, Information info) {
        Log.i(TAG, "chat service not available, request ignored");
        if (context != null) {
            Toast.makeText(context, "在线客服暂不可用", Toast.LENGTH_SHORT).show();
        }
    }
}
