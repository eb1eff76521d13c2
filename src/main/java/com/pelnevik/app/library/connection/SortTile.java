/*
 * A Tile that draws one TileItem through a SortTileRenderer. It fills a blue rectangle behind the
 * content when checked and shows the item's label when the label is non-empty. TileItem carries a
 * label string, a label resource ID and an index, and fromResIds builds one item per resource ID.
 * The renderer's insets are reset from the Tile's offsetX and gap on every size change.
 */
package com.pelnevik.app.library.connection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.target.LightCommand;
import com.pelnevik.app.library.tilepager.Tile;

public class SortTile extends Tile {

    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * tile's context here.
     */
    private SortTileRenderer renderer = new SortTileRenderer(this.getContext());

    LightCommand target = null;

    TileItem item = new TileItem();

    public SortTile(Context context) {
        super(context);
    }

    public SortTile(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public SortTile(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);
    }

    @Override
    public void initViews() {
        super.initViews();
        this.setBackgroundResource(R.drawable.target_tile_background);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The highlight is inset by twice the border on every side and is drawn before the
        // renderer, so the item appears on top of it.
        if (isChecked()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            paint.setColor(getResources().getColor(android.R.color.holo_blue_dark));
            canvas.drawRect(border * 2, border * 2, getWidth() - border * 2, getHeight() - border * 2, paint);
        }

        if (item != null) {
            renderer.updateSize(getWidth(), getHeight());
            renderer.drawTile(canvas, item);
            if (item.label.length() > 0) {
                showLabel(canvas, item.label, false);
            } else {
                hideLabel();
            }
        } else {
            hideLabel();
        }

        // Called last, so anything the base Tile draws goes over the highlight and the item.
        super.onDraw(canvas);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insets are offsetX on the left and right, gap on top and 0 at the bottom.
        renderer.setInsets(offsetX, gap, offsetX, 0);
    }

    public static class TileItem {
        String label = "";
        int labelResId = 0;
        int index = 0;

        public TileItem() {
        }

        /**
         * Sets only labelResId; label stays empty, so onDraw hides the label for items made this
         * way.
         */
        public TileItem(int resId) {
            this.labelResId = resId;
        }

        /**
         * Copies all three fields.
         */
        public TileItem(TileItem source) {
            labelResId = source.labelResId;
            index = source.index;
            label = source.label;
        }

        /**
         * Sets only the resource ID, so every returned item keeps index 0 and an empty label.
         */
        public static TileItem[] fromResIds(int[] ids) {
            TileItem[] items = new TileItem[ids.length];
            int index = 0;
            for (int id : ids) {
                items[index] = new TileItem(id);
                index++;
            }
            return items;
        }

    }

}
