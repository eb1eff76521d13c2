/*
 * Fragment with four tile rows, for sort order, product type, sets and status, that read and write
 * one SelectionQuery. Each tile click writes the row's checked tiles into filter, and
 * refreshChecked copies the filter back into the rows when the page becomes visible or setFilter
 * swaps the query. The three multi-select rows share one reset rule around tile 510 (allTile). The
 * type row comes from the models database, the sets row from the connected CoreService's box, and
 * the sets row is hidden when no sets were found. The back button calls the ResetListener only in
 * TalkbackPlus mode.
 */
package com.pelnevik.app.library.connection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.TalkbackPlusHelper;
import com.pelnevik.app.library.bluetooth.TargetsObserver;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.ModelsDbHelper;
import com.pelnevik.app.library.target.LightCommand;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LightsFilterFragment extends Fragment {
    @SuppressWarnings("unused")
    public static final String TAG = "LightsFilterFragment";
    public static final boolean DEBUG = Config.DEBUG;

    // Notified when the back button is pressed
    private LightsAsteraBoxFragment.ResetListener listener = null;


    protected static LightsFilterFragment newInstance() {
        LightsFilterFragment lightsFilterFragment = new LightsFilterFragment();
        return lightsFilterFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the private Fragment field mChildFragmentManager by reflection
        try {
            // Clears the support Fragment's private mChildFragmentManager by reflection after
            // detach; if the field is missing or cannot be set, the exception is swallowed and
            // detach goes on as usual.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // Ignored
        } catch (IllegalAccessException e) {
            // Ignored
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.node_page_filter, container, false);
    }

    // Little helper to convert a List<Integer> to a primitive int-array
    int[] toIntArray(List<Integer> integers) {
        // An empty list gives an empty array, and a null element throws NullPointerException when
        // it is unboxed.
        int[] ints = new int[integers.size()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = integers.get(i);
        }
        return ints;
    }

    View backButton;
    private SortHorizontalView sortView;
    private SortHorizontalView typeView;
    private SortHorizontalView setsView;
    private SortHorizontalView otherView;
    /**
     * The query that every row edits; setFilter replaces this object.
     */
    SelectionQuery filter = new SelectionQuery();

    int selectedCount = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Button: Back
        backButton = getView().findViewById(R.id.node_list_back_button);
        backButton.setOnClickListener(backClickListener);

        // Sort Order
        sortView = (SortHorizontalView) getView().findViewById(R.id.sort_scroll_view);
        sortView.setDataset(SortTile.TileItem.fromResIds(new int[]{
                260,
                259,
                265,
                257,
                264,
                263,
                261,
                262,
                258
        }));
        // The single-choice sort row opens with the filter's current sort mode checked, and each
        // click replaces that mode.
        sortView.setTileChecked(filter.getSortMode(), true);
        sortView.setListener(new SortHorizontalView.TileClickListener() {

            @Override
            public void onTileClicked(SortTile.TileItem item) {
                filter.setSortMode(item);
            }
        });

        // Type Icons
        final ArrayList<SortTile.TileItem> defaultChecked = new ArrayList<SortTile.TileItem>();
        final SortTile.TileItem allTile = new SortTile.TileItem(510);
        defaultChecked.add(allTile);
        typeView = (SortHorizontalView) getView().findViewById(R.id.type_scroll_view);
        ArrayList<SortTile.TileItem> types = new ArrayList<SortTile.TileItem>();
        types.add(new SortTile.TileItem(510));
        ModelsDbHelper dbHelper = new ModelsDbHelper(getActivity());
        List<LightCommand> models = dbHelper.getModels();
        for (LightCommand m : models) {
            // Only models flagged talkback get a tile, with id modelId + 511, so modelId 3 gives
            // tile 514.
            if (m.talkback)
                types.add(new SortTile.TileItem(m.modelId + 511));
        }
        SortTile.TileItem[] items = types.toArray(new SortTile.TileItem[types.size()]);
        typeView.setDataset(items);
        typeView.setMultiChecked(true);
        // The row starts with only allTile checked, not the filter's product tiles; refreshChecked
        // applies those when the page becomes visible.
        typeView.setCheckedValues(defaultChecked);
        typeView.setListener(new SortHorizontalView.TileClickListener() {

            @Override
            public void onTileClicked(SortTile.TileItem item) {
                // Clicking tile 510, or unchecking the last tile, resets the row to allTile alone;
                // any other click unchecks allTile, so allTile and specific types are never
                // checked together.
                if (item.labelResId == 510 || typeView.getCheckedValues().size() == 0) {
                    typeView.setCheckedValues(defaultChecked);
                } else {
                    typeView.setTileChecked(allTile, false);
                }
                // The filter gets the row's checked tiles after that reset rule has been applied.
                filter.setProductTiles(typeView.getCheckedValues());
            }
        });

        // Set Icons
        setsView = (SortHorizontalView) getView().findViewById(R.id.sets_scroll_view);
        // refreshSets fills the row and sets its visibility before the checked values are applied.
        refreshSets();
        // filter is set when the field is declared, so this branch is taken unless setFilter was
        // given null.
        if (filter != null)
            setsView.setCheckedValues(filter.getSetTiles());
        else
            setsView.setCheckedValues(defaultChecked);
        setsView.setMultiChecked(true);
        setsView.setListener(new SortHorizontalView.TileClickListener() {
            @Override
            public void onTileClicked(SortTile.TileItem item) {
                if (item.labelResId == 510 || setsView.getCheckedValues().size() == 0) {
                    setsView.setCheckedValues(defaultChecked);
                } else {
                    setsView.setTileChecked(allTile, false);
                }
                filter.setSetTiles(setsView.getCheckedValues());
            }
        });


        // Status Icons
        otherView = (SortHorizontalView) getView().findViewById(R.id.other_scroll_view);
        // The status row has five fixed tiles and uses the same allTile reset rule as the type and
        // sets rows.
        otherView.setDataset(SortTile.TileItem.fromResIds(new int[] {
                510,
                359,
                358,
                357,
                360
        }));
        otherView.setCheckedValues(defaultChecked);
        otherView.setMultiChecked(true);
        otherView.setListener(new SortHorizontalView.TileClickListener() {
            @Override
            public void onTileClicked(SortTile.TileItem item) {
                if (item.labelResId == 510 || otherView.getCheckedValues().size() == 0) {
                    otherView.setCheckedValues(defaultChecked);
                } else {
                    otherView.setTileChecked(allTile, false);
                }
                filter.setFilterTiles(otherView.getCheckedValues());
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible, the rows are re-synced with the filter and the sets
        // row is rebuilt from the current box.
        if (isVisibleToUser) {
            refreshChecked();
            refreshSets();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setListener(LightsAsteraBoxFragment.ResetListener listener) {
        this.listener = listener;
    }

    final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reacts only to the back button's id, and only when TalkbackPlus is active and a
            // listener is set.
            if (v.getId() == R.id.node_list_back_button)
                if (TalkbackPlusHelper.isTalkbackPlus() && listener != null) {
                    listener.onReset();
                }
        }
    };

    public SelectionQuery getFilter() {
        return filter;
    }

    private void refreshChecked() {
        // Null checks are needed because setFilter or a visibility change can happen before
        // onActivityCreated has found the views.
        if (sortView != null) sortView.setTileChecked(filter.getSortMode(), true);
        if (typeView != null) typeView.setCheckedValues(filter.getProductTiles());
        if (setsView != null) setsView.setCheckedValues(filter.getSetTiles());
        if (otherView != null) otherView.setCheckedValues(filter.getFilterTiles());

    }

    private void refreshSets() {
        // Does nothing before onActivityCreated has found the sets row.
        if (setsView == null)
            return;
        ArrayList<SortTile.TileItem> sets = new ArrayList<SortTile.TileItem>();
        sets.add(new SortTile.TileItem(510));
        // The row always starts with two fixed tiles, 510 and 455, followed by one tile per set.
        sets.add(new SortTile.TileItem(455));
        // Update sets icons if online...
        CoreService coreService = MyApplication.instance.getCoreService();
        if (coreService != null) {
            TargetsObserver box = coreService.getBox();
            if (box != null) {
                for (LightCommand t1 : box.getTypeOneTargets()) {
                    // Each type-one target becomes a tile whose id is its setNumber, whose label
                    // is its display name and whose index is its setSize.
                    SortTile.TileItem tile = new SortTile.TileItem(t1.setNumber);
                    tile.label = t1.getDisplayName();
                    tile.index = t1.setSize;
                    sets.add(tile);
                }
            }
        }
        SortTile.TileItem[] items = sets.toArray(new SortTile.TileItem[sets.size()]);
        setsView.setDataset(items);
        // Don't show sets row, unless there are more than the two fixed tiles
        if (items.length < 3) {
            // Visibility is changed only when it differs from the current value.
            if (setsView.getVisibility() != View.GONE)
                setsView.setVisibility(View.GONE);
        } else {
            if (setsView.getVisibility() != View.VISIBLE)
                setsView.setVisibility(View.VISIBLE);
        }
    }

    public void setFilter(SelectionQuery filter) {
        // Rows then write their later clicks into the new query, and refreshChecked shows its
        // values at once.
        this.filter = filter;
        refreshChecked();
    }
}
