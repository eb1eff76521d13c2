/*
 * Accessible sync set editor built on EditSetActivityTalkback. It shows the set's name and clamped
 * number, hosts a LightsFragment listing lights in the set slot, and starts a preview in which
 * refreshRunnable announces "ADD TO SET n ?". Lights chosen in AddLightsDialog are turned into
 * commands by AddToSetHelper and sent as a batch, with an UpdatingLightsDialog showing progress.
 * The set is saved once the batch completes or its failure is dismissed. Tapping a listed light
 * offers removal, which clears the slot that holds this set. The protected hooks newSetName,
 * numberEditableInPreview, setPosition, addedLightsSize and onLightsWritten let subclasses change
 * the name, number locking, position, size and commands.
 */
package com.pelnevik.app.library.target;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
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
import com.pelnevik.app.library.bluetooth.MultiUuidTransmitHelper;
import com.pelnevik.app.library.bluetooth.TappingHelper;
import com.pelnevik.app.library.connection.LightNode;
import com.pelnevik.app.library.connection.LightsFragment;
import com.pelnevik.app.library.connection.SelectionQuery;
import com.pelnevik.app.library.connection.SortTile;
import com.pelnevik.app.library.connection.UpdatingLightsDialog;
import com.pelnevik.app.library.database.LightsContentProvider;
import com.pelnevik.app.library.database.LightsDbHelper;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.LinkedList;

public class EditSyncActivityTalkback extends EditSetActivityTalkback {
	MenuItem finishMenuItem,testPatternMenuItem;
	private int layoutMode;
	private String fragmentTag="flowList";
	private LightsFragment launcherFragment=null;
	SelectionQuery lightList=new SelectionQuery();
	/**
	 * Created in onCreate; turns chosen light uuids into commands.
	 */
	AddToSetHelper lightsLoader=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContent(R.layout.activity_create_sync_talkback);
		findViews();
		
        lightsLoader=new AddToSetHelper(this);
        // Brings a number left at -1, when no core service answered, into the range clampSetNumber
        // allows.
        setNumber=LightCommand.clampSetNumber(setNumber);
        String idStr=String.valueOf(setNumber);
        String nameStr=isNewSet?getResources().getString(newSetName()):setRecord.label;
        layoutMode=1;
        setNameField.setText(nameStr);
        setIdField.setText(idStr);
        setNameField.setOnEditorActionListener(editorActionListener);
        setIdField.setOnEditorActionListener(editorActionListener);
        // startSetPreview at the end of onCreate overrides this with numberEditableInPreview().
        if(isNewSet) setIdField.setEnabled(true); else setIdField.setEnabled(false); 
        // A fragment restored by the fragment manager after recreation is reused, and only a
        // fragment not yet added is added below, so no second copy appears.
        launcherFragment=(LightsFragment)(getSupportFragmentManager().findFragmentByTag(fragmentTag));
        if(launcherFragment==null) {
        	if(D) Log.i("BaseActivity", "Recreate launcherFragment");
            launcherFragment=LightsFragment.newInstance(1);
        }  
        launcherFragment.setCloseListener(new LightsFragment.CloseListener() {
			@Override
			public void onClose() {
				showAddLights(false);
			}
		});
        launcherFragment.setSelectionListener(new LightsFragment.SelectionListener() {
			@Override
			public void onSelected(long uuid) {
        		ArrayList<String> menuItems=new ArrayList<String>();
        		menuItems.add(getResources().getString(R.string.edit_option_remove_light));
        		menuItems.add(getResources().getString(R.string.cancel));
        		String[] menuItemsArr=menuItems.toArray(new String[menuItems.size()]);
        		Uri uri=Uri.parse(LightsContentProvider.CONTENT_URI+"/uuid/"+uuid);
        		Cursor cursor=getContentResolver().query(uri, LightsDbHelper.PROJECTION, null, null, null);
				// The context dialog opens only when a row for the uuid exists; the cursor is
				// closed either way.
				cursor.moveToFirst();
				if(!cursor.isAfterLast()) {
					LightNode item=LightsDbHelper.readLight(cursor, null);
					// Kept in a field because contextMenuListener reads the chosen light from it.
					contextDialog=new SetContextDialog();
					contextDialog.configure(item, menuItemsArr, contextMenuListener);
					contextDialog.show(getSupportFragmentManager(), SetContextDialog.CONTEXT_DIALOG_TAG);
				
				}	
				cursor.close();
			}
		});
        lightList.setIncludeSets(true);
        lightList.setSortMode(new SortTile.TileItem(260));
        lightList.setSetSlot(setNumber,setPosition());
        launcherFragment.setPendingState(lightList, false);
        launcherFragment.setUserVisibleHint(true);
        FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
        if(!launcherFragment.isAdded()) ft.add(R.id.fragment_container,launcherFragment,fragmentTag);
        ft.commit();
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
		// super is not called, so the menu holds only the m_flow_set items.
		getMenuInflater().inflate(R.menu.m_flow_set, menu);
		finishMenuItem=menu.findItem(R.id.menu_finished);
		testPatternMenuItem=menu.findItem(R.id.menu_test_pattern);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Both items are found in onCreateOptionsMenu, which runs before this method.
		finishMenuItem.setVisible(true);
		testPatternMenuItem.setVisible(true);
		return true;
	}
	/** The string resource that names a new set. */
	protected int newSetName() {
		return R.string.sync_set_short;
	}
	/** Whether the set number stays editable while the set is previewed. A sync set locks it. */
	protected boolean numberEditableInPreview() {
		return false;
	}
	/**
	 * The set position that the editor lists and gives the added lights: a sync set has position
	 * 0 only, which gives each added light position 1.
	 */
	protected int setPosition() {
		return 0;
	}
	/** The set size written to the added lights. */
	protected int addedLightsSize(ArrayList<Long> lightUuids) {
		return 1;
	}
	/** Called with the commands built for the added lights, before they are sent. */
	protected void onLightsWritten(LinkedList<CommandMessage> evtList) {
	}
	
	/**
	 * A new set is added with desiredPosition, then marked as stored with its number field locked,
	 * so a later save updates it instead of adding a second copy. A stored set is updated by its
	 * number.
	 */
	void saveSet() {
		String name=setNameField.getEditableText().toString();
		if(isNewSet) {
			TargetDbHelper.addFixture(name,setNumber,1,desiredPosition);
            Mint.logEvent("SyncSet");
			isNewSet=false;
			setIdField.setEnabled(false);
		} else {
			TargetDbHelper.updateAddress(name,setNumber,1);
		}
	}
	/**
	 * Set by the test-pattern menu item and cleared by startSetPreview and showAddLights. When
	 * true, Finish closes at once; otherwise Finish asks whether to play the pattern.
	 */
	boolean testPatternRunning=false;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();
		if (id==R.id.menu_finished) {
			setResultOk();
			saveSet();
			CoreService ic=MyApplication.instance.getCoreService();
			if(ic!=null) ic.sendStartup();
			if(testPatternRunning) finish(); else showFinishDialog();
			return true;
		} else if(id==android.R.id.home) {
			// onBackPressed then stops tapping and the refresh, and finishes.
			saveSet();
			onBackPressed();
			return true;
		} else if(id==R.id.menu_test_pattern) {
			// Duration 2 gives a fade-out of 200.
			sendTestPattern(2);
			testPatternRunning=true;
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fills pendingSetInfo with count = setNumber and repeatCount 0 (sent as 1). The first
	 * announcement waits the rest of the interval; after updateSetNumbers that is the full 1500
	 * ms.
	 */
	private void startSetPreview() {
		setIdField.setEnabled(numberEditableInPreview());
		lightList.setSetSlot(setNumber,setPosition());
		lightList.setIncludeSets(true);
		launcherFragment.setPendingState(lightList,false);
		// Removing first keeps only one refresh pending.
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
	public static class SetContextDialog extends DialogFragment {
		public final static String CONTEXT_DIALOG_TAG="ContextDialogEditSet";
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
            // Re-created by the system (e.g. on rotation) it was never configured and holds no
            // light, so it closes.
            if(setItem==null) {
                dismiss();
                return super.onCreateDialog(savedInstanceState);
            }
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(setItem.name);
            builder.setItems(menuItems,clickListener);
            return builder.create();
        }
	}
    /**
     * Item 0 is "remove light"; item 1, cancel, does nothing.
     */
    DialogInterface.OnClickListener contextMenuListener=new DialogInterface.OnClickListener() {
        private UpdatingLightsDialog lightSelector=null;
        private MultiUuidTransmitHelper.TransmitCallback buildSelection(UpdatingLightsDialog.UpdateDialogListener listener) {
			// Created on first use and reused for later removals.
			if(lightSelector==null) lightSelector=new UpdatingLightsDialog(getHostActivity());
			lightSelector.setListener(listener);
			lightSelector.show();
			return lightSelector.getBluetoothCallback();
        }
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case 0: {
				CoreService ci=MyApplication.instance.getCoreService();
				LightNode item=contextDialog.setItem;
				if(ci!=null) {
					LinkedList<CommandMessage> evtList=new LinkedList<CommandMessage>();
					CommandMessage evt=new CommandMessage();
					evt.addTarget(new LightCommand(LightCommand.CommandType.SERIAL_INFO,item.nodeId));
					// stays 4 when none of the light's four slots holds this set
					int dispSlot=4;
	        		// For example, slots {0, 7, 0, 0} with setNumber 7 give dispSlot 1, so s601
	        		// becomes "01" followed by twenty zeros.
	        		for(int index=0;index<4;index++) {
	        		    if(item.flags.getSlotSet(index)==setNumber) {
	        		    	dispSlot=index;break;
	        		    }
	        		}
					evt.putParam("s601", String.format("%02X%02X%08X%08X%02X",dispSlot,0,0,0,0));
					evt.putParam("s603", String.format("%02X",0x0D));
					evtList.add(evt);
					// The progress dialog gets no listener, so nothing is saved or closed when the
					// removal ends.
					ci.sendBatch(evtList, buildSelection(null));
				}
			} break;
			}
		}
	};
	private final TextView.OnEditorActionListener editorActionListener=new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Any other action returns false so the default handling runs.
			if(actionId!=EditorInfo.IME_ACTION_DONE) return false;
			setNameField.clearFocus();
			setIdField.clearFocus();
			InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			if(v.getId()==R.id.set_id) {
				try {
					setNumber=LightCommand.clampSetNumber(Integer.parseInt(v.getEditableText().toString()));
				} catch(NumberFormatException e) {
					// an empty or non-numeric field keeps the number
					setIdField.setText(String.valueOf(setNumber));
					return true;
				}
				setIdField.setText(String.valueOf(setNumber));
				// The new number is freed and broadcast, then the preview restarts and announces
				// it.
				updateSetNumbers(setNumber);
				startSetPreview();
			}
			// Confirming the name saves the set at once.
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
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) { 
				finish();
			}
		});
		AlertDialog dialog=builder.create();
		// Closing the dialog by any way ends the activity, not only through its buttons.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			} 
		});
		dialog.show();
	}
	final FragmentActivity getHostActivity() {
		return this;
	}

    private SetContextDialog contextDialog=null;
    @SuppressLint("InflateParams")
	void showAddLights(final boolean closeActivity) {
    	AddLightsDialog dialog=new AddLightsDialog();
        // The dialog cannot be cancelled by back or an outside touch; it closes only through its
        // own result or cancel callbacks.
        dialog.setCancelable(false);
        dialog.setFlag(closeActivity);
    	dialog.setItemId(setNumber);
    	dialog.setResultListener(new AddLightsDialog.ResultListener() {
    		private UpdatingLightsDialog lightSelector=null;
            private MultiUuidTransmitHelper.TransmitCallback buildSelection(UpdatingLightsDialog.UpdateDialogListener listener) {
    			if(getHostActivity()==null) return null;
    			if(lightSelector==null) lightSelector=new UpdatingLightsDialog(getHostActivity());
    			lightSelector.setListener(listener);
    			lightSelector.show();
    			return lightSelector.getBluetoothCallback();
            }
			@Override
			public void onLightsSelected(ArrayList<Long> lightUuids,final boolean closeActivity) {
				lightsLoader.setListener(new AddToSetHelper.WriteListener() {
					@Override
					public void onCommandsReady(LinkedList<CommandMessage> evtList) {
						// A null list means no commands, so nothing is sent and the set is not
						// saved.
						if(evtList!=null) {
							onLightsWritten(evtList);
				        	CoreService ci=MyApplication.instance.getCoreService();
				        	if(ci!=null) {
				        		ci.sendBatch(evtList, buildSelection(new UpdatingLightsDialog.UpdateDialogListener() {
									@Override
									public void onUpdateCompleted() {
										// Completion and dismissed failure act the same: save, and
										// with closeActivity also finish and send the startup
										// command.
										if(closeActivity) {
											EditSyncActivityTalkback.this.saveSet();
											finish();
											CoreService ci=MyApplication.instance.getCoreService();
											if(ci!=null) ci.sendStartup();
										} else {
											EditSyncActivityTalkback.this.saveSet();
										}
									}
									@Override
									public void onFailureDismissed() {
										if(closeActivity) {
											EditSyncActivityTalkback.this.saveSet();
											finish();
											CoreService ci=MyApplication.instance.getCoreService();
											if(ci!=null) ci.sendStartup();
										} else {
											EditSyncActivityTalkback.this.saveSet();
										}
									}
								}));
				        	}
						}
					}
				});
				// For a sync set this passes position 0 and size 1.
				lightsLoader.addLights(lightUuids,lightList,setNumber,setPosition(),addedLightsSize(lightUuids),false);
			}
			@Override
			public void onCancel(boolean closeActivity) {
				// Cancelling with closeActivity clears pendingSetInfo so announcements stop, then
				// finishes without saving; without closeActivity nothing happens.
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
