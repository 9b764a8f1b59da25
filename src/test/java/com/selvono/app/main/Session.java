package com.selvono.app.main;

import android.Manifest;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import android.support.v4.content.FileProvider;

import com.selvono.app.StartTest;
import com.selvono.app.login.bean.LoginUser;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.app.main.view.MainFragmentActivity;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.net.library.OkHttpUtils;
import com.selvono.utils.CommonUtils;
import com.selvono.xsimple.crm.formal.R;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import stubserver.CrmServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: a real log-in through LoginActivity against the stub server, then the main screen. */
public final class Session {
    private Session() {
    }

    /** The HTTP client of the application before (each test's application makes its own). */
    private static OkHttpClient previous;

    /** Starts the stub server with its seed state and clears what earlier tests left. */
    public static void fresh() throws Exception {
        // what the earlier application still asks is answered before the reset, not refused after it,
        // with the answers' callbacks run, which may ask more
        for (int i = 0, quiet = 0; previous != null && i < 1000 && quiet < 2; i++) {
            Thread.sleep(10);
            boolean busy = previous.dispatcher().runningCallsCount() + previous.dispatcher().queuedCallsCount() > 0;
            quiet = busy ? 0 : quiet + 1;
            ShadowLooper.idleMainLooper();
        }
        previous = OkHttpUtils.getInstance().getOkHttpClient();
        CrmServer.start();
        CrmServer.reset();
        DataSupport.deleteAll(LoginUser.class);
        PreferenceUtils.getInstance().clear();
        DataCache.getInstance().clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Media.ROWS.clear();
        Robolectric.setupContentProvider(Media.class, "media");
        // FileProvider keeps the folders of the first test's device, and each test has other ones
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // the double-tap guard keeps the time of an earlier test's tap, and each test's clock starts again
        ReflectionHelpers.setStaticField(CommonUtils.class, "sLastClick", 0L);
        // the message centre and EventBus's default bus are process-wide singletons: each test's
        // application gets new ones (an earlier test's screens, never destroyed, stay subscribed)
        ReflectionHelpers.setStaticField(MsgSyncCenter.class, "self", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** Logs the user in on a fresh server and returns the main screen the log-in starts. */
    public static MainFragmentActivity logIn(String name, String password) throws Exception {
        fresh();
        return enter(name, password);
    }

    /** Logs the user in, leaving the server's state as it is; returns the main screen, resumed. */
    public static MainFragmentActivity enter(String name, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.text_user)).setText(name);
        ((EditText) login.findViewById(R.id.text_pwd)).setText(password);
        ((CheckBox) login.findViewById(R.id.cb_register)).setChecked(true);
        login.findViewById(R.id.login_btn).performClick();
        Intent main = null;
        for (int i = 0; i < 1500 && main == null; i++) {
            settle(10);
            main = StartTest.nextScreen(login);
        }
        assertEquals(MainFragmentActivity.class.getName(), main.getComponent().getClassName());
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, main).setup().get();
        settle(1500);
        return activity;
    }

    /** The screen the activity started next, which must be of the type, created and resumed. */
    public static <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> type) {
        Intent next = StartTest.nextScreen(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Runs the main looper until the condition holds (at most 15 s); returns whether it did. */
    public static boolean until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return until(condition, 1500);
    }

    /** Runs the main looper until the condition holds, checking it at most tries times, 10 ms apart. */
    public static boolean until(java.util.function.BooleanSupplier condition, int tries) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        return false;
    }

    /** Lets background requests finish and their callbacks run on the main thread. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < end);
    }
}
