package com.pelnevik.app.library.database;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.tilepager.Tile;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Wraps the content resolver so tile deletes, inserts and reorders chain into a query pass that
 * rewrites positions; the token passed to each call picks the follow-up in the completion
 * callbacks.
 */
public class TileQueryHandler extends AsyncQueryHandler{

	public String positionColumn = "position",
							checkedColumn = "checked";
	public Uri baseUri = null;

	public String authority = null;
	
	public static final String TAG = "TileQueryHandler";
	public static final boolean DEBUG = false;
	
	//////////////////////////////////////////////////////
	// Setup
	//////////////////////////////////////////////////////
	public TileQueryHandler(ContentResolver cr, Uri baseUri, String authority, String positionColumn){
		super(cr);
		this.baseUri = baseUri;
		this.positionColumn = positionColumn;
		this.authority = authority;
	}

	//////////////////////////////////////////////////////
	// Definitions
	//////////////////////////////////////////////////////
	public static final int TOKEN_DELETE = 1,
		TOKEN_INSERT = 2,
		TOKEN_UPDATE = 3,
		TOKEN_DELETE_RANGE = 4,
		TOKEN_QUERY = 6,
		TOKEN_QUERY_NEXT = 7,
		TOKEN_UPDATE_BATCH = 8;
	//////////////////////////////////////////////////////
	// Queries / Inserts
	//////////////////////////////////////////////////////
	
	
	/**
	 * Queries the tiles positioned at or above the sort threshold
	 * 
	 * @param cookie	links handed on to the follow-up query, may be null
	 */
	public void queryAll(Object cookie){
		
		String[] projection = {"_id", positionColumn};

		// The threshold 268435456 is 1 << 28, just above the 0xfffffff mask used when reading
		// positions, so this pass reads only rows with a bit at or above 28 set, or a value of
		// exactly 1 << 28.
		startQuery(TOKEN_QUERY, cookie, baseUri, projection, 
				positionColumn + " >= ?",
				new String[]{"268435456"}, 
				positionColumn + " ASC");
		
	}
	
	
	public void deleteTile(long timestamp) {
		
        startDelete(
        		TOKEN_DELETE, 
        		null,
        		uriForId(timestamp),
        		null, 
        		null);

		
	}
	
		/**
		 * Deletes every tile whose packed position lies on page currentIndex, then queues a
		 * re-sort that pulls later pages down by one.
		 */
		public void deleteRange(int currentIndex) {
			
			int startPos = Tile.packPosition(currentIndex, 0);
			
			// The last position of the page is the first position of the next page minus one, so
			// BETWEEN covers the whole page inclusively.
			int endPos = Tile.packPosition(currentIndex + 1, 0) - 1;
			
			// trigger update -> query at the end so the grid syncs with the database
			ProgramTileLinks links = new ProgramTileLinks();
			// currentIndex is what the re-sort compares pages against; any value other than -1
			// makes pages after it move back by one.
			links.programId = currentIndex;
			links.currentIndex = currentIndex;
			
	        startDelete(
	        		TOKEN_DELETE_RANGE, 
	        		links,
	        		baseUri,
	        		positionColumn + " BETWEEN ? AND ?", 
	        		new String[]{startPos+"",endPos+""});
	
			
		}
	
	
	public Uri uriForId(long timestamp) {
		return Uri.parse(baseUri + "/" + timestamp);
	}

	//////////////////////////////////////////////////////
	// Reodering Tiles
	//////////////////////////////////////////////////////
	private void applyNextUpdate(ProgramTileLinks links){
		
		
		if (links.links != null && links.links.size() > 0){
			
			ProgramTileLinks.LinkEntry entry = links.links.get(0);
			
			ContentValues values = new ContentValues();
			values.put(positionColumn, entry.index);

			startUpdate(TOKEN_UPDATE_BATCH,
					links,
                    Uri.parse(baseUri + "/" + entry.timestamp), values, null, null);
			
			// The head is removed only after the update is queued, so the callback sees the
			// shortened list; an empty or null list ends the chain.
			links.links.remove(0);
		}
	}
	

	/**
	 * Callbacks
	 */
	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
		
		// Sort link
		if (token == TOKEN_DELETE_RANGE){
			// A range delete leaves a gap, so the re-sort runs with the same links to shift later
			// pages.
			queryAll(cookie);
		}

		
	}
	
	
	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) {
		
		if (token == TOKEN_INSERT){
			queryAll(cookie);
		}
	}

	
	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {

		// TOKEN_UPDATE_BATCH needs a ProgramTileLinks cookie; a different cookie type makes this
		// cast throw.
		if (token == TOKEN_UPDATE_BATCH)
			applyNextUpdate((ProgramTileLinks)cookie);
		else if (token == TOKEN_UPDATE)
			queryAll(cookie);

	}
	

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		
		// Load all the links
		if (token == TOKEN_QUERY){
			
			// A null cookie, as from a plain update or insert, starts an empty link set with no
			// page shift requested, provided ProgramTileLinks defaults currentIndex to -1.
			ProgramTileLinks links = cookie == null ? new ProgramTileLinks() : (ProgramTileLinks)cookie;
			

			// The appended list is reset on every pass so links from an earlier run are not
			// applied twice.
			links.appendedLinks = new LinkedList<ProgramTileLinks.LinkEntry>();
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				// Masking with 0xfffffff keeps the low 28 bits, dropping the flag bit that put
				// this row above the threshold.
				int index = cursor.getInt(cursor.getColumnIndex(positionColumn)) & 0xfffffff;

				links.addLink(cursor.getLong(cursor.getColumnIndex("_id")), index);
				cursor.moveToNext();
			}
			cursor.close();

			
			String[] projection = {"_id", positionColumn};
			
			// query outside of screen
			startQuery(TOKEN_QUERY_NEXT, links, baseUri, projection, 
					positionColumn +
					" < ?",new String[]{
						"268435456"
						},
					positionColumn + " ASC");
			

		}
		
		// Write the links
		if (token == TOKEN_QUERY_NEXT){
			
			// Build links from cursor results and passed in links
			// *For adding*
			
			ProgramTileLinks links = (ProgramTileLinks)cookie;
			
			/** The objective is to mantain order of existing items
			 * and use links to insert new items
			 */
			
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			
			
			// iteration purposes
			int currentIndex = 0;
			
			// lever the individual cursor
			ListIterator<ProgramTileLinks.LinkEntry> linksIterator = links.appendedLinks.listIterator();
			ProgramTileLinks.LinkEntry linkEntry = null;
			
			// pop off first entry
			if (linksIterator.hasNext())
				linkEntry = linksIterator.next();
			

			// Merge loop: runs until both the cursor and the pending links are used up, taking the
			// link first when its position is due, so new tiles are inserted between existing ones
			// in order.
			for (cursor.moveToFirst(); !cursor.isAfterLast() || linkEntry != null;) {
				
				
				// state for this loop
				// if any values differ from original query results later, apply this pass...	

				int index = -1;
				// -1 marks an exhausted cursor, which forces the remaining links to be taken.
				long timestamp = -1;
				
				if (!cursor.isAfterLast()){
					index = cursor.getInt(cursor.getColumnIndex(positionColumn)) & 0xfffffff;
					timestamp = cursor.getLong(cursor.getColumnIndex("_id"));
				}

				boolean hasDifferences = false;
				

				
				if (linkEntry != null && (linkEntry.index <= currentIndex || linkEntry.index <= index || index == -1)){
					
					index = linkEntry.index;
					timestamp = linkEntry.timestamp;
					
					hasDifferences = true;
					
					if (linksIterator.hasNext())
						linkEntry = linksIterator.next();
					else
						linkEntry = null;

				}

				// take cursor entry
				else{
					
					// The cursor moves on only when its row is used; a link taken first leaves the
					// row for the next round.
					cursor.moveToNext();
					
					if (links.currentIndex != -1){
						
						// Rows on pages after the removed one move back one page while keeping
						// their slot.
						if (Tile.getPage(index) > links.currentIndex){
							index = Tile.packPosition(Tile.getPage(index) - 1, Tile.getIndex(index));
							
							hasDifferences = true;
						}

					}

				}
				
				// if the entries sort weird, make them match.
				// blindly insert consecutive entries in the future
				if (index < currentIndex){

					// Positions never go backwards: a row sorting before the last assigned slot
					// gets the next free one.
					index = currentIndex;
					hasDifferences = true;
				}

				// Slot 65535 asks for the next free slot rather than a fixed one.
				if (Tile.getIndex(index) == 65535){

					// start at the first slot if on a new page
					if (Tile.getPage(index) != Tile.getPage(currentIndex)){
						currentIndex = Tile.packPosition(Tile.getPage(index), 0);
					}
					
					// take the next free position
					index = currentIndex;
				
					hasDifferences = true;
				}

				// currentIndex always points one past the last assigned position.
				currentIndex = index + 1;
				
				// page full, continue on the next page
				if (Tile.getIndex(currentIndex) > 11){
					// A page holds slots 0 to 11; at slot 12 the next position rolls over to slot
					// 0 of the next page.
					currentIndex = Tile.packPosition(Tile.getPage(currentIndex)+1,0);
				}
				
				// Only rows whose position actually changed get an update operation.
				if (hasDifferences){
					
					// build the content provider package
					operations.add(
							ContentProviderOperation.newUpdate(Uri.parse(baseUri + "/" + timestamp))
								.withValue(positionColumn, index)
								.build());
					

				}

				
			}
			
			
			cursor.close();
			
			// The whole reorder is applied as one batch off the main thread.
			applyBatch(operations);
		}
		
	}
	
	

	/**
	 * Performs this database update on the background
	 * @param operations list of operations to apply
	 */
	public void applyBatch(ArrayList<ContentProviderOperation> operations){

		
		ApplyBatchTask applyBatchTask = new ApplyBatchTask();
		applyBatchTask.operations = operations;
		applyBatchTask.authority = authority;
		applyBatchTask.execute();
	}
	
	
	

	/**
	 * Update position of a single item
	 * @param position Position to set
	 * @param timestamp uniquely indentifies tile
	 */
	public void updatePosition(int position, long timestamp){
		
		ContentValues values = new ContentValues();
		values.put(positionColumn, position);
		
		startUpdate(TOKEN_UPDATE,
				null,
                Uri.parse(baseUri + "/" + timestamp), values, null, null);
	}
	
	
	/**
	 * Stored as 1 or 0 because ContentValues has no boolean column for the provider.
	 */
	public void setChecked(long timestamp, boolean checked){
		
		ContentValues values = new ContentValues();
		
		if (checked)
			values.put(checkedColumn, 1);
		else
			values.put(checkedColumn, 0);
		
		startUpdate(TOKEN_UPDATE,
				null,
                Uri.parse(baseUri + "/" + timestamp), values, null, null);
		
	}
	
	/**
	 * Updates every row under the base uri, with no selection.
	 */
	public void clearChecked(){
		
		ContentValues values = new ContentValues();
		values.put(checkedColumn, 0);
		startUpdate(TOKEN_UPDATE,
				null,
                baseUri, values, null, null);
		
	}
	
	
    /**
     * Runs applyBatch in the background; a missing application instance or a failing batch leaves
     * the database unchanged and reports nothing.
     */
    private static class ApplyBatchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        	
        }

        /**
         * Apply batch in background
         */
        protected Void runBatch(Void... none) {
            
            if (MyApplication.instance != null){
            	try {
					MyApplication.instance.getContentResolver().applyBatch(authority, operations);
				} catch (Exception e) {
					// failed batches are ignored
				}
            }

            return null;
        }
        
        public ArrayList<ContentProviderOperation> operations = null;
        
        String authority = "";

        @Override
        protected Void doInBackground(Void... params) {
            return runBatch(params);
        }
    }
	
}
