/*
 * Shrinks the text in one-pixel steps from maxTextSize until it fits the area inside the compound
 * padding, never going below minTextSize. Each layout pass calls fitText with that area, and each
 * setter stores its value and requests a layout so the fit is redone.
 */
package com.pelnevik.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits its height, down to a minimum size; the width is
 * taken into account only when asked to (setCareForWidth). Sizes are in pixels.
 */
public class AutoResizeTextView extends TextView {

	private float maxTextSize;
	private float minTextSize = 0;
	private boolean careForWidth = false;

	public AutoResizeTextView(Context context) {
		super(context);
		maxTextSize = getTextSize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	/**
	 * The size the text starts from, in pixels (callers pass dimension values).
	 */
	@Override
	public void setTextSize(float size) {
		maxTextSize = size;
		// Kept as the starting size, in pixels like getTextSize.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		requestLayout();
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		requestLayout();
	}

	public void setCareForWidth(boolean careForWidth) {
		this.careForWidth = careForWidth;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
				bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
	}

	private void fitText(int width, int height) {
		CharSequence text = getText();
		if (text == null || text.length() == 0 || width <= 0 || height <= 0) {
			return;
		}
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		// Tries each size from the maximum down. With maximum 20 and minimum 12 it tests 20 to 13;
		// if none fits, the loop ends at 12 without testing it, so the minimum is used even when
		// the text still overflows.
		while (size > minTextSize) {
			paint.setTextSize(size);
			if (fits(text, paint, width, height)) {
				break;
			}
			size = Math.max(minTextSize, size - 1);
		}
		// fitText runs on every layout, so only a changed size is handed to TextView.
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	private boolean fits(CharSequence text, TextPaint paint, int width, int height) {
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
		if (layout.getHeight() > height) {
			return false;
		}
		// With careForWidth, the text measured as one unwrapped line must also fit the width, so
		// text that fits only by wrapping fails.
		return !careForWidth || paint.measureText(text, 0, text.length()) <= width;
	}
}
