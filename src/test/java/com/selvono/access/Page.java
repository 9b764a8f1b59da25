package com.selvono.access;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.webkit.WebView;

import com.selvono.app.main.Session;
import com.selvono.app.other.WebViewActivity;
import com.selvono.xsimple.crm.formal.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: a WebViewActivity on a local page, its bridges and the callbacks they hand the page. */
final class Page {
    final WebViewActivity activity;
    final WebView web;

    /** Logs a user in first, as the pages open only behind the log-in. */
    Page() throws Exception {
        Session.logIn("zhangsan", "123456");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("htmlPath", "file:///android_asset/page.html").putExtra("isService", false);
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        web = (WebView) activity.findViewById(R.id.webview);
        // the page is loaded a moment after the screen opens
        Session.until(() -> shadowOf(web).getLastLoadedUrl() != null);
    }

    @SuppressWarnings("unchecked")
    <T> T bridge(String name) {
        return (T) shadowOf(web).getJavascriptInterface(name);
    }

    /** Waits until the page's function cb is called with an argument holding text; returns the argument. */
    String callback(String cb, String text) throws InterruptedException {
        String prefix = "javascript:" + cb + "(";
        assertTrue(cb + " with " + text + ", last: " + shadowOf(web).getLastLoadedUrl(), Session.until(() -> {
            String url = shadowOf(web).getLastLoadedUrl();
            return url != null && url.startsWith(prefix) && url.contains(text);
        }));
        String url = shadowOf(web).getLastLoadedUrl();
        return url.substring(prefix.length() + 1, url.length() - 2).replace("\\'", "'");
    }

    /** The screen started last. */
    Intent next() {
        Intent last = null;
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            last = i;
        }
        return last;
    }

    /** Makes a plain picture file of one colour. */
    static File picture(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
