/*
 * Builds TileQueryHandler instances on the application context's content resolver, which
 * subclasses use for asynchronous writes to a given content URI and authority.
 */
package com.pelnevik.app.library.database;

import android.content.Context;
import android.net.Uri;

import com.pelnevik.app.library.config.Config;

public class TileDbHelper extends PelneVikDatabaseHelper
{
    public final static String TAG = "TileDbHelper";
    public static final boolean DEBUG = Config.DEBUG;

    public TileDbHelper(final Context context)
    {
        super(context);
    }

    /*
     * Creates a query handler for async write operations, or null without a context
     */
    public TileQueryHandler createHandler(Uri uri, String authority, String position)
    {
        // Returns null while appContext is unset, so a handler stored from this call must be
        // null-checked before use.
        return appContext == null ? null :
            new TileQueryHandler(
                    appContext.getContentResolver(),
                    uri,
                    authority,
                    position);
    }
}
