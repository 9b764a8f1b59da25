package com.selvono.PhotoUpAlbum;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.selvono.PhotoUpAlbum.bean.PhotoUpImageBucket;
import com.selvono.PhotoUpAlbum.bean.PhotoUpImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's images from MediaStore in the background and hands them, grouped into
 * albums, to GetAlbumList on the UI thread. Albums come in the order of their newest image.
 * Each getHelper() gives a new task, as a task runs only once.
 */
public class PhotoUpAlbumHelper extends AsyncTask<Boolean, Void, List<PhotoUpImageBucket>> {

    private static final String TAG = "PhotoUpAlbumHelper";

    public interface GetAlbumList {
        void getAlbumList(List<PhotoUpImageBucket> albumList);
    }

    private Context mContext;
    private GetAlbumList mGetAlbumList;

    public static PhotoUpAlbumHelper getHelper() {
        return new PhotoUpAlbumHelper();
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setGetAlbumList(GetAlbumList getAlbumList) {
        mGetAlbumList = getAlbumList;
    }

    /**
     * params[0] is the refresh flag of the callers; every run reads MediaStore anew, so the list
     * is current either way.
     */
    @Override
    protected List<PhotoUpImageBucket> doInBackground(Boolean... params) {
        Map<String, PhotoUpImageBucket> buckets = new LinkedHashMap<String, PhotoUpImageBucket>();
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                String bucketId = cursor.getString(1);
                String bucketName = cursor.getString(2);
                if (path == null || !new File(path).isFile()) {
                    continue;
                }
                if (bucketId == null) {
                    bucketId = "";
                }
                PhotoUpImageBucket bucket = buckets.get(bucketId);
                if (bucket == null) {
                    bucket = new PhotoUpImageBucket(bucketName != null ? bucketName : new File(path).getParentFile().getName());
                    buckets.put(bucketId, bucket);
                }
                bucket.getImageList().add(new PhotoUpImageItem(path));
            }
        } catch (Exception e) {
            // e.g. no permission to read the images
            Log.w(TAG, "cannot read the image albums", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<PhotoUpImageBucket>(buckets.values());
    }

    @Override
    protected void onPostExecute(List<PhotoUpImageBucket> result) {
        if (mGetAlbumList != null) {
            mGetAlbumList.getAlbumList(result);
        }
    }
}
