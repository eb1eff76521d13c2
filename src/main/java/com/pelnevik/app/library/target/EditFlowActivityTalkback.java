package com.pelnevik.app.library.target;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.TappingHelper;
import com.pelnevik.app.library.connection.LightNode;
import com.pelnevik.app.library.connection.LightsFragment;
import com.pelnevik.app.library.connection.SelectionQuery;
import com.pelnevik.app.library.connection.SortTile;
import com.pelnevik.app.library.connection.UpdatingLightsDialog;
import com.pelnevik.app.library.database.LightsContentProvider;
import com.pelnevik.app.library.database.LightsDbHelper;
import com.pelnevik.app.library.database.TargetDbHelper;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Flow set editor for accessibility use, the counterpart of EditSyncActivityTalkback. The lights
 * added to a flow set are numbered 1..n in list order and the set gets the size n. Saving happens
 * on name edits, on finishing, on going home and when a light batch completes.
 */
public class EditFlowActivityTalkback extends EditSetActivityTalkback {
	/** A flow set has at least two positions; with fewer it would be shown as a sync set. */
	private static final int minPositions=2;

	MenuItem finishMenuItem,testPatternMenuItem;
	private final String fragmentTag="flowList";
	private LightsFragment launcherFragment=null;
	SelectionQuery lightList=new SelectionQuery();
	AddToSetHelper lightsLoader=null;
	/** The number of positions stored with the set */
	int setSize=minPositions;
	boolean testPatternRunning=false;
	private FlowContextDialog contextDialog=null;
	private UpdatingLightsDialog lightSelector=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.activity_create_sync_talkback);
		findViews();

		lightsLoader=new AddToSetHelper(this);
		// The box status may be out of range, so it is clamped before it is shown or used.
		setNumber=LightCommand.clampSetNumber(setNumber);
		if(!isNewSet) setSize=setRecord.wizardStep;
		setNameField.setText(isNewSet?getResources().getString(R.string.flow_set_short):setRecord.label);
		setIdField.setText(String.valueOf(setNumber));
		setNameField.setOnEditorActionListener(editorActionListener);
		setIdField.setOnEditorActionListener(editorActionListener);
		// The set number can only be edited while the set has not yet been saved.
		setIdField.setEnabled(isNewSet);

		launcherFragment=(LightsFragment)(getSupportFragmentManager().findFragmentByTag(fragmentTag));
		if(launcherFragment==null) launcherFragment=LightsFragment.newInstance(1);
		launcherFragment.setCloseListener(new LightsFragment.CloseListener() {
			@Override
			public void onClose() {
				showAddLights(false);
			}
		});
		launcherFragment.setSelectionListener(new LightsFragment.SelectionListener() {
			@Override
			public void onSelected(long uuid) {
				String[] menuItems={getResources().getString(R.string.edit_option_remove_light),
						getResources().getString(R.string.cancel)};
				Uri uri=Uri.parse(LightsContentProvider.CONTENT_URI+"/uuid/"+uuid);
				Cursor cursor=getContentResolver().query(uri, LightsDbHelper.PROJECTION, null, null, null);
				// An unknown uuid gives an empty cursor, and then no dialog is shown.
				cursor.moveToFirst();
				if(!cursor.isAfterLast()) {
					LightNode item=LightsDbHelper.readLight(cursor, null);
					contextDialog=new FlowContextDialog();
					contextDialog.configure(item, menuItems, contextMenuListener);
					contextDialog.show(getSupportFragmentManager(), FlowContextDialog.CONTEXT_DIALOG_TAG);
				}
				cursor.close();
			}
		});
		lightList.setIncludeSets(true);
		lightList.setSortMode(new SortTile.TileItem(SelectionQuery.SORT_PRODID_NAME));
		lightList.setSetSlot(setNumber,0);
		launcherFragment.setPendingState(lightList, false);
		launcherFragment.setUserVisibleHint(true);
		if(!launcherFragment.isAdded()) {
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fragment_container,launcherFragment,fragmentTag);
			ft.commit();
		}
		startSetPreview();
	}

	@Override
	protected void onResume() {
		super.onResume();
		launcherFragment.setUserVisibleHint(true);
	}

	@Override
	protected void onPause() {
		launcherFragment.setUserVisibleHint(false);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.m_flow_set, menu);
		finishMenuItem=menu.findItem(R.id.menu_finished);
		testPatternMenuItem=menu.findItem(R.id.menu_test_pattern);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();
		if(id==R.id.menu_finished) {
			setResultOk();
			saveSet();
			CoreService ic=MyApplication.instance.getCoreService();
			if(ic!=null) ic.sendStartup();
			// When the test pattern was already played, the offer to play it is skipped.
			if(testPatternRunning) finish(); else showFinishDialog();
			return true;
		} else if(id==android.R.id.home) {
			saveSet();
			onBackPressed();
			return true;
		} else if(id==R.id.menu_test_pattern) {
			sendTestPattern(2);
			testPatternRunning=true;
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	final void saveSet() {
		String name=setNameField.getEditableText().toString();
		if(isNewSet) {
			TargetDbHelper.addFixture(name,setNumber,setSize,desiredPosition);
			// After the first insert, later saves update the same set and the number is locked.
			isNewSet=false;
			setIdField.setEnabled(false);
		} else {
			TargetDbHelper.updateAddress(name,setNumber,setSize);
		}
	}

	private void startSetPreview() {
		// Restarts the box prompt for the current set number, as the sync editor does.
		lightList.setSetSlot(setNumber,0);
		launcherFragment.setPendingState(lightList,false);
		setNameField.removeCallbacks(refreshRunnable);
		pendingSetInfo=new TappingHelper.TappingRequest();
		pendingSetInfo.count=setNumber;
		pendingSetInfo.repeatCount=0;
		pendingSetInfo.intervalMs=1;
		pendingSetInfo.isSent=true;
		pendingSetInfo.payload="ADD TO SET "+setNumber+" ?";
		setNameField.postDelayed(refreshRunnable,remainingDelayMs());
		testPatternRunning=false;
	}

	/**
	 * Context menu for a light in the set. configure must be called before show.
	 */
	public static class FlowContextDialog extends DialogFragment {
		public final static String CONTEXT_DIALOG_TAG="ContextDialogEditFlow";
		private LightNode setItem;
		private String[] menuItems;
		private DialogInterface.OnClickListener clickListener;

		public void configure(LightNode setItem, String[] menuItems, DialogInterface.OnClickListener clickListener) {
			this.setItem=setItem;
			this.menuItems=menuItems;
			this.clickListener=clickListener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setTitle(setItem.name);
			builder.setItems(menuItems,clickListener);
			return builder.create();
		}
	}

	private void showProgress(UpdatingLightsDialog.UpdateDialogListener listener, LinkedList<CommandMessage> evtList) {
		CoreService ci=MyApplication.instance.getCoreService();
		if(ci==null) return;
		if(lightSelector==null) lightSelector=new UpdatingLightsDialog(this);
		lightSelector.setListener(listener);
		lightSelector.show();
		ci.sendBatch(evtList, lightSelector.getBluetoothCallback());
	}

	private final DialogInterface.OnClickListener contextMenuListener=new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Index 0 is "remove light"; cancel does nothing.
			if(which!=0) return;
			LightNode item=contextDialog.setItem;
			CommandMessage evt=new CommandMessage();
			evt.addTarget(new LightCommand(200,item.nodeId));
			// stays 4 when none of the light's four slots holds this set
			int dispSlot=4;
			for(int index=0;index<4;index++) {
				if(item.flags.getSlotSet(index)==setNumber) {
					dispSlot=index;break;
				}
			}
			evt.putParam("s601", String.format("%02X%02X%08X%08X%02X",dispSlot,0,0,0,0));
			evt.putParam("s603", String.format("%02X",0x0D));
			LinkedList<CommandMessage> evtList=new LinkedList<CommandMessage>();
			evtList.add(evt);
			showProgress(null, evtList);
		}
	};

	private final TextView.OnEditorActionListener editorActionListener=new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId!=EditorInfo.IME_ACTION_DONE) return false;
			setNameField.clearFocus();
			setIdField.clearFocus();
			InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			if(v.getId()==R.id.set_id) {
				setNumber=LightCommand.clampSetNumber(Integer.parseInt(v.getEditableText().toString()));
				setIdField.setText(String.valueOf(setNumber));
				// A new number frees that number everywhere and restarts the preview prompt.
				updateSetNumbers(setNumber);
				startSetPreview();
			}
			if(v.getId()==R.id.set_name) {
				saveSet();
			}
			return true;
		}
	};

	private void showFinishDialog() {
		LayoutInflater inflater=getLayoutInflater();
		@SuppressLint("InflateParams")
		View layout=inflater.inflate(R.layout.dialog_play_test_pattern_flow, null);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.edit_sync_set_auto_finished_headline);
		builder.setView(layout);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				sendTestPattern(2);
				finish();
			}
		}).setNegativeButton(R.string.no, null);
		AlertDialog dialog=builder.create();
		// Every way of closing the dialog finishes the activity.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	void showAddLights(final boolean closeActivity) {
		AddLightsDialog dialog=new AddLightsDialog();
		dialog.setCancelable(false);
		dialog.setFlag(closeActivity);
		dialog.setItemId(setNumber);
		dialog.setResultListener(new AddLightsDialog.ResultListener() {
			@Override
			public void onLightsSelected(ArrayList<Long> lightUuids, final boolean closeActivity) {
				lightsLoader.setListener(new AddToSetHelper.WriteListener() {
					@Override
					public void onCommandsReady(LinkedList<CommandMessage> evtList) {
						if(evtList==null) return;
						// One command per light: the flow gets one position per light.
						setSize=Math.max(minPositions,evtList.size());
						showProgress(new UpdatingLightsDialog.UpdateDialogListener() {
							@Override
							public void onUpdateCompleted() {
								done();
							}
							@Override
							public void onFailureDismissed() {
								done();
							}
							private void done() {
								// The set is saved either way; the screen only closes when asked.
								saveSet();
								if(closeActivity) {
									finish();
									CoreService ci=MyApplication.instance.getCoreService();
									if(ci!=null) ci.sendStartup();
								}
							}
						}, evtList);
					}
				});
				// Position -1 numbers the lights 1..n in list order with the size n.
				lightsLoader.addLights(lightUuids,lightList,setNumber,-1,lightUuids.size(),false);
			}
			@Override
			public void onCancel(boolean closeActivity) {
				if(closeActivity) {
					pendingSetInfo=null;
					CoreService ci=MyApplication.instance.getCoreService();
					if(ci!=null) ci.sendStartup();
					finish();
				}
			}
		});
		dialog.show(getSupportFragmentManager(),"addlights");
		testPatternRunning=false;
	}
}
