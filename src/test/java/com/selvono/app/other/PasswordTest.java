/*
 * Tests the two password flows end to end against the stub server. Changing it from the settings
 * screen runs a table of bad inputs, each answered with its own toast, before a valid change is
 * accepted. Resetting a forgotten one by SMS checks the send-code countdown and the order of field
 * checks. Both tests finish with refused(), which shows the old password no longer logs in,
 * followed by Session.enter with the new one.
 */
package com.selvono.app.other;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selvono.access.js.KndFunc;
import com.selvono.app.StartTest;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.app.main.Session;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.CrmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Changing the password in the settings and resetting a forgotten one by SMS. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /** Refused log-in: the log-in screen shows its toast and starts nothing. */
    private static void refused(String name, String password) throws Exception {
        // Builds a fresh log-in screen so no earlier state affects this attempt.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.text_user)).setText(name);
        ((EditText) login.findViewById(R.id.text_pwd)).setText(password);
        ((CheckBox) login.findViewById(R.id.cb_register)).setChecked(true);
        // Reset so the toast read below belongs to this click.
        ShadowToast.reset();
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(login.getString(R.string.user_or_password_error), SettingsTest.toast());
        // A refused log-in starts no other screen.
        assertNull(StartTest.nextScreen(login));
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aChangedPasswordIsCheckedFirstAndTakesTheNextLogIn() throws Exception {
        Activity main = Session.logIn("zhangsan", "123456");
        // toSet() opens the settings screen, and Session.follow picks up the activity it started.
        new KndFunc(main).toSet();
        SettingActivity settings = Session.follow(main, SettingActivity.class);
        settings.findViewById(R.id.change_pwd_rl).performClick();
        ChangePwdActivity screen = Session.follow(settings, ChangePwdActivity.class);
        // Each row holds the old, new and confirm values, then the expected toast. The rows cover:
        // empty old, empty new, mismatch, a 5-character password, new equal to old, and finally a
        // wrong old password that only the server can reject, so its text is a literal rather than
        // a resource.
        String[][] checks = {
                {"", "", "", screen.getString(R.string.change_pwd_old)},
                {"123456", "", "", screen.getString(R.string.change_pwd_new)},
                {"123456", "abc1234", "abc1235", screen.getString(R.string.change_pwd_not_match)},
                {"123456", "abc12", "abc12", screen.getString(R.string.change_check_txt)},
                {"123456", "123456", "123456", screen.getString(R.string.change_pwd_not_match2)},
                {"000000", "abc1234", "abc1234", "原密码错误"},
        };
        for (String[] c : checks) {
            type(screen, R.id.change_pwd_et_old, c[0]);
            type(screen, R.id.change_pwd_et_new, c[1]);
            type(screen, R.id.change_pwd_et_new_confirm, c[2]);
            screen.findViewById(R.id.change_pwd_btn_submit).performClick();
            assertEquals(c[3], SettingsTest.toast());
        }
        // No invalid row closes the screen.
        assertFalse(screen.isFinishing());

        // Only the old field is retyped: new and confirm still hold "abc1234" from the last row.
        type(screen, R.id.change_pwd_et_old, "123456");
        screen.findViewById(R.id.change_pwd_btn_submit).performClick();
        assertEquals(screen.getString(R.string.change_pwd_ok), SettingsTest.toast());
        assertTrue(screen.isFinishing());
        // The stub server now stores the new password for the user.
        assertEquals("abc1234", CrmServer.state().user("zhangsan").getString("password"));
        refused("zhangsan", "123456");
        Session.enter("zhangsan", "abc1234");
    }

    @Test
    public void aForgottenPasswordIsResetWithTheCodeSentToThePhone() throws Exception {
        // Starts with no logged-in user.
        Session.fresh();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget).performClick();
        ForgetPwdActivity screen = Session.follow(login, ForgetPwdActivity.class);
        TextView resend = screen.findViewById(R.id.tv_resend);
        // Asking for a code with no account name only prompts for one.
        resend.performClick();
        assertEquals("请输入用户名", SettingsTest.toast());

        type(screen, R.id.et_account, "13800000001");
        resend.performClick();
        // A sent code starts a countdown shown on the resend label.
        assertTrue(Session.until(() -> resend.getText().toString().startsWith("重新发送(")));
        JSONObject sent = CrmServer.state().find("smsCodes", "mobile", "13800000001");
        String code = sent.getString("code");
        // A tap during the countdown must not issue a new code; the stored row's code is compared
        // after a short wait.
        resend.performClick();
        Session.settle(200);
        assertEquals("no new code while the countdown runs", code, sent.getString("code"));

        View set = screen.findViewById(R.id.tv_pwd_set);
        set.performClick();
        assertEquals("请输入验证码", SettingsTest.toast());
        // Chooses a code that is certainly wrong: if the real code is 111111, it uses 222222.
        type(screen, R.id.et_verifi_code, code.equals("111111") ? "222222" : "111111");
        set.performClick();
        // The checks run in a fixed order: code present, confirmation present, then length (5
        // characters is too short), and only then the server's code check.
        assertEquals(screen.getString(R.string.please_confirm_new_pwd), SettingsTest.toast());
        type(screen, R.id.et_confirm_new_pwd, "12345");
        set.performClick();
        assertEquals(screen.getString(R.string.pwd_length_limit), SettingsTest.toast());
        type(screen, R.id.et_confirm_new_pwd, "newpass1");
        set.performClick();
        assertEquals("验证码错误", SettingsTest.toast());
        assertFalse(screen.isFinishing());

        // With the right code the reset succeeds and the screen closes.
        type(screen, R.id.et_verifi_code, code);
        set.performClick();
        assertEquals(screen.getString(R.string.change_pwd_ok), SettingsTest.toast());
        assertTrue(screen.isFinishing());
        refused("zhangsan", "123456");
        Session.enter("zhangsan", "newpass1");
    }
}
