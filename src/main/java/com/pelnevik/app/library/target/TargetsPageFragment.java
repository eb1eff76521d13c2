/*
 * Loads and shows the targets of one pager page. Each page fragment runs its own CursorLoader on
 * the activity's shared loader manager, with id page plus LOADER_ID_BASE, and queries the provider
 * for positions from packPosition(page, 0) up to one below the first position of the next page,
 * sorted ascending. The resulting cursor feeds a CursorAdapter whose views are TargetTile objects
 * bound to LightCommand rows. On attach it takes the parent pager's tileListener, so tile events
 * go to the pager.
 */
package com.pelnevik.app.library.target;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.TargetContentProvider;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.tilepager.Tile;
import com.pelnevik.app.library.tilepager.TilePageFragment;
import com.pelnevik.app.library.tilepager.TilePagerFragment;

public class TargetsPageFragment extends TilePageFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = "TargetsPageFragment";
	public static final boolean DEBUG = Config.DEBUG;

	// Loader IDs linearly increased from the base position
	public static final int LOADER_ID_BASE = 1048575;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (DEBUG)
			Log.i(TAG, page + "onActivityCreated");

		adapter = new TargetsPageAdapter(getActivity(), null, true);

		final LoaderManager loaderManager = getActivity()
				.getSupportLoaderManager();
		// One loader id per page, so page 3 uses 1048578 and no two pages share a loader.
		final int loaderId = page + LOADER_ID_BASE;

		final Loader retval = loaderManager
				.getLoader(loaderId);

		// A loader that exists but was reset is restarted; otherwise initLoader creates one or
		// reconnects to the existing one and its last data.
		if (retval != null && retval.isReset()) {
			loaderManager.restartLoader(loaderId, null, this);
			if (DEBUG)
				Log.d(TAG, page + " restartLoader");
		} else {
			loaderManager.initLoader(loaderId, null, this);
			if (DEBUG)
				Log.d(TAG, page + " initLoader");
		}

		// The adapter starts with no cursor; onLoadFinished fills it.
		gridView.setAdapter(adapter);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (getParentFragment() == null)
			return;
		if (getParentFragment() instanceof TilePagerFragment) {
			TilePagerFragment parent = (TilePagerFragment) getParentFragment();
			setCallback(parent.tileListener);
		}
	}

	private TargetsPageAdapter adapter = null;

	public class TargetsPageAdapter extends CursorAdapter {
		public TargetsPageAdapter(Context context, Cursor c,
				boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// bindView reuses the tile's current LightCommand as the object readTarget fills,
			// while newView passes null so a fresh one is read.
			TargetTile tile = (TargetTile) view;
			LightCommand command = TargetDbHelper.readTarget(cursor,
					tile.getTarget());
			tile.setTarget(command);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LightCommand target = TargetDbHelper.readTarget(cursor, null);

			final TargetTile tile = new TargetTile(context);
			tile.setTarget(target);
			tile.setClickable(true);

			return tile;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(
			int loaderId, Bundle args) {
		if (loaderId == page + LOADER_ID_BASE) {
			// Calculate min and max position for this page
			final int min = Tile.packPosition(page, 0);
			// For page p the range runs from the first packed position of p to one below the first
			// of p + 1, so every slot on this page is included.
			final int max = Tile.packPosition(page + 1, 0) - 1;

			if (DEBUG)
				Log.w(TAG, "Loader started for page " + page + " min " + min
						+ " max " + max);

			// Only list targets on the current page
			return new CursorLoader(
					getActivity(), TargetContentProvider.CONTENT_URI,
					TargetDbHelper.COLUMNS, "position BETWEEN ? AND ?",
					new String[] { min + "", max + "" }, "position ASC");
		}

		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader,
			Cursor data) {
		// The loader manager is shared by all pages, so a callback is handled only when its id
		// matches this page.
		if (loader.getId() == page
				+ LOADER_ID_BASE) {
			if (DEBUG)
				Log.w(TAG, "Loader finished for page " + page + " id "
						+ loader.getId());
			// A null cursor is ignored, and the adapter keeps whatever it showed before.
			if (adapter != null && data != null) {
				adapter.swapCursor(data);
				if (DEBUG) {
					final int foundCount = data.getCount();
					Log.d(TAG, "page " + page + " found " + foundCount);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == page
				+ LOADER_ID_BASE) {
			if (DEBUG)
				Log.w(TAG, "Loader reset for page " + page + " id "
						+ loader.getId());
			if (adapter != null) {
				// Dropping the cursor here stops the adapter from reading it after the loader
				// releases it.
				adapter.swapCursor(null);
			}
		}
	}
}
