/*
 * Shows a list of located records (customers, clues or opportunities) and starts either a record's
 * detail page or turn-by-turn navigation from each row. getView binds each JSON item to a recycled
 * row and attaches two click handlers. The row handler opens a local web page in WebViewActivity,
 * or shows the owner's contact dialog when the item lacks permission. The navigation handler calls
 * startNavi, which lets the user pick the Baidu or AMap app and hands it the target coordinates.
 * The coordinates for the Baidu app, and the device position stored in default SharedPreferences,
 * are first converted by bd_encrypt.
 */
package com.selvono.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.selvono.app.other.WebViewActivity;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.crm.formal.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONObject;

public class DaohangAdapter extends BaseAdapter {
	private List<JSONObject> data = null;
	private Context mContext;
	/**
	 * When false, tapping a row's info area does nothing; only the navigation button stays active.
	 */
	private boolean isture=true;
	private LayoutInflater layoutInflater;
	private SharedPreferences mPreferences;
	private static final String LATITUDE = "latitude";//获取当前手机的经纬度
	private static final String LONGITUDE = "longitude";
	/**
	 * Chooses the web route segment and the dialog wording; it defaults to "customer". The click
	 * handlers read it at tap time, so a later setType also affects rows already shown.
	 */
	private String type;
	/**
	 * Scratch values overwritten on every bind; the click handlers read json_data directly instead
	 * of these fields.
	 */
	private String account_name,account_needs,account_address,account_lat,account_lon;
	public DaohangAdapter(List<JSONObject> dat, Context c,boolean isture) {
        data = dat;
        mContext = c;
        this.isture=isture;
        type="customer";
        layoutInflater = LayoutInflater.from(c);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(c);
    }


	public void setType(String type) {
		this.type = type;
	}


	@Override
	public int getCount() {
		// A null list gives an empty view instead of a crash.
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/*
	 * 数据放入视图中
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int positon, View convertView, ViewGroup viewGroup) {
		ViewHodler viewHolder;//控件缓存类
		final JSONObject json_data = (JSONObject) getItem(positon);
		if (convertView == null) {
			viewHolder = new ViewHodler();
			convertView = View.inflate(mContext, R.layout.gaodemap_daohang_item, null);
			viewHolder.account_msg = (RelativeLayout)convertView.findViewById(R.id.account_msg);
			viewHolder.account_name = (TextView)convertView.findViewById(R.id.account_name);
			viewHolder.account_needs = (TextView) convertView.findViewById(R.id.account_needs);
			viewHolder.account_address = (TextView)convertView.findViewById(R.id.account_address);
			viewHolder.daohang=(TextView)convertView.findViewById(R.id.daohang);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHodler) convertView.getTag();
		}


		// optString yields an empty string for a missing key, so the name and needs checks below
		// treat missing and blank the same way.
		account_name=json_data.optString("title");
		account_needs=json_data.optString("needs");
		account_address=json_data.optString("address");
		account_lat=json_data.optString("lat");
		account_lon=json_data.optString("lon");

		if(account_name!=null&&!account_name.equals("")) {
			viewHolder.account_name.setVisibility(View.VISIBLE);
			viewHolder.account_name.setText(account_name);
		}else{
			viewHolder.account_name.setVisibility(View.GONE);
		}

		if(TextUtils.isEmpty(account_needs)) {
			viewHolder.account_needs.setVisibility(View.GONE);
		}else {
			viewHolder.account_needs.setVisibility(View.VISIBLE);
			viewHolder.account_needs.setText(account_needs);
		}
		// The address is always shown, even when empty, unlike name and needs.
		viewHolder.account_address.setText(account_address);

		// Listeners are reassigned on every bind, so a recycled row always acts on the item it
		// currently shows.
		viewHolder.daohang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNavi(json_data.optString("title"),json_data.optString("lat"),json_data.optString("lon"));
			}
		});
		viewHolder.account_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isture) {
					// Two gates apply: the adapter-wide flag and the item's own "isture" key.
					// Items whose key is false or missing show the owner contact dialog instead of
					// the detail page.
					if (json_data.optBoolean("isture")) {
						String href = "customer";
						if("clue".equalsIgnoreCase(type)){
							href = "cluesManage";
						}else if("chance".equalsIgnoreCase(type)){
							href = "chance";
						}
						// The detail page lives in an unpacked local web bundle; if its index.html
						// is absent, a toast is shown and nothing opens.
						String path = FilePathUtils.getInstance().getUnzipPackageFile() + "crm/index.html";
						File file = new File(path);
						if(!file.exists()){
							ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
							return;
						}
						Intent intent = new Intent(mContext, WebViewActivity.class);
						intent.putExtra("htmlPath", "file://" + path + "#/" + href + "/detail/" + json_data.optString("id"));
						// The whole item is embedded as JSON text in the callback expression.
						intent.putExtra("sCallback", "toDetail(" + json_data + ")");
						mContext.startActivity(intent);
					} else {
						View dilog_View = View.inflate(mContext, R.layout.dilog_view, null);
						final TextView tv_account_ownerStaffMobile = (TextView) dilog_View.findViewById(R.id.account_ownerStaffMobile);
						TextView tv_account_name = (TextView) dilog_View.findViewById(R.id.account_ownername);
						TextView tv_account_ownerStaffName = (TextView) dilog_View.findViewById(R.id.account_ownerStaffName);
						tv_account_ownerStaffMobile.setText(json_data.optString("ownerStaffMobile"));
						tv_account_name.setText(json_data.optString("title"));
						tv_account_ownerStaffName.setText(json_data.optString("ownerStaffName"));
						TextView tv_title = dilog_View.findViewById(R.id.tv_title);
						TextView tv_name = dilog_View.findViewById(R.id.tv_name);
						// For the "customer" type, the title and name labels keep their layout
						// defaults.
						if("clue".equalsIgnoreCase(type)){
							tv_title.setText(mContext.getResources().getString(R.string.not_permission_see_clue));
						}else if("chance".equalsIgnoreCase(type)){
							tv_title.setText(mContext.getResources().getString(R.string.not_permission_see_chance));
							tv_name.setText(mContext.getResources().getString(R.string.chance_name));
						}
						final AlertDialog dlg = new AlertDialog.Builder(mContext, R.style.map_alert_dialog).create();
						// The content is set after show() because showing an AlertDialog installs
						// its own layout, which would replace a view set earlier.
						dlg.show();
						dlg.setContentView(dilog_View, new ViewGroup.LayoutParams(ViewGroup
								.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						dilog_View.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dlg.dismiss();
							}
						});
						dilog_View.findViewById(R.id.gaode_map_call).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The number is read back from the dialog's label; when it is
								// empty, the button does nothing.
								String tel = tv_account_ownerStaffMobile.getText().toString().trim();
								if (!TextUtils.isEmpty(tel)) {
									// ACTION_DIAL only pre-fills the dialer; the user still places
									// the call.
									Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
											Uri.parse("tel:" + tel));
									mContext.startActivity(phoneIntent);
								}
							}
						});
					}
				}
			}
		});
		return convertView;
	}

	private class ViewHodler { // 控件缓存类
		TextView account_name;
		TextView account_needs;
		TextView account_address;
		public RelativeLayout account_msg;
		TextView daohang;

	}

	/*
	选择导航时间是百度导航还是高德导航
	 */
	public void startNavi(final String name, final String lat, final String lon) {
		// Builds a two-choice dialog. Each choice scans the installed packages for its map app,
		// launches that app and dismisses the dialog, or shows an install toast when the app is
		// absent.
		final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
		final View v = layoutInflater.inflate(R.layout.dlg_choose_map, null);
		v.findViewById(R.id.ll_baidu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				PackageManager packageManager = mContext.getPackageManager();
				List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
				for (int i = 0; i < pinfo.size(); i ++) {
					if (pinfo.get(i).packageName.equalsIgnoreCase("com.baidu.BaiduMap")) {
						ImageView iv = (ImageView) v.findViewById(R.id.iv_baidu);
						iv.setImageDrawable(pinfo.get(i).applicationInfo.loadIcon(packageManager));
						// The stored position and the target must both parse as doubles. With no
						// position stored yet (an empty string) there is no origin for the route.
						String currentLat = mPreferences.getString(LATITUDE, "");
						String currentLng = mPreferences.getString(LONGITUDE, "");
						if (TextUtils.isEmpty(currentLat) || TextUtils.isEmpty(currentLng)) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.location_error), Toast.LENGTH_SHORT).show();
							dlg.dismiss();
							return;
						}
						// The origin comes from the position stored under "latitude"/"longitude".
						// Both origin and destination pass through bd_encrypt before going into
						// the URI.
						LatLng cur = bd_encrypt(Double.parseDouble(currentLat), Double.parseDouble(currentLng));
						LatLng des = bd_encrypt(Double.parseDouble(lat), Double.parseDouble(lon));
						try {
							// Intent.getIntent parses the "intent:" URI form. The part after
							// "#Intent" fixes the scheme and target package, and "|name:" attaches
							// a display label to each point. A parse failure is only printed, and
							// the dialog is still dismissed.
							Intent intent = Intent.getIntent("intent://map/direction?" +
									"origin=latlng:"+cur.latitude+","+cur.longitude+"|name:我的位置" +
									"&destination=latlng:"+des.latitude+","+des.longitude+"|name:"+name +
									"&mode=driving" +
									"&src=|" +
									"#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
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
				for (int i = 0; i < pinfo.size(); i ++) {
					if (pinfo.get(i).packageName.equalsIgnoreCase("com.autonavi.minimap")) {
						ImageView iv = (ImageView) v.findViewById(R.id.iv_amap);
						iv.setImageDrawable(pinfo.get(i).applicationInfo.loadIcon(packageManager));
						String appname = mContext.getString(R.string.app_name);
						// Unlike the Baidu branch, lat and lon are passed unconverted, and the
						// app's own name is sent as the source.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://viewMap?sourceApplication="+appname+"&poiname="+name+"&lat="+lat+"&lon="+lon+"&dev=0"));
						// setPackage limits resolution to the AMap app, so no chooser appears.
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
		// Set after show() for the same reason as in the permission dialog.
		dlg.setContentView(v);
	}
	/**
	 * Converts to polar form around the origin, perturbs the radius by a sine of latitude and the
	 * angle by a cosine of longitude, then converts back and adds fixed offsets. Example: (0, 0)
	 * gives z = 0 and theta = 0.000003, so the result is lat 0.006, lon 0.0065.
	 */
	LatLng bd_encrypt(double gg_lat, double gg_lon)
	{
		double x = gg_lon, y = gg_lat;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
		double bd_lon = z * Math.cos(theta) + 0.0065;
		double bd_lat = z * Math.sin(theta) + 0.006;
		return new LatLng(bd_lat, bd_lon);
	}
}
