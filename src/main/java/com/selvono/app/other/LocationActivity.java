/*
 * Shows the user's current position on a fixed map and lets them check in there, optionally with a
 * photo and a nearby customer. onCreate binds the views, sets up the map and asks for one
 * high-accuracy location fix. The fix handler stores the coordinates, province, city and address
 * in fields, places a marker and starts a nearby POI search whose first result becomes the title.
 * Opening the check-in panel fetches customers near the stored coordinates, and tapping one sets
 * customerId. Check-in either posts the sign record directly or first uploads the chosen photo and
 * sends its returned fId; success opens the local sign-record page and clears the photo, customer
 * and fId state.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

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
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.selvono.access.AccessInstance;
import com.selvono.access.util.BitmapUtil;
import com.selvono.adapter.LocationAdapter;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.HeaderView;
import com.selvono.xsimple.crm.formal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives POI search results through onPoiSearched. The LocationSource methods activate and
 * deactivate are empty, because positions come from mlocationClient and are drawn with addMarker.
 */
public class LocationActivity extends BaseActivity implements PoiSearch.OnPoiSearchListener,
		LocationSource {
	private MapView mMapView;
	private AMap aMap;
	private Context mContext;
	// 定位兴趣点
	private PoiSearch.Query query;
	private TextView mTextView, mTextView_title, mData, mPicture_go, mPicture;//提示信息，地点名字控件,时间控件，添加图片控件，图片控件
	private LinearLayout mSign, location_data_null ,location_data;
	private RelativeLayout layout_sign, go_sign_lacation, go_sign_lacation_gone;
	private SharedPreferences mPreferences;
	private TextView location_background;
	private ListView location_data_list;
	private LocationAdapter adapter;

	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String ADDRESS = "address";


	/**
	 * Every search resets this to 0, so only the first page of POI results is requested.
	 */
	private int currentPage = 0;// poi查询页
	/**
	 * Written by the worker thread in the photo callback and read on the handler's MSG_VISIBLE
	 * branch, which shows it as the thumbnail background.
	 */
	private Bitmap bitmap;// 压缩生成的BITMAP
	private File file;//废弃图片文件

	/**
	 * 请求照片
	 */
	private int REQUEST_CODE = 1;

	/**
	 * An empty string means no photo is attached. The check-in click uses it to choose between a
	 * direct sign and upload-then-sign. It is set when a photo is picked and cleared on discard or
	 * after a successful sign.
	 */
	private String filepath = "";
	private static final int MSG_VISIBLE = 1001;							//图片显示，
	private static final int MSG_GONE = 1002;

	/**
	 * 加载图片
	 */
	private Handler mHandler = new Handler() {

		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {

			// The handler is created with the activity on the main thread, so the photo worker
			// thread posts here to change views. MSG_VISIBLE swaps the add-photo button for the
			// thumbnail. MSG_GONE only hides the thumbnail and leaves the add button as it is.
			if (msg.what == MSG_VISIBLE) {
				mPicture_go.setVisibility(View.GONE);
				Drawable drawable = new BitmapDrawable(bitmap);
				mPicture.setVisibility(View.VISIBLE);
				mPicture.setBackground(drawable);

			} else if (msg.what == MSG_GONE) {
				mPicture.setVisibility(View.GONE);
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		mContext = this;
		intview();
		// The map view gets the saved state before initMap calls getMap. Resume, pause and destroy
		// are forwarded the same way further down.
		mMapView.onCreate(savedInstanceState);// 此方法必须重写
		initMap();
		// Location starts only after the map is set up, because the fix handler draws on aMap
		// through addMarker.
		startAmap();
	}

	private void intview() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mMapView = (MapView) findViewById(R.id.map_location);
		mTextView = (TextView) findViewById(R.id.text_loaction);
		mTextView_title = (TextView) findViewById(R.id.text_loaction_title);
		mData = (TextView) findViewById(R.id.data_loacation);//时间控件
		mPicture_go = (TextView) findViewById(R.id.go_picture_location);
		mPicture = (TextView) findViewById(R.id.picture_location);
		mSign = (LinearLayout) findViewById(R.id.sign_loaction_button);
		layout_sign = (RelativeLayout) findViewById(R.id.layout_sign);
		go_sign_lacation = (RelativeLayout) findViewById(R.id.go_sign_lacation);
		go_sign_lacation_gone = (RelativeLayout) findViewById(R.id.go_sign_lacation_gone);
		location_background = (TextView) findViewById(R.id.location_background);
		location_data_list = (ListView) findViewById(R.id.location_data_list);
		location_data_null = (LinearLayout) findViewById(R.id.location_data_null);
		location_data = (LinearLayout) findViewById(R.id.location_data);
		// Stays unclickable until the location handler gets a successful fix, so the customer
		// lookup always has coordinates to send.
		go_sign_lacation.setClickable(false);
		
		initTopBarAll(R.id.location_actionbar, mContext.getResources().getString(R.string.signin),
				mContext.getResources().getString(R.string.sign_in_record),
				new HeaderView.OnRightClickListenner() {
					@Override
					public void onClick() {
						String route = "signRecord";
						String path = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html";
						File file = new File(path);
						if (!file.exists()) {
							ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
						} else {
							path = path + "#/" + route;
							Intent intent = new Intent(mContext, WebViewActivity.class);
							intent.putExtra("htmlPath", "file://" + path);
							startActivity(intent);
						}
					}
				});

		// 点击定位按钮
		go_sign_lacation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Each time the panel opens, the nearby-customer list is fetched again and the
				// list click listener is attached again.
				initAroundWindow();
				// 弹出签入layout
				go_sign_lacation.setVisibility(View.GONE);
				layout_sign.setVisibility(View.VISIBLE);
				location_data.setVisibility(View.VISIBLE);
				location_background.setVisibility(View.VISIBLE);


			}
		});
		//点击签入按钮
		mSign.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With no photo, the sign request goes out at once. Otherwise the upload runs
				// first and its response triggers staff_signs with the returned fId.
				if (filepath.equals("")) {
				staff_signs();
				} else {
					uppicture(filepath, "https://app.crm-server.example/crm-web/v1/upload");

				}
			}

		});

		// 点击添加照片按钮
		mPicture_go.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				AccessInstance.getInstance(mContext).goPicture(new AccessInstance.AccessCallBack() {
					@Override
					public void success(final String path) {

						// The thumbnail is decoded off the main thread, and the result goes back
						// to the view only through mHandler messages.
						new Thread() {
							public void run() {

								filepath = path;
								file = new File(path);
								JSONObject jsonObject = new JSONObject();
								try {
									jsonObject.put("imgName", file.getName());
									jsonObject.put("size", file.length());
									jsonObject.put("imgPath", path);
									try {
										// Decoding is limited to 480 by 600. A null bitmap sends
										// MSG_GONE, and any exception is only printed, leaving the
										// views unchanged.
										bitmap = BitmapUtil.decodeThumbBitmapForFile(path, 480, 600);
										if (null != bitmap) {
											Message msg = mHandler.obtainMessage(MSG_VISIBLE);
											msg.sendToTarget();
										} else {
											Message msg = mHandler.obtainMessage(MSG_GONE);
											msg.sendToTarget();
										}

									} catch (Exception e) {
										e.printStackTrace();
									}

								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}.start();

					}

					@Override
					public void error(String error) {

					}
				});

			}
		});

		// 点击已添加照片按钮
		mPicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(mContext,
						PictureActivity.class);
				// PictureActivity gets the current photo path. If it returns
				// PictureActivity.RESULT_CODE, onActivityResult discards the photo.
				intent.putExtra("filepath", filepath);
				startActivityForResult(intent, REQUEST_CODE);

			}
		});

		// 点击空白关闭layout
		location_background.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 关闭签入layout
				go_sign_lacation.setVisibility(View.VISIBLE);
				layout_sign.setVisibility(View.GONE);
				location_data.setVisibility(View.GONE);
				location_background.setVisibility(View.GONE);
			}
		});
		gedata();
	}

	/*
	 * 图片页面返回后接收返回值,如果为1，则废弃图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A discard deletes the photo file, restores the add button and clears filepath and fId,
		// so the next check-in is sent without a picture.
		if (requestCode == REQUEST_CODE) {
			if (resultCode == PictureActivity.RESULT_CODE) {
				file.delete();
				mPicture.setVisibility(View.GONE);
				mPicture_go.setVisibility(View.VISIBLE);
				filepath = "";
				 fId = "";
			}
		}

	}

	/**
	 * 获取系统日期
	 */
	private void gedata() {

		// 获取系统现在的时间
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added. Each part is then zero-padded, so the seventh
		// of March shows as year-03-07.
		int month = c.get(Calendar.MONTH) + 1;
		int date = c.get(Calendar.DAY_OF_MONTH);

		String lmonth;
		if (month < 10) {
			lmonth = "0" + month;
		} else {
			lmonth = "" + month;
		}
		String ldata;
		if (date < 10) {
			ldata = "0" + date;
		} else {
			ldata = "" + date;
		}
		mData.setText(year + "-" + lmonth + "-" + ldata);

	}

	/**
	 * 初始化AMap对象
	 */
	private void initMap() {
		// The null check makes setUpMap run only once, on the first call.
		if (aMap == null) {
			aMap = mMapView.getMap();
			setUpMap();
		}

	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		// The built-in my-location layer and its button are turned off, so the position is shown
		// only by the marker that addMarker places after each fix.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(false);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		try {
			// Hides the map view's second child if it is an ImageView or ZoomControls. Any
			// exception here is printed and does not stop the rest of the setup.
			View child = mMapView.getChildAt(1);
			if (child != null
					&& (child instanceof ImageView || child instanceof ZoomControls)) {
				child.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		UiSettings uiSettings = aMap.getUiSettings();
		// Every gesture and control is turned off, so the map stays centred on the marker at the
		// zoom that addMarker sets.
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setScaleControlsEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setZoomGesturesEnabled(false);
		uiSettings.setScrollGesturesEnabled(false);
	}

	// 添加marker
	private void addMarker(LatLng latLng) {
		MarkerOptions options = new MarkerOptions();
		options.position(latLng);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.navi_map_gps_locked);

		options.icon(BitmapDescriptorFactory.fromBitmap(bmp));

		// The camera centres on the fix at zoom level 15. Each call adds a new marker and does not
		// remove earlier ones.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		aMap.addMarker(options);     //定位蓝点
	}


	@Override
	public void onPoiItemSearched(PoiItem arg0, int arg1) {

	}

	private AMapLocationListener mAMapLocationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation location) {

			// A null or failed fix (error code set) hides and disables the check-in button and shows
			// an error toast. The stored coordinates are left as they were.
			if(location != null && location.getErrorCode() == 0){

			// Updates stop after the first good fix, which matches the once-only option that
			// startAmap sets.
			stopAmap();
			go_sign_lacation_gone.setVisibility(View.GONE);
			go_sign_lacation.setVisibility(View.VISIBLE);
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			// The coordinates are kept as strings through concatenation, for example 31.2 becomes
			// "31.2". They are later used in the customer lookup URL and the sign request body.
			getcustomerId_geoLng = geoLng+"";
			getcustomerId_geoLat = geoLat+"";
			desc = "";
			province = location.getProvince();
			city = location.getCity();
			address =location.getAddress();
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				desc = locBundle.getString("desc");
			}
			// The coordinates are saved under the latitude and longitude keys, and the address key
			// is saved as an empty string.
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString(LATITUDE, geoLat.toString());
			editor.putString(LONGITUDE, geoLng.toString());
			editor.putString(ADDRESS, "");
			editor.commit();

			LatLng latLng = new LatLng(geoLat, geoLng);
			addMarker(latLng); // 添加定位图标

			// 搜索附近的定位兴趣点
			searchPOIAsyn(location.getCity() , location);

			mTextView.setText(desc);

				// The check-in entry becomes clickable only on this success path.
				go_sign_lacation.setClickable(true);
			}else {
				go_sign_lacation_gone.setVisibility(View.VISIBLE);
				go_sign_lacation.setVisibility(View.GONE);
				go_sign_lacation.setClickable(false);
				Toast.makeText(mContext, mContext.getResources().getString(R.string.location_error), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {

	}

	private AMapLocationClient mlocationClient;

	/** One high-accuracy fix for mAMapLocationListener. */
	private void startAmap(){
		// The client and its options are made only once. Later calls reuse the client and just
		// start location again.
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this);
			AMapLocationClientOption option = new AMapLocationClientOption();
			option.setOnceLocation(true);
			option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mlocationClient.setLocationOption(option);
			mlocationClient.setLocationListener(mAMapLocationListener);
		}
		mlocationClient.startLocation();
	}

	private void stopAmap(){
		// startAmap must have made mlocationClient before this is called.
		mlocationClient.stopLocation();
	}

	@Override
	public void deactivate() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		mlocationClient.onDestroy();
	}

	/**
	 * 开始进行poi搜索
	 */
	private void searchPOIAsyn(String cityCode, AMapLocation location) {

		// The query has an empty keyword, a fixed category list and the fix's city. It asks for 10
		// items on page 0 within a radius of 10000 around the fix. A null location skips the
		// search, but query is still replaced.
		currentPage = 0;
		query = new PoiSearch.Query("", "地名地址信息|餐饮服务|购物服务|生活服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|交通设施服务|金融保险服务|公司企业|道路附属设施|地名地址信息|公共设施", cityCode);
		// keyWord表示搜索字符串，
		// 第二个参数表示poi搜索类型，二者选填其一，
		// cityCode表示poi搜索区域，空字符串代表全国
		query.setPageSize(10);
		// 设置每页最多返回多少条poiitem
		query.setPageNum(currentPage);
		// 设置查第一页
		if (location != null) {
			PoiSearch pois = new PoiSearch(this, query);
			pois.setOnPoiSearchListener(this);
			pois.setBound(new PoiSearch.SearchBound(new LatLonPoint(
					location.getLatitude(), location.getLongitude()),
					10000, true));
			pois.searchPOIAsyn();
		}
	}

	private void searchPOIAsyn(String cityCode, LatLonPoint latLonPoint) {

		// Builds the same query as the overload above, but centres the search on the given point.
		// A null point skips the search.
		currentPage = 0;
		query = new PoiSearch.Query("", "地名地址信息|餐饮服务|购物服务|生活服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|交通设施服务|金融保险服务|公司企业|道路附属设施|地名地址信息|公共设施", cityCode);
		// keyWord表示搜索字符串，
		// 第二个参数表示poi搜索类型，二者选填其一，
		// cityCode表示poi搜索区域，空字符串代表全国
		query.setPageSize(10);
		// 设置每页最多返回多少条poiitem
		query.setPageNum(currentPage);
		// 设置查第一页
		if (latLonPoint != null) {
			PoiSearch pois = new PoiSearch(this, query);
			pois.setOnPoiSearchListener(this);
			pois.setBound(new PoiSearch.SearchBound(new LatLonPoint(
					latLonPoint.getLatitude(), latLonPoint.getLongitude()),
					10000, true));
			pois.searchPOIAsyn();
		}
	}

	// 取出第一个结果显示标题

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// A null or empty result leaves the current title unchanged. Otherwise only the first
		// POI's title is used.
		if (result == null || result.getPois() == null || result.getPois().isEmpty()) {
			return;
		}
		PoiItem poiItem = result.getPois().get(0);
		String title = poiItem.getTitle();
		mTextView_title.setText(title);
	}

	private void initAroundWindow() {

		// 设置downwindow的默认值

		getcustomerId();

		location_data_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				// Gives single selection: every row's select flag is cleared before the tapped row
				// is marked. customerId takes that row's id string, and the adapter redraws.
				for(JSONObject object : customerList){
					try {
						object.put("select",false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				JSONObject jsonObject_chose = customerList.get(position);
				customerId = jsonObject_chose.opt("id");
				try {
					jsonObject_chose.put("select",true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			}
		});


	}

	public ArrayList<JSONObject> customerList;

	/**
	 * 根据经纬度 获取customerId
	 */
	public void getcustomerId(){

		// Cleared on every panel open, so a customer picked before is sent only if it is picked
		// again.
		customerId = "";
		// Built from the coordinate strings stored by the last successful fix.
		String url = "https://app.crm-server.example/crm-web/v1/customerMains/locate?longitude="+getcustomerId_geoLng+"&latitude="+getcustomerId_geoLat;

		OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get)
			.setUrl(url)
				.setShowLoading(true)
				.execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						JSONArray data_array = jsonObject.optJSONArray("data");
						customerList = new ArrayList<>();
						// A missing "data" array shows the empty view. An empty array prints as
						// "[]" and goes to the else branch, where the loop adds nothing. The size
						// check then shows the empty view, and an adapter over the empty list is
						// still set.
						if (data_array == null || (data_array.length() <= 0 && "".equals(data_array.toString()))){
							location_data_list.setVisibility(View.GONE);
							location_data_null.setVisibility(View.VISIBLE);

						} else {

							location_data_list.setVisibility(View.VISIBLE);
							location_data_null.setVisibility(View.GONE);
							for (int i=0;i<data_array.length();i++){
								JSONObject getcustomer_Data = new JSONObject();
								JSONObject data_object = null;
								try {
									// Maps server fields ID, NAME and ADDRESS to id, title and
									// address, and sets number to "1". A JSONException leaves the
									// object partly filled, but it is still added to the list.
									data_object = (JSONObject) data_array.get(i);
									getcustomer_Data.put("id",data_object.optString("ID"));
									getcustomer_Data.put("title",data_object.optString("NAME"));
									getcustomer_Data.put("address",data_object.optString("ADDRESS"));
									getcustomer_Data.put("number","1");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								customerList.add(getcustomer_Data);
							}
							if ((customerList == null || customerList.size() == 0)  ) {

								location_data_list.setVisibility(View.GONE);
								location_data_null.setVisibility(View.VISIBLE);
							} else {

								location_data_list.setVisibility(View.VISIBLE);
								location_data_null.setVisibility(View.GONE);
							}


							//创建adapter对象，写上Data_list布局
							adapter = new LocationAdapter(customerList, mContext);
							//设置adapter
							location_data_list.setAdapter(adapter);
						}
					}

					@Override
					public void onError(String errorMessage) {
						ToastUtil.showToast(mContext, errorMessage);
					}
				});

	}

	/**
	 * Empty until the first successful fix fills them. They feed the customer lookup and the sign
	 * body.
	 */
	private String getcustomerId_geoLat = "", getcustomerId_geoLng = "";
	private Object customerId="";
	private String city = "", address = "",province = "";
	private String desc = "";
	/**
	 * Filled from the upload response's fId. It stays empty when no photo is sent and is cleared
	 * after a discard or a successful sign.
	 */
	private String fId="";
	/**
	 * 签入请求接口
	 */
	public void staff_signs(){
		// customerId and picFileId are sent as empty strings when no customer is picked or no
		// photo was uploaded. country is a fixed value.
		JSONObject body = new JSONObject();
		try {
			body.put("address", address);
			body.put("country","中国" );
			body.put("province", province);
			body.put("city", city);
			body.put("longitude", getcustomerId_geoLng);
			body.put("latitude", getcustomerId_geoLat);
			body.put("customerId", customerId);
			body.put("picFileId", fId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String ,String > headers = new HashMap<>();
		headers.put("content-Type","application/json");

		String url = "https://app.crm-server.example/crm-web/v1/staff_signs";

		OkRequest request = OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.postString);
		request.setUrl(url);
		request.setContent(body.toString());
		request.setHeaders(headers);
		request.setShowLoading(true);
		request.execute(new NetCallbckListenner() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				String route = "signRecord";
				String path = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html";
				File file = new File(path);
				// If the sign-record page is missing after a successful post, only a toast is
				// shown. The panel, photo and selection are then left as they were.
				if (!file.exists()) {
					ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
				} else {
					path = path + "#/" + route;
					Intent intent = new Intent(mContext, WebViewActivity.class);
					intent.putExtra("htmlPath", "file://" + path);
					startActivity(intent);
					go_sign_lacation.setVisibility(View.VISIBLE);
					layout_sign.setVisibility(View.GONE);
					location_data.setVisibility(View.GONE);
					location_background.setVisibility(View.GONE);
					mPicture.setVisibility(View.GONE);
					mPicture_go.setVisibility(View.VISIBLE);

					Toast.makeText(mContext, mContext.getResources().getString(R.string.sign_in_success), Toast.LENGTH_SHORT).show();

					// Resetting these makes the next check-in start with no photo, no customer and
					// no file id.
					filepath = "";
					customerId = "";
					fId = "";
				}
			}

			@Override
			public void onError(String errorMessage) {
				ToastUtil.showToast(mContext, errorMessage);
			}
		});

	}


	/**
	 *调用 上传图片接口
	 */
	public void uppicture(String filePath,String url){

		// Sends the photo as the multipart form field "file". On error a toast is shown and no
		// sign request is sent.
		OkHttpManager.upload(mContext, OkHttpManager.UPLOAD_TYPE.form)
				.setUrl(url)
				.setShowLoading(true)
				.addFormFile("file",new File(filePath))
				.execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						try {
							// optString gives an empty string when the response has no fId, and
							// the sign request is still sent after it.
							fId = jsonObject.optString("fId");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Signing runs only after the upload answers, so picFileId carries the id
						// that was just returned.
						staff_signs();
					}

					@Override
					public void onError(String errorMessage) {
						JSONObject object = new JSONObject();
						try {
							object.put("status", "1");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Toast.makeText(mContext, mContext.getResources().getString(R.string.upload_failure), Toast.LENGTH_SHORT).show();
					}
				});
	}


}
