/*
 * Opens the app's two web screens under Robolectric and plays the page's part by calling the
 * kndfunc bridge directly. WebViewActivity shows the unpacked web package, and WebViewTestActivity
 * shows the agreement pages before log-in. PageBridgesTest shares the static helpers here.
 * webPackage writes a minimal index page where the unpacked package is read, open builds a screen
 * and idles, and lastUrl reads each answer, because every reply to the page is loaded as a
 * javascript: URL. The Debugging shadow records whether a screen turned on remote debugging.
 */
package com.selvono.app.web;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selvono.access.js.KndFunc;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.app.main.Session;
import com.selvono.app.other.Map_change_error_next_Activity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.app.other.WebViewTestActivity;
import com.selvono.net.FilePathUtils;
import com.selvono.net.library.OkHttpUtils;
import com.selvono.xsimple.crm.formal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two web screens as the app opens them; the test plays the page's part through kndfunc. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /** Keeps whether a screen turned on its web views' remote debugging. */
    @Implements(WebView.class)
    public static class Debugging extends ShadowWebView {
        /**
         * Holds the last value a screen passed; static because the method it records is static.
         */
        static boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    static void idle() {
        // Runs main-looper tasks due within 100 ms, enough for the loadUrl calls and callbacks the
        // bridges post.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static String lastUrl(Activity screen) {
        // Right after open this is the page itself; after a bridge call it is the latest
        // javascript: answer.
        return shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    static KndFunc kndfunc(Activity screen) {
        return (KndFunc) shadowOf((WebView) screen.findViewById(R.id.webview)).getJavascriptInterface("kndfunc");
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The unpacked web package's index page, as log-in leaves it. */
    static String webPackage() throws Exception {
        // The package root is joined to crm/index.html with no separator added, so the root string
        // must end in one.
        File index = new File(FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html");
        index.getParentFile().mkdirs();
        // Any content will do, since the tests drive the page's side themselves.
        Files.write(index.toPath(), "<html></html>".getBytes());
        // Callers append a hash route such as #/home.
        return "file://" + index;
    }

    static WebViewActivity open(Intent start) {
        // setup runs the activity through create, start and resume, so the WebView and its bridges
        // exist when it returns.
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();
        idle();
        return screen;
    }

    @Test
    @Config(shadows = Debugging.class)
    public void aPageOpensCallsBackOnceTakesTheBackKeyAndHearsFromItsChild() throws Exception {
        String page = webPackage() + "#/home";
        // sCallback and param are handed to the page once it finishes loading.
        WebViewActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("htmlPath", page).putExtra("sCallback", "KND.init").putExtra("param", "{\"from\":\"work\"}"));
        WebView web = screen.findViewById(R.id.webview);
        assertEquals(page, lastUrl(screen));
        // not a debuggable build: no remote debugging, and the file page reaches no other origin
        assertFalse(Debugging.enabled);
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());

        // The test calls the client's callbacks itself, in the order WebView would.
        WebViewClient client = shadowOf(web).getWebViewClient();
        View overlay = screen.findViewById(R.id.webview_load_view);
        client.onPageStarted(web, page, null);
        // While the page loads, the loading overlay covers the WebView; it is hidden on finish.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        client.onPageFinished(web, page);
        assertEquals(View.GONE, overlay.getVisibility());
        // param is inserted raw as sCallback's argument, unquoted, so the page receives an object
        // literal.
        assertEquals("javascript:KND.init({\"from\":\"work\"});", lastUrl(screen));
        // A second finish, for another URL, loads nothing new: the init callback runs only once.
        client.onPageFinished(web, page + "/next");
        assertEquals("javascript:KND.init({\"from\":\"work\"});", lastUrl(screen));

        KndFunc knd = kndfunc(screen);
        // Malformed JSON is rejected with the shared parameter-error toast.
        knd.getLoginInfo("{backFunc");
        assertEquals(string(R.string.js_parameter_error_txt), ShadowToast.getTextOfLatestToast());
        // backFunc makes the back key call the page instead of closing the screen.
        knd.getLoginInfo("{\"sCallback\":\"KND.user\",\"backFunc\":\"KND.back\"}");
        idle();
        // onKeyDown reports the key handled and the screen stays open, because the key went to the
        // page as KND.back().
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:KND.back();", lastUrl(screen));
        assertFalse(screen.isFinishing());

        // a child page that answers: goView with isTrue, then the child's goNative(json)
        knd.goView("{\"function\":\"customer/detail/7\",\"isTrue\":true,\"sCallback\":\"\"}");
        // With isTrue, goView starts a child for result under request 1001. Its htmlPath is the
        // package page plus "#/" and function, and its sCallback is setLoginInfos, not the empty
        // one in the JSON.
        ShadowActivity.IntentForResult forResult = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1001, forResult.requestCode);
        assertEquals(webPackage() + "#/customer/detail/7", forResult.intent.getStringExtra("htmlPath"));
        assertEquals("setLoginInfos", forResult.intent.getStringExtra("sCallback"));
        WebViewActivity child = open(forResult.intent);
        // goNative finishes the child with callFun and param in its result.
        kndfunc(child).goNative("{\"callFun\":\"KND.reload\",\"param\":\"{id:7}\"}");
        assertTrue(child.isFinishing());
        // Delivering the child's result makes the parent call callFun with param, here
        // KND.reload({id:7}).
        shadowOf(screen).receiveResult(forResult.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        assertEquals("javascript:KND.reload({id:7});", lastUrl(screen));

        // the location correction screen (kndfunc.correctLocation) answers request 1002 with 201
        Intent correct = new Intent(screen, Map_change_error_next_Activity.class);
        // The correction screen is reached by request 1002, and only result code 201 is answered.
        screen.startActivityForResult(correct, 1002);
        shadowOf(screen).receiveResult(correct, 201, new Intent().putExtra("callFun", "KND.place")
                .putExtra("param", "{\"city\":\"深圳市\"}"));
        assertEquals("javascript:KND.place({\"city\":\"深圳市\"});", lastUrl(screen));
        // A cancelled result loads nothing, so the last URL is still the place callback.
        shadowOf(screen).receiveResult(correct, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:KND.place({\"city\":\"深圳市\"});", lastUrl(screen));
    }

    @Test
    @Config(shadows = Debugging.class)
    public void theAgreementPagesOpenBeforeLogInWithTheirTitleAndKndfunc() throws Exception {
        Session.fresh();
        OkHttpUtils.getInstance().mSession = null; // no session yet, as on a fresh start
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The privacy link on the log-in screen starts WebViewTestActivity; the test builds it
        // from that intent.
        login.findViewById(R.id.tv_privacy).performClick();
        WebViewTestActivity screen = Robolectric.buildActivity(WebViewTestActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        idle();
        // The remote agreement page is loaded and its title shown in the header.
        assertEquals("https://app.crm-vendor.example/app/privacy_policy.html", lastUrl(screen));
        assertEquals("隐私协议", ((TextView) screen.findViewById(R.id.header_title)).getText().toString());
        WebView web = screen.findViewById(R.id.webview);
        // Like the package screen, this one keeps remote debugging off and file pages limited.
        assertFalse(Debugging.enabled);
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());

        KndFunc knd = kndfunc(screen);
        // checkNetwork wants a JSON object; an array is rejected with the toast.
        knd.checkNetwork("[]");
        assertEquals(string(R.string.js_parameter_error_txt), ShadowToast.getTextOfLatestToast());
        // Type netstate answers 'true' as a quoted string, ending in a semicolon, unlike the SQL
        // bridge's answers.
        knd.checkNetwork("{\"type\":\"netstate\",\"sCallback\":\"KND.net\"}");
        idle();
        assertEquals("javascript:KND.net('true');", lastUrl(screen));
        // backFunc alone, with no sCallback, still takes over the back key.
        knd.getLoginInfo("{\"backFunc\":\"KND.close\"}");
        idle();
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:KND.close();", lastUrl(screen));
    }

    @Test
    public void theCustomerServiceButtonAndItsNotificationOpenTheChat() throws Exception {
        String page = webPackage() + "#/home";
        // A remote page opened with isService false hides the customer-service button.
        WebViewActivity remote = open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("htmlPath", "https://app.crm.example/help.html").putExtra("isService", false));
        assertEquals(View.GONE, remote.findViewById(R.id.custome_service).getVisibility());

        WebViewActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("htmlPath", page));
        View button = screen.findViewById(R.id.custome_service);
        // The package page shows the button.
        assertEquals(View.VISIBLE, button.getVisibility());
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Resetting after the press means the count below covers only the move.
        ShadowToast.reset();
        // A move of 30 by 50 pixels is a drag, so the button moves and shows no toast.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 60, 0));
        assertEquals(0, ShadowToast.shownToastCount());
        // a press let go within 100 ms of the wall clock is a tap: pressed again, as a slow first move may take longer
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 60, 0));
        // Press and release at the same point count as a tap, which answers with this toast.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 40, 60, 0));
        assertEquals("在线客服暂不可用", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // The notification-click broadcast ends in the same toast as the button tap.
        screen.sendBroadcast(new Intent("sobot_notification_click"));
        idle();
        assertEquals("在线客服暂不可用", ShadowToast.getTextOfLatestToast());
    }
}
