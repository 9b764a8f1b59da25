/*
 * Shows one point on an AMap map and can open a follow-up screen for it, passing that screen's
 * result back to this screen's caller. onCreate runs initView, which reads the point, title,
 * address and callback from the launching intent. It then hands the saved state to the MapView and
 * runs initMap, which aims the camera at the point and redraws the device fix cached in default
 * shared preferences. Acting as LocationSource, the activity starts a one-shot high-accuracy fix
 * in activate. onLocationChanged then clears the map, marks the point (using the fix when a
 * coordinate is zero), lists it in the bottom panel and caches the fix. The route helpers number
 * chosen points and draw lines, tracking markers, polylines and points in three lists.
 */
package com.selvono.app.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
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
import com.selvono.access.AccessInstance;
import com.selvono.adapter.DaohangAdapter;
import com.selvono.xsimple.crm.formal.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map calls back through LocationSource to start and stop location, and the location client
 * delivers fixes here through AMapLocationListener.
 */
public class Map_change_error_Activity extends BaseActivity implements View.OnClickListener, LocationSource, AMapLocationListener {

    private Context mContext;
    private LinearLayout mIv_back;
    private RelativeLayout change_error_map_crm;
    private AMap aMap;
    private MapView mMapView;
    private View bottomAddressView;
    private LinearLayout number_layout;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private String title_error;
    private String address;
    /**
     * These names serve both as intent extra keys and as keys of the device fix cached in default
     * shared preferences.
     */
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ADDRESS = "address";
    /**
     * Last successful fix; while it is null the locate button does nothing.
     */
    private AMapLocation mAMapLocation;
    private LatLng latLng_error;
    private List<Polyline> mPolylines = new ArrayList<Polyline>();
    private List<LatLng> mlatLngs = new ArrayList<LatLng>();
    private List<Marker> mMarkers = new ArrayList<Marker>();
    private SharedPreferences mPreferences;
    private OnLocationChangedListener mListener;
    /**
     * Marker for the cached fix drawn at startup; onLocationChanged removes it once a fresh fix
     * arrives.
     */
    private Marker tempMarker;
    private LinearLayout actionbar;
    /**
     * Passed on unchanged to the follow-up screen.
     */
    private String sCallback;
    /**
     * Built once in initView from the intent coordinates and used only for the first camera
     * position.
     */
    private LatLng latLng_err;
    /**
     * Point to mark; 0.0 in either coordinate tells onLocationChanged to use the device fix
     * instead.
     */
    private Double latitude_error = 22.54043449;
    private Double longitude_error = 113.93445611;
    // 不显示信息窗口
    AMap.InfoWindowAdapter infoWindowAdapter = new AMap.InfoWindowAdapter() {
        // Both callbacks hide the marker's window and return null, so neither supplies a custom
        // view.
        @Override
        public View getInfoWindow(Marker marker) {
            marker.hideInfoWindow();
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            marker.hideInfoWindow();
            return null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_map_change_error_crm);
        initView();
        // Must come after initView has found the MapView and before initMap asks it for the map.
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        initMap();
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        // Runs the setup once; onDestroy sets aMap back to null.
        if (aMap == null) {
            aMap = mMapView.getMap();
            setUpMap();
            // Reads the fix that onLocationChanged cached on an earlier run; empty strings mean
            // nothing has been cached yet.
            String latitude = mPreferences.getString(LATITUDE, "");
            String longitude = mPreferences.getString(LONGITUDE, "");
            String address = mPreferences.getString(ADDRESS, "");
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                LatLng latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                // The cached fix becomes a removable temp marker, and its zoom-15 camera move
                // overrides the zoom-14 view of the intent point until a fresh fix arrives.
                addMarker(true, getResources().getString(R.string.current_location), latLng, address);
            }
        }
    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        // 设置定位监听
        aMap.setLocationSource(this);
        // 设置默认定位按钮是否显示
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        // 设置为true表示显示定位层并可触发定位，默认是false
        aMap.setMyLocationEnabled(true);
        // 设置定位的类型为定位模式，有定位、跟随或地图根据面向方向旋转几种
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        // latLng_err is set by initView, which is why initView has to run before initMap.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng_err, 14));

        UiSettings uiSettings = aMap.getUiSettings();// 地图配置对象
        uiSettings.setTiltGesturesEnabled(false);// 禁用倾斜
        uiSettings.setScaleControlsEnabled(true);// 地图缩放比
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);// 禁用旋转手势
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                bottomAddressView.setVisibility(View.VISIBLE);
                // The marker's attached object has to be the row list that addMarker(LatLng, list)
                // stores, and the panel shows those rows.
                ArrayList<JSONObject> list = (ArrayList<JSONObject>) marker.getObject();
                DaohangAdapter daohangAdapter = new DaohangAdapter(list, mContext, false);
                ListView listView = (ListView) bottomAddressView.findViewById(R.id.listview);
                listView.setAdapter(daohangAdapter);
                marker.hideInfoWindow();
                // Returning false keeps the map's default marker-click handling as well.
                return false;
            }
        });
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(com.amap.api.maps.model.LatLng latLng) {
                // Tapping empty map hides the panel a marker tap opened.
                bottomAddressView.setVisibility(View.GONE);
            }
        });
        aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (marker != null) {
                    marker.hideInfoWindow();
                }
            }
        });
    }


    private void initView() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        findViewById(R.id.map_custom_loc).setOnClickListener(this);
        if (getIntent().hasExtra("sCallback")) {
            sCallback = getIntent().getStringExtra("sCallback");
        }

        actionbar = (LinearLayout) findViewById(R.id.actionbar);
        bottomAddressView = findViewById(R.id.layout_bottom_map_crm);
        number_layout = (LinearLayout) bottomAddressView.findViewById(R.id.number_layout);
        mMapView = (MapView) findViewById(R.id.map_gaode_change_error);

        // The back button's id comes from a different R class than the rest of this layout.
        mIv_back = (LinearLayout) findViewById(com.sobot.chat.R.id.iv_back);
        mIv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        change_error_map_crm = (RelativeLayout) findViewById(R.id.change_error_map_crm);
        change_error_map_crm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The point goes out as double values, not the strings this screen received; after
                // a fix replaced a zero coordinate, these are the device's coordinates.
                intent.putExtra(LATITUDE,latitude_error);
                intent.putExtra(LONGITUDE,longitude_error);
                intent.putExtra("sCallback",sCallback);
                intent.setClass(Map_change_error_Activity.this, Map_change_error_next_Activity.class);
                ((Activity) mContext).startActivityForResult(intent, 1002);
            }
        });

        Intent intent = getIntent();
        try {
            // Empty extras give 0.0, which onLocationChanged reads as "no point given". A missing
            // extra makes getStringExtra return null so equals throws, and text that is not a
            // number makes parseDouble throw; both land in the catch with the coordinates at their
            // initial values.
            if (intent.getStringExtra(LATITUDE).equals("") || intent.getStringExtra(LONGITUDE).equals("")){
                latitude_error = 0.0;
                longitude_error = 0.0;
            }else {
                latitude_error = Double.parseDouble(intent.getStringExtra(LATITUDE));
                longitude_error = Double.parseDouble(intent.getStringExtra(LONGITUDE));
            }
            address = intent.getStringExtra(ADDRESS);
            title_error = intent.getStringExtra("title");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the first camera position uses this; it is not updated when a fix later replaces
        // the coordinates.
        latLng_err = new LatLng(latitude_error,longitude_error);
        // showMap true gives a view-only layout with no title bar and no entry to the follow-up
        // screen.
        Boolean showMap = intent.getBooleanExtra("showMap", false);
        if (showMap) {
            change_error_map_crm.setVisibility(View.GONE);
            actionbar.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50);
            // The bottom panel is pinned to the bottom at
            // a fixed 50 pixels, not dp.
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            bottomAddressView.setLayoutParams(lp);
        } else {
            change_error_map_crm.setVisibility(View.VISIBLE);
            actionbar.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_custom_loc:// 定位到当前位置
                // Needs a fix to have arrived; changeLatLng moves the center and keeps the current
                // zoom.
                if (aMap != null&&mAMapLocation !=null) {
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mAMapLocation.getLatitude(), mAMapLocation.getLongitude())));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        // A client is created only when none exists, so a repeated activate does not start a
        // second request.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            // 设置定位监听
            mlocationClient.setLocationListener(this);
            // 设置为单次、高精度定位模式
            mLocationOption.setOnceLocation(true);
            // With setOnceLocation the client stops after it has delivered one fix.
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Destroying and nulling the client means the next activate builds a new one; onPause
        // calls this.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * 在地图上添加marker
     *
     * @param title   marker名称
     * @param latLng  marker位置
     * @param address marker地址
     */
    private void addMarker(boolean isDel, String title, LatLng latLng, String address) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title(title);
        markerOptions.snippet(address);
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.navi_map_gps_locked);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        // clear removes every earlier marker and circle, so this overload always leaves just one
        // marker and its circle.
        aMap.clear();
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        // With isDel true the marker is kept in tempMarker so onLocationChanged can remove it;
        // otherwise nothing tracks it.
        if (isDel) {
            tempMarker = aMap.addMarker(markerOptions);
            drawCircleOnMap(latLng);
        } else {
            aMap.addMarker(markerOptions);
            drawCircleOnMap(latLng);
        }
    }

    /**
     * 添加定位地址的marker
     */
    private void addMarker(LatLng latLng, ArrayList<JSONObject> list) {
        String number = null;
        // Only the first row is read, so list must not be empty; its number picks the icon.
        JSONObject jsonObject = list.get(0);
        try {
            number = jsonObject.optString("number");
        } catch (Exception e) {
            e.printStackTrace();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        // parseInt needs a numeric string. onLocationChanged passes "1", which picks the red
        // drawable; a value such as "3" is written into the layout's TextView and that view
        // becomes the icon bitmap.
        if (Integer.parseInt(number) == 1) {
            Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_cmap_red);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        } else {
            View inflate = View.inflate(mContext, R.layout.map_maker_icon, null);
            TextView textView = (TextView) inflate.findViewById(R.id.map_maker_icon_txt);
            textView.setText(number);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
        }
        // This overload does not clear the map. The marker keeps list as its object for the tap
        // handler, and mMarkers tracks it.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        Marker marker = aMap.addMarker(markerOptions);
        marker.setObject(list);
        marker.hideInfoWindow();
        mMarkers.add(marker);
    }

    /**
     * 添加路线的marker
     *
     * @param size
     */
    private void addLineMarker(LatLng latLng, int size) {
        // size is the point's position in mlatLngs, so the third point gets the label "3".
        String number = size + "";
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        View inflate = View.inflate(mContext, R.layout.map_maker_icon, null);
        TextView textView = (TextView) inflate.findViewById(R.id.map_maker_icon_txt);
        textView.setText(number);
        // The info window offset is given in dp and converted to pixels for the current screen.
        markerOptions.setInfoWindowOffset(dp2px(mContext, 50), dp2px(mContext, 70));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
        Marker marker = aMap.addMarker(markerOptions);

        mMarkers.add(marker);
    }

    /**
     * 在绘制添加线段
     */
    private void addLine(LatLng start, LatLng end) {
        // Each call draws one segment and records it in mPolylines so clearMarkerAndPoly can
        // remove it.
        Polyline polyline = aMap.addPolyline(new PolylineOptions().//
                add(start, end)//
                .width(dp2px(mContext, 1.5f))// 线段宽度
                .setDottedLine(false)// 不使用虚线
                .geodesic(true)// 设置大地曲线
                .color(Color.argb(255, 241, 43, 16))// 设置线段颜色
        );
        mPolylines.add(polyline);
    }

    /**
     * 清除地图中的marker和line
     */
    private void clearMarkerAndPoly() {
        // Emptying the point list makes getAddressByLatLng start numbering at 1 again.
        mlatLngs.clear();
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        for (Polyline polyline : mPolylines) {
            polyline.remove();
        }
    }

    /**
     * 记录选择的点，并添加对应序号的路线marker
     */
    private void getAddressByLatLng(LatLng latLng) {
        // Adding before reading the size makes numbering start at 1: the first point gives size 1
        // and label "1".
        mlatLngs.add(latLng);
        addLineMarker(latLng, mlatLngs.size());
    }

    /**
     * 将一个view转化为bitmap
     *
     * @param view
     * @return
     */
    public static Bitmap getViewBitmap(View view) {
        // UNSPECIFIED specs let the view take its natural size, and layout gives it those bounds
        // so it can be drawn into a bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    /**
     * 在地图上画一个圆
     *
     * @param locationLatLng
     */
    private void drawCircleOnMap(LatLng locationLatLng) {
        // AMap circle radius is in meters, so this is a 600 m ring around the point.
        Circle circle = aMap.addCircle(new CircleOptions().center(locationLatLng)// 设置圆心
                .radius(600)// 设置半径
                .strokeColor(Color.GREEN)// 设置边框颜色
                .fillColor(Color.BLUE)// 设置区域填充颜色
                .strokeWidth(1)// 设置边框宽度
        );
        // Replaces the opaque blue fill with alpha 15 of 255, so the map stays visible under the
        // circle.
        circle.setFillColor(Color.argb(15, 0, 0, 180));
    }

    private void stopLocation() {
        // Expects a live client; the only caller runs while activate's listener is set, so a
        // client exists.
        mlocationClient.stopLocation();
    }

    /**
     * 定位结果回调
     */
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // mListener is null after deactivate, so a fix that arrives after onPause is dropped, and
        // so is a failed location (its error code set, its coordinates zero).
        if (mListener != null && aLocation != null && aLocation.getErrorCode() == 0) {
            // The map is cleared before the new marker goes in, which also removes the temp marker
            // and circle from startup.
            stopLocation();
            aMap.clear();
            mAMapLocation = aLocation;
            // Passing the fix to the map's listener draws the location layer at the device
            // position.
            mListener.onLocationChanged(aLocation);
            // Either coordinate at 0.0 replaces both, and the address, with the fix: an intent
            // with empty latitude and longitude ends up marking the device position.
            if (latitude_error == 0.0||longitude_error == 0.0){
                latitude_error = aLocation.getLatitude();
                longitude_error = aLocation.getLongitude();
                address = aLocation.getAddress();
            }

            latLng_error = new LatLng(latitude_error, longitude_error);
            // One row with number "1" makes addMarker pick the red icon, and the same list feeds
            // the bottom panel.
            JSONObject json_error = new JSONObject();
            try {
                json_error.put("title", title_error);
                json_error.put("address", address);
                json_error.put("number", "1");
                json_error.put("lat", latitude_error);
                json_error.put("lon", longitude_error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArrayList<JSONObject> list = new ArrayList<JSONObject>();
            list.add(json_error);
            addMarker(latLng_error, list);

            bottomAddressView.setVisibility(View.VISIBLE);
            // The single-point panel hides the number area.
            number_layout.setVisibility(View.GONE);
            DaohangAdapter daohangAdapter = new DaohangAdapter(list, mContext, false);
            ListView listView = (ListView) bottomAddressView.findViewById(R.id.listview);
            listView.setAdapter(daohangAdapter);
            // 移除原先添加的地图标记
            if (tempMarker != null) {
                tempMarker.hideInfoWindow();
                tempMarker.remove();
                tempMarker = null;
            }
            // The device fix, not the intent point, is cached for initMap on the next launch, and
            // each putString is committed on its own.
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(LATITUDE, aLocation.getLatitude() + "").commit();
            editor.putString(LONGITUDE, aLocation.getLongitude() + "").commit();
            editor.putString(ADDRESS, aLocation.getAddress()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs each lifecycle call forwarded to it.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        // Location stops while the screen is paused, and the client is rebuilt on the next
        // activate.
        deactivate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView's state goes into the bundle that onCreate later hands back to it.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // With aMap null, initMap would set the map up again.
        aMap = null;
    }

    public static int dp2px(Context context, float dpVal) {
        // Uses the screen density and truncates: 1.5 dp is 3 px at density 2.0 and 2 px at density
        // 1.5 (2.25 cut down).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, context.getResources()
                .getDisplayMetrics());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 201 from the next screen is treated as success. Its "callFun" and
        // "param" go back to this screen's caller as they came, and this screen closes.
        if (requestCode == 1002 && resultCode == 201) {
            // 将下一页返回的结果回传给调用方
            ((Activity) mContext).setResult(201, data);
            ((Activity) mContext).finish();
        }
    }
}
