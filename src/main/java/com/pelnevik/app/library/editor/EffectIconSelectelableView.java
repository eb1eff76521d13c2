/*
 * Effect icon that, while marked selected, strokes a border in a theme color around the whole
 * view, on top of the icon EffectIconView draws.
 */
package com.pelnevik.app.library.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.pelnevik.app.library.R;

/**
 * 
 * Selectable effect icon view
 * 
 * <br>
 */
public class EffectIconSelectelableView extends EffectIconView {

	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderColor = 0;
	private boolean selected = false;
	/**
	 * 2dp doubled, giving a 4dp stroke in pixels.
	 */
	private final int borderWidth = (int) ((getResources().getDisplayMetrics().density * 2) * 2);

	public EffectIconSelectelableView(Context context) {
		super(context);
		initView();
	}

	public EffectIconSelectelableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public EffectIconSelectelableView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * EffectIconView's constructor already calls this override, but that runs before this class's
	 * field initializers reset borderColor to 0. Each constructor here therefore calls initView
	 * again.
	 */
	@Override
	protected void initView() {
		borderColor = getResources().getColor(R.color.blue_holo_dark);
	}

	@Override
	public void setSelected(boolean selected) {
		// super isn't called, so View's own selected state stays unchanged; only this flag drives
		// the border.
		this.selected = selected;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (selected) {
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(borderColor);
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(),
					borderPaint);
		}
	}

}
