/*
 * Feeds an array of tiles to a RecyclerView and tracks which tiles are selected, comparing tiles
 * by labelResId. Clicks are only forwarded to the TileSelectionListener; selection changes through
 * selectTile or setSelectedTiles. Both of those may scroll the layout manager so a selected tile
 * comes into view, then post notifyDataSetChanged to the main looper. bindTile marks a tile as
 * checked when its item is in selectedTiles, and resizes it to the current tileSize.
 */
package com.pelnevik.app.library.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class TileAdapter extends RecyclerView.Adapter {
	Context context = null;
	LinearLayoutManager layoutManager = null;
	/**
	 * Gets the clicked tile's item; the adapter does not change its own selection on a click.
	 */
	TileSelectionListener selectionListener = null;
	
	private boolean multiSelect = false;
	/**
	 * Views are created with this size; when it changes, setTileSize triggers a refresh and
	 * bindTile resizes existing views.
	 */
	int tileSize = 0; // set through setTileSize, after tiles are created
	boolean tilesClickable = true;
	
	ArrayList<SortTile.TileItem> selectedTiles = new ArrayList<SortTile.TileItem>();
	
	public TileAdapter(Context context, LinearLayoutManager layoutManager) {
		this.context = context;
		this.layoutManager = layoutManager;
		
		// placeholder tile, so the array is never empty
		tiles = new SortTile.TileItem[1];
		tiles[0] = new SortTile.TileItem();
	}
	
	public void setMultiSelect(boolean isMultiSelect) {
		multiSelect = isMultiSelect;
	}
	
	public void setTilesClickable(boolean clickable) {
	}
	
	public static interface TileSelectionListener {
		public void onTileSelected(SortTile.TileItem tile);
	}

	
	public void setSelectionListener(TileSelectionListener listener) {
		selectionListener = listener;
	}
		
		
	private SortTile.TileItem[] tiles;
	
	/**
	 * With a selection, it scrolls to the first selected tile as found in the new array; otherwise
	 * it posts a refresh.
	 */
	public void setTiles(SortTile.TileItem[] newTiles) {
		tiles = newTiles;
		
		// scroll to the first selected tile, or just refresh
		if (selectedTiles.size() > 0) {
			scrollToTile(selectedTiles.get(0));
		} else {
			// Posting to the main looper makes the refresh run on the UI thread even when the
			// caller is on another thread.
			Handler h = new Handler(Looper.getMainLooper());
	 		h.post(new Runnable() { public void run() { notifyDataSetChanged(); } });
		}
	}
	
	/* Use this to refresh without changing the selected items */
	public void scheduleRefresh() {
		Handler h = new Handler(Looper.getMainLooper());
 		h.post(new Runnable() { public void run() { notifyDataSetChanged(); } });
	}
	
	/**
	 * Null entries are skipped but still counted, so the index matches the adapter position.
	 */
	public int indexOfTile(SortTile.TileItem t) {
		int index = 0;
		for (SortTile.TileItem i : getTiles()) {
			if (i != null && i.labelResId == t.labelResId) {
				return index;
			}
			++index;
		}
		return -1;
	}
		
	public boolean isTileSelected(SortTile.TileItem t) {
		return SelectionQuery.containsTile(selectedTiles, t);
	}
	
	public ArrayList<SortTile.TileItem> getSelectedTiles() {
		return selectedTiles;
	}
	
	public void setSelectedTiles(ArrayList<SortTile.TileItem> newSelectedTiles) {
		// Copies the list, so later changes to the caller's list do not change the selection.
		selectedTiles = new ArrayList<SortTile.TileItem>(newSelectedTiles);
		// scroll in the position the first selected product tile if needed and it's not already visible
		if (selectedTiles.size() > 0) {
			int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
			int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
			boolean onScreen = false;
			for (SortTile.TileItem item : selectedTiles) {
				int pos = indexOfTile(item);
	 			// If any selected tile is already visible the view is left where it is; otherwise
	 			// it scrolls to the first selected tile.
	 			if (pos >= firstVisiblePosition && pos <= lastVisiblePosition) {
	 				onScreen = true;
	 			}
			}
				
			if (!onScreen) {
				scrollToTile(selectedTiles.get(0));
			}
		}

		Handler h = new Handler(Looper.getMainLooper());
 		h.post(new Runnable() { public void run() { notifyDataSetChanged(); } });
	}
	
	public void selectTile(SortTile.TileItem item, boolean wantSelect) {
		
		// In single-select mode the old selection is cleared first, so deselecting leaves nothing
		// selected.
		if (!multiSelect) {
			selectedTiles.clear();
		}
		if (wantSelect) {
			selectedTiles.add(item);
		} else {
			if (multiSelect && SelectionQuery.containsTile(selectedTiles, item)) {
				selectedTiles.remove(SelectionQuery.indexOfTile(selectedTiles, item));
			}
		}
		
		// if the selected item is outside our view, scroll to it
		int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
		int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
		int p = indexOfTile(item);
	
		// but leave scrollbar position alone if product is already visible
		if (((p < firstVisiblePosition) || (p > lastVisiblePosition)) && wantSelect) {
			scrollToTile(item);
		}
		
		Handler h = new Handler(Looper.getMainLooper());
 		h.post(new Runnable() { public void run() { notifyDataSetChanged(); } });
	}
	
	public void scrollToTile(SortTile.TileItem tile) {
		if (layoutManager != null) {
			int p = indexOfTile(tile);
			if (p != -1) {
				// The offset places the tile half a tile in from the start of the list.
				layoutManager.scrollToPositionWithOffset(p, tileSize / 2);
			}
		}
	}
	
	public SortTile.TileItem[] getTiles() {
		return tiles;
	}
	
	/**
	 * Every view shares tileClickListener, which finds the item through the clicked SortTile.
	 */
	public TileViewHolder createTileViewHolder(ViewGroup parent, int viewType) {
		SortTile t = new SortTile(parent.getContext());
		
		// the tile size may be updated later through setTileSize
		t.setLayoutParams(new FrameLayout.LayoutParams(tileSize, tileSize));
		t.setClickable(tilesClickable);
		t.setOnClickListener(tileClickListener);
		
		return new TileViewHolder(t);
	}
	
	public void bindTile(TileViewHolder holder, int pos) {
		holder.setTileData(tiles[pos]);
		// The checked state is recomputed on each bind, because recycled views may still show
		// another tile's state.
		holder.tileView.setChecked(SelectionQuery.containsTile(selectedTiles, holder.getTileData()));
		// The height is compared with tileSize, and the layout params are only replaced when they
		// differ.
		if (holder.tileView.getHeight() != tileSize) { // if the size changed
			holder.tileView.setLayoutParams(new FrameLayout.LayoutParams(tileSize, tileSize));
		}
	}
	
	/*
	 * Triggered by tile clicks.
	 */
	final View.OnClickListener tileClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			SortTile tile = (SortTile)view;
			if (selectionListener != null) {
				selectionListener.onTileSelected(tile.item);
			}
		}
	};
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createTileViewHolder(parent, viewType);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		bindTile((TileViewHolder)holder, pos);
	}
	
	@Override
	public int getItemCount() {
		return tiles.length;
	}

	public void setTileSize(int w) {
		Log.w("adapter", "mHeight = " + w);
		// An unchanged size returns early, so no redundant refresh is posted.
		if (tileSize == w) return;
		tileSize = w;
		scheduleRefresh();
	}


}
