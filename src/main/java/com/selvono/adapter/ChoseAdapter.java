/*
 * Lists location choices held as JSONObjects, showing each one's title and address. The extra
 * daohang view is shown only on entries whose select flag is true. Row views are reused through a
 * ViewHodler stored in the view tag.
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

public class ChoseAdapter extends BaseAdapter {
	private List<JSONObject> data = null;
	private Context mContext;

	public ChoseAdapter(List<JSONObject> data, Context mContext) {
		super();
		this.data = data;
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list requests no rows and getItem is not reached.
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

	private class ViewHodler {
		TextView account_name;// 标题
		TextView account_address;// 地址
		TextView daohang;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHodler viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHodler();
			convertView = View.inflate(mContext, R.layout.gaodemap_chose_item, null);
			viewHolder.account_name = (TextView) convertView.findViewById(R.id.account_name);
            viewHolder.account_address = (TextView) convertView.findViewById(R.id.account_address);
            viewHolder.daohang = (TextView) convertView.findViewById(R.id.daohang);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHodler) convertView.getTag();
		}
		final JSONObject json_data = (JSONObject) getItem(position);


		String account_name = null;
		String account_address = null;

		try {
			// getString throws when title or address is missing. The error is only logged and the
			// missing text stays null; address also stays null when title fails.
			account_name = json_data.getString("title");
			account_address = json_data.getString("address");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// optBoolean gives false for a missing select, so daohang stays hidden. Visibility is set
		// on every bind, so a recycled row does not keep the flag of its earlier entry.
		boolean isSelect = json_data.optBoolean("select");

        if(isSelect)
            viewHolder.daohang.setVisibility(View.VISIBLE);
        else
            viewHolder.daohang.setVisibility(View.GONE);

		viewHolder.account_name.setText(account_name);
		viewHolder.account_address.setText(account_address);
		return convertView;
	}
}
