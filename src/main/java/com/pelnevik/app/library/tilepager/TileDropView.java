/*
 * Sits over one page of the tile grid and turns drag coordinates into a cell index by the grid's
 * size, padding and spacing rules. It reports hover changes, drops, and drag start and end to a
 * DropListener. setPage and setGridSize must be called first so the page number and cell indexes
 * match the grid shown. The dragged view comes from the drag event's local state and must be a
 * Tile, whose packed position and database id are passed to the listener.
 */
package com.pelnevik.app.library.tilepager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.config.Config;

/**
 * a Grid aware View that allows to detect drop events on free space.
 * 
 * Supports:
 * - detecting drop positions in a grid
 * 
 */
public class TileDropView extends View {

	// View related parameters
	private int columns = 1;
	/**
	 * Columns and rows start at 1 so the cell-size divisions work before setGridSize; both must
	 * stay positive.
	 */
	private int rows = 1;
	private int tileSpacing;
	private int page = 0;

	private static final String TAG = "TileDropView";
	public static final boolean DEBUG = Config.DEBUG;

	public interface DropListener
	{
	    public void onPositionEntered(int page, int position);
	    public void onPositionExited(int page, int position);
	    public void onPageExited(int page);
	    
	    public void onDragStarted(int page, int position);
	    public void onTileDropped(int page, int position, long tileId);
	    public void onDragEnded(int page);
	}
	
	/**
	 * Cell under the drag, or -1 when the pointer is outside the grid.
	 */
	private int hoverPosition = -1;
	private DropListener listener = null;
	
	public TileDropView(Context context) 
	{
		super(context);
		init();
	}

	public TileDropView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}

	public TileDropView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private void init()
	{
		// The padding is applied to the view and reused by updateHoverPosition to find where the
		// cells start.
		int padding = getResources().getDimensionPixelSize(R.dimen.tile_page_padding);
		tileSpacing = getResources().getDimensionPixelSize(R.dimen.tile_spacing);
		setPadding(padding, padding, padding, padding);
	}



    /**
     * Tile size is the smaller of the per-column and per-row fit, and leftover width is split
     * evenly on both sides. Example: 1000x800 px, padding 20, spacing 10, 4x3 grid gives
     * size_w=232, size_h=246, tileSize=232 and offsetX=1; a point at 300,300 gives row 1, column
     * 1, position 5. Passing -1,-1 falls outside the bounds and clears the hover.
     */
    private void updateHoverPosition(float x, float y)
    {    	
    	int width = getWidth();
    	int height = getHeight();

    	int paddingX = getPaddingLeft() + getPaddingRight();
    	int paddingY = getPaddingTop() + getPaddingBottom();
    	
        int size_w = (width - paddingX - tileSpacing * (columns - 1)) / columns;        
        int size_h = (height - paddingY - tileSpacing * (rows - 1)) / rows;
        int tileSize = Math.min(size_w, size_h);

        // center the grid
        int offsetX = (width - (paddingX + columns * tileSize + tileSpacing * (columns - 1))) / 2;

        int newHoverPosition = -1;
        if (x > offsetX && y > getPaddingTop()
                && x < getWidth() - offsetX 
                && y < getHeight())
        {
        	int row = ((int)y - getPaddingTop()) / (tileSize + tileSpacing);
            // Cells start after the padding and repeat every tile plus one gap, as the grid lays
            // them out; a point in a gap counts toward the tile before it.
            int column = ((int)x - offsetX - getPaddingLeft()) / (tileSize + tileSpacing);
            if (column < columns)
                newHoverPosition = (row * columns) + column;
        }

        // Catches rows below the last one, which the bounds check above does not exclude.
        if (newHoverPosition >= columns * rows)
            newHoverPosition = -1;
        // Listeners hear only real changes, with the old cell's exit before the new cell's enter.
        if (hoverPosition != newHoverPosition)
        {
            if (hoverPosition != -1 && listener != null)
                listener.onPositionExited(page, hoverPosition);
            if (newHoverPosition != -1 && listener != null)
                listener.onPositionEntered(page, newHoverPosition);             

            hoverPosition = newHoverPosition;                
        }
    }
	
	@Override
	public boolean onDragEvent(DragEvent event)
	{		
		switch (event.getAction()) 
		{
			case (DragEvent.ACTION_DRAG_STARTED):
	               if (listener != null)
	               {
	            		// The local state is the dragged Tile; its packed position is split into
	            		// page and index.
	            		Tile tile = (Tile)((View)event.getLocalState());
	            		listener.onDragStarted(Tile.getPage(tile.getPosition()), Tile.getIndex(tile.getPosition()));
	               }
				break;

			case (DragEvent.ACTION_DRAG_ENDED): 
			{
				updateHoverPosition(-1, -1);
				View view = (View)event.getLocalState();
				Tile tile = (Tile)view;

				// correct visibility of view in case the drop was not handled
				if (event.getResult() == false && view.getVisibility() != View.VISIBLE)
					view.setVisibility(View.VISIBLE);
					
				if (listener != null)
					listener.onDragEnded(Tile.getPage(tile.getPosition()));
				break;
			}

			case (DragEvent.ACTION_DRAG_ENTERED): 
		        updateHoverPosition(event.getX(), event.getY());
				break;

			case (DragEvent.ACTION_DRAG_EXITED): 
		        // Leaving the view clears the hover, which fires onPositionExited, before
		        // onPageExited.
		        updateHoverPosition(-1, -1);

		        if (listener != null)
		            listener.onPageExited(page);
				break;
				
			case (DragEvent.ACTION_DRAG_LOCATION): 
				updateHoverPosition(event.getX(), event.getY());				
				break;

			case (DragEvent.ACTION_DROP):
		        
		        // update the hover position for the drop location
		        updateHoverPosition(event.getX(), event.getY());
		        View view = (View)event.getLocalState();
		        Tile tile = (Tile)view;
		        // A drop outside any cell reports nothing to the listener and only restores the
		        // dragged tile's visibility.
		        if (hoverPosition != -1)
		        {
		            if (listener != null)
		                listener.onTileDropped(page, hoverPosition, tile.getDbId());

		            if (DEBUG == true)
		                Log.d(TAG, "dropped at " + event.getX() + "," + event.getY() + 
		                " = page " + page + " position " + hoverPosition);
		        }
		        else // if no hover position 
		        {
		        	// show the dragged tile again if lost
		        	if (view.getVisibility() != View.VISIBLE)
		        		view.setVisibility(View.VISIBLE);
		        }
				break;
		
			default: break;
	   }   
	   // Returning true for every action keeps this view receiving the rest of the drag and, for
	   // ACTION_DROP, marks the drop as accepted in the result seen at ACTION_DRAG_ENDED.
	   return true;
	}

	// set the page
	public void setPage(int page) 
	{
		this.page = page;
	}

	// set the grid size
	public void setGridSize(int newColumns, int newRows) 
	{
		columns = newColumns;
		rows = newRows;		
	}

	// set the drag listener
    public void setDropViewListener(DropListener listener) 
    {
    	this.listener = listener;
    }

}
