/*
 * Draws a tile for one LightCommand: a filled highlight when checked, then the icon from a
 * LightIconFactory, then the label. The tile's position and database id are read from and written
 * to that command, so the tile and its target stay in step.
 */
package com.pelnevik.app.library.target;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.tilepager.Tile;

public class TargetTile extends Tile {

    private LightCommand target = null;
    /**
     * Created with the view's context during field initialisation, and laid out again with the
     * current size on every draw.
     */
    private LightIconFactory renderer = new LightIconFactory(getContext());

    public TargetTile(Context context) {
        super(context);
        target = new LightCommand();
    }

    public TargetTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        target = new LightCommand();
    }

    public TargetTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        target = new LightCommand();
    }

    public void setTarget(LightCommand target) {
        this.target = target;
        // The checked state mirrors the command's checked flag each time a new target is set.
        setChecked(target.checked);
        invalidate();
    }

    public LightCommand getTarget() {
        return target;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The icon padding follows offsetX and gap from Tile and is refreshed whenever the size
        // changes.
        renderer.setPadding(offsetX, gap, offsetX, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The highlight is drawn first so the icon and label paint over it. It is inset by twice
        // the border on each side.
        if (isChecked()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            paint.setColor(getResources().getColor(android.R.color.holo_blue_dark));
            canvas.drawRect(border*2, border*2, getWidth()-(border*2), getHeight()-(border*2), paint);
        }
        renderer.layout(getWidth(), getHeight());
        renderer.drawIcon(canvas, target);
        showLabel(canvas, target.getDisplayName(), false);
        super.onDraw(canvas);
    }

    @Override
    public long getTileId() {
        long result = 0;
        if (target != null) {
            // A tile with a target is identified by the target's id; target is non-null after
            // any constructor.
            result = target.id;
        } else {
            result = super.getTileId();
        }
        return result;
    }

    @Override
    public void initViews() {
        super.initViews();
        setBackgroundResource(R.drawable.target_tile_background);
    }

    @Override
    public int getPosition() {
        // The position, the database id and its setter all delegate to target, so calling setDbId
        // changes the command itself.
        return target.getIndex();
    }

    @Override
    public long getDbId() {
        return target.getId();
    }

    @Override
    public void setDbId(long id) {
        target.setId(id);
    }

}
