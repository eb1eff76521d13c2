package com.pelnevik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.config.Config;

/**
 * A checkable vertical tab made of an icon above an optional auto-resizing label, which can also
 * carry a fragment and a tag.
 */
public class SimpleTabButton extends LinearLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };
	
	private boolean checked = false;
	private AutoResizeTextView label;
	private ImageView icon;
	private Fragment fragment;
	private String fragmentTag;
	
	/**
	 * Construct a new button with the given context's theme.
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 */
	public SimpleTabButton(Context context) {
		super(context);
		init(null);
	}
	
	/**
	 * Construct a new button with the given context's theme and the supplied attribute set.
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public SimpleTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	/**
	 * Construct a new button with the given context's theme, the supplied attribute set,
	 * and default style.
	 * 
	 * @param context  The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defaultStyle An attribute ID within the active theme containing a
	 *        reference to the default style for this widget.
	 */
	public SimpleTabButton(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		init(attrs);
	}
	
	@Override
	public int[]  onCreateDrawableState (int extraSpace) {
		// Requests one extra slot so that state_checked fits when it is merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The top padding is one fifteenth of the offered height, e.g. 150 px gives 10 px.
		// Requires init to have run so that label and icon exist.
		int h = MeasureSpec.getSize(heightMeasureSpec);		
		int pad = h/15;
		label.setPadding(0, pad, 0, 0);
		icon.setPadding(0, pad, 0, 0);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
        // Rebuilds the drawable state so that selectors reflect the checked state.
        refreshDrawableState();
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
	
    public void setFragment(Fragment fragment) {
    	this.fragment = fragment;
    }
    
    public Fragment getFragment() {
    	return fragment;
    }

	public void setFragmentTag(String tag) {
		fragmentTag = tag;
	}

	public String getFragmentTag() {
		return fragmentTag;
	}
	
	public void init(AttributeSet attrs) {
		label = new AutoResizeTextView(getContext());
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setTextColor(Color.WHITE);
		label.setSingleLine(true);
		label.setAllCaps(true);
		label.setMinTextSize(getResources().getDimension(R.dimen.text_size_tabbuttons));
		label.setTextSize(getResources().getDimension(R.dimen.text_size_small));
		label.setCareForWidth(false);
		icon = new ImageView(getContext());
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	TypedArray a = getContext().obtainStyledAttributes(attrs, 
    			R.styleable.SimpleTabButton, 0, 0);
    	try {
    		icon.setImageDrawable(a.getDrawable(R.styleable.SimpleTabButton_tab_src));
    		label.setText(a.getString(R.styleable.SimpleTabButton_tab_text));
    	} finally {
    		a.recycle();
    	}

    	// Without text, the icon takes the full weight. With text, weights of 0.5 and 0.4 out of a
    	// sum of 1.0 leave 0.1 of the height unfilled.
    	if (!Config.TEXT_ON_TABS) {
    		LayoutParams iconParams = new LayoutParams(
        			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
        	icon.setLayoutParams(iconParams);        	
        	label.setVisibility(View.GONE);
    	} else {
        	LayoutParams iconParams = new LayoutParams(
        			LayoutParams.MATCH_PARENT, 0, 0.5f);
        	icon.setLayoutParams(iconParams);
        	
    		LayoutParams labelParams = new LayoutParams(
        			LayoutParams.MATCH_PARENT, 0, 0.4f);		
        	label.setLayoutParams(labelParams);		
    	}
    	
    	setOrientation(LinearLayout.VERTICAL);
    	setWeightSum(1.0f);
    	setGravity(Gravity.TOP);
    	addView(icon);
    	addView(label);
    	
    	
	}

	public void setImageResource(int resId) {
		icon.setImageResource(resId);
		// Animated icons are started as soon as they are set.
		Drawable d = icon.getDrawable();
		if (d instanceof AnimationDrawable) {
			((AnimationDrawable)d).start();
		}
	}
	
	public void setTitle(String title) {
		label.setText(title);
	}
	
	public void setTitle(int id) {
		label.setText(id);
	}
}
