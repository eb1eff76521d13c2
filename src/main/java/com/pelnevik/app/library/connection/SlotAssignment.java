/*
 * Holds the state of four set slots: for each one its set number, level, position, enabled flag
 * and lock flag, plus a shared start and count. The setters write directly into the arrays, except
 * that a level or position of 0 is ignored. toString looks up the type-one targets whose set
 * numbers fill a slot, and formatSortedSets lists the filled set numbers in ascending order.
 */
package com.pelnevik.app.library.connection;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.TargetsObserver;
import com.pelnevik.app.library.target.LightCommand;

import java.util.Arrays;
import java.util.LinkedList;

public class SlotAssignment {
	/**
	 * An instance field sizing the slot arrays; index arguments must be 0..3 or the array access
	 * throws.
	 */
	public final int SLOT_COUNT = 4; // number of slots
	
	private int slotStart = 0;
	private int slotCount = 0;
	
	private boolean[] slotEnabled = new boolean[SLOT_COUNT];
	private int[] slotSet = new int[SLOT_COUNT];
	private int[] slotLevel = new int[SLOT_COUNT];
	private int[] slotPosition = new int[SLOT_COUNT];
	private boolean[] slotLocked = new boolean[]{false, false, false, false};

	public int getSlotStart() {
		return slotStart;
	}

	public int getSlotCount() {
		return slotCount;
	}

	public int getSlotLevel(int index) {
		return slotLevel[index];
	}

	public int getSlotPosition(int index) {
		return slotPosition[index];
	}

	public int getSlotSet(int index) {
		return slotSet[index];
	}

	public boolean isSlotEnabled(int index) {
		return slotEnabled[index];
	}
	
	public boolean isSlotLocked(int index) {
		return slotLocked[index];
	}
	
	public void lockSlot(int index) {
		slotLocked[index] = true;
	}
	
	public void unlockSlot(int index) {
		slotLocked[index] = false;
	}

	public void setSlotEnabled(int index, boolean value) {
		slotEnabled[index] = value;
	}

	public void setSlotStart(int value) {
		slotStart = value;
	}

	public void setSlotCount(int value) {
		slotCount = value;
	}

	/**
	 * A level of 0 is ignored and keeps the old value. Level 1 is stored but disables the slot, so
	 * setSlotLevel(0, 1) leaves slot 0 at level 1 and disabled.
	 */
	public void setSlotLevel(int index, int value) {
		if (value != 0) {
			slotLevel[index] = value;
			slotEnabled[index] = (value > 1); // never enable if level is 0 or 1
		}
	}

	/**
	 * Zero is ignored here as well, so a stored position cannot be reset to 0 through this setter.
	 */
	public void setSlotPosition(int index, int value) {
		if (value != 0) {
			slotPosition[index] = value;
		}
	}

	public void setSlotSet(int index, int value) {
		slotSet[index] = value;
	}

	/**
	 * A set number of 0 marks an empty slot.
	 */
	public boolean hasAnySlotSet() {
		if (slotSet[0] != 0 || slotSet[1] != 0 || slotSet[2] != 0 || slotSet[3] != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Lists "label setNumber" for each type-one target whose set fills a slot, or an empty string
	 * when the core service or box is missing.
	 */
	public String toString() {
		String output = "";
		
		// build a human readable set label for each assigned slot
		CoreService cs = MyApplication.instance.getCoreService();
		if (cs == null) return "";
		TargetsObserver b = cs.getBox();
		if (b == null) return "";
		
		LinkedList<LightCommand> targets = b.getAllTargets();
		for (int i = 0; i < targets.size(); i++) {
			final LightCommand l = targets.get(i);
			if (l.type != 1) continue;
			for (int j = 0; j < SLOT_COUNT; j++) {
				if (l.setNumber == slotSet[j] && slotSet[j] != 0) {
					if (output.length() != 0) {
						output += ", ";
					}
					output += l.label + " " + l.setNumber;
				}
			}
		}
		
		return output;
	}
	
	public String formatSortedSets() {
		String output = "";
		
		// build an array and sort it, then skip '0' and add to output
		int[] arr = Arrays.copyOf(slotSet, SLOT_COUNT);
		Arrays.sort(arr);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == 0) {
				continue;
			}
			String setNumString = arr[i] + " ";
			output += setNumString;
		}
		
		return output;
	}
	
}
