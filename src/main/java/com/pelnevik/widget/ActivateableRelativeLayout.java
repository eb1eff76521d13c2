/*
 * A RelativeLayout whose visibility follows its activated state: activating it shows it, and
 * deactivating it sets it GONE so it takes no layout space. The base activated state is still
 * updated first.
 */
package com.pelnevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ActivateableRelativeLayout extends RelativeLayout {
	
	@Override
	public void setActivated(boolean activated) {
		super.setActivated(activated);
		if (activated) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}
	}

	public ActivateableRelativeLayout(Context context) {
		super(context);
	}

	public ActivateableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ActivateableRelativeLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }
}
