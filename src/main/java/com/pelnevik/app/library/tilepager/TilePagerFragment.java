/*
 * Shows a paged grid of tiles in a ViewPager and lets the user drag tiles between positions and
 * pages. A CursorLoader queries the maximum value of columnName under contentUri and hands the
 * cursor to a CursorPagerAdapter, whose change notifications update the page count and the drop
 * view's grid size. Tile callbacks either record a selected tile or, while dragging is on, start a
 * platform drag. The drop view and the two edge views then receive drag events, flip pages and
 * report drops through the onTileMoved and onTileDropped hooks, which subclasses override.
 * setupPager must run once the fragment's view exists, because it looks up the pager, the drop
 * view and the edges from that view.
 */
package com.pelnevik.app.library.tilepager;

import android.content.ClipData;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.pelnevik.app.library.ActionBarFragment;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.widget.EdgeEffect;

import java.util.Timer;
import java.util.TimerTask;

public class TilePagerFragment<F extends ActionBarFragment> extends ActionBarFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public TilePagerFragment() {
	}

	protected FragmentManager fragmentManager;
	protected int currentPage = 0;
	protected int pageCount = 1;
	protected CursorPagerAdapter<F> pagerAdapter;
	protected LoaderManager loaderManager;
	/**
	 * Position and tile of the current selection; -1 and null mean none, and resetPageSelection
	 * restores both.
	 */
	protected int dragPosition = -1;
	protected Tile dragTile = null;
	/**
	 * While set, a long press starts a drag and scroll changes no longer update the selection.
	 */
	protected boolean dragging = false;
	public static final String TAG = "TilePagerFragment";
	public static final boolean DEBUG = Config.DEBUG;
	protected ViewPager viewPager = null;
	protected TileDropView dropView = null;
	private EdgeEffect leftEdge = null;
	private EdgeEffect rightEdge = null;
	public static final int STATE_NONE = 0;
	public static final int STATE_FIRST = 1;
	public static final int STATE_SECOND = 2;
	public static final int STATE_THIRD = 3;
	public static final int STATE_FOURTH = 4;
	protected Uri contentUri = null;
	protected String columnName = "";
	protected static final int LOADER_ID = 0xFFFE;
	/**
	 * Keeps pageCount, currentPage and the drop view's page and grid size in step with the adapter
	 * whenever its data changes.
	 */
	private final DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			pageCount = pagerAdapter.getCount();
			currentPage = viewPager.getCurrentItem();
			dropView.setPage(currentPage);
			CursorPagerAdapter<F>.GridPosition gridSize = pagerAdapter.getGridPosition(currentPage);
			dropView.setGridSize(gridSize.column, gridSize.row);
			if (DEBUG)
				Log.d(TAG, "new page count " + pageCount);
		}

		@Override
		public void onInvalidated() {
			// Falls back to a single page when the adapter's data is invalidated.
			pageCount = 1;
		}
	};
	
    public final Callback tileListener = new Callback() {
        
        @Override
        public void onItemSelected(int page, View view, int position, long id) {
			// Zero offsets make selectTile treat the page as settled, so a tap always records the
			// selection.
			selectTile(page, view, 0, 0);
        }

		@Override
		public void onAction(int action, View view) {
		}

		@Override
		public void onItemLongClick(int position, View view, int index,
				long id) {
			// Only starts a drag in drag mode; the clip carries a URI built from contentUri and
			// the id, and the local state is the view itself so an edge drop can cast it back to a
			// Tile.
			if (dragging) {
				ClipData childId = ClipData.newRawUri("ID",
						Uri.parse(contentUri + "/" + id));
				View.DragShadowBuilder dsb = new View.DragShadowBuilder(view);
				view.startDrag(childId, dsb, view, 0);
				// The original is hidden while its shadow moves; a drop on the left edge of page 0
				// makes it visible again.
				view.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onItemChanged(int page, View view, int position, long id,
				int positionOffsetPixels, float positionOffset) {
			// Ignored while dragging so scrolling pages during a drag does not overwrite the
			// selection.
			if (!dragging)
				selectTile(page, view, positionOffsetPixels, positionOffset);
		}
	};

	private TileDropView.DropListener dropListener = new TileDropView.DropListener() {

		// One pending hover at a time; startHoverTimer cancels the previous one before scheduling.
		private Timer hoverTimer;

		// marks the hovered tile once the pointer rests there for a long-press timeout
		public void startHoverTimer(final int page, final int position) {
			cancelHoverTimer();
			hoverTimer = new Timer();
			hoverTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer fires on its own thread, so the page update is posted to the
					// pager's UI thread.
					viewPager.post(new Runnable() {

						@Override
						public void run() {
							TilePageFragment tilePage = (TilePageFragment) pagerAdapter
									.instantiateItem(viewPager, page);
							if (tilePage != null) {
								tilePage.hoverTile(position);
							}
						}
					});
				}
			}, ViewConfiguration.getLongPressTimeout());
		}

		public void cancelHoverTimer() {
			if (hoverTimer != null) {
				hoverTimer.cancel();
				hoverTimer = null;
			}
		}

		@Override
		public void onPositionExited(int page, int position) {
			Log.i(TAG, "onTileLeft " + page + "/" + position);
			cancelHoverTimer();
		}

		@Override
		public void onPositionEntered(int page, int position) {
			Log.i(TAG, "onTileEntered " + page + "/" + position);
			startHoverTimer(page, position);
		}

		@Override
		public void onTileDropped(int page, int position, long tileId) {
			// Packs page and position into one int, ORs in a fixed extra bit and forwards the
			// result; afterwards it clears the drag and hover marks on the page currently shown,
			// which is not necessarily the page given.
			int packedPosition = Tile.packPosition(page, position);
			packedPosition |= 0x10000000;
			TilePagerFragment.this.onTileDropped(packedPosition, tileId);
			TilePageFragment tilePage = (TilePageFragment) pagerAdapter.instantiateItem(
			        viewPager, currentPage);
			if (tilePage != null) {
			    tilePage.dragTile(-1);
			    tilePage.hoverTile(-1);
			}
		}

		@Override
		public void onDragStarted(int page, int position) {
			TilePageFragment tilePage = (TilePageFragment) pagerAdapter
					.instantiateItem(viewPager, page);
			if (tilePage != null) {
				tilePage.dragTile(position);
			}
		}

		@Override
		public void onDragEnded(int page) {
			TilePageFragment tilePage = (TilePageFragment) pagerAdapter
					.instantiateItem(viewPager, page);
			if (tilePage != null) {
				tilePage.dragTile(-1);
				tilePage.hoverTile(-1);
			}
		}

		@Override
		public void onPageExited(int page) {
			TilePageFragment tilePage = (TilePageFragment) pagerAdapter
					.instantiateItem(viewPager, page);
			if (tilePage != null) {
				tilePage.hoverTile(-1);
			}
		}
	};

	private View.OnDragListener edgeDragListener = new View.OnDragListener() {
		private Timer edgeTimer;

		// flips one page towards the edge the drag entered
		public void startEdgeScroll(final int edgeId) {
			// While a timer is set the edge has already flipped once, so resting on the edge flips
			// no further until the drag exits or ends and cancelEdgeScroll clears it.
			if (edgeTimer != null)
				return;
			cancelEdgeScroll();
			edgeTimer = new Timer();
			edgeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Clamps to the adapter's range: with 3 pages at page 2 the right edge
					// computes 3, which is reset to 2; at page 0 the left edge stays at 0.
					int page = viewPager.getCurrentItem();
					if (edgeId == R.id.right_edge) {
						if (++page >= viewPager.getAdapter().getCount())
							page--;
					} else {
						if (--page < 0)
							page = 0;
					}
					final int newPage = page;
					viewPager.post(new Runnable() {
						@Override
						public void run() {
							viewPager.setCurrentItem(newPage, true);
							// updatePage is called directly so the drop view follows the new page
							// as well.
							updatePage(newPage);
						}
					});
				}
			}, 0);
		}

		public void cancelEdgeScroll() {
			if (edgeTimer != null) {
				edgeTimer.cancel();
				edgeTimer = null;
			}
		}

		@Override
		public boolean onDrag(View v, DragEvent event) {
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_ENTERED:
				((EdgeEffect) v).setGlow(true);
				startEdgeScroll(v.getId());
				break;
			case DragEvent.ACTION_DRAG_EXITED:
			case DragEvent.ACTION_DRAG_ENDED:
				((EdgeEffect) v).setGlow(false);
				cancelEdgeScroll();
				break;
			case DragEvent.ACTION_DROP:
				View view = (View) event.getLocalState();

				Tile tile = (Tile) view;
				// A drop on the left edge of the first page has no previous page, so the tile is
				// only made visible again.
				if (v.getId() == R.id.left_edge && currentPage == 0) {
					if (view.getVisibility() != View.VISIBLE)
						view.setVisibility(View.VISIBLE);
				} else {
					// Otherwise the target is the neighbouring page, packed with position 0 and
					// with its low 16 bits then all set, and passed to onTileMoved together with
					// the tile's database id.
					int page = currentPage;
					page += (v.getId() == R.id.left_edge) ? -1 : 1;
					int packedPosition = Tile.packPosition(page, 0);
					packedPosition |= 0xFFFF;
					onTileMoved(packedPosition, tile.getDbId());
				}
				if (DEBUG) {
					Log.d(TAG,
							"dropped at " + event.getX() + ","
									+ event.getY());
				}
				break;
			}
			// Returning true for every action keeps the edge receiving the rest of the drag's
			// events.
			return true;
		}
	};
	
	/**
	 * Hooks for subclasses; the defaults do nothing.
	 */
	protected void onTileMoved(int packedPosition, long tileId) {}
	
	protected void onTileDropped(int packedPosition, long tileId) {}
	
	protected void onPageDeselected(int page) {}
	
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			updatePage(position);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_tile_grid_view, container,
				false);
		return rootView;
	}

	public void setupPager(Bundle savedInstanceState, Class<F> fClass) {
		super.onActivityCreated(savedInstanceState);
		// Restores the page and count that onSaveInstanceState stored under the same keys; a count
		// below 1 is raised to 1 so there is always at least one page.
		if (savedInstanceState != null) {
			currentPage = savedInstanceState.getInt("mCurrentPage");
			if (DEBUG)
				Log.i(TAG,
						"savedInstance mCurrentPage = "
								+ currentPage);
			pageCount = savedInstanceState.getInt("PAGE_COUNT");
		}
		if (pageCount < 1)
			pageCount = 1;
		if (DEBUG)
			Log.w(TAG,
					"Fragment onActivityCreated current page "
							+ currentPage
							+ "this = "
							+ this);
		// On a first setup dropView is still null here, so this call only sets currentPage.
		updatePage(currentPage);
		fragmentManager = getChildFragmentManager();
		pagerAdapter = new CursorPagerAdapter<F>(getActivity(), fragmentManager,
				fClass, null);
		pagerAdapter.onPageRemoved(pageCount);
		pagerAdapter.registerDataSetObserver(adapterObserver);

		loaderManager = getLoaderManager();
		Loader<Cursor> loader = loaderManager
				.getLoader(LOADER_ID);
		// A loader that exists but was reset is restarted; otherwise initLoader creates one or
		// reuses the existing loader and its data.
		if (loader != null && loader.isReset()) {
			if (DEBUG)
				Log.d(TAG, "restartLoader");
			loaderManager.restartLoader(LOADER_ID, null, this);
		} else {
			if (DEBUG)
				Log.d(TAG, "initLoader");
			loaderManager.initLoader(LOADER_ID, null, this);
		}
		viewPager = (ViewPager) getView().findViewById(
				R.id.view_pager);
		// Keeps one page on each side alive, the same neighbours that resetPageSelection clears.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
		dropView = (TileDropView) getView().findViewById(
				R.id.drop_view);
		dropView.setDropViewListener(dropListener);

		leftEdge = (EdgeEffect) getView().findViewById(R.id.left_edge);
		leftEdge.setOnDragListener(edgeDragListener);
		rightEdge = (EdgeEffect) getView().findViewById(R.id.right_edge);
		rightEdge.setOnDragListener(edgeDragListener);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read in setupPager.
		savedInstanceState.putInt("mCurrentPage", currentPage);
		savedInstanceState.putInt("PAGE_COUNT", pageCount);
		if (DEBUG)
			Log.v(TAG, "onSaveInstance mCurrentPage = "
					+ currentPage + " this = " + this);
	}

	protected void selectTile(int position, View view,
			int positionOffsetPixels, float positionOffset) {
		// Acts only when the page is not mid-scroll. The reset clears dragPosition and dragTile
		// before they are set to the new tile, so the order of these steps matters.
		if (positionOffsetPixels == 0) {
			resetPageSelection(position, false);
			Tile tile = (Tile) view;
			dragPosition = tile.getPosition();
			dragTile = tile;
		}
	}

	protected void clearPageHighlight(int page) {
		TilePageFragment tilePage = (TilePageFragment) pagerAdapter
				.instantiateItem(viewPager, page);
		if (null != tilePage) {
			tilePage.selectTile(-1);
		}
	}

	protected void resetPageSelection(int position, boolean forPageFlip) {
		// Clears the neighbouring pages and, for a page flip, the page itself. With 3 pages,
		// position 0 clears page 1 only, position 2 clears page 1 only, and position 1 clears
		// pages 0 and 2.
		if (position > 0) {
			clearPageHighlight(position - 1);
		}
		if (position + 1 < pagerAdapter.getCount()) {
			clearPageHighlight(position + 1);
		}
		if (forPageFlip) {
			clearPageHighlight(position);
		}
		dragPosition = -1;
		dragTile = null;
	}

	public void setCurrentPage(int pageNum) {
		viewPager.setCurrentItem(pageNum);
	}

	protected void setDragging(boolean dragging) {
		this.dragging = dragging;
		// Entering drag mode clears any selection on the current page and its neighbours.
		if (dragging) {
			resetPageSelection(viewPager.getCurrentItem(), true);
		}
	}

	protected void onPageRemoved() {
		// Remembered before the pager may move, so the deselect hook and the reset receive the
		// page that was shown.
		int position = currentPage;

		// On the last page the pager steps back one; for example, at item 2 of 3 it animates to
		// item 1, while a single page stays where it is.
		if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount()
				- 1) {
			int page = viewPager.getCurrentItem();
			if (page > 0) {
				viewPager.setCurrentItem(page - 1, true);
			}
		}

		onPageDeselected(position);
		resetPageSelection(position, true);
		// Rebuilds the options menu so its items reflect the changed pages.
		getActivity().invalidateOptionsMenu();
	}

	protected void updatePage(int position) {
		currentPage = position;
		// Null until setupPager finds it; otherwise the drop view is given the page and that
		// page's grid size from the adapter.
		if (dropView != null) {
			dropView.setPage(currentPage);
			CursorPagerAdapter<F>.GridPosition gridSize = pagerAdapter.getGridPosition(currentPage);
			dropView.setGridSize(gridSize.column, gridSize.row);
		}
	}

	public void setInterceptDisabled(boolean disallowIntercept) {
		viewPager.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The query returns one column, the MAX of columnName over rows whose value lies between
		// the two bound arguments. It uses contentUri and columnName as they are at the moment the
		// loader is created.
		if (id == LOADER_ID) {
			return new CursorLoader(getActivity(),
					contentUri, new String[] { "MAX(" + columnName + ")" },
					columnName + " BETWEEN ? AND ?", 
					new String [] { "0", "268435455" }, null);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Ignores null data and an adapter that has not been built yet.
		if (loader.getId() == LOADER_ID && pagerAdapter != null && data
				 != null) {
			pagerAdapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter's cursor when the loader is reset.
		if (loader.getId() == LOADER_ID && pagerAdapter != null) {
			pagerAdapter.swapCursor((Cursor)null);
		}
	}
}
