package com.pelnevik.app.library.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.color.ColorModel;

/**
 * One of the user colour slots of the program editor: a round swatch that shows when it is the
 * selected slot, with an optional label drawn on the swatch. The panel tells the slots apart by
 * colorId.
 */
public class SelectColorButton extends SpecialColorButton {

	/** Drawn on the swatch when set, e.g. for the background colour */
	public String label = null;

	/** The slot this button stands for: 1 to 4 the colours, 100 the background, 200 random */
	public int colorId = 0;

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SelectColorButton(Context context) {
		super(context);
		color = new ColorModel(0xff000000);
	}

	public SelectColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectColorButton(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		color = new ColorModel(0xff000000);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Redrawn so the ring appears or goes away at once.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int radius = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		int diameter = getResources().getDimensionPixelSize(R.dimen.special_color_button_diameter);
		// The radius is capped by the dimension. Width 120 with padding of 10 on each side gives
		// 50; a diameter of 80 caps it at 40.
		if (radius * 2 > diameter) {
			radius = diameter / 2;
		}
		int cx = getPaddingLeft() + radius;
		int cy = getPaddingTop() + radius;

		if (label != null) {
			ringPaint.setStyle(Paint.Style.FILL);
			// The label takes a colour that contrasts with the swatch colour.
			ringPaint.setColor(ContrastUtils.contrastingTextColor(color.getSrgbInt()));
			ringPaint.setTextSize(getTextSize());
			ringPaint.setTextAlign(Paint.Align.CENTER);
			// drawText places the baseline at y, so adding a third of the text size brings the
			// text near the vertical middle.
			canvas.drawText(label, cx, cy + getTextSize() / 3, ringPaint);
		}

		// The selected slot gets a wide ring.
		if (isSelected()) {
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setColor(brightColor);
			ringPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
			// Inset by half the stroke so the ring stays inside the radius. At density 2 the
			// stroke is 6, drawn at radius - 3.
			canvas.drawCircle(cx, cy, radius - ringPaint.getStrokeWidth() / 2, ringPaint);
		}
	}

	/**
	 * A disabled slot (while random colours are on) is drawn faded.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Fades the whole view, label and ring included, to 40 %.
		setAlpha(enabled ? 1f : 0.4f);
	}
}
