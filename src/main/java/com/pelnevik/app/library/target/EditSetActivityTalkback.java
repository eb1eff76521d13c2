/*
 * Base editor screen for one light set in the accessible layout. onCreate either loads an existing
 * set's record from the intent's set id, or takes a set number from the core service for a new set
 * and frees that number in the lights table. Subclasses fill the static pendingSetInfo request.
 * refreshRunnable turns it into an "s608" command for the lights, first after what remains of a
 * 1500 ms interval since the last set-number update, then every 60 s. Because that runnable is
 * posted on setNameField, findViews must run before onResume, onPause or onBackPressed use the
 * field.
 */
package com.pelnevik.app.library.target;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelnevik.app.library.BaseActivity;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.IdSelectionSender;
import com.pelnevik.app.library.bluetooth.TappingHelper;
import com.pelnevik.app.library.color.ColorModel;
import com.pelnevik.app.library.database.LightsContentProvider;
import com.pelnevik.app.library.database.LightsDbHelper;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.programs.Program;

import java.util.ArrayList;

@SuppressLint("Registered")
public class EditSetActivityTalkback extends BaseActivity {
	/**
	 * Stays true unless the intent carries extra_set_id.
	 */
	protected boolean isNewSet=true;
	protected long setId=-1;
	protected int setNumber=-1;
	/**
	 * Record of the edited set; stays null for a new set.
	 */
	protected LightCommand setRecord=null;
	protected EditText setNameField;
	protected EditText setIdField;
	protected View targetSetNumLabel;
	/**
	 * Read only for a new set; -1 when the intent lacks extra_desired_position.
	 */
	protected int desiredPosition=-1;
	/**
	 * Static, so one request is shared by every editor instance; onCreate clears it so an earlier
	 * editor's request is not resent, and refreshRunnable sends nothing while it is null.
	 */
	static TappingHelper.TappingRequest pendingSetInfo=null;
	/**
	 * Static, so the colour sequence carries on across test patterns and editor instances.
	 */
	static int colorIndex = 0;
	static int[] patternColors = {
			(0xFF << 24) | (0xFF << 16),
			(0xFF << 16) | (0xA0 << 8) | 0x12,
			(0xFF << 24) | (0x00 << 16) | (0xFF << 8) | 0x00,
			(0xFF << 24) | (0x00 << 16) | (0x00 << 8) | 0xFF,
			(0xFF << 24) | (0xFF << 16) | (0x00 << 8) | 0xFF,
			(0xFF << 24) | (0x00 << 16) | (0xFF << 8) | 0xFF,
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pendingSetInfo=null;
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// A new set's intent must still carry extras, since the else branch reads getExtras()
		// directly.
		if(getIntent().hasExtra("extra_set_id")) {
			setId=getIntent().getExtras().getLong("extra_set_id",-1);
			setRecord=TargetDbHelper.getTarget(setId);
			isNewSet=false;
			setNumber=setRecord.setNumber;
		} else {
			desiredPosition=getIntent().getExtras().getInt("extra_desired_position",-1);
			CoreService ci=getApp().getCoreService();
			if(ci!=null) {
				// Without a core service setNumber stays -1 and no set number is freed.
				setNumber=ci.getBoxStatus();
				updateSetNumbers(setNumber);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IdSelectionSender.flushAll();
		// The first refresh waits only the part of the 1500 ms interval that has not yet passed.
		scheduleRefresh();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The periodic refresh is stopped before the service is sent its startup command.
		setNameField.removeCallbacks(refreshRunnable);
		CoreService ci=MyApplication.instance.getCoreService();
		if(ci!=null) ci.sendStartup();
		IdSelectionSender.flushAll();
	}

	
	public void setResultOk() {
		Intent returnIntent = new Intent();
	    returnIntent.putExtra("result",0);
	    setResult(Activity.RESULT_OK,returnIntent);    
	}
	
	protected void sendTestPattern(int durationBarAdj) {
		Program pat=new Program();
        pat.resetDefaults();
        pat.setIndex(8);
        pat.putParam("s6", 8);
        pat.setMaxBrightness(0);
        // Fade-out is durationBarAdj times 100, with values below 1 raised to 1: 2 gives 200 and 0
        // gives 100.
        pat.setFadeOut((durationBarAdj<1?1:durationBarAdj)*100);
        // Colour 0 reads colorIndex and then increments it, while colour 1 reads the next entry
        // without incrementing. Each call therefore shifts the pair by one: entries 0 and 1, then
        // 1 and 2, and after entry 5 the pair wraps to 5 and 0.
        pat.setColor(new ColorModel(patternColors[colorIndex++%patternColors.length]),0);
        pat.setColor(new ColorModel(patternColors[colorIndex%patternColors.length]),1); 
        pat.addTarget(new LightCommand(LightCommand.CommandType.BY_SET,setNumber));
        CoreService ci=getCoreService();
        if(ci!=null) {
        	ci.sendProgram(pat,true,false);
        }
	}
	protected final static int BLUETOOTH_REFRESH_INTERVAL_MS=1500;
	long lastUpdateNanos=0;
	/**
	 * Milliseconds left of the 1500 ms interval since lastUpdateNanos. For example, 400 ms after
	 * an update it returns 1100. It returns 0 once the interval has passed or if the difference is
	 * negative.
	 */
	protected int remainingDelayMs() {
		long elapsedNanos=System.nanoTime()-lastUpdateNanos;
		long computeDiff=elapsedNanos/1000000L;
		if(computeDiff<0||computeDiff>BLUETOOTH_REFRESH_INTERVAL_MS) return 0;
		return (int)(BLUETOOTH_REFRESH_INTERVAL_MS-computeDiff);
	}

	
	/**
	 * Broadcasts selectionId to all lights as s607, with the id as the last two hex digits (10
	 * gives "0A"). It then clears, in all four set slot columns of the lights table, any slot
	 * holding that number.
	 */
	protected void updateSetNumbers(int selectionId) {
		CoreService ci=getApp().getCoreService();
		if(ci!=null) {
			CommandMessage evt=new CommandMessage();
			evt.addTarget(new LightCommand(LightCommand.CommandType.ALL_LIGHTS,0));
			evt.putParam("s607",String.format("%04X%02X",0x8C9A,selectionId));
			ci.enqueue(evt, true);
		}
		// Stamped even without a service, so the next refresh waits a full interval from here.
		lastUpdateNanos=System.nanoTime();
		ArrayList<ContentProviderOperation> ops=new ArrayList<ContentProviderOperation>();
		String uriStr=LightsContentProvider.CONTENT_URI+"/";
		Uri uri=Uri.parse(uriStr);
		ops.add(ContentProviderOperation.newUpdate(uri).withSelection("set_1_num = "+selectionId, null).withValue("set_1_num",0).build());
		ops.add(ContentProviderOperation.newUpdate(uri).withSelection("set_2_num = "+selectionId, null).withValue("set_2_num",0).build());
		ops.add(ContentProviderOperation.newUpdate(uri).withSelection("set_3_num = "+selectionId, null).withValue("set_3_num",0).build());
		ops.add(ContentProviderOperation.newUpdate(uri).withSelection("set_4_num = "+selectionId, null).withValue("set_4_num",0).build());
		LightsDbHelper.applyBatch(ops);
	}

	protected void findViews() { 
		setNameField=(EditText)findViewById(R.id.set_name);
		setIdField=(EditText)findViewById(R.id.set_id);
		targetSetNumLabel=findViewById(R.id.target_set_num_label);
    	// Disabled here; subclasses re-enable it where the number may be typed.
    	setIdField.setEnabled(false);
	}
	@Override
	public void onBackPressed() {
	   	TappingHelper.stop();
	   	// Removing the refresh keeps it from posting again after finish.
	   	setNameField.removeCallbacks(refreshRunnable);
	    finish();
	}

    protected void scheduleRefresh() {
    	// Removing first leaves at most one refresh pending.
    	setNameField.removeCallbacks(refreshRunnable);
        int nextRunDelay=remainingDelayMs();
        setNameField.postDelayed(refreshRunnable, nextRunDelay);
    }
    protected final Runnable refreshRunnable=new Runnable() {
		@Override
		public void run() {
			// The payload is count as 2 hex digits, then interval and repeatCount+1 as 8 each,
			// then the sent and done flags as 2 each. For example, count 3, interval 1, repeat 0,
			// sent and not done gives "03" "00000001" "00000001" "01" "00".
			if(pendingSetInfo==null) return;
			String payload=String.format(java.util.Locale.ENGLISH, "%02X%08X%08X%02X%02X", pendingSetInfo.count,pendingSetInfo.intervalMs,pendingSetInfo.repeatCount+1,
					(pendingSetInfo.isSent?1:0),
					(pendingSetInfo.isDone?1:0));
			CoreService ci=MyApplication.instance.getCoreService();
			if(ci!=null) {
				CommandMessage evt=new CommandMessage();
				evt.addTarget(new LightCommand(LightCommand.CommandType.TAPPING_WITH_INFO,1,pendingSetInfo.payload));
				evt.putParam("s608", payload);
				ci.enqueue(evt,true);
			}
			setNameField.removeCallbacks(refreshRunnable);
			// Re-posts itself every 60 s until the callbacks are removed; while pendingSetInfo is
			// null each run returns without re-posting.
			setNameField.postDelayed(refreshRunnable, 60000);
		}
    };
}
