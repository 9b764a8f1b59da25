/*
 * Starts AlertDialogActivity with uri, title and message extras and checks what each uri produces.
 * With all three empty, the activity finishes without showing any dialog. "upgrade_1" shows a
 * standard alert carrying the given title and message. "dwline" removes the saved password and
 * shows a custom tips dialog whose OK button finishes the activity.
 */
package com.selvono.app.other;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.selvono.data.PreferenceUtils;
import com.selvono.xsimple.crm.formal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a push or a forced log-out shows, by uri. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogActivityTest {

    /**
     * The helper idles the main looper after setup, so posted work (showing a dialog or finishing)
     * is done before the test asserts.
     */
    private AlertDialogActivity open(String uri, String title, String message) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), AlertDialogActivity.class)
                .putExtra("uri", uri).putExtra("title", title).putExtra("message", message);
        AlertDialogActivity activity = Robolectric.buildActivity(AlertDialogActivity.class, it).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void anEmptyNoticeClosesAndAnUpgradeShowsItsTitleAndMessage() {
        // All-empty extras: the activity finishes and no dialog is ever created.
        AlertDialogActivity empty = open("", "", "");
        assertTrue(empty.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        open("upgrade_1", "新版本", "请更新到2.0");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新版本", shadowOf(dialog).getTitle().toString());
        assertEquals("请更新到2.0", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aForcedLogOutDropsTheSavedPasswordAndItsButtonCloses() {
        // Seeds a saved password so its removal can be observed.
        PreferenceUtils.getInstance().putString("save_pwd", "123456");
        AlertDialogActivity activity = open("dwline", "下线通知", "已在其他设备登录");
        assertFalse(PreferenceUtils.getInstance().isContains("save_pwd"));
        // This dialog uses its own layout, so the message is read from its view rather than
        // through the alert shadow.
        assertEquals("已在其他设备登录", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
