/*
 * Shows one pager page as a TileGridView and forwards its tile events, tagged with this page's
 * index, to the callback. onCreate reads the page index and grid size from the arguments that
 * CursorPagerAdapter.createFragment puts in, and onActivityCreated then finds the grid view, sizes
 * it and installs three listeners. The touch listener turns the grid's down, move, exit and up
 * reports into onItemChanged calls with codes 1 to 4, and holds moves back until a 100 ms hold has
 * fired. selectTile, hoverTile and dragTile pass pager-level requests on to the grid and do
 * nothing before onActivityCreated.
 */
package com.pelnevik.app.library.tilepager;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelnevik.app.library.ActionBarFragment;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.config.Config;

/**
 * Tile Page Fragment
 */
public class TilePageFragment extends ActionBarFragment {

    /**
     * log tag.
     */
    public static final String TAG = "TilePageFragment";

    /**
     * enable debugging.
     */
    public static final boolean DEBUG = Config.DEBUG;

    /**
     * the tile grid.
     */
    protected TileGridView gridView;

    /**
     * index of this page in the pager.
     */
    protected int page = 0;
    /**
     * Columns and rows of the grid, overwritten in onCreate from the gridX and gridY arguments;
     * CursorPagerAdapter supplies 3 and 4.
     */
    protected int column = 1;
    protected int row = 1;

    /** handle selection events */
    private final AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {

            if (DEBUG) {
                Log.d(TAG, page + " onItemSelected");
            }
            // The callback is set from outside, as ProgramLauncherPage does in onAttach, so it may
            // still be null, and the event is then dropped.
            if (callback != null) {
                callback.onItemSelected(page, view, position, id);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (DEBUG) {
                Log.d(TAG, page + " onNothingSelected");
            }

        }
    };

    /**
     * handle long clicks on tiles
     */
    private final AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            if (callback != null) {
                callback.onItemLongClick(page, view, position, id);
            }
            return false;
        }
    };

    /**
     * listener for handling touchs.
     */
    private final TileGridView.OnItemTouchListener touchListener = new TileGridView.OnItemTouchListener() {

        // Details of the last touch down, kept so that holdTask, which runs later, reports the
        // same tile.
        View tileView;
        int tilePosition;
        long tileId;
        Handler handler = new Handler();
        // True from touch down until holdTask runs; while it is true, moves are not reported.
        boolean pending = false;
        /* runnable for doing hold events */
        Runnable holdTask = new Runnable() {

            @Override
            public void run() {
                /* we've fired the hold event, no need to do it again. */
                pending = false;

                /* fire hold event. */
                if (callback != null) {
                    // Code 1 is sent only when the finger stayed down for 100 ms without an up or
                    // exit removing this task.
                    callback.onItemChanged(page, tileView, tilePosition, tileId,
                        1, 0f);
                }

            }
        };

        @Override
        public void onItemTouchDown(View view, int position, long id) {
            this.tileView = view;
            this.tilePosition = position;
            this.tileId = id;
            pending = true;
            // An up or exit before the delay ends removes the task, so a short tap never reports
            // code 1.
            handler.postDelayed(holdTask, 100);
        }

        @Override
        public void onItemTouchUp(View view, int position, long id) {
            handler.removeCallbacks(holdTask);

            if (callback != null) {
                callback.onItemChanged(page, view, position, id,
                    2, 0f);
            }

        }

        @Override
        public void onItemTouchExit(View view, int position, long id) {
            handler.removeCallbacks(holdTask);
            if (callback != null) {
                // TileGridView calls this on every move outside the bounds the tile had at touch
                // down, so code 3 can repeat during one touch.
                callback.onItemChanged(page, view, position, id,
                    3, 0f);
            }

        }

        @Override
        public void onItemTouchMove(View view, int position, long id,
                float distance) {

            // The distance is the straight-line travel since touch down divided by the tile width,
            // so 60 px across a 120 px tile gives 0.5; code 4 is sent only after the hold has
            // fired.
            if (callback != null && !pending) {
                callback.onItemChanged(page, view, position, id,
                    4, distance);
            }

        }

    };

    /* reads the page index and grid size from the arguments */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three keys must be in the arguments; a missing key reads as 0.
        this.page = getArguments().getInt("page");
        this.column = getArguments().getInt("gridX");
        this.row = getArguments().getInt("gridY");
        if (DEBUG) {
            Log.d(TAG, page + " onCreate");
        }

    }
    
    /* inflates the page layout */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tile_page,
            container, false);

        if (DEBUG) {
            Log.i(TAG, page + " onCreateView");
        }
        return view;
    }

    /* sets up the tile grid once the activity is created */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (DEBUG) {
            Log.i(TAG, page + "onActivityCreated");
        }
        gridView = (TileGridView) getView().findViewById(
            R.id.gridview);
        gridView.pageIndex = page;
        // This marks the grid for a new measure, so the tile size follows the column and row read
        // in onCreate.
        gridView.setGridSize(column, row);

        /* listen for tile events. */
        gridView.setOnItemSelectedListener(selectionListener);
        gridView.setOnItemLongClickListener(longClickListener);
        gridView.setOnItemTouchListener(touchListener);

    }
    
    public void selectTile(int position) {
        /* nothing to do while there is no grid view */
        if (gridView != null) {
            gridView.setSelection(position);
        }
    }

    public void hoverTile(int position) {
        /* nothing to do while there is no grid view */
        if (gridView != null) {
            // The grid places tiles from this position on one cell later, leaving a hole for the
            // dragged tile.
            gridView.setDragHover(position);
        }
    }

    public void dragTile(int position) {
        /* nothing to do while there is no grid view */
        if (gridView != null) {
            // Passing -1 clears the dragged tile only on the grid's next layout pass, so the tile
            // stays hidden until then.
            gridView.setDraggedTilePosition(position);
        }
    }

}
