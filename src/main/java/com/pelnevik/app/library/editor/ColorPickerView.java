/*
 * Draws a circular color picker and reports picks to a ColorPickerListener: an outer ring of eight
 * fixed-color pie segments with gray tick lines, around a hue/saturation wheel image. onMeasure
 * sets outerRadius from the padded width or height, and onSizeChanged derives the center, inner
 * radius and wheel bounds from it; onDraw and the touch listener read those fields. A tap on the
 * ring snaps to that segment's color through setColor. A touch inside the wheel sets hue from the
 * angle and saturation from the distance, and keeps tracking while dragged. The color table and
 * wheel drawable are static, so every instance shares them.
 */
package com.pelnevik.app.library.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.color.ColorModel;
import com.pelnevik.app.library.color.ViewHelper;
import com.pelnevik.app.library.config.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*******************************************************************************
 * Color picker wheel: an outer ring of fixed color segments around a
 * hue/saturation wheel.
 *
 ******************************************************************************/
@SuppressLint("ClickableViewAccessibility")
public class ColorPickerView extends View {

	// Start angles of the outer ring segments, one per wheel color
	private static final int[] hueStops = {
			360 - 105,
			360 - 75,
			360 - 45,
			360 - 15,
			60,
			120,
			165,
			360 - 165,
	};

	/**
	 * Assigned by initialize on each construction; being static, the most recently built view
	 * decides the colors that all instances draw.
	 */
	private static int RED;
	private static int ORANGE;
	private static int AMBER;
	private static int GREEN;
	private static int CYAN;
	private static int BLUE;
	private static int VIOLET;
	private static int MAGENTA;

	/**
	 * Kept in step with hueStops: segment i runs from hueStops[i] to the next stop and is filled
	 * with wheelColors[i].
	 */
	private static ColorModel[] wheelColors;

	/**
	 * onPressStart and onPressEnd bracket a touch that starts on the picker. onColorChanged fires
	 * on ring taps through setColor and on every wheel touch or move, with pressedDown true for
	 * touch picks. onLayoutChanged follows each onLayout.
	 */
	public interface ColorPickerListener {
		void onPressStart();

		void onColorChanged(ColorModel selectedColor, boolean pressedDown);

		void onPressEnd();

		void onLayoutChanged();
	}

	/**
	 * Pixel geometry: onMeasure sets outerRadius, and onSizeChanged sets the rest; strokeWidth
	 * serves both the gray rim and the tick lines.
	 */
	int outerRadius;
	int innerRadius;
	private int cursorRadius;
	int diameter;
	int strokeWidth;
	private int grayColor;
	private Paint paint;
	RectF bounds;

	int centerX;
	int centerY;
	private int buttonWidth;
	private ColorModel selectedColor = new ColorModel(Color.BLACK);
	private ColorPickerListener listener;
	/**
	 * Ring color currently held down; drawArcSegment draws the matching segment at alpha 153
	 * instead of 255 until the touch ends.
	 */
	private ColorModel pressedColor = null;
	private Drawable pointerDrawable;
	private static Bitmap cachedBitmap = null;
	/**
	 * Loaded once and shared by every instance; each onSizeChanged resets its bounds, so the last
	 * picker resized decides where all of them draw it.
	 */
	private static Drawable wheelDrawable = null;
	private Paint dotPaint;

	public ColorPickerView(Context context) {
		super(context);
		initialize();
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();

		// Only the two-argument constructor reads the styled attributes; the other constructors
		// keep the defaults that initialize() sets.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ColorPickerView, 0, 0);
		try {
			// Falls back to 50dp, the same default initialize sets.
			buttonWidth = a.getDimensionPixelSize(
					R.styleable.ColorPickerView_buttonWidth,
					(int) (getResources().getDisplayMetrics().density * 50));
			int mSize = a.getDimensionPixelSize(R.styleable.ColorPickerView_cursorSize,
					(int) (getResources().getDisplayMetrics().density * 60));
			// The attribute is the pointer's half-size; onDraw spans cursorRadius on each side of
			// the pointer center, so the pointer is drawn twice this size across.
			cursorRadius = mSize / 2;
		} finally {
			a.recycle();
		}
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private final OnTouchListener touchListener = new OnTouchListener() {
		private boolean dragging = false;

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			// Vector from the touch to the center; ViewHelper turns it into the distance and angle
			// that both the ring and the wheel branches use.
			float dx = centerX - event.getX();
			float dy = centerY - event.getY();
			float magnitude = ViewHelper.magnitude(dx, dy);
			float angle = ViewHelper.getAngle(dx, dy);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A touch outside the ring is not handled, and no onPressStart is sent for it.
				if (magnitude > outerRadius)
					return dragging = false;
				if (listener != null) {
					listener.onPressStart();
				}
				// The band between innerRadius and outerRadius is the fixed-color ring. The tap
				// snaps to a segment color, and dragging stays off, so ACTION_MOVE ignores the
				// rest of this gesture.
				if (magnitude > innerRadius) {
					pressedColor = colorAtAngle(angle);
					setColor(pressedColor, true);
					dragging = false;
				} else {
					// Inside the wheel, the color follows the finger, both now and on every later
					// ACTION_MOVE.
					selectAt(magnitude, angle);
					dragging = true;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (listener != null) {
					listener.onPressEnd();
				}
				pressedColor = null;
				break;

			// Like ACTION_UP, a cancel calls onPressEnd.
			case MotionEvent.ACTION_CANCEL:
				if (listener != null) {
					listener.onPressEnd();
				}
				pressedColor = null;
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					selectAt(magnitude, angle);
				}
				break;
			default:
				break;
			}

			// Returning true keeps the rest of the gesture coming after a handled ACTION_DOWN; a
			// down outside the ring returns false and gets no further events.
			return true;
		}
	};

	private void initialize() {
		// Both branches differ only in MAGENTA; Config.HMS_VERSION picks which value the eighth
		// ring segment shows.
		if (Config.HMS_VERSION) {
			RED = Color.parseColor("#FF0000");
			ORANGE = Color.parseColor("#FF6B00");
			AMBER = Color.parseColor("#FFA012");
			GREEN = Color.parseColor("#00FF00");
			CYAN = Color.parseColor("#00FFE0");
			BLUE = Color.parseColor("#0000FF");
			VIOLET = Color.parseColor("#7F54FF");
			MAGENTA = Color.parseColor("#FF00FF");
			wheelColors = new ColorModel[] {
					new ColorModel(RED),
					new ColorModel(ORANGE),
					new ColorModel(AMBER),
					new ColorModel(GREEN),
					new ColorModel(CYAN),
					new ColorModel(BLUE),
					new ColorModel(VIOLET),
					new ColorModel(MAGENTA),
			};
		} else {
			RED = Color.parseColor("#FF0000");
			ORANGE = Color.parseColor("#FF6B00");
			AMBER = Color.parseColor("#FFA012");
			GREEN = Color.parseColor("#00FF00");
			CYAN = Color.parseColor("#00FFE0");
			BLUE = Color.parseColor("#0000FF");
			VIOLET = Color.parseColor("#7F54FF");
			MAGENTA = Color.parseColor("#FF3577");
			wheelColors = new ColorModel[] {
					new ColorModel(RED),
					new ColorModel(ORANGE),
					new ColorModel(AMBER),
					new ColorModel(GREEN),
					new ColorModel(CYAN),
					new ColorModel(BLUE),
					new ColorModel(VIOLET),
					new ColorModel(MAGENTA),
			};
		}
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pointerDrawable = ContextCompat.getDrawable(getContext(),
				R.drawable.color_picker_pointer);
		grayColor = getResources().getColor(R.color.gray);
		bounds = new RectF(0, 0, 0, 0);
		// Defaults for every constructor; the two-argument constructor may overwrite both from XML
		// attributes.
		buttonWidth = (int) (getResources().getDisplayMetrics().density * 50);
		cursorRadius = (int) (getResources().getDisplayMetrics().density * 60) / 2;

		dotPaint = new Paint();
		dotPaint.setAntiAlias(true);
		dotPaint.setDither(true);

		// Only the first construction loads the drawable; later pickers reuse the shared one.
		if (wheelDrawable == null) {
			wheelDrawable = ContextCompat.getDrawable(getContext(),
					R.drawable.color_wheel);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The touch listener is attached only after inflation, so touch handling depends on this
		// view being built from a layout.
		setOnTouchListener(touchListener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int maxh = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int height = maxh - (getPaddingTop() + getPaddingBottom());
		int width = widthSize - (getPaddingLeft() + getPaddingRight());

		// The wheel fits the smaller padded side, but with an unspecified height it always follows
		// the width. E.g. content 600x400 gives outerRadius 200, and 400x600 also gives 200.
		if (heightMode == MeasureSpec.UNSPECIFIED || height >= width) {
			// Width first, then height
			outerRadius = width / 2;
		} else {
			// Height first, then width
			outerRadius = height / 2;
		}

		int preferredHeight = outerRadius * 2;
		preferredHeight += getPaddingTop() + getPaddingBottom();

		int measuredHeight;

		// Only an exact height is kept; otherwise the view asks for the wheel diameter plus
		// padding. Width always takes the offered size.
		if (heightMode == MeasureSpec.EXACTLY) {
			measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			measuredHeight = preferredHeight;
		}

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				measuredHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (listener != null) {
			listener.onLayoutChanged();
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		int availableWidth = width - getPaddingLeft() - getPaddingRight();
		int availableHeight = height - getPaddingTop() - getPaddingBottom();

		// dx and dy shift the wheel to the middle of the padded area. E.g. width 600, no padding,
		// outerRadius 200: dx = 100 and centerX = 300.
		int dx = (availableWidth / 2) - outerRadius;
		int dy = (availableHeight / 2) - outerRadius;

		centerX = outerRadius + getPaddingLeft() + dx;
		centerY = outerRadius + getPaddingTop() + dy;

		// The rim is 1/25 of the outer radius, and the ring keeps buttonWidth pixels. E.g.
		// outerRadius 200 and buttonWidth 50 give strokeWidth 8, innerRadius 150 and diameter 300.
		strokeWidth = outerRadius / 25;
		innerRadius = outerRadius - buttonWidth;
		diameter = innerRadius * 2;

		// The wheel image fills exactly the inner disc inside the ring.
		wheelDrawable.setBounds(centerX - innerRadius, centerY - innerRadius,
				centerX + innerRadius, centerY + innerRadius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		bounds.set(centerX - outerRadius, centerY - outerRadius,
				centerX + outerRadius, centerY + outerRadius);
		// Full pie slices of the outer radius are drawn first; the gray disc and the wheel drawn
		// after them cover the centers, so only the ring stays visible.
		for (int i = 0; i < wheelColors.length; i++) {
			drawSegment(i, canvas);
		}

		paint.setColor(grayColor);
		// Because the disc is strokeWidth wider than the wheel, it leaves a gray rim between the
		// ring and the wheel.
		canvas.drawCircle(centerX, centerY, innerRadius + strokeWidth, paint);
		drawTicks(hueStops, canvas);

		if (wheelDrawable != null) {
			wheelDrawable.draw(canvas);
		}
		int mSize = cursorRadius;
		float[] hsv = selectedColor.getHsv();
		// The pointer shows only for colors with full HSV value, which every wheel pick has. Hue
		// is measured clockwise from the top and saturation scales the distance. E.g. hue 90 with
		// saturation 1 lands at (centerX + innerRadius, centerY).
		if (hsv[2] == 1.0f) {
			int px = centerX + (int) (innerRadius * Math.sin(hsv[0] * Math.PI
					/ 180) * hsv[1]);
			int py = centerY - (int) (innerRadius * Math.cos(hsv[0] * Math.PI
					/ 180) * hsv[1]);
			pointerDrawable.setBounds(px - mSize, py - mSize, px + mSize, py
					+ mSize);
			pointerDrawable.draw(canvas);
		}
	}

	private void drawSegment(int position, Canvas canvas) {
		// A segment spans from its stop to the next one, and the last wraps to the first; a
		// negative difference means it crosses 0. E.g. stop 345 to 60 gives −285, plus 360, a
		// 75-degree sweep.
		int nextVal = (position + 1 < hueStops.length) ? hueStops[position + 1]
				: hueStops[0];
		int palseSweepValue = nextVal - hueStops[position];
		if (palseSweepValue < 0) {
			int startAngle = hueStops[position];
			int sweepAngle = palseSweepValue + 360;
			drawArcSegment(wheelColors[position], startAngle, sweepAngle,
					canvas);
		} else {
			int startAngle = hueStops[position];
			int sweepAngle = palseSweepValue;
			drawArcSegment(wheelColors[position], startAngle, sweepAngle,
					canvas);
		}
	}

	/**
	 * Returns the index whose [stop, next stop) range holds the hue, and treats a range whose
	 * start exceeds its end as wrapping past 360. E.g. hue 10 fails the first three ranges and
	 * matches index 3 (345 to 60) through the wrap test.
	 */
	private int findSegment(int hue) {
		for (int i = 0; i < hueStops.length; ++i) {
			int min = hueStops[i];
			int max = i + 1 < hueStops.length ? hueStops[i + 1] : hueStops[0];
			if (min < max) {
				// A hue that lands exactly on a stop belongs to the segment that starts there.
				if (hue >= min && hue < max) {
					return i;
				}
			} else {
				if (hue >= min || hue < max) {
					return i;
				}
			}

		}
		// Any hue not matched maps to the last segment.
		return hueStops.length - 1;
	}

	private Bitmap createWheelBitmap(int radius, Bitmap bitmap) {

		int width = radius * 2;
		if ((bitmap != null) && (width == bitmap.getWidth())) {
			return bitmap;
		}
		if (width <= 0) {
			return null;
		}
		bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		ColorModel cm = new ColorModel();
		Canvas canvas = new Canvas(bitmap);

		for (int i = 0; i < width; i++) {
			for (int j = 0; j < width; j++) {
				int centerX = width / 2 - i;
				int centerY = width / 2 - j;
				float d = ViewHelper.magnitude(centerX, centerY);
				if (d > radius) {
					continue;
				}
				float degree = 360 - ViewHelper.getAngle(centerX, centerY);
				float[] hsv = new float[] { degree, Math.min(d, radius)
						/ radius, 1.0f };
				cm.setHsv(hsv);
				dotPaint.setColor(cm.getRgbInt());
				dotPaint.setAlpha(255);
				canvas.drawCircle(i, j, 1, dotPaint);
			}
		}
		saveBitmap(bitmap);
		return bitmap;
	}

	@SuppressLint("SimpleDateFormat")
	private File getOutputMediaFile() {
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory()
				+ "/Android/data/"
				+ MyApplication.instance.getPackageName() + "/Files");

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}

		String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm")
				.format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "MI_" + timeStamp + ".png");

		return mediaFile;
	}

	private void saveBitmap(Bitmap bitmap) {
		File pictureFile = getOutputMediaFile();
		if (pictureFile == null) {
			Log.d("XX", "Error creating media file, check storage permissions: ");
			return;
		}
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(pictureFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			Log.d("XX", "File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.d("XX", "Error accessing file: " + e.getMessage());
		}
	}

	private void drawArcSegment(ColorModel color, int startAngle,
			int sweepAngle, Canvas canvas) {
		paint.setColor(color.getSrgbInt());
		paint.setAlpha(color.isSameAs(pressedColor) ? 153 : 255);
		canvas.drawArc(bounds, startAngle, sweepAngle, true, paint);
	}

	private void drawTicks(int[] angles, Canvas canvas) {
		paint.setColor(grayColor);
		paint.setStrokeWidth(strokeWidth);
		for (int angle : angles) {
			double radAngle = (float) (angle * Math.PI / 180);
			float startX = centerX;
			float startY = centerY;
			float endX = centerX + (float) Math.cos(radAngle) * outerRadius * 2;
			float endY = centerY + (float) Math.sin(radAngle) * outerRadius * 2;
			canvas.drawLine(startX, startY, endX, endY, paint);
		}
	}

	private ColorModel colorAtAngle(float degree) {
		// Maps the touch angle with 270 − angle, wrapped into range, so it can be compared with
		// the stops drawSegment uses. E.g. angle 300 gives −30, then 330, which falls in index 2
		// (315 to 345).
		float palseAngle = 360 - degree - 90;
		int segment = findSegment((int) (palseAngle < 0 ? palseAngle + 360
				: palseAngle));
		return wheelColors[segment];
	}

	private void selectAt(float magnitude, float angle) {
		// Hue is 360 − angle, and saturation is the distance over innerRadius, capped at 1 so
		// drags past the edge keep full saturation. Value is fixed at 1, which keeps the pointer
		// visible in onDraw.
		float[] hsv = new float[] { 360 - angle,
				Math.min(magnitude, innerRadius) / innerRadius, 1.0f };
		// Unlike setColor, this updates the existing object in place and notifies even when the
		// color is unchanged, so a reference taken from getColor sees the change.
		selectedColor.setHsv(hsv);
		invalidate();
		if (listener != null) {
			listener.onColorChanged(selectedColor, true);
		}
	}

	public void setColor(ColorModel mc, boolean slow) {
		// Copies mc and notifies only when it differs from the current color, so tapping the same
		// ring segment again sends no onColorChanged; slow is passed on as pressedDown.
		if (!selectedColor.isSameAs(mc)) {
			selectedColor = new ColorModel(mc);
			invalidate();
			if (listener != null) {
				listener.onColorChanged(selectedColor, slow);
			}
		}
	}

	public float[] getHSVColor() {
		return selectedColor.getHsv();
	}

	/**
	 * Returns the live object: later wheel picks change it in place, while setColor replaces it
	 * with a new one.
	 */
	public ColorModel getColor() {
		return selectedColor;
	}

	public void setListener(ColorPickerListener listener) {
		this.listener = listener;
	}
}
