/*
 * Offers five kinds of program to add: default, a clone of the current output, tap sync, blackout
 * and strobe. Each option has a preview tile built in onCreate. A click builds the matching
 * Program, gives it the position passed in the launching intent, and saves it asynchronously. It
 * then returns RESULT_OK with "result" 0 and finishes. Without intent extras or a core service,
 * the activity closes right away.
 */
package com.pelnevik.app.library.programs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.BaseActivity;
import com.pelnevik.app.library.database.ProgramsDatabase;

public class AddProgramActivity extends BaseActivity {
	private View addProgramButton;
	private View addFromOutputButton;
	private View tapSyncButton;
	private View blackoutButton;
	private View strobeButton;

	/**
	 * Each matching branch finishes through onHomeButton(true). The trailing finish() also closes
	 * the activity for an id that matches no branch, and in that case no result is set.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if(id == R.id.add_program) {
				// Only this option calls resetDefaults. The tap sync, blackout and strobe options
				// save a freshly constructed Program with just a mode and position.
				Program newProgram = new Program();
				newProgram.resetDefaults();
				newProgram.setName(getString(R.string.program_editor_cloned_program_name));
				newProgram.setMode(0);
				newProgram.setPosition(desiredPosition);
				
				ProgramsDatabase.saveProgramAsync(newProgram);
				onHomeButton(true);
			} else if(id == R.id.add_program_from_output) {
				// clone output program
				Program newProgram = getCoreService().getCurrentProgram();
				newProgram.setName(getString(R.string.program_editor_cloned_program_name));
				newProgram.setPosition(desiredPosition);
				newProgram.setDbId(-1L);
				
				ProgramsDatabase.saveProgramAsync(newProgram);
				onHomeButton(true);
			} else if(id == R.id.tap_sync) {
				Program newProgram = new Program();
				newProgram.setMode(1);
				newProgram.setPosition(desiredPosition);

				ProgramsDatabase.saveProgramAsync(newProgram);
				onHomeButton(true);
			} else if(id == R.id.blackout) {
				// Modes 1, 2 and 4 are the function programs that ProgramTile draws with a
				// function icon rather than an effect preview.
				Program newProgram = new Program();
				newProgram.setMode(2);
				newProgram.setPosition(desiredPosition);

				ProgramsDatabase.saveProgramAsync(newProgram);
				onHomeButton(true);
			} else if(id == R.id.strobeflash) {
				Program newProgram = new Program();
				newProgram.setMode(4);
				newProgram.setPosition(desiredPosition);
				newProgram.setName(getString(R.string.function_tile_strobeflash));
				// The colour mode and flag mask are stored as given.
				newProgram.setColorMode(220);
				final int mask = 2147450751;
				newProgram.setFlags(mask);

				ProgramsDatabase.saveProgramAsync(newProgram);
				onHomeButton(true);
			}
			finish();
		}
	};
	/**
	 * Remains -1 only when onCreate finishes early. Bundle.getInt returns 0 if the extra key is
	 * absent.
	 */
	private int desiredPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// All the views and the cloned preview depend on the core service, so the screen is only
		// built when it is available.
		if(getIntent() != null && getIntent().getExtras() != null && getCoreService() != null) {
			desiredPosition = getIntent().getExtras().getInt("extra_desired_position");
			setContent(R.layout.activity_add_program);
			
			addProgramButton = findViewById(R.id.add_program);
			addProgramButton.setOnClickListener(clickListener);

			addFromOutputButton = findViewById(R.id.add_program_from_output);
			addFromOutputButton.setOnClickListener(clickListener);

			tapSyncButton = findViewById(R.id.tap_sync);
			tapSyncButton.setOnClickListener(clickListener);

			blackoutButton = findViewById(R.id.blackout);
			blackoutButton.setOnClickListener(clickListener);

			strobeButton = findViewById(R.id.strobeflash);
			strobeButton.setOnClickListener(clickListener);
			
			// These preview tiles mirror the programs the buttons create, apart from positions and
			// the strobe's name and flags.
			Program defaultProgram = new Program();
			defaultProgram.resetDefaults();
			defaultProgram.setName(getString(R.string.program_editor_cloned_program_name));
			ProgramTile tile1 = (ProgramTile)findViewById(R.id.default_program_tile);
			tile1.setProgram(defaultProgram);
			
			Program clonedProgram = getCoreService().getCurrentProgram();
			clonedProgram.setName(getString(R.string.program_editor_cloned_program_name));
			ProgramTile cloneTile = (ProgramTile)findViewById(R.id.clone_program_tile);
			cloneTile.setProgram(clonedProgram);
			
			Program tapSync = new Program();
			tapSync.setMode(1);
			ProgramTile tapSyncTile = (ProgramTile)findViewById(R.id.tap_sync_tile);
			tapSyncTile.setProgram(tapSync);
			
			Program blackout = new Program();
			blackout.setMode(2);
			ProgramTile blackoutTile = (ProgramTile)findViewById(R.id.blackout_tile);
			blackoutTile.setProgram(blackout);
			
			Program strobe = new Program();
			strobe.setMode(4);
			ProgramTile strobeTile = (ProgramTile)findViewById(R.id.strobeflash_tile);
			strobeTile.setProgram(strobe);
		} else {
			finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Passes true to abHelper.updateTargetGroupsVisibility while this screen prepares its
		// menu.
		abHelper.updateTargetGroupsVisibility(true);

		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onHomeButton(boolean doFinish) {
		if(doFinish) {
			Intent result = new Intent();
			result.putExtra("result", 0);
			setResult(Activity.RESULT_OK, result);
		}
		finish();
	}
}
