/*
 * Content provider over a "my_targets" table, which it opens through TargetDbHelper. Each URI maps
 * to one of three cases: all targets, one target by _id, or targets by set_address. query,
 * insertInternal, updateInternal and deleteInternal each turn that case into a WHERE clause and
 * combine it with any selection the caller passes. A URI that matches no case throws
 * IllegalArgumentException. The authority used for CONTENT_URI and for matching is read by
 * reflection when the class loads.
 */
package com.pelnevik.app.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class TargetContentProvider extends SQLiteContentProvider {

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/target";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/target";

    private static final String TARGET_PATH = "target";

    /**
     * Static initialisers run top to bottom, so AUTHORITY is set before CONTENT_URI and the
     * matcher registrations below use it.
     */
    public static String AUTHORITY = readAuthority();

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TARGET_PATH);

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public static final int TARGET_ID = 110;
    public static final int TARGETS = 100;
    public static final int TARGET_ADDRESS = 120;

    static {
        final String path = TARGET_PATH;
        URI_MATCHER.addURI(AUTHORITY, path, TARGETS);
        // "#" matches only a numeric segment, so "target/abc" gives NO_MATCH and is rejected.
        URI_MATCHER.addURI(AUTHORITY, path + "/#", TARGET_ID);
        // Because "addr" is not numeric, "target/addr/3" can only match this pattern and never
        // TARGET_ID.
        URI_MATCHER.addURI(AUTHORITY, path + "/addr/#", TARGET_ADDRESS);
    }

    // The authority is looked up by reflection; the fallback value marks a missing class or field.
    private static String readAuthority() {
        String result = "something.went.wrong.if.this.is.used";
        try {
            result = (TargetContentProvider.class.getClassLoader().loadClass("com.pelnevik.contentprovider.AuthorityNames")
                    .getDeclaredField("TARGET_CONTENT_AUTHORITY").get(null)).toString();
        } catch (ClassNotFoundException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        return result;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("my_targets");

        // For example, ".../target/7" restricts the query to _id=7 and ".../target/addr/3" to
        // set_address=3. The query builder ANDs this with the caller's selection.
        switch (URI_MATCHER.match(uri)) {
            case TARGETS:
                break;
            case TARGET_ID:
                builder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;
            case TARGET_ADDRESS:
                builder.appendWhere("set_address" + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor cursor = builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder);

        // Registers the cursor for change notifications on this URI, so observers of the cursor
        // learn when that URI is reported changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public SQLiteOpenHelper createOpenHelper(Context context) {
        return new TargetDbHelper(context);
    }

    @Override
    public Uri insertInternal(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {
        // Only the collection URI is accepted; an id or address URI such as ".../target/5" throws.
        int uriType = URI_MATCHER.match(uri);

        switch (uriType) {
            case TARGETS:
                break;
            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }

        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, which would yield a
        // URI ending in "/-1".
        long rowID = database.insert("my_targets", null, values);

        // The returned URI is the full content URI of the new row, for example
        // "content://<authority>/target/12".
        return Uri.parse(CONTENT_URI + "/" + rowID);
    }

    @Override
    public int updateInternal(Uri uri, ContentValues values, String selection,
                              String[] selectionArgs, boolean callerIsSyncAdapter) {
        int rowsUpdated;
        String id;
        switch (URI_MATCHER.match(uri)) {
            case TARGETS:
                // With no selection, every row in the table is updated.
                rowsUpdated = database.update("my_targets", values,
                        selection, selectionArgs);
                break;
            case TARGET_ID:
                id = uri.getLastPathSegment();
                // For ".../target/4" with selection "name=?", the clause becomes "_id=4 and
                // (name=?)". The brackets keep an OR inside the caller's selection from widening
                // the match past that id.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = database.update("my_targets", values, "_id"
                            + "=" + id, null);
                } else {
                    rowsUpdated = database.update("my_targets", values, "_id"
                            + "=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;

            case TARGET_ADDRESS:
                String setId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    // Same scheme as the id case, but it matches every row with that set_address,
                    // so it may change several rows.
                    rowsUpdated = database.update("my_targets", values, "set_address" + "=" + setId, null);
                } else {
                    rowsUpdated = database.update("my_targets", values, "set_address" + "=" + setId +
                            " and (" + selection + ")", selectionArgs);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return rowsUpdated;
    }

    @Override
    public int deleteInternal(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        int deleteCount = 0;

        int uriType = URI_MATCHER.match(uri);
        switch (uriType) {
            case TARGETS:
                // A null selection deletes every row and returns how many were removed.
                deleteCount = database.delete("my_targets", selection, selectionArgs);
                break;

            case TARGET_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    deleteCount = database.delete("my_targets", "_id" + "=" + id, null);
                } else {
                    // Here the caller's selection comes first, the reverse of update; it is
                    // bracketed the same way.
                    deleteCount = database.delete("my_targets", "(" + selection + ") and " + "_id" +
                            "=" + id, selectionArgs);
                }
                break;

            case TARGET_ADDRESS:
                String setAddress = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    deleteCount = database.delete("my_targets", "set_address" +
                            "=" + setAddress, null);
                } else {
                    // For ".../target/addr/3" with selection "x=?", the clause becomes "(x=?) and
                    // set_address=3", and it can delete several rows.
                    deleteCount = database.delete("my_targets", "(" + selection + ") and " +
                            "set_address" + "=" + setAddress, selectionArgs);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }

        return deleteCount;
    }




    @Override
    public String getType(Uri uri) {
        return null;
    }
}
