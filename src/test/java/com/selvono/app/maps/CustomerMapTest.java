package com.selvono.app.maps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The customer / clue / chance map (function customerMap) against the stub server, located by the device. */
@RunWith(RobolectricTestRunner.class)
public class CustomerMapTest {
    private GaodeCustomerMapActivity map;

    /** Logs zhangsan in, puts the device at the point and opens the function from the main screen. */
    private MapView open(double lat, double lon) throws Exception {
        Activity main = Session.logIn("zhangsan", "123456");
        Maps.page();
        Maps.device(lat, lon);
        ModuleFunc f = new ModuleFunc();
        f.setKey("customerMap");
        shadowOf(main).clearNextStartedActivities();
        new BasePresenter().onClickFunction(main, f, BasePresenter.FUNCTIONTYPE.main);
        map = Robolectric.buildActivity(GaodeCustomerMapActivity.class, StartTest.nextScreen(main)).setup().get();
        return (MapView) map.findViewById(R.id.knd_map_gaode);
    }

    /** Titles of each marker's rows, sorted, e.g. ["示例客户A,示例客户B", "示例客户C"]. */
    private static List<String> groups(MapView view) {
        List<String> out = new ArrayList<>();
        for (Marker m : Maps.rowMarkers(view)) {
            List<String> titles = new ArrayList<>();
            for (Object o : (List<?>) m.getObject()) {
                titles.add(((JSONObject) o).optString("title"));
            }
            titles.sort(null);
            out.add(String.join(",", titles));
        }
        out.sort(null);
        return out;
    }

    private List<String> panel() {
        ListView list = (ListView) map.findViewById(R.id.listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((JSONObject) list.getAdapter().getItem(i)).optString("title"));
        }
        out.sort(null);
        return out;
    }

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
        assertTrue(Session.until(() -> groups(view).size() == 2));
        assertEquals(List.of("广州客户乙", "广州客户甲"), groups(view));

        map.findViewById(R.id.clue_btn).performClick();
        assertTrue(Session.until(() -> groups(view).equals(List.of("线索三"))));
        map.findViewById(R.id.customer_btn).performClick();
        assertTrue(Session.until(() -> groups(view).size() == 2));

        // the search pin and the location marker carry no rows: tapping them shows no panel
        Marker here = Maps.markers(view).get(0);
        assertEquals(map.getString(R.string.current_location), here.getOptions().getTitle());
        Maps.tap(view, here);
        assertEquals(View.GONE, map.findViewById(R.id.layout_bottom_map_crm).getVisibility());

        map.findViewById(R.id.tv_search_address).performClick();
        Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
        SearchGaoDeMapActivity s = Robolectric.buildActivity(SearchGaoDeMapActivity.class, search).setup().get();
        EditText field = (EditText) s.findViewById(R.id.search_map_address);
        field.requestFocus();
        shadowOf(s).setCurrentFocus(field);
        field.setText("腾讯");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ListView found = (ListView) s.findViewById(R.id.search_data_list);
        assertTrue(Session.until(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0));
        found.performItemClick(null, 0, 0);
        PoiItem place = (PoiItem) shadowOf(s).getResultIntent().getParcelableExtra("data");
        assertEquals("腾讯大厦", place.getTitle());
        shadowOf(map).receiveResult(search, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());

        assertEquals(place.getLatLonPoint().getLatitude(), view.getMap().getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, view.getMap().getCameraPosition().zoom, 0f);
        // Shenzhen (0755): A and B share a point, E has none
        assertTrue(Session.until(() -> groups(view).size() == 3));
        assertEquals(List.of("示例客户A,示例客户B", "示例客户C", "示例客户D"), groups(view));
        Maps.tap(view, marker(view, "示例客户A"));
        assertEquals(View.VISIBLE, map.findViewById(R.id.layout_bottom_map_crm).getVisibility());
        assertEquals("2", ((TextView) map.findViewById(R.id.tv_count)).getText().toString());
        assertEquals(List.of("示例客户A", "示例客户B"), panel());
    }
}
