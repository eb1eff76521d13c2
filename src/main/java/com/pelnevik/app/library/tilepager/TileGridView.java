package com.pelnevik.app.library.tilepager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pelnevik.app.library.R;

/**
 * A view for displaying grids of Tile views.
 */
public class TileGridView extends AdapterView<Adapter> {

    /** declare debug mode for this class */
    public static final boolean DEBUG = false;

    /** log tag */
    private static final String TAG = "TileGridView";

    /**
     * related adapter
     */
    private Adapter adapter;

    /**
     * data changes observer
     */
    private DataObserver observer;

    /**
     * spacing between tile
     */
    private int spacing;

    /**
     * tile rows and columns.
     */
    private int columns = 1;
    /**
     * Both must be at least 1: onMeasure divides by them and layoutTiles takes the index modulo
     * columns.
     */
    private int rows = 1;

    /**
     * tile width and height.
     */
    private int tileWidth = 0;
    private int tileHeight = 0;

    /**
     * left offset to keep tiles aligned.
     */
    private int leftOffset = 0;

    /**
     * the position of current selected tile.
     */
    private int selectedPosition = -1;

    /** tracks weather data changed */
    boolean dataChanged = false;

    /**
     * number of items in data set
     */
    int itemCount = 0;

    /**
     * the index of this page in pager.
     */
    public int pageIndex = 0;

    /**
     * the position a tile is dragged over and the position of the tile being
     * dragged, -1 for none.
     */
    private int dragHoverPosition = -1;
    /**
     * Cleared to -1 only at the start of the next layout pass, not when setDraggedTilePosition(-1)
     * is called, so the tile stays hidden until the grid has been relaid.
     */
    private int draggedPosition = -1;

    /** flag for clearing the dragged position on the next layout */
    private boolean clearDraggedPending = false;

    /**
     * selection listenser.
     */
    AdapterView.OnItemSelectedListener onItemSelectedListener = null;

    /**
     * long click listener.
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = null;

    /**
     * touch listener.
     */
    OnItemTouchListener itemTouchListener = null;

    /** 
     * the last measure height
     */
    private int lastHeight = -1;

    /**
     * last measured width.
     */
    private int lastWidth = -1;
    
    /**
     * flag for if we need relayout.
     */
    private boolean needsLayout = true;

    /** OnClickListener for click events on the tiles */
    private final OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // A Tile that refuses selection still reports the click to the selection listener, but
            // the highlight and selectedPosition are left as they are.
            if (view instanceof Tile) {
                if (((Tile) view).getAllowSelect()) {
                    setSelection(getPositionForView(view));
                } else {
                    dispatchSelection(getPositionForView(view));
                }
            } else {
                setSelection(getPositionForView(view));
            }
        }

    };

    /**
     * listen to long click event on tile.
     */
    private final OnLongClickListener longClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {

            // Returns false so the long click is not consumed; the item listener's own return
            // value is ignored.
            if (onItemLongClickListener != null) {
                int tilePosition = getPositionForView(view);
                onItemLongClickListener.onItemLongClick(TileGridView.this,
                    getChildAt(tilePosition), tilePosition, getAdapter()
                        .getItemId(tilePosition));
            }

            return false;
        }
    };

    /**
     * A touch listener implementation that allows us to pass a much more
     * specific set of touch events to any external listeners rather
     * than the low level raw events that a raw touch listener would
     * require.
     */
    private final OnTouchListener tileTouchListener = new OnTouchListener() {
        /** a rectangle representing the bounds of the view as of the touch down event */
        private Rect bounds;
        float downX = 0f;
        float downY = 0f;

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            if (itemTouchListener != null) {
                // The position is looked up again on every event, so a tile that is relaid
                // mid-gesture reports its new position.
                int tile = getPositionForView(view);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    itemTouchListener.onItemTouchDown(getChildAt(tile), tile,
                        getAdapter().getItemId(tile));
                    // Bounds are the tile's rectangle in parent coordinates at touch down, so the
                    // exit check compares against the place the tile had then, not where it is
                    // now.
                    bounds = new Rect(view.getLeft(), view.getTop(),
                        view.getRight(), view.getBottom());
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    /*
                     * report when the touch leaves the bounds the tile had
                     * at touch down.
                     */
                    if (!bounds.contains(view.getLeft() + (int) event.getX(),
                        view.getTop() + (int) event.getY())) {
                        // This fires on every move event while outside the bounds, not once per
                        // exit.
                        itemTouchListener.onItemTouchExit(getChildAt(tile), tile,
                            getAdapter().getItemId(tile));
                    }
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    // Distance is measured in tile widths: a 150 px drag on a 100 px wide tile
                    // gives 1.5. A zero width view gives infinity or NaN.
                    float distance = (float) Math.sqrt(dx * dx + dy * dy)
                            / view.getWidth();
                    itemTouchListener.onItemTouchMove(getChildAt(tile), tile,
                        getAdapter().getItemId(tile), distance);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_OUTSIDE
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    itemTouchListener
                            .onItemTouchUp(getChildAt(tile), tile,
                                getAdapter().getItemId(tile));

                }

            }

            // Returning false lets the click and long-click listeners on the same view still
            // receive the events.
            return false;
        }
    };

    /**
     * Set the listener for tile touch events
     * @param listener listener
     */
    public void setOnItemTouchListener(OnItemTouchListener listener) {
        this.itemTouchListener = listener;
    }

    /**
     * Set the grid size of the page.
     * @param columns number of columns
     * @param rows number of rows.
     */
    public void setGridSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        // Forces onMeasure to recompute the tile size even when the parent size is unchanged.
        needsLayout = true;
        requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (adapter != null) {
            dataChanged = true;
            itemCount = adapter.getCount();
        }
    }

    /**
     * Override so we can calculate the packing of the tiles
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Assume we want to fill the size the parent has given us
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        /*
         * mark the layout as needing recalculation if we changed
         * from our last measured size.
         */
        if (lastHeight != parentHeight || lastWidth != parentWidth) {
            lastHeight = parentHeight;
            lastWidth = parentWidth;
            // Tile size depends only on this size, padding, spacing and grid shape, so the packing
            // is recomputed only when one of these changes.
            needsLayout = true;
        }

        if (needsLayout) {
            needsLayout = false;
            // Tiles are square: take the largest size that fits both the
            // columns across and the rows down.
            int paddingSum = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            // Example: width 1000, padding 40, spacing 10, 3 columns gives (1000-40-20)/3 = 313;
            // height 1200, padding 40, 4 rows gives (1200-40-30)/4 = 282; tiles are 282 square.
            // Integer division drops the remainder.
            tileHeight = tileWidth = Math.min((parentWidth - paddingSum - (spacing * (columns - 1)))
                    / columns, (parentHeight - verticalPadding - (spacing * (rows - 1))) / rows);

            int widthSpec = MeasureSpec.makeMeasureSpec(tileWidth,
                MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(tileHeight,
                MeasureSpec.EXACTLY);

            /** find offset to center the view. */
            leftOffset = (parentWidth - (paddingSum + tileWidth * columns
                    + (columns - 1) * spacing)) / 2;

            // Run through each child
            for (int i = 0, n = getChildCount(); i < n; i++) {
                // Measure the sizeof the child
                getChildAt(i).measure(widthSpec, heightSpec);
            }
        }
        // Take the size the parent offers
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void layoutTiles() {

        if (clearDraggedPending) {
            draggedPosition = -1;
            clearDraggedPending = false;
        }

        // Start out assuming no row offset for tiles
        boolean insertHole = false;

        // We need a place to store the last tile position so we
        // can see gaps in the numbering
        int lastPosition = -1;

        /** index to screen position. */
        int index = 0;

        // Run through all the child views and place them appropriately,
        // shifting tiles from the drag hover position on by one cell
        for (int i = 0; i < getChildCount(); i++) {
            // Get the tile view
            View view = getChildAt(i);

            // Children are laid out by their stored position, not by child order, so a missing
            // position leaves an empty cell.
            int tilePosition = Tile.getIndex(((Tile) view).getPosition());

            if (tilePosition == dragHoverPosition) {
                // From the hovered position on, tiles move one cell forward to open a hole for the
                // dragged tile.
                insertHole = true;
            } else if (lastPosition + 1 < tilePosition) {

                /*
                 * a gap in the numbering takes up the hole, so the tiles
                 * after it are not shifted.
                 */
                insertHole = false;
            }

            /* the dragged tile itself is not shifted. */
            if (tilePosition == draggedPosition) {
                insertHole = false;
            }

            // Determine where to put the view and place it there
            // Position the child view based on the left and right sides of
            // the tiles

            if (insertHole) {
                // Only a single cell of shift is ever applied, however many tiles come after the
                // hover position.
                index = tilePosition + 1;
            } else {
                index = tilePosition;
            }

            int left = view.getMeasuredWidth() * (index % columns)
                    + getPaddingLeft() + spacing * (index % columns);
            int top = view.getMeasuredHeight() * (index / columns)
                    + getPaddingTop() + spacing * (index / columns);

            left += leftOffset;

            // Tiles pushed past the last cell by the hole are hidden but still laid out off the
            // grid.
            if (index >= columns * rows) {
                view.setVisibility(View.INVISIBLE);
            } else if (draggedPosition != -1 && tilePosition == draggedPosition) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }

            view.layout(left, top, left + view.getMeasuredWidth(),
                top + view.getMeasuredHeight());

            // Store off the position
            lastPosition = tilePosition;

        }
    }

    private void attachTile(View view) {

        LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        }
        // The tile size from the last measure pass is forced on every new tile, whatever its own
        // layout params ask for.
        params.height = tileHeight;
        params.width = tileWidth;

        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
        view.setOnTouchListener(tileTouchListener);

        addViewInLayout(view, -1, params, true);
        // ORing the mode into the size works because the tile size never reaches the mode bits;
        // this is the same as makeMeasureSpec with EXACTLY.
        view.measure(tileWidth | MeasureSpec.EXACTLY,
            MeasureSpec.EXACTLY | tileHeight);

    }

    /**
     * Children are created and updated from the adapter on every layout pass.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {

        /* update the tiles */
        int itemCount = (adapter == null) ? 0 : adapter.getCount();
        for (int index = 0; index < itemCount; index++) {
            if (getChildCount() > index) {
                // Existing children are rebound in place; the returned view is ignored, so the
                // adapter must reuse the passed-in view.
                adapter.getView(index, getChildAt(index), this);
            } else {
                View v = adapter.getView(index, null, this);
                attachTile(v);
            }
        }
        // Walks backwards so removing a child does not shift the indexes still to be visited.
        for (int index = getChildCount() - 1; index >= itemCount; index--) {
            removeViewInLayout(getChildAt(index));
        }

        layoutTiles();

    }

    private void init(boolean clear) {
        int padding = getResources().getDimensionPixelSize(
            R.dimen.tile_page_padding);
        this.spacing = getResources().getDimensionPixelSize(
            R.dimen.tile_spacing);
        // Padding from resources replaces any padding given in the layout XML.
        this.setPadding(padding, padding, padding, padding);

        observer = new DataObserver();

    }

    /**
     * Constructs a tile grid view.
     *
     * @param context The context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public TileGridView(Context context) {
        super(context);
        init(true);
    }

    /**
     * Inflate this view from the layout resource.
     * 
     * @param context context
     * @param attrs attribute set
     */
    public TileGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(true);
    }

    /**
     * Inflate this view from the layout resource.
     * 
     * @param context context
     * @param attrs attribute set
     * @param defStyle style id
     */
    public TileGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(true);
    }

    @Override
    public Adapter getAdapter() {
        return this.adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        dataChanged = true;
        // itemCount is read from the adapter being replaced, before the field is set to the new
        // one.
        itemCount = this.adapter == null ? 0 : this.adapter.getCount();

        this.adapter = adapter;

        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(observer);
        }

        /* we need relayout when the adapter changes. */
        requestLayout();
    }

    /**
     * Returns the view of the selected tile, or null.
     */
    @Override
    public View getSelectedView() {
        // selectedPosition is a child index, so it is only usable while that many children exist.
        if (selectedPosition != -1 && getChildCount() > selectedPosition) {
            return getChildAt(selectedPosition);
        }
        return null;
    }

    private void dispatchSelection(int position) {

        if (this.onItemSelectedListener != null) {
            // Positions past the adapter's count, and -1, are reported as nothing selected.
            if (position == -1 || getAdapter().getCount() <= position) {
                onItemSelectedListener.onNothingSelected(this);
            } else {
                onItemSelectedListener.onItemSelected(this, getChildAt(position),
                    position, getAdapter().getItemId(position));
            }
        }

    }

    /**
     * Set selection of the given position.
     * @param position the position of the tile..
     */
    @Override
    public void setSelection(int position) {
        // Listeners are told about every call, even when the position is unchanged.
        dispatchSelection(position);

        if (position != selectedPosition) {

            /* dehilight the previous position */
            if (selectedPosition != -1 && getChildCount() > selectedPosition) {
                getChildAt(selectedPosition).setSelected(false);
            }

            selectedPosition = position;

            /* hilight new position */
            if (selectedPosition != -1 && getChildCount() > selectedPosition) {
                getChildAt(selectedPosition).setSelected(true);
            }

        }

    }

    public void setDragHover(int dragHoverPosition) {
        Log.i(TAG, "setDragHover " + pageIndex + "/" + dragHoverPosition);
        if (dragHoverPosition != this.dragHoverPosition) {
            this.dragHoverPosition = dragHoverPosition;
            requestLayout();
        }
    }

    public void setDraggedTilePosition(int draggedPosition) {
        Log.i(TAG, "setDraggedTilePosition " + pageIndex + "/"
                + draggedPosition);
        if (draggedPosition != this.draggedPosition) {
            /* if we set the position to -1 that causes us to clear the dragged position state later */
            if (draggedPosition == -1) {
                // Clearing is deferred to layoutTiles so the hidden tile and the shifted tiles
                // change in the same pass.
                clearDraggedPending = true;
            } else {
                this.draggedPosition = draggedPosition;
            }
            requestLayout();
        }
    }

    @Override
    public void setOnItemSelectedListener(
            OnItemSelectedListener onItemSelectedListener) {
        super.setOnItemSelectedListener(onItemSelectedListener);
        this.onItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public void setOnItemLongClickListener(
            OnItemLongClickListener onItemLongClickListener) {
        super.setOnItemLongClickListener(onItemLongClickListener);
        this.onItemLongClickListener = onItemLongClickListener;
    }

    /**
     * An interface for objects that are interested in tile events.
     */
    public interface OnItemTouchListener {

        /**
         * Called when a tile is touched down.
         * @param view  the view that represents the tile being touched.
         * @param position  the position index of the tile within the grid.
         * @param id The item id of the tile from the adapter.
         */
        void onItemTouchDown(View view, int position, long id);

        void onItemTouchMove(View view, int position, long id, float distance);

        void onItemTouchExit(View view, int position, long id);

        void onItemTouchUp(View view, int position, long id);
    }

    class DataObserver extends DataSetObserver {

        DataObserver() {
            super();
        }

        @Override
        public void onChanged() {
            dataChanged = true;
            // Assumes the adapter is still set; the observer is unregistered before the adapter is
            // replaced.
            itemCount = getAdapter().getCount();
            requestLayout();

        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            itemCount = 0;
            requestLayout();
        }
    }

}
