package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tile pagers' ViewPager (layout fragment_tile_grid_view): a plain ViewPager whose page
 * changes scroll smoothly, which the pagers ask for with setCurrentItem(page, true).
 */
public class SmoothViewPager extends ViewPager {

	public SmoothViewPager(Context context) {
		super(context);
	}

	public SmoothViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
