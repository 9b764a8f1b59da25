/*
 * Drives the launch path one screen per pass. start() builds each activity from the intent the
 * previous pass produced, answers its last permission request and runs the main looper. It can
 * also fill in the log-in form, then hands the activity to show(). show() prints the class name
 * and the texts gathered by the recursive collect(), and draws the decor view into a PNG. Only the
 * intent carries over between passes, and the loop ends once the step count is used up or no next
 * intent appears while polling.
 */
package com.selvono;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selvono.app.StartTest;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.xsimple.crm.formal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import stubserver.CrmServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the host does: the manifest's launcher activity with the real Application,
 * its permission prompts allowed, its Handler delays let pass and each startActivity followed into
 * the next activity. Prints the
 * activity in front with its visible texts and saves a PNG of its window under target/.
 * The stub CRM server (stubs/stubserver) runs in-process. With -Dstart.login=NAME:PASSWORD the
 * log-in screen gets them typed in, its terms box ticked and its log-in button pressed.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.steps=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Started before any activity is built, so requests made during setup have a server to
        // reach.
        CrmServer.start();
        // Granted up front so activities that check these two permissions as they are created find
        // them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Null when the package has no launcher activity, in which case the loop runs no pass at
        // all.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Integer.getInteger falls back to 2 when the property is absent or not a valid integer.
        int steps = Integer.getInteger("start.steps", 2);
        for (int i = 0; i < steps && intent != null; i++) {
            // setup() runs create, start, post-create, resume and visible, so the window and its
            // views exist before the permission check and show().
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Only the most recent request is answered; an earlier request made during the same
            // setup gets no result.
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null) { // the user allows what the permission prompt asks
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                // A fresh int array is all zeros, which equals PERMISSION_GRANTED, so every
                // requested permission comes back allowed.
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[asked.requestedPermissions.length]);
            }
            // Runs tasks posted up to one second ahead, so Handler work delayed by less than that
            // fires before the screen is read.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // The value needs a colon. Splitting with limit 2 keeps later colons in the password,
            // so "u:p:q" types user "u" and password "p:q".
            String login = System.getProperty("start.login");
            if (activity instanceof LoginActivity && login != null) {
                ((EditText) activity.findViewById(R.id.text_user)).setText(login.split(":", 2)[0]);
                ((EditText) activity.findViewById(R.id.text_pwd)).setText(login.split(":", 2)[1]);
                ((CheckBox) activity.findViewById(R.id.cb_register)).setChecked(true);
                // Clicked only after both fields and the box are set, so the click sees the
                // completed form.
                activity.findViewById(R.id.login_btn).performClick();
            }
            // Captured before the wait below, so the output shows the screen right after setup and
            // any log-in click.
            show(activity, i);
            // Cleared so the outer loop stops unless the wait below yields a next screen.
            intent = null;
            // Polls at most 1000 times. Each pass sleeps 10 ms of real time so background threads
            // can progress, and also advances the looper 10 ms, about ten seconds in all.
            for (int wait = 0; wait < 1000 && intent == null; wait++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                // A non-null intent ends the wait and becomes the start intent of the next pass.
                intent = StartTest.nextScreen(activity);
            }
        }
        CrmServer.stop();
    }

    private static void show(Activity activity, int step) throws Exception {
        // The decor view spans the whole window, so both the text dump and the image cover all of
        // it.
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Activity in front: " + activity.getClass().getName());
        System.out.println("Visible texts:" + texts);
        // Each side is at least 1 because createBitmap rejects a zero width or height, which a
        // view that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, pass 0 on a class named LoginActivity writes
        // target/start-0-LoginActivity.png, overwriting any earlier run's file. The target folder
        // must already exist.
        File png = new File("target", "start-" + step + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved: " + png.getPath());
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown also checks every ancestor, so returning here skips whole hidden subtrees.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Falls back to the hint when the text is empty, so empty input fields still list
            // their placeholder.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                texts.append("\n  ").append(text);
            }
        }
        // A TextView is not a ViewGroup, so each view adds text or recurses. Children are walked
        // depth first in child order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
