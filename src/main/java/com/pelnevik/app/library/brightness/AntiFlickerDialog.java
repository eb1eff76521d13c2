/*
 * Builds a dialog with an fps picker and a PWM picker and reports each change of either pick to an
 * OnFlickerChangedListener as a (pwm, fps) pair. Picking an fps entry swaps the PWM picker to one
 * of four static value tables, built once around fixed base values and centred on index 100.
 * Clicking a PWM item opens a text field for typing an exact value; submitting it rebuilds the PWM
 * list around that value and reports it with fps 0. Changes are reported live, and the positive
 * button only closes the dialog.
 */
package com.pelnevik.app.library.brightness;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.widget.HorizontalPicker;

import java.util.ArrayList;
import java.util.List;

public class AntiFlickerDialog {
	public interface OnFlickerChangedListener {
		public void onValuesChanged(float oneTwoPwm, float fps);
	}
	
	Activity activity = null;
	OnFlickerChangedListener flickerListener = null;
	Dialog dialog = null; 
	
	public AntiFlickerDialog(Activity activity) {
		this.activity = activity;
	}
	
	public void setOnFlickerChangedListener(OnFlickerChangedListener listener) {
		flickerListener = listener;
	}
	
	private Activity getActivity() {
		return activity;
	}	
	
	@SuppressLint("DefaultLocale")
	private static CharSequence[] buildPwmValues(float basePwm) {
		final float ONE_TWO_XO = 1205f;
		final float ONE_TWO_XS = 200f;
		List<CharSequence> stringValues = new ArrayList<CharSequence>();
		// offsets from -1 to +1 in steps of 0.01 around the base value
		for (float d = -1f; d < 1f; d = (float)(d + 0.01)) {
			float pwm = basePwm + d;
			if (pwm < ONE_TWO_XS) pwm = ONE_TWO_XS;
			if (pwm > ONE_TWO_XO) pwm = ONE_TWO_XO;
			// String.format uses the default locale, so the decimal mark may be a comma;
			// parseFrequency accepts both.
			stringValues.add(String.format("%1.2f", pwm));
		}
		return stringValues.toArray(new CharSequence[stringValues.size()]);
	}
	
	private static CharSequence[] pwm600Values;
	private static CharSequence[] pwm1200Values;
	private static CharSequence[] pwm1200ExactValues;
	private static CharSequence[] pwm1190Values;
	
	/**
	 * Static tables built on first use and shared by every dialog instance.
	 */
	private static void ensureValues() {
		if (pwm600Values == null) {
			pwm600Values = buildPwmValues(599.4f);
			pwm1200Values = buildPwmValues(1198.8f);
			pwm1200ExactValues = buildPwmValues(1200f);
			pwm1190Values = buildPwmValues(1190f);
		}
	}
	
	/**
	 * Chooses the PWM table for an fps picker position: 0 uses the 599.4 table, 1, 4 and 7 the
	 * 1198.8 table, 9 the 1190 table, and any other position the 1200 table; each selects index
	 * 100, the table's base value. pwmPicker must already be set by createDialog.
	 */
	private void selectPwm(int fpsPos) {
		switch(fpsPos) {
			case 0:
				pwmPicker.setValues(pwm600Values);
				pwmPicker.setSelectedItem(100);
				return;
			case 1:
				pwmPicker.setValues(pwm1200Values);
				pwmPicker.setSelectedItem(100);
				return;
			case 4:
			case 7:
				pwmPicker.setValues(pwm1200Values);
				pwmPicker.setSelectedItem(100);
				return;
			case 9:
				pwmPicker.setValues(pwm1190Values);
				pwmPicker.setSelectedItem(100);
				return;
		}
		
		pwmPicker.setValues(pwm1200ExactValues);
		pwmPicker.setSelectedItem(100);
	}
	
	/**
	 * Parses a decimal with either a comma or a dot as separator; unparsable text yields 0, which
	 * the text submit treats as no value.
	 */
	private float parseFrequency(final String freqString) {
		String frequency;
		if (freqString.indexOf(",") >= 0)
			frequency = freqString.replace(",","."); 
		else
			frequency = freqString;
		try {
			return Float.parseFloat(frequency);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	private void notifyChanged(float oneTwoPwm, float fps) {
		if (flickerListener != null)
			flickerListener.onValuesChanged(oneTwoPwm, fps);
	}
	
	
	

	/**
	 * PWM picker of the current dialog, replaced on each createDialog and used by selectPwm.
	 */
	HorizontalPicker pwmPicker;
		
	
	/**
	 * Rounds cameraFps to three decimals, e.g. 29.97003 to 29.97, so it can be compared exactly
	 * with parsed fps picker entries, then builds the PWM list around pwm and wires the pickers,
	 * text field and keyboard.
	 */
	@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
	public Dialog createDialog(float cameraFps, float pwm) {
		
		ensureValues();
        final float fps = Math.round(cameraFps * 1000f) / 1000f;
        
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.anti_flicker_dialog, null);
		HorizontalPicker fpsPicker = (HorizontalPicker)dialogView.findViewById(R.id.brightness_fps_picker);
		pwmPicker = (HorizontalPicker)dialogView.findViewById(R.id.brightness_pwm_picker);
		
		final EditText pwmText = (EditText)dialogView.findViewById(R.id.pwm_text_view);
		
		HorizontalPicker.OnItemSelected onItemSelected = new HorizontalPicker.OnItemSelected() {
			@Override
			public void onItemSelected(int position) {
				// Switches the PWM table first so the reported pwm is read from the new table's
				// selected entry.
				selectPwm(position);
				notifyChanged(
					parseFrequency(pwmPicker.getValues()[pwmPicker.getSelectedItem()].toString()), // value
					parseFrequency(fpsPicker.getValues()[position].toString()) // fps
				);
			}
		};
		
		View.OnTouchListener onTouch = new View.OnTouchListener () {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View source, MotionEvent ev) {
				// Touching either picker closes an open text field and its keyboard; returning
				// false lets the picker still handle the touch.
				if (pwmText.getVisibility() == View.VISIBLE) {
					pwmText.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(pwmText.getWindowToken(), 0);
				}
				return false;
			}			
		};
	
		TextView.OnEditorActionListener pwmSubmitListener = new TextView.OnEditorActionListener() {
			@Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME actions arrive with a null event; a blank KeyEvent replaces it so the
				// getAction and isShiftPressed calls below can run.
				if (event == null)
    				event = new KeyEvent(0,0);
              
              if (actionId == EditorInfo.IME_ACTION_SEARCH
                      || actionId == EditorInfo.IME_ACTION_DONE 
                      || (event.getAction() == KeyEvent.ACTION_DOWN
                      && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
              	// Shift+Enter is not treated as a submit and falls through to return false.
              	if (!event.isShiftPressed()) {	
              		float pwm = parseFrequency(pwmText.getText().toString());
              		// A zero from parseFrequency means empty or invalid text: nothing is reported
              		// and the field just closes.
              		if (pwm != 0) {
              			// A typed value is reported with fps 0, the fps picker moves to its first
              			// entry, and the PWM list is rebuilt around the typed value with its
              			// entries clamped to 200..1205.
              			notifyChanged(pwm, 0);

              			fpsPicker.setSelectedItem(0);
              			final CharSequence pwmValues[] = buildPwmValues(pwm);
              			pwmPicker.setValues(pwmValues);
              			pwmPicker.setSelectedItem(100);
              		}
              		pwmText.setVisibility(View.GONE);
              		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	            imm.hideSoftInputFromWindow(pwmText.getWindowToken(), 0);
              		
              		return true;
              	}
              }
              return false;
			}
		};		
		
		fpsPicker.setOnItemSelectedListener(onItemSelected);
		
		final CharSequence[] pwmValues = buildPwmValues(pwm);
		
		pwmPicker.setValues(pwmValues);
		pwmPicker.setSelectedItem(100);
		
		final CharSequence fpsVals[] = fpsPicker.getValues();
		int pos = fpsVals.length; 
		
		// search backwards for the current fps, falling back to the first entry
		while (pos > 0) {
			pos--;
			// Exact float comparison; with duplicate entries the last match wins because the
			// search runs backwards.
			if (parseFrequency(fpsVals[pos].toString()) == fps) {
				break;
			}
		}
		
		fpsPicker.setSelectedItem(pos);
		
		fpsPicker.setOnTouchListener(onTouch);
		
		pwmPicker.setOnTouchListener(onTouch);
		
		// Clicking a PWM item copies its text into the edit field and shows it for typing an exact
		// value; focusing the field opens the keyboard through the focus listener below.
		pwmPicker.setOnItemClickedListener(new HorizontalPicker.OnItemClicked() {
			@Override
			public void onItemClicked(int itemIndex) {	
				pwmText.setText(pwmPicker.getValues()[itemIndex]);
				pwmText.setVisibility(View.VISIBLE);
				pwmText.requestFocus();
			}
		});

		// Scrolling the PWM picker reports the new value together with the currently selected fps
		// entry.
		pwmPicker.setOnItemSelectedListener(new HorizontalPicker.OnItemSelected() {
			@Override
			public void onItemSelected(int itemIndex) {
				notifyChanged(
					parseFrequency(pwmPicker.getValues()[itemIndex].toString()),
					parseFrequency(fpsPicker.getValues()[fpsPicker.getSelectedItem()].toString())
				);
			}
		});
		
        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	
		pwmText.setOnEditorActionListener(pwmSubmitListener);
		
		pwmText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	imm.showSoftInput(pwmText, InputMethodManager.SHOW_IMPLICIT);
		        } else {
		        	imm.hideSoftInputFromWindow(pwmText.getWindowToken(), 0);
		        }
		    }
		});
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);
		builder.setTitle(R.string.antiflicker_dialog_title);
        builder.setPositiveButton(R.string.antiflicker_dialog_positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
        	dialog.dismiss();
        }
        });
        AlertDialog dialog = builder.create();
        
        return dialog;     
	}
	

	
	/**
	 * Replaces any visible dialog with a fresh one built around the given fps and pwm.
	 */
	public void show(float fps, float pwm) {
	    if (dialog != null && dialog.isShowing()) {
	    	dialog.dismiss();
	    }
	    dialog = createDialog(fps, pwm);
	    dialog.show();
	}

}
