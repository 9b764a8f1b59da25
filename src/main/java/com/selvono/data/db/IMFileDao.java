package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache of transferred files in the file_info table (json, sha, filePath, fileSize).
 * A download row keeps the file's JSON from the page, the key it was fetched by (url, sha or
 * file id) in sha, and where it was saved. An upload row keeps the server's answer in json and
 * the uuid the server gave in sha, so a later look-up by that id finds the local file too.
 */
public class IMFileDao {

    private static final String TABLE = "file_info";

    private final DbOpenHelper mHelper;

    public IMFileDao(Context context) {
        mHelper = DbOpenHelper.getInstance(context);
    }

    /**
     * @param key url, sha or file id the file was stored under
     * @return the local path of the newest row with that key, or null
     */
    public String getDownloadInfo(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        try {
            return DatabaseUtils.stringForQuery(mHelper.getReadableDatabase(),
                    "SELECT filePath FROM [file_info] WHERE sha = ? ORDER BY a_id DESC LIMIT 1", new String[]{key});
        } catch (SQLiteDoneException e) {
            return null; // no row
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores a downloaded file; an older row with the same key is replaced.
     */
    public void addDownloadInfo(String fileJson, String key, String localPath, String size) {
        save(fileJson, key, localPath, size);
    }

    /**
     * @return the server answer kept for an earlier upload of this very file (same path and size),
     * or null. Rows of downloads are passed over: only an answer whose "uuid" is the row's key
     * counts as an upload.
     */
    public String getUploadInfo(String filePath, String fileSize) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT json, sha FROM [file_info] WHERE filePath = ? AND fileSize = ? ORDER BY a_id DESC",
                    new String[]{filePath, fileSize});
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);
                String sha = cursor.getString(1);
                try {
                    if (json != null && new JSONObject(json).optString("uuid").equals(sha == null ? "" : sha)) {
                        return json;
                    }
                } catch (JSONException e) {
                    // not an upload answer
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Stores the server answer of an upload under the uuid it returned.
     */
    public void addUploadInfo(String responseJson, String uuid, String filePath, String fileSize) {
        save(responseJson, uuid, filePath, fileSize);
    }

    private void save(String json, String key, String filePath, String fileSize) {
        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            if (key != null && key.length() > 0) {
                db.delete(TABLE, "sha = ?", new String[]{key});
            }
            ContentValues values = new ContentValues();
            values.put("json", json);
            values.put("sha", key);
            values.put("filePath", filePath);
            values.put("fileSize", fileSize);
            db.insert(TABLE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
