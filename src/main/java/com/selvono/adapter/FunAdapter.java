/*
 * Fills a grid of function tiles, each showing a title and an icon from a JSON item. Recycled
 * views are reused through a tag holder. Icons given as relative paths are loaded from the app
 * host with the shared ImageLoader options, and a missing icon falls back to a bundled
 * placeholder.
 */
package com.selvono.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.utils.Util;
import com.selvono.xsimple.crm.formal.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FunAdapter extends BaseAdapter {
	private List<JSONObject> mFuncs = null;
	private Context mContext;
	private Point mPoint;
	private GridView mGridView;
	public FunAdapter(Context context, List<JSONObject> listFucns) {
		mPoint = new Point(120, 120);
		mContext = context;
		mFuncs = listFucns;
	}

	@Override
	public int getCount() {
		return mFuncs != null ? mFuncs.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mFuncs.get(position);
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
		if (convertView == null) {
			viewHolder = new ViewHodler();
			convertView = View.inflate(mContext, R.layout.item_module_func, null);
			// The icon and text ids come from the support library's R, so the item layout must use
			// those ids rather than app-defined ones.
			viewHolder.icon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
			viewHolder.bubbleText = (TextView) convertView.findViewById(android.support.v4.R.id.text);
			viewHolder.newimg = (TextView) convertView.findViewById(R.id.newimage);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHodler) convertView.getTag();
		}
		JSONObject json_funcs = (JSONObject) getItem(positon);
		String bubbleText = null;
		String icon = null;
		// getString throws on a missing key. If "title" is missing, "icon" is never read, so the
		// tile gets an empty title and the placeholder icon.
		try {
			bubbleText = json_funcs.getString("title");
			icon = json_funcs.getString("icon");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The "new" badge is hidden on every bind and never shown here.
		viewHolder.newimg.setVisibility(View.GONE);
		viewHolder.bubbleText.setText(bubbleText);
		if (Util.isNull(icon)) {
			viewHolder.icon.setImageResource(R.drawable.ic_app_load);
		} else {
			// The icon value is a path appended to the host; for example, "/img/a.png" becomes
			// host + "/img/a.png". displayImage loads it asynchronously into the recycled
			// ImageView.
			String iconUrl = AppContext.getInstance().getAppHost() + icon;
			ImageLoader.getInstance().displayImage(iconUrl, viewHolder.icon, AppContext.getInstance().getOptions());
		}
		return convertView;
	}

	private class ViewHodler { // 控件缓存类
		ImageView icon;
		TextView bubbleText;
		TextView newimg;
	}
}
