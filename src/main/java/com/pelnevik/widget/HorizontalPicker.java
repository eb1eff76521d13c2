package com.pelnevik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pelnevik.app.library.R;

/**
 * A row of values that scrolls sideways and snaps to one item, drawn in the middle. The values
 * come from the "values" attribute (a string array) or from setValues. Dragging and letting go,
 * or tapping an item beside the middle one, selects an item; tapping the middle one clicks it.
 */
public class HorizontalPicker extends View {

	/** Called when the picker settles on an item after a drag or a tap beside the middle */
	public interface OnItemSelected {
		void onItemSelected(int index);
	}

	/** Called when the item in the middle is tapped */
	public interface OnItemClicked {
		void onItemClicked(int index);
	}

	/** Items shown across the width */
	private static final int VISIBLE_ITEMS = 3;

	private CharSequence[] values = new CharSequence[0];
	private int selectedItem = 0;
	private OnItemSelected selectedListener = null;
	private OnItemClicked clickedListener = null;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	/** Horizontal drag offset in pixels while a finger is down; positive moves the items right */
	private float dragOffset = 0f;
	private float downX = 0f;
	private boolean dragging = false;

	public HorizontalPicker(Context context) {
		this(context, null);
	}

	public HorizontalPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				context.getResources().getDisplayMetrics()));
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalPicker);
			try {
				CharSequence[] fromXml = a.getTextArray(R.styleable.HorizontalPicker_values);
				if (fromXml != null) {
					values = fromXml;
				}
			} finally {
				a.recycle();
			}
		}
		setClickable(true);
	}

	public CharSequence[] getValues() {
		return values;
	}

	/**
	 * The selection is kept if it still fits, otherwise it goes back to the first item.
	 */
	public void setValues(CharSequence[] values) {
		this.values = values != null ? values : new CharSequence[0];
		if (selectedItem >= this.values.length) {
			selectedItem = 0;
		}
		invalidate();
	}

	public int getSelectedItem() {
		return selectedItem;
	}

	/**
	 * Selects without telling the listener, as a value set by the program rather than the user.
	 */
	public void setSelectedItem(int index) {
		// An index out of range is ignored and the selection stays.
		if (index >= 0 && index < values.length) {
			selectedItem = index;
			dragOffset = 0f;
			invalidate();
		}
	}

	public void setOnItemSelectedListener(OnItemSelected listener) {
		selectedListener = listener;
	}

	public void setOnItemClickedListener(OnItemClicked listener) {
		clickedListener = listener;
	}

	private float getItemWidth() {
		// At least 1, so nothing divides by zero before the view has a width.
		return Math.max(1f, getWidth() / (float) VISIBLE_ITEMS);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float itemWidth = getItemWidth();
		// Item i sits (i - selectedItem) item widths from the centre, and all items move by
		// dragOffset. Example: width 300 gives itemWidth 100; with selected 2, item 4 is at x =
		// 150 + 200 = 350, which is still drawn because it is within 400.
		float centerX = getWidth() / 2f + dragOffset;
		// Ascent is negative and descent positive, so this puts the middle of the text at the
		// middle of the view.
		float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
		for (int i = 0; i < values.length; i++) {
			float x = centerX + (i - selectedItem) * itemWidth;
			// Only items more than one item width past either edge are skipped, so partly visible
			// ones are still drawn.
			if (x < -itemWidth || x > getWidth() + itemWidth) {
				continue;
			}
			// No item is highlighted while a drag is under way.
			boolean middle = i == selectedItem && !dragging;
			textPaint.setColor(middle ? Color.WHITE : Color.GRAY);
			textPaint.setTypeface(middle ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			canvas.drawText(values[i].toString(), x, baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no values, or when disabled, no gesture is taken at all.
		if (!isEnabled() || values.length == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			dragging = false;
			dragOffset = 0f;
			// Returning true on the down is what brings the rest of the gesture here.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
				dragging = true;
				// Once past the touch slop, the parent may no longer take the gesture over.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (dragging) {
				dragOffset = event.getX() - downX;
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// snap to the item nearest to the middle
				int moved = Math.round(-dragOffset / getItemWidth());
				dragging = false;
				select(selectedItem + moved);
			} else {
				// Offset from the centre in item widths. Example: width 300 and a tap at 260 gives
				// round(110 / 100) = +1.
				int tapped = selectedItem + Math.round((event.getX() - getWidth() / 2f) / getItemWidth());
				if (tapped == selectedItem) {
					if (clickedListener != null) {
						clickedListener.onItemClicked(selectedItem);
					}
				} else {
					select(tapped);
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			dragOffset = 0f;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Settles on the item, kept within the values, and tells the listener when it changed.
	 */
	private void select(int index) {
		// Clamps any index into 0..length-1. onTouchEvent keeps this from running with no values.
		index = Math.max(0, Math.min(values.length - 1, index));
		boolean changed = index != selectedItem;
		selectedItem = index;
		dragOffset = 0f;
		invalidate();
		// The listener runs after the state is set, so getSelectedItem already returns the new
		// index.
		if (changed && selectedListener != null) {
			selectedListener.onItemSelected(index);
		}
	}
}
