/*
 * Robolectric tests of LoginActivity's log-in paths: success, each kind of refusal, no network,
 * guest log-in, saved accounts, the agreement links, module setup and the wiped or locked device.
 * Each test starts from Session.fresh() and a newly built screen. Requests run off the main
 * thread, so the helpers sleep, idle the main looper and poll until a screen starts, a dialog
 * opens or a toast shows. Dialog texts are gathered by walking the dialog's view tree.
 */
package com.selvono.app.login;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.app.login.model.LoginModel;
import com.selvono.app.login.presenter.LoginPresenter;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.app.main.Session;
import com.selvono.app.main.view.MainFragmentActivity;
import com.selvono.app.other.WebViewTestActivity;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.net.FilePathUtils;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The log-in jobs, through LoginActivity against the stub CRM server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The screen under test; two tests replace it with a newly built one partway through.
     */
    private LoginActivity activity;

    @Before
    public void open() throws Exception {
        // Reset before the screen is built, so its setup reads the reset state and not one left by
        // a previous test.
        Session.fresh();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * cb_register is checked in every case; only is_save_pwd follows the remember flag.
     */
    private void type(String name, String password, boolean remember) {
        ((EditText) activity.findViewById(R.id.text_user)).setText(name);
        ((EditText) activity.findViewById(R.id.text_pwd)).setText(password);
        ((CheckBox) activity.findViewById(R.id.is_save_pwd)).setChecked(remember);
        ((CheckBox) activity.findViewById(R.id.cb_register)).setChecked(true);
    }

    /** Lets the requests run until the next screen starts or a dialog opens. */
    private Intent await() throws InterruptedException {
        // Up to 1500 rounds of 10 ms, about 15 s; each round sleeps so background requests
        // progress, then runs the main thread's posted work.
        Intent next = null;
        // Any latest dialog ends the wait, including an old one, so callers reset ShadowDialog
        // before a second log-in.
        for (int i = 0; i < 1500 && next == null && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            next = shadowOf(activity).getNextStartedActivity();
        }
        // Null when a dialog opened or time ran out without a new screen.
        return next;
    }

    private Intent logIn(String name, String password, boolean remember) throws InterruptedException {
        type(name, password, remember);
        activity.findViewById(R.id.login_btn).performClick();
        return await();
    }

    /** Logs in and waits for the toast with the text (an earlier test's work may toast too). */
    private void assertRefused(String name, String password, int text) throws InterruptedException {
        // Clears earlier toasts so one with the same text from a previous attempt cannot end the
        // wait.
        ShadowToast.reset();
        type(name, password, false);
        activity.findViewById(R.id.login_btn).performClick();
        assertTrue(string(text), Session.until(() -> ShadowToast.showedToast(string(text))));
    }

    private String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void logInOpensTheMainScreenWithTheServersData() throws Exception {
        // Typed as "ZhangSan" but saved as "zhangsan", so the name is lowercased before it is
        // stored.
        Intent next = logIn("ZhangSan", "123456", false);
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("张三", AppContext.getInstance().getUserName());
        assertFalse(AppContext.getInstance().getUserCRM_id().isEmpty());
        assertEquals("张三", new JSONObject((String) DataCache.getInstance().get("user_info")).getString("userName"));
        assertFalse(LoginPresenter.moduleFuncLists.isEmpty());
        // Log-in also unpacks the CRM web package, whose index page must be present.
        assertTrue(new File(FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html").exists());
        assertTrue(LoginPresenter.isLogin);
        assertEquals("zhangsan", PreferenceUtils.getInstance().getString("save_name", ""));
    }

    @Test
    public void eachRefusalShowsItsToast() throws Exception {
        assertRefused("zhangsan", "wrong", R.string.user_or_password_error);
        // After a refusal the button is usable again for the next attempt.
        assertTrue(activity.findViewById(R.id.login_btn).isEnabled());
        assertRefused("nobody", "123456", R.string.user_does_not_exist);
        assertRefused("wangwu", "123456", R.string.user_has_been_disabled);
        // An empty name is refused with the "name must not be empty" toast.
        assertRefused("", "123456", R.string.txt_username_not_null);
    }

    @Test
    public void withoutNetworkTheNetworkDialogShows() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network the screen shows its network dialog instead of starting a screen,
        // so await returns on the dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        logIn("zhangsan", "123456", false);
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(string(R.string.net_unavailable_prompt)));
    }

    @Test
    public void savedAccountsCanBePickedAndRemoved() throws Exception {
        // remember is true, so the rebuilt screen below fills in both the name and the password.
        logIn("zhangsan", "123456", true);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("zhangsan", ((EditText) activity.findViewById(R.id.text_user)).getText().toString());
        assertEquals("123456", ((EditText) activity.findViewById(R.id.text_pwd)).getText().toString());
        // Fields are cleared first, so the values seen after the pick come from the saved account.
        type("", "", false);

        activity.findViewById(R.id.uaccount_select).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.login_account_list);
        // populateItems lays out the popup's list so its rows can be clicked.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        assertEquals("zhangsan", ((EditText) activity.findViewById(R.id.text_user)).getText().toString());
        assertEquals("123456", ((EditText) activity.findViewById(R.id.text_pwd)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.is_save_pwd)).isChecked());

        activity.findViewById(R.id.uaccount_select).performClick();
        list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.login_account_list);
        shadowOf(list).populateItems();
        // Removing the only account also clears the name field.
        list.getChildAt(0).findViewById(R.id.item_select_account_remove).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.text_user)).getText().toString());
        activity.findViewById(R.id.uaccount_select).performClick();
        // The list kept from the earlier popup now has an adapter with no accounts.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void anAddedOrUpdatedModuleWithoutFunctionsStillEndsTheModuleStep() throws Exception {
        // A one-element array lets the lambda record its result; null means the callback has not
        // run yet.
        Boolean[] done = new Boolean[1];
        // Module m9 is added and then updated without any funcs; the step must still report
        // success.
        new LoginModel().initModuleFuncs(new JSONObject("{\"modules\":[{\"k1\":\"add\",\"mid\":\"m9\"},"
                + "{\"k1\":\"update\",\"mid\":\"m9\",\"mtitle\":\"空\"}]}"), ok -> done[0] = ok);
        assertTrue(Session.until(() -> done[0] != null) && done[0]);
    }

    @Test
    public void guestLogInOpensTheMainScreen() throws Exception {
        type("", "", false);
        // Guest log-in with both fields empty still opens the main screen.
        activity.findViewById(R.id.tv_login).performClick();
        Intent next = await();
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void agreementPagesOpenWithTheirAddresses() {
        activity.findViewById(R.id.tv_service).performClick();
        Intent service = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewTestActivity.class.getName(), service.getComponent().getClassName());
        assertEquals("https://app.crm-vendor.example/app/user_agreement.html", service.getStringExtra("htmlPath"));
        activity.findViewById(R.id.tv_privacy).performClick();
        assertEquals("https://app.crm-vendor.example/app/privacy_policy.html",
                shadowOf(activity).getNextStartedActivity().getStringExtra("htmlPath"));
    }

    @Test
    public void aWipedDeviceIsClearedAndLockedAndALockedOneShowsTheExitDialog() throws Exception {
        // For zhaoliu the wipe notice shows and the clear_client flag is set; the flag is removed
        // afterwards so the next part starts without it.
        logIn("zhaoliu", "123456", false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(texts(dialog).contains(string(R.string.clearDevice_message)));
        assertTrue(PreferenceUtils.getInstance().getBoolean("clear_client", false));
        PreferenceUtils.getInstance().remove("clear_client");
        // the screen's resume would cancel the message centre's log-in, which would then toast
        assertTrue(Session.until(MsgSyncCenter.getInstance(activity)::isLogined));

        // Reset so await does not stop at once on the wipe notice still held as the latest dialog.
        ShadowDialog.reset();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // For sunqi the same notice shows, but clear_client stays unset.
        logIn("sunqi", "123456", false);
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(string(R.string.clearDevice_message)));
        assertFalse(PreferenceUtils.getInstance().getBoolean("clear_client", false));
    }

    /**
     * Depth-first walk of the dialog's views; each TextView's text, buttons included, is added on
     * its own line.
     */
    private static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
