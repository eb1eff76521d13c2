/*
 * Binds the shared table-provider logic to the programs table, opening it through
 * ProgramsDatabase; URI matching, queries and writes are left to the base class.
 */
package com.pelnevik.app.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.pelnevik.contentprovider.AuthorityNames;

/**
 * Content provider over the "programs" table.
 */
public class ProgramContentProvider extends TableContentProvider {

    public static final String AUTHORITY = AuthorityNames.PROGRAM_CONTENT_AUTHORITY;

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/program");

    public ProgramContentProvider() {
        // A row is CONTENT_URI followed by a numeric _id, for example .../program/7.
        super(CONTENT_URI, "programs");
    }

    @Override
    public SQLiteOpenHelper createOpenHelper(Context context) {
        return new ProgramsDatabase(context);
    }
}
