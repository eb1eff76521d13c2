/*
 * Draws an effect icon through ModeIconRenderer from an effect id, four colors, a reversed flag
 * and chaser bits. Each setter stores its value and, except setChaser, requests a redraw. onDraw
 * recomputes the renderer padding after each measure and folds reversed and chaser into the mode
 * argument.
 */
package com.pelnevik.app.library.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.pelnevik.app.library.color.ChaserConfig;
import com.pelnevik.app.library.color.ColorModel;
import com.pelnevik.widget.ModeIconRenderer;

public class EffectIconView extends View {

	private int effectId = 12;
	private int chaser = 0;

	/**
	 * Always four entries; setEffectColors replaces them in place and stores the given references,
	 * not copies.
	 */
	private ColorModel[] effectColors = { new ColorModel(0xffff0000),
			new ColorModel(0xff0000ff), new ColorModel(0xffff00ff),
			new ColorModel(0xffffff00) };
	boolean reversed = false;
	private final ModeIconRenderer iconDrawer;

	ChaserConfig effectState = new ChaserConfig(0);
	private boolean measured = false;

	public EffectIconView(Context context) {
		super(context);
		this.iconDrawer = new ModeIconRenderer(getContext());
		initView();
	}

	public EffectIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.iconDrawer = new ModeIconRenderer(getContext());
		initView();
	}

	public EffectIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.iconDrawer = new ModeIconRenderer(getContext());
		initView();
	}

	/**
	 * Hook that every constructor calls; the empty body leaves setup to subclasses, and it runs
	 * before their field initializers.
	 */
	protected void initView() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Marks that the next draw must recompute padding from the new height.
		measured = true;
		final int h = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (measured) {
			measured = false;
			// Padding is a tenth of the height on every side, e.g. 8 px for an 80 px tall view.
			int padding = getHeight() / 10;
			iconDrawer.setPadding(padding, padding, padding, padding);
		}
		iconDrawer.layout(getMeasuredWidth(), getMeasuredHeight());
		// The low bit is set when not reversed, and chaser bits 0x40 or 0x80 add 0x80. E.g. chaser
		// 0x40, not reversed, gives mode 0x81.
		int mode = reversed ? 0 : 1;
		// chaser sub-mode bits switch on the mesh drawing flag
		mode = (chaser & 0xc0) > 0 ? 0x80
				| mode
				: mode;
		iconDrawer.drawEffect(canvas, effectId, effectColors, mode, false, false);
	}

	public void setEffectColors(ColorModel color1, ColorModel color2,
			ColorModel color3, ColorModel color4, boolean reversed) {
		effectColors[0] = color1;
		effectColors[1] = color2;
		effectColors[2] = color3;
		effectColors[3] = color4;
		this.reversed = reversed;
		invalidate();
	}

	public void setReversed(boolean reversed) {
		this.reversed = reversed;
		invalidate();
	}

	public void setEffectId(int effectId) {
		this.effectId = effectId;
		invalidate();
	}

	/**
	 * Doesn't invalidate, so new chaser bits appear only on the next redraw, such as one another
	 * setter triggers.
	 */
	public void setChaser(int chaser) {
		this.chaser = chaser;
	}

	public int getEffectId() {
		return effectId;
	}
}
