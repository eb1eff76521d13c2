package com.pelnevik.app.library.database;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.config.Config;

import java.util.ArrayList;

/**
 * Asynchronous handler for communication with the lights content provider.
 */
public class LightsQueryHandler extends AsyncQueryHandler {

    /**
     * Log tag taken from the class name.
     */
    public static final String TAG = LightsQueryHandler.class.getSimpleName();
    public static final boolean DEBUG = Config.DEBUG;

    /**
     * Tokens passed with each async operation so completion callbacks can tell them apart.
     */
    public static final int TOKEN_DELETE = 1;
    public static final int TOKEN_MODIFY = 2;
    public static final int TOKEN_MODIFY_WHERE = 3;

    public Uri uri = null; // the uri pointing to the table we are modifying
    public String authority = null;

    /**
     * @param cr used to look up the content provider and handler method used in this operation
     * @param uri to use as default for each CRUD operation
     * @param authority used when applying batches of operations
     */
    public LightsQueryHandler(ContentResolver cr, Uri uri, String authority) {
        super(cr);
        this.uri = uri;
        this.authority = authority;
    }

    /**
     * Asynchronously delete a node by its UUID
     *
     * @param uuid
     */
    public void deleteNode(long uuid) {
        startDelete(TOKEN_DELETE, null, getNodeUri(uuid), null, null);
    }

    public void deleteAll() {
        // The delete goes to the base uri with a trailing slash, as opposed to the per-node form
        // from getNodeUri.
        startDelete(TOKEN_DELETE, null, Uri.parse(uri + "/"), null, null);
    }

    /**
     * @param uuid
     * @return the uri of the given node below the default uri
     */
    public Uri getNodeUri(long uuid) {
        // Node uris are <uri>/uuid/<uuid>, for example .../uuid/42, the form LightsDbHelper uses.
        return Uri.parse(uri + "/uuid/" + uuid);
    }

    /**
     * Asynchronously perform a batch of operations
     *
     * @param operations
     */
    public void applyBatch(ArrayList<ContentProviderOperation> operations) {

        // Runs the batch on an AsyncTask rather than the handler's worker thread; the caller gets
        // no result.
        ApplyBatchTask task = new ApplyBatchTask();
        task.operations = operations;
        task.authority = authority;
        task.execute();
    }


    private static class ApplyBatchTask extends AsyncTask<Void, Void, Void> {

        public ArrayList<ContentProviderOperation> operations = null;
        String authority = "";

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(Void... params) {
            // With no application instance the batch is dropped; any exception from applyBatch is
            // caught and discarded.
            if (MyApplication.instance != null) {
                try {
                    MyApplication.instance.getContentResolver().applyBatch(authority, operations);
                } catch (Exception e) {
                }
            }
            return null;
        }
    }
}
