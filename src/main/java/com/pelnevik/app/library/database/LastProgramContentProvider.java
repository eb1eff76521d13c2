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
 * Content provider over the "last_programs" table with two URI shapes: the whole table and one
 * row by "_id".
 */
public class LastProgramContentProvider extends SQLiteContentProvider {

    private static final String PROGRAM_PATH = "last_program";

    public static final String AUTHORITY = AuthorityNames.LAST_PROGRAM_CONTENT_AUTHORITY;

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PROGRAM_PATH);

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int PROGRAMS = 300;
    private static final int PROGRAM_ID = 310;

    static {
        URI_MATCHER.addURI(AUTHORITY, PROGRAM_PATH, PROGRAMS);
        URI_MATCHER.addURI(AUTHORITY, PROGRAM_PATH + "/#", PROGRAM_ID);
    }

    /**
     * For a row URI the "_id" test is added after the caller selection, and the id after its
     * arguments.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case PROGRAMS:
                break;
            case PROGRAM_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor cursor = dbHelper.getReadableDatabase().query("last_programs", projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public SQLiteOpenHelper createOpenHelper(Context context) {
        // The same database file; LastProgramsDbHelper would make a query handler, which needs a
        // looper, and a provider can be created on a loader's thread
        return new PelneVikDatabaseHelper(context);
    }

    @Override
    public Uri insertInternal(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {
        if (URI_MATCHER.match(uri) != PROGRAMS) {
            throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }

        long rowID = database.insert("last_programs", null, values);

        // Callers read the new row id back with ContentUris.parseId.
        return Uri.parse(CONTENT_URI + "/" + rowID);
    }

    @Override
    public int updateInternal(Uri uri, ContentValues values, String selection,
                              String[] selectionArgs, boolean callerIsSyncAdapter) {
        switch (URI_MATCHER.match(uri)) {
            case PROGRAMS:
                break;
            case PROGRAM_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return database.update("last_programs", values, selection, selectionArgs);
    }

    @Override
    public int deleteInternal(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        switch (URI_MATCHER.match(uri)) {
            case PROGRAMS:
                break;
            case PROGRAM_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }
        return database.delete("last_programs", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
