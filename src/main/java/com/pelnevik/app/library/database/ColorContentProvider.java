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
 * Content provider over the "index_colors" table with two URI shapes: the whole table and one
 * row by "_id".
 */
public class ColorContentProvider extends SQLiteContentProvider {

    private static final String COLOR_PATH = "color";

    public static final String AUTHORITY = AuthorityNames.COLOR_CONTENT_AUTHORITY;

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + COLOR_PATH);

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int COLORS = 400;
    private static final int COLOR_ID = 410;

    static {
        URI_MATCHER.addURI(AUTHORITY, COLOR_PATH, COLORS);
        URI_MATCHER.addURI(AUTHORITY, COLOR_PATH + "/#", COLOR_ID);
    }

    /**
     * For a row URI the "_id" test is added after the caller selection, and the id after its
     * arguments.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case COLORS:
                break;
            case COLOR_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor cursor = dbHelper.getReadableDatabase().query("index_colors", projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public SQLiteOpenHelper createOpenHelper(Context context) {
        return new ColorsDbHelper(context);
    }

    @Override
    public Uri insertInternal(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {
        if (URI_MATCHER.match(uri) != COLORS) {
            throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }

        long rowID = database.insert("index_colors", null, values);

        // Callers read the new row id back with ContentUris.parseId.
        return Uri.parse(CONTENT_URI + "/" + rowID);
    }

    @Override
    public int updateInternal(Uri uri, ContentValues values, String selection,
                              String[] selectionArgs, boolean callerIsSyncAdapter) {
        switch (URI_MATCHER.match(uri)) {
            case COLORS:
                break;
            case COLOR_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return database.update("index_colors", values, selection, selectionArgs);
    }

    @Override
    public int deleteInternal(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        switch (URI_MATCHER.match(uri)) {
            case COLORS:
                break;
            case COLOR_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }
        return database.delete("index_colors", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
