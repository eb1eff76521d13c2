/*
 * Shows one TargetTile per model in a three-column grid of square cells and reports the tapped
 * model id to a TileClickListener. addTile builds a by-model LightCommand for the tile and uses
 * the model id as the view id, which the shared click listener passes on. onMeasure sets the cell
 * size and the grid height, and onLayout places each child by its index.
 */
package com.pelnevik.app.library.target;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class TargetLibraryModelsView extends RelativeLayout {

    private static final int COLUMNS = 3;

    private TileClickListener listener;
    int tileSize = 0;

    public interface TileClickListener {
        void onTileClick(int modelId);
    }

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Relies on setup having set listener and on each tile's view id being its model id.
            listener.onTileClick(view.getId());
        }
    };

    public TargetLibraryModelsView(Context context) {
        super(context);
        init();
    }

    public TargetLibraryModelsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TargetLibraryModelsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    public void setup(TileClickListener listener) {
        this.listener = listener;
    }

    public void addTile(int model, String name) {
        TargetTile tile = new TargetTile(getContext());

        LightCommand lc = new LightCommand();
        lc.type = LightCommand.CommandType.BY_MODEL;
        lc.modelId = model;
        lc.label = name;

        tile.setTarget(lc);
        // Two tiles added with the same model get the same view id, and both report that model.
        tile.setId(model);
        tile.setOnClickListener(clickListener);
        addView(tile);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        // Rows round up, so 7 tiles at 300 px width give 3 rows of 100 px cells and a height of
        // 300.
        int rows = (int)Math.ceil(count / (float)COLUMNS);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        tileSize = widthSize / COLUMNS;

        int height = tileSize * rows;
        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.EXACTLY));

        int specSize = MeasureSpec.makeMeasureSpec(tileSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.measure(specSize, specSize);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed on every layout pass, so tiles added later without a bounds change
        // are positioned too.
        if (getChildCount() > 0) {
            int count = getChildCount();
            int dx = 0, dy = 0;

            for (int i = 0; i < count; i++) {
                // Index 4 falls in column 1, row 1, so with 100 px cells it is placed at (100,
                // 100).
                int col = i % COLUMNS;
                int row = i / COLUMNS;

                dx = col * tileSize;
                dy = row * tileSize;

                View tile = getChildAt(i);
                tile.layout(dx, dy, dx + tile.getMeasuredWidth(), dy + tile.getMeasuredHeight());
            }
        }
    }

}
