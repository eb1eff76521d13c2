/*
 * Maps content URIs onto one SQLite table. The constructor registers a table path and a row path
 * with a UriMatcher, isRow sorts each incoming URI into one of them, and query, update and delete
 * narrow a row URI to its key before they reach the database. Inserts are accepted only on the
 * table URI. The write methods use the database field that the SQLiteContentProvider entry points
 * set just before calling them.
 */
package com.pelnevik.app.library.database;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * Base of the providers over one table with two URI shapes: the whole table, and one row below it,
 * by "_id" unless a subclass names another key. For a row URI the key test is added after the
 * caller's selection, and the key after its arguments.
 */
abstract class TableContentProvider extends SQLiteContentProvider {

    /**
     * Match codes returned by uriMatcher; NO_MATCH covers everything else.
     */
    private static final int ROWS = 1;
    private static final int ROW_ID = 2;

    private final Uri contentUri;
    private final String table;
    private final String rowKey;
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    TableContentProvider(Uri contentUri, String table) {
        this(contentUri, table, "/#", "_id");
    }

    TableContentProvider(Uri contentUri, String table, String rowPath, String rowKey) {
        this.contentUri = contentUri;
        this.table = table;
        this.rowKey = rowKey;
        // getPath starts with a slash, which UriMatcher paths leave out, so /program becomes
        // program.
        String path = contentUri.getPath().substring(1);
        uriMatcher.addURI(contentUri.getAuthority(), path, ROWS);
        // The row path is appended as given, so program/# matches program/42 but not program/abc,
        // because # stands for a numeric segment.
        uriMatcher.addURI(contentUri.getAuthority(), path + rowPath, ROW_ID);
    }

    boolean isRow(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ROWS:
                return false;
            case ROW_ID:
                return true;
            default:
                // Any other URI, including one with another authority, is rejected here, so query,
                // insert, update and delete all fail at once on it.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] rowArgs(Uri uri, String[] selectionArgs) {
        // The key is the URI's last segment as a string, placed after the caller's arguments to
        // line up with the ? that concatenateWhere adds last.
        return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (isRow(uri)) {
            // Selection name=? with args [x] on .../7 becomes (name=?) AND (_id=?) with args [x,
            // 7].
            selection = DatabaseUtils.concatenateWhere(selection, rowKey + "=?");
            selectionArgs = rowArgs(uri, selectionArgs);
        }
        Cursor cursor = dbHelper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
        // A notifyChange on this URI lets a loader holding the cursor reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insertInternal(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {
        if (isRow(uri)) {
            throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }
        // insert returns -1 when it fails, and the returned URI then ends in -1.
        long rowID = database.insert(table, null, values);
        // Callers read the new row id back with ContentUris.parseId.
        return Uri.parse(contentUri + "/" + rowID);
    }

    @Override
    public int updateInternal(Uri uri, ContentValues values, String selection,
                              String[] selectionArgs, boolean callerIsSyncAdapter) {
        if (isRow(uri)) {
            selection = DatabaseUtils.concatenateWhere(selection, rowKey + "=?");
            selectionArgs = rowArgs(uri, selectionArgs);
        }
        return database.update(table, values, selection, selectionArgs);
    }

    @Override
    public int deleteInternal(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        if (isRow(uri)) {
            selection = DatabaseUtils.concatenateWhere(selection, rowKey + "=?");
            selectionArgs = rowArgs(uri, selectionArgs);
        }
        return database.delete(table, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for either URI shape.
        return null;
    }
}
