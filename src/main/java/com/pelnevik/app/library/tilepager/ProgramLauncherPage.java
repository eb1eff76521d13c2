package com.pelnevik.app.library.tilepager;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.ProgramContentProvider;
import com.pelnevik.app.library.database.ProgramsDatabase;
import com.pelnevik.app.library.programs.Program;
import com.pelnevik.app.library.programs.ProgramTile;

public class ProgramLauncherPage extends TilePageFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /** log tag */
    public static final String TAG = "ProgramLauncherPage";

    /** offset of id to indicate we are requesting cursor for content */
    public static final int LOADER_ID_OFFSET = 100;

    /** control debugging for this module */
    public static final boolean DEBUG = Config.DEBUG;

    /** cursor adapter for programs */
    private ProgramCursorAdapter cursorAdapter = null;

    /* sets up the adapter and the loader once the activity is created */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (DEBUG) {
            Log.i(TAG, page + "onActivityCreated");
        }

        /* construct cursor adapter to populate the screen
           when the loader finally gets a batch of results. */
        cursorAdapter = new ProgramCursorAdapter(getActivity(), null, true);

        /* kick off the cursor loader for this page. */
        LoaderManager lm = getActivity().getSupportLoaderManager();
        // The offset keeps each page's loader id distinct from other loaders in the same manager:
        // page 2 uses id 102.
        int loaderId = LOADER_ID_OFFSET + this.page;
        Loader loader = lm.getLoader(loaderId);
        /* restart an existing active loader, otherwise init one. */
        if (loader == null || !loader.isReset()) {
            // With no active loader the callbacks are attached and loading starts; an active one
            // is restarted so it queries again with this fragment as callback.
            lm.initLoader(loaderId, null, this);
            if (DEBUG) {
                Log.d(TAG, page + " initLoader");
            }
        } else {
            lm.restartLoader(loaderId, null, this);
            if (DEBUG) {
                Log.d(TAG, page + " restartLoader");
            }
        }

        // The adapter starts with no cursor, so the grid is empty until the loader finishes.
        gridView.setAdapter(cursorAdapter);
    }

    /* takes the tile callback from the parent pager fragment */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The tile callback comes from the parent fragment only when that parent is a
        // TilePagerFragment; otherwise no events are forwarded.
        if (getParentFragment() != null
                && getParentFragment() instanceof TilePagerFragment) {
            setCallback(((TilePagerFragment) getParentFragment()).tileListener);
        }

    }

    /* creates the loader for the programs of this page */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        if (loaderId == LOADER_ID_OFFSET + page) {
            int pageMin = Tile.packPosition(page, 0);
            // Everything from this page's first packed position up to just before the next page's
            // is selected, so the query covers exactly one page.
            int pageMax = Tile.packPosition(page + 1, 0) - 1; /* -1 to make it inclusive. */

            if (DEBUG) {
                Log.w(TAG, "Loader started for page " + page + " min "
                        + pageMin + " max " + pageMax);
            }

            return new android.support.v4.content.CursorLoader(getActivity(),
                ProgramContentProvider.CONTENT_URI, ProgramsDatabase.PROJECTION,
                "position BETWEEN ? AND ?",
                new String[] { "" + pageMin, "" + pageMax },
                "position ASC");

        }

        return null;
    }

    /* hands the loaded cursor to the adapter */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Results for another page's loader id are ignored.
        if (loader.getId() == LOADER_ID_OFFSET + page) {

            if (DEBUG) {
                Log.w(TAG, "Loader finished for page " + page + " id "
                        + loader.getId());
            }

            if (cursorAdapter != null && cursor != null) {
                // A null cursor is not swapped in here; only a reset clears the adapter.
                cursorAdapter.swapCursor(cursor);

                if (DEBUG) {
                    Log.d(TAG, "page " + page + " found " + cursor.getCount());
                }
            }
        }
    }

    /* clears the adapter's cursor when the loader is reset */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_ID_OFFSET + page) {

            if (DEBUG) {
                Log.w(TAG, "Loader reset for page " + page + " id "
                        + loader.getId());
            }
            if (cursorAdapter != null) {
                cursorAdapter.swapCursor(null);
            }

        }
    }

    /**
     * Load program objects from the cursor into the views.
     */
    public class ProgramCursorAdapter extends android.support.v4.widget.CursorAdapter {

        public ProgramCursorAdapter(Context context, Cursor c,
                boolean autoRequery) {
            super(context, c, autoRequery);
        }

        /* binds the program at the cursor to an existing tile */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ProgramTile tile = (ProgramTile) view;
            // The existing Program on the tile is handed in so it can be reused for the new row.
            tile.setProgram(ProgramsDatabase.readProgram(cursor,
                tile.getProgram()));
        }

        /* creates a new tile for the program at the cursor */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            Program program = ProgramsDatabase.readProgram(cursor);
            ProgramTile tile = new ProgramTile(context);
            tile.setProgram(program);
            // Needed so the grid's click and long-click listeners fire for this tile.
            tile.setClickable(true);
            return tile;
        }
    }
}
