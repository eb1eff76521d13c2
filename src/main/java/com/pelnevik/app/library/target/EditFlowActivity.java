/*
 * Edits a flow set: a numbered set with a chosen count of positions, which the user steps through
 * while each position is sent to the core service. A new set starts in a size step, where prev and
 * next change positionCount between 2 and 32. The next-step button then switches to the walk step,
 * where prev and next move currentPosition and the save item appears. An existing set skips the
 * size step and uses its stored setSize. Saving adds or updates the target through TargetDbHelper
 * with the name, the clamped set number and the count.
 */
package com.pelnevik.app.library.target;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.database.TargetDbHelper;

public class EditFlowActivity extends EditSetActivity {
	/**
	 * Bounds for positionCount in the size step; refreshControls disables the buttons at each end
	 * rather than clamping the value.
	 */
	private static final int minPositions = 2;
	private static final int maxPositions = 32;

	MenuItem saveMenuItem;

	private TextView positionDescription;
	private Button nextButton;
	private Button prevButton;

	private Button nextStepButton;

	private TextView createFlowDescription;

	private int currentPosition;
	private int positionCount;

	/**
	 * True only for a new set until the next-step button is pressed; it decides whether prev and
	 * next change the count or the current position.
	 */
	private boolean sizeStepMode = false;
	private int pendingIndex = -1;

	private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the Done action is handled; returning false leaves other actions to default
			// handling.
			if (actionId != EditorInfo.IME_ACTION_DONE)
				return false;

			setNameView.clearFocus();
			setIdView.clearFocus();

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			// Only the set-number field needs parsing; a name edit just loses focus and hides the
			// keyboard.
			if (v.getId() == R.id.set_id) {

				// parseInt throws on an empty or non-numeric field, in which case the previous
				// number is kept; the clamp only limits a value that parsed.
				try {
					position = LightCommand.clampSetNumber(Integer.parseInt(v
							.getEditableText().toString()));
				} catch (NumberFormatException e) {
					// keep the previous position
				}
				// Rewriting the field shows the clamped or kept number rather than what was typed.
				setIdView.setText(String.valueOf(position));

				// In the walk step this refresh resends the channel command with the new set
				// number.
				refreshControls();
			}

			return true;
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.next) {
				// There is no bounds check here; the enabled state set by refreshControls keeps
				// both values inside their ranges.
				if (sizeStepMode) {
					positionCount++;
				} else {
					currentPosition++;
				}
				refreshControls();
			} else if (id == R.id.prev) {
				if (sizeStepMode) {
					positionCount--;
				} else {
					currentPosition--;
				}
				refreshControls();
			} else if (id == R.id.next_step_button) {
				// Leaving the size step fixes positionCount and starts the walk at currentPosition
				// 0; invalidateOptionsMenu makes onPrepareOptionsMenu show the save item.
				sizeStepMode = false;

				prevButton.setText(R.string.prev);
				nextButton.setText(R.string.next);
				createFlowDescription
						.setText(R.string.create_flow_description);

				nextStepButton.setVisibility(View.INVISIBLE);

				invalidateOptionsMenu();

				refreshControls();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.activity_create_flow);
		bindViews();

		// position comes from the base activity and is clamped before it is shown or sent.
		position = LightCommand.clampSetNumber(position);

		String setDefaultId = String.valueOf(position);
		String setDefaultName = (isNewSet) ? getResources().getString(
				R.string.flow_set_short) : set.label;
		// An existing set keeps its position count in setSize, which matches the count passed
		// to updateFixture on save.
		positionCount = isNewSet ? minPositions : set.setSize;
		currentPosition = 0;

		positionDescription = (TextView) findViewById(R.id.position_description);
		setNameView.setText(setDefaultName);
		setIdView.setText(setDefaultId);

		prevButton = (Button) findViewById(R.id.prev);
		prevButton.setOnClickListener(clickListener);
		
		nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(clickListener);
		
		nextStepButton = (Button) findViewById(R.id.next_step_button);
		nextStepButton.setOnClickListener(clickListener);
		nextStepButton.setVisibility(View.INVISIBLE);

		setNameView.setOnEditorActionListener(editorActionListener);
		setIdView.setOnEditorActionListener(editorActionListener);

		createFlowDescription = (TextView) findViewById(R.id.create_flow_description);

		if (isNewSet) {
			sizeStepMode = true;

			prevButton.setText("-1");
			nextButton.setText("+1");
			createFlowDescription
					.setText(R.string.create_flow_description_size);

			nextStepButton.setVisibility(View.VISIBLE);
		}

		refreshControls();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		saveMenuItem = menu
				.findItem(R.id.menu_general_save);

		// Initial visibility only; onPrepareOptionsMenu sets it again from sizeStepMode each time
		// the menu is prepared.
		saveMenuItem.setVisible(!isNewSet);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		saveMenuItem.setVisible(!sizeStepMode);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_general_save) {
			getCoreService().sendStartup();
			
			String setName = setNameView.getEditableText().toString();
			int setId = position;
			// An unparseable field falls back to position, which the editor listener keeps
			// clamped.
			try {
				setId = LightCommand.clampSetNumber(Integer.parseInt(setIdView
						.getEditableText().toString()));
			} catch (NumberFormatException e) {
				// keep the current position
			}

			// A new set is inserted at desiredPosition; an existing one is updated in place by
			// targetId.
			if (isNewSet) {
				TargetDbHelper.addFixture(setName, setId, positionCount,
						desiredPosition);
			} else {
				TargetDbHelper.updateTarget(targetId, setName, setId, positionCount);
			}

			returnResult();
			finish();

			return true;
		} else if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void refreshControls() {
		if (sizeStepMode) {
			// Example: a positionCount of 2 disables prev and a positionCount of 32 disables next,
			// while the label shows the count after each press.
			prevButton.setEnabled(positionCount > minPositions);
			positionDescription.setText(String.format(getResources().getString(
					R.string.positions_) + " %d", positionCount));

			nextStepButton.setEnabled(true);

			nextButton.setEnabled(positionCount < maxPositions);
		} else {
			prevButton.setEnabled(currentPosition > 0);

			// Example with positionCount 3: currentPosition 2 labels next as add and shows
			// position 3 of 3, and currentPosition 0 disables prev.
			nextButton
					.setText(getResources()
							.getString(
									((currentPosition + 1 == positionCount) ? R.string.add
											: R.string.next)));
			positionDescription.setText(String.format(getResources().getString(
					R.string.position)
					+ " %d "
					+ getResources()
							.getString(R.string.of)
					+ " %d", currentPosition + 1, positionCount));
			// Next is enabled only while another position follows the current one.
			nextButton.setEnabled(currentPosition + 1 < positionCount);
	
			// Sent only in the walk step, on every refresh, with the count, the set number and the
			// zero-based current position.
			getCoreService().sendChannelCommand(positionCount, position, currentPosition);
		}
	}
}
