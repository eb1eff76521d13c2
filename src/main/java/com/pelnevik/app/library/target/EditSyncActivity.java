/*
 * Sync set editor on the layout inherited from EditSetActivity. It shows the set's name, or a
 * default name for a new set, with its number, and sends a channel command for that number on
 * start and whenever the number is confirmed with the keyboard's Done action. Save stores the name
 * and clamped number, adding a fixture for a new set or updating the existing target, then returns
 * a result and closes.
 */
package com.pelnevik.app.library.target;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pelnevik.app.library.BaseActivity;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.database.TargetDbHelper;

public class EditSyncActivity extends EditSetActivity {
	MenuItem saveMenuItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContent(R.layout.activity_create_sync);
        bindViews();
        String idStr=String.valueOf(position);
        String nameStr=isNewSet?getResources().getString(R.string.sync_set_short):set.label;
        setNameView.setText(nameStr);
        setIdView.setText(idStr);
        setNameView.setOnEditorActionListener(editorActionListener);
        setIdView.setOnEditorActionListener(editorActionListener);
    }

	@Override
	protected void onStart() {
		super.onStart();
		// A position of -1 means no number yet, so no channel command is sent.
		if(position!=-1) getCoreService().sendChannelCommand(1, position, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		saveMenuItem=menu.findItem(R.id.menu_general_save);
		saveMenuItem.setVisible(true);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId=item.getItemId();
		if(itemId==R.id.menu_general_save) {
			CoreService ic=getCoreService();
			ic.sendStartup();
			String name=setNameView.getEditableText().toString();
			// Integer.parseInt throws on an empty or non-numeric id field, and then the last number
			// is kept. The result is clamped to the valid range of set numbers before saving.
			int id;
			try {
				id=LightCommand.clampSetNumber(Integer.parseInt(setIdView.getEditableText().toString()));
			} catch(NumberFormatException e) {
				id=LightCommand.clampSetNumber(position);
			}
			if(isNewSet) {
				// A new set is stored at the position requested by the caller.
				TargetDbHelper.addFixture(name,id,1,desiredPosition);
			} else {
				TargetDbHelper.updateTarget(targetId, name, id, 1);
			}
			returnResult();
			finish();
			return true;
		}
		if(itemId==android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private final TextView.OnEditorActionListener editorActionListener=new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the Done action is handled; any other action returns false so the default
			// handling runs.
			switch(actionId) {
			case EditorInfo.IME_ACTION_DONE: {
				setNameView.clearFocus();
				setIdView.clearFocus();
				InputMethodManager imm=(InputMethodManager)getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Only the id field changes the number; Done on the name field just closes the
				// keyboard.
				if(v.getId()==R.id.set_id) {
					try {
						position=LightCommand.clampSetNumber(Integer.parseInt(v.getEditableText().toString()));
					} catch(NumberFormatException e) {
						// Invalid input leaves position and the field text as they were, but still
						// consumes the action.
						return true;
					}
					// The field is rewritten with the clamped value, so an out-of-range entry
					// shows the number actually used.
					setIdView.setText(String.valueOf(position));
					getCoreService().sendChannelCommand(1, position, 0);
				}
			} return true;
			}
			return false;
		}
	};
}
