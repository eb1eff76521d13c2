/*
 * Adds a checked flag to a RelativeLayout so that a background selector can react to
 * android:state_checked. setChecked and toggle store the flag and have the drawable state rebuilt,
 * and onCreateDrawableState then appends the checked state while the flag is set.
 */
package com.pelnevik.app.library.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * 
 * A {@link RelativeLayout} implementation with checked status
 * 
 * <br>
 */
public class CheckableRelativeLayout extends RelativeLayout implements
		Checkable {
	public CheckableRelativeLayout(Context context) {
		super(context);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
	private boolean checked = false;

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so that mergeDrawableStates has room for the single checked
		// state added below.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		refreshDrawableState();
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
