/*
 * Lets the user pick an RF region from a radio group and saves its numeric code under
 * "sp_rf_region" in the shared preferences. onCreateDialog inflates the layout, keeps the
 * RadioGroup in regionGroup and pre-checks the stored region. Both buttons share buttonListener,
 * which turns the checked radio id into a region code before it acts. On the positive button the
 * code is stored, the optional settings fragment's title is updated, the Bluetooth cache is
 * cleared and the core service is disconnected.
 */
package com.pelnevik.app.library.connection;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.TalkbackPlusHelper;
import com.pelnevik.app.library.color.ViewHelper;
import com.pelnevik.app.library.settings.AppPreferenceActivity;

// Dialog for choosing the RF region; the choice is stored in the shared preferences.
public class RfRegionDialog extends DialogFragment {
	/**
	 * Assigned in onCreateDialog; buttonListener reads it, so it is only valid once the dialog has
	 * been built.
	 */
	RadioGroup regionGroup = null;
	
	/**
	 * Optional; when null, the positive button still saves the region but no preference title is
	 * refreshed.
	 */
	AppPreferenceActivity.SettingsFragment preferenceItem = null;
	public void setPreferenceItem(AppPreferenceActivity.SettingsFragment item) {
		preferenceItem = item;
	}
	
	final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, final int button) {
			// Each radio id maps to a fixed code, for example radioButtonSI gives 11; with no
			// button checked the code stays 255.
			int regionSelected = 255; // 255: no region chosen
			int id = regionGroup.getCheckedRadioButtonId();
			if (id == R.id.radioButtonEU) regionSelected = 0;
			else if (id == R.id.radioButtonUS) regionSelected = 1;
			else if (id == R.id.radioButtonIS) regionSelected = 2;
			else if (id == R.id.radioButtonSI) regionSelected = 11;
			else if (id == R.id.radioButtonRU) regionSelected = 13;
			else if (id == R.id.radioButtonKO) regionSelected = 14;
			else if (id == R.id.radioButtonJP) regionSelected = 15;
			else {
				regionSelected = 255;
				// Only requests dismissal; the method keeps running into the button handling below
				// with the code 255.
				dismiss();
			}
			
			if (button == Dialog.BUTTON_POSITIVE) {
				// The title is derived from the same code that is written to the preferences, so
				// the two stay in step.
				if (preferenceItem != null) preferenceItem.rfRegionPref.setTitle(ViewHelper.getRegionTitle(regionSelected, getResources()));
				SharedPreferences.Editor editor = MyApplication.instance.getSharedPref().edit();
				editor.putInt("sp_rf_region", regionSelected);
				editor.apply();
				
				MyApplication.instance.getCoreService().clearBluetoothCache();
				// Calls the setter with the current value of isTalkbackPlus(), so the existing
				// setting is applied again after the cache clear.
				TalkbackPlusHelper.setTalkbackPlus(TalkbackPlusHelper.isTalkbackPlus());
				
				// A chosen region disconnects with argument 1, while 255 (no region) uses 2.
				if (regionSelected != 255) {
					MyApplication.instance.getCoreService().disconnect(1);
				} else {
					MyApplication.instance.getCoreService().disconnect(2);
				}
				dismiss();
				
			} else if (button == Dialog.BUTTON_NEGATIVE) {
				// Cancelling with nothing checked still disconnects with argument 2; cancelling
				// with a region checked changes nothing.
				if(regionSelected == 255) {
					MyApplication.instance.getCoreService().disconnect(2);
				}
				dismiss();
			}
		}
	};
	
	/**
	 * Suppressed because the layout is inflated with a null parent, since the AlertDialog supplies
	 * its own container.
	 */
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    // Add the buttons
		builder.setTitle(R.string.pref_rf_region_dialog_title);
		builder.setNegativeButton(R.string.pref_rf_region_dialog_negative, buttonListener);
		builder.setPositiveButton(R.string.pref_rf_region_dialog_positive, buttonListener);
		  
		// Get the custom view for this dialog
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.settings_rf_region_dialog, null);
		  
		// Pass null as the parent view because it's going in the dialog layout
		builder.setView(view);
		regionGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
		
		// 255 is the default when nothing is stored, and it matches the dialog's "no region" code.
		int defaultRegion = MyApplication.instance.getSharedPref().getInt("sp_rf_region", 255);
		// Stays -1 for 255 or any unlisted code, and RadioGroup.check(-1) clears the selection.
		int defaultRegionRadioId = -1;
		switch (defaultRegion) {
			case 0: defaultRegionRadioId = R.id.radioButtonEU; break;
			case 1: defaultRegionRadioId = R.id.radioButtonUS; break;
			case 2: defaultRegionRadioId = R.id.radioButtonIS; break;
			case 11: defaultRegionRadioId = R.id.radioButtonSI; break;
			case 13: defaultRegionRadioId = R.id.radioButtonRU; break;
			case 14: defaultRegionRadioId = R.id.radioButtonKO; break;
			case 15: defaultRegionRadioId = R.id.radioButtonJP; break;
		}
		regionGroup.check(defaultRegionRadioId);
		
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
}
