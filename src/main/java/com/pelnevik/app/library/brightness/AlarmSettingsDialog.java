/*
 * Builds and shows an alarm settings dialog whose controls are loaded from and saved to the
 * application's shared preferences, and turns those saved preferences into parameters of a
 * CommandMessage. show() rebuilds the dialog through createDialog() on each call, so its controls
 * start from the stored values every time. The sensitivity slider is quantized into five levels by
 * setSensitivityProgress, getSensitivityLevel and showSensitivityText, which the slider listener
 * and the save handler share. Saving writes alarm_siren_state, alarm_sensitivity, alarm_permanent,
 * alarm_blink and alarm_armed, then calls the optional OnAlarmSavedListener; fillRequest later
 * reads the same keys.
 */
package com.pelnevik.app.library.brightness;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.connection.LampUpdateActivity;

import java.text.DecimalFormat;

public class AlarmSettingsDialog {
	
	/**
	 * Callback run after the positive button has written the settings to preferences.
	 */
	public interface OnAlarmSavedListener {
		public void onAlarmSaved();
	}
	
	Activity activity = null;
	OnAlarmSavedListener savedListener = null;
	/**
	 * Most recently shown dialog, kept so show() can dismiss it before building a new one.
	 */
	Dialog dialog = null; 
	
	public AlarmSettingsDialog(Activity activity) {
		this.activity = activity;
	}
	
	public void setOnAlarmSavedListener(OnAlarmSavedListener listener) {
		savedListener = listener;
	}
	
	private Activity getActivity() {
		return activity;
	}
	
	/**
	 * Moves the bar to the exact position of a level 0 to 4; the step uses integer division, so
	 * with max 100 level 3 gives 3 * 25 = 75.
	 */
	public void setSensitivityProgress(SeekBar seekBar, int level) {
		seekBar.setProgress(level * (seekBar.getMax()/4));
	}
	
	/**
	 * Maps the bar position to level 0 to 4 when it lies within width of that level's position,
	 * checking 0, 4, 1, 2, 3 in that order, and returns -1 between the windows. With max 100 and
	 * width 4: 0..4 gives 0, 96..100 gives 4, 21..29 gives 1, 46..54 gives 2, 71..79 gives 3, and
	 * 30 gives -1.
	 */
	public int getSensitivityLevel(SeekBar seekBar, int width) {
		final int progress = seekBar.getProgress();
		if (progress <= width)
			return 0;
		if (progress >= seekBar.getMax() - width)
			return 4;
		int stage = seekBar.getMax()/4 * 1;
		if ((progress >= stage - width) && (progress <= stage + width))
			return 1;
		stage = seekBar.getMax()/4 * 2;
		if ((progress >= stage - width) && (progress <= stage + width))
			return 2;
		stage = seekBar.getMax()/4 * 3;
		if ((progress >= stage - width) && (progress <= stage + width))
			return 3;
		
		return -1;
	}	
	
	/**
	 * Shows the level as an offset from 3 with an explicit sign on a line under the prefix string,
	 * the number drawn at 80% size: level 3 shows +0, level 0 shows -3, level 4 shows +1; levels
	 * above 4 are shown as 4.
	 */
	public void showSensitivityText(int level, TextView textView, int prefixResId) {
		if (level > 4) level = 4;
		String prefix = getActivity().getResources().getString(prefixResId)+"\n";
		final int prefixLen = prefix.length();
		// Positive pattern +0 and negative pattern -0, so zero is also printed with a plus sign.
		DecimalFormat form = new DecimalFormat("+0;-0"); 
		String suffix = prefix+form.format(level - 3);
		Spannable t = new SpannableString(suffix);
		t.setSpan(new RelativeSizeSpan(0.8f), prefixLen, suffix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		textView.setText(t);
	}
	
	
	/**
	 * Inflates the layout, sizes it to the visible window frame, fills the controls from
	 * preferences and wires the listeners; nothing is saved until the positive button is pressed.
	 */
	@SuppressLint("InflateParams")
	public Dialog createDialog() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.settings_arm_dialog, null);
		Rect rectgle = new Rect();
		Activity hostActivity = getActivity();
		Window window = hostActivity.getWindow();
		
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		
		// A minimum of 95% of the width and 85% of the height of the visible display frame keeps
		// the dialog from shrinking to its content.
		dialogView.setMinimumWidth((int)(rectgle.width()*0.95f));
		
		dialogView.setMinimumHeight((int)(rectgle.height()*0.85f));
		
        	// Defaults when nothing is stored: siren state 2 (the off button), sensitivity level
        	// 3, and both permanent and blink switched on.
        	int state = MyApplication.instance.getSharedPref().getInt("alarm_siren_state",2);
        	int sensitivity = MyApplication.instance.getSharedPref().getInt("alarm_sensitivity", 3);
        	Boolean permanent =  MyApplication.instance.getSharedPref().getBoolean("alarm_permanent", true);
        	Boolean arm_blink =  MyApplication.instance.getSharedPref().getBoolean("alarm_blink", true);
        	
        	final CheckBox blink = (CheckBox) dialogView.findViewById(R.id.blink);    	
        	blink.setChecked(arm_blink);
        	
        	final ToggleButton siren_off = (ToggleButton) dialogView.findViewById(R.id.siren_off);
        	final ToggleButton siren_delayed = (ToggleButton) dialogView.findViewById(R.id.siren_delayed);
        	final ToggleButton siren_on = (ToggleButton) dialogView.findViewById(R.id.siren_on);
    		
        	// Stored state 0 selects the on button, 1 the delayed button, and any other value the
        	// off button.
        	switch(state) {
        		case 0:
        			siren_on.setChecked(true);
        			siren_delayed.setChecked(false);
        			siren_off.setChecked(false);
        			break;
        		case 1:
        			siren_on.setChecked(false);
        			siren_delayed.setChecked(true);
        			siren_off.setChecked(false);
        			break;
        		default:
        			siren_on.setChecked(false);
        			siren_delayed.setChecked(false);
        			siren_off.setChecked(true);
        	}
        	
        	// The three siren toggles act as one radio group: each click forces its own button
        	// checked, undoing the toggle's own flip, and clears the other two.
        	siren_off.setOnClickListener(new ToggleButton.OnClickListener() {
        		public void onClick(View v) {
        			siren_off.setChecked(true);
        			siren_delayed.setChecked(false);
        			siren_on.setChecked(false);
        		}
        	});
        	
        	siren_delayed.setOnClickListener(new ToggleButton.OnClickListener() {
        		public void onClick(View v) {
        			siren_off.setChecked(false);
        			siren_delayed.setChecked(true);
        			siren_on.setChecked(false);
        		}
        	}); 
        	
        	siren_on.setOnClickListener(new ToggleButton.OnClickListener() {
        		public void onClick(View v) {
        			siren_off.setChecked(false);
        			siren_delayed.setChecked(false);
        			siren_on.setChecked(true);
        		}
        	});
        	
        	final ToggleButton permanent_2min = (ToggleButton) dialogView.findViewById(R.id.permanent_2min);
        	final ToggleButton permanent_off = (ToggleButton) dialogView.findViewById(R.id.permanent_off);
        	
        	if (permanent) {
        		permanent_2min.setChecked(true);
        		permanent_off.setChecked(false);
        	} else {
        		permanent_2min.setChecked(false);
        		permanent_off.setChecked(true);
        	}
        	
        	// Same exclusive pairing for the two permanent options; whether permanent_2min is
        	// checked is what gets saved as alarm_permanent.
        	permanent_2min.setOnClickListener(new ToggleButton.OnClickListener() {
        		public void onClick(View v) {
        			permanent_2min.setChecked(true);
        			permanent_off.setChecked(false);
        		}
        	});
        	
        	permanent_off.setOnClickListener(new ToggleButton.OnClickListener() {
        		public void onClick(View v) {
        			permanent_2min.setChecked(false);
        			permanent_off.setChecked(true);
        		}
        	});
        	
        	
        	final SeekBar sensitivityBar = (SeekBar) dialogView.findViewById(R.id.sensitivity);
        	final TextView sensitivityText = (TextView) dialogView.findViewById(R.id.sensitivity_text);
        	
        	// Sets the bar to the stored level, then reads the level back from that exact position
        	// to draw the label.
        	setSensitivityProgress(sensitivityBar, sensitivity);
        	showSensitivityText(getSensitivityLevel(sensitivityBar, 4), sensitivityText, R.string.pref_alarm_dialog_sensitivity);
        	
        	sensitivityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

        		@Override
        		public void onProgressChanged(SeekBar seekBar, int progress,
        				boolean fromUser) {     		
        			// Only user drags are handled; setSensitivityProgress below changes progress
        			// programmatically, so this check keeps the listener from reacting to its own
        			// snap.
        			if (fromUser) {
        				// During a drag the bar snaps onto a level only once the thumb is within 4
        				// of it; positions between windows give -1 and leave bar and label as they
        				// are.
        				final int level = getSensitivityLevel(seekBar, 4);
        				if (level != -1) {
        					setSensitivityProgress(seekBar, level);
        					showSensitivityText(level, sensitivityText, R.string.pref_alarm_dialog_sensitivity);
        				}
        			}
        		}

				@Override
        		public void onStartTrackingTouch(SeekBar seekBar) {
        		}

        		@Override
        		public void onStopTrackingTouch(SeekBar seekBar) {
        			// snap to the nearest of the five levels
        			final int level = getSensitivityLevel(seekBar, seekBar.getMax()/8 + 1);
        			if (level != -1) {
        				setSensitivityProgress(seekBar, level);
        			}
        			showSensitivityText(level, sensitivityText, R.string.pref_alarm_dialog_sensitivity);
        		}

        	});    	

        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        	builder.setView(dialogView)
        	.setTitle(R.string.pref_alarm_dialog_title) 
        	.setPositiveButton(R.string.pref_alarm_dialog_positive, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {

        			dialog.dismiss();
        			final SharedPreferences.Editor editor = MyApplication.instance.getSharedPref().edit();
        			
        			
        			// Siren state from the toggles: off gives 2, delayed gives 1, and neither
        			// gives 0 for the on button; delayed is applied last so it wins if both were
        			// checked.
        			int state= siren_off.isChecked() ? 2 : 0;
        			state = siren_delayed.isChecked() ? 1 : state;
        			editor.putInt("alarm_sensitivity", getSensitivityLevel(sensitivityBar, 4));
        			editor.putInt("alarm_siren_state", state);
        			editor.putBoolean("alarm_permanent", permanent_2min.isChecked());
        			editor.putBoolean("alarm_blink", blink.isChecked());
        			// Saving marks the alarm as armed whatever the other choices are.
        			editor.putBoolean("alarm_armed", true);
        			
        			// apply() updates the in-memory preferences at once and writes to disk in the
        			// background, so the listener called next already reads the new values.
        			editor.apply();
        			if (savedListener != null)
        				savedListener.onAlarmSaved();
         		}
        	})
        	.setNegativeButton(R.string.pref_alarm_dialog_negative, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
        		}
        	});

        	final AlertDialog dialog = builder.create();
        	
        	final Button updateLamps = (Button) dialogView.findViewById(R.id.update_lamps);
        	// The lamp update button is hidden when Config.HMS_VERSION is set; its click listener
        	// is installed either way.
        	if (Config.HMS_VERSION)
        		updateLamps.setVisibility(View.GONE);
        	
        	updateLamps.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Closes the dialog first, then opens LampUpdateActivity with
    				// FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an existing instance
    				// in the task instead of stacking a new one.
    				dialog.dismiss();
    				Intent i = new Intent(getActivity(), LampUpdateActivity.class);
    				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				getActivity().startActivity(i);  
    			}
    		});
        	
        	return dialog;

	}
	
	/**
	 * Dismisses a still-visible earlier dialog and builds a fresh one, so repeated calls do not
	 * stack dialogs.
	 */
	public void show() {
	    if (dialog != null && dialog.isShowing()) {
	    	dialog.dismiss();
	    }
	    dialog = createDialog();
	    dialog.show();
	}
	
	
	/**
	 * Builds the flags word from the stored permanent and blink choices by adding fixed constants;
	 * with both set the result is 0xAFFF + 0x4000 + 0x1000 = 0xFFFF.
	 */
	private int getAlarmFlags() {
		boolean permanent = MyApplication.instance.getSharedPref().getBoolean("alarm_permanent", false);
		boolean blink = MyApplication.instance.getSharedPref().getBoolean("alarm_blink", false);
		int res = 0;
		
		if (permanent) {
			res+= 0xAFFF; // adds bit 15
		} else {
			res+= 0x2FFF;
		}
		
		if (blink) {
			res+= 0x4000; // bit 14
			res+= 0x1000; // bit 12
		}
		
		return res;
        
	}
	
	private int getSensitivityCode() {
        // Inverts the stored level: level 3 gives 1, level 4 gives 0, and level 0 gives 4, which
        // then becomes 0x84.
        int res4 = 4 -(MyApplication.instance.getSharedPref().getInt("alarm_sensitivity", 3));
        // the lowest sensitivity also carries the 0x80 flag
        if (res4 == 4)
        	res4 |= 0x80;
        	
        return res4;
	}
	
	/**
	 * Fills req, or a new message when req is null; the three alarm parameters are added only when
	 * res1 is non-zero, while s5000 carries res1 itself in every case.
	 */
	public CommandMessage fillRequest(CommandMessage req, int res1) {
		if (req == null)
			req = new CommandMessage();
		if (res1 != 0) { 
			req.putParam("s5001", getAlarmFlags());
			req.putParam("s5002", MyApplication.instance.getSharedPref().getInt("alarm_siren_state", 2));
			req.putParam("s5003", getSensitivityCode());
		}
		
		req.putParam("s5000", res1);
		
		return req;
	}	
}
