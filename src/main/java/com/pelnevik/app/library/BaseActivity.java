/*
 * Gives the app's screens shared menu handling, popups and dialogs, and their reactions to events
 * from the core Bluetooth service. On resume it marks the app as resumed, asks the core service to
 * connect and schedule info, and registers its appListener with MyApplication. The application
 * forwards each service callback to the one listener it holds, so the most recently resumed
 * activity receives them. Integer event codes open the Bluetooth enable request, the device list,
 * the connection-failed dialog or the RF region dialog. Firmware-update progress drives a single
 * updating dialog, and status changes go to empty hook methods that subclasses override.
 */
package com.pelnevik.app.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnevik.app.library.actionbar.ActionBarTargetGroupsHelper;
import com.pelnevik.app.library.bluetooth.BluetoothConnection;
import com.pelnevik.app.library.bluetooth.BluetoothDeviceActivity;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.ConnectionStatus;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.PowerSettings;
import com.pelnevik.app.library.bluetooth.TargetsObserver;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.connection.RfRegionDialog;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.hints.HintTracker;
import com.pelnevik.app.library.settings.AboutActivity;
import com.pelnevik.app.library.settings.AppPreferenceActivity;
import com.pelnevik.app.library.target.LightCommand;

@SuppressLint("Registered")
public class BaseActivity extends CoreActivity {

    public static final String TAG = "BaseActivity";

    public static final boolean D = Config.DEBUG;

    /**
     * Request code for the settings screen; onActivityResult treats RESULT_OK coming back under
     * this code as a factory reset.
     */
    public static final int REQ_SETTINGS = 10;

    /**
     * Holds the one popup that may be open; showPopupWindow dismisses it before building a new
     * one.
     */
    private PopupWindow currentPopup;
    /**
     * Kept so a second call to showManualsDialog can close the earlier dialog, and so the button
     * handlers can dismiss it after opening a PDF.
     */
    private Dialog manualsDialog = null;

    private MyApplication myApp;

    private ActionBarTargetGroupsHelper abTargetGroupsHeper;
    /**
     * Receives input from the target-groups popup. A selection is written through TargetDbHelper.
     * Setup builds a command with a LightCommand(4, 0) target and the group value under "s31",
     * then queues it on the core service. Cancelling asks the service to send its startup
     * sequence.
     */
    private final ActionBarTargetGroupsHelper.GroupSelectionListener abTargetGroupsListener = new ActionBarTargetGroupsHelper.GroupSelectionListener() {
        @Override
        public void onGroupSelected(int groups) {
            TargetDbHelper.updateGroups(groups);
        }

        @Override
        public void onGroupSetup(int groups) {
            CommandMessage cmd = new CommandMessage();
            cmd.addTarget(new LightCommand(4, 0));
            cmd.putParam("s31", groups);
            getCoreService().enqueue(cmd, true);
        }

        @Override
        public void onSetupCancelled() {
            getCoreService().sendStartup();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for onResume, which registers the event listener on it; Android always calls
        // onCreate before onResume.
        myApp = (MyApplication)getApplication();
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass inflates the default menu and creates abHelper; returning true lets the
        // menu be shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    // Menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // -1 means no popup. Only the target-groups item sets a layout; the other handled items
        // return true themselves. Trace for the home item: onHomeButton(false) runs, layout stays
        // -1, and the method returns false.
        int layout = -1;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onHomeButton(false);
        } else if (itemId == R.id.menu_target_groups) {
            layout = R.layout.ab_content_targets_groups;
        } else if (itemId == R.id.menu_settings) {
            Intent myIntent = new Intent(this, AppPreferenceActivity.class);
            // These extras open the settings fragment directly, without the header list.
            myIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AppPreferenceActivity.SettingsFragment.class.getName());
            myIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivityForResult(myIntent, REQ_SETTINGS);
            return true;
        } else if (itemId == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        } else if(itemId == R.id.menu_hints) {
            showHints(this);
            return true;
        } else if (itemId == R.id.menu_manuals) {
            showManualsDialog();
            return true;
        }

        if (layout != -1) {
            // The item id lets showPopupWindow anchor the popup under that item's view when one
            // exists.
            showPopupWindow(layout, item.getItemId());
            return true;
        }

        return false;
    }

    public void showHints(Activity activity) {
        new HintTracker(this).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two request codes are handled; any other result is ignored.
        if (requestCode == REQ_SETTINGS) {
            if (resultCode == RESULT_OK)
                onFactoryReset();
        } else if (requestCode == 17409) {
            if(resultCode == RESULT_CANCELED) {
                BluetoothDevice btd = BluetoothConnection.getBondedDevice(getApplicationContext());
                if(btd == null) {  // still no bonded device: go offline
                    getCoreService().goOffline();
                }
            }
        }
    }

    /**
     * Layout states passed to updateFwDialog; any other value leaves every view's visibility as it
     * was.
     */
    public static final int FWUPDATE_LAYOUT_SUCCESS = 1;
    public static final int FWUPDATE_LAYOUT_PROGRESS = 2;
    public static final int FWUPDATE_LAYOUT_ERROR = 3;

    /**
     * Returns false without starting anything when no installed app can handle a view intent for
     * the manual's URI, so the caller can show its error view instead.
     */
    private boolean showPDFManual(String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FileProvider.MANUALS_BASE + fileName));
        if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            startActivity(intent);
            return true;
        }
        return false;
    }

    @SuppressLint("InflateParams")
    protected void showManualsDialog() {
        // Only one manuals dialog exists at a time; the field is then pointed at the new one.
        if(manualsDialog != null && manualsDialog.isShowing())
            manualsDialog.dismiss();

        LayoutInflater inflater = getLayoutInflater();

        View target = inflater.inflate(R.layout.manuals_dialog, null);
        Button ax10 = (Button)target.findViewById(R.id.manuals_ax10);
        Button ax7 = (Button)target.findViewById(R.id.manuals_ax7);
        Button ax3 = (Button)target.findViewById(R.id.manuals_ax3);
        // Made visible when a PDF cannot be opened; it stays visible until the dialog is built
        // again.
        final View errorView = target.findViewById(R.id.manuals_error);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(target);
        builder.setTitle(R.string.manuals_dialog_headline);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
        });
        manualsDialog = builder.create();

        // Each of the three buttons tries its own PDF and closes the dialog only when a viewer
        // started.
        ax10.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(showPDFManual("AX10.PDF"))
                    manualsDialog.dismiss();
                else
                    errorView.setVisibility(View.VISIBLE);
            }
        });

        ax7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(showPDFManual("AX7.PDF"))
                    manualsDialog.dismiss();
                else
                    errorView.setVisibility(View.VISIBLE);
            }
        });

        ax3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(showPDFManual("AX3.PDF"))
                    manualsDialog.dismiss();
                else
                    errorView.setVisibility(View.VISIBLE);
            }
        });

        // Show the dialog!
        manualsDialog.show();
    }

    // Popup Window
    @SuppressWarnings("deprecation")
    public void showPopupWindow(int layout, int moreMenuId) {
        // Dismissing first keeps at most one popup on screen.
        if(currentPopup!=null)
            currentPopup.dismiss();

        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View target = inflater.inflate(layout, null);
        // The menu item id is looked up as a view. If the item has no view in the layout this is
        // null, and the popup is shown at the top end of the content root instead.
        View moreMenu = findViewById(moreMenuId);

        // The final true makes the popup focusable, so it takes touches and the back key while
        // open.
        currentPopup = new PopupWindow(target, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

        currentPopup.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.dialog_holo_dark_frame));
        currentPopup.setAnimationStyle(android.R.style.Animation_Dialog);

        if(moreMenu != null)
            currentPopup.showAsDropDown(moreMenu, 0, 0);
        else {
            View rootView = findViewById(android.R.id.content);
            currentPopup.showAtLocation(rootView, Gravity.TOP | Gravity.END, 0, 0);
        }

        // Only the target-groups layout gets a helper, which wires its views to
        // abTargetGroupsListener.
        if(layout == R.layout.ab_content_targets_groups) {
            abTargetGroupsHeper = new ActionBarTargetGroupsHelper(this, target, abTargetGroupsListener);
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Static flag shared app-wide; onPause sets it back to false.
        MyApplication.resumed = true;
        CoreService service = getCoreService();
        // The service is null until MyApplication's binding completes, and that binding callback
        // connects on its own.
        if(service != null) {
            service.connectIfAvailable();
            service.scheduleInfo();
        }
        // Replaces whichever listener the application held before. It is not cleared in onPause,
        // so this activity keeps receiving events until another one resumes.
        myApp.setListener(appListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.resumed = false;
    }

    // Override me to disable home button
    protected void onHomeButton(boolean longClick) {
        // Default behaviour closes the activity whether the click was long or short.
        finish();
    }

    // Override to be notified of core connection
    protected void coreConnected(ConnectionStatus d) {}

    protected void coreStatusChanged(ConnectionStatus d) {}
    
    // Called after a factory reset from the settings, override to react
    public void onFactoryReset() {}

    // Override to react when the RF region dialog is shown
    public void onRFRegionDialogShown() {}

    protected void targetChanged(TargetsObserver target) {}

    protected void transmitStatusChanged(ConnectionStatus d) {}

    /**
     * Sets or clears FLAG_KEEP_SCREEN_ON on this activity's window only.
     */
    protected void setScreenKeepalive(boolean enable) {
        if(enable)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void startActionBarHelper(int layout) {}

    protected void setContent(int layout) {
        setContentView(layout);
    }

    // start code to deal with bluetooth connection failure

    private Dialog connectionFailedDialog = null;

    private final MyApplication.AppListener appListener = new MyApplication.AppListener() {
        @Override
        public void onEvent(int code) {
            // Codes not matched below are ignored. 17409's result returns through onActivityResult
            // under the same code. 17410 opens the device list with CLEAR_TOP, so an instance
            // already in the task is brought forward with the activities above it cleared.
            if(code == 17409) {
                //Show dialog to turn on BT
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 17409);
            } else if(code == 17410) {
                Intent intent = new Intent(BaseActivity.this, BluetoothDeviceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if(code == 17411) {
                showConnectionFailedDialog();
            } else if(code == 17413) {
                if(connectionFailedDialog != null && connectionFailedDialog.isShowing())
                    connectionFailedDialog.dismiss();
            } else if(code == 17412) {
                RfRegionDialog dialog = new RfRegionDialog();
                FragmentManager fm = getFragmentManager();
                // DialogFragment.show can throw, for example after state is saved. The exception
                // is dropped, and onRFRegionDialogShown is called either way.
                try {
                    dialog.show(fm, "rf_region");
                } catch (Exception e) {
                    // the dialog can't be shown right now, skip it
                }
                onRFRegionDialogShown();
            }
        }
        
        @Override
        public void onFwUpdate(int percent, String message, boolean enableStart, int state) {
            showFwUpdateDialog(percent, message, enableStart, state);
        }

        @Override
        public void onTargetChanged(TargetsObserver target) {
            // abHelper is null until the options menu is created. The target-groups item is shown
            // only when a type-3 target is present.
            if(abHelper != null) {
                abHelper.setTargetGroupsVisible(target.isType3Present());
            }
            BaseActivity.this.targetChanged(target);
        }

        @Override
        public void onStatusChanged(ConnectionStatus d) {
            coreStatusChanged(d);
        }

        @Override
        public void onConnected(ConnectionStatus d) {
            coreConnected(d);
        }

        @Override
        public void onTransmitStatusChanged(ConnectionStatus d) {
            transmitStatusChanged(d);
        }
    };

    @SuppressLint("InflateParams")
    protected void showConnectionFailedDialog() {
        // Avoids building a dialog on an activity that is being closed.
        if(this.isFinishing())
            return;

        // don't show it twice
        if(connectionFailedDialog != null && connectionFailedDialog.isShowing())
            return;

        LayoutInflater inflater = getLayoutInflater();
        View target = inflater.inflate(R.layout.connection_failed_dialog, null);
        View btn = target.findViewById(R.id.connection_online);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //Go online
                CoreService service = MyApplication.instance.getCoreService();
                if(service != null) {
                    service.resetBackoff();
                    service.requestConnect(true, 201, 2);
                }
            }
        });
        View btn2 = target.findViewById(R.id.connection_reconnect_asterabox);
        btn2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // open the bluetooth device list
                Intent intent = new Intent(BaseActivity.this, BluetoothDeviceActivity.class);
                // Asks the device list to start with an unpair step. Unlike the online button,
                // this one also closes the dialog.
                intent.putExtra("unpair_first", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // also dismiss this dialog
                if(connectionFailedDialog != null && connectionFailedDialog.isShowing())
                    connectionFailedDialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(target);
        builder.setTitle(R.string.bt_alert_connfail_title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming with OK also switches PowerSettings to seamless runtime.
                        PowerSettings.setSeamlessRuntime(true);
                    }
        });
        connectionFailedDialog = builder.create();

        // Show the dialog!
        connectionFailedDialog.show();
    }

    /**
     * Built once per showing and then updated in place until OK closes it.
     */
    private AlertDialog fwUpdateDialog = null;

    private void updateFwDialog(final int percent, String message, boolean enableStart, int type) {
        // getButton and findViewById need a dialog that has already been shown. This is why
        // showFwUpdateDialog calls show() before the first update.
        fwUpdateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enableStart);

        ProgressBar bar = (ProgressBar) fwUpdateDialog.findViewById(R.id.update_progressBar);
        bar.setProgress(percent);
        TextView text = (TextView) fwUpdateDialog.findViewById(R.id.update_textView);
        // An empty message keeps the text shown before.
        if (!message.isEmpty()) {
            text.setText(message);
        }

        TextView pleaseWaitLabel = (TextView) fwUpdateDialog.findViewById(R.id.textview_please_wait);
        View good_view = fwUpdateDialog.findViewById(R.id.image_done);
        View error_view = fwUpdateDialog.findViewById(R.id.image_error);

        // Progress shows the wait label, bar and text. Success and error hide the wait label and
        // bar, and each shows only its own image.
        if (type == FWUPDATE_LAYOUT_PROGRESS) {
            pleaseWaitLabel.setVisibility(View.VISIBLE);
            bar.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            good_view.setVisibility(View.GONE);
            error_view.setVisibility(View.GONE);
        } else if (type == FWUPDATE_LAYOUT_SUCCESS) {
            pleaseWaitLabel.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            good_view.setVisibility(View.VISIBLE);
            error_view.setVisibility(View.GONE);
        } else if (type == FWUPDATE_LAYOUT_ERROR) {
            pleaseWaitLabel.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            good_view.setVisibility(View.GONE);
            error_view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set after the first update and cleared only by the OK button. The dialog is not cancelable,
     * so back and outside touches cannot leave this flag stale.
     */
    boolean fwUpdateDialogShown = false;

    private void showFwUpdateDialog(final int percent, String message, boolean enableStart, int type) {
        if (!fwUpdateDialogShown) {
            ViewGroup content = (ViewGroup)View.inflate(this, R.layout.dialog_fw_update, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.box_update_headline)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        fwUpdateDialogShown = false;
                    }
                });
            builder.setCancelable(false);
            builder.setView(content);

            fwUpdateDialog = builder.create();
            
            // When the update dialog closes, the keep-screen-on setting is restored from the
            // "screen_keepalive" preference, which defaults to false.
            fwUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // re-read the screen keepalive flag when we're done updating
                    setScreenKeepalive(getSharedPref().getBoolean("screen_keepalive", false));
                }
            });
            // The screen is held on for as long as the update dialog is open.
            setScreenKeepalive(true);
            fwUpdateDialog.show();

            // The first update must follow show() so the positive button already exists.
            updateFwDialog(percent, message, enableStart, type);
            fwUpdateDialogShown = true;
        } else {
            // Later events only refresh the views of the dialog already open.
            updateFwDialog(percent, message, enableStart, type);
        }
    }
}
