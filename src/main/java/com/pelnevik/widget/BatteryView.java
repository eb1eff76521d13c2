/*
 * Draws a battery gauge: a battery outline drawable is shown with a vertical fill bar and the
 * level number drawn under it. The setters store level, charging and AC flags and call
 * updateState, which picks the drawable, fill colour and bar top. The bar's geometry depends on
 * where the drawable lands in the view. So onSizeChanged marks it stale, and the next onDraw
 * measures the mapped drawable bounds, recomputes positions and redraws.
 */
package com.pelnevik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.config.Config;

public class BatteryView extends ImageView {
	public static final String TAG = "BatteryView";
	public final static boolean debugLogging = Config.DEBUG;	

	private int level = 50;
	private boolean charging = false;
	private boolean onAC = false;

	private Paint textPaint = null;
	private float textSize = 10;
	private Paint fillPaint = null;
	private float fillTop = 0f;
	private float fillBottom = 0f;
	private float centerX = 0f;
	private float centerY = 0f;
	private float textY = 0f;
	private float barWidth = 0f;
    private int fillColor = 0xFFFFFFFF;
	private float maxFillHeight = 0f;

    private final int colorLow = Color.parseColor("#d00000");		
	private final int colorMid = Color.parseColor("#ce7900");
	private final int colorHigh = Color.parseColor("#00A72F");
    private boolean showText = true; 
	private boolean animating = false;
		
	public BatteryView(Context context) {
		super(context);
		init(context,null);
	}
	
	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	public BatteryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}
		
	/**
	 * Attribute values go through the setters, so state and bar top are computed before the paints
	 * exist; updateState uses neither paint. setIsCharging only acts on a change, so a false
	 * attribute leaves the default untouched.
	 */
	private void init(Context context, AttributeSet attrs) {

		if (attrs != null) {
			// retrieve some attributes
			TypedArray a = context.getTheme().obtainStyledAttributes(
					attrs,
					R.styleable.BatteryView,
					0, 0);
			try {
				setIsCharging(a.getBoolean(R.styleable.BatteryView_isCharging, false));
				setIsOnAC(a.getBoolean(R.styleable.BatteryView_isOnAC, false));
				setLevel(a.getInteger(R.styleable.BatteryView_level, 0));									
			} finally {
				a.recycle();
			}
		}
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// A barWidth of -1 means the geometry is stale, so nothing is drawn until it is recomputed
		// below. The bar and text are drawn before super.onDraw, so the outline image is painted
		// over them.
		if (barWidth != -1f) {
			fillPaint.setColor(fillColor);
			fillPaint.setStrokeWidth(barWidth);
			canvas.drawLine(centerX, fillTop, 
					centerX, fillBottom, fillPaint);
			if (showText) {
				canvas.drawText(""+level, centerX, textY , textPaint);
			}
		}
		super.onDraw(canvas);
		// Recomputes geometry from the drawable's bounds, mapped through the image matrix into
		// view coordinates. It then requests another draw, since this pass drew no bar.
		if ((barWidth == -1f) && (!isInEditMode()) && (getDrawable() != null)) {
			Rect bounds = getDrawable().getBounds();
			
			RectF rect = new RectF(bounds);			
			getImageMatrix().mapRect(rect);
			if (debugLogging) {
				Log.w(TAG, "left = "+rect.left+" top = "+rect.top+ " right = "+rect.right + " bottom = "+rect.bottom);
			}
			float w = (rect.right-rect.left)/2f + rect.left;
			float h = (rect.bottom-rect.top)/2f + rect.top;
			barWidth =  rect.right-rect.left;
			centerX = w+getPaddingLeft();
			centerY = h+getPaddingTop();
			// Text size scales with bar width: a 20 px wide drawable gives 8 px text.
			textSize  = (rect.right-rect.left)/2.5f ;				
			textPaint.setTextSize(textSize);
			// Ascent is negative, so this moves the baseline down to centre the glyphs: with
			// ascent -8 and descent 2 the baseline sits 3 px below centerY.
			textY = centerY - (textPaint.descent() + textPaint.ascent()) / 2 ;			
			maxFillHeight = (rect.bottom-rect.top) * .85f;
			fillBottom = rect.bottom*.964f + getPaddingTop();
			updateState();
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);		
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();		
		// forces the geometry to be recomputed on the next draw
		barWidth = -1f;		
	}
			
	private void updateState() {
		showText = true;
		if (!isInEditMode()) {		
			if (!charging) {
				// Level 255 selects the nobatt drawable, clears the fill colour and hides the
				// number. Other levels pick red below 10, orange below 90 and green from 90 up.
				if (level == 255) {
					setImageResource(R.drawable.icon_battery_narrow_nobatt);
					animating = false;
					fillColor = 0;
					showText =  false;
				} else if (level < 10) {
					setImageResource(R.drawable.icon_battery_narrow);
					animating = false;
					fillColor = colorLow;
				} else if (level < 90) {
					setImageResource(R.drawable.icon_battery_narrow);
					animating = false;		
					fillColor = colorMid;		
				} else {
					setImageResource(R.drawable.icon_battery_narrow);
					animating = false;		
					fillColor = colorHigh;		
				}
			}
			
			// These branches run after the level branch, so on AC they replace the drawable chosen
			// there and hide the number.
			if (onAC && !charging) {
				if (level == 255) { 
					setImageResource(R.drawable.icon_battery_narrow_ac_nobatt);
				} else {
					setImageResource(R.drawable.icon_battery_narrow_ac);
				}
				animating = false;
				showText =  false;
			} else if (onAC && charging) {
				// The animating flag stops repeated updates from resetting the image and
				// restarting the animation. The cast relies on the charging resource being an
				// AnimationDrawable.
				if (!animating) {
					setImageResource(R.drawable.icon_battery_narrow_charging);			
					AnimationDrawable d = (AnimationDrawable) getDrawable();
					d.start();
				}
				animating = true;
				fillColor = 0xFF000000;
				showText =  false;
			} 
		}	
		
		// Bar height scales with level and never falls below 2 px: with maxFillHeight 85, level 40
		// gives 34, and level 1 gives 0.85, which is raised to 2.
		float fillHeight = (float)(maxFillHeight * level) / 100;
		if (fillHeight < 2) fillHeight = 2;
		fillTop = fillBottom - fillHeight;
	}
			
	public void setLevel(int level) {
		this.level = level;
		updateState();
		invalidate();
	}
	
	public void setIsCharging(boolean charging) {
		if (this.charging != charging) {
			this.charging = charging;
			updateState();
			invalidate();
		}
	}

	public void setIsOnAC(boolean onAC) {
		this.onAC = onAC;
		updateState();
		invalidate();
	}

}
