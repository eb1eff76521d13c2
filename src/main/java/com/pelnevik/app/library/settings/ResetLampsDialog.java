/*
 * Lets the user choose whether lamps are factory-reset, CRMX-unpaired, or both, with each option
 * shown as an on/off pair of toggles. On each resume or toggle change, it calls sendStartup on
 * CoreService and, if either option is on, queues a matching LightCommand. It then restarts a
 * 60-second timeout that calls sendStartup again and dismisses the dialog. onResume loads both
 * choices from shared preferences; onPause saves them, calls sendStartup and stops the timeout.
 * The toggles are assigned in onCreateDialog, which runs before onResume, and sendLampCommand
 * depends on that order.
 */
package com.pelnevik.app.library.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ToggleButton;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.target.LightCommand;

public class ResetLampsDialog extends DialogFragment {

	Fragment hostFragment = null;

	public void setHostFragment(Fragment hostFragment) {
		this.hostFragment = hostFragment;
	}

	private void sendLampCommand() {
		CoreService service = MyApplication.instance.getCoreService();
		if (service != null) {

			// Reset lights to default
			CommandMessage message = new CommandMessage();
			// Both options on maps to FACTORY_RESET, reset alone to FACTORY_RESET_ONLY and unpair
			// alone to CRMX_UNPAIR. With both off, no target is added and nothing is queued.
			if (resetOnToggle.isChecked() && unpairOnToggle.isChecked())
				message.addTarget(new LightCommand(LightCommand.CommandType.FACTORY_RESET, 0));
			else if (resetOnToggle.isChecked())
				message.addTarget(new LightCommand(LightCommand.CommandType.FACTORY_RESET_ONLY, 0));
			else if (unpairOnToggle.isChecked())
				message.addTarget(new LightCommand(LightCommand.CommandType.CRMX_UNPAIR, 0));

			message.putEmptyParam("sh1000");

			// sendStartup is called on every pass, before the optional command, even when both
			// options are off.
			service.sendStartup();
			if (resetOnToggle.isChecked() || unpairOnToggle.isChecked()) {
				service.enqueue(message, true);
			}

		}

		// timeout reset target lights operation
		timeoutHandler.removeCallbacks(timeoutRunnable);
		// Removing the callback before posting restarts the 60-second window, so the timeout
		// counts from the last change rather than from when the dialog opened.
		timeoutHandler.postDelayed(timeoutRunnable, 60 * 1000);
	}

	// A dialog fragment built in onCreateDialog has no view to post on
	final private Handler timeoutHandler = new Handler();

	/**
	 * The handler is bound to the looper of the thread that constructs the fragment, so this
	 * runnable is queued to that looper and can dismiss the dialog there.
	 */
	final private Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			CoreService service = MyApplication.instance.getCoreService();
			if (service != null) {
				service.sendStartup();
			}

			ResetLampsDialog.this.dismiss();
		}
	};

	ToggleButton resetOnToggle;
	ToggleButton resetOffToggle;
	ToggleButton unpairOnToggle;
	ToggleButton unpairOffToggle;

	@Override
	public void onResume() {
		super.onResume();
		// Both keys default to true when absent, so the first time the dialog opens, both reset
		// and unpair show as on.
		boolean state = MyApplication.instance.getSharedPref().getBoolean(
				"reset_lights", true);
		resetOnToggle.setChecked(state);
		resetOffToggle.setChecked(!state);

		boolean state2 = MyApplication.instance.getSharedPref().getBoolean(
				"reset_crmx", true);
		unpairOnToggle.setChecked(state2);
		unpairOffToggle.setChecked(!state2);
		// Sending here means that opening or returning to the dialog immediately issues the
		// command for the stored choices.
		sendLampCommand();
	}

	@Override
	public void onPause() {
		SharedPreferences.Editor editor = MyApplication.instance
				.getSharedPref().edit();
		// Only the "on" toggles are saved; the "off" toggles are always set to their inverse when
		// the values are loaded.
		editor.putBoolean("reset_lights",
				resetOnToggle.isChecked());
		editor.putBoolean("reset_crmx",
				unpairOnToggle.isChecked());
        editor.apply();

        CoreService service = MyApplication.instance.getCoreService();
		if (service != null) {
			service.sendStartup();

		}
		// stop timeout
		timeoutHandler.removeCallbacks(timeoutRunnable);

		super.onPause();
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.reset_lights_headline);
		builder.setPositiveButton(R.string.reset_lights_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Not cancelable, so apart from the timeout, the positive button is the only way to close
		// the dialog.
		builder.setCancelable(false);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with a null parent because the AlertDialog supplies the container.
		View dialogView = inflater.inflate(
				R.layout.settings_reset_lights_dialog, null);
		builder.setView(dialogView);

		resetOffToggle = (ToggleButton) dialogView.findViewById(R.id.reset_off);
		// Each pair behaves like radio buttons: the tapped toggle is forced on and its partner
		// off. Tapping a toggle that is already on leaves it on and sends the command again.
		resetOffToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				resetOffToggle.setChecked(true);
				resetOnToggle.setChecked(false);
				sendLampCommand();
			}
		});
		resetOnToggle = (ToggleButton) dialogView.findViewById(R.id.reset_on);
		resetOnToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				resetOffToggle.setChecked(false);
				resetOnToggle.setChecked(true);
				sendLampCommand();
			}
		});
		unpairOffToggle = (ToggleButton) dialogView.findViewById(R.id.unpair_off);
		unpairOffToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				unpairOffToggle.setChecked(true);
				unpairOnToggle.setChecked(false);
				sendLampCommand();
			}
		});
		unpairOnToggle = (ToggleButton) dialogView.findViewById(R.id.unpair_on);
		unpairOnToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				unpairOffToggle.setChecked(false);
				unpairOnToggle.setChecked(true);
				sendLampCommand();
			}
		});
		return builder.create();
	}
}
