/*
 * Lets the user pick an address by panning a map that opens centred on the latitude and longitude
 * passed in the launching intent. Each time the camera stops, the centre is reverse-geocoded, the
 * formatted address is shown, and a nearby POI search fills a selectable list. Tapping a list item
 * pans the map there. The isRefresh flag keeps that pan from starting a new search, and backdata
 * records the chosen item. Tapping the address panel returns the chosen item, or else the first
 * POI, to the caller as JSON. The activity's lifecycle calls are forwarded to the MapView.
 */
package com.selvono.app.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.amap.api.services.poisearch.PoiSearch.SearchBound;
import com.selvono.adapter.ChoseAdapter;
import com.selvono.adapter.DaohangAdapter;
import com.selvono.view.MyPullUpListView;
import com.selvono.view.MyPullUpListView.MyPullUpListViewCallBack;
import com.selvono.xsimple.crm.formal.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述 ： 高德地图选点（移动地图选择地址并返回结果）
 */
public class Map_change_error_next_Activity extends BaseActivity implements OnClickListener,
		LocationSource, AMapLocationListener, AMap.OnCameraChangeListener,
		OnGeocodeSearchListener , OnPoiSearchListener{
	/**
	 * Receives the activity's onCreate, onResume, onPause, onSaveInstanceState and onDestroy
	 * calls, which the map view needs in order to manage its rendering state.
	 */
	private MapView mMapView;// 地图
	private ListView lvPoiList;//搜索地址列表
	private ChoseAdapter adapter;// 地址适配器
	private Context mContext;
	private View mContents;
	
	private TextView account_name;

	/**
	 * Obtained once in initMap, where the null check stops the listeners being set up twice.
	 * onDestroy sets it back to null.
	 */
	private AMap aMap;
	/**
	 * Set by activate and cleared by deactivate. onLocationChanged ignores every fix while this is
	 * null.
	 */
	private OnLocationChangedListener mListener;
	/**
	 * Created lazily in activate and destroyed and nulled in deactivate, so each activate after an
	 * onPause builds a fresh client.
	 */
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;

	/**
	 * If present, it is hidden, removed and nulled on each location fix.
	 */
	private Marker tempMarker;
	private View view;
	/**
	 * Overlays added by addLine and by the marker helpers are kept here so that clearMarkerAndPoly
	 * can remove them from the map.
	 */
	private List<Polyline> mPolylines = new ArrayList<Polyline>();
	/**
	 * Points appended by getAddressByLatLng. The list's size gives the number drawn on each new
	 * marker.
	 */
	private List<LatLng> mlatLngs = new ArrayList<LatLng>();
	private List<Marker> mMarkers = new ArrayList<Marker>();
	private AMapLocation mAMapLocation;

	/**
	 * Filled in onLocationChanged with title, address and number entries.
	 */
	public ArrayList<JSONObject> list1;
	public ArrayList<JSONObject> list2;
	public ArrayList<JSONObject> list3;

	/**
	 * Default shared preferences. onLocationChanged stores the last fix under the LATITUDE,
	 * LONGITUDE and ADDRESS keys.
	 */
	private SharedPreferences mPreferences;
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String ADDRESS = "address";
	/**
	 * The current page of POI results, replaced by every search whose query matches.
	 */
	private List<PoiItem> poiItems;// poi数据

	private RelativeLayout change_error_map_crm, account_msg;
	private GeocodeSearch geocoderSearch;// 地理信息搜索（获得名称信息）
	private LinearLayout mIv_back,number_layout;//返回按钮
	private TextView mChose,search_address;//确认按钮
	private ImageView icon_center;
	/**
	 * backdata is the item the user tapped, or an empty object after a user pan. first_backdata is
	 * the first POI of the latest results, used when confirming with nothing tapped.
	 */
	private JSONObject first_backdata,backdata;
	private Animation centerMarker;
	/**
	 * Read from the launching intent and passed back unchanged as the "callFun" extra of the
	 * result.
	 */
	private String sCallback;

	/**
	 * Centre of the map when the camera last stopped. searchPOIAsyn does nothing while it is null.
	 */
	private LatLng mTarget;//当前位置
	private LatLonPoint poiItems_pl;
	private PoiResult poiResult; // poi返回的结果
	private int currentPage = 0;
	private PoiSearch.Query query;// poi查询条件类
	/**
	 * Pairs the startActivityForResult call for the search screen with the check in
	 * onActivityResult.
	 */
	private int REQUEST_CODE_SEARCH = 11;
	
	/**
	 * True means the next camera stop came from the user moving the map and must query again. A
	 * list tap sets it to false so the pan it starts only shows that item's address. Each camera
	 * stop sets it back to true.
	 */
	private boolean isRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView has to run before mMapView.onCreate because it looks up mMapView and
		// mPreferences. initMap needs both.
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_map_change_error_next_crm);
		initView();
		// 初始化地图控制器对象
		mMapView.onCreate(savedInstanceState);
		initMap();//初始化地图
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// 地图移动过程中调用
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// 地图移动结束后调用（中心图标跳动）
		mTarget = position.target;//地图中心点
		LatLonPoint latLonPoint = new LatLonPoint(mTarget.latitude, mTarget.longitude);// 搜索中心点
		Log.e("kkkk",latLonPoint.toString());
		//被其他点击选择的不请求接口
		if (isRefresh) {
			isRefresh = true;
			getAddress(latLonPoint);// 显示地址
			//初始化信息点击
			backdata = new JSONObject();
		}else {
			isRefresh = true;
			// backdata is the tapped item here. Its "address" is the province, city, district,
			// area and snippet joined together. A missing key throws JSONException, which is
			// caught and logged.
			try {
				account_name.setText(backdata.getString("address"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		// The centre icon bounces after every stop, whichever branch ran.
		icon_center.startAnimation(centerMarker);
	}
	
	/**
	 * 开始进行poi搜索
	 */
	private void searchPOIAsyn(String keyWord,String cityCode) {
		currentPage = 0;
		// poi查询条件类
		query = new PoiSearch.Query("", "地名地址信息|餐饮服务|购物服务|生活服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|交通设施服务|金融保险服务|公司企业|道路附属设施|地名地址信息|公共设施", cityCode);
		// 设置每页最多返回多少条poiitem
		query.setPageSize(30);
		// 设置查第一页
		query.setPageNum(currentPage);
		// No search is made until a camera stop has set mTarget. The initial camera animation is
		// what supplies the first centre.
		if (mTarget != null) {
			PoiSearch poiSearch = new PoiSearch(this, query);
			poiSearch.setOnPoiSearchListener(this);
			// A circle of 10000 metres around the current map centre.
			poiSearch.setBound(new SearchBound(new LatLonPoint(mTarget.latitude, mTarget.longitude), 10000,true));// 设置搜索区域点以及半径（10000米）
			poiSearch.searchPOIAsyn();// 异步搜索
		}
	}
	/**
	 * poi数据搜索回调
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// 1000 is the success code, the same check that onRegeocodeSearched uses.
		if (rCode == 1000) {
			Log.e("ssss",result.getPois().toString());
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				// The query field is replaced by each new search, so a late callback from an
				// earlier search fails this check and cannot overwrite newer results.
				if (result.getQuery().equals(query)) {// 是否是同一条
					poiResult = result;
					if(poiItems != null)
						poiItems.clear();
					poiItems = poiResult.getPois();
					final ArrayList<JSONObject> list = new ArrayList<JSONObject>();
					for (int i = 0; i < poiItems.size(); i++) {
						JSONObject ads = new JSONObject();
						try {
							ads.put("title", poiItems.get(i).getTitle());
							// The parts are joined with no separator, so a province "A", a city
							// "B" and an empty area give "AB" followed by the district and
							// snippet.
							ads.put("address", poiItems.get(i).getProvinceName() 
												+ poiItems.get(i).getCityName() 
												+ poiItems.get(i).getAdName() 
												+ poiItems.get(i).getBusinessArea() 
												+ poiItems.get(i).getSnippet());
							ads.put("poiItems_pl", poiItems.get(i).getLatLonPoint());
							ads.put("province", poiItems.get(i).getProvinceName());
							ads.put("city", poiItems.get(i).getCityName());
							ads.put("district", poiItems.get(i).getAdName());
							ads.put("adcode", poiItems.get(i).getAdCode());
							ads.put("cityCode", poiItems.get(i).getCityCode());
							String[] pls = (poiItems.get(i).getLatLonPoint()+"").split(",");
							ads.put("latitude", pls[0]);
							ads.put("longitude", pls[1]);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						list.add(ads);
						// Set on every pass but always to element 0, so after the loop it holds
						// the first POI. With no results the loop never runs and the earlier value
						// remains.
						first_backdata = list.get(0);
					}
						// A new adapter is built for every result set, so selection flags from the
						// previous list are lost.
						MyPullUpListView listView = (MyPullUpListView) view.findViewById(R.id.listview);//地址列表视图
						adapter = new ChoseAdapter(list, mContext);//地址列表适配器
						listView.setAdapter(adapter);//设置适配器
						listView.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
								// Clears every flag before setting the tapped one, so exactly one
								// item carries select=true.
								for (JSONObject object : list) {
									try {
										object.put("select", false);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								JSONObject jsonObject = list.get(position);
								try {
									jsonObject.put("select",true);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								String[] pls = jsonObject.optString("poiItems_pl").split(",");
								LatLng latLng = new LatLng(Double.parseDouble(pls[0]),Double.parseDouble(pls[1]));
								// Must be set before the camera moves. The onCameraChangeFinish
								// this pan causes then skips the reverse geocode and POI search,
								// keeping this list and its selection on screen.
								isRefresh = false;
								aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
								adapter.notifyDataSetChanged();
								// Read by onCameraChangeFinish to show the address, and by the
								// confirm click as the returned item.
								backdata = jsonObject;
								} 
							});
						// Scrolling to the bottom does nothing, so only the first page is ever
						// shown.
						listView.setMyPullUpListViewCallBack(new MyPullUpListViewCallBack(){
							@Override
							public void scrollBottomState() {
							}
						}); 
				}
			}
		}
	}

	/**
	 * 根据经纬度得到地址
	 * 
	 * @param latLonPoint
	 */
	public void getAddress(final LatLonPoint latLonPoint) {
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		// Asynchronous. The answer arrives in onRegeocodeSearched, which then starts the POI
		// search.
		geocoderSearch.getFromLocationAsyn(query);// 异步逆地理编码请求
	}

	/**
	 * 返回地址描述
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		if (rCode == 1000) {
			if (result != null) {
				String addressName = result.getRegeocodeAddress()
						.getFormatAddress(); // getFormatAddress方法获得详细的集合地址信息
				String city = result.getRegeocodeAddress().getCity();	
				account_name.setText(addressName);// 显示解析后的地址
				Log.e("kkkk",addressName+"==="+city);
				// The city name from the reverse geocode is passed as the city restriction of the
				// POI query.
				searchPOIAsyn(addressName,city);//更改定位数据
			} else {
				// A success code with a null result only produces a message, and the list keeps
				// its old contents.
				Toast.makeText(mContext, mContext.getResources().getString(R.string.address_is_null),Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mContext,mContext.getResources().getString(R.string.get_address_too_long),Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onPoiItemSearched(PoiItem arg0, int arg1) {
		
	}
	
	private void initMap() {
		if (aMap == null) {
			aMap = mMapView.getMap();
			setUpMap();
			aMap.setOnCameraChangeListener(this);// 对amap添加移动地图事件监听器
			// 获取缓存地址位置
			String latitude = mPreferences.getString(LATITUDE, "");
			String longitude = mPreferences.getString(LONGITUDE, "");
			String address = mPreferences.getString(ADDRESS, "");

			Intent intent = getIntent();
			// Without these extras both values default to 0, and the map opens at latitude 0,
			// longitude 0.
			Double latitude_error = intent.getDoubleExtra("latitude", 0);
			Double longitude_error = intent.getDoubleExtra("longitude", 0);
			sCallback = intent.getStringExtra("sCallback");
			LatLng latLng = new LatLng(latitude_error, longitude_error);
				// When this animation ends, onCameraChangeFinish fires with isRefresh still true.
				// That triggers the first reverse geocode and POI search.
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));// 移动到传入的位置，缩放级别14
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		aMap.getUiSettings().setMyLocationButtonEnabled(false); // 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(false);
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setScaleControlsEnabled(true);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setRotateGesturesEnabled(false);

		// The marker's object must be a non-empty ArrayList of JSONObject. The cast fails for any
		// other type, and list.get(0) throws on an empty list. Returning false leaves the map's
		// default marker-click handling in place.
		aMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				view.setVisibility(View.VISIBLE);
				ArrayList<JSONObject> list = (ArrayList<JSONObject>) marker.getObject();
				DaohangAdapter daohangAdapter = new DaohangAdapter(list, mContext, false);
				ListView listView = (ListView) view.findViewById(R.id.listview);
				TextView tv_count = (TextView) view.findViewById(R.id.tv_count);
				listView.setAdapter(daohangAdapter);
				JSONObject object = list.get(0);
				String number = null;
				try {
					// optString returns an empty string when "number" is absent, so the count text
					// becomes empty instead of null.
					number = object.optString("number");
				} catch (Exception e) {
					e.printStackTrace();
				}
				tv_count.setText(number);
				marker.hideInfoWindow();
				return false;
			}
		});

		// Tapping empty map hides both the address panel and the list container.
		aMap.setOnMapClickListener(new OnMapClickListener() {
			@Override
			public void onMapClick(LatLng arg0) {
				account_msg.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
			}
		});
		aMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker arg0) {
				if (null != arg0) {
					account_msg.setVisibility(View.GONE);
					arg0.hideInfoWindow();
				}
			}
		});
	}

	private void initView() {
		// Must run before initMap, which reads cached values from these preferences.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		String titleTxt = getIntent().getStringExtra("titleTxt");

		// 地图中心图片的显示动画（跳动）
		centerMarker = AnimationUtils.loadAnimation(this, R.anim.bounce_interpolator);
		geocoderSearch = new GeocodeSearch(this);// 定位地址
		geocoderSearch.setOnGeocodeSearchListener(this);
		
		icon_center = (ImageView) findViewById(R.id.icon_center);
		account_name = (TextView) findViewById(R.id.account_name);
		
		// Container for the POI list. It is also reused by the marker-click handler and shown by
		// onLocationChanged.
		view = findViewById(R.id.map_change_error_crm);// 地址列表视图
		number_layout = (LinearLayout) view.findViewById(R.id.number_layout);
		search_address = (TextView) findViewById(R.id.tv_search_address);
		search_address.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivityForResult(new Intent(mContext,SearchGaoDeMapActivity.class), REQUEST_CODE_SEARCH);
			}
		});
		number_layout.setVisibility(View.GONE);

		mMapView = (MapView) findViewById(R.id.map_gaode_change_error);
		// 返回按钮
		mIv_back = (LinearLayout) findViewById(com.sobot.chat.R.id.iv_back);
		mIv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();//返回上一级
			}
		});
		
		mChose = (TextView) findViewById(R.id.chose);
		account_msg = (RelativeLayout) findViewById(R.id.account_msg);
		account_msg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // With no tapped item it falls back to the first POI. If no search has returned
                // yet, the tap does nothing.
                if(backdata == null || backdata.length() == 0){
                	if(first_backdata == null){
                		return;
                	} else {
                		backdata = first_backdata;
                	}
                }
                Intent intent = new Intent();
                intent.putExtra("callFun", sCallback);
                // The JSON text of the chosen item, with title, address, province, city, district,
                // adcode, cityCode, latitude, longitude, poiItems_pl and, once tapped, select.
                intent.putExtra("param", backdata.toString());
                ((Activity)mContext).setResult(201, intent);
                ((Activity)mContext).finish();
			}
		});
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The search screen must put a PoiItem under "data". Only the camera moves here, and
    	// isRefresh is still true, so the stop that follows re-geocodes and refreshes the list
    	// around the new point.
    	if (requestCode == REQUEST_CODE_SEARCH && resultCode == SearchGaoDeMapActivity.RESULT_CODE_SEARCH) {
    		PoiItem data_poiItem = (PoiItem) data.getExtras().get("data");
    		Log.i("searchdd", data_poiItem.getLatLonPoint().toString());
    		LatLng latLng = new LatLng(data_poiItem.getLatLonPoint().getLatitude(), data_poiItem.getLatLonPoint().getLongitude());
    		aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
    		if (adapter != null) {
    			adapter.notifyDataSetChanged();
    		}
    	}
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
	}

	/**
	 * 定位监听
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		// Builds the client only once per activate/deactivate cycle. It asks for one high-accuracy
		// fix, which arrives in onLocationChanged.
		mListener = listener;
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			// 设置定位监听
			mlocationClient.setLocationListener(this);
			// 只是需要单次定位设置这个
			mLocationOption.setOnceLocation(true);// 设置为true，表示只定位一次
			// 设置高精度定位模式
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// 设置定位参数
			mlocationClient.setLocationOption(mLocationOption);
			// 定位
			mlocationClient.startLocation();
		}
	}
	
	/**
	 * 停止定位
	 */
	private void stopLocation() {
		// Assumes the client exists. It is called only from onLocationChanged, which acts only
		// after activate has set mListener and created the client.
		mlocationClient.stopLocation();
	}


	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Called from onPause. It stops and destroys the client, so no fixes arrive while the
		// activity is paused.
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

	/**
	 * 成功定位
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (mListener != null && aLocation!=null) {
			
			// Stops after the first fix, on top of the single-fix option set in activate.
			stopLocation();
			mAMapLocation = aLocation;

			// Passes the fix on to the map's location layer.
			mListener.onLocationChanged(aLocation);
			LatLng latLng = new LatLng(22.54043449, 113.93445611);

			LatLng latLng_one = new LatLng(22.53679775, 113.97451758);
			LatLng latLng_two = new LatLng(22.55758634, 113.93262148);
			
			JSONObject json_tenxun = new JSONObject();
			try {
				json_tenxun.put("title", "腾大厦讯");
				json_tenxun.put("address", "深南大道上");
				json_tenxun.put("number", "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			JSONObject json_shijie = new JSONObject();
			try {
				json_shijie.put("title", "大家乐");
				json_shijie.put("address", "益田百货");
				json_shijie.put("number", "2");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			JSONObject json_grand = new JSONObject();
			JSONObject json_jichang = new JSONObject();
			try {
				json_jichang.put("title", "深圳直升飞机机场");
				json_jichang.put("address", "南头");
				json_jichang.put("number", "3");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// list2 and list3 hold the same JSONObject instances as list1 and each other, not
			// copies, so a change made through one list shows in the others.
			list1 = new ArrayList<JSONObject>();
			list1.add(json_tenxun);

			list2 = new ArrayList<JSONObject>();
			list2.add(json_shijie);
			list2.add(json_jichang);
			
			list3 = new ArrayList<JSONObject>();
			list3.add(json_jichang);
			list3.add(json_shijie);
			list3.add(json_tenxun);
			
			view.setVisibility(View.VISIBLE);
			number_layout.setVisibility(View.GONE);

			if (tempMarker != null) {
				tempMarker.hideInfoWindow();
				tempMarker.remove();
				tempMarker = null;
			}

			Editor editor = mPreferences.edit();
			// Each commit writes synchronously. The values are stored as text, for example a
			// latitude of 22.5 becomes "22.5".
			editor.putString(LATITUDE, aLocation.getLatitude() + "").commit();
			editor.putString(LONGITUDE, aLocation.getLongitude() + "").commit();
			editor.putString(ADDRESS, aLocation.getAddress()).commit();

			Double geoLat = aLocation.getLatitude();
			Double geoLng = aLocation.getLongitude();
			String cityCode = "";
			String desc = "";
			// Extras can be null, in which case cityCode and desc stay empty in the printed text.
			Bundle locBundle = aLocation.getExtras();
			if (locBundle != null) {
				cityCode = locBundle.getString("citycode");
				desc = locBundle.getString("desc");
			}
			String str = ("定位成功:(" + geoLng + "," + geoLat + ")" + "\n精    度    :"
					+ aLocation.getAccuracy() + "米" + "\n定位方式:"
					+ aLocation.getProvider() + "\n定位时间:"
					+ cityCode + "\n位置描述:"
					+ desc + "\n省:" + aLocation.getProvince()
					+ "\n市:" + aLocation.getCity()
					+ "\n区(县):" + aLocation.getDistrict() + "\n区域编码:"
					+ aLocation.getAdCode());
			System.out.println("--" + str);
		}
	}
	
	/**
	 * Both callbacks hide the marker's info window and return null.
	 */
	InfoWindowAdapter infoWindowAdapter = new InfoWindowAdapter() {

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

	private void addMarker(boolean isDel, String title, LatLng latLng,
			String address) {
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		Marker marker = aMap.addMarker(markerOptions);
		// Tracked so that clearMarkerAndPoly can remove it. Only the position from the options is
		// applied to the marker.
		mMarkers.add(marker);
	}

	
	/**
	 * Draws the size value into a TextView, turns it into a bitmap for the marker icon, and
	 * offsets the info window by 50 and 70 dp converted to pixels.
	 */
	private void addLineMarker(LatLng latLng, int size) {
		String txt = size + "";

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);

		View view_temp = View.inflate(mContext, R.layout.map_maker_icon, null);
		TextView textView = (TextView) view_temp.findViewById(R.id.map_maker_icon_txt);
		textView.setText(txt);
		markerOptions.setInfoWindowOffset(dp2px(mContext, 50),dp2px(mContext, 70));
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(textView)));
		Marker marker = aMap.addMarker(markerOptions);
		mMarkers.add(marker);
	}

	private void addLine(LatLng start, LatLng end) {
		// The line is 1.5 dp wide, solid and geodesic, in opaque red (255, 241, 43, 16), and is
		// kept for later removal.
		Polyline polyline = aMap.addPolyline(new PolylineOptions().add(start, end).width(dp2px(mContext, 1.5f)).setDottedLine(false).geodesic(true).color(Color.argb(255, 241, 43, 16)));
		mPolylines.add(polyline);
	}

	private void clearMarkerAndPoly() {
		// Emptying the points restarts marker numbering at 1 for the next getAddressByLatLng call.
		mlatLngs.clear();
		for (Marker marker : mMarkers) {
			marker.remove();
		}
		for (Polyline polyline : mPolylines) {
			polyline.remove();
		}
	}

	private void getAddressByLatLng(LatLng latLng) {
		// Append first, then label with the new size. The first call draws "1" and the second
		// draws "2".
		mlatLngs.add(latLng);
		addLineMarker(latLng, mlatLngs.size());
	}

	public static Bitmap getViewBitmap(View addViewContent) {

		// Measuring with UNSPECIFIED specs gives the view its natural size, since it has no
		// parent. Layout at that size is required before a drawing cache can be built.
		addViewContent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		addViewContent.layout(0, 0, addViewContent.getMeasuredWidth(),
				addViewContent.getMeasuredHeight());

		addViewContent.buildDrawingCache();
		// The returned bitmap is the view's drawing cache, not a separate copy.
		Bitmap bitmap = addViewContent.getDrawingCache();

		return bitmap;
	}

	private void drawCircleOnMap(LatLng locationLatLng) {
		Circle circle = aMap.addCircle(new CircleOptions()
				.center(locationLatLng).radius(600).strokeColor(Color.GREEN)
				.fillColor(Color.BLUE).strokeWidth(1));
		// Replaces the blue fill set above with a mostly transparent blue (alpha 15 of 255),
		// leaving the green 1 px outline around the 600 m circle.
		circle.setFillColor(Color.argb(15, 0, 0, 180));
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
		// Stops location updates whenever the activity leaves the foreground.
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
		// Nulling aMap lets initMap set the map up again if it runs on a new instance.
		aMap = null;
	}

	/**
	 * Converts dp using the display density and truncates the result. For example, 1.5 dp at
	 * density 2.0 gives 3 px, and 50 dp at density 3.0 gives 150 px.
	 */
	public static int dp2px(Context context, float dpVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpVal, context.getResources().getDisplayMetrics());
	}
	
	private void openGaoDeMap() {
    }

	/**
	 * Forward geocoding is never requested here, so this callback does nothing.
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
		
	}
}
