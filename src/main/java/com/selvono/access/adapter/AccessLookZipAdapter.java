/*
 * Adapts a list of AFile entries for a list view. Each row shows an icon, the entry's name and,
 * when isDty() is true, a second icon. Rows are inflated from as_item_look_zip and recycled
 * through a ViewHolder kept in the view's tag.
 */
package com.selvono.access.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.access.activity.AccessLookZipActivity;
import com.selvono.access.activity.AccessLookZipActivity.AFile;
import com.selvono.xsimple.crm.formal.R;

import java.util.ArrayList;
import java.util.List;

public class AccessLookZipAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * The constructor argument replaces this list; if that argument is null, getCount treats the
	 * list as empty.
	 */
	private List<AFile> mAFiles = new ArrayList<AccessLookZipActivity.AFile>();
	
	public AccessLookZipAdapter(Context context, List<AFile> mAFiles) {
		this.mContext = context;
		this.mAFiles = mAFiles;
	}

	@Override
	public int getCount() {
		return mAFiles!=null? mAFiles.size():0;
	}

	@Override
	public Object getItem(int position) {
		// No item or id is exposed; getView indexes mAFiles directly by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// View lookups run only once per inflated row, and recycled rows reuse the holder stored
		// in their tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.as_item_look_zip, null);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.access_item_icon);
	        viewHolder.name = (TextView) convertView.findViewById(R.id.access_item_name);
	        viewHolder.toIcon = (ImageView) convertView.findViewById(R.id.access_item_to);
			convertView.setTag(viewHolder);
		} else {
		    viewHolder = (ViewHolder) convertView.getTag();
		}
		AFile aFile = mAFiles.get(position);
		// Both branches set the second icon's visibility, because a recycled row may still carry
		// the other kind's state.
		if (aFile.isDty()) {
		    viewHolder.icon.setImageResource(R.drawable.as_dty);
		    viewHolder.toIcon.setVisibility(View.VISIBLE);
		} else {
		    viewHolder.icon.setImageResource(R.drawable.as_file);
		    viewHolder.toIcon.setVisibility(View.GONE);
		}
		viewHolder.name.setText(aFile.getName());
		return convertView;
	}
	
	class ViewHolder {
		ImageView icon;
		TextView name;
		ImageView toIcon;
	}

}
