package com.pelnevik.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that tells a listener when a finger goes down on it and when the touch ends, so
 * callers can hold back updates while the list is being touched.
 */
public class TouchListView extends ListView {

	public interface TouchStoppedListener {
		void onTouchStopped();

		void onTouchStarted();
	}

	private TouchStoppedListener touchStoppedListener = null;
	private boolean touching = false;

	public TouchListView(Context context) {
		super(context);
	}

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchStoppedListener(TouchStoppedListener listener) {
		touchStoppedListener = listener;
	}

	/**
	 * True between ACTION_DOWN and the ACTION_UP or ACTION_CANCEL that ends the touch.
	 */
	public boolean isTouching() {
		return touching;
	}

	/**
	 * Ends the current touch or swipe as if it had been cancelled.
	 */
	public void cancelTouch() {
		if (touching) {
			long now = SystemClock.uptimeMillis();
			MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
			// Goes to super so that this class's override does not run; setTouching is called
			// after it, so the listener hears onTouchStopped once.
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			setTouching(false);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		// Only DOWN, UP and CANCEL change the state; extra pointers do not.
		case MotionEvent.ACTION_DOWN:
			setTouching(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setTouching(false);
			break;
		}
		// The listener has already been told before the list handles the event.
		return super.dispatchTouchEvent(ev);
	}

	private void setTouching(boolean touching) {
		// A repeated DOWN or UP tells the listener nothing, so started and stopped always
		// alternate.
		if (this.touching == touching) {
			return;
		}
		this.touching = touching;
		if (touchStoppedListener != null) {
			if (touching) {
				touchStoppedListener.onTouchStarted();
			} else {
				touchStoppedListener.onTouchStopped();
			}
		}
	}
}
