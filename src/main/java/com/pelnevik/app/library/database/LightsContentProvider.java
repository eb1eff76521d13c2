package com.pelnevik.app.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.pelnevik.contentprovider.AuthorityNames;

/**
 * Content provider over the "lights" table with two URI shapes: the whole table and one light by
 * "uuid". An update of one light that finds no row inserts it, so the first report of a light
 * creates its row.
 */
public class LightsContentProvider extends TableContentProvider {

    public static final String AUTHORITY = AuthorityNames.LIGHTS_CONTENT_AUTHORITY;

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/lights");

    public LightsContentProvider() {
        // A single light is CONTENT_URI/uuid/<number>, matched against the "uuid" column; for
        // example .../lights/uuid/42 selects uuid 42.
        super(CONTENT_URI, "lights", "/uuid/#", "uuid");
    }

    @Override
    public SQLiteOpenHelper createOpenHelper(Context context) {
        return new LightsDbHelper(context);
    }

    @Override
    public int updateInternal(Uri uri, ContentValues values, String selection,
                              String[] selectionArgs, boolean callerIsSyncAdapter) {
        int rowsUpdated = super.updateInternal(uri, values, selection, selectionArgs, callerIsSyncAdapter);
        if (rowsUpdated == 0 && isRow(uri)) {
            // No row for this light yet: it is added with the uuid from the URI. If a row exists
            // but failed the caller selection, the UNIQUE uuid makes the insert fail and nothing
            // changes.
            ContentValues row = new ContentValues(values);
            // The matcher's # only takes digits, so the segment parses. The row goes straight to
            // the database because insertInternal refuses row URIs.
            row.put("uuid", Long.parseLong(uri.getLastPathSegment()));
            if (database.insert("lights", null, row) != -1) {
                rowsUpdated = 1;
            }
        }
        return rowsUpdated;
    }
}
