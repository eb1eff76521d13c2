package com.pelnevik.app.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.pelnevik.contentprovider.AuthorityNames;

/**
 * Content provider over the "last_programs" table.
 */
public class LastProgramContentProvider extends TableContentProvider {

    public static final String AUTHORITY = AuthorityNames.LAST_PROGRAM_CONTENT_AUTHORITY;

    /**
     * This is the table URI; one entry is CONTENT_URI/<_id>.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/last_program");

    public LastProgramContentProvider() {
        // The table lives in the file PelneVikDatabaseHelper opens.
        super(CONTENT_URI, "last_programs");
    }

    @Override
    public SQLiteOpenHelper createOpenHelper(Context context) {
        // The same database file; LastProgramsDbHelper would make a query handler, which needs a
        // looper, and a provider can be created on a loader's thread
        return new PelneVikDatabaseHelper(context);
    }
}
