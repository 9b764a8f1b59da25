/*
 * Keeps one shared location cache per process and fills it from the AMap location client.
 * getLocationInfo stores the caller's callback. If the cached address text is empty, it creates
 * the listener once and starts a fresh client; otherwise it answers at once with the cached data.
 * When a fix arrives, the listener copies it into the shared mBLocation (or reports failure),
 * calls the stored callback and stops the client. setLocationInfo can seed the cache so that later
 * requests skip the client. startLocation opens the map screen, and openSearchMap only keeps a POI
 * callback for getPoiSearchCallBack to return.
 */
package com.selvono.access.gaodemap;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.PoiItem;
import com.selvono.access.gaodemap.activity.GaodeMapActivity;
import com.selvono.access.gaodemap.entity.BLocation;

import org.json.JSONObject;

public class GaodeMapInstance {

	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static GaodeMapInstance instance;
	public LocationCallBack mLocationCallBack;
	public PoiSearchCallBack mPoiCallBack;
	/**
	 * Replaced on each initLocation, which destroys the previous client first.
	 */
	private AMapLocationClient locationClient = null;// 声明定位client
	private MyAMapLocationListener aMapLocationListener;
	/**
	 * The same object is reused and its fields are overwritten, so references handed to callbacks
	 * see later updates; a non-empty addStrAll makes getLocationInfo skip a new fix.
	 */
	public BLocation mBLocation = new BLocation();

	private GaodeMapInstance() {
	}

	/**
	 * The second null check inside the class lock stops two threads that both saw null from each
	 * building an instance.
	 */
	public static GaodeMapInstance getInstance() {
		if (instance == null) {
			synchronized (GaodeMapInstance.class) {
				if (instance == null) {
					instance = new GaodeMapInstance();
				}
			}
		}
		return instance;
	}

	/**
	 * Copies field by field into the cached object instead of swapping the reference, so holders
	 * of mBLocation see the new values.
	 */
	public void setLocationInfo(BLocation emlocation) {
		mBLocation.lantitude = emlocation.lantitude;
		mBLocation.longitude = emlocation.longitude;
		mBLocation.addStrAll = emlocation.addStrAll;
		mBLocation.province = emlocation.province;
		mBLocation.city = emlocation.city;
		mBLocation.district = emlocation.district;
		mBLocation.street = emlocation.street;
		mBLocation.streetNumber = emlocation.streetNumber;
		mBLocation.citycode = emlocation.citycode;
	}

	public interface LocationCallBack {
		public void result(boolean isSuccess, BLocation mBLocation);
	}

	public interface PoiSearchCallBack {
		public void result(boolean isSuccess, PoiItem data, String optStr);
	}

	/**
	 * The target activity reads the title from the "titleTxt" extra; ct must be able to start
	 * activities.
	 */
	public void startLocation(Context ct, String title) {
		Intent it = new Intent(ct,GaodeMapActivity.class);
		it.putExtra("titleTxt", title);
		ct.startActivity(it);
	}

	/**
	 * 获取poi位置
	 * 
	 * @param ct
	 * @param inputJson
	 * @param callBack
	 */
	public void openSearchMap(Context ct, JSONObject inputJson, PoiSearchCallBack callBack) {
		// Only stores the callback, which getPoiSearchCallBack later hands out.
		mPoiCallBack = callBack;
	}

	/**
	 * 获取位置
	 * 
	 * @param ct
	 * @param callBack
	 */
	public void getLocationInfo(Context ct, LocationCallBack callBack) {
		this.mLocationCallBack = callBack;
		// For example, a null or "" addStrAll starts a new request, while a non-empty address
		// returns success with the cached values and no client.
		if (checkBLocation()) {
			if (aMapLocationListener == null) {
				aMapLocationListener = new MyAMapLocationListener();
			}
			initLocation(ct);
		} else {
			mLocationCallBack.result(true, mBLocation);
		}
	}

	/**
	 * True when addStrAll is null or empty, meaning no usable location is cached yet.
	 */
	private boolean checkBLocation() {
		return TextUtils.isEmpty(mBLocation.addStrAll);
	}

	/**
	 * 获取poi回调
	 * 
	 * @return
	 */
	public PoiSearchCallBack getPoiSearchCallBack() {
		return mPoiCallBack;
	}

	/**
	 * 初始化定位
	 */
	private void initLocation(Context ct) {
		// A client still waiting from an earlier call goes first, so only one calls back.
		destroyLocation();
		// 初始化client
		locationClient = new AMapLocationClient(ct);
		// 设置定位参数
		locationClient.setLocationOption(getDefaultOption());
		// 设置定位监听
		locationClient.setLocationListener(aMapLocationListener);
		// 启动定位
		locationClient.startLocation();
	}

	/**
	 * 默认的定位参数
	 */
	private AMapLocationClientOption getDefaultOption() {
		// Continuous mode with a 2000 ms interval, but the listener stops the client after the
		// first callback.
		AMapLocationClientOption mOption = new AMapLocationClientOption();
		mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);// 可选，设置定位模式，可选的模式有高精度、仅设备、仅网络。默认为高精度模式
		mOption.setGpsFirst(false);// 可选，设置是否gps优先，只在高精度模式下有效。默认关闭
		mOption.setHttpTimeOut(30000);// 可选，设置网络请求超时时间。默认为30秒。在仅设备模式下无效
		mOption.setInterval(2000);// 可选，设置定位间隔。默认为2秒
		mOption.setNeedAddress(true);// 可选，设置是否返回逆地理地址信息。默认是true
		mOption.setOnceLocation(false);// 可选，设置是否单次定位。默认是false
		mOption.setOnceLocationLatest(false);// 可选，设置是否等待wifi刷新，默认为false.如果设置为true,会自动变为单次定位，持续定位时不要使用
		// This is a static setter, so the HTTP protocol applies to every AMap client in the
		// process, not just this option object.
		AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
		mOption.setSensorEnable(false);// 可选，设置是否使用传感器。默认是false
		mOption.setWifiScan(true); // 可选，设置是否开启wifi扫描。默认为true，如果设置为false会同时停止主动刷新，停止以后完全依赖于系统刷新，定位位置可能存在误差
		mOption.setLocationCacheEnable(true); // 可选，设置是否使用缓存定位，默认为true
		return mOption;
	}

	/**
	 * 停止定位
	 */
	private void stopLocation() {
		// 停止定位
		locationClient.stopLocation();
	}

	/**
	 * 销毁定位
	 */
	private void destroyLocation() {
		// Setting the field to null makes a repeated call a no-op.
		if (null != locationClient) {
			/**
			 * 如果AMapLocationClient是在当前Activity实例化的， 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
			 */
			locationClient.onDestroy();
			locationClient = null;
		}
	}

	private class MyAMapLocationListener implements AMapLocationListener {

		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			// An error code of 0 marks a good fix; a null or failed fix reports false together
			// with the unchanged cache.
			if (aLocation != null && aLocation.getErrorCode() == 0) {
				mBLocation.lantitude = aLocation.getLatitude();
				mBLocation.longitude = aLocation.getLongitude();
				mBLocation.addStrAll = aLocation.getAddress();
				mBLocation.province = aLocation.getProvince();
				mBLocation.city = aLocation.getCity();
				mBLocation.district = aLocation.getDistrict();
				mBLocation.street = aLocation.getStreet();
				// streetNumber is filled from getAdCode(), not from a street number getter.
				mBLocation.streetNumber = aLocation.getAdCode();
				mBLocation.citycode = aLocation.getCityCode();
				mLocationCallBack.result(true, mBLocation);
				// Stopping here turns the continuous client into one callback per request; the
				// client object remains until the next initLocation destroys it.
				stopLocation();
			} else {
				mLocationCallBack.result(false, mBLocation);
				stopLocation();
			}
		}

		/**
		 * Empty; only onLocationChanged(AMapLocation) does the listener's work.
		 */
		public void onLocationChanged(Location location) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onProviderDisabled(String provider) {

		}

	}

}
