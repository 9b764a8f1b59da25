package com.selvono.access;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.selvono.xsimple.crm.formal.R;

import java.util.List;

/**
 * Square thumbnails of one album; a selected image shows a mark and a shade.
 */
public class ImageChooserGridAdapter extends BaseAdapter {

    /** One grid cell: the image path and whether the user picked it. */
    public static class ImageItem {
        public String imagePath;
        public boolean isSelected;
    }

    private final Context mContext;
    private final List<ImageItem> mList;
    private final GridView mGridView;

    public ImageChooserGridAdapter(Context context, List<ImageItem> list, GridView gridView) {
        mContext = context;
        mList = list;
        mGridView = gridView;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public ImageItem getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.kim_item_image_grid, parent, false);
            holder = new Holder();
            holder.image = (ImageView) convertView.findViewById(R.id.grid_item_image);
            holder.shade = convertView.findViewById(R.id.grid_item_shade);
            holder.check = (ImageView) convertView.findViewById(R.id.grid_item_check);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        int side = mGridView != null ? mGridView.getColumnWidth() : 0;
        if (side > 0) {
            ViewGroup.LayoutParams lp = convertView.getLayoutParams();
            if (lp == null) {
                lp = new AbsListView.LayoutParams(side, side);
            }
            lp.height = side;
            convertView.setLayoutParams(lp);
        }
        ImageItem item = getItem(position);
        holder.check.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
        holder.shade.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
        AccessImages.loader(mContext).displayImage(AccessImages.uri(item.imagePath), holder.image, AccessImages.options());
        return convertView;
    }

    private static class Holder {
        ImageView image;
        View shade;
        ImageView check;
    }
}
