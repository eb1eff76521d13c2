/*
 * Inserts programs as "last program" rows through the content resolver. insertProgram turns a
 * Program into ContentValues with ProgramsDatabase.toContentValues, inserts them at
 * LastProgramContentProvider's URI and returns the new row id. The constructor fills a static
 * AsyncQueryHandler that every instance shares.
 */
package com.pelnevik.app.library.database;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.programs.Program;

public class LastProgramsDbHelper extends TileDbHelper {
    public static final String TAG = "LastProgramsDbHelper";

    public static final boolean DEBUG = Config.DEBUG;

    public static final String[] COLUMNS = ProgramsDatabase.PROJECTION;

    static AsyncQueryHandler queryHandler = null;

    static Uri contentUri = ProgramContentProvider.CONTENT_URI;

    public LastProgramsDbHelper(Context context) {
        super(context);
        // Only the first instance creates the handler, so it keeps the content resolver of the
        // context that was passed first.
        if (queryHandler == null) {
            queryHandler = new AsyncQueryHandler(context.getContentResolver()) {

            };
        }
    }

    public static long insertProgram(Program program) {
        ContentValues values = ProgramsDatabase.toContentValues(program);

        Uri result = appContext.getContentResolver().insert(LastProgramContentProvider.CONTENT_URI, values);

        // parseId reads the last path segment as a long, so a returned ".../12" gives 12.
        return ContentUris.parseId(result);
    }

}
