/*
 * Hosts the general settings screen. A preference fragment routes each setting's click to the host
 * activity, which opens the RF region or lamp reset dialog, opens save settings, starts a factory
 * reset, or sets the tap-sync manual override. A factory reset is confirmed in a dialog and then
 * runs as a background task. That task writes default preference values, clears offline mode and
 * imports the settings bundled as a raw resource. The import reports to resetListener, which hides
 * the progress dialog, notifies the color, target and program providers, and finishes the activity
 * with RESULT_OK.
 */
package com.pelnevik.app.library.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.BaseActivity;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.connection.RfRegionDialog;
import com.pelnevik.app.library.database.ColorContentProvider;
import com.pelnevik.app.library.database.ProgramContentProvider;
import com.pelnevik.app.library.database.TargetContentProvider;
import com.pelnevik.app.library.programs.TapSyncHelper;
import com.pelnevik.app.library.settings.savesettings.SaveSettingsActivity;
import com.pelnevik.app.library.settings.savesettings.SettingsBackup;
import com.pelnevik.app.library.color.ViewHelper;

import java.io.InputStream;

public class AppPreferenceActivity extends BaseActivity {

	@SuppressWarnings("unused")
	public static final String TAG = "AppPreferenceActivity";
	public static final boolean D = Config.DEBUG;

	/**
	 * Added under the tag "pref_frag". It holds a typed reference to its host and dispatches
	 * clicks by comparing preference keys with string resources.
	 */
	public static class SettingsFragment extends SupportPreferenceFragment {

		private AppPreferenceActivity activity;
		private Resources resources;

		public Preference rfRegionPref;
		public CheckBoxPreference noAutoBpmPref;
		public Preference resetLightsPref;
		public Preference restoreFactoryPref;
		public Preference saveSettingsPref;
		public Preference sparePref;
		public CheckBoxPreference spareCheckBoxPrefA;
		public CheckBoxPreference spareCheckBoxPrefB;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The cast requires this fragment to be hosted only by AppPreferenceActivity, because
			// the listener calls that activity's methods and reads its app field.
			activity = (AppPreferenceActivity) getActivity();
			resources = getResources();
			addPreferencesFromResource(R.xml.preference_general);

			// Each lookup result is dereferenced immediately, so preference_general must define
			// every key that is looked up here.
			rfRegionPref = findPreference(resources.getString(R.string.pref_key_rf_region));
			rfRegionPref.setOnPreferenceClickListener(clickListener);
			// The title shows the region stored under "sp_rf_region", or Config.DEFAULT_RF_REGION
			// when nothing is stored.
			rfRegionPref.setTitle(ViewHelper.getRegionTitle(activity.app.getSharedPref().getInt(
					"sp_rf_region", Config.DEFAULT_RF_REGION), getResources()));

			noAutoBpmPref = (CheckBoxPreference) findPreference(resources
					.getString(R.string.pref_key_no_auto_bpm));
			noAutoBpmPref.setOnPreferenceClickListener(clickListener);

			resetLightsPref = findPreference(resources.getString(R.string.pref_key_reset_lights));
			resetLightsPref.setOnPreferenceClickListener(clickListener);

			restoreFactoryPref = findPreference(resources
					.getString(R.string.pref_key_retore_factory_default));
			restoreFactoryPref.setOnPreferenceClickListener(clickListener);

			saveSettingsPref = findPreference(resources.getString(R.string.pref_key_savesettings));
			saveSettingsPref.setOnPreferenceClickListener(clickListener);

		}

		/**
		 * Below API level M, permissions are granted at install time and the method reports true.
		 * From M onward, both read and write access must be granted.
		 */
		@TargetApi(15)
		private boolean hasStoragePermission() {
			boolean hasPermission = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int permissionCheck = getActivity().checkSelfPermission(
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED)
					hasPermission = false;

				permissionCheck = getActivity().checkSelfPermission(
						Manifest.permission.READ_EXTERNAL_STORAGE);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED)
					hasPermission = false;
			}
			return hasPermission;
		}

		/**
		 * Returns true when the caller can proceed at once. Otherwise it starts an asynchronous
		 * request with code 1 on the activity and returns false, and the activity's
		 * onRequestPermissionsResult opens save settings if the request is granted.
		 */
		@TargetApi(15)
		private boolean ensureStoragePermission() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!hasStoragePermission()) {
					android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
					return false;
				}
			}
			return true;
		}

		private Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				String prefKey = preference.getKey();
				// Keys are checked in order. A key that matches none of them does nothing, but the
				// click is still reported as handled.
				if (prefKey.equals(resources.getString(R.string.pref_key_rf_region))) {
					activity.showSelectRfRegionDialog(SettingsFragment.this);
				} else if (prefKey.equals(resources.getString(R.string.pref_key_reset_lights))) {
					activity.showResetLampsDialog();
				} else if (prefKey.equals(resources
						.getString(R.string.pref_key_retore_factory_default))) {
					activity.restoreFactoryDefault();
				} else if (prefKey.equals(resources.getString(R.string.pref_key_savesettings))) {
					if (ensureStoragePermission()) {
						Intent openSaveSettings = new Intent(activity, SaveSettingsActivity.class);
						openSaveSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						SettingsFragment.this.startActivity(openSaveSettings);
					}
				} else if (prefKey.equals(resources.getString(R.string.pref_key_no_auto_bpm))) {
					// A CheckBoxPreference toggles its value before calling the click listener, so
					// isChecked already returns the new state.
					TapSyncHelper.setManualOverride(((CheckBoxPreference) preference)
							.isChecked());
				}
				return true;
			}
		};
	}// class Fragment

	private MyApplication app;

	/**
	 * Runs the factory reset off the UI thread. It returns true in every case; the progress dialog
	 * is closed and the activity finished by resetListener, not by onPostExecute.
	 */
	public class ResetTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			SharedPreferences.Editor spEditor = AppPreferenceActivity.this
					.getApplicationContext()
					.getSharedPreferences("astera_shared_pref", MODE_PRIVATE).edit();
			spEditor.putLong("sp_tap_sync_interval", 950);
			spEditor.putInt("sp_last_used_target_id", 0x01);
			spEditor.putInt("dmx_address", 1);
			spEditor.putInt("dmx_table", 0);
			spEditor.putInt("dmx_inputselect", 0);
			spEditor.putInt("dmx_failure", 0);
			spEditor.putInt("dmx_light_model", 0);
			spEditor.putInt("dmx_strobe", 0);
			spEditor.putInt("dmx_pixels", 0);

			spEditor.putInt("alarm_sensitivity", 3);
			spEditor.putInt("alarm_siren_state", 2);

			spEditor.putBoolean("alarm_permanent", true);
			spEditor.putBoolean("alarm_blink", true);
			spEditor.putBoolean("alarm_armed", false);

			spEditor.putBoolean("no_auto_bpm", false);
			// Both lamp-reset options are turned back on, matching the values ResetLampsDialog
			// falls back to when these keys are absent.
			spEditor.putBoolean("reset_crmx", true);
			spEditor.putBoolean("reset_lights", true);
			spEditor.putBoolean("lights_list_opened", false);
			spEditor.apply();

			SharedPreferences.Editor spDefEditor = PreferenceManager
					.getDefaultSharedPreferences(
							AppPreferenceActivity.this.getApplicationContext()).edit();
			// The checkbox preference stores its state in the default preferences, so the value is
			// cleared there too, keeping the checkbox in step with the "no_auto_bpm" key above.
			spDefEditor.putBoolean(getString(R.string.pref_key_no_auto_bpm), false);

			spDefEditor.apply();

			// doInBackground runs on a worker thread, so the TapSyncHelper update is posted to the
			// UI thread.
			AppPreferenceActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TapSyncHelper.setManualOverride(false);
				}
			});

			// Offline mode is cleared in both the static flag and the persisted preference, so it
			// stays off after a restart.
			MyApplication.offlineMode = false;
			PreferenceManager.getDefaultSharedPreferences(
					AppPreferenceActivity.this.getApplicationContext())
					.edit()
					.putBoolean(
							AppPreferenceActivity.this.getResources().getString(
									R.string.pref_key_offline_mode), false)
					.apply();
			SettingsBackup backup = new SettingsBackup(
					AppPreferenceActivity.this.getApplicationContext());
			InputStream is = AppPreferenceActivity.this.getResources().openRawResource(
					R.raw.settings);
			// The listener must be set before importStream so that completion reaches
			// resetListener.
			backup.setListener(resetListener);
			backup.importStream(is, 65527, 65535);
			return true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clearing the reference records that no reset task is running.
			mResetTask = null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mResetTask = null;
		}
	}
	private LoadingDialog loadingDialog;
	private ResetTask mResetTask;

	private SettingsFragment frag = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate because a restored SettingsFragment may run its onCreate
		// during that call, and it reads activity.app.
		app = (MyApplication) getApplication();

		super.onCreate(savedInstanceState);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The two-argument constructor makes the dialog non-cancelable, so the user cannot dismiss
		// it while the reset runs.
		loadingDialog = new LoadingDialog(this, "");

		// Reuses a fragment the FragmentManager restored after recreation, so a second copy is not
		// stacked over android.R.id.content.
		frag = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("pref_frag");
		FragmentTransaction frgTrans = getSupportFragmentManager().beginTransaction();// begin transaction

		if (frag == null) {
			frag = new SettingsFragment();
			frgTrans.add(android.R.id.content, frag, "pref_frag");
		}
		frgTrans.show(frag);
		frgTrans.commit();
	}

	private void openSaveSettings() {
		Intent openSaveSettings = new Intent(this, SaveSettingsActivity.class);
		openSaveSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(openSaveSettings);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked; a value of 0 is PERMISSION_GRANTED. That result is
		// READ_EXTERNAL_STORAGE, the first permission requested with code 1 by
		// ensureStoragePermission.
		if (grantResults.length > 0 && grantResults[0] == 0 && requestCode == 1) {
			openSaveSettings();
		}
	}

	/**
	 * Nothing is changed until OK is pressed. OK then shows the progress dialog and starts a new
	 * ResetTask.
	 */
	protected void restoreFactoryDefault() {
		new AlertDialog.Builder(this)
				.setMessage(
						this.getResources().getString(
								R.string.pref_key_restore_factory_default_des))
				.setTitle(
						this.getResources().getString(R.string.restore_to_factory_default))
				.setPositiveButton(this.getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showProgress(true);
								mResetTask = new ResetTask();
								mResetTask.execute((Void) null);
							}
						})
				.setNegativeButton(this.getResources().getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}

	ResetLampsDialog resetLampsDialog = null;

	/**
	 * getDialog is non-null only while an earlier instance is showing. That instance is dismissed
	 * before a fresh one is shown under the tag "reset_lights", so only one stays open.
	 */
	protected void showResetLampsDialog() {
		if (resetLampsDialog == null)
			resetLampsDialog = new ResetLampsDialog();
		if (resetLampsDialog.getDialog() != null)
			resetLampsDialog.dismiss();

		resetLampsDialog = new ResetLampsDialog();
		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		resetLampsDialog.show(fm, "reset_lights");
	}

	/**
	 * Unlike the reset dialog, this dialog is shown through the framework FragmentManager rather
	 * than the support one.
	 */
	protected void showSelectRfRegionDialog(SettingsFragment settingsFragment) {
		RfRegionDialog dialog = new RfRegionDialog();
		FragmentManager fm = getFragmentManager();
		dialog.setPreferenceItem(settingsFragment);
		dialog.show(fm, "rf_region");
	}

	/**
	 * Hiding cancels the dialog only when it is showing, so calling with false more than once has
	 * no further effect.
	 */
	private void showProgress(boolean show) {
		if (show) {
			loadingDialog.show();
		} else {
			if (loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home/up closes this screen instead of navigating to a parent; the superclass still
		// receives the event.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	SettingsBackup.SettingsListener resetListener = new SettingsBackup.SettingsListener() {

		@Override
		public void onFinished(boolean result, SettingsBackup.BackupInfo info) {
			showProgress(false);
			// Notifying the three provider URIs tells their observers to reload the data the
			// import replaced.
			AppPreferenceActivity.this.getContentResolver().notifyChange(ColorContentProvider.CONTENT_URI,
					null);
			AppPreferenceActivity.this.getContentResolver().notifyChange(TargetContentProvider.CONTENT_URI,
					null);
			AppPreferenceActivity.this.getContentResolver().notifyChange(ProgramContentProvider.CONTENT_URI,
					null);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("result", 0);
			AppPreferenceActivity.this.setResult(Activity.RESULT_OK, returnIntent);
			AppPreferenceActivity.this.finish();

		}

		@Override
		public void onProgress(int progressValue) {
			// not used
		}

		@Override
		public void onError(int id, SettingsBackup.BackupInfo info) {
		}

	};

}
