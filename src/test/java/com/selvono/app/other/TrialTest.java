/*
 * Tests the register link on the log-in screen and the trial sign-up in ExperienceActivity. Each
 * test begins with Session.fresh. The sign-up test walks the send-code and next buttons through
 * every validation toast and reads the code the stub server stored. It then picks a demo account,
 * whose intent goes first to a new LoginActivity and then, through onNewIntent, to an already open
 * one that reaches the main screen.
 */
package com.selvono.app.other;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.app.StartTest;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.app.main.Session;
import com.selvono.app.main.view.MainFragmentActivity;
import com.selvono.xsimple.crm.formal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;

import stubserver.CrmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Registering and the trial sign-up, which logs a demo account in. */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {

    @Test
    public void theRegisterPageIsShippedWithTheApp() throws Exception {
        Session.fresh();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_regrist).performClick();
        // The register link opens WebViewActivity on a page bundled in assets, not one from the
        // server.
        Intent page = StartTest.nextScreen(login);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///android_asset/package/crm/index.html#/register/1", page.getStringExtra("htmlPath"));
        // The asset is read back to prove it ships with the app and holds a body.
        try (InputStream in = login.getAssets().open("package/crm/index.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<body>"));
        }
    }

    /**
     * Clicks the button and expects the toast with the given string resource; toast() resets, so
     * each tap must raise a new toast.
     */
    private static void tap(Button button, int expected) throws InterruptedException {
        button.performClick();
        assertEquals(button.getContext().getString(expected), SettingsTest.toast());
    }

    @Test
    public void theSignUpChecksPhoneAndCodeThenTheChosenDemoAccountLogsIn() throws Exception {
        Session.fresh();
        // Nothing in the app starts the trial sign-up: it is opened by intent.
        ExperienceActivity trial = Robolectric.buildActivity(ExperienceActivity.class).setup().get();
        TextView phone = trial.findViewById(R.id.phone_number);
        TextView code = trial.findViewById(R.id.auth_code);
        Button send = trial.findViewById(R.id.send_msg_ex);
        Button next = trial.findViewById(R.id.next_button);
        // Empty phone, then 7 digits, then 11 digits: only the last is accepted and gets a code
        // sent.
        tap(send, R.string.phone_not_null);
        phone.setText("1391234");
        tap(send, R.string.phone_is_error);
        phone.setText("13912345678");
        tap(send, R.string.code_get_success);
        // After sending, the button shows a countdown ending in "S " plus the send-again text and
        // cannot be clicked.
        assertTrue(send.getText().toString().endsWith("S " + trial.getString(R.string.send_again)));
        assertFalse(send.isClickable());
        // The code is read from the stub's smsCodes row for this number.
        String sent = CrmServer.state().find("smsCodes", "mobile", "13912345678").getString("code");

        tap(next, R.string.phone_or_code_not_null);
        // The wrong code is chosen so that it always differs from the sent one: if the sent code
        // is 111111, the test enters 222222, otherwise 111111.
        code.setText(sent.equals("111111") ? "222222" : "111111");
        tap(next, R.string.code_error);
        code.setText(sent);
        tap(next, R.string.code_success);
        // A correct code registers the number on the server.
        assertEquals("13912345678", CrmServer.state().rows("registrations").get(0).getString("mobile"));

        ExperienceActivity_chose chooser = Session.follow(trial, ExperienceActivity_chose.class);
        chooser.findViewById(R.id.chose_market).performClick();
        // Choosing the market demo account starts a screen with the account's intent.
        Intent account = StartTest.nextScreen(chooser);

        // A new log-in screen fills the account in and presses log-in, which asks for the agreement.
        LoginActivity fresh = Robolectric.buildActivity(LoginActivity.class, account).setup().get();
        // The account's user name is filled in, but log-in stops with the agreement toast because
        // the checkbox is unchecked.
        assertEquals("demo_market", ((TextView) fresh.findViewById(R.id.text_user)).getText().toString());
        assertEquals("请勾选并同意隐私协议和服务协议", SettingsTest.toast());

        // The open one (singleTask) gets the account through onNewIntent and logs it in.
        ActivityController<LoginActivity> open = Robolectric.buildActivity(LoginActivity.class).setup();
        ((CheckBox) open.get().findViewById(R.id.cb_register)).setChecked(true);
        // The checkbox is set before the intent arrives, so this log-in is allowed to proceed.
        open.newIntent(account);
        // A one-element array lets the polling lambda keep the intent it found.
        Intent[] main = new Intent[1];
        assertTrue(Session.until(() -> (main[0] = StartTest.nextScreen(open.get())) != null));
        assertEquals(MainFragmentActivity.class.getName(), main[0].getComponent().getClassName());
        assertEquals("体验销售", AppContext.getInstance().getUserName());
    }
}
