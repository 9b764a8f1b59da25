/*
 * Checks the web page's kndfunc location calls and the map screens they start. Each test opens a
 * page with Maps.web, calls the bridge, builds the started screen from the recorded intent and,
 * where a screen returns a result, forwards it by hand with receiveResult. setUp logs in and
 * resets the location held by GaodeMapInstance, so no fix carries over between tests. Fixes come
 * from Maps.device at LAT, LON or are blocked by denying coarse location. Saved positions are
 * checked through the default shared preferences.
 */
package com.selvono.app.maps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.selvono.access.gaodemap.GaodeMapInstance;
import com.selvono.access.gaodemap.activity.GaodeMapActivity;
import com.selvono.access.gaodemap.entity.BLocation;
import com.selvono.app.StartTest;
import com.selvono.app.main.Session;
import com.selvono.app.other.Map_change_error_Activity;
import com.selvono.app.other.Map_change_error_next_Activity;
import com.selvono.app.other.Open_Map_Activity;
import com.selvono.app.other.SearchGaoDeMapActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kndfunc location calls of a web page and the map screens they open, located by the device. */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest {
    /** GPS position by the 腾讯大厦 place (22.5404, 113.9344 on the map). */
    private static final double LAT = 22.543436, LON = 113.929536;

    @Before
    public void setUp() throws Exception {
        Session.logIn("zhangsan", "123456");
        // GaodeMapInstance is reached through getInstance, so its mBLocation is replaced here to
        // keep one test's fix from serving the next.
        GaodeMapInstance.getInstance().mBLocation = new BLocation();
    }

    private static String pref(String key) {
        // A missing key reads as "", which the tests take to mean nothing was saved.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    private static void assertAt(double lat, double lon, Marker m) {
        assertEquals(lat, m.getOptions().getPosition().latitude, 1e-9);
        assertEquals(lon, m.getOptions().getPosition().longitude, 1e-9);
    }

    private static ListView list(android.app.Activity screen, int panel) {
        // The picker and the viewer each hold a listview inside a panel, so the search starts from
        // the panel to get the right one.
        return (ListView) screen.findViewById(panel).findViewById(R.id.listview);
    }

    @Test
    public void theLocationJsonGoesToThePageFromOneClient() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before any fix exists, so both bridge calls are left waiting.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WebViewActivity page = Maps.web("signRecord");
        Maps.bridge(page).getQDLocationInfo("{\"sCallback\":\"here\",\"fCallback\":\"none\"}");
        Maps.bridge(page).getCurrentCoordinate("{\"sCallback\":\"here\",\"fCallback\":\"none\"}");
        // Two requests with the same callbacks leave a single update listener, so one location
        // client serves both.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

        // The fix arrives only now, and the waiting page is answered.
        Maps.device(LAT, LON);
        assertTrue(Session.until(() -> String.valueOf(shadowOf(Maps.webView(page)).getLastLoadedUrl()).startsWith("javascript:here('")));
        String url = shadowOf(Maps.webView(page)).getLastLoadedUrl();
        // Strips the javascript:here(' prefix and the closing '); to leave the JSON the page
        // receives.
        JSONObject got = new JSONObject(url.substring("javascript:here('".length(), url.length() - "');".length()));
        assertEquals("true", got.getString("status"));
        // The device reported 22.543436, 113.929536, but the page gets about 22.5404, 113.9344,
        // the position on the map, checked within 2e-4.
        assertEquals(22.5404, got.getDouble("latitude"), 2e-4);
        assertEquals(113.9344, got.getDouble("longitude"), 2e-4);
        assertEquals("广东省", got.getString("province"));
        assertEquals("深圳市", got.getString("city"));
        assertEquals("南山区", got.getString("district"));
        assertEquals("广东省深圳市南山区科技中一路腾讯大厦", got.getString("address"));
        assertEquals("440305", got.getString("adcode"));
        assertEquals("0755", got.getString("cityCode"));
        // Once the page is answered the listener is removed, so no further updates are requested.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void correctLocationShowsThePlaceAndNavigatesWithTheAmapApp() throws Exception {
        Maps.device(LAT, LON);
        WebViewActivity page = Maps.web("customer/detail/9004");
        // Called with coordinates and a title but no sign, correctLocation opens Open_Map_Activity
        // as a plain screen, not for a result.
        Maps.bridge(page).correctLocation(new JSONObject().put("latitude", "22.5434").put("longitude", "114.0596")
                .put("address", "福中三路").put("title", "示例客户D").toString());
        Open_Map_Activity open = Robolectric.buildActivity(Open_Map_Activity.class, StartTest.nextScreen(page)).setup().get();
        assertEquals("示例客户D", ((TextView) open.findViewById(R.id.open_map_msgt_name)).getText().toString());
        assertEquals("福中三路", ((TextView) open.findViewById(R.id.open_map_msg_address)).getText().toString());
        List<Marker> markers = Maps.markers((MapView) open.findViewById(R.id.map_open_activity));
        // The place's marker is the last one added and sits at the given point.
        assertAt(22.5434, 114.0596, markers.get(markers.size() - 1));
        // The device fix is saved to preferences once the screen has it.
        assertTrue(Session.until(() -> !pref("latitude").isEmpty()));

        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        // Registering com.autonavi.minimap makes the Amap choice launch instead of asking for the
        // install.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(amap);
        open.findViewById(R.id.open_map_msg_daohang).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_amap).performClick();
        Intent go = shadowOf(open).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", go.getPackage());
        // The viewMap URI carries the app name, the title as poiname, the given coordinates
        // unchanged, and dev=0.
        assertEquals("androidamap://viewMap?sourceApplication=" + open.getString(com.sobot.chat.R.string.app_name)
                + "&poiname=示例客户D&lat=22.5434&lon=114.0596&dev=0", go.getDataString());
    }

    @Test
    public void aPlacePickedByDraggingTheMapGoesBackToThePage() throws Exception {
        Maps.device(LAT, LON);
        WebViewActivity page = Maps.web("customer/add/1");
        // With sign "1" and a success callback, correctLocation starts the place picker for a
        // result.
        Maps.bridge(page).correctLocation("{\"sign\":\"1\",\"sCallback\":\"setPlace\"}");
        // The start is awaited, since it happens only after the bridge call returns.
        assertTrue(Session.until(() -> shadowOf(page).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1002, pick.requestCode);
        Map_change_error_next_Activity picker = Robolectric.buildActivity(Map_change_error_next_Activity.class, pick.intent).setup().get();
        TextView address = (TextView) picker.findViewById(R.id.account_name);
        ListView rows = list(picker, R.id.map_change_error_crm);
        // The picker lists places around the fix with 腾讯大厦 first, and the address above the list
        // names the district.
        assertTrue(Session.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
        assertEquals("腾讯大厦", ((JSONObject) rows.getAdapter().getItem(0)).optString("title"));
        assertTrue(address.getText().toString(), address.getText().toString().startsWith("广东省深圳市南山区"));

        // Dragging the map to a new centre reloads the list for that point.
        Maps.drag((MapView) picker.findViewById(R.id.map_gaode_change_error), new LatLng(22.517, 113.937));
        assertTrue(Session.until(() -> "海岸城购物中心".equals(((JSONObject) rows.getAdapter().getItem(0)).optString("title"))));
        JSONObject second = (JSONObject) rows.getAdapter().getItem(1);
        // Choosing row 1 puts its address in the address field.
        rows.performItemClick(null, 1, 1);
        assertTrue(Session.until(() -> second.optString("address").equals(address.getText().toString())));

        picker.findViewById(R.id.account_msg).performClick();
        // Confirming finishes the picker with result code 201, which the page screen is given as
        // it would be on return.
        assertEquals(201, shadowOf(picker).getResultCode());
        shadowOf(page).receiveResult(pick.intent, 201, shadowOf(picker).getResultIntent());
        String url = shadowOf(Maps.webView(page)).getLastLoadedUrl();
        // The page's callback receives the chosen place as a JSON object argument.
        assertTrue(url, url.startsWith("javascript:setPlace({") && url.endsWith("});"));
        // Strips javascript:setPlace( and the trailing ); of two characters.
        JSONObject place = new JSONObject(url.substring("javascript:setPlace(".length(), url.length() - 2));
        assertEquals(second.optString("title"), place.getString("title"));
        assertEquals(second.optString("latitude"), place.getString("latitude"));
        // The returned place also carries cityCode.
        assertEquals("0755", place.getString("cityCode"));
    }

    @Test
    public void aPlaceSearchBeforeAnyListMovesThePicker() throws Exception {
        // no position given: the picker starts at 0, 0, where no place is known
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Map_change_error_next_Activity.class);
        Map_change_error_next_Activity picker = Robolectric.buildActivity(Map_change_error_next_Activity.class, start).setup().get();
        // Lets the picker's first load at 0, 0 finish empty before the search starts.
        Session.settle(100);
        picker.findViewById(R.id.tv_search_address).performClick();
        ShadowActivity.IntentForResult search = shadowOf(picker).getNextStartedActivityForResult();
        // The place search result moves the picker, which then lists places around the new point.
        shadowOf(picker).receiveResult(search.intent, SearchGaoDeMapActivity.RESULT_CODE_SEARCH, Maps.searchPlace(search.intent, "深圳湾公园"));
        ListView rows = list(picker, R.id.map_change_error_crm);
        assertTrue(Session.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
        assertEquals("深圳湾公园", ((JSONObject) rows.getAdapter().getItem(0)).optString("title"));
    }

    @Test
    public void theCorrectionViewerShowsThePointAndHandsThePickToItsCaller() throws Exception {
        Maps.device(LAT, LON);
        // The viewer takes position, address, title and callback as string extras.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Map_change_error_Activity.class)
                .putExtra("latitude", "22.5286").putExtra("longitude", "113.945").putExtra("address", "高新南十道")
                .putExtra("title", "深圳湾科技生态园").putExtra("sCallback", "fixPlace");
        Map_change_error_Activity viewer = Robolectric.buildActivity(Map_change_error_Activity.class, start).setup().get();
        ListView shown = list(viewer, R.id.layout_bottom_map_crm);
        // The viewer lists the given place itself as row 0.
        assertTrue(Session.until(() -> shown.getAdapter() != null));
        assertEquals("深圳湾科技生态园", ((JSONObject) shown.getAdapter().getItem(0)).optString("title"));
        List<Marker> markers = Maps.markers((MapView) viewer.findViewById(R.id.map_gaode_change_error));
        assertAt(22.5286, 113.945, markers.get(markers.size() - 1));

        viewer.findViewById(R.id.change_error_map_crm).performClick();
        // The correction button starts the same picker, with request code 1002.
        ShadowActivity.IntentForResult change = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(1002, change.requestCode);
        Map_change_error_next_Activity picker = Robolectric.buildActivity(Map_change_error_next_Activity.class, change.intent).setup().get();
        ListView rows = list(picker, R.id.map_change_error_crm);
        assertTrue(Session.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
        picker.findViewById(R.id.account_msg).performClick();
        // The picker's own code and intent are forwarded; the viewer then passes the pick on and
        // finishes.
        shadowOf(viewer).receiveResult(change.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertTrue(viewer.isFinishing());
        assertEquals(201, shadowOf(viewer).getResultCode());
        // The viewer's result carries the callback name as callFun and the place JSON as param,
        // whose title is still the viewer's own.
        assertEquals("fixPlace", shadowOf(viewer).getResultIntent().getStringExtra("callFun"));
        assertEquals("深圳湾科技生态园", new JSONObject(shadowOf(viewer).getResultIntent().getStringExtra("param")).getString("title"));
    }

    @Test
    public void myLocationMarksTheFixAndItsInfoWindowCloses() throws Exception {
        Maps.device(LAT, LON);
        WebViewActivity page = Maps.web("signRecord");
        // showMyLocation with an empty argument opens GaodeMapActivity.
        Maps.bridge(page).showMyLocation("");
        GaodeMapActivity mine = Robolectric.buildActivity(GaodeMapActivity.class, StartTest.nextScreen(page)).setup().get();
        MapView view = (MapView) mine.findViewById(R.id.knd_map_gaode);
        // Waiting for the saved address means the fix and its address lookup are done.
        assertTrue(Session.until(() -> !pref("address").isEmpty()));
        // The location marker is added first, and its snippet is the looked-up address.
        Marker here = Maps.markers(view).get(0);
        assertEquals(mine.getString(R.string.current_location), here.getOptions().getTitle());
        assertEquals("广东省深圳市南山区科技中一路腾讯大厦", here.getOptions().getSnippet());

        // Tapping the marker shows its info window, and tapping that window hides it again.
        Maps.tap(view, here);
        assertTrue(here.isInfoWindowShown());
        Maps.tapInfoWindow(view, here);
        assertFalse(here.isInfoWindowShown());

        // the customer search hands back a record, which gets its own marker
        mine.findViewById(R.id.tv_search_customer).performClick();
        ShadowActivity.IntentForResult search = shadowOf(mine).getNextStartedActivityForResult();
        // From this screen the customer search opens the customerMap/clue page.
        assertEquals(Maps.page() + "#/customerMap/clue", search.intent.getStringExtra("htmlPath"));
        // The result extras describe a record, which gets a marker added last.
        shadowOf(mine).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("id", "9003")
                .putExtra("name", "示例客户C").putExtra("latitude", "22.5334").putExtra("longitude", "113.9361").putExtra("canView", "0"));
        List<Marker> all = Maps.markers(view);
        assertEquals("示例客户C", ((JSONObject) ((List<?>) all.get(all.size() - 1).getObject()).get(0)).optString("title"));
    }

    @Test
    public void aFailedFixIsNeitherShownNorSavedNorANavigationOrigin() throws Exception {
        // Without coarse location permission no fix is delivered.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WebViewActivity page = Maps.web("signRecord");
        Maps.bridge(page).getQDLocationInfo("{\"sCallback\":\"here\",\"fCallback\":\"none\"}");
        // The page's failure callback none is called instead of here.
        assertTrue(Session.until(() -> String.valueOf(shadowOf(Maps.webView(page)).getLastLoadedUrl()).startsWith("javascript:none(")));

        // The viewer is built with empty coordinates and the other two screens with no intent;
        // none of them may save a position.
        Robolectric.buildActivity(Map_change_error_Activity.class, new Intent(RuntimeEnvironment.getApplication(),
                Map_change_error_Activity.class).putExtra("latitude", "").putExtra("longitude", "")).setup();
        ActivityController<GaodeMapActivity> mine = Robolectric.buildActivity(GaodeMapActivity.class).setup();
        Open_Map_Activity open = Robolectric.buildActivity(Open_Map_Activity.class).setup().get();
        Session.settle(100);
        // "" shows that nothing was saved.
        assertEquals("", pref("latitude"));

        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(baidu);
        open.findViewById(R.id.open_map_msg_daohang).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_baidu).performClick();
        // With no origin, the Baidu choice shows location_error.
        assertEquals(open.getString(R.string.location_error), ShadowToast.getTextOfLatestToast());

        // the map the user moved comes back where it was when the screen is made again
        Maps.drag((MapView) mine.get().findViewById(R.id.knd_map_gaode), new LatLng(22.5, 113.9));
        LatLng moved = ((MapView) mine.get().findViewById(R.id.knd_map_gaode)).getMap().getCameraPosition().target;
        // recreate destroys and rebuilds the screen, and the camera target must still match the
        // dragged one.
        mine.recreate();
        assertEquals(moved.latitude, ((MapView) mine.get().findViewById(R.id.knd_map_gaode)).getMap().getCameraPosition().target.latitude, 1e-9);
    }
}
