/*
 * Lists AMap POI search results, one row per PoiItem. The row shows the item's toString as its
 * name and its snippet as its address. A holder kept on the row tag caches the two text views, and
 * a null list gives no rows.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.selvono.xsimple.crm.formal.R;

import java.util.List;

public class SearchMapAdapter extends BaseAdapter{

	private List<PoiItem> data = null;
	private Context mContext;
	
	public SearchMapAdapter(List<PoiItem> data,Context c){
		
		this.data = data;
		this.mContext = c;
	}
	
	@Override
	public int getCount() {
		
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
	
		// No bounds or null check; the list view only asks for positions below getCount, which is
		// 0 for a null list.
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHodler viewHodler = null;
		if(convertView == null)
		{
			viewHodler = new ViewHodler();
			convertView = View.inflate(mContext, R.layout.search_map_item, null);
			viewHodler.account_name = (TextView)convertView.findViewById(R.id.account_name_search);
			viewHodler.account_address = (TextView)convertView.findViewById(R.id.account_address_search);
			convertView.setTag(viewHodler);
		}else{
			viewHodler = (ViewHodler)convertView.getTag();
		}
		
		PoiItem poiItem = (PoiItem)getItem(position);
		// The row's name is PoiItem.toString(), so what appears depends on that SDK class's string
		// form.
		final String account_name = poiItem.toString();
		 final String account_address = poiItem.getSnippet();
		viewHodler.account_name.setText(account_name);
		viewHodler.account_address.setText(account_address);

		return convertView;
	}
 private  class ViewHodler{
	 TextView account_name,account_address;
 }
	
}
