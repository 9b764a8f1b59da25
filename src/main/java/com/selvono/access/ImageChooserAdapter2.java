package com.selvono.access;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.PhotoUpAlbum.bean.PhotoUpImageBucket;
import com.selvono.PhotoUpAlbum.bean.PhotoUpImageItem;
import com.selvono.xsimple.crm.formal.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Album rows of the image picker: the newest image as cover, the album name and its image count.
 */
public class ImageChooserAdapter2 extends BaseAdapter {

    private final Context mContext;
    private List<PhotoUpImageBucket> mList = new ArrayList<PhotoUpImageBucket>();

    public ImageChooserAdapter2(Context context) {
        mContext = context;
    }

    public void setArrayList(List<PhotoUpImageBucket> list) {
        mList = list != null ? list : new ArrayList<PhotoUpImageBucket>();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public PhotoUpImageBucket getItem(int position) {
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.kim_item_image_bucket, parent, false);
            holder = new Holder();
            holder.cover = (ImageView) convertView.findViewById(R.id.bucket_cover);
            holder.name = (TextView) convertView.findViewById(R.id.bucket_name);
            holder.count = (TextView) convertView.findViewById(R.id.bucket_count);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        PhotoUpImageBucket bucket = getItem(position);
        List<PhotoUpImageItem> images = bucket.getImageList();
        holder.name.setText(bucket.getBucketName());
        holder.count.setText(mContext.getString(R.string.image_count, images.size()));
        String cover = images.isEmpty() ? null : images.get(0).getImagePath();
        AccessImages.loader(mContext).displayImage(AccessImages.uri(cover), holder.cover, AccessImages.options());
        return convertView;
    }

    private static class Holder {
        ImageView cover;
        TextView name;
        TextView count;
    }
}
