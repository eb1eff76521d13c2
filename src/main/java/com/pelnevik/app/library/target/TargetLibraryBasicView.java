/*
 * Lays out a fixed row of option tiles inside a RelativeLayout and forwards taps on them to an
 * ActionListener. setup inflates the tiles, adds each one as a child and to the tiles list, and
 * positions them. onLayout then sizes every tile from the view width, and onMeasure derives the
 * view's height from the tile size that layout computed. Tile positions are set with setX and setY
 * rather than with layout rules.
 */
package com.pelnevik.app.library.target;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnevik.app.library.R;

import java.util.LinkedList;

public class TargetLibraryBasicView extends RelativeLayout {

    /**
     * These small ids are assigned to the inflated tiles so the shared click listener can tell
     * them apart by getId().
     */
    private static final int SYNC_ID = 1;
    private static final int FLOW_ID = 2;
    private static final int THIRD_ID = 3;

    private static final int COLUMNS = 3;
    private static final int MARGIN = 2;
    private static final int SPACING = 2;

    private ActionListener listener;
    private LinearLayout syncItem;
    private LinearLayout flowItem;
    private LinearLayout thirdItem;

    private LinkedList<LinearLayout> tiles = new LinkedList<LinearLayout>();
    /**
     * One LayoutParams object is shared by every tile, so changing its width or height resizes
     * them all.
     */
    private RelativeLayout.LayoutParams tileParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    private int tileSize = 0;

    public interface ActionListener {
        void onSyncSelected();
        void onFlowSelected();
    }

    /**
     * Dispatches by view id. setup assigns listener before attaching this click listener, so taps
     * only reach it after setup.
     */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                case SYNC_ID:
                    listener.onSyncSelected();
                    break;
                case FLOW_ID:
                    listener.onFlowSelected();
                    break;
                default:
                    break;
            }
        }
    };

    public TargetLibraryBasicView(Context context) {
        super(context);
        init();
    }

    public TargetLibraryBasicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TargetLibraryBasicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    /**
     * Must be called before the view is shown. Each call inflates and adds another pair of tiles.
     */
    public void setup(ActionListener listener) {
        this.listener = listener;
        syncItem =  (LinearLayout) View.inflate(getContext(), R.layout.target_library_basic_item, null);
        syncItem.setOnClickListener(clickListener);
        syncItem.setId(SYNC_ID);

        ImageView img = (ImageView) syncItem.findViewById(R.id.icon);
        img.setImageResource(R.drawable.target_set_size_1);

        TextView headline = (TextView) syncItem.findViewById(R.id.title);
        headline.setText(getResources().getString(R.string.sync_set));

        TextView desc = (TextView) syncItem.findViewById(R.id.description);
        desc.setText(getResources().getString(R.string.sync_set_desc));

        tiles.add(syncItem);
        addView(syncItem);

        flowItem =  (LinearLayout) View.inflate(getContext(), R.layout.target_library_basic_item, null);
        flowItem.setOnClickListener(clickListener);
        flowItem.setId(FLOW_ID);

        img = (ImageView) flowItem.findViewById(R.id.icon);
        img.setImageResource(R.drawable.target_set_size_3);

        headline = (TextView) flowItem.findViewById(R.id.title);
        headline.setText(getResources().getString(R.string.flow_set));

        desc = (TextView) flowItem.findViewById(R.id.description);
        desc.setText(getResources().getString(R.string.flow_set_desc));

        tiles.add(flowItem);
        addView(flowItem);

        thirdItem =  (LinearLayout) View.inflate(getContext(), R.layout.target_library_basic_item, null);
        thirdItem.setId(THIRD_ID);

        LinearLayout l = (LinearLayout) thirdItem.findViewById(R.id.content);
        l.setAlpha(0.2f);

        layoutItems();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is 1.3 tiles, using the tileSize from the latest layout pass. Before any
        // layout, tileSize is 0, so the measured height is 0.
        double height = tileSize * 1.3;
        int heightSpec = MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            // The tile width is the view width less spacing and margin on both sides, split into
            // three. For a 320 px wide view, 312 / 3 gives 104, so tiles are 131 px tall and the
            // view height is 135.
            int w = getWidth() - (SPACING * 2) - (MARGIN * 2);
            tileSize = w / COLUMNS;
            tileParams.width = tileSize;
            tileParams.height = (int)(tileSize * 1.3) - SPACING*2;

            for(LinearLayout b : tiles) {
                b.setLayoutParams(tileParams);
            }
        }
        // Positions are reapplied on every layout pass, not only when the bounds change.
        layoutItems();
    }

    private void layoutItems() {
        int i = 0;
        for(LinearLayout b : tiles) {
            // Tiles sit left to right with SPACING between them; with 104 px tiles the x values
            // are 2 and 108.
            int x = MARGIN + (tileSize + SPACING) * i;
            b.setX(x);
            b.setY(MARGIN);
            i++;
        }
    }
}
