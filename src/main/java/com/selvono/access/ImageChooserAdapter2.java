/*
 * Binds MediaStore albums to picker rows through CommonAdapter's convert callback. The adapter
 * starts with no data and gets its list through setArrayList. Each row's cover is the album's
 * first image, which is the newest when the buckets come from PhotoUpAlbumHelper.
 */
package com.selvono.access;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvono.PhotoUpAlbum.bean.PhotoUpImageBucket;
import com.selvono.PhotoUpAlbum.bean.PhotoUpImageItem;
import com.selvono.adapter.base.CommonAdapter;
import com.selvono.adapter.base.ViewHolder;
import com.selvono.xsimple.crm.formal.R;

import java.util.List;

/**
 * Album rows of the image picker: the newest image as cover, the album name and its image count.
 */
public class ImageChooserAdapter2 extends CommonAdapter<PhotoUpImageBucket> {

    /**
     * Data is null until setArrayList is called.
     */
    public ImageChooserAdapter2(Context context) {
        super(context, null, R.layout.kim_item_image_bucket);
    }

    /**
     * Only swaps the list reference; it does not call notifyDataSetChanged itself.
     */
    public void setArrayList(List<PhotoUpImageBucket> list) {
        mDatas = list;
    }

    @Override
    public void convert(ViewHolder helper, PhotoUpImageBucket bucket) {
        List<PhotoUpImageItem> images = bucket.getImageList();
        helper.setText(R.id.bucket_name, bucket.getBucketName());
        helper.setText(R.id.bucket_count, mContext.getString(R.string.image_count, images.size()));
        // An empty album gives a null cover. AccessImages.uri(null) stays null, and the loader
        // then shows the empty-URI drawable.
        String cover = images.isEmpty() ? null : images.get(0).getImagePath();
        ImageView coverView = helper.getView(R.id.bucket_cover);
        ImageLoader.getInstance().displayImage(AccessImages.uri(cover), coverView, AccessImages.options());
    }
}
