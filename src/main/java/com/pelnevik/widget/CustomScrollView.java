/*
 * A ScrollView whose scrolling can be switched off, and which reports its new height to a listener
 * whenever its size changes.
 */
package com.pelnevik.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
	private OnLayoutListener listener = null;
	private boolean scrollingEnabled = true;
	
	
	public CustomScrollView(Context context) {
		super(context);
	}	
	
	public CustomScrollView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
	}	
	
	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setScrollingEnabled(boolean enabled) {
		scrollingEnabled = enabled;
	}
	
	public boolean isScrollingEnabled() {
		return scrollingEnabled;
	}
	
	
	public interface OnLayoutListener {
		public void onHeightChanged(int p);
	}

	public void setOnLayoutListener(OnLayoutListener p) {
		listener = p;
	}
	
	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r ,b);
	}
	
	@Override
	protected void onSizeChanged (int l, int t, int oldl, int oldt){
		super.onSizeChanged(l, t, oldl, oldt);
		// The second argument is the new height, which is what the listener receives.
		if (listener != null)  listener.onHeightChanged(t);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		// While scrolling is off, a down event returns false, so this view does not take the
		// gesture and its later events are not delivered here. All other cases go to ScrollView.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (scrollingEnabled) {
				return super.onTouchEvent(ev);
			}
			return scrollingEnabled;
		}
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false keeps touches flowing to the children instead of being taken for a
		// scroll.
		if (!scrollingEnabled) return false;
		return super.onInterceptTouchEvent(event);
	}
}
