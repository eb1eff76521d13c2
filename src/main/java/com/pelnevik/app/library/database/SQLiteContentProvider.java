package com.pelnevik.app.library.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Base of the table providers: opens the helper once, hands every write to the subclass with the
 * writable database in "database", and then tells observers of the written URI.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    protected SQLiteOpenHelper dbHelper;

    /**
     * Set to the writable database just before each insertInternal, updateInternal or
     * deleteInternal call.
     */
    protected SQLiteDatabase database;

    public abstract SQLiteOpenHelper createOpenHelper(Context context);

    public abstract Uri insertInternal(Uri uri, ContentValues values, boolean callerIsSyncAdapter);

    public abstract int updateInternal(Uri uri, ContentValues values, String selection,
                                       String[] selectionArgs, boolean callerIsSyncAdapter);

    public abstract int deleteInternal(Uri uri, String selection, String[] selectionArgs,
                                       boolean callerIsSyncAdapter);

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; it is opened on the first read or write.
        dbHelper = createOpenHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The field is overwritten by each call; a subclass should read it only within the
        // Internal call it was set for.
        database = dbHelper.getWritableDatabase();
        Uri result = insertInternal(uri, values, false);
        // Insert notifies every time, whatever insertInternal returned; update and delete notify
        // only when a row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every call passes callerIsSyncAdapter as false.
        database = dbHelper.getWritableDatabase();
        int count = updateInternal(uri, values, selection, selectionArgs, false);
        // Observers of the URI and of every URI below it are told, so a loader on the table URI
        // also hears a change of one row.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        database = dbHelper.getWritableDatabase();
        int count = deleteInternal(uri, selection, selectionArgs, false);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
