/*
 * Drives the customer map screen end to end under Robolectric. open logs in, places the simulated
 * device and starts the screen through the main screen's function click; each test then reads the
 * map's markers and bottom panel through the Maps helper. groups, panel, marker and row all read
 * the shared map field, so they work only after open has run or a test has set that field. Markers
 * are compared through the row lists stored as their objects, sorted so that the order in which
 * the screen adds them does not matter. Every reload of records is awaited through Session.until.
 */
package com.selvono.app.maps;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.PoiItem;
import com.selvono.app.StartTest;
import com.selvono.app.main.Session;
import com.selvono.app.main.presenter.BasePresenter;
import com.selvono.app.other.GaodeCustomerMapActivity;
import com.selvono.app.other.SearchGaoDeMapActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.entity.ModuleFunc;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The customer / clue / chance map (function customerMap) against the stub server, located by the device. */
@RunWith(RobolectricTestRunner.class)
public class CustomerMapTest {
    /**
     * The screen being exercised; set by open or by a test that builds the screen itself, and read
     * by panel, row and the assertions.
     */
    private GaodeCustomerMapActivity map;

    /** Logs zhangsan in, puts the device at the point and opens the function from the main screen. */
    private MapView open(double lat, double lon) throws Exception {
        Activity main = Session.logIn("zhangsan", "123456");
        // Maps.page creates the web package's page before the screen starts, so the screen's web
        // links can point at it.
        Maps.page();
        // The simulated position is in place before the function is clicked, so it is there when
        // the screen asks for a fix.
        Maps.device(lat, lon);
        ModuleFunc f = new ModuleFunc();
        f.setKey("customerMap");
        // Clearing earlier started screens makes nextScreen return the intent the function click
        // starts, not one left over from logging in.
        shadowOf(main).clearNextStartedActivities();
        new BasePresenter().onClickFunction(main, f, BasePresenter.FUNCTIONTYPE.main);
        // The function click only records a started intent; building the activity from that intent
        // is what creates and resumes the map screen.
        map = Robolectric.buildActivity(GaodeCustomerMapActivity.class, StartTest.nextScreen(main)).setup().get();
        return (MapView) map.findViewById(R.id.knd_map_gaode);
    }

    /** Titles of each marker's rows, sorted, e.g. ["示例客户A,示例客户B", "示例客户C"]. */
    private static List<String> groups(MapView view) {
        List<String> out = new ArrayList<>();
        for (Marker m : Maps.rowMarkers(view)) {
            List<String> titles = new ArrayList<>();
            // Each row marker's object is a list of JSON rows, one per record at that point, so
            // records sharing a point come out as one comma-joined entry.
            for (Object o : (List<?>) m.getObject()) {
                titles.add(((JSONObject) o).optString("title"));
            }
            // A null comparator sorts in natural String order, so an entry does not depend on the
            // order of rows inside the marker.
            titles.sort(null);
            out.add(String.join(",", titles));
        }
        // The outer sort removes any dependence on the order markers were added, so the result can
        // be compared with a literal list.
        out.sort(null);
        return out;
    }

    /**
     * Titles of the bottom panel's list, read from its adapter and sorted; meaningful once a row
     * marker has been tapped and the panel filled.
     */
    private List<String> panel() {
        ListView list = (ListView) map.findViewById(R.id.listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((JSONObject) list.getAdapter().getItem(i)).optString("title"));
        }
        out.sort(null);
        return out;
    }

    /**
     * Matches a row marker by the title of its first row only, so a record that shares a marker
     * but is not listed first is not found; no match fails with an AssertionError.
     */
    private Marker marker(MapView view, String title) {
        for (Marker m : Maps.rowMarkers(view)) {
            if (((JSONObject) ((List<?>) m.getObject()).get(0)).optString("title").equals(title)) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void aFixLoadsTheCitysRecordsAndAPlaceSearchReloadsByCityCode() throws Exception {
        MapView view = open(23.1375, 113.3175); // Guangzhou, 300 m north of a customer
        // Two groups show that the customers of the city the fix falls in have been loaded.
        assertTrue(Session.until(() -> groups(view).size() == 2));
        assertEquals(List.of("广州客户乙", "广州客户甲"), groups(view));
        // zhangsan (own records only) may open his customer, not the boss's
        assertTrue(((JSONObject) ((List<?>) marker(view, "广州客户甲").getObject()).get(0)).optBoolean("isture"));
        assertFalse(((JSONObject) ((List<?>) marker(view, "广州客户乙").getObject()).get(0)).optBoolean("isture"));

        // Waiting on an exact list shows the customers were replaced by clues, not merely joined
        // by them.
        map.findViewById(R.id.clue_btn).performClick();
        assertTrue(Session.until(() -> groups(view).equals(List.of("线索三"))));
        // Switching back reloads the customers, so the kind buttons work in both directions.
        map.findViewById(R.id.customer_btn).performClick();
        assertTrue(Session.until(() -> groups(view).size() == 2));

        // the search pin and the location marker carry no rows: tapping them shows no panel
        Marker here = Maps.markers(view).get(0);
        assertEquals(map.getString(R.string.current_location), here.getOptions().getTitle());
        Maps.tap(view, here);
        // The panel stays GONE because a marker with a null object has no rows to list.
        assertEquals(View.GONE, map.findViewById(R.id.layout_bottom_map_crm).getVisibility());

        // The address search starts SearchGaoDeMapActivity for a result; searchPlace runs that
        // screen and returns the intent it set.
        map.findViewById(R.id.tv_search_address).performClick();
        Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
        Intent picked = Maps.searchPlace(search, "腾讯");
        PoiItem place = (PoiItem) picked.getParcelableExtra("data");
        assertEquals("腾讯大厦", place.getTitle());
        shadowOf(map).receiveResult(search, SearchGaoDeMapActivity.RESULT_CODE_SEARCH, picked);

        // The camera centres exactly on the picked place's latitude at zoom 16.
        assertEquals(place.getLatLonPoint().getLatitude(), view.getMap().getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, view.getMap().getCameraPosition().zoom, 0f);
        // Shenzhen (0755): A and B share a point, E has none
        assertTrue(Session.until(() -> groups(view).size() == 3));
        // A and B share one marker and E has no point, so the city's records come out as three
        // groups.
        assertEquals(List.of("示例客户A,示例客户B", "示例客户C", "示例客户D"), groups(view));
        Maps.tap(view, marker(view, "示例客户A"));
        assertEquals(View.VISIBLE, map.findViewById(R.id.layout_bottom_map_crm).getVisibility());
        // The count shows the two records behind the tapped marker, and the panel lists both of
        // them.
        assertEquals("2", ((TextView) map.findViewById(R.id.tv_count)).getText().toString());
        assertEquals(List.of("示例客户A", "示例客户B"), panel());
        map.findViewById(R.id.clue_btn).performClick();
        // Clues are loaded for the searched city, not for the Guangzhou fix, since the place
        // search changed the city.
        assertTrue(Session.until(() -> groups(view).equals(List.of("线索一,线索二"))));
    }

    @Test
    public void aFailedFixIsNoOriginAndAPlaceSearchStillLoadsItsCity() throws Exception {
        // Logs in without the main screen, because the map screen is built here without an intent.
        Session.logIn("zhangsan", "123456");
        // Without coarse location permission no fix is delivered, so the screen has no origin.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        map = Robolectric.buildActivity(GaodeCustomerMapActivity.class).setup().get();
        MapView view = (MapView) map.findViewById(R.id.knd_map_gaode);
        map.findViewById(R.id.tv_search_address).performClick();
        Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
        // Even with no fix, the picked place's city is loaded: the three Shenzhen groups.
        shadowOf(map).receiveResult(search, SearchGaoDeMapActivity.RESULT_CODE_SEARCH, Maps.searchPlace(search, "腾讯"));
        assertTrue(Session.until(() -> groups(view).size() == 3));

        // Registering a package named com.baidu.BaiduMap makes the package manager report that
        // navigation app as installed.
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(baidu);
        Maps.tap(view, marker(view, "示例客户A"));
        row(0).findViewById(R.id.daohang).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_baidu).performClick();
        // With no origin, the Baidu choice stops at the location_error toast.
        assertEquals(map.getString(R.string.location_error), ShadowToast.getTextOfLatestToast());
    }

    /** The panel's row n, as its list shows it. */
    private View row(int n) {
        ListView list = (ListView) map.findViewById(R.id.listview);
        return list.getAdapter().getView(n, null, list);
    }

    @Test
    public void theWebSearchHandsBackACustomerShownWithItsOwnerWhenItMayNotBeOpened() throws Exception {
        MapView view = open(22.543436, 113.929536); // Shenzhen, by a customer
        assertTrue(Session.until(() -> groups(view).size() == 3));
        // Maps.page returns the same file URL on each call, so it matches the page the screen
        // built its links on.
        String page = Maps.page();

        Maps.tap(view, marker(view, "示例客户A"));
        // On a row the user may open, account_msg starts the web detail page for that record.
        row(0).findViewById(R.id.account_msg).performClick();
        Intent detail = StartTest.nextScreen(map);
        assertEquals(page + "#/customer/detail/9001", detail.getStringExtra("htmlPath"));

        map.findViewById(R.id.tv_search_customer).performClick();
        Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
        // The customer search is a web page started for a result, with toSearch as its success
        // callback.
        assertEquals(page + "#/customerMap/customer", search.getStringExtra("htmlPath"));
        assertEquals("toSearch", search.getStringExtra("sCallback"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, search).setup().get();
        // Calls the page's kndfunc bridge as the page's script would, handing back a record with
        // canView "0" and picked as its callback.
        Maps.bridge(web).setAccountData(new JSONObject().put("id", "9003").put("name", "示例客户C")
                .put("address", "南海大道3688号").put("latitude", "22.533400").put("longitude", "113.936100")
                .put("ownerStaffMobile", "13800000002").put("ownerStaffName", "李四").put("canView", "0")
                .put("sCallback", "picked").toString());
        // Waiting until javascript:picked(); has loaded shows the bridge has finished and set the
        // web screen's result.
        assertTrue(Session.until(() -> "javascript:picked();".equals(shadowOf(Maps.webView(web)).getLastLoadedUrl())));
        // The web screen's result code and intent are forwarded to the map as they would be on
        // return.
        shadowOf(map).receiveResult(search, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());

        // The camera moves to the record, 22.5334 parsed from "22.533400".
        assertEquals(22.5334, view.getMap().getCameraPosition().target.latitude, 1e-9);
        List<Marker> all = Maps.markers(view);
        // The picked record's marker is the last one added.
        Marker picked = all.get(all.size() - 1);
        assertEquals("示例客户C", ((JSONObject) ((List<?>) picked.getObject()).get(0)).optString("title"));
        Maps.tap(view, picked);
        // For a record that may not be opened, account_msg shows a dialog with the owner instead
        // of starting the detail page.
        row(0).findViewById(R.id.account_msg).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("李四", ((TextView) dialog.findViewById(R.id.account_ownerStaffName)).getText().toString());
        assertEquals("示例客户C", ((TextView) dialog.findViewById(R.id.account_ownername)).getText().toString());
        // The call button sends ACTION_DIAL with the owner's mobile, which only fills in the
        // dialler.
        dialog.findViewById(R.id.gaode_map_call).performClick();
        Intent dial = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());
    }

    @Test
    public void theNavigationChooserGivesTheBd09AppConvertedPointsAndNamesTheDestination() throws Exception {
        MapView view = open(22.543436, 113.929536);
        assertTrue(Session.until(() -> groups(view).size() == 3));
        // Only the Baidu app is installed, so the Amap choice has to fail and the Baidu choice has
        // to launch.
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(baidu);
        Maps.tap(view, marker(view, "示例客户A"));

        row(0).findViewById(R.id.daohang).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_amap).performClick();
        // With Amap missing, the choice shows the install_gaode_map toast and starts nothing.
        assertEquals(map.getString(R.string.install_gaode_map), ShadowToast.getTextOfLatestToast());

        row(0).findViewById(R.id.daohang).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_baidu).performClick();
        // The Baidu choice starts an intent aimed at that package, with a bdapp direction URI.
        Intent go = shadowOf(map).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", go.getPackage());
        String uri = go.getDataString();
        assertTrue(uri, uri.startsWith("bdapp://map/direction?origin=latlng:"));
        // 22.5405, 113.9345 (GCJ-02) is 22.546169, 113.941048 in BD-09
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("destination=latlng:([0-9.]+),([0-9.]+)\\|name:示例客户A&mode=driving").matcher(uri);
        assertTrue(uri, m.find());
        // The 1e-6 tolerance matches the six decimals written into the URI.
        assertEquals(22.546169, Double.parseDouble(m.group(1)), 1e-6);
        assertEquals(113.941048, Double.parseDouble(m.group(2)), 1e-6);
        // The origin is labelled 我的位置 and comes right before the destination.
        assertTrue(uri, uri.contains("|name:我的位置&destination"));
    }
}
