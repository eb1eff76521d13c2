/*
 * Presents a picker of target kinds that can be added at the list slot passed in as
 * extra_desired_position, and adds the chosen one. Sync and flow sets open an editor activity,
 * passing the slot on; the editor is a Talkback variant when TalkbackPlusHelper reports it.
 * Groups, tapping, all-lights and model tiles write the target straight through TargetDbHelper and
 * close the screen. onCreate hides kinds that already exist, and hides the lamps block when no
 * unused model is left. When an editor returns RESULT_OK for requestCode while this screen is
 * still open, the screen closes too.
 */
package com.pelnevik.app.library.target;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.BaseActivity;
import com.pelnevik.app.library.bluetooth.TalkbackPlusHelper;
import com.pelnevik.app.library.database.ModelsDbHelper;
import com.pelnevik.app.library.database.TargetDbHelper;

import java.util.List;

public class AddTargetActivity extends BaseActivity {
	/**
	 * Request code for the editor activities; onActivityResult reacts only to results carrying
	 * this value.
	 */
	public static final int requestCode = 2;

	/**
	 * Slot where the new target should be inserted; it is -1 only until onCreate reads the intent
	 * extra, and every add path passes it on.
	 */
	private int desiredPosition = -1;

	private LinearLayout syncSetLayout;
	private LinearLayout flowSetLayout;
	private LinearLayout allLightsLayout;
	private LinearLayout groupsLayout;
	private LinearLayout tappingLayout;

	private TargetLibraryModelsView modelsView;

	private ModelsDbHelper targetRepository;

	/**
	 * Shared by the five add rows; the clicked view id decides which kind is created.
	 */
	private final View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.add_sync_set) {
				// Both branches send the same extra and flags and differ only in the editor class.
				if (TalkbackPlusHelper.isTalkbackPlus()) {
					Intent intent = new Intent(AddTargetActivity.this,
							EditSyncActivityTalkback.class);
					intent.putExtra("extra_desired_position",
							desiredPosition);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, requestCode);
				} else {
					Intent intent = new Intent(AddTargetActivity.this,
							EditSyncActivity.class);
					intent.putExtra("extra_desired_position",
							desiredPosition);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, requestCode);
				}
			} else if (id == R.id.add_flow_set) {
				if (TalkbackPlusHelper.isTalkbackPlus()) {
					Intent intent = new Intent(AddTargetActivity.this,
							EditFlowActivityTalkback.class);
					intent.putExtra("extra_desired_position",
							desiredPosition);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, requestCode);
					// Unlike the sync path, this screen closes right after starting the flow
					// editor instead of staying to receive its result.
					finish();
				} else {
					Intent intent = new Intent(AddTargetActivity.this,
							EditFlowActivity.class);
					intent.putExtra("extra_desired_position",
							desiredPosition);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, requestCode);
					finish();
				}
			} else if (id == R.id.add_groups) {
				// These kinds need no editor: the target is stored at the slot and the picker
				// closes.
				TargetDbHelper.addGroups(desiredPosition);
				finish();
			} else if (id == R.id.add_tapping) {
				TargetDbHelper.addTappingTarget(desiredPosition);
				finish();
			} else if (id == R.id.add_alllights) {
				TargetDbHelper.addAllLights(desiredPosition);
				finish();
			}
		}
	};

	private final TargetLibraryModelsView.TileClickListener modelSelectListener = new TargetLibraryModelsView.TileClickListener() {
		@Override
		public void onTileClick(int id) {
			// The tile id is a model id; its name is looked up in the models database and stored
			// with the target.
			TargetDbHelper.addModelTarget(
					id,
					targetRepository.getModelName(id), desiredPosition);

			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// getExtras() must not be null here, so callers have to supply extras; if the key itself
		// is absent, getInt yields 0.
		desiredPosition = getIntent().getExtras().getInt("extra_desired_position");

		targetRepository = new ModelsDbHelper(getApplicationContext());

		setContent(R.layout.activity_add_target);

		syncSetLayout = (LinearLayout) findViewById(R.id.add_sync_set);
		syncSetLayout.setOnClickListener(itemClickListener);

		flowSetLayout = (LinearLayout) findViewById(R.id.add_flow_set);
		flowSetLayout.setOnClickListener(itemClickListener);

		// These tiles only preview how each target kind will look; setSize is set on the sync
		// and flow tiles only, and the other kinds leave it unset.
		LightCommand syncSetTarget = new LightCommand();
		syncSetTarget.type = LightCommand.CommandType.BY_SET;
		syncSetTarget.setSize = 1;
		syncSetTarget.label = getString(R.string.sync_set);

		TargetTile syncTargetView = (TargetTile) findViewById(R.id.tile_add_sync_set);
		syncTargetView.setTarget(syncSetTarget);

		LightCommand flowSetTarget = new LightCommand();
		flowSetTarget.type = LightCommand.CommandType.BY_SET;
		flowSetTarget.setSize = 5;
		flowSetTarget.label = getString(R.string.flow_set);

		TargetTile flowTargetView = (TargetTile) findViewById(R.id.tile_add_flow_set);
		flowTargetView.setTarget(flowSetTarget);

		LightCommand alllightsTarget = new LightCommand();
		alllightsTarget.type = LightCommand.CommandType.ALL_LIGHTS;
		alllightsTarget.label = getString(R.string.all_lights);

		TargetTile alllightsTargetView = (TargetTile) findViewById(R.id.tile_add_alllights);
		alllightsTargetView.setTarget(alllightsTarget);
		
		allLightsLayout = (LinearLayout) findViewById(R.id.add_alllights);		
		allLightsLayout.setOnClickListener(itemClickListener);
		
		groupsLayout = (LinearLayout) findViewById(R.id.add_groups);		
		groupsLayout.setOnClickListener(itemClickListener);
		
		tappingLayout = (LinearLayout) findViewById(R.id.add_tapping);
		tappingLayout.setOnClickListener(itemClickListener);

		LightCommand groupsTarget = new LightCommand();
		groupsTarget.type = LightCommand.CommandType.BY_GROUP;
		groupsTarget.label = getString(R.string.groups);

		TargetTile groupsTargetView = (TargetTile) findViewById(R.id.tile_add_groups);
		groupsTargetView.setTarget(groupsTarget);

		LightCommand tappingTarget = new LightCommand();
		tappingTarget.type = LightCommand.CommandType.BY_TAPPING;
		tappingTarget.label = getString(R.string.by_tapping);

		TargetTile tappingTargetView = (TargetTile) findViewById(R.id.tile_add_tapping);
		tappingTargetView.setTarget(tappingTarget);

		modelsView = (TargetLibraryModelsView) findViewById(R.id.models);
		modelsView.setup(modelSelectListener);

		// Only models that no target uses yet are offered, so a model cannot be added twice from
		// here.
		List<LightCommand> models = targetRepository.getModelsNotIn(TargetDbHelper.getModelIds());

		boolean hasTapping = TargetDbHelper.hasTappingTarget();
		boolean hasGroups = TargetDbHelper.hasGroupsTarget();	
				
		// The advanced heading stays visible while at least one of groups or tapping can still be
		// added; with hasGroups true and hasTapping false it stays shown above just the tapping
		// row.
		findViewById(R.id.advanced_headline).setVisibility(
				hasGroups && hasTapping ? View.GONE : View.VISIBLE);
		
		groupsLayout.setVisibility(
				hasGroups ? View.GONE : View.VISIBLE);
		
		tappingLayout.setVisibility(
				hasTapping ? View.GONE : View.VISIBLE);
		
		boolean hasAllLightsTarget = TargetDbHelper.hasAllLightsTarget();
		// All lights, like groups and tapping, is offered only while no such target exists.
		allLightsLayout.setVisibility(
				hasAllLightsTarget ? View.GONE : View.VISIBLE);

		// With no unused models left, the whole lamps block is hidden instead of showing an empty
		// tile list.
		if (models.size() > 0) {
			for (LightCommand ref : models)
				modelsView.addTile(ref.modelId,
						ref.getDisplayName());
		} else {
			LinearLayout block = (LinearLayout) findViewById(R.id.lamps_block);
			block.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		abHelper.updateTargetGroupsVisibility(true);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);

		// Only an OK result for requestCode closes the picker; any other result leaves the user
		// here to choose again.
		if (request == AddTargetActivity.requestCode && result == RESULT_OK)
			finish();
	}

	@Override
	protected void onHomeButton(boolean animate) {
		// Up navigation just closes the picker without adding anything.
		this.finish();
	}
}
