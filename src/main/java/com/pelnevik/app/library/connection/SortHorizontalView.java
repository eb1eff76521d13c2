/*
 * Shows a horizontal RecyclerView strip of SortTile.TileItem tiles, with a TileAdapter that holds
 * the items and their selection state. The view forwards data, selection and scroll calls to that
 * adapter. Tile clicks come back from the adapter as selection events, which the view turns into
 * single selection or a multi-select toggle before notifying its TileClickListener. In auto-size
 * mode the height follows the width divided by the tile count, and the tile size is recomputed on
 * each size change. setTileSize switches to a fixed height instead.
 */
package com.pelnevik.app.library.connection;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnevik.app.library.R;

import java.util.ArrayList;

public class SortHorizontalView extends RecyclerView {

    public interface TileClickListener {
        public void onTileClicked(SortTile.TileItem item);
    }

    //adapter to handle data
    private TileAdapter adapter = null;
    private TileClickListener listener = null;
    private boolean multiSelect = false;
    private boolean autoSize = true;
    private boolean clickEnabled = true;
    private float horizontalItems = 5.5f;

    public void setListener(TileClickListener listener) {
        this.listener = listener;
    }

    /**
     * Every constructor creates the adapter through initView, so it is non-null here.
     */
    public void setMultiChecked(boolean enabled) {
        this.adapter.setMultiSelect(enabled);
        this.multiSelect = enabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec, with padding plus the suggested minimum as its lower
        // bound. Height is the width divided by horizontalItems plus vertical padding, for example
        // 1100 / 5.5 = 200.
        if (autoSize) {
            int minw = getPaddingLeft() + getPaddingRight()
                    + getSuggestedMinimumWidth();
            int w = resolveSizeAndState(minw, widthMeasureSpec, 1);
            //Height from the configured number of horizontal tiles
            int h = resolveSizeAndState((int) (MeasureSpec.getSize(w) / horizontalItems)
                    + getPaddingBottom() + getPaddingTop(),
                    heightMeasureSpec, 0);
            setMeasuredDimension(w, h);

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int size = w;
        if (autoSize) {
            //Assume a 5.5 tile display
            size = (int) (w / 5.5f);
            // Caps the tile at the view height; for example, w 1100 and h 150 give 200, which is
            // reduced to 150.
            if (size > h) {
                size = h;
            }
            if (adapter != null) adapter.setTileSize(size);
        } else {
            // In fixed mode each tile is as tall as the view.
            if (adapter != null) adapter.setTileSize(h);
        }
    }

    public SortHorizontalView(Context context) {
        super(context);
        initView(context, null);
    }

    public SortHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public SortHorizontalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {

        // Tells the RecyclerView that changes to the adapter's contents do not change the strip's
        // own size.
        setHasFixedSize(true);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.SortHorizontalView,
                    0, 0);
            try {
                // Defaults to 5.5 when the attribute is absent; recycling in finally releases the
                // TypedArray even if reading fails.
                horizontalItems = a.getFloat(R.styleable.SortHorizontalView_horizontal_items, 5.5f);
            } finally {
                a.recycle();
            }
        }

        // use a linear layout manager
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // use a linear layout manager
        setLayoutManager(manager);
        // specify an adapter
        adapter = new TileAdapter(getContext(), manager);
        // The view has not been laid out yet, so getHeight() is 0 here; onSizeChanged sets the
        // real tile size later.
        adapter.setTileSize(getHeight());
        setAdapter(adapter);

        adapter.setSelectionListener(new TileAdapter.TileSelectionListener() {

            @Override
            public void onTileSelected(SortTile.TileItem tile) {
                // While clicks are disabled, selections are ignored and the listener is not
                // called.
                if (clickEnabled) {
                    // Single mode always checks the tapped tile, while multi mode flips its
                    // current checked state.
                    if (!multiSelect) {
                        setTileChecked(tile, true);
                    } else {
                        setTileChecked(tile, !adapter.isTileSelected(tile));
                    }
                    if (listener != null) listener.onTileClicked(tile);
                }
            }
        });

        // The view neither saves nor restores its own state, so callers must restore the selection
        // themselves through setCheckedValues.
        setSaveEnabled(false);

    }

    public void setDataset(SortTile.TileItem[] items) {
        adapter.setTiles(items);
    }

    public int indexOf(SortTile.TileItem item) {
        return adapter.indexOfTile(item);
    }

    public void setTileChecked(SortTile.TileItem item, boolean checked) {
        adapter.selectTile(item, checked);
    }

    public boolean isTileChecked(SortTile.TileItem item) {
        return adapter.isTileSelected(item);
    }

    public ArrayList<SortTile.TileItem> getCheckedValues() {
        return adapter.getSelectedTiles();
    }

    public void setCheckedValues(ArrayList<SortTile.TileItem> values) {
        adapter.setSelectedTiles(values);
    }

    /**
     * Unchecks the tile and scrolls to it.
     */
    public void uncheckTile(SortTile.TileItem tile) {
        adapter.selectTile(tile, false);
        adapter.scrollToTile(tile);
    }

    public SortTile.TileItem[] getDataset() {
        return adapter.getTiles();
    }

    /**
     * Turns auto-size off for good and sets new LinearLayout params with the parent's width and
     * the given height, which assumes a LinearLayout parent.
     */
    public void setTileSize(int tileHeight) {
        autoSize = false;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tileHeight);
        setLayoutParams(params);
        if (adapter != null) adapter.scheduleRefresh();
    }

    /**
     * clickEnabled gates the selection handler installed in initView.
     */
    public void setTileClickEnabled(boolean enable) {
        clickEnabled = enable;
        if (adapter != null) adapter.setTilesClickable(false);
    }

}
