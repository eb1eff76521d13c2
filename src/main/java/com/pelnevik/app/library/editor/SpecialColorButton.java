/*
 * Draws a round colour swatch with an outline and the button's text underneath it, and handles
 * touches itself. The touch listener tracks the pressed and cancelled state, redraws on each
 * event, and fires the click listener kept by setOnClickListener only for a release that never
 * left the view. onMeasure sets the size and centre of the circle that onDraw paints.
 */
package com.pelnevik.app.library.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.color.ColorModel;
import com.pelnevik.app.library.color.ViewHelper;

public class SpecialColorButton extends TextView {

	ColorModel color;

	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected int grayColor = 0;

	protected int brightColor = 0;

	protected int darkColor = 0;

	protected boolean pressed = false;

	/**
	 * Set once a drag leaves the view and kept until the next ACTION_DOWN, so sliding back inside
	 * neither draws the button as pressed nor clicks.
	 */
	protected boolean cancelled = false;

	protected boolean pending = false;

	private int radius = 0;

	private int innerSize = 0;

	private int centerX = 0;

	private int centerY = 0;

	private int diameter;

	public SpecialColorButton(Context context) {
		super(context);
		color = new ColorModel(0xff000000);
		init();
	}

	public SpecialColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpecialColorButton, 0, 0);

		try {
			color = new ColorModel(a.getColor(R.styleable.SpecialColorButton_buttonColor, 0xffffff));
		} finally {
			a.recycle();
		}
		
		if (color==null) {
			color = new ColorModel(0xff000000);
		}

		init();
	}

	public SpecialColorButton(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpecialColorButton, style, 0);

		try {
			color = new ColorModel(a.getColor(R.styleable.SpecialColorButton_buttonColor, 0xffffff));
		} finally {
			a.recycle();
		}

		init();
	}

	public void setColor(ColorModel c) {
		color = new ColorModel(c);
		invalidate();
	}
	
	public ColorModel getColor() {
		return color;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		boolean pressed = !cancelled && this.pressed;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x00000000);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color.getSrgbInt());
		// While pressed, the fill drops to alpha 0x99 and the outline turns dark and twice as
		// thick.
		paint.setAlpha(pressed ? 0x99 : 0xff);

		canvas.drawCircle(centerX, centerY, radius, paint);

		paint.setAlpha(0xff);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(pressed ? darkColor : grayColor);
		paint.setStrokeWidth(pressed ? 2f : 1f);
		canvas.drawCircle(centerX, centerY, radius, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getTextColors().getDefaultColor());
		paint.setTextSize(getTextSize());
		paint.setTextAlign(Paint.Align.CENTER);

		// The text baseline sits innerSize below the centre, half a circle below the bottom edge,
		// in the extra half height that onMeasure reserves.
		canvas.drawText(getText().toString(), centerX, centerY + innerSize, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		// innerSize, the circle's diameter, is the padded width capped at diameter. With width
		// 120, padding 10 on each side and a diameter of 80, it becomes 80, giving minHeight
		// 10+80+40+10=140, radius 40 and centre (50, 50).
		innerSize = width - getPaddingLeft() - getPaddingRight();

		if (innerSize > diameter) {
			innerSize = diameter;
		}

		int minHeight = getPaddingTop() + innerSize + innerSize / 2 + getPaddingBottom();

		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = minHeight;
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			if (height < minHeight) {
				// When an AT_MOST height is too small, the circle shrinks to half the padded
				// height: height 100 with padding 10 top and bottom gives innerSize 40 and width
				// 60. An EXACTLY height is kept as given.
				innerSize = (height - getPaddingTop() - getPaddingBottom()) / 2;

				if (innerSize > diameter) {
					innerSize = diameter;
				}

				width = innerSize + getPaddingLeft() + getPaddingRight();
			} else {
				height = minHeight;
			}
		}

		radius = innerSize / 2;

		centerX = getPaddingLeft() + radius;
		centerY = getPaddingTop() + radius;

		setMeasuredDimension(width, height);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The listener is kept here and not handed to TextView, so only touchListener fires
		// clicks.
		clickListener = l;
	}

	@SuppressLint("ClickableViewAccessibility")
	private void init() {

		grayColor = getResources().getColor(R.color.gray);
		brightColor = getResources().getColor(R.color.blue_holo_bright);
		darkColor = getResources().getColor(R.color.blue_holo_dark);

		diameter = getResources().getDimensionPixelSize(R.dimen.special_color_button_diameter);

		setOnTouchListener(touchListener);
	}

	protected OnClickListener clickListener;

	private final OnTouchListener touchListener = new OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				cancelled = false;
				break;

			case MotionEvent.ACTION_MOVE:
				pressed = ViewHelper.isPointInside(v, event.getX(), event.getY());

				if (!pressed && !cancelled) {
					cancelled = true;
				}

				break;

			case MotionEvent.ACTION_UP:
				// There is no break: after the click check, ACTION_UP falls through to reset
				// pressed and cancelled.
				if (pressed && !cancelled && clickListener != null) {
					clickListener.onClick(SpecialColorButton.this);
				}

			case MotionEvent.ACTION_CANCEL:
				cancelled = pressed = false;
				break;
			}

			invalidate();

			// Consuming every event keeps the following MOVE and UP events coming to this
			// listener.
			return true;
		}
	};
}
