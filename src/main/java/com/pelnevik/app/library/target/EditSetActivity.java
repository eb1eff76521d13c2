package com.pelnevik.app.library.target;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.pelnevik.app.library.BaseActivity;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.database.TargetDbHelper;

/**
 * Base of the plain set editors (EditSyncActivity, EditFlowActivity). It reads the set being
 * edited, or for a new set the box's free set number and the wanted tile position; the subclasses
 * preview the set on the lights and save it through their menu.
 */
@SuppressLint("Registered")
public class EditSetActivity extends BaseActivity {
	/**
	 * Stays true unless the intent names an existing set.
	 */
	protected boolean isNewSet=true;
	/** The set number; -1 while unknown */
	protected int position=-1;
	/** The stored target of an existing set; null for a new set */
	protected LightCommand set=null;
	protected EditText setNameView;
	protected EditText setIdView;
	protected int desiredPosition=-1;
	/** The id (_id) of the stored target; -1 for a new set */
	protected long targetId=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// An extra set id means an existing set is edited. Without it, a new set takes the number
		// the box reports as free.
		if(getIntent().hasExtra("extra_set_id")) {
			// hasExtra was true, so getExtras() holds the id here.
			targetId=getIntent().getExtras().getLong("extra_set_id",-1);
			set=TargetDbHelper.getTarget(targetId);
			isNewSet=false;
			// An existing set keeps its stored number.
			position=set.setNumber;
		} else {
			// Callers opening a new set must still pass extras, because getExtras() is read
			// directly here.
			desiredPosition=getIntent().getExtras().getInt("extra_desired_position",-1);
			CoreService ci=getCoreService();
			// Stays -1 when the service is not available.
			if(ci!=null) position=ci.getBoxStatus();
		}
	}

	protected void bindViews() {
		setNameView=(EditText)findViewById(R.id.set_name);
		setIdView=(EditText)findViewById(R.id.set_id);
	}

	protected void returnResult() {
		Intent returnIntent=new Intent();
		// The result always carries 0; callers can only see that the editor finished with
		// RESULT_OK.
		returnIntent.putExtra("result",0);
		setResult(Activity.RESULT_OK,returnIntent);
	}

	@Override
	public void onBackPressed() {
		// Leaving without saving ends the preview, so the box does not stay in the set editing
		// state.
		CoreService ci=getCoreService();
		if(ci!=null) ci.sendStartup();
		// No result is set here, so leaving by back returns whatever an earlier returnResult set,
		// or none.
		finish();
	}
}
