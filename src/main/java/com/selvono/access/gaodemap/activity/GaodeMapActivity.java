/*
 * Shows a map screen that locates the device once, pins that spot, and draws records as markers
 * with a count, grouped by coordinate. onCreate builds the views, reads the clueType extra and
 * forwards onCreate to the map view before initMap fetches the map. initMap also draws the last
 * fix saved in default SharedPreferences and registers this activity as the map's LocationSource,
 * so the map drives activate, onLocationChanged and deactivate. Tapping a marker that carries a
 * list of JSONObjects fills the bottom panel through mMakerList and DaohangAdapter; tapping the
 * map hides the panel. The two search links start other screens whose results come back through
 * onActivityResult, which moves the camera and adds a marker.
 */
package com.selvono.access.gaodemap.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.PoiItem;
import com.selvono.adapter.DaohangAdapter;
import com.selvono.app.other.BaseActivity;
import com.selvono.app.other.SearchGaoDeMapActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.net.FilePathUtils;
import com.selvono.view.MyPullUpListView;
import com.selvono.xsimple.crm.formal.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 高德地图:
 * 简单的定位并将标记添加到定位位置
 *
 */
public class GaodeMapActivity extends BaseActivity implements View.OnClickListener, LocationSource, AMapLocationListener {
    /**
     * Every activity lifecycle callback below forwards to this view, as the map widget requires.
     */
    private MapView mMapView;

    /**
     * Fetched once in initMap, where the null check keeps setup from running twice, and set back
     * to null in onDestroy.
     */
    private AMap aMap;
    private LocationSource.OnLocationChangedListener mListener; //定位监听
    /**
     * Created only in activate when null; deactivate destroys it and sets it to null, so the next
     * activate builds a fresh client.
     */
    private AMapLocationClient mlocationClient; //定位sdk的核心类
    private AMapLocationClientOption mLocationOption; //定位参数
    private Context mContext;
    /**
     * Last successful fix. It stays null until the first fix arrives, so the recenter button does
     * nothing before then.
     */
    private AMapLocation mAMapLocation;
    /**
     * Default preferences holding the last fix under LATITUDE, LONGITUDE and ADDRESS as strings,
     * written on each fix and read back in initMap.
     */
    private SharedPreferences mPreferences;
    /**
     * The single plain pin; addMarker(LatLng) removes it before placing a new one, so search
     * results replace each other.
     */
    private Marker mLastMarker;
    /**
     * If set, it is hidden, removed and cleared on the next successful fix.
     */
    private Marker tempMarker;

    private TextView mSearch_address;
    private TextView mSearch_customer;
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ADDRESS = "address";
    /**
     * cityCode comes from the last fix; onActivityResult compares a searched place's city code
     * against it to decide whether to search again.
     */
    private String adcode, city, clueType, cityCode, typeName;

    private LinearLayout mIv_back;
    /**
     * Lines drawn by addLine, kept so that clearMarkerAndPoly can remove them from the map.
     */
    private List<Polyline> mPolylines = new ArrayList<Polyline>();
    /**
     * Ordered points; the list size after each add becomes the label on that point's marker, so
     * the first point shows 1.
     */
    private List<LatLng> mlatLngs = new ArrayList<LatLng>();
    /**
     * Grouped-record markers and numbered point markers; both parseSearchResult and
     * clearMarkerAndPoly remove these from the map.
     */
    private List<Marker> mMarkers = new ArrayList<Marker>();
    /**
     * Markers for customers picked from the web search; each is removed from the map before a
     * newly picked one is drawn.
     */
    private List<Marker> mMarkers_b = new ArrayList<Marker>();
    /**
     * Bottom panel holding the listview and tv_count. It shows on a record-marker tap and hides on
     * a map tap, on any activity result, and after parsing.
     */
    private View view;
    private RelativeLayout account_msg;
    private DaohangAdapter mDaohangAdapter;
    /**
     * One-element list for the picked customer, attached to its marker so a tap shows it in the
     * panel.
     */
    private ArrayList<JSONObject> list_picked;
    /**
     * The two request codes tell onActivityResult which search screen is answering.
     */
    private int REQUEST_CODE_SEARCH = 1;
    private int REQUEST_CODE_SEARCH_kehu = 2;
    /**
     * Groups parsed records by LatLng.toString(), so records at the same coordinates share one
     * marker; it is emptied on each parse.
     */
    private Map<String, ArrayList<JSONObject>> mapCustomer = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedinstancestate) {
        super.onCreate(savedinstancestate);
        // Order matters: initView assigns mMapView and view, initData sets the type fields, and
        // mMapView.onCreate must run before initMap calls getMap.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContext = this;
        setContentView(R.layout.activity_map_gaode_crm);//显示布局
        initView();
        initData();
        mMapView.onCreate(savedinstancestate);// 此方法必须重写
        initMap();
    }

    /**
     * A missing or empty clueType extra becomes "0"; typeName is fixed to "clue" and later ends
     * the web search route.
     */
    private void initData() {
        clueType = getIntent().getStringExtra("clueType");
        if (TextUtils.isEmpty(clueType))
            clueType = "0";
        typeName = "clue";
    }

    /**
     * The saved coordinates were written as double-to-string text, so parseDouble reads them back;
     * if either is missing, nothing is drawn until the first fix.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mMapView.getMap();
            setUpMap();
            //显示上次定位的坐标
            String latitude = mPreferences.getString(LATITUDE, "");
            String longitude = mPreferences.getString(LONGITUDE, "");
            String address = mPreferences.getString(ADDRESS, "");
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)){
                LatLng latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                // This overload clears the map and centres on the saved point at zoom 15.
                addMarker(true, getResources().getString(R.string.current_location), latLng, address);
            }
        }
    }

    /*
    设置有关地图交互的一些操作
    */
    private void setUpMap() {
        // Together with setMyLocationEnabled(true) below, this lets the map call activate and
        // deactivate on this activity.
        aMap.setLocationSource(this); // 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        // 定位蓝点模式
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setTiltGesturesEnabled(false);//禁用倾斜手势
        uiSettings.setScaleControlsEnabled(true);//显示比例尺
        uiSettings.setZoomControlsEnabled(false);//设置缩放按钮view是否显示。默认true
        uiSettings.setRotateGesturesEnabled(false);//旋转
        // The adapter is bound to mMakerList, the same list the marker click handler clears and
        // refills, so notifyDataSetChanged shows the tapped marker's records.
        mDaohangAdapter = new DaohangAdapter(mMakerList, mContext, true);
        // Both views are looked up inside the bottom panel, which initView has already found.
        final MyPullUpListView listView = (MyPullUpListView) view.findViewById(R.id.listview);
        final TextView tv_count = (TextView) view.findViewById(R.id.tv_count);
        listView.setAdapter(mDaohangAdapter);

        //mark 点击事件
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The object is the list attached by the addMarker overloads that take a list; the
                // location pins carry none.
                List<JSONObject> list = (ArrayList<JSONObject>) marker.getObject();
                // 定位标记没有附带数据
                if (list == null || list.isEmpty()) {
                    // Returning false leaves the map's default marker handling in place.
                    return false;
                }
                //点击mark ，弹出详情弹窗
                view.setVisibility(View.VISIBLE);
                mMakerList.clear();
                mMakerList.addAll(list);
                mDaohangAdapter.notifyDataSetChanged();
                // Caps the list height at its first 3 rows; longer lists scroll.
                setListViewHeightBasedOnChildren(listView, 3);

                JSONObject object = list.get(0);
                String number = null;
                try {
                    number = "" + list.size();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Shows how many records share this spot; for example, four records grouped at one
                // coordinate display "4".
                tv_count.setText(number);
                marker.hideInfoWindow();
                return false;
            }
        });

        //底层布局点击事件
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                view.setVisibility(View.GONE);
            }
        });
        //信息窗点击
        aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (marker != null) {
                    marker.hideInfoWindow();
                }
            }
        });
    }

    /**
     * Sums the measured heights of at most maxVisit rows plus the dividers between them and
     * applies the total as the list height. For example, five 60px rows with a 1px divider and
     * maxVisit 3 give 60*3 + 2 = 182. An empty adapter gives height 0.
     */
    public void setListViewHeightBasedOnChildren(ListView listView, int maxVisit) {
        // 获取ListView对应的Adapter
        DaohangAdapter listAdapter = (DaohangAdapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int len = listAdapter.getCount();
        // Stops at whichever comes first, the item count or maxVisit.
        for (int i = 0; i < len && i < maxVisit; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // 计算子项View 的宽高
            if (i != 0) {
                totalHeight += listView.getDividerHeight();
            }
            // A spec of 0 means unspecified mode, so each row takes its natural height.
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }

    private void initView() {
        mSearch_address = (TextView) findViewById(R.id.tv_search_address);
        mSearch_customer = (TextView) findViewById(R.id.tv_search_customer);
        // Needs mContext, which onCreate sets before calling initView.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        findViewById(R.id.map_custom_loc).setOnClickListener(this);
        view = findViewById(R.id.layout_bottom_map_crm);
        mMapView = (MapView) findViewById(R.id.knd_map_gaode);
        // The back button's id comes from a different package's R class than the rest of this
        // layout.
        mIv_back = (LinearLayout) findViewById(com.sobot.chat.R.id.iv_back);
        mSearch_address.setOnClickListener(this);
        mSearch_customer.setOnClickListener(this);

        mIv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        int vId = view.getId();
        // changeLatLng recenters on the last fix and keeps the current zoom.
        if (vId == R.id.map_custom_loc) {
            if (aMap != null && mAMapLocation != null) {
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mAMapLocation.getLatitude(), mAMapLocation.getLongitude())));
            }
        } else if (vId == R.id.tv_search_address) {
            intent = new Intent(mContext, SearchGaoDeMapActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SEARCH);
        } else if (vId == R.id.tv_search_customer) {
            // The package page's search for typeName hands the chosen record back under
            // REQUEST_CODE_SEARCH_kehu.
            intent = new Intent(mContext, WebViewActivity.class);
            // Builds a file URL into the unzipped package, for example
            // ".../crm/index.html#/customerMap/clue" when typeName is "clue".
            intent.putExtra("htmlPath", "file://" + FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html#/customerMap/" + typeName);
            intent.putExtra("sCallback", "toSearch");
            startActivityForResult(intent, REQUEST_CODE_SEARCH_kehu);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every result, including a cancel, so the panel is always closed on return.
        view.setVisibility(View.GONE);
        if (requestCode == REQUEST_CODE_SEARCH) {
            // Only the search screen's own result code is handled; any other code is ignored.
            if (resultCode == SearchGaoDeMapActivity.RESULT_CODE_SEARCH) {
                Bundle bundle = data.getExtras();
                PoiItem data_poiItem = (PoiItem) bundle.get("data");
                LatLng latLng = new LatLng(data_poiItem.getLatLonPoint().getLatitude(), data_poiItem.getLatLonPoint().getLongitude());
                // Zooms to 16 and replaces the previous plain pin, leaving the grouped markers in
                // place.
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                addMarker(latLng);
                // Before the first fix cityCode is null and equals returns false, so any result
                // triggers a new search by the place's city name.
                if (!data_poiItem.getCityCode().equals(cityCode)) {//搜索至新城市
                    String city = data_poiItem.getCityName();
                    cluesSearch(city);
                }
            }
        }
        else if (requestCode == REQUEST_CODE_SEARCH_kehu && data != null) {
            Bundle bundle = data.getExtras();
            String id = (String) bundle.get("id");
            String name = (String) bundle.get("name");
            String address = (String) bundle.get("address");
            String longitude = (String) bundle.get("longitude");
            String latitude = (String) bundle.get("latitude");
            String ownerStaffMobile = (String) bundle.get("ownerStaffMobile");
            String ownerStaffName = (String) bundle.get("ownerStaffName");
            String canView = (String) bundle.get("canView");
            // A "1" string maps to true, the same flag parseSearchResult derives from the integer
            // canView.
            boolean isture = false;
            if (canView.equals("1"))
                isture = true;
            LatLng latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            // Zoom 22, closer than a place search, to focus on a single customer.
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 22));
            // Uses the same keys as parseSearchResult, so the panel adapter reads both kinds
            // alike. A number of "1" makes the three-argument addMarker draw the blue single icon.
            JSONObject json_picked = new JSONObject();
            try {
                json_picked.put("id", id);
                json_picked.put("title", name);
                json_picked.put("address", address);
                json_picked.put("lon", longitude);
                json_picked.put("lat", latitude);
                json_picked.put("number", "1");
                json_picked.put("isture", isture);
                json_picked.put("ownerStaffName", ownerStaffName);
                json_picked.put("ownerStaffMobile", ownerStaffMobile);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            list_picked = new ArrayList<>();
            list_picked.add(json_picked);
            // Removes earlier picks from the map; the list still holds the removed markers.
            for (Marker marker : mMarkers_b) {
                marker.remove();
            }
            addMarker(latLng, list_picked, "c");
        }
    }


    /*
    激活定位
    */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // If a client already exists, a second activate only replaces the listener.
        mListener = listener;
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            // Single-shot mode: the client delivers one fix, and onLocationChanged also stops it.
            mLocationOption.setOnceLocation(true);//设置是否只定位一次,默认为false
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            // 开始定位
            mlocationClient.startLocation();
        }

    }

    /*
    停止定位
    */
    @Override
    public void deactivate() {
        // Called by the map and by onPause. It stops and destroys the client, then sets it to null
        // so the next activate starts over.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /*
    定位结果返回
    */
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // mListener is non-null only between activate and deactivate, and the same holds for
        // mlocationClient. That means stopLocation below cannot see a null client. Fixes that
        // arrive after deactivate are ignored, and so are failed locations (error code set).
        if (mListener != null && aLocation != null && aLocation.getErrorCode() == 0) {
            // Stops the client before any map work so it delivers no further fixes.
            stopLocation();
            mAMapLocation = aLocation;
            mListener.onLocationChanged(aLocation);// 显示系统小蓝点
            LatLng latLng = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
            // This overload clears every overlay, including grouped markers and lines, before
            // pinning the new fix at zoom 15.
            addMarker(false, getResources().getString(R.string.current_location), latLng, aLocation.getAddress());

            adcode = aLocation.getAdCode(); // 地区编码
            if (tempMarker != null) {
                tempMarker.hideInfoWindow();
                tempMarker.remove();
                tempMarker = null;
            }
            // Each value is committed at once, stored as text, for example a latitude of 39.9 as
            // "39.9", so initMap can parse it on the next start.
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(LATITUDE, aLocation.getLatitude() + "").commit();
            editor.putString(LONGITUDE, aLocation.getLongitude() + "").commit();
            editor.putString(ADDRESS, aLocation.getAddress()).commit();
            cityCode = aLocation.getCityCode();
            String province = aLocation.getProvince();
            city = aLocation.getCity();
            // When the fix has no city name but has a province, the province becomes the search
            // area.
            if (TextUtils.isEmpty(city) && !TextUtils.isEmpty(province))
                city = province;

            cluesSearch(city);

        }
    }

    /**
     * 在地图上添加marker
     */
    private void addMarker(boolean isDel, String title, LatLng latLng, String address) {
        // Clears everything on the map, but mMarkers and mMarkers_b keep their references. The
        // camera then moves to zoom 15 before the pin is added.
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title(title);
        markerOptions.snippet(address);//默认点击显示不出来，必须加此句
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_dt_map_location);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        aMap.clear();
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        mLastMarker = aMap.addMarker(markerOptions);
    }

    /**
     * 在地图上添加marker
     */
    private void addMarker(LatLng latLng) {
        if (mLastMarker != null) {
            mLastMarker.remove();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_dt_map_location);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        mLastMarker = aMap.addMarker(markerOptions);
    }

    /**
     * The icon is the list size rendered as text, whatever the size. The list must hold at least
     * one record because get(0) is called, and it is attached to the marker for the click handler.
     */
    private void addMarker(LatLng latLng, ArrayList<JSONObject> list) {
        String number = "" + list.size();
        JSONObject object = list.get(0);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        if (Integer.parseInt(number) == 1) {
            View view = View.inflate(mContext, R.layout.map_maker_icon, null);
            TextView textView = (TextView) view.findViewById(R.id.map_maker_icon_txt);
            textView.setText(number);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
        } else {
            View view = View.inflate(mContext, R.layout.map_maker_icon, null);
            TextView textView = (TextView) view.findViewById(R.id.map_maker_icon_txt);
            textView.setText(number);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
        }

        Marker marker = aMap.addMarker(markerOptions);
        marker.setObject(list);
        marker.hideInfoWindow();
        mMarkers.add(marker);
    }

    /**
     * Picks the icon from the first record's number field: "1" gives the blue drawable, and any
     * other number is rendered as text. That field must parse as an integer, since parseInt runs
     * on it.
     */
    private void addMarker(LatLng latLng, ArrayList<JSONObject> list, String bule) {
        String number = null;
        JSONObject object = list.get(0);
        try {
            number = object.optString("number");
        } catch (Exception e) {
            e.printStackTrace();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        if (Integer.parseInt(number) == 1) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cmap_blue);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        } else {
            View view = View.inflate(mContext, R.layout.map_maker_icon, null);
            TextView textView = (TextView) view.findViewById(R.id.map_maker_icon_txt);
            textView.setText(number);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
        }

        Marker marker = aMap.addMarker(markerOptions);
        marker.setObject(list);
        marker.hideInfoWindow();
        mMarkers_b.add(marker);

    }

    /**
     * A numbered marker whose info window is offset by 50dp and 70dp converted to pixels. It
     * carries no object, so tapping it does not open the panel.
     */
    private void addLineMarker(LatLng latLng, int size) {

        String txt = "" + size;
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        View view = View.inflate(mContext, R.layout.map_maker_icon, null);
        TextView textView = (TextView) view.findViewById(R.id.map_maker_icon_txt);
        textView.setText(txt);

        markerOptions.setInfoWindowOffset(dp2px(mContext, 50), dp2px(mContext, 70));//信息窗口偏移量
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
        Marker marker = aMap.addMarker(markerOptions);
        mMarkers.add(marker);
    }

    private void addLine(LatLng latlng1, LatLng latlng2) {

        Polyline polyline = aMap.addPolyline(new PolylineOptions()
                .add(latlng1, latlng2).width(dp2px(mContext, 1.5f))
                .setDottedLine(false).geodesic(true)
                .color(Color.argb(255, 241, 43, 16)));
        mPolylines.add(polyline);
    }

    /**
     * 清除标记和折线.
     */
    private void clearMarkerAndPoly() {
        mlatLngs.clear();
        for (Marker mark : mMarkers) {

            mark.remove();
        }
        for (Polyline pol : mPolylines) {

            pol.remove();
        }
    }

    /**
     * 记录坐标并添加带序号的标记.
     */
    private void getAddressByLatLng(LatLng latLng) {
        mlatLngs.add(latLng);
        addLineMarker(latLng, mlatLngs.size());
    }

    /**
     * Measures the view with unspecified specs and lays it out at that natural size so its drawing
     * cache can be captured. It returns the cached bitmap used for the count icons.
     */
    public static Bitmap getViewBitmap(View view) {

        int width = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        view.measure(width, height);
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        view.layout(0, 0, measuredWidth, measuredHeight);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    /**
     * 在定位位置画出圆圈
     *
     */
    private void drawCircleOnMap(LatLng locationLatLng) {
        Circle circle = aMap.addCircle(new CircleOptions().center(locationLatLng)
                .radius(600).strokeColor(0xff00ff00)
                .fillColor(0xff0000ff).strokeWidth(1));
        circle.setFillColor(Color.argb(15, 0, 0, 180));//设置区域的填充颜色  通过 argb（透明度，r，g，b）设置颜色的透明度
    }

    //信息窗口
    AMap.InfoWindowAdapter infoWindowAdapter = new AMap.InfoWindowAdapter() {
        // 隐藏信息窗体
        @Override
        public View getInfoWindow(Marker marker) {
            marker.hideInfoWindow();
            return null;
        }

        // 隐藏信息窗体
        @Override
        public View getInfoContents(Marker marker) {
            marker.hideInfoWindow();
            return null;
        }
    };

    /**
     * 停止定位
     */
    private void stopLocation() {
        // Only stops delivery; deactivate also destroys the client.
        mlocationClient.stopLocation();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        // Runs after the map pauses, so the location client is stopped and destroyed whenever the
        // activity leaves the foreground.
        deactivate();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Clearing aMap means a later initMap call would fetch the map and set it up again.
        aMap = null;
    }

    /**
     * Converts dp to whole pixels with the screen density, truncating. For example, 50dp at
     * density 2.0 gives 100, and 1.5dp at density 1.5 gives 2.25, truncated to 2.
     */
    public static int dp2px(Context context, float dpVal) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpVal, context.getResources()
                        .getDisplayMetrics());
    }

    private void Customers_search(String cityname) {
    }

    // 线索搜索
    private void cluesSearch(String city) {
    }

    private List<JSONObject> mMakerList = new ArrayList<JSONObject>();
    /**
     * When "data" is an array, it removes the old grouped markers, rebuilds the groups from that
     * array and adds one counted marker per group. Without "data", the existing markers stay and
     * only the panel is hidden. For example, three records with equal latitude and longitude
     * produce one marker labelled "3".
     */
    private void parseSearchResult(JSONObject jsonObject, String type) {
        JSONArray data_array = jsonObject.optJSONArray("data");
        if (data_array != null) {
            for (Marker marker : mMarkers) {
                marker.remove();
            }
            mMarkers.clear();
            mapCustomer.clear();
            for (int i = 0; i < data_array.length(); i++) {
                JSONObject customers_Data = new JSONObject();
                try {
                    // Each record is flattened to the keys the panel adapter reads, with a number
                    // of "1" per record.
                    JSONObject data_object = (JSONObject) data_array.get(i);
                    customers_Data.put("id", data_object.optString("id"));
                    customers_Data.put("title", data_object.optString("name"));//kehu name --线索title
                    customers_Data.put("needs", data_object.optString("needs"));
                    customers_Data.put("address", data_object.optString("address"));
                    customers_Data.put("number", "1");
                    customers_Data.put("lat", data_object.optString("latitude"));
                    customers_Data.put("lon", data_object.optString("longitude"));
                    customers_Data.put("ownerStaffMobile", data_object.optString("ownerStaffMobile"));
                    customers_Data.put("ownerStaffName", data_object.optString("ownerStaffName"));
                    boolean isture = false;
                    // 1 有权查看
                    if (data_object.optInt("canView") == 1)
                        isture = true;
                    customers_Data.put("isture", isture);
                    // Records without coordinates share the LatLng(0, 0) key.
                    LatLng latLng = new LatLng(0, 0);
                    if (!data_object.optString("latitude").equals("") && !data_object.optString("longitude").equals("")) {
                        // Coordinates are parsed as float, so the grouping key uses float-rounded
                        // values.
                        latLng = new LatLng(Float.parseFloat(data_object.optString("latitude")), Float.parseFloat(data_object.optString("longitude")));
                    }
                    ArrayList<JSONObject> listCustomer = mapCustomer.get(latLng.toString());
                    if (listCustomer == null) {
                        ArrayList<JSONObject> listCustomer1 = new ArrayList<>();
                        mapCustomer.put(latLng.toString(), listCustomer1);
                        listCustomer1.add(customers_Data);
                    } else {
                        listCustomer.add(customers_Data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // HashMap order is unspecified, so markers are added in no fixed order.
            for (String key : mapCustomer.keySet()) {
                ArrayList<JSONObject> list = mapCustomer.get(key);
                JSONObject json = list.get(0);
                // Groups whose first record has empty coordinates, which is the (0, 0) group, get
                // no marker.
                if (!json.optString("lat").equals("") && (!json.optString("lon").equals("")))
                    addMarker(new LatLng(Float.parseFloat(json.optString("lat")), Float.parseFloat(json.optString("lon"))), mapCustomer.get(key));

            }

        }
        // Runs whether or not "data" was present.
        view.setVisibility(View.GONE);
    }

}
