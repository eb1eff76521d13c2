package com.pelnevik.app.library.tilepager;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.pelnevik.app.library.ActionBarFragment;
import com.pelnevik.app.library.config.Config;

/**
 * Pager adapter that creates one fragment of the given class per page; the page count comes from
 * the cursor.
 */
public class CursorPagerAdapter<F extends ActionBarFragment> extends FragmentStatePagerAdapter {

    /** debug log tag */
    public static final String TAG = "BaseFragmentPagerAdapter";

    /** print lifecycle messages */
    public static final boolean DEBUG = Config.DEBUG;

    /** app context */
    private Context context;

    /** number of pages */
    private int pageCount = 0;

    /** actual cursor */
    private Cursor cursor;

    /** 
     * fragment implementation used to generate the page content.
     */
    private final Class<F> fragmentClass;

    public CursorPagerAdapter(Context context, FragmentManager fragmentManager,
            Class<F> fragmentClass, Cursor cursor) {
        super(fragmentManager);
        this.fragmentClass = fragmentClass;
        this.cursor = cursor;
        this.context = context;
    }

    /* returns the fragment for the given page */
    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    private Context getContext() {
        return context;
    }

    class GridPosition {
        public int column;
        public int row;
    }

    public GridPosition getGridPosition(int pageIndex) {
        GridPosition grid = new GridPosition();
        // Every page gets a 3 by 4 grid whatever the page index.
        grid.column = 3;
        grid.row = 4;
        return grid;
    }

    /**
    * Create new fragment via introspection.
    * @param page page number
    * @return fragment object
    */
    public F createFragment(int page) {
        if (cursor == null) {
            Log.e(TAG, "oops, cursor is null!");
            // Returning null here hands the pager a null fragment; this happens until a cursor is
            // given at construction or swapped in.
            return null;
        }
        F f;
        try {
            // The fragment class needs a public no-argument constructor.
            f = fragmentClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        /* put the index into the arguments, it must always contain the index. */
        Bundle args = new Bundle();
        args.putInt("page", page);
        GridPosition position = getGridPosition(page);
        args.putInt("gridX", position.column);
        args.putInt("gridY", position.row);
        f.setArguments(args);
        if (DEBUG) {
            Log.i(TAG, "Created fragment at position " + page);
        }
        return f;
    }

    /* returns the number of pages */
    @Override
    public int getCount() {
        return this.pageCount;
    }

    /**
     * Called when a page is removed; does nothing here.
     * @param index  the index of the page being removed.  
     */
    public void onPageRemoved(int index) {
    }

    /**
     * Swap a new cursor into the adapter.
     * @param cursor the new cursor
     */
    public void swapCursor(Cursor cursor) {
        /* if we're doing a not necessary swap early out */
        if (this.cursor == cursor) {
            return;
        }

        /* If we have no cursor to swap to, assume no content. */
        if (cursor == null) {
            // A null cursor leaves the old cursor in place but reports one page, so one empty page
            // is shown.
            this.pageCount = 1;

        } else {
            this.cursor = cursor;

            // Column 0 of the first row holds a packed position; the page count is its page plus
            // one, so the cursor must be ordered with the highest position first. An empty cursor
            // shows one empty page, as with no cursor.
            if (this.cursor.moveToFirst()) {
                this.pageCount = Tile.getPage(this.cursor.getInt(0)) + 1;
            } else {
                this.pageCount = 1;
            }
        }
        if (DEBUG) {
            Log.i(TAG, "Dataset changed: " + this.pageCount);
        }
        // Notifies the pager that the page count changed.
        notifyDataSetChanged();
    }

    /**
     * @return the cursor being used by the adapter
     */
    public Cursor getCursor() {
        return cursor;
    }

}
