/*
 * A ViewPager that ignores swipe touches, so pages change only through code, and that can take its
 * height from another view.
 */
package com.pelnevik.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class NonSwipeableViewPager extends ViewPager {

	private View heightSourceView;
	private int heightOffset;
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
        // With a height source set, the pager is measured exactly to that view's measured height
        // minus the offset, e.g. 600 - 100 = 500. The source must already be measured, or an older
        // or zero height is used. Without a source, the parent's spec applies.
        super.onMeasure(widthMeasureSpec, heightSourceView != null ? 
        		MeasureSpec.makeMeasureSpec(heightSourceView.getMeasuredHeight() - heightOffset, MeasureSpec.EXACTLY) : 
        			heightMeasureSpec);
    }
	
	
	public void setHeightSource(View view, int offset) {
		heightSourceView = view;
		heightOffset = offset;
	}

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	
        // Never allow swiping to switch between pages
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	
        // Never allow swiping to switch between pages
        return false;
    }	
}
