package com.selvono.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.selvono.app.login.view.LoginActivity;
import com.selvono.xsimple.crm.formal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheLoginScreenAfterTheSplash() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(nextScreen(splash));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = nextScreen(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.login_btn).isShown());
        assertTrue(login.findViewById(R.id.text_user).isShown());
        assertTrue(((TextView) login.findViewById(R.id.login_btn)).getText().length() > 0);
    }

    /** The next started activity of the app's own, passing over the system's permission screen. */
    public static Intent nextScreen(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() != null
                && !next.getComponent().getPackageName().equals(activity.getPackageName()));
        return next != null && next.getComponent() == null ? nextScreen(activity) : next;
    }
}
