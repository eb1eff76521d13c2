/*
 * A row view with a 0..1000 seek bar, a percent label and a hint text that edits the sub-master
 * level of one LightCommand. setTarget copies the current master level and the target's sub-master
 * permille into the row; user drags then set the target's brightness to the sub-master level
 * scaled by that master level. Views are looked up in onFinishInflate, so the row must be inflated
 * from its layout before setTarget or setHint is called.
 */
package com.pelnevik.app.library.brightness;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.MasterBrightness;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.editor.EditorOptionsGeneral;
import com.pelnevik.app.library.target.LightCommand;

public class SubMasterRow extends LinearLayout {
	public static final String TAG = "SubMasterRow";
	
	public static final boolean DEBUG = Config.DEBUG;
	
	private SeekBar seekBar;
	private TextView numberText;
	private TextView hintText;
	
	private BrightnessValue masterBrightness = new BrightnessValue(1.0);
	private BrightnessValue subBrightness = new BrightnessValue(1.0);
	
	private LightCommand target;
	
	public SubMasterRow(Context context) {
		super(context);
	}

	public SubMasterRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SubMasterRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	/**
	 * The master level is captured only here, so a later master change reaches this row's math
	 * only through another setTarget.
	 */
	public void setTarget(LightCommand target) {
		this.target = target;
		this.masterBrightness.setValue(MasterBrightness.getTargetBrightness().getValue());
		// Programmatic setProgress arrives with fromUser false, so the listener does not write the
		// target back.
		seekBar.setProgress(target.subMasterBrightness.getPermille());
		if (DEBUG) {
			Log.d(TAG, "setTarget set="+target.setNumber+" progress="+target.subMasterBrightness.getPercent() + " master = "+this.masterBrightness.getPercent()+"bright = "+ target.getBrightness().getPercent());
		}
		EditorOptionsGeneral.setPercentLabel(target.subMasterBrightness.getPercent(), numberText, target.getDisplayName());
		
		setHint(false);
	}
	
	/**
	 * Hint mode makes the number and bar invisible rather than gone, so the row keeps its space.
	 */
	public void setHint(boolean enable) {
		if (enable) {
			hintText.setVisibility(View.VISIBLE);
			numberText.setVisibility(View.INVISIBLE);
			seekBar.setVisibility(View.INVISIBLE);
		} else {
			hintText.setVisibility(View.GONE);
			numberText.setVisibility(View.VISIBLE);
			seekBar.setVisibility(View.VISIBLE);
		}
	}
	
	public LightCommand getTarget() {
		return target;
	}
	
	private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			MasterBrightness.deleteTarget(target);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Example: progress 500 with master 0.8 stores sub-master 0.5 and brightness 0.4 and
			// labels 50%; the label uses progress/10, so 505 also shows 50.
			if (!fromUser)
				return;
			subBrightness.setPermille(progress);
			subBrightness.scale(masterBrightness.getValue());
			target.brightness.setValue(subBrightness.getValue());
			target.subMasterBrightness.setPermille(progress);
			MasterBrightness.resetTarget(target);
			EditorOptionsGeneral.setPercentLabel(progress/10, numberText, target.getDisplayName());
		}
	};

	@Override
	protected void onFinishInflate() {
		seekBar = (SeekBar)findViewById(R.id.submaster_seek);
		seekBar.setMax(1000);
		numberText = (TextView)findViewById(R.id.submaster_num);
		hintText = (TextView)findViewById(R.id.submaster_hint);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		super.onFinishInflate();
	}
	
	
}
