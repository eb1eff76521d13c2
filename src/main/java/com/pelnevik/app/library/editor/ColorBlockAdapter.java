/*
 * Feeds a pager four pages that are views already inside the pager. It looks them up by id for
 * positions 0 to 3 instead of creating them, and matches them back by identity.
 */
package com.pelnevik.app.library.editor;

import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.pelnevik.app.library.R;

class ColorBlockAdapter extends PagerAdapter {
	@Override
	public Object instantiateItem(View collection, int position) {

		int resId = 0;

		switch (position) {
		case 0:
			resId = R.id.color_block;
			break;
		case 1:
			resId = R.id.favourites_block;
			break;
		case 2:
			resId = R.id.indexcolor_block;
			break;
		case 3:
			resId = R.id.rgb_block;
			break;
		}

		return collection.findViewById(resId);

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public int getCount() {
		return 4;
	}
}
