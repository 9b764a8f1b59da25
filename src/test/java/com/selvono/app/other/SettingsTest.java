/*
 * Tests the settings screen, which is reached through KndFunc.toSet after Session.logIn, together
 * with the screens it opens: the update check, QR-code log-in, the experience and agreement pages,
 * log-out, about, support contacts and feedback. Each test first calls open, then checks results
 * against CrmServer stub state, toasts, dialogs and started intents. The static helpers toast,
 * dialog and ok are also used by other tests in the package. toast and dialog wait for the latest
 * toast or dialog, then reset it, so the next call waits for a new one.
 */
package com.selvono.app.other;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.selvono.access.activity.AccessPictureActivity;
import com.selvono.access.js.KndFunc;
import com.selvono.app.StartTest;
import com.selvono.app.login.presenter.LoginPresenter;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.app.main.Session;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.FilePathUtils;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.CrmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (from the web bridge's toSet), about, support contacts and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The settings screen that open sets; every test reads its views through it.
     */
    private SettingActivity settings;

    private void open() throws Exception {
        Activity main = Session.logIn("zhangsan", "123456");
        // toSet starts SettingActivity from the main screen, and Session.follow builds the screen
        // that was started.
        new KndFunc(main).toSet();
        settings = Session.follow(main, SettingActivity.class);
    }

    /**
     * Waits for a toast, returns its text and resets toasts, so a later call cannot return the
     * same text. The result of until is not checked, so when no toast appears, the caller's
     * assertion is what fails.
     */
    static String toast() throws InterruptedException {
        Session.until(() -> ShadowToast.getLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /**
     * Same pattern for alert dialogs: wait, take the latest, reset, so each dialog is returned
     * only once.
     */
    static AlertDialog dialog() throws InterruptedException {
        Session.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return d;
    }

    /**
     * Presses the positive button, then settles for 20 so the click's handlers run before the
     * caller asserts.
     */
    static void ok(AlertDialog d) throws InterruptedException {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session.settle(20);
    }

    @Test
    public void theVersionShowsAndTheUpdateCheckOffersOnlyANewerOne() throws Exception {
        open();
        assertEquals("v 1.0", ((TextView) settings.findViewById(R.id.soft_version)).getText().toString());
        // The "new" badge stays hidden while the server's version is not newer.
        assertEquals(View.GONE, settings.findViewById(R.id.new_iv).getVisibility());

        settings.findViewById(R.id.check_update_rl).performClick();
        // With the seeded server version the check only toasts that this is the newest version.
        assertEquals(settings.getString(R.string.setting_the_new_version), toast());

        // Raising the server's app version to 1.1.0 with vf 1 makes the next check offer an
        // update. The check also shows the badge and stores the download URL and vf in DataCache.
        CrmServer.state().settings("app").put("version", "1.1.0").put("vf", "1");
        settings.findViewById(R.id.check_update_rl).performClick();
        AlertDialog offer = dialog();
        assertEquals(settings.getString(R.string.soft_update_prompt), shadowOf(offer).getMessage().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.new_iv).getVisibility());
        assertEquals("https://app.crm.example/apk/crm.apk", DataCache.getInstance().get("update_url"));
        assertEquals("1", DataCache.getInstance().get("Update_vf"));
    }

    /** The camera is a device: the scanner's answer comes back as the scan screen receives it. */
    private void scan(String text) throws Exception {
        // Opens the scan screen from the QR-code log-in row; the camera permission is granted
        // before Session.follow builds that screen.
        settings.findViewById(R.id.qr_code_login_rl).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AccessPictureActivity access = Session.follow(settings, AccessPictureActivity.class);
        // The scan screen starts a capture for a result; a RESULT_OK intent with the "result"
        // extra stands in for what the scanner read.
        Intent capture = shadowOf(access).getNextStartedActivityForResult().intent;
        shadowOf(access).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("result", text));
        // A confirmation dialog asks before logging in, and ok confirms it.
        AlertDialog ask = dialog();
        assertEquals(settings.getString(R.string.scan_success_login), shadowOf(ask).getMessage().toString());
        ok(ask);
    }

    @Test
    public void aScannedCodeLogsTheWebCrmInOnce() throws Exception {
        open();
        // The code's row is fetched before the scan and polled afterwards, so the test relies on
        // the stub updating this same object.
        JSONObject code = CrmServer.state().find("qrcodes", "qrcodeNum", "QR-20260101-0001");
        scan("QR-20260101-0001");
        assertTrue(Session.until(() -> "confirmed".equals(code.optString("status"))));
        assertEquals("zhangsan", code.optString("login"));
        // After the success nothing should toast, even given time to settle.
        Session.settle(200);
        assertNull(ShadowToast.getLatestToast());

        // Scanning the same code again fails with scan_login_failed, so a code logs the web CRM in
        // only once.
        scan("QR-20260101-0001");
        assertEquals(settings.getString(R.string.scan_login_failed), toast());
    }

    @Test
    public void theExperienceAgreementPagesAndLogOut() throws Exception {
        open();
        File crm = new File(FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html");
        // The crm package is unpacked in the background, so the test waits for index.html to exist
        // before pressing the button.
        assertTrue(Session.until(crm::exists));
        settings.findViewById(R.id.experience_btn).performClick();
        // The experience page is the unpacked index.html with the "#/ExperienceObj" route.
        assertEquals("file://" + crm.getPath() + "#/ExperienceObj",
                StartTest.nextScreen(settings).getStringExtra("htmlPath"));

        settings.findViewById(R.id.tv_privacy_agreementt).performClick();
        Intent privacy = StartTest.nextScreen(settings);
        assertEquals(WebViewTestActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("https://app.provider.example/app/privacy_policy.html", privacy.getStringExtra("htmlPath"));
        assertEquals("隐私协议", privacy.getStringExtra("titleName"));
        // Building WebViewTestActivity from that intent and settling shows its WebView loads
        // htmlPath as given.
        WebViewTestActivity page = Robolectric.buildActivity(WebViewTestActivity.class, privacy).setup().get();
        Session.settle(100);
        assertEquals(privacy.getStringExtra("htmlPath"), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        settings.findViewById(R.id.tv_service_agreement).performClick();
        assertEquals("https://app.provider.example/app/user_agreement.html",
                StartTest.nextScreen(settings).getStringExtra("htmlPath"));

        // Log-out asks first; after ok the login screen starts and both flags are cleared. The
        // default true passed to getBoolean means a missing key would fail the check.
        settings.findViewById(R.id.base_exit).performClick();
        ok(dialog());
        assertEquals(LoginActivity.class.getName(), StartTest.nextScreen(settings).getComponent().getClassName());
        assertFalse(LoginPresenter.isLogin);
        assertFalse(PreferenceUtils.getInstance().getBoolean("isOutLogin", true));
    }

    @Test
    public void aboutShowsTheServersTextAndKeepsIt() throws Exception {
        open();
        settings.findViewById(R.id.about_soft_rl).performClick();
        SoftInfoActivity about = Session.follow(settings, SoftInfoActivity.class);
        String text = CrmServer.state().settings("about").getString("info");
        TextView shown = about.findViewById(R.id.des_text);
        // The about text arrives from the server asynchronously, so the test polls the TextView,
        // then checks that the same text was stored under "strValue".
        assertTrue(Session.until(() -> text.equals(shown.getText().toString())));
        assertEquals(text, PreferenceUtils.getInstance().getString("strValue", ""));
    }

    @Test
    public void supportContactsComeFromTheServerAndOpenTheDialerAndMail() throws Exception {
        open();
        settings.findViewById(R.id.service_support_rl).performClick();
        OpinionOneActivity support = Session.follow(settings, OpinionOneActivity.class);
        TextView phone = support.findViewById(R.id.servicePhone);
        // Support contacts load from the server, so the phone field is polled until it holds the
        // server's number.
        assertTrue(Session.until(() -> "0755-1234567".equals(phone.getText().toString())));
        assertEquals("service@mail.example", ((TextView) support.findViewById(R.id.serverEmail)).getText().toString());

        ShadowActivity shadow = shadowOf(support);
        support.findViewById(R.id.goPhone).performClick();
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0755-1234567", dial.getDataString());
        support.findViewById(R.id.goEmail).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the mail
        // intent is read from that extra.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:service@mail.example", mail.getDataString());
        assertEquals(support.getString(R.string.setting_func_title05), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void feedbackChecksItsFieldsAndIsKeptByTheServer() throws Exception {
        open();
        settings.findViewById(R.id.feedback_rl).performClick();
        OpinionFeedbackActivity form = Session.follow(settings, OpinionFeedbackActivity.class);
        TextView content = form.findViewById(R.id.customerContent);
        TextView phone = form.findViewById(R.id.customerContent_tel);
        View submit = form.findViewById(R.id.customerSubmit);
        // An empty form is refused first with the content toast.
        submit.performClick();
        assertEquals(form.getString(R.string.feed_back_content), toast());

        form.findViewById(R.id.item_one).performClick();
        form.findViewById(R.id.item_three).performClick();
        // Each chosen item appends its label and a comma to the content, so choosing items one and
        // three gives "label1,label3,".
        String reasons = ((TextView) form.findViewById(R.id.text_one)).getText() + ","
                + ((TextView) form.findViewById(R.id.text_three)).getText() + ",";
        assertEquals(reasons, content.getText().toString());
        submit.performClick();
        // With reasons filled in, the missing phone is the next thing refused.
        assertEquals(form.getString(R.string.feed_back_phone), toast());

        // "no phone" passes the form's own checks, since a dialog follows rather than a toast. The
        // dialog shows submit_error and the form stays open after ok.
        phone.setText("no phone");
        submit.performClick();
        AlertDialog refused = dialog();
        assertEquals(form.getString(R.string.submit_error), shadowOf(refused).getMessage().toString());
        ok(refused);
        assertFalse(form.isFinishing());

        phone.setText("13900000000");
        submit.performClick();
        AlertDialog done = dialog();
        assertEquals(form.getString(R.string.submit_success), shadowOf(done).getMessage().toString());
        ok(done);
        // Only the success dialog's ok closes the form.
        assertTrue(form.isFinishing());
        // The first feedback row is checked; linkPerop holds the logged-in user's name.
        JSONObject kept = CrmServer.state().rows("feedback").get(0);
        assertEquals(reasons, kept.getString("content"));
        assertEquals("张三", kept.getString("linkPerop"));
    }
}
