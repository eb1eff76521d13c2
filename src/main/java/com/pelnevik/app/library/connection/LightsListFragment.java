/*
 * Shows the light rows from the lights content provider in a touch list view, filtered and ordered
 * by a SelectionQuery, and keeps a set of checked light uuids. Three cursor loaders feed it: one
 * fills the cursor adapter, one counts lights whose info and name have been received for the
 * header row, and one turns a requested position into a uuid. Loaders start when the fragment
 * becomes visible or the filter changes, and are destroyed when it is hidden. Adapter refreshes
 * are held back while the list is being touched and run when the touch stops. Row callbacks update
 * the selection, toggle identify or queue commands on the core service, and results go to a
 * LightsListListener.
 */
package com.pelnevik.app.library.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.ConnectionStatus;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.IdSelectionSender;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.LightsContentProvider;
import com.pelnevik.app.library.database.LightsDbHelper;
import com.pelnevik.app.library.target.LightCommand;
import com.pelnevik.widget.TouchListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class LightsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public final static String TAG = "LightsListFragment";
    public final static int LOADER_LIGHTS = 5000;
    public final static int LOADER_COUNT = 5003;
    public final static int LOADER_SELECTED = 5005;

    public final static boolean DEBUG = Config.DEBUG;

    private LightsListListener listener = null;

    /**
     * Layout variant read in onActivityCreated and by the adapter. Mode 1 adds an add-button
     * footer, hides the header and filter rows and ignores long clicks. Modes 1 and 2 hide the
     * header row and put rows into set editor mode. Other values show the header.
     */
    private int mode = 0;

    LightsListItemView asteraboxRow = null;
    ImageButton filterClearButton;
    LightNode asteraboxInfo;
    TouchListView listView;

    ViewGroup filterRow;
    private SortHorizontalView filterScrollView;
    /**
     * True between startLoaders and pauseLoaders; onLoaderReset reads it to decide whether to keep
     * the adapter's cursor.
     */
    private boolean loaderStarted = false;
    /**
     * Set when the adapter skipped a refresh because the list was being touched; the touch-stopped
     * listener then performs the refresh and clears it.
     */
    private boolean pendingRefresh = false;

    LightsCursorAdapter adapter = null;

    /**
     * onCreateLoader reads this each time a loader is created, so a new filter takes effect only
     * after startLoaders restarts the loaders.
     */
    SelectionQuery filter = new SelectionQuery();
    /**
     * Checked light uuids. Only true values are ever stored, because unchecking removes the key,
     * so size() is the selection count.
     */
    LongSparseArray<Boolean> selectedIds = new LongSparseArray<>();
    /**
     * Row count from LOADER_COUNT, -1 until that loader first delivers.
     */
    int lightsCount = -1;

    /**
     * Position to turn into a uuid through LOADER_SELECTED, or -1 when no request is pending.
     */
    int pendingSelectPosition = -1;

    protected static LightsListFragment newInstance() {
        LightsListFragment fragment = new LightsListFragment();
        return fragment;
    }

    // clears the support library's private field mChildFragmentManager via reflection
    @Override
    public void onDetach() {
        super.onDetach();

        // Both reflection failures are swallowed, so detaching completes even when the field is
        // missing or access is denied.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.node_page_list, container, false);
    }

    private void startLoaders() {
        // Loaders need the fragment to be attached with its list view, which a fragment restored
        // on re-creation is not yet; calls before that are dropped without setting loaderStarted.
        if (!isAdded() || listView == null) return;
        // Set even when the touch check below skips the restart; in that case the list keeps its
        // current cursor until the next startLoaders call.
        loaderStarted = true;
        if (!listView.isTouching()) {  // don't disturb touch interface by refreshing
            getLoaderManager().restartLoader(LOADER_LIGHTS, null, this);
            getLoaderManager().restartLoader(LOADER_COUNT, null, this);
        }

        if (DEBUG) Log.d(TAG, "Starting loader");
    }
    private void pauseLoaders() {
        stopLoaders(true);
    }

    /**
     * Destroying LOADER_LIGHTS triggers onLoaderReset. Clearing loaderStarted first makes that
     * reset release the adapter's cursor, while passing false keeps the rows on screen.
     */
    private void stopLoaders(boolean clearLoaderStarted) {
        if (!isAdded()) return;

        if (clearLoaderStarted) loaderStarted = false;
        getLoaderManager().destroyLoader(LOADER_COUNT);
        getLoaderManager().destroyLoader(LOADER_LIGHTS);
        getLoaderManager().destroyLoader(LOADER_SELECTED);

        if (DEBUG) Log.w(TAG, "Stopping loader");
    }

    @SuppressLint("InflateParams")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts without a cursor; rows appear when LOADER_LIGHTS delivers in
        // onLoadFinished.
        adapter = new LightsCursorAdapter(getActivity(), null, true);

        listView = (TouchListView)getView().findViewById(R.id.node_list_view);

        if (mode == 1) {
            // footer row with an add button
            View buttonItem = getActivity().
                    getLayoutInflater().inflate(R.layout.list_item_lights_add, null);
            buttonItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onAddClicked();
                }
            });
            // The footer is added before setAdapter, which older ListView versions require.
            listView.addFooterView(buttonItem);
        }
        listView.setAdapter(adapter);

        // set listener to update when touching stopped
        listView.setOnTouchStoppedListener(new TouchListView.TouchStoppedListener() {
            @Override
            public void onTouchStopped() {
                if (pendingRefresh) {
                    adapter.notifyDataSetChanged();
                }
                pendingRefresh = false;
            }

            @Override
            public void onTouchStarted() {
            }
        });

        //-- HEADER ROW ----------------------------------------------------------
        asteraboxRow = (LightsListItemView) getView().findViewById(R.id.node_list_asterabox_row);
        // The header row is bound to a fixed LightNode rather than a cursor row;
        // refreshAsteraboxRow rebinds this same object on resume and on connection changes.
        asteraboxInfo = new LightNode();
        asteraboxInfo.startAddress = 25;
        asteraboxRow.bind(asteraboxInfo, false, -1);
        asteraboxRow.setOnClickListener(rowClickListener);

        if (mode == 1 || mode == 2)
            asteraboxRow.setVisibility(View.GONE);
        else
            asteraboxRow.setVisibility(View.VISIBLE);



        //-- FILTER FEATURES ------------------------------------------------------
        filterRow = (ViewGroup)getView().findViewById(R.id.node_list_filter_row);
        filterClearButton = (ImageButton)getView().findViewById(R.id.node_list_filter_clear_button);
        // Clearing resets the filter's tiles, reapplies the same object so the loaders restart and
        // the row hides, and then clears the selection explicitly.
        filterClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter.resetTiles();
                setFilter(filter);
                clearSelection();
            }
        });

        filterScrollView = (SortHorizontalView)getView().findViewById(R.id.node_list_filter_row_scroll_view);
        // The tiles here only display the active filter: single check, and clicks disabled.
        filterScrollView.setMultiChecked(false);
        filterScrollView.setTileClickEnabled(false);


        // Hidden until setFilter receives a filter that has a selection.
        filterRow.setVisibility(View.GONE);
    }

    public void setFilter(SelectionQuery filter) {
        setFilter(filter, true);
    }

    /**
     * Precondition when updateFilterRow is true: onActivityCreated has run, since filterRow and
     * filterScrollView are assigned there.
     */
    public void setFilter(SelectionQuery filter, boolean updateFilterRow) {
        // A changed filter drops the checked uuids before the new query replaces the rows.
        if (this.filter.differsFrom(filter))
            clearSelection();
        this.filter = filter;

        // Restarting LOADER_LIGHTS and LOADER_COUNT makes onCreateLoader build cursors from the
        // new where and order clauses.
        if ((isAdded())) startLoaders();

        if (updateFilterRow) {

            // In mode 1 the row stays hidden, but its tiles are still refreshed.
            if (this.filter.hasSelection()) {
                if (filterRow.getVisibility() != View.VISIBLE
                        && mode != 1)
                    filterRow.setVisibility(View.VISIBLE);

                // fill filter scroll view with items
                SortTile.TileItem[] items = filter.toTileArray();
                filterScrollView.setDataset(items);
                filterScrollView.setTileClickEnabled(false);
            } else {
                if (filterRow.getVisibility() != View.GONE)
                    filterRow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Visibility drives loading. Becoming visible starts the loaders; becoming hidden destroys
     * them and clears loaderStarted, so the adapter's cursor is released.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (DEBUG) Log.d(TAG, "set user visible hint = " + isVisibleToUser);

        if (isVisibleToUser) {
            startLoaders();
        } else {
            pauseLoaders();
        }
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Filtered rows in the filter's order, with the full projection needed for binding.
        if (id == LOADER_LIGHTS) {
            return new android.support.v4.content.CursorLoader(
                    getActivity(), LightsContentProvider.CONTENT_URI, LightsDbHelper.PROJECTION, filter.buildWhereClause(), null, filter.buildOrderBy());
        }
        else if (id == LOADER_COUNT) {
            // The count ignores the filter and includes only rows whose info and name have both
            // been received.
            return new android.support.v4.content.CursorLoader(getActivity(), LightsContentProvider.CONTENT_URI, new String[] { "_id", "uuid"}, "info_received > 0 AND name_received > 0", null, null);
        }
        else if (id == LOADER_SELECTED) {
            // Uses the same where and order clauses as LOADER_LIGHTS, so cursor positions match
            // list positions, but reads only _id and uuid.
            return new android.support.v4.content.CursorLoader(getActivity(), LightsContentProvider.CONTENT_URI,
                    new String[]{"_id", "uuid"}, filter.buildWhereClause(), null, filter.buildOrderBy());
        }
        return null;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_LIGHTS) {
            if (adapter != null && cursor != null) {
                adapter.swapCursor(cursor);
            }
        }
        if (loader.getId() == LOADER_COUNT) {
            // The header shows this count; lightsCount stays -1 before the first delivery.
            lightsCount = cursor.getCount();
            if (asteraboxRow != null) {
                asteraboxRow.setLightsCount(lightsCount);
            }
        }

        if (loader.getId() == LOADER_SELECTED) {
            // Clamps to the last row. For example, a request for position 7 with 5 rows selects
            // position 4. With no rows the position becomes -1 and nothing is reported.
            if (pendingSelectPosition != -1) {
                if (pendingSelectPosition >= cursor.getCount())
                    pendingSelectPosition = cursor.getCount() - 1;

                if (pendingSelectPosition >= 0) {
                    cursor.moveToPosition(pendingSelectPosition);
                    long uuid = cursor.getLong(cursor.getColumnIndex("uuid"));

                    // Destroyed before the listener call, so later content changes do not deliver
                    // this loader again.
                    getLoaderManager().destroyLoader(LOADER_SELECTED);

                    if (listener != null)
                        listener.onLightSelected(uuid, pendingSelectPosition);

                    pendingSelectPosition = -1;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Only the list adapter holds a loader cursor; the count and select cursors are read only
        // inside onLoadFinished.
        if (loader.getId() == LOADER_LIGHTS) {
            if (adapter != null && !loaderStarted) {  // keep the current cursor while loaders are started
                adapter.swapCursor(null);
            }
        }
    }

    public void setListener(LightsListListener listener) {
        this.listener = listener;
    }

    // CURSOR ADAPTER TO DYNAMICALLY UPDATE DATA MODEL ---------------------------
    public class LightsCursorAdapter extends android.support.v4.widget.CursorAdapter {

        public LightsCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
            super(context, cursor, autoRequery);
        }

        @Override
        public void notifyDataSetChanged() {
            // Refreshes are deferred while the list is touched so rows do not shift under the
            // finger; pendingRefresh lets onTouchStopped run the refresh later.
            if (!listView.isTouching()) {
                super.notifyDataSetChanged();
            }
            else {
                pendingRefresh = true;
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            LightsListItemView row = (LightsListItemView)view;
            // Reads into the row's own LightNode, so a rebind does not allocate a new one.
            LightNode info = LightsDbHelper.readLight(cursor, row.getLightInfo());

            row.setSortAndFilter(filter);
            if (mode == 1 || mode == 2)
                row.setSetEditorMode(mode);
            // Checked state comes from selectedIds, so checked rows survive view recycling.
            row.bind(
                    info, isSelected(info.nodeId), cursor.getPosition());
        }

        // Remember that these views are reused as needed.
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Reads into a new LightNode; later bindView calls reuse the row's node through
            // getLightInfo.
            LightNode info = LightsDbHelper.readLight(cursor, null);

            LightsListItemView row = new LightsListItemView(context);
            if (mode == 1 || mode == 2)
                row.setSetEditorMode(mode);

            row.bind(
                    info, isSelected(info.nodeId), cursor.getPosition());

            row.setSortAndFilter(filter);
            // The item listener is attached only here, because recycled views keep it.
            row.setListener(itemListener);

            return row;
        }
    }

    final LightsListItemView.ItemListener itemListener = new LightsListItemView.ItemListener() {
        @Override
        public void onCheckedChanged(long uuid, boolean selected) {
            setSelected(uuid, selected);
        }

        @Override
        public void onIdentifyToggled(long uuid, boolean selected) {
            // This only records the identify toggle; onIdentifyLongClick later flushes all
            // recorded toggles.
            IdSelectionSender.toggleId(uuid, selected);
        }

        @Override
        public void onItemClick(long uuid, int selectionPosition) {
            if (listener != null)
                listener.onLightClicked(uuid, selectionPosition);
        }

        @Override
        public void onAlarmClick(long uuid, int selectionPosition) {
            // Commands are dropped without notice when the core service is not available.
            CoreService coreService = MyApplication.instance.getCoreService();
            if (coreService != null) {
                CommandMessage command = new CommandMessage();
                // Addresses the single light with this uuid through a LightCommand.
                command.addTarget(new LightCommand(200, uuid));
                command.putParam("s506", "1");
                // Formats 1 as two uppercase hex digits, giving "01".
                command.putParam("s603", String.format(Locale.ENGLISH, "%02X", 1));
                coreService.enqueue(command, true);
            }
        }

        @Override
        public void onPowerOnClick(long uuid, int selectionPosition) {
            CoreService coreService =  MyApplication.instance.getCoreService();
            if (coreService != null) {
                CommandMessage command = new CommandMessage();
                command.addTarget(new LightCommand(200, uuid));
                command.putParam("s705", 43638);
                command.putParam("s603", String.format(Locale.ENGLISH, "%02X", 1));
                coreService.enqueue(command, true);
            }
        }

        @Override
        public void onIdentifyLongClick() {
            // refresh UI of list items
            IdSelectionSender.flushAll(); // flush changes
            LightsDbHelper.notifyChanged();
            listView.cancelTouch();   // also cancel any ongoing swipes
        }

        @Override
        public void onItemLongClick(boolean selectAll) {
            // In mode 1 a long click does not change the selection.
            if (mode == 1) return;
            Cursor cursor = adapter.getCursor();
            if (cursor != null && cursor.getCount() > 0) {
                // Walks every row of the filtered cursor with one reused LightNode, so select-all
                // covers only lights that match the current filter. Each setSelected call still
                // reports onSelectionChanged.
                cursor.moveToFirst();
                LightNode info = new LightNode();
                while (!cursor.isAfterLast()) {
                    info = LightsDbHelper.readLight(cursor, info);
                    setSelected(info.nodeId, selectAll);
                    cursor.moveToNext();
                }
                LightsDbHelper.notifyChanged(); // only do this at the end, not for each light
            }
            listView.cancelTouch();   // also cancel any ongoing swipes
        }

        @Override
        public void onStandbyClick(long uuid, int selectionPosition) {
            CoreService coreService = MyApplication.instance.getCoreService();
            if (coreService != null) {
                CommandMessage command = new CommandMessage();
                command.addTarget(new LightCommand(200, uuid));
                command.putParam("s38", 0);
                command.putParam("s603", String.format(Locale.ENGLISH, "%02X", 1));
                coreService.enqueue(command, true);
            }
        }
    };

    final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.node_list_asterabox_row) {
                if (listener != null)
                    listener.onAsteraboxClicked();
            }
        }
    };

    final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Row clicks reach the listener only while nothing is checked; with a selection active
            // the click is ignored.
            LightsListItemView row = (LightsListItemView)view;
            if (selectedIds.size() == 0) {
                long uuid = row.getUuid();

                if (listener != null)
                    listener.onLightClicked(uuid, i);
            }
        }
    };

    public boolean isSelected(long uuid) {
        return selectedIds.get(uuid) != null;
    }

    public ArrayList<Long> getSelectedIds() {
        ArrayList<Long> list = new ArrayList<>();

        for (int i=0; i<selectedIds.size(); i++) {
            // Values are only ever true, because setSelected removes keys instead of storing
            // false.
            if (selectedIds.valueAt(i)) list.add(selectedIds.keyAt(i));
        }
        return list;
    }

    /**
     * Each call reports onSelectionChanged, including removals of uuids that were not selected.
     */
    public void setSelected(long uuid, boolean selected) {
        if (selected)
            selectedIds.put(uuid, selected);
        else
            selectedIds.remove(uuid);

        if (listener != null) listener.onSelectionChanged();
    }

    public boolean hasMultipleSelected() {
        return selectedIds.size() > 1;
    }
    public int getSelectedCount() {
        return selectedIds.size();
    }

    public boolean hasSelection() {
        return selectedIds.size() > 0;
    }

    public void clearSelection() {
        selectedIds.clear();
        if (this.listener != null) this.listener.onSelectionChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the header on resume so it reflects state that changed while paused.
        refreshAsteraboxRow();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    public void refreshAsteraboxRow() {
        if (asteraboxRow != null && asteraboxInfo != null)
            asteraboxRow.bind(asteraboxInfo, false, -1);
    }

    /**
     * Redraws the rows from the current cursor, e.g. after the identify ids were flushed.
     */
    public void reload() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public void onConnectionChanged(ConnectionStatus status) {
        // Ignored while detached, because the header row belongs to the fragment's view.
        if (!isAdded()) return;
        refreshAsteraboxRow();
    }

    public SelectionQuery getFilter() {
        return filter;
    }

    public int getCount() {
        // Precondition: onActivityCreated has run, since adapter is null before that.
        return adapter.getCount();
    }

    public void requestSelectPosition(int position) {
        // The result arrives later: onLoadFinished for LOADER_SELECTED clamps the position and
        // reports onLightSelected.
        pendingSelectPosition = position;
        getLoaderManager().restartLoader(LOADER_SELECTED, null, this);
    }

    /**
     * Must be called before onActivityCreated, which reads mode to add the footer and hide the
     * header; the adapter also reads it on every bind.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }


    //-- INTERFACE ----------------------------------------------------------------------------------------------------

    public interface LightsListListener {
        void onSelectionChanged(); // selection changed
        void onAsteraboxClicked();
        /**
         * A row click, with the light's uuid and its list position.
         */
        void onLightClicked(long id, int position);
        /**
         * The answer to requestSelectPosition, with the uuid found at the position after clamping.
         */
        void onLightSelected(long id, int position);
        void onAddClicked(); // add button pushed
    }
}
