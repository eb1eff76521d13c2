/*
 * Binds the shared table-provider logic to the index_colors table, whose database comes from
 * ColorsDbHelper; URI matching and the reads and writes are left to the base class.
 */
package com.pelnevik.app.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.pelnevik.contentprovider.AuthorityNames;

/**
 * Content provider over the "index_colors" table (user and index colours).
 */
public class ColorContentProvider extends TableContentProvider {

    public static final String AUTHORITY = AuthorityNames.COLOR_CONTENT_AUTHORITY;

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/color");

    public ColorContentProvider() {
        // The two-argument form gives the row shape CONTENT_URI/<number>, looked up by _id.
        super(CONTENT_URI, "index_colors");
    }

    @Override
    public SQLiteOpenHelper createOpenHelper(Context context) {
        return new ColorsDbHelper(context);
    }
}
