/*
 * Shows a destination passed in the starting intent as a red marker on an AMap map, next to a
 * green-edged circle around the last position saved in the default SharedPreferences. Acting as
 * the map's LocationSource, it asks for one high-accuracy fix, hands it to the map's location
 * layer, and writes it back to the same preferences keys. onCreate must call initView before
 * initMap, because initView looks up the MapView, the preferences and the destination that initMap
 * draws with. A bottom-bar button opens a dialog that launches an installed external map app for
 * driving directions or a map view.
 */
package com.selvono.app.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.selvono.xsimple.crm.formal.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * @describe 高德Ui 实现
 */
public class Open_Map_Activity extends BaseActivity implements View.OnClickListener, LocationSource, AMapLocationListener {
    private MapView mMapView;
    private AMap aMap;
    private TextView mDaohang;;
    private Context mContext;
    private SharedPreferences mPreferences;
    //定位需要的声明
    private AMapLocationClient mlocationClient;//定位发起端
    private LatLng latLng_open;
    private AMapLocationClientOption mLocationOption;//定位参数
    private OnLocationChangedListener mListener;//定位监听器
    private AMapLocation mAMapLocation;
    private Marker tempMarker;
    private List<Polyline> mPolylines = new ArrayList<>();
    private List<LatLng> mlatLngs = new ArrayList<>();
    private List<Marker> mMarkers = new ArrayList<>();
    private View mContents;
    private static final String LATITUDE = "latitude";  //纬度
    private static final String LONGITUDE = "longitude"; //经度
    private static final String ADDRESS = "address";    //地址
    private String title_open;
    /**
     * Fallback destination coordinates, kept when the intent extras are missing or cannot be
     * parsed.
     */
    private Double latitude_open=22.54043449,longitude_open=113.93445611;
LayoutInflater layoutInflater;
    AMap.InfoWindowAdapter infoWindowAdapter = new AMap.InfoWindowAdapter() {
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

    /**
     * Calls mMapView.onCreate after initView has looked up mMapView, and before initMap asks it
     * for the map.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_open_map_crm);
        initView();
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        Log.e("plc","Open_Map_Activity onCreate");
        initMap();
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        // Runs the setup only while aMap is unset, which is on creation and after onDestroy has
        // cleared it.
        if (aMap == null) {
            Log.e("plc","Open_Map_Activity 1");
            aMap = mMapView.getMap();
            setUpMap();
            Log.e("plc","Open_Map_Activity 2");
            // These keys are filled by onLocationChanged, so on first use all three come back as
            // empty strings.
            String latitude = mPreferences.getString(LATITUDE, "");
            String longitude = mPreferences.getString(LONGITUDE, "");
            String address = mPreferences.getString(ADDRESS, "");
            Log.e("plc","Open_Map_Activity 3 latitude : "+latitude+" , longitude : "+longitude+" , address : "+address);
            // Skips the saved-position marker if either value is empty. With stored "22.5" and
            // "113.9" the marker and its circle go at (22.5, 113.9) and the camera moves there at
            // zoom 15.
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                LatLng latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                addMarker(true, mContext.getResources().getString(R.string.current_location), latLng, address);
            }
        }
        // Must come after the saved-position marker, because that 4-argument addMarker calls
        // aMap.clear() and would remove a destination marker added before it.
        addMarker(latLng_open);
    }


    /**
     * 设置一些AMap的属性
     */

    private void setUpMap() {
        // 自定义系统定位小蓝点
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
        // Turning the location layer on makes the map call activate() on this LocationSource,
        // which starts the fix.
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

        UiSettings settings = aMap.getUiSettings();
        settings.setTiltGesturesEnabled(false);//禁用倾斜
        settings.setScaleControlsEnabled(true);//显示比例尺
        settings.setZoomControlsEnabled(false);//隐藏放大缩放按钮
        settings.setRotateGesturesEnabled(false);//禁用旋转手势

        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false leaves the map's default marker-click handling in place.
                return false;
            }
        });
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });
        aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
            }
        });

    }


    /**
     * Must run before initMap: it sets mPreferences, mMapView and latLng_open, which initMap
     * reads.
     */
    private void initView() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        layoutInflater = LayoutInflater.from(mContext);
        findViewById(R.id.open_map_custom_loc).setOnClickListener(this);
        RelativeLayout open_map_msg = (RelativeLayout) findViewById(R.id.open_map_msg);
        mMapView = (MapView) findViewById(R.id.map_open_activity);
        TextView open_map_msgt_name = (TextView) findViewById(R.id.open_map_msgt_name);
        TextView open_map_msg_address = (TextView) findViewById(R.id.open_map_msg_address);
        mDaohang = (TextView) findViewById(R.id.open_map_msg_daohang);
        mDaohang.setOnClickListener(this);
        LinearLayout open_map_back = (LinearLayout) findViewById(R.id.open_map_back);
        open_map_back.setOnClickListener(this);
        Intent intent = getIntent();
        // A missing extra makes parseDouble throw, and the catch keeps the fallback. If latitude
        // parses but longitude fails, only the latitude changes.
        try {
            latitude_open = Double.parseDouble(intent.getStringExtra("latitude"));
            longitude_open = Double.parseDouble(intent.getStringExtra("longitude"));
        } catch (Exception e) {
        }

        String address_open = intent.getStringExtra("address");
        title_open = intent.getStringExtra("title");
        latLng_open = new LatLng(latitude_open, longitude_open);
        open_map_msgt_name.setText(title_open);
        open_map_msg_address.setText(address_open);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_map_msg_daohang:
                // The coordinates become text by string concatenation, so 22.54043449 is passed as
                // "22.54043449".
                startNavi(title_open, latitude_open+"",longitude_open+"");
                break;
            case R.id.open_map_custom_loc:
                // With no map or no fix yet, the re-centre button does nothing.
                if (aMap == null)
                    return;
                if (mAMapLocation == null)
                    return;
                // 移动到当前定位位置
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mAMapLocation.getLatitude(), mAMapLocation.getLongitude())));
                break;
            case R.id.open_map_back:
                finish();
                break;
        }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            //初始化定位参数
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //单次定位，高精度定位模式
            mLocationOption.setOnceLocation(true);
            // One fix in high-accuracy mode; onLocationChanged also stops the client once a fix
            // arrives.
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();//启动定位
        }
    }


    @Override
    public void deactivate() {
        // Called from onPause. It releases the client and clears mListener, so late callbacks are
        // ignored and the next activate() builds a fresh client.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * 定位回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // Both are required, and a failed location (error code set, zero coordinates) is no fix.
        // mListener is null after deactivate().
        if (mListener != null && aLocation != null && aLocation.getErrorCode() == 0) {
            // Safe to call here: a non-null mListener means activate() has run and deactivate()
            // has not, so the client exists.
            stopLocation();
            mAMapLocation = aLocation;
            mListener.onLocationChanged(aLocation);// 显示系统小蓝点
            // The blue dot now shows the live position, so the marker drawn from the saved
            // position is removed. Its circle stays.
            if (tempMarker!=null){
                tempMarker.hideInfoWindow();
                tempMarker.remove();
                tempMarker = null;
            }
            // Saves the fix under the keys that initMap and startNavi read. Each put is committed
            // at once.
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(LATITUDE ,aLocation.getLatitude()+"").commit();
            editor.putString(LONGITUDE ,aLocation.getLongitude()+"").commit();
            editor.putString(ADDRESS ,aLocation.getAddress()).commit();
            Double geoLat = aLocation.getLatitude();
            Double geoLng = aLocation.getLongitude();
            // If the location has no extras bundle, both stay empty strings.
            String cityCode = "";
            String desc = "";
            Bundle bundle = aLocation.getExtras();
            if (bundle != null) {
            cityCode = bundle.getString("citycode");
            desc = bundle.getString("desc");
            }
            String str = ("定位成功:(" + geoLng + "," + geoLat + ")"
            + "\n精    度    :" + aLocation.getAccuracy() + "米"
            + "\n定位方式:" + aLocation.getProvider() + "\n定位时间:" + cityCode
            + "\n位置描述:" + desc + "\n省:" + aLocation.getProvince() + "\n市:"
            + aLocation.getCity() + "\n区(县):" + aLocation.getDistrict()
            + "\n区域编码:" + aLocation.getAdCode()); // 获取地址描述
            // Diagnostic only; nothing else reads str.
            System.out.println("--"+str);
        }
    }

    /**
     * Clears every marker, circle and line on the map, then centres at zoom 15 and draws the
     * marker plus a 600 m circle. With isDel true the marker is kept in tempMarker so
     * onLocationChanged can remove it later.
     */
    private void addMarker(boolean isDel, String title, LatLng latLng, String address) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title(title);
        markerOptions.snippet(address);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.navi_map_gps_locked);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        aMap.clear();
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        if (isDel) {
            tempMarker = aMap.addMarker(markerOptions);
            drawCircleOnMap(latLng);
        } else {
            aMap.addMarker(markerOptions);
            drawCircleOnMap(latLng);
        }
    }

    /**
     * Red destination marker, tracked in mMarkers so clearMarkerAndPoly can remove it.
     */
    private void addMarker(LatLng latLng) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cmap_red);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        Marker marker = aMap.addMarker(markerOptions);
        mMarkers.add(marker);
    }

    /**
     * Draws the number size on a marker by inflating a label view and rendering it to a bitmap.
     * The info-window offset is 50 dp by 70 dp, converted to pixels.
     */
    private void addLineMarker(LatLng latLng, int size) {
        String txt = size + "";

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        TextView view = (TextView) View.inflate(mContext, R.layout.map_maker_icon, null).findViewById(R.id.map_maker_icon_txt);
        view.setText(txt);
        markerOptions.setInfoWindowOffset(dp2px(mContext, 50), dp2px(mContext, 70));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(view)));
        Marker marker = aMap.addMarker(markerOptions);
        mMarkers.add(marker);
    }

    private void addLine(LatLng start, LatLng end) {
        // With a density of 2.0 the 1.5 dp width becomes 3 px. The geodesic flag makes the segment
        // follow the earth's curve.
        Polyline polyline = aMap.addPolyline(new PolylineOptions().add(start, end).width(dp2px(mContext, 1.5f)).setDottedLine(false)
                .geodesic(true)
                .color(Color.argb(255, 241, 43, 16)));
        mPolylines.add(polyline);
    }
    /**
     * 清除marker和polyline
     */
    private void clearMarkerAndPoly() {

        // Emptying mlatLngs makes numbering start again at 1 in getAddressByLatLng. Every tracked
        // marker and polyline is then removed from the map.
        mlatLngs.clear();
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        for (Polyline polyline : mPolylines) {
            polyline.remove();
        }
    }

    private void getAddressByLatLng(LatLng latLng) {
        // The label is the new list size, so the third point added shows "3".
        mlatLngs.add(latLng);
            addLineMarker(latLng, mlatLngs.size());
    }

    public static Bitmap getViewBitmap(View view) {
        // UNSPECIFIED specs let the view take its natural size, and the layout call gives it that
        // size before drawing. The returned bitmap is the view's own drawing cache.
        view.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap=view.getDrawingCache();
        return bitmap;
    }

    private void drawCircleOnMap(LatLng locationLatLng) {
        Circle circle = aMap.addCircle(new CircleOptions()
                .center(locationLatLng)// 设置中心点
                .radius(600)// 设置半径
                .strokeColor(Color.GREEN) // 设置边框色
                .fillColor(Color.BLUE)
                .strokeWidth(1.0f)); // 设置边框宽度
        // Replaces the BLUE fill given in the options with a nearly transparent blue (alpha 15 of
        // 255). The radius of 600 is in metres.
        circle.setFillColor(Color.argb(15, 0, 0, 180));
    }

    private void stopLocation() {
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
        // Stops location updates whenever the screen leaves the foreground.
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
        // Clearing aMap lets a later initMap fetch the map again.
        aMap = null;
    }

    public static int dp2px(Context context, float dpVal) {
        // Converts using the screen density and truncates, so 1.5 dp at density 1.5 gives 2.25,
        // returned as 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, context.getResources().getDisplayMetrics());
    }

    /*
    选择百度或高德地图导航
     */
    public void startNavi(final String name, final String lat, final String lon) {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        final View v = layoutInflater.inflate(R.layout.dlg_choose_map, null);
        v.findViewById(R.id.ll_baidu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                PackageManager packageManager = mContext.getPackageManager();
                List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
                for (int i = 0; i < pinfo.size(); i++) {
                    if (pinfo.get(i).packageName.equalsIgnoreCase("com.baidu.BaiduMap")) {
                        ImageView iv = (ImageView) v.findViewById(R.id.iv_baidu);
                        iv.setImageDrawable(pinfo.get(i).applicationInfo.loadIcon(packageManager));
                        // These are the same keys onLocationChanged writes, so they hold the last
                        // saved fix.
                        String currentLat = mPreferences.getString("latitude", "");
                        String currentLng = mPreferences.getString("longitude", "");
                        // With no fix saved yet there is no origin for the route.
                        if (TextUtils.isEmpty(currentLat) || TextUtils.isEmpty(currentLng)) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.location_error), Toast.LENGTH_SHORT).show();
                            dlg.dismiss();
                            return;
                        }
                        // Both origin and destination go through bd_encrypt, because this intent
                        // takes coordinates in that system.
                        LatLng cur = bd_encrypt(Double.parseDouble(currentLat), Double.parseDouble(currentLng));
                        LatLng des = bd_encrypt(Double.parseDouble(lat), Double.parseDouble(lon));
                        try {
                            // Intent.getIntent parses an intent: URI. A syntax error is printed
                            // and the dialog is still dismissed.
                            Intent intent = Intent.getIntent("intent://map/direction?" +
                                    "origin=latlng:" + cur.latitude + "," + cur.longitude + "|name:我的位置&destination=latlng:"
                                    + des.latitude + "," + des.longitude + "|name:" + name + "&mode=driving&src=|#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                            mContext.startActivity(intent);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        dlg.dismiss();
                        return;
                    }
                }
                // Reached only when no installed package matched.
                Toast.makeText(mContext, mContext.getResources().getString(R.string.install_baidu_map), Toast.LENGTH_SHORT).show();
                dlg.dismiss();
            }
        });
        v.findViewById(R.id.ll_amap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                PackageManager packageManager = mContext.getPackageManager();
                List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
                for (int i = 0; i < pinfo.size(); i++) {
                    if (pinfo.get(i).packageName.equalsIgnoreCase("com.autonavi.minimap")) {
                        ImageView iv = (ImageView) v.findViewById(R.id.iv_amap);
                        iv.setImageDrawable(pinfo.get(i).applicationInfo.loadIcon(packageManager));
                        String appname = mContext.getString(com.sobot.chat.R.string.app_name);
                        // Passes lat and lon exactly as given, without bd_encrypt, in a viewMap
                        // URI.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("androidamap://viewMap?sourceApplication=" + appname + "&poiname=" + name
                                        + "&lat=" + lat + "&lon=" + lon + "&dev=0"));
                        // setPackage limits the intent to the matched app.
                        intent.setPackage("com.autonavi.minimap");
                        mContext.startActivity(intent);
                        dlg.dismiss();
                        return;
                    }
                }
                Toast.makeText(mContext, mContext.getResources().getString(R.string.install_gaode_map), Toast.LENGTH_SHORT).show();
                dlg.dismiss();
            }
        });
        dlg.show();
        // The custom view is set after show(), so it replaces the content the AlertDialog sets up
        // when shown.
        dlg.setContentView(v);
    }
    // 火星坐标(GCJ-02)转百度坐标(BD-09)
    LatLng bd_encrypt(double gg_lat,double gg_lon)
    {
        // Treats (lon, lat) as a plane point and takes its radius z and angle theta, each with a
        // small sine or cosine term. It rebuilds the point and shifts it by 0.0065 in longitude
        // and 0.006 in latitude. For (22.54043449, 113.93445611), z is about 116.14, and the
        // result is close to (22.5464, 113.9410).
        double x = gg_lon, y = gg_lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
        double bd_lon = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        return new LatLng(bd_lat, bd_lon);
    }
}
