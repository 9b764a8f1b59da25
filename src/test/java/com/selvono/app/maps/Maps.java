/*
 * Gives the map tests control of the Robolectric device and screens. device feeds a fix to the
 * shadow LocationManager, page and web create the local web page and open it, bridge reaches its
 * kndfunc interface, and markers reads the map's markers by reflection. tap and drag turn a map
 * position into screen pixels through screen and world, which project with the current camera, so
 * each touch lands where the marker is drawn at that moment. searchPlace runs the place search
 * screen through to its result, which the caller forwards.
 */
package com.selvono.app.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.selvono.access.js.KndFunc;
import com.selvono.app.main.Session;
import com.selvono.app.other.SearchGaoDeMapActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.net.FilePathUtils;
import com.selvono.xsimple.crm.formal.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test helper for the map screens: the device's position, the web page's bridge, markers and taps. */
final class Maps {
    private Maps() {
    }

    /** The device reports this GPS (WGS-84) position through the network provider. */
    static void device(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location and the network provider are both switched on, so the simulated fix comes from
        // an enabled provider.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The fix has 20 m accuracy and is stamped with the current wall-clock and
        // elapsed-realtime times, so it reads as fresh.
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
    }

    /** The unzipped web package's page, so that the screens find it. */
    static String page() throws Exception {
        // The page lives at crm/index.html under the unzipped package directory; an empty file is
        // enough, since only its existence and path are used here.
        File index = new File(FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html");
        index.getParentFile().mkdirs();
        // createNewFile leaves an existing file alone, so repeated calls return the same URL.
        index.createNewFile();
        return "file://" + index.getPath();
    }

    /** A page of the web package in WebViewActivity, resumed, with no screen started yet. */
    static WebViewActivity web(String hash) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("htmlPath", page() + "#/" + hash);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        // Clears started screens so that the next started intent a test reads is one its own
        // bridge call caused.
        shadowOf(page).clearNextStartedActivities();
        return page;
    }

    static WebView webView(Activity page) {
        return (WebView) page.findViewById(R.id.webview);
    }

    static KndFunc bridge(Activity page) {
        // The object registered on the web view under the name kndfunc; calling its methods acts
        // as the page's script would.
        return (KndFunc) shadowOf(webView(page)).getJavascriptInterface("kndfunc");
    }

    /** The markers on the map, in the order added. */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(MapView view) {
        try {
            // Reads AMap's private overlays field and copies it, so later marker changes do not
            // alter a list the caller holds.
            Field f = AMap.class.getDeclaredField("overlays");
            f.setAccessible(true);
            return new ArrayList<>((List<Marker>) f.get(view.getMap()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The markers that carry rows (a list as their object). */
    static List<Marker> rowMarkers(MapView view) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : markers(view)) {
            // Markers with no object, such as the location marker and the search pin, carry no
            // rows and are left out.
            if (m.getObject() != null) {
                out.add(m);
            }
        }
        return out;
    }

    private static void touch(View v, int action, float x, float y) {
        // The event is obtained with downTime 0 and no meta state, and recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static float[] screen(MapView v, LatLng p) {
        CameraPosition c = v.getMap().getCameraPosition();
        // World size in pixels at this zoom: 256 tiles scaled by density and doubled per zoom
        // level, e.g. 256 × 2^16 = 16,777,216 at zoom 16 and density 1.
        double size = 256 * v.getResources().getDisplayMetrics().density * Math.pow(2, c.zoom);
        double[] a = world(p, size), b = world(c.target, size);
        // The point's offset from the camera target in world pixels, moved by half the view so
        // that the target sits at the centre.
        return new float[] {(float) (a[0] - b[0] + v.getWidth() / 2.0), (float) (a[1] - b[1] + v.getHeight() / 2.0)};
    }

    private static double[] world(LatLng p, double size) {
        // Web Mercator: x grows linearly with longitude and y follows from the latitude's sine; at
        // 0, 0 both come out as size / 2, the middle of the world.
        double sin = Math.sin(Math.toRadians(p.latitude));
        return new double[] {(p.longitude + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    /** Drags the map with a finger so that the point is in the middle of the view. */
    static void drag(MapView v, LatLng p) {
        float[] s = screen(v, p);
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        float dx = s[0] - x, dy = s[1] - y;
        // An offset under one pixel is skipped, because the point is already centred.
        if (Math.hypot(dx, dy) < 1) {
            return;
        }
        // The finger starts in the middle and moves by minus the offset, so the map content
        // follows and the point ends up in the middle.
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, x - dx, y - dy);
        touch(v, MotionEvent.ACTION_UP, x - dx, y - dy);
    }

    private static int iconHeight(Marker m) {
        return m.getOptions().getIcon().getBitmap().getHeight();
    }

    /** Brings the marker to the middle and taps its icon. */
    static void tap(MapView v, Marker m) {
        drag(v, m.getOptions().getPosition());
        float[] s = screen(v, m.getOptions().getPosition());
        // Touches half the icon's bitmap height above the position, which is the icon's middle
        // when the icon stands on its point.
        touch(v, MotionEvent.ACTION_DOWN, s[0], s[1] - iconHeight(m) / 2f);
        touch(v, MotionEvent.ACTION_UP, s[0], s[1] - iconHeight(m) / 2f);
    }

    /** Taps the info window shown above the marker. */
    static void tapInfoWindow(MapView v, Marker m) {
        float[] s = screen(v, m.getOptions().getPosition());
        // Aims a full icon height plus 4 pixels above the position, just over the icon where the
        // info window is drawn; there is no drag, so the marker must still be where tap left it.
        touch(v, MotionEvent.ACTION_DOWN, s[0], s[1] - iconHeight(m) - 4);
        touch(v, MotionEvent.ACTION_UP, s[0], s[1] - iconHeight(m) - 4);
    }

    /** Runs the place search screen it was given: types the keyword, presses Enter, picks row 0; its result. */
    static Intent searchPlace(Intent started, String keyword) throws Exception {
        SearchGaoDeMapActivity s = Robolectric.buildActivity(SearchGaoDeMapActivity.class, started).setup().get();
        EditText field = (EditText) s.findViewById(R.id.search_map_address);
        field.requestFocus();
        // Focus is also set on the shadow activity, so the key events reach the field as the
        // current focus.
        shadowOf(s).setCurrentFocus(field);
        field.setText(keyword);
        // Enter down and up start the search.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ListView found = (ListView) s.findViewById(R.id.search_data_list);
        // Waits for a non-empty result list; if none arrives, the call fails with an
        // AssertionError naming the keyword.
        if (!Session.until(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0)) {
            throw new AssertionError("nothing found for " + keyword);
        }
        // Picking row 0 sets the screen's result, which must use RESULT_CODE_SEARCH; the intent is
        // returned for the caller to forward.
        found.performItemClick(null, 0, 0);
        assertEquals(SearchGaoDeMapActivity.RESULT_CODE_SEARCH, shadowOf(s).getResultCode());
        return shadowOf(s).getResultIntent();
    }
}
