/*
 * Shows CRM records of one type (customer, clue or chance, picked with three toggle buttons) on an
 * AMap map, grouped into count markers by coordinate. A single high-accuracy fix from the AMap
 * location client places the current-location marker, saves the position to default preferences,
 * sets the city and starts a GET for the selected type. parseSearchResult groups the returned
 * records and attaches each group's list to its marker, and tapping a marker fills the bottom
 * panel from that list. A place search moves the camera and reloads only when the city changes. A
 * record picked in a web page gets its own marker, which is kept apart from the search results so
 * reloads do not remove it.
 */
package com.selvono.app.other;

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
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.ToastUtil;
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
 * 高德地图客户查询定位展示
 */

public class GaodeCustomerMapActivity extends BaseActivity implements View.OnClickListener, LocationSource {
	private static final String ADDRESS = "address";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private MapView mMapView;
	private TextView mSearch_address,mSearch_customer;
	private AMap aMap;
	private LocationSource.OnLocationChangedListener mListener; // 返回位置
	private AMapLocation mAMapLocation;
	private MyAMapLocationListener mMapLocationListener;
	private AMapLocationClient mlocationClient;
	/**
	 * Lines drawn by addLine; clearMarkerAndPoly removes them from the map.
	 */
	private List<Polyline> mPolylines = new ArrayList<Polyline>();
	private List<LatLng> mlatLngs = new ArrayList<LatLng>();
	private List<Marker> mMarkers = new ArrayList<Marker>();
	/**
	 * Markers for the record picked via the web search, kept separate from mMarkers so
	 * parseSearchResult does not remove them.
	 */
	private List<Marker> mMarkers_b = new ArrayList<Marker>();
	private Context mContext;
	private int REQUEST_CODE_SEARCH = 1; // 搜索返回
	private int REQUEST_CODE_SEARCH_kehu=2;//客户JSb返回
	private Button customerBtn,clueBtn,chanceBtn;//客户，线索，商机
	private LinearLayout mIv_back;
	private SharedPreferences mPreferences;

	private View view;
	private DaohangAdapter mDaohangAdapter;
	/**
	 * Groups of flattened records keyed by LatLng.toString(), rebuilt on every search result; each
	 * list becomes one marker's attached object.
	 */
	private Map<String,ArrayList<JSONObject>> mapCustomer=new HashMap<String, ArrayList<JSONObject>>();
	/**
	 * Backing list of the bottom-panel adapter, refilled in place on each marker tap so the
	 * adapter keeps the same list instance.
	 */
	private List<JSONObject> mDaohangLists=new ArrayList<JSONObject>();
	/**
	 * typeName is passed to the adapter and appended to the web search path; city holds a name,
	 * cityCode the code from a fix or picked place.
	 */
	private String typeName="customer",cityCode,city,clueType;
	private Button[] mButtons;
	/**
	 * Index into mButtons: 0 customer, 1 clue, 2 chance; the reload paths branch on it.
	 */
	private int curBtnIndex=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_map_gaode_crm);
		// initView runs first because initTypeButtons sets hints on mSearch_customer and initMap
		// reads mPreferences; the MapView must get onCreate before initMap asks it for its map.
		initView();
		initTypeButtons();
		mMapView.onCreate(savedInstanceState); // 必须要写
		initMap();
	}

	private void initTypeButtons() {
		customerBtn = (Button) findViewById(R.id.customer_btn);
		clueBtn=(Button) findViewById(R.id.clue_btn);
		chanceBtn=(Button) findViewById(R.id.chance_btn);

		mButtons = new Button[3];
		mButtons[0] = customerBtn;
		mButtons[1] = clueBtn;
		mButtons[2] = chanceBtn;

		typeName="clue";

		// clueType is used only in the clue query and defaults to "0" when the launching intent
		// has none.
		clueType=getIntent().getStringExtra("clueType");
		if(TextUtils.isEmpty(clueType)){
			clueType="0";
		}
		// On creation curBtnIndex is 0, so the customer button starts selected and the final
		// branch sets typeName.
		mButtons[curBtnIndex].setSelected(true);
		if(curBtnIndex==1){
			typeName="clue";
			mSearch_customer.setHint("按线索名称");
		}else if(curBtnIndex==2){
			typeName="chance";
			mSearch_customer.setHint("按商机名称");
		}else{
			typeName="customer";
			mSearch_customer.setHint("按客户名称");
		}
		customerBtn.setOnClickListener(this);
		clueBtn.setOnClickListener(this);
		chanceBtn.setOnClickListener(this);

	}

	/** 初始化地图 */
	private void initMap() {
		// The null check makes setup run once; onDestroy resets aMap.
		if (aMap == null) {
			aMap = mMapView.getMap();
			mMapLocationListener = new MyAMapLocationListener();
			setUpMap();

			// Restores the last fix saved by the location listener, so the map shows it before a
			// new fix arrives; the stored strings come from double values and parse back with
			// Double.parseDouble.
			String latitude = mPreferences.getString("latitude", "");
			String longitude = mPreferences.getString("longitude", "");
			String address = mPreferences.getString("address", "");
			if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
				LatLng latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
				addMarker(getResources().getString(R.string.current_location), latLng, address);
			}
		}
	}

	/** 设置一些amap的属性 */
	private void setUpMap() {
		// With this activity as location source and the location layer on, the map calls
		// activate(), which starts the location client.
		aMap.setLocationSource(this); // 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(false); // 设置默认定位按钮
		aMap.setMyLocationEnabled(true); // 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE); // 设置定位的类型为定位模式
		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setScaleControlsEnabled(true); // 比例尺
		uiSettings.setZoomControlsEnabled(false); // 缩放控件
		uiSettings.setRotateGesturesEnabled(false); // 禁止地图旋转
		//底部导航

        mDaohangAdapter = new DaohangAdapter(mDaohangLists, mContext,true);
        // view is the bottom panel found in initView; it holds the record list and its count
        // label.
        final MyPullUpListView listView = (MyPullUpListView) view.findViewById(R.id.listview);
		final TextView tv_count = (TextView) view.findViewById(R.id.tv_count);
		listView.setAdapter(mDaohangAdapter);

		// Tapping a count marker shows the panel, lists that marker's records with the current
		// typeName, shows their count and sizes the list to at most three rows.
		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener(){

			@Override
			public boolean onMarkerClick(Marker marker) {
				// The location marker and the search pin carry no records.
				if (marker.getObject() == null) {
					return false;
				}
				view.setVisibility(View.VISIBLE);
				// Count markers carry the ArrayList set by the list-taking addMarker overloads.
				List<JSONObject> list= (ArrayList<JSONObject>) marker.getObject();

				mDaohangLists.clear();
				mDaohangLists.addAll(list);
				mDaohangAdapter.setType(typeName);
				mDaohangAdapter.notifyDataSetChanged();
				setListViewHeightBasedOnChildren(listView, 3);
				String number=null;
				try {
					number=""+list.size();
				} catch (Exception e) {
					e.printStackTrace();
				}
				tv_count.setText(number);
				marker.hideInfoWindow();
				// Returning false leaves the map's default marker-click handling in place.
				return false;
			}
		});

		// Any tap on the map outside a marker hides the record panel.
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latlng) {
				view.setVisibility(View.GONE);
			}
		});



		aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				if(marker!=null){
					marker.hideInfoWindow();
				}

			}
		});
	}
	/**
	 * Sets the list height to the first maxVisit rows plus the dividers between them, so the panel
	 * grows with up to that many rows and then scrolls; an empty adapter gives height 0.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView,int maxVisit) {
		DaohangAdapter listAdapter = (DaohangAdapter) listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		// Example: 5 rows, maxVisit 3 gives row0 + divider + row1 + divider + row2.
		for (int i = 0; i < len && i < maxVisit; i++) {
			if (i != 0) {
				totalHeight += listView.getDividerHeight();
			}
			View listItem = listAdapter.getView(i, null, listView);
			// A measure spec of 0 means UNSPECIFIED with size 0, so each row reports its natural
			// height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height =totalHeight;
		listView.setLayoutParams(params);
	}

	/** 初始化视图 */
	private void initView() {
		mSearch_address = (TextView) findViewById(R.id.tv_search_address);
		mSearch_customer = (TextView) findViewById(R.id.tv_search_customer);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		findViewById(R.id.map_custom_loc).setOnClickListener(this);
		view = findViewById(R.id.layout_bottom_map_crm);
		mMapView = (MapView) findViewById(R.id.knd_map_gaode);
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
	public void onClick(View v) {
		switch (v.getId()) {
		// Recentres on the last successful fix; does nothing until a fix has arrived.
		case R.id.map_custom_loc:// 自带定位按钮
			if (aMap != null) {
				if (mAMapLocation != null) {
					aMap.animateCamera(CameraUpdateFactory.changeLatLng(
							new LatLng(mAMapLocation.getLatitude(), mAMapLocation.getLongitude())));
				}
			}
			break;
		case R.id.tv_search_address:
			Intent add_gaodemap=new Intent(mContext, SearchGaoDeMapActivity.class);
			startActivityForResult(add_gaodemap, REQUEST_CODE_SEARCH);
			break;
		case R.id.tv_search_customer:
			String route = "customerMap";
			String path = FilePathUtils.getInstance().getUnzipPackageFile() + "" + "crm/index.html#/" + route;
			StringBuffer sb_path = new StringBuffer();
			sb_path.append("file://").append(path).append("/").append(typeName);
			Intent intent = new Intent(mContext, WebViewActivity.class);
			intent.putExtra("htmlPath", sb_path.toString());
			intent.putExtra("sCallback", "toSearch");
			startActivityForResult(intent, REQUEST_CODE_SEARCH_kehu);
			break;
		case R.id.customer_btn:
			//客户
			if(curBtnIndex!=0){
				mButtons[curBtnIndex].setSelected(false);
				curBtnIndex=0;
				mButtons[curBtnIndex].setSelected(true);
				typeName="customer";
				mSearch_customer.setHint("按客户名称");
				// Reloads with the city name, which is null until a fix or a place search has set
				// it.
				customersSearch(city);
			}
			break;
		case R.id.clue_btn:
		  //线索
			if(curBtnIndex!=1){
				mButtons[curBtnIndex].setSelected(false);
				curBtnIndex=1;
				mButtons[curBtnIndex].setSelected(true);
				typeName="clue";
				mSearch_customer.setHint("按线索名称");
				cluesSearch(city);
			}
			break;
		case R.id.chance_btn://商机
			if(curBtnIndex!=2){
                mButtons[curBtnIndex].setSelected(false);
                curBtnIndex=2;
				mButtons[curBtnIndex].setSelected(true);
				typeName="chance";
				mSearch_customer.setHint("按商机名称");
				chancesSearch(city);
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning search first hides the record panel, since its contents may no longer
		// match the map.
		view.setVisibility(View.GONE);
		if (requestCode == REQUEST_CODE_SEARCH) {

			if (resultCode == SearchGaoDeMapActivity.RESULT_CODE_SEARCH) {

				Bundle bundle=data.getExtras();
				// The place search returns a PoiItem under "data"; its point sets the camera at
				// zoom 16 and the single search pin.
				PoiItem data_poiItem=(PoiItem) bundle.get("data");
				LatLng latLng=new LatLng(data_poiItem.getLatLonPoint().getLatitude(),
						data_poiItem.getLatLonPoint().getLongitude());
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));
			 // This overload removes mLastMarker, so the pin replaces the current-location marker
			 // or the previous pin.
			 addMarker(latLng);


				// Data reloads only when the picked place lies in a city other than the current
				// one, which it then becomes, so the type buttons reload that city too. The city
				// code is passed, not the name.
				if(!data_poiItem.getCityName().equals(city)){
					city = data_poiItem.getCityName();
					cityCode =data_poiItem.getCityCode();
					//搜索客户
					if(curBtnIndex==1){
						cluesSearch(cityCode);
					}else if(curBtnIndex==2){
						chancesSearch(cityCode);
					}else{
						customersSearch(cityCode);
					}

				}
			}

		} else if (requestCode == REQUEST_CODE_SEARCH_kehu) {
			//解析返回值,只加载一个客户

			if(data!=null){
				Bundle bundle = data.getExtras();
				// Every extra from the web search is read as a String; latitude and longitude must
				// be numeric text for the parse below.
				String id = (String) bundle.get("id");//id
				String name = (String) bundle.get("name");//name
				String address = (String) bundle.get("address");//address
				String longitude = (String) bundle.get("longitude");//longitude
				String latitude = (String) bundle.get("latitude");//latitude
				String ownerStaffMobile = (String) bundle.get("ownerStaffMobile");//拥有者电话
				String ownerStaffName = (String) bundle.get("ownerStaffName");//拥有者名称
				String canView = (String) bundle.get("canView");//是否有权限

				boolean isture=false;
				// Only the text "1" marks the record as viewable, matching the canView rule used
				// for search results.
				if (canView.equals("1")) {
					isture=true;
				}
				//移动到此经纬度
				LatLng latLng=new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
				// Zoom 22 frames the single picked record very closely.
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 22.0f));
				//赋值此客户数据
				JSONObject json_picked=new JSONObject();
				try {
					json_picked.put("id",id);
					json_picked.put("title",name);
					json_picked.put("address",address);
					json_picked.put("lon",longitude);
					json_picked.put("lat",latitude);
					json_picked.put("number","1");
					json_picked.put("isture",isture);
					json_picked.put("ownerStaffName",ownerStaffName);
					json_picked.put("ownerStaffMobile",ownerStaffMobile);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The one record uses the same keys as the records built in parseSearchResult, so
				// the panel adapter can show it the same way.
				list_picked=new ArrayList<JSONObject>();
				list_picked.add(json_picked);
				// Clears earlier picked-record markers from the map so only the newest pick is
				// shown.
				for (Marker marker:mMarkers_b) {
					marker.remove();
				}
				// The "blue" argument selects the overload that stores into mMarkers_b; with
				// number "1" it draws the blue icon.
				addMarker(latLng, list_picked,"blue");
			}
		}
	}
	/**
	 * Holds the one-record list attached to the newest picked-record marker.
	 */
	private  ArrayList<JSONObject> list_picked;
	/*
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// Fixes are acted on only while mListener is set. deactivate() runs in onPause, so fixes
		// arriving while paused are ignored. It locates until one fix has come: a return from the
		// place search does not locate again.
		mListener = listener;
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this);
			AMapLocationClientOption option = new AMapLocationClientOption();
			mlocationClient.setLocationListener(mMapLocationListener);
			option.setOnceLocation(true);
			option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mlocationClient.setLocationOption(option);
		}
		if (mAMapLocation == null) {
			mlocationClient.startLocation();
		}
	}

	/** 停止定位 */
	@Override
	public void deactivate() {
		// With mListener cleared, the location listener ignores later fixes until activate() runs
		// again.
		mListener = null;
	}

	private class MyAMapLocationListener implements AMapLocationListener {

		@Override
		public void onLocationChanged(final AMapLocation aLocation) {
			// Only a fix with error code 0 is used; failed or null fixes are dropped and the
			// client keeps its once-location setting.
			if (mListener != null) {
				if (aLocation != null && aLocation.getErrorCode() == 0) {
					// Stopping after the first good fix, together with mAMapLocation being set,
					// keeps activate() from locating again.
					stopLocation();
					mAMapLocation=aLocation;
					LatLng latLng=new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
					// This overload clears the whole map, so any markers drawn before the fix are
					// gone until the search below redraws them.
					addMarker(getResources().getString(R.string.current_location), latLng, aLocation.getAddress());
					if (tempMarker != null) {
						tempMarker.hideInfoWindow();
						tempMarker.remove();
						tempMarker = null;
					}

					// Saved so initMap can show this position on the next launch before a new fix
					// arrives.
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putString("latitude", "" + aLocation.getLatitude()).commit();
					editor.putString("longitude", "" + aLocation.getLongitude()).commit();
					editor.putString("address", aLocation.getAddress()).commit();

					cityCode=aLocation.getCityCode();
					String province=aLocation.getProvince();
					city=aLocation.getCity();
					// When the fix has no city but has a province, the province name is used as
					// the search city.
					if(TextUtils.isEmpty(city)&&!TextUtils.isEmpty(province)){
						city=province;
					}

					// Loads the selected type for the fix's city name; the place-search path
					// passes a city code instead.
					if(curBtnIndex==1){
						cluesSearch(city);
					}else if(curBtnIndex==2){
						chancesSearch(city);
					}else{
						customersSearch(city);
					}

				}
			}
		}

	}

	private void stopLocation() {
		mlocationClient.stopLocation();
	}
	/**
	 * Holds the current-location marker or the place-search pin, whichever was added last; each
	 * new one removes the old.
	 */
	private Marker mLastMarker;
	private Marker tempMarker;

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		// Location callbacks stop being acted on while the activity is paused.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		if (mlocationClient != null) {
			// The client exists only once activate() has run, hence the null check.
			mlocationClient.onDestroy();
		}
		aMap = null;
	}

	private void addMarker(LatLng latlng) {
		// Keeps only one location or search pin on the map at a time.
		if (mLastMarker != null) {
			mLastMarker.remove();
		}
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latlng);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_dt_map_location);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
		mLastMarker = aMap.addMarker(markerOptions);
	}

	private void addMarker(String title, LatLng latLng, String address) {
		// 给地图添加标记点
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		markerOptions.title(title);
		markerOptions.snippet(address);

		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_dt_map_location);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
		// Clearing removes every overlay, including count and picked markers still held in
		// mMarkers and mMarkers_b, then centres at zoom 15.
		aMap.clear();
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f));
		mLastMarker = aMap.addMarker(markerOptions);
	}


	private void addMarker(LatLng latLng,ArrayList<JSONObject> list) {
		String number=""+list.size();
		// 给地图添加标记点
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);

		TextView textView= (TextView) View.inflate(mContext, R.layout.map_maker_icon, null).findViewById(R.id.map_maker_icon_txt);
		textView.setText(number);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));

		Marker marker=aMap.addMarker(markerOptions);
		// The record list rides on the marker so the click handler can fill the panel without a
		// lookup.
		marker.setObject(list);
		marker.hideInfoWindow();
		// Tracked so the next parseSearchResult can remove it.
		mMarkers.add(marker);
	}
	private void addMarker(LatLng latLng,ArrayList<JSONObject> list,String bule) {
		// The icon depends on the first record's "number" text; Integer.parseInt needs it numeric.
		JSONObject object=list.get(0);
		String number=null;
		try {
			number=object.optString("number");
		} catch (Exception e) {
			e.printStackTrace();
		}

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);

		// A count of 1 uses the blue drawable; any other count uses the same count bubble as the
		// search markers.
		if(Integer.parseInt(number)==1){
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cmap_blue);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));

		}else{
			TextView textView= (TextView) View.inflate(mContext, R.layout.map_maker_icon, null).findViewById(R.id.map_maker_icon_txt);
			textView.setText(number);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
		}

		Marker marker=aMap.addMarker(markerOptions);
		marker.setObject(list);

		marker.hideInfoWindow();

		// Stored apart from mMarkers so a later search reload leaves this marker on the map.
		mMarkers_b.add(marker);
	}
	private void addLine(LatLng from, LatLng to) {
		// A straight two-point segment, 1.5dp wide, opaque red, drawn along the geodesic.
		Polyline polyline = aMap.addPolyline(new PolylineOptions().add(from, to)
				.width(dp2px(mContext, 1.5f))
				.setDottedLine(false)
				.geodesic(true).color(
						Color.argb(255, 241, 43, 16)));
		mPolylines.add(polyline);
	}

	/**
	 * Removes tracked markers and lines from the map and empties the point list; the marker and
	 * line lists keep their entries.
	 */
	private void clearMarkerAndPoly() {
		mlatLngs.clear();
		for (Marker marker : mMarkers) {
			marker.remove();
		}
		for (Polyline polyline : mPolylines) {
			polyline.remove();
		}
	}


	public static Bitmap getViewBitmap(View v) {
		// Measures the view at its natural size and lays it out at that size so the drawing cache
		// has the right dimensions.
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		v.buildDrawingCache();
		// The bitmap is the view's own drawing cache, handed straight to the marker icon factory.
		return  v.getDrawingCache();
	}




	/**
	 * Draws a 600-metre circle around the point; the fill set at creation is replaced with a faint
	 * blue.
	 */
	private void drawCircleOnMap(LatLng locationLatLng) {
		// 在地图上绘制表示定位精度的圆圈，并设置圆圈的中心、半径、描边颜色、填充颜色、描边宽度
		Circle circle = aMap.addCircle(new CircleOptions().center(locationLatLng)
				.radius(600)
				.strokeColor(0xFF00FF00)
				.fillColor(0xFF0000FF)
				.strokeWidth(1));
		// Alpha 15 of 255 keeps the fill nearly transparent over the map.
		circle.setFillColor(Color.argb(15, 0, 0, 180));
	}

	/**
	 * dp 转 px
	 */
	public static int dp2px(Context context, float dpVal) {
		// Converts with the display density, truncated to int; e.g. 1.5dp at density 2.0 gives
		// 3px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpVal, context.getResources().getDisplayMetrics());
	}

	private void parseSearchResult(JSONObject jsonObject,String type){
		// Without a "data" array the old markers stay; the panel is still hidden below.
		JSONArray data_array = jsonObject.optJSONArray("data");
		if (data_array != null) {
			for (Marker marker : mMarkers) {
				marker.remove();
			}
			// Old count markers are removed from the map and the list so that only the new result
			// set is shown.
			mMarkers.clear();
			mapCustomer.clear();
			for (int i = 0; i < data_array.length(); i++) {
				JSONObject customers_Data = new JSONObject();
				try {
					JSONObject data_object= (JSONObject) data_array.get(i);
					customers_Data.put("id", data_object.optString("id"));
					customers_Data.put("title", data_object.optString("name"));
					customers_Data.put("needs", data_object.optString("needs"));
					customers_Data.put("address",data_object.optString("address"));
					customers_Data.put("number", "1");
					customers_Data.put("lat",data_object.optString("latitude"));
					customers_Data.put("lon",data_object.optString("longitude"));
					customers_Data.put("ownerStaffMobile",data_object.optString("ownerStaffMobile"));
					customers_Data.put("ownerStaffName",data_object.optString("ownerStaffName"));
					boolean isture=false;
					// canView is read as an int here, and 1 alone sets isture.
					if(data_object.optInt("canView")==1){
						isture=true;
					}
					customers_Data.put("isture",isture);

					// Records missing either coordinate fall into the (0,0) group.
					LatLng latLng = new LatLng(0, 0);
					if (!data_object.optString("latitude").equals("") && !data_object.optString("longitude").equals("")) {
						latLng = new LatLng(Float.parseFloat(data_object.optString("latitude")),Float.parseFloat(data_object.optString("longitude")));
					}
					// 同一坐标的数据归为一组
					ArrayList<JSONObject> listCustomer = mapCustomer.get(latLng.toString());
					// Records at the same parsed float coordinates share one list and therefore
					// one marker; e.g. "31.2304" and "31.23040" parse equal and group together.
					if (listCustomer == null) {
						listCustomer = new ArrayList<JSONObject>();
						mapCustomer.put(latLng.toString(), listCustomer);
						listCustomer.add(customers_Data);
					} else {
						listCustomer.add(customers_Data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A record whose read or put fails is skipped and the rest still load.
					continue;
				}

			}

			JSONObject json;
			ArrayList<JSONObject> list;
			// One count marker per group; a group whose first record lacks a coordinate gets none.
			for(String key:mapCustomer.keySet()){
				list=mapCustomer.get(key);
				json= list.get(0);
				if (!json.optString("lat").equals("") && !json.optString("lon").equals("")) {
					// The marker sits at the first record's coordinates, the same values that
					// built the group key.
					addMarker(new LatLng(Float.parseFloat(json.optString("lat")), Float.parseFloat(json.optString("lon"))),mapCustomer.get(key));
				}
			}
		}
		// Hides the panel because its list may refer to records from the previous result.
		view.setVisibility(View.GONE);
	}
	/** 客户搜索 **/
	private void customersSearch(String code ) {
		// The code is appended unencoded as the city parameter; callers pass either a city name or
		// a city code.
		String url ="https://app.crm-service.example/crm-web/v1/customerMains/map?city="+code;
		OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get)
				.setShowLoading(true).setUrl(url).execute(new NetCallbckListenner() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				parseSearchResult(jsonObject,"customer");
			}
			@Override
			public void onError(String errorMessage) {
				ToastUtil.showToast(mContext, errorMessage);
			}
		});
	}
	/** 线索搜索 **/
	private void cluesSearch(String code) {
		// Requests one page of up to 10000 clues with an empty query, filtered by clueType and the
		// city value.
		String url ="https://app.crm-service.example/crm-web/v1/clues/map?clueType="+clueType+"&city="+code+"&q=&pageSize=10000&pageNo=1";
		OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get)
				.setShowLoading(true).setUrl(url).execute(new NetCallbckListenner() {

			@Override
			public void onResponse(JSONObject jsonObject) {
				parseSearchResult(jsonObject,"clue");
			}

			@Override
			public void onError(String errorMessage) {
				ToastUtil.showToast(mContext, errorMessage);
			}
		});
	}

	/**商机搜索**/
	private void chancesSearch(String code) {
		// Same request shape as the customer search; errors from each request are shown as a
		// toast.
		String url ="https://app.crm-service.example/crm-web/v1/chances/map?city="+code;
		OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get)
				.setShowLoading(true).setUrl(url).execute(new NetCallbckListenner() {

			@Override
			public void onResponse(JSONObject jsonObject) {
				parseSearchResult(jsonObject,"chance");
			}

			@Override
			public void onError(String errorMessage) {
				ToastUtil.showToast(mContext, errorMessage);
			}
		});
	}

}
