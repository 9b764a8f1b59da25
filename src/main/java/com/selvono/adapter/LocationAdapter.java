/*
 * Lists candidate locations, each showing a title and address from a JSON item plus a marker that
 * appears on the selected entry. The selection is not held in the adapter. It is read from each
 * item's "select" key, so changing which row is marked means updating the data and rebinding.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvono.xsimple.crm.formal.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationAdapter extends BaseAdapter {
	private List<JSONObject> data = null;
	private Context mContext;

	public LocationAdapter(List<JSONObject> dat, Context c) {
        data = dat;
        mContext = c;
    }

	@Override
	public int getCount() {
		// A null list gives an empty view.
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
		if (convertView == null) {
			viewHolder = new ViewHodler();
			convertView = View.inflate(mContext, R.layout.location_data_item, null);
			viewHolder.account_name = (TextView) convertView.findViewById(R.id.account_name_location);
			viewHolder.account_address = (TextView) convertView.findViewById(R.id.account_address_location);
			viewHolder.chose = (TextView) convertView.findViewById(R.id.chose_location);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHodler) convertView.getTag();
		}
		JSONObject json_data = (JSONObject) getItem(positon);
		String account_name = null;
		String account_address = null;
		// getString throws on a missing key. A missing title also leaves the address unread, so
		// both stay null and their TextViews show empty text.
		try {
			account_name = json_data.getString("title");
			account_address = json_data.getString("address");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing or non-boolean "select" counts as unselected.
		boolean isSelect = json_data.optBoolean("select",false);
		if (isSelect){
			viewHolder.chose.setVisibility(View.VISIBLE);
		}else{
			viewHolder.chose.setVisibility(View.GONE);
		}
		viewHolder.account_name.setText(account_name);
		viewHolder.account_address.setText(account_address);
		return convertView;
	}
	private class ViewHodler { // 控件缓存类
		TextView account_name;
		TextView account_address;
		TextView chose;

	}
}
