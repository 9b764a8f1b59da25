/*
 * Robolectric tests of the launch path: the launcher activity found through the package manager,
 * its permission prompt and the later move to LoginActivity, all driven by moving the main
 * looper's clock. nextScreen takes only the app's own started screens and is also used by
 * MainScreenTest.
 */
package com.selvono.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.selvono.app.login.view.LoginActivity;
import com.selvono.xsimple.crm.formal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Opens the launcher activity and lets 3 s pass with its permission prompt open. */
    private static Activity splash() throws Exception {
        // The launcher is taken from the package's launch intent, so the test runs whichever
        // activity the manifest names.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // 3 s pass with the prompt still open; the null check below shows the splash has not moved
        // on by itself.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull("the splash waits for the prompt's answer", nextScreen(splash));
        return splash;
    }

    private static void answer(Activity activity, int result) {
        // Answers the last permission request directly, one result per requested permission, all
        // of the same value, with its recorded request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    @Test
    public void launcherShowsTheLoginScreenAfterTheSplash() throws Exception {
        Activity splash = splash();
        answer(splash, PackageManager.PERMISSION_GRANTED);
        // 1 s after the grant there is still no new screen; 2 s more brings the log-in screen, so
        // it starts between one and three seconds after the answer.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(nextScreen(splash));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = nextScreen(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes as it hands over to the log-in screen.
        assertTrue(splash.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.login_btn).isShown());
        assertTrue(login.findViewById(R.id.text_user).isShown());
        assertTrue(((TextView) login.findViewById(R.id.login_btn)).getText().length() > 0);
    }

    @Test
    public void aDeniedPermissionShowsTheNoticeAndItsClosingMovesOn() throws Exception {
        Activity splash = splash();
        answer(splash, PackageManager.PERMISSION_DENIED);
        // After a denial no screen starts, even 3 s later, while the notice stays open.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(nextScreen(splash));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The first idle runs the work the click posted; the next 2 s let the log-in screen start.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    /** The next started activity of the app's own, passing over the system's permission screen. */
    public static Intent nextScreen(Activity activity) {
        // Each call takes intents off Robolectric's queue, so intents passed over here are gone
        // for later calls.
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() != null
                && !next.getComponent().getPackageName().equals(activity.getPackageName()));
        // An intent with no component, such as the system's permission screen, is skipped by
        // calling again; an empty queue yields null.
        return next != null && next.getComponent() == null ? nextScreen(activity) : next;
    }
}
