/*
 * Serves files through a read-only content provider that subclasses build on. query answers with a
 * single-row cursor describing the file, getType guesses a MIME type from the URI, and insert,
 * update and delete all throw. Subclasses can override getDisplayName and getFileSize to change
 * what query reports, and can use copyStream to write an input stream into a file.
 */
package com.pelnevik.app.library;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

abstract class AbstractFileProvider extends ContentProvider {

    /**
     * Columns returned when a caller passes a null projection, so a query without one still yields
     * the name and size.
     */
    private static final String[] DEFAULT_PROJECTION = new String[]{
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
    };

    /**
     * Copies in 1024-byte chunks until read reports end of stream with -1, then closes both
     * streams, including the caller's input stream, so that stream can't be used afterwards.
     */
    protected static void copyStream(InputStream inputStream, File targetFile) throws IOException {
        FileOutputStream outputStream = new FileOutputStream(targetFile);
        byte[] data = new byte[1024];
        int count;
        while ((count = inputStream.read(data)) >= 0) {
            outputStream.write(data, 0, count);
        }
        inputStream.close();
        outputStream.close();
    }

    @Override
    public Cursor query(
            final Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        // The selection, its arguments and the sort order are ignored.
        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }
        // The cursor always holds exactly one row whose cells follow the projection order; with
        // the default getFileSize, a projection of {SIZE, "x"} gives the row {-1, null}.
        final MatrixCursor cursor = new MatrixCursor(projection, 1);
        final MatrixCursor.RowBuilder builder = cursor.newRow();
        for (final String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                builder.add(getDisplayName(uri));
            } else if (OpenableColumns.SIZE.equals(column)) {
                builder.add(getFileSize(uri));
            } else {
                builder.add(null);
            }
        }
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        // Works only from the extension at the end of the whole URI string and returns null when
        // no type is known for that name.
        return URLConnection.guessContentTypeFromName(uri.toString());
    }

    protected String getDisplayName(final Uri uri) {
        // Returns null when the URI has no path segments, and query then puts null in the
        // display-name cell.
        return uri.getLastPathSegment();
    }

    protected long getFileSize(@SuppressWarnings("unused") final Uri uri) {
        // Using -1 means that we don't know the file size in Android.
        return -1L;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Writing is not supported, so this throws instead of returning a result.
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public int update(
            final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }
}
