/*
 * Turns the user's tile selections into SQL WHERE and ORDER BY bodies for the target list. Tiles
 * are told apart only by labelResId: values 0..255 are set numbers, 256..265 are sort modes,
 * 356..360 are filters, 455 is the current-target tile, 510 is a placeholder, and 511 or more
 * encode a product id. distributeTiles sorts one mixed tile list into the product, set and filter
 * lists. buildWhereClause ANDs one OR-group per list, so any selected product, set or filter
 * matches. The placeholder tile is dropped each time a list is read, and resetTiles and
 * distributeTiles put it back into any list that would otherwise be empty.
 */
package com.pelnevik.app.library.connection;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.TargetsObserver;
import com.pelnevik.app.library.target.LightCommand;

import java.util.ArrayList;
import java.util.List;

public class SelectionQuery {
	/**
	 * Any labelResId up to this value is treated as a set number in distributeTiles and in the set
	 * clauses.
	 */
	public static final int SET_LIMIT = 255;

	/**
	 * Sort codes are compared with sortMode.labelResId in buildOrderBy.
	 */
	public static final int SORT_NONE = 256;
	public static final int SORT_DMX_ADDRESS = 257;
	public static final int SORT_SETS_STRING = 258;
	public static final int SORT_RSSI = 259;
	public static final int SORT_PRODID_NAME = 260;
	public static final int SORT_ALARM = 261;
	public static final int SORT_INPUT_SELECT = 262;
	public static final int SORT_NAME = 263;
	public static final int SORT_BATTERY = 264;
	public static final int SORT_CRMX_STATE = 265;
	
	/**
	 * Filter codes; buildWhereClause turns each into an input_select or alarm condition.
	 */
	public static final int FILTER_NONE = 356;
	public static final int FILTER_CRMX = 357;
	public static final int FILTER_SET_INPUT = 358;
	public static final int FILTER_INPUT_255 = 359;
	public static final int FILTER_ALARM = 360;
	
	/**
	 * Lies above SET_LIMIT but is still routed to the set list by distributeTiles.
	 */
	public static final int CURRENT_TARGET = 455;
	public static final int PLACEHOLDER = 510; // last allowed item
	/**
	 * A product tile's labelResId minus this offset is the prodid, for example 523 gives prodid
	 * 12.
	 */
	public static final int PRODID_OFFSET = 511; // product tiles start here
	
	/**
	 * Starts by product id and then name; resetSortMode switches to SORT_NONE instead.
	 */
	private SortTile.TileItem sortMode = new SortTile.TileItem(SORT_PRODID_NAME);
	
	public SelectionQuery() { 
	}
	/**
	 * Deep copy: each tile is copied, so editing this query's lists leaves the source query
	 * unchanged. The set settings (includeSets, setNumber, setPosition, excludedSetNumber) are
	 * copied as well, so a copy edited on the filter page keeps excluding the set's lights.
	 */
	public SelectionQuery(SelectionQuery sq) {
		sortMode = new SortTile.TileItem(sq.sortMode); 
		
		setTiles = new ArrayList<SortTile.TileItem>();
		for (SortTile.TileItem t : sq.setTiles) {
			setTiles.add(new SortTile.TileItem(t));
		}
		
		productTiles = new ArrayList<SortTile.TileItem>();
		for (SortTile.TileItem t : sq.productTiles) {
			productTiles.add(new SortTile.TileItem(t));
		}
		
		filterTiles = new ArrayList<SortTile.TileItem>();
		for (SortTile.TileItem t : sq.filterTiles) {
			filterTiles.add(new SortTile.TileItem(t));
		}
		includeSets = sq.includeSets;
		setNumber = sq.setNumber;
		setPosition = sq.setPosition;
		excludedSetNumber = sq.excludedSetNumber;
		
	}
	
	public void setSortMode(SortTile.TileItem mode) {
		sortMode = mode;
	}
	
	public String[] getColumnNames() { return null;
    }

	/**
	 * Returns an SQL ORDER BY body without the keyword, or null when no case matches. SORT_NONE
	 * orders by uuid alone.
	 */
	public String buildOrderBy() {
		String sql = "";
		
		switch (sortMode.labelResId) {
			// Returns at once because uuid is already the whole order, so the uuid tiebreaker
			// below is not added a second time.
			case SORT_NONE: return "uuid ASC ";
			case SORT_DMX_ADDRESS: sql += "dmx_address ASC"; break;
			case SORT_SETS_STRING: sql += "sets_string COLLATE UNICODE ASC"; break;
			case SORT_RSSI: sql += "rssi ASC"; break;
			case SORT_PRODID_NAME: sql += "prodid ASC, name_sortable COLLATE UNICODE ASC"; break;
			case SORT_ALARM: sql += "alarm DESC"; break;
			case SORT_INPUT_SELECT: sql += "input_select DESC"; break;
			case SORT_NAME: sql += "name_sortable COLLATE UNICODE ASC"; break;
			case SORT_BATTERY: sql += "batt_level ASC"; break;
			case SORT_CRMX_STATE: sql += "(input_select = 5 OR input_select = 13) DESC, " + // show CRMX targets before other targets
					"is_crmx_paired ASC, is_crmx_connected ASC, is_crmx_receiving_dmx ASC, crmx_signal_level ASC"; break;
		}
		
		// A sort code outside the listed cases leaves sql empty, and the caller gets null.
		if (sql.isEmpty()) return null;
		// uuid breaks ties so rows with equal sort keys keep a fixed order.
		return sql + ", uuid ASC ";
	}
	
	/**
	 * Matches on labelResId alone and returns the first hit, or -1 when no tile matches.
	 */
	public static int indexOfTile(ArrayList<SortTile.TileItem> tileList, SortTile.TileItem tile) {
		int i = 0;
		for (SortTile.TileItem t : tileList) {
			if (t.labelResId == tile.labelResId) {
				return i;
			}
			++i;
		}
		return -1;
	}

	public static boolean containsTile(ArrayList<SortTile.TileItem> tileList, SortTile.TileItem tile) {
		if (tile == null) return false;
		for (SortTile.TileItem t : tileList) {
			if (t.labelResId == tile.labelResId) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Works on a copy, so the stored list keeps its placeholder; only the first placeholder is
	 * removed.
	 */
	private ArrayList<SortTile.TileItem> withoutPlaceholder(ArrayList<SortTile.TileItem> tileList) {
		ArrayList<SortTile.TileItem> newList = new ArrayList<SortTile.TileItem>(tileList);
		
		int i = indexOfTile(newList, new SortTile.TileItem(PLACEHOLDER));
		if (i != -1) {
			newList.remove(i);
		}
		
		return newList;
	}
	
	private boolean includeSets = false;
	public void setIncludeSets(boolean includeSets) {
		this.includeSets = includeSets;
	}
	
	public String buildWhereClause() {
		// Only rows whose info and name have been received are listed.
		String sql = "info_received > 0 AND name_received > 0"; // sql "WHERE" clause does not include the word "WHERE" itself
		
		if (includeSets) {
			sql += " AND sets_received > 0 ";
		}
			
		// Selected products form one OR-group; for example tiles 512 and 515 give "(prodid = 1 OR
		// prodid = 4)".
		ArrayList<SortTile.TileItem> ptList = withoutPlaceholder(productTiles);
				
		if (ptList.size() > 0) {
			if (!sql.isEmpty()) {
				sql += " AND ";
			}
			sql += "(";
		
			boolean first = true;
			for (SortTile.TileItem t : ptList) {
				if (!first) {
					sql += " OR ";
				}
				first = false;
				sql += "prodid = " + (t.labelResId - PRODID_OFFSET);
			}
		
			sql += ")";
		}
		
		// An excluded set overrides the set tiles and the set slot: neither is applied while this
		// is not -1. For 7, rows holding set 7 in any of the four slots are dropped.
		if (excludedSetNumber != -1) {
			if (!sql.isEmpty()) {
				sql += " AND ";
			}
			sql += " ( ";
			
			sql += "set_1_num != " + excludedSetNumber + " AND ";
			sql += "set_2_num != " + excludedSetNumber + " AND ";
			sql += "set_3_num != " + excludedSetNumber + " AND ";
			sql += "set_4_num != " + excludedSetNumber + " ) ";
			
		} else {
		
			ArrayList<SortTile.TileItem> setTilesCopy = withoutPlaceholder(setTiles);
			if (setTilesCopy.size() > 0) {
				if (!sql.isEmpty()) {
					sql += " AND ";
				}
				
				sql += "(";
			
				boolean first = true;
				for (SortTile.TileItem t : setTilesCopy) {
					if (!first) {
						sql += " OR ";
					}
					first = false;
				
					
					// CURRENT_TARGET keeps only rows that belong to none of the type-1 targets'
					// sets. With no core service or box the always-true condition is appended.
					if (t.labelResId == CURRENT_TARGET) {
						// make an exclusion, to type-1 only
						CoreService cs = MyApplication.instance.getCoreService();
						if (cs != null) {
							TargetsObserver b = cs.getBox();
							if (b != null) {
								// Each type-one target's set number must be absent from all four
								// slots, and the per-target conditions are joined with AND.
								List<LightCommand> oneTarget = b.getTypeOneTargets();
								if (oneTarget.size() > 0) {
						
									sql += " ( ";
									boolean first2 = true;
									for (LightCommand l : oneTarget) {
										if (!first2) {
											sql += " AND ";
										}
										first2 = false;
										
										sql += "set_1_num != " + l.setNumber + " AND ";
										sql += "set_2_num != " + l.setNumber + " AND ";
										sql += "set_3_num != " + l.setNumber + " AND ";
										sql += "set_4_num != " + l.setNumber;
									}
									sql += " ) ";
									
								} else { // no type-1 targets, so use an always-true condition
									sql += " 1 ";
								}
							} else {
								sql += " 1 ";
							}
						} else {
							sql += " 1 ";
						}
						
					} else { // for all other sets
						// A set tile's labelResId is the set number itself, which may appear in
						// any of the four set slots.
						sql += "set_1_num = " + t.labelResId + " OR ";
						sql += "set_2_num = " + t.labelResId + " OR ";
						sql += "set_3_num = " + t.labelResId + " OR ";
						sql += "set_4_num = " + t.labelResId;
					}
				}
			
				sql += ")";
			}
		
			// Requires the set in any slot. When a position is also given, it must be in that same
			// slot; setNumber 3 with position 2 gives "( set_1_num = 3 AND set_1_pos = 2 ) OR ..."
			// for each slot.
			if (setNumber != -1) {
				if (!sql.isEmpty()) {
					sql += " AND ";
				}
				sql += " ( ";
				
				sql += "( set_1_num = " + setNumber;
				if (setPosition != -1) {
					sql += " AND set_1_pos = " + setPosition;
				}
				sql += " ) ";
				
				sql += " OR ";
				sql += "( set_2_num = " + setNumber;
				if (setPosition != -1) {
					sql += " AND set_2_pos = " + setPosition;
				}
				sql += " ) ";
				
				sql += " OR ";
				sql += "( set_3_num = " + setNumber;
				if (setPosition != -1) {
					sql += " AND set_3_pos = " + setPosition;
				}
				sql += " ) ";
				
				sql += " OR ";
				sql += "( set_4_num = " + setNumber;
				if (setPosition != -1) {
					sql += " AND set_4_pos = " + setPosition;
				}
				sql += " ) ";
				
				sql += " ) ";
			}
		}
			
		// The filters are ORed, so a row passing any selected filter is kept.
		ArrayList<SortTile.TileItem> filterTilesCopy = withoutPlaceholder(filterTiles);
		
		if (filterTilesCopy.size() > 0) {
			if (!sql.isEmpty()) {
				sql += " AND ";
			}
			sql += "(";
		
			boolean first = true;
			for (SortTile.TileItem t : filterTilesCopy) {
				if (!first) {
					sql += " OR ";
				}
				first = false;
			
				switch (t.labelResId) {
					case FILTER_CRMX: sql += "(input_select = 5 OR input_select = 13)"; break;
					case FILTER_SET_INPUT: sql += "(input_select = 2 OR input_select = 10)"; break;
					case FILTER_INPUT_255: sql += "(input_select = 255)"; break;
					case FILTER_ALARM: sql += "(alarm = 1 )"; break;
				}
			}
		
			sql += ")";
		}
		
		if (sql.isEmpty()) return null;
		return sql;
	}
	
	
	/**
	 * The getters hand out these live lists and the setters store the caller's list without
	 * copying, so edits made by either side are shared.
	 */
	private ArrayList<SortTile.TileItem> productTiles = new ArrayList<SortTile.TileItem>();
	private ArrayList<SortTile.TileItem> setTiles = new ArrayList<SortTile.TileItem>();
	private ArrayList<SortTile.TileItem> filterTiles = new ArrayList<SortTile.TileItem>();
		
	/**
	 * -1 means no set slot restriction, and setPosition -1 means any position in that set.
	 */
	private int setNumber = -1;
	private int setPosition = -1;
	
	private int excludedSetNumber = -1; // special kind of set query - set numbers to exclude from results shown
	
	/**
	 * Order and duplicates are ignored: [1, 1, 2] and [2, 1] count as the same.
	 */
	private boolean sameTileLists(ArrayList<SortTile.TileItem> list1, ArrayList<SortTile.TileItem> list2) {
		for (SortTile.TileItem t : list1) {
			if (!containsTile(list2, t)) {
				return false;
			}
		}
		
		for (SortTile.TileItem t : list2) {
			if (!containsTile(list1, t)) {
				return false;
			}
		}
		
		return true;
	}
	
	// This compares the functional content of two SelectionQueries and returns true if they are not equal
	public boolean differsFrom(SelectionQuery sq) {
		if (!sameTileLists(sq.productTiles, productTiles)) return true;
		if (!sameTileLists(sq.setTiles, setTiles)) return true;
		if (!sameTileLists(sq.filterTiles, filterTiles)) return true;
		return false;
	}
	
	public void setProductTiles(ArrayList<SortTile.TileItem> tiles) {
		productTiles = tiles;
	}
	
	public void setSetTiles(ArrayList<SortTile.TileItem> tiles) {
		setTiles = tiles;
	}
	
	public void setFilterTiles(ArrayList<SortTile.TileItem> tiles) {
		filterTiles = tiles;
	}
	
	public boolean hasSelection() {
		if (withoutPlaceholder(productTiles).size() > 0) return true;
		if (withoutPlaceholder(setTiles).size() > 0) return true;
		if (withoutPlaceholder(filterTiles).size() > 0) return true;
		return false;
	}
	
	/**
	 * Copies each tile in the order products, filters, then sets, with placeholders left out.
	 */
	public SortTile.TileItem[] toTileArray() {
		ArrayList<SortTile.TileItem> ptList = withoutPlaceholder(productTiles);
		ArrayList<SortTile.TileItem> setList = withoutPlaceholder(setTiles);
		ArrayList<SortTile.TileItem> filterList = withoutPlaceholder(filterTiles);
		
		SortTile.TileItem arr[] = new SortTile.TileItem[ptList.size() + setList.size() + filterList.size()]; 
		
		int j = 0;
		for (SortTile.TileItem t : ptList) {
			arr[j++] = new SortTile.TileItem(t);
		}
		for (SortTile.TileItem t : filterList) {
			arr[j++] = new SortTile.TileItem(t);
		}
		for (SortTile.TileItem t : setList) {
			arr[j++] = new SortTile.TileItem(t);
		}
		
		return arr;
	}
	
	/**
	 * Each list ends up holding just one placeholder tile.
	 */
	public void resetTiles() {
		productTiles.clear();
		productTiles.add(new SortTile.TileItem(PLACEHOLDER));
		
		setTiles.clear();
		setTiles.add(new SortTile.TileItem(PLACEHOLDER));
		
		filterTiles.clear();
		filterTiles.add(new SortTile.TileItem(PLACEHOLDER));
	}
	
	public void resetSortMode() {
		sortMode = new SortTile.TileItem(SORT_NONE);
	}

	public SortTile.TileItem getSortMode() {
		return sortMode;
	}
	
	public ArrayList<SortTile.TileItem> getProductTiles() {
		return productTiles;
	}
	
	public ArrayList<SortTile.TileItem> getSetTiles() {
		return setTiles;
	}
	
	public ArrayList<SortTile.TileItem> getFilterTiles() {
		return filterTiles;
	}
	
	// distribute an array of tiles into product, set and filter tile lists
	public void distributeTiles(ArrayList<SortTile.TileItem> tiles) {
		productTiles.clear();
		setTiles.clear();
		filterTiles.clear();
		
		for (SortTile.TileItem t : tiles) {
			if (t.labelResId <= SET_LIMIT || t.labelResId == CURRENT_TARGET) {
				setTiles.add(t);
			} else if (t.labelResId <= PLACEHOLDER) {
				filterTiles.add(t);
			} else if (t.labelResId >= PRODID_OFFSET) {
				productTiles.add(t);
			}
		}
		
		// A list left empty gets a placeholder, as resetTiles also does.
		if (productTiles.size() == 0) {
			productTiles.add(new SortTile.TileItem(PLACEHOLDER));
		}
		if (setTiles.size() == 0) {
			setTiles.add(new SortTile.TileItem(PLACEHOLDER));
		}
		if (filterTiles.size() == 0) {
			filterTiles.add(new SortTile.TileItem(PLACEHOLDER));
		}
	}
	
	public boolean hasSetTiles() {
		return (withoutPlaceholder(setTiles).size() > 0);
	}
	
	public void setSetSlot(int number, int pos) {
		setNumber = number;
		setPosition = pos;
	}
	
	public void setExcludedSetNumber(int sn) {
		excludedSetNumber = sn;
	}
}
