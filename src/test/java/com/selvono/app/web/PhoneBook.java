package com.selvono.app.web;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the phone's contacts provider (a device part): raw contacts with a name row
 * and a phone row each, and the phones view that lists name and number.
 */
public class PhoneBook extends ContentProvider {

    private final List<ContentValues> data = new ArrayList<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.getPath().startsWith("/raw_contacts")) {
            return ContentUris.withAppendedId(uri, ++lastId);
        }
        data.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, data.size());
    }

    /** data/phones: one row (display_name, data1) per phone row, named by its contact's name row. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues phone : data) {
            if (!"vnd.android.cursor.item/phone_v2".equals(phone.getAsString("mimetype"))) {
                continue;
            }
            String name = "";
            for (ContentValues row : data) {
                if ("vnd.android.cursor.item/name".equals(row.getAsString("mimetype"))
                        && row.getAsLong("raw_contact_id").equals(phone.getAsLong("raw_contact_id"))) {
                    name = row.getAsString("data1");
                }
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = "data1".equals(projection[i]) ? phone.getAsString("data1") : name;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
