package com.pelnevik.app.library.target;

import android.os.Bundle;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.database.TargetDbHelper;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Flow set editor for accessibility use: the sync set editor, except that the lights added to a
 * flow set are numbered 1..n in list order and the set gets the size n, a new set is named as a
 * flow, and the set number stays editable until the set is first saved. Saving happens on name
 * edits, on finishing, on going home and when a light batch completes.
 */
public class EditFlowActivityTalkback extends EditSyncActivityTalkback {
	/** A flow set has at least two positions; with fewer it would be shown as a sync set. */
	private static final int minPositions=2;

	/** The number of positions stored with the set */
	int setSize=minPositions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An existing set keeps its stored size; a new set starts at minPositions.
		if(!isNewSet) setSize=setRecord.setSize;
	}

	@Override
	protected int newSetName() {
		return R.string.flow_set_short;
	}

	@Override
	protected boolean numberEditableInPreview() {
		// The set number can only be edited while the set has not yet been saved.
		return isNewSet;
	}

	@Override
	protected int setPosition() {
		// Position -1 lists the lights of every position of the flow, and numbers the added
		// lights 1..n in list order with the size n.
		return -1;
	}

	@Override
	protected int addedLightsSize(ArrayList<Long> lightUuids) {
		// One position per added light: five lights give a size of 5.
		return lightUuids.size();
	}

	@Override
	protected void onLightsWritten(LinkedList<CommandMessage> evtList) {
		// One command per light: the flow gets one position per light.
		setSize=Math.max(minPositions,evtList.size());
	}

	@Override
	void saveSet() {
		String name=setNameField.getEditableText().toString();
		if(isNewSet) {
			// desiredPosition is used only on the first insert; updates keep the stored tile.
			TargetDbHelper.addFixture(name,setNumber,setSize,desiredPosition);
			// After the first insert, later saves update the same set and the number is locked.
			isNewSet=false;
			setIdField.setEnabled(false);
		} else {
			TargetDbHelper.updateAddress(name,setNumber,setSize);
		}
	}
}
