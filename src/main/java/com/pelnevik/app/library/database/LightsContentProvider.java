package com.pelnevik.app.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.pelnevik.contentprovider.AuthorityNames;

/**
 * Content provider over the "lights" table with two URI shapes: the whole table and one light by
 * "uuid". An update of one light that finds no row inserts it, so the first report of a light
 * creates its row.
 */
public class LightsContentProvider extends SQLiteContentProvider {

    private static final String LIGHTS_PATH = "lights";

    public static final String AUTHORITY = AuthorityNames.LIGHTS_CONTENT_AUTHORITY;

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + LIGHTS_PATH);

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int LIGHTS = 500;
    private static final int LIGHT_UUID = 520;

    static {
        URI_MATCHER.addURI(AUTHORITY, LIGHTS_PATH, LIGHTS);
        URI_MATCHER.addURI(AUTHORITY, LIGHTS_PATH + "/uuid/#", LIGHT_UUID);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case LIGHTS:
                break;
            case LIGHT_UUID:
                selection = DatabaseUtils.concatenateWhere(selection, "uuid=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor cursor = dbHelper.getReadableDatabase().query("lights", projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public SQLiteOpenHelper createOpenHelper(Context context) {
        return new LightsDbHelper(context);
    }

    @Override
    public Uri insertInternal(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {
        if (URI_MATCHER.match(uri) != LIGHTS) {
            throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }

        long rowID = database.insert("lights", null, values);

        return Uri.parse(CONTENT_URI + "/" + rowID);
    }

    @Override
    public int updateInternal(Uri uri, ContentValues values, String selection,
                              String[] selectionArgs, boolean callerIsSyncAdapter) {
        switch (URI_MATCHER.match(uri)) {
            case LIGHTS:
                return database.update("lights", values, selection, selectionArgs);
            case LIGHT_UUID:
                String uuid = uri.getLastPathSegment();
                int rowsUpdated = database.update("lights", values,
                        DatabaseUtils.concatenateWhere(selection, "uuid=?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uuid}));
                if (rowsUpdated == 0) {
                    // No row for this light yet: it is added with the uuid from the URI. If a row
                    // exists but failed the caller selection, the UNIQUE uuid makes the insert fail
                    // and nothing changes.
                    ContentValues row = new ContentValues(values);
                    row.put("uuid", Long.parseLong(uuid));
                    if (database.insert("lights", null, row) != -1) {
                        rowsUpdated = 1;
                    }
                }
                return rowsUpdated;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int deleteInternal(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        switch (URI_MATCHER.match(uri)) {
            case LIGHTS:
                break;
            case LIGHT_UUID:
                selection = DatabaseUtils.concatenateWhere(selection, "uuid=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }
        return database.delete("lights", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
