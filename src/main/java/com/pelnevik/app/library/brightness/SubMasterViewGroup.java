/*
 * A LinearLayout whose children come from an Adapter and are rebuilt lazily: setAdapter, the data
 * set observer and onAttachedToWindow only record the item count and set dataChanged, and the next
 * onMeasure syncs the children. The sync passes existing children to getView for reuse, appends
 * views for extra items and removes children past the count.
 */
package com.pelnevik.app.library.brightness;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.pelnevik.app.library.config.Config;

public class SubMasterViewGroup extends LinearLayout {
	private static final String TAG = "SubMasterViewGroup";
	
	public static final boolean DEBUG = Config.DEBUG;
	private Adapter adapter;
	
	AdapterView.OnItemSelectedListener onItemSelectedListener = null;
	AdapterView.OnItemLongClickListener onItemLongClickListener = null;

	public SubMasterViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createObserver(true);
	}
	
	public SubMasterViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		createObserver(true);
	}	
	
	public SubMasterViewGroup(Context context) {
		super(context);
		createObserver(true);
	}
	
	boolean dataChanged = false;
	int itemCount = 0;
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (adapter != null) {
			dataChanged = true;
			itemCount = adapter.getCount();
		}
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		if (dataChanged) {
			dataChanged = false;
			// reuse existing children, add missing ones and drop the surplus
			for (int i = 0; i< itemCount; i++) {
				
				if (getChildCount() > i) {
					// The returned view is discarded here, so the adapter must update the passed
					// view in place rather than return a new one.
					adapter.getView(i, getChildAt(i), this);
				} else {
					addView(adapter.getView(i, null, this));
				}
			}
			// Removing from the end keeps the indices of the children still to be checked stable.
			for (int i = getChildCount() - 1; i >= itemCount; i--) {
				removeView(getChildAt(i));
			}
		}
		if (DEBUG)
			Log.w(TAG, "onMeasure");
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private AdapterObserver observer;
	private void createObserver(boolean register) {
		observer = new AdapterObserver();
	} 
	
	public Adapter getAdapter() {
		return adapter;
	}
	
	/**
	 * Unregisters from the old adapter before registering on the new one, so a replaced adapter no
	 * longer triggers rebuilds; a null adapter leaves count 0 and clears every child on the next
	 * measure.
	 */
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		dataChanged = true;
		// This count is taken from the new adapter; the observer and onAttachedToWindow keep it
		// current.
		itemCount = (adapter != null) ? adapter.getCount() : 0;
		
		this.adapter = adapter;
		if (this.adapter != null) {
			if (DEBUG)
				Log.d(TAG, "registered observer");
			this.adapter.registerDataSetObserver(observer);
		}
		this.requestLayout();
	}
	
	class AdapterObserver extends DataSetObserver {
		@Override
        public void onChanged() {
			dataChanged = true;
			itemCount = getAdapter().getCount();
			        	
        	if (DEBUG)
        		Log.d(TAG, "AdapterDataSetObserver: changed");
        	
        	requestLayout();
        }
        @Override
        public void onInvalidated() {
        	dataChanged = true;
        	// Invalidation sets the count to 0, so the next measure removes all rows.
        	itemCount = 0;
        	if (DEBUG)
        		Log.d(TAG, "AdapterDataSetObserver: invalidated");
        	requestLayout();
        }		
	}
	
}
