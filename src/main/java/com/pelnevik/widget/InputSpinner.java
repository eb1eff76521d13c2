package com.pelnevik.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that notifies its OnItemSelectedListener even when the same position is selected
 * again.
 */
public class InputSpinner extends Spinner {
	
	/**
	 * Construct a new spinner with the given context's theme.
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 */
	public InputSpinner(Context context) {
		super(context);
	}
	
	/**
	 * Construct a new spinner with the given context's theme and the supplied attribute set.
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public InputSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Construct a new spinner with the given context's theme and the specified display mode.
	 * 
	 * @param context  The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param mode Constant describing how the user will interact with the spinner
	 */
	public InputSpinner (Context context, int mode) {
		super(context, mode);
	}

	/**
	 * Construct a new spinner with the given context's theme, the supplied attribute set,
	 * and default style.
	 * 
	 * @param context  The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defaultStyle An attribute ID within the active theme containing a
	 *        reference to the default style for this widget.
	 */
	public InputSpinner(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
	}
	

	/**
	 * Construct a new spinner with the given context's theme, the supplied attribute set,
	 * and default style.
	 * 
	 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defaultStyle An attribute ID within the active theme containing a reference to the default style for the 
	 * 		     view. Pass 0 to not look for defaults.
	 * @param dfl A resource identifier of a style resource that supplies default values for the view, used when
	 *                    defaultStyle is 0 or cannot be found in the theme. Can be 0 to not look for defaults.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public InputSpinner(Context context, AttributeSet attrs, int defaultStyle, int dfl) {
		// This four-argument superclass constructor only exists from API 21, so this constructor
		// must only be used there.
		super(context, attrs, defaultStyle, dfl);
	}
	
	
	/* (non-Javadoc)
	 * @see android.widget.AbsSpinner#setSelection(int, boolean)
	 */
	@Override
	public void setSelection(int position, boolean animate) {
		// The comparison must be made before super.setSelection, because that call changes the
		// current selection.
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position, animate);
		if (sameSelected) {
			// Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
			if (getOnItemSelectedListener() != null) {
				getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AbsSpinner#setSelection(int)
	 */
	@Override	
	public void setSelection(int position) {
		// Captured before the superclass call for the same reason as in the two-argument overload.
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position);
		if (sameSelected) {
			// Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
			if (getOnItemSelectedListener() != null) {
				getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
			}
		}
	}
}
