/*
 * Binds a tile view to a RecyclerView row and stores or reads its SortTile.TileItem.
 */
package com.pelnevik.app.library.connection;

import android.support.v7.widget.RecyclerView;

import com.pelnevik.app.library.tilepager.Tile;

public class TileViewHolder extends RecyclerView.ViewHolder {
	public Tile tileView;
	
	public TileViewHolder(Tile t) {
		super(t);
		tileView = t;
	}
	
	/**
	 * The cast requires tileView to be a SortTile, which is what TileAdapter creates.
	 */
	public void setTileData(SortTile.TileItem t) {
		((SortTile)tileView).item = t;
	}
	
	public SortTile.TileItem getTileData() {
		if (((SortTile)tileView).item != null) {
			return ((SortTile)tileView).item;
		}
		return null;
	}

}
