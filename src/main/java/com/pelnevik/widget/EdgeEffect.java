/*
 * A plain view that paints solid grey when glow is set and transparent otherwise. It is sized to a
 * tenth of the offered width and the full offered height.
 */
package com.pelnevik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class EdgeEffect extends View {
	
	private boolean glowing = false;
	
	private void init() {
	}
		
	public EdgeEffect(Context context) {
		super(context);
		init();
	}
	
	public EdgeEffect(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EdgeEffect(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public void setGlow(boolean flag) {
		glowing = flag;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);		
		// Both sizes are forced exact: an offered width of 300 gives 30, and a width of 0 stays 0.
		super.onMeasure(MeasureSpec.makeMeasureSpec((w>0) ? (w/10) : w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(glowing ? 0xFF888888 : 0x00000000);		
	}
}
