package com.selvono.app.main;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store (Session.fresh() registers it): its rows are the test's made-up files,
 * and its scan of a file answers the file's own uri (an app targeting below 30 has each file:// uri
 * that it hands to another app scanned).
 */
public class Media extends ContentProvider {
    static final List<Object[]> ROWS = new ArrayList<>();
    static final String[] COLUMNS = {"_data", "bucket_id", "bucket_display_name"};

    public static void add(File file, String bucket) {
        ROWS.add(new Object[]{file.getAbsolutePath(), bucket, bucket});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : ROWS) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
