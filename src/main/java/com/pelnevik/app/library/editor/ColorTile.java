/*
 * Tile that paints a square swatch of one color, set by setColor, and labels it through Tile's
 * showLabel with the name, which is "TEST" until setName is called.
 */
package com.pelnevik.app.library.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.pelnevik.app.library.tilepager.Tile;

public class ColorTile extends Tile {

	String name = "TEST";
	private final Paint fillPaint;

	private final RectF rect;

	public ColorTile(Context context) {
		super(context);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rect = new RectF();
		initViews();
	}

	public ColorTile(Context context, AttributeSet attrs) {
		super(context, attrs);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rect = new RectF();
		initViews();
	}

	public ColorTile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rect = new RectF();
		initViews();
	}

	public void setColor(int color) {
		fillPaint.setColor(color);
		invalidate();
	}

	public void setName(String name) {
		this.name = name;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The square's side is the smaller of the width less offsetX on both sides and the height
		// less gap. E.g. w 120, h 100, offsetX 10, gap 20 gives side 80 at (10, 20).
		float mWidth = Math.min(w - (offsetX) - (offsetX),
				h - gap);
		rect.set(offsetX, gap, offsetX + mWidth, gap + mWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The swatch and label are painted before Tile's own onDraw, so whatever Tile draws lies
		// on top of them.
		canvas.drawRect(rect, fillPaint);
		showLabel(canvas, name, false);
		super.onDraw(canvas);
	}

}
