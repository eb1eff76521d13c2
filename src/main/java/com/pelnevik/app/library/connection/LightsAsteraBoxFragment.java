/*
 * Drives the connection settings page for a device reached through the app-wide CoreService. Once
 * onActivityCreated binds the views, an outside caller pushes each ConnectionStatus into
 * updateConnectionState to redraw the status, battery and online/offline controls. Button clicks
 * build CommandMessage objects with string-keyed parameters and hand them to the service from
 * MyApplication.instance. The handlers cover pairing, the radio pin, the Talkback+ mode, a
 * distance test, a master reset and an optional factory RF test block. Shared state lives in the
 * preferences "sp_radiopin", "sp_rf_region" and "talkbackplus", plus two repeating jobs (the blink
 * Timer and the master pin repeater) that run until stopped.
 */
package com.pelnevik.app.library.connection;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.BluetoothDeviceActivity;
import com.pelnevik.app.library.bluetooth.BluetoothStatusFormatter;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.ConnectionStatus;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.TalkbackPlusHelper;
import com.pelnevik.app.library.color.ViewHelper;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.LightsDbHelper;
import com.pelnevik.app.library.dmx.DMXSettingsActivity;
import com.pelnevik.app.library.firmware.BatteryStatus;
import com.pelnevik.app.library.settings.ResetLampsDialog;
import com.pelnevik.app.library.target.LightCommand;
import com.pelnevik.widget.BatteryView;
import com.splunk.mint.Mint;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Views exist only after onActivityCreated, so every method that touches a view field depends on
 * that callback having run first; updateConnectionState guards this with its own checks.
 */
public class LightsAsteraBoxFragment extends Fragment {
    public static final String TAG = "LightsAsteraBoxFragment";
    public static final boolean DEBUG_MODE = Config.DEBUG;
    /**
     * 179*1000 + 500 = 179500 ms, just under three minutes. It is both the delay before the first
     * master pin resend and the gap between later resends while a master reset is active.
     */
    private final static int MASTER_RESET_TIMEOUT_MS = 179*1000 + 500;
    TextView statusText;
    TextView statusText2;
    BatteryView batteryView;
    View reconnectView;
    View refreshDivider;
    Button reconnectAsteraboxButton;
    Button antennaTestButton;
    Button dmxSettingsButton;
    Button resetLightsButton;
    Button firmwareUpdateButton;
    Button masterResetButton;
    Button onlineButton;
    Button offlineButton;
    View backButton;
    TextView backButtonText;
    ImageButton checkButton;
    Button radioPinSetButton;
    Button radioPinPairButton;
    Button talkbackOnButton;
    Button talkbackOffButton;
    TextView talkbackHint;
    View globalActionsBlock;
    /**
     * Holds the last status given to updateConnectionState and is null until the first call. The
     * offline button redraws from this stored value instead of a fresh one.
     */
    ConnectionStatus connectionState = null;
    /**
     * Kept across clicks so that a reset dialog still showing from an earlier click can be
     * dismissed before another opens.
     */
    ResetLampsDialog resetDialog = null;
    View talkbackBlock = null;

    /**
     * Set by setResetListener. Only the back button calls it, and only in Talkback+ mode; null
     * means no callback is made.
     */
    private ResetListener backListener = null;

    /**
     * Takes no arguments and sets no bundle, because all setup reads preferences and views later
     * in onActivityCreated.
     */
    protected static LightsAsteraBoxFragment newInstance() {
        LightsAsteraBoxFragment fragment = new LightsAsteraBoxFragment();
        return fragment;
    }

    LightNode connectionHelper = new LightNode();

    @Override
    public void onDetach() {
        super.onDetach();
        // The Timer is cancelled first so no new MSG_BLINK can be posted. Then the messages
        // already queued are removed, so no blink command is enqueued after detach.
        stopBlinking();
        blinkHandler.removeMessages(MSG_BLINK);
        /* Reset the support library's internal field mChildFragmentManager through reflection */
        try {
            // The lookup goes by the literal field name; if the support library has no such
            // field, NoSuchFieldException is swallowed and nothing is reset.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            // setAccessible is needed because the field is not public; an IllegalAccessException
            // is swallowed in the same way as a missing field.
            childFragmentManager.setAccessible(true);
            // Clearing the field runs after super.onDetach(), so the superclass callback sees the
            // field as it was and only later code sees null.
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view itself; the
        // container only supplies layout parameters.
        return inflater.inflate(R.layout.node_page_asterabox_view, container, false);
    }

    @SuppressLint("CutPasteId")
    @Override
    public void onActivityCreated(Bundle savedState) {
        // View binding happens here rather than in onCreateView, so getView() already returns the
        // inflated layout.
        super.onActivityCreated(savedState);

        // Every lookup here goes through getView() and assumes the inflated layout holds each id; a
        // missing id would throw on the following setOnClickListener or setVisibility call.
        backButton = getView().findViewById(R.id.node_list_back_button);
        backButton.setOnClickListener(backClickListener);
        backButtonText = (TextView)getView().findViewById(R.id.node_list_back_button_text);
        checkButton = (ImageButton) getView().findViewById(R.id.node_list_item_check_button);

        SharedPreferences pref = MyApplication.instance.getSharedPref();
        // The default is 0 when no pin is stored. This label shows only the padded pin; onResume
        // later replaces it with the title plus the pin.
        int pinCode = pref.getInt("sp_radiopin", 0);
        radioPinSetButton = (Button)getView().findViewById(R.id.radiopin_set);
        radioPinSetButton.setText(ViewHelper.zeroPad4(pinCode));
        radioPinSetButton.setOnClickListener(pairClickListener);

        radioPinPairButton = (Button)getView().findViewById(R.id.radiopin_pair);
        radioPinPairButton.setOnClickListener(pairClickListener);

        reconnectAsteraboxButton = (Button)getView().findViewById(R.id.connection_reconnect_asterabox);
        reconnectAsteraboxButton.setOnClickListener(pairClickListener);

        statusText = (TextView)getView().findViewById(R.id.status_text);
        statusText2 = (TextView)getView().findViewById(R.id.status_text2);

        onlineButton = (Button)getView().findViewById(R.id.connection_online);
        onlineButton.setOnClickListener(connectionModeListener);
        offlineButton = (Button)getView().findViewById(R.id.connection_offline);
        offlineButton.setOnClickListener(connectionModeListener);

        talkbackOffButton = (Button)getView().findViewById(R.id.connection_talkbackplus_off);
        talkbackOffButton.setOnClickListener(talkbackClickListener);
        talkbackOnButton = (Button)getView().findViewById(R.id.connection_talkbackplus_on);
        talkbackOnButton.setOnClickListener(talkbackClickListener);

        talkbackHint = (TextView)getView().findViewById(R.id.connection_talkbackplus_hint);

        batteryView = (BatteryView)getView().findViewById(R.id.node_editor_battery_icon);

        // Uses the same id as reconnectAsteraboxButton, so both fields point at one view. It
        // starts hidden until updateConnectionState shows it in the connecting and offline states.
        reconnectView = getView().findViewById(R.id.connection_reconnect_asterabox);
        reconnectView.setVisibility(View.GONE);

        refreshDivider = getView().findViewById(R.id.refresh_block_divider);
        // The divider follows the reconnect view's visibility in every state of
        // updateConnectionState.
        refreshDivider.setVisibility(View.GONE);

        antennaTestButton = (Button)getView().findViewById(R.id.antenna_test);
        antennaTestButton.setOnClickListener(settingsClickListener);

        dmxSettingsButton = (Button)getView().findViewById(R.id.dmx_settings);
        dmxSettingsButton.setOnClickListener(settingsClickListener);

        resetLightsButton = (Button)getView().findViewById(R.id.reset_lights);
        resetLightsButton.setOnClickListener(settingsClickListener);

        firmwareUpdateButton = (Button)getView().findViewById(R.id.firmware_update);
        firmwareUpdateButton.setOnClickListener(settingsClickListener);

        masterResetButton = (Button)getView().findViewById(R.id.master_reset);
        masterResetButton.setOnClickListener(settingsClickListener);

        // Shown only in the connected state; the connecting and offline branches of
        // updateConnectionState hide it.
        globalActionsBlock = getView().findViewById(R.id.global_actions_block);

        talkbackBlock = getView().findViewById(R.id.talkback_block);
        // talkbackBlock must be assigned on the line above, because updateTalkbackVisibility calls
        // setVisibility on it without a null check.
        updateTalkbackVisibility();

        // When the factory flag is off the block is hidden and setupRfTestButtons never runs, so
        // regionSpinner and regionAdapter stay null.
        if (Config.FACTORY_RF_TEST) {
            getView().findViewById(R.id.rf_test_block).setVisibility(View.VISIBLE);
            setupRfTestButtons();
        } else {
            getView().findViewById(R.id.rf_test_block).setVisibility(View.GONE);
        }

        // Runs last because it touches the back, talkback, antenna, firmware and master reset
        // buttons, which must all be bound above.
        updateTalkbackButtons();
    }

    /* Hide the Talkback+ block in factory RF test mode and for RF regions 13 and above */
    private void updateTalkbackVisibility() {
        if (Config.FACTORY_RF_TEST) {
            talkbackBlock.setVisibility(View.GONE);
            return;
        }
        SharedPreferences pref = MyApplication.instance.getSharedPref();
        // The default of 255 applies when no region is stored; since 255 >= 13 the block stays
        // hidden until a region below 13 is saved. For example, region 1 shows it and region 14
        // hides it.
        int rf = pref.getInt("sp_rf_region", 255);
        if (rf >= 13) {
            talkbackBlock.setVisibility(View.GONE);
        } else {
            talkbackBlock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One listener serves five buttons and dispatches on the view id; any other id falls through
     * and does nothing.
     */
    View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.antenna_test) {
                // In offline mode the distance test never starts, and the user gets a cancellable
                // dialog that only dismisses itself.
                if (MyApplication.instance.getCoreService().isOfflineMode()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.not_connected_dialog_title)
                            .setMessage(R.string.not_connected_dialog_desc)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    alert.setCancelable(true);
                    alert.show();
                } else {
                    startDistanceTest();
                }
            } else if (id == R.id.reset_lights) {
                // The dialog created here is replaced a few lines down, so this branch only keeps
                // the null check on getDialog() from failing.
                if (resetDialog == null) {
                    resetDialog = new ResetLampsDialog();
                }
                // If an earlier dialog is still attached, dismiss() is called on it before a fresh
                // one is created and shown under the tag "reset_lights".
                if (resetDialog.getDialog() != null) {
                    resetDialog.dismiss();
                }
                resetDialog = new ResetLampsDialog();
                android.support.v4.app.FragmentManager fm = getFragmentManager();
                resetDialog.show(fm, "reset_lights");
            } else if (id == R.id.dmx_settings) {
                Intent intent = new Intent(getActivity(), DMXSettingsActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP makes Android clear the activities above an existing
                // instance of the target in the task instead of stacking a second copy; the
                // firmware and reconnect launches use the same flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (id == R.id.firmware_update) {
                startFirmwareUpdate();
            } else if (id == R.id.master_reset) {
                showMasterResetDialog();
            }
        }
    };

    /**
     * The only message id blinkHandler reacts to; any other what value is ignored.
     */
    private final static int MSG_BLINK = 1;

    /**
     * Chooses which of the two colour patterns the next tick sends. It is flipped after every send
     * and set to true by startDistanceTest before the timer starts.
     */
    private boolean blinkState = false;
    /**
     * Non-null only while blinking; stopBlinking cancels the timer and nulls the field.
     */
    private Timer blinkTimer;

    @SuppressLint("HandlerLeak")
    private Handler blinkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BLINK) {
                CommandMessage csm = new CommandMessage();
                // true sends 255/0/255 on s12..s14 and false sends 0/255/0. With ticks every 500
                // ms the two patterns alternate twice a second.
                if (blinkState) {
                    csm.putParam("s12", 255);
                    csm.putParam("s13", 0);
                    csm.putParam("s14", 255);
                } else {
                    csm.putParam("s12", 0);
                    csm.putParam("s13", 255);
                    csm.putParam("s14", 0);
                }
                // Uses the same LightCommand(0, 0) target as the distance test's setup and closing
                // messages.
                csm.addTarget(new LightCommand(0, 0));
                MyApplication.instance.getCoreService().enqueue(csm, false);
                blinkState = !blinkState;
            }
        }
    };

    /**
     * Does nothing when no timer is running, so onDetach, startBlinking and the distance dialog
     * can each call it without checking first.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
    }

    private void startBlinking() {
        // Cancelling any previous timer first keeps two Timers from posting blink messages at the
        // same time.
        stopBlinking();

        blinkTimer = new Timer();
        blinkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                blinkHandler.sendEmptyMessage(MSG_BLINK);
            }
        }, 0, 500);
    }

    /**
     * Sets the lights into a test state, starts blinking, and keeps a non-cancellable dialog open
     * until the user confirms. That button stops the blinking and sends the closing parameters;
     * detaching the fragment also stops the blinking.
     */
    protected void startDistanceTest() {
        CommandMessage csm = new CommandMessage();
        csm.putParam("s6", 0);
        csm.putParam("s12", 0);
        csm.putParam("s13", 255);
        csm.putParam("s14", 0);
        csm.putParam("s8", 0);
        csm.putParam("s4", 100);
        csm.putParam("s5", 100);
        csm.putParam("s38",  0);
        csm.putParam("s2030", -30);
        csm.addTarget(new LightCommand(0, 0));
        // sendStartup is issued before the setup message is enqueued; the closing button below
        // does the reverse, enqueueing first and sending startup after.
        MyApplication.instance.getCoreService().sendStartup();
        MyApplication.instance.getCoreService().enqueue(csm, false);

        // Setting true makes the first immediate tick send 255/0/255, the opposite of the 0/255/0
        // just enqueued on s12..s14, so the lights change at once.
        blinkState = true;
        startBlinking();

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()).setTitle(R.string.pref_distance_test_dialog_title).setMessage(R.string.pref_distance_test_dialog_desc).setPositiveButton(R.string.pref_distance_test_dialog_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                stopBlinking();

                CommandMessage csm = new CommandMessage();
                csm.putParam("PROGRAM_BRIGHTNESS", 100);
                // 0x0e is 14; s2030 goes from the test value of -30 to this value, alongside a
                // brightness of 100.
                csm.putParam("s2030", 0x0e);
                csm.addTarget(new LightCommand(0, 0));
                MyApplication.instance.getCoreService().enqueue(csm, false);
                MyApplication.instance.getCoreService().sendStartup();
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * The Talkback+ mode picks which update activity to open; both launches use
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    public void startFirmwareUpdate() {
        if (TalkbackPlusHelper.isTalkbackPlus()) {
            Intent intent = new Intent(getActivity(), LampUpdateActivityTalkback.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), LampUpdateActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Sets two opposite layouts. Talkback+ on shows the back and master reset buttons and hides
     * the antenna test and hint; off does the reverse and switches the firmware button's label.
     */
    private void updateTalkbackButtons() {
        if (TalkbackPlusHelper.isTalkbackPlus()) {
            backButton.setVisibility(View.VISIBLE);
            setButtonSelected(talkbackOffButton, false);
            setButtonSelected(talkbackOnButton, true);
            talkbackHint.setVisibility(View.GONE);
            antennaTestButton.setVisibility(View.GONE);
            firmwareUpdateButton.setText(R.string.connection_firmware_update_tb);
            masterResetButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
            setButtonSelected(talkbackOffButton, true);
            setButtonSelected(talkbackOnButton, false);
            talkbackHint.setVisibility(View.VISIBLE);
            antennaTestButton.setVisibility(View.VISIBLE);
            firmwareUpdateButton.setText(R.string.connection_firmware_update);
            masterResetButton.setVisibility(View.GONE);
        }
    }

    /**
     * The back button is only visible in Talkback+ mode, yet the mode is checked again here, so a
     * click in the other mode does nothing.
     */
    final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.node_list_back_button) {
                if (TalkbackPlusHelper.isTalkbackPlus()) {
                    if (backListener != null) {
                        backListener.onReset();
                    }
                    CoreService coreService = MyApplication.instance.getCoreService();
                    if (coreService != null) {
                        // The keepalive request runs after the listener callback and is skipped
                        // when the service is null; the radio pin change makes the same call with
                        // 0.
                        coreService.scheduleKeepalive(0);
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        /* Refresh the radio pin label */
        updateRadioPinText();

        // Re-read on each resume so that a region saved while the fragment was paused, for example
        // by the RF test buttons, is reflected.
        updateTalkbackVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The only callback the owner of this fragment can register; see backClickListener for when it
     * fires.
     */
    public interface ResetListener {
        void onReset();
    }

    public void setResetListener(ResetListener l) {
        backListener = l;
    }

    protected void showRadioPinDialog() {
        ViewGroup parent = (ViewGroup) View.inflate(getActivity(),
                R.layout.settings_radio_pin_dialog, null);

        SharedPreferences prefs = MyApplication.instance.getSharedPref();
        // initial is captured so the positive handler can tell whether the pin actually changed.
        final int initial = prefs.getInt("sp_radiopin", 0);

        String pin = ViewHelper.zeroPad4(initial);
        // The lookahead splits at every position except the start, so "0042" becomes ["0", "0",
        // "4", "2"].
        final String[] digits = pin.split("(?!^)"); // split into single characters

        NumberPicker picker = (NumberPicker) parent.findViewById(
                R.id.settings_radio_pin_dialog_picker1);
        picker.setMinValue(0);
        picker.setMaxValue(9);
        // Indexes 0 to 3 need at least four characters from zeroPad4; only the first four are
        // read, and each must parse as a digit 0 to 9.
        picker.setValue(Integer.parseInt(digits[0]));
        final NumberPicker p1 = picker;
        picker = (NumberPicker) parent.findViewById(
                R.id.settings_radio_pin_dialog_picker2);
        picker.setMinValue(0);
        picker.setMaxValue(9);
        picker.setValue(Integer.parseInt(digits[1]));
        final NumberPicker p2 = picker;
        picker = (NumberPicker) parent.findViewById(
                R.id.settings_radio_pin_dialog_picker3);
        picker.setMinValue(0);
        picker.setMaxValue(9);
        picker.setValue(Integer.parseInt(digits[2]));
        final NumberPicker p3 = picker;
        picker = (NumberPicker) parent.findViewById(
                R.id.settings_radio_pin_dialog_picker4);
        picker.setMinValue(0);
        picker.setMaxValue(9);
        picker.setValue(Integer.parseInt(digits[3]));
        final NumberPicker p4 = picker;

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pref_radio_pin_dialog_title)
                .setPositiveButton(R.string.pref_radio_pin_dialog_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        // Rebuilds the number from the four pickers; for example 1, 2, 3, 4 gives
                        // 1000 + 200 + 30 + 4 = 1234, so the range is 0 to 9999.
                        int next = p1.getValue() * 1000 + p2.getValue() * 100
                                + p3.getValue() * 10 + p4.getValue();

                        CommandMessage csm = new CommandMessage();
                        csm.putParam("s63", next);
                        LightCommand cmd = new LightCommand();
                        // Targets a default LightCommand with tapped set, as sendPairRequest does.
                        cmd.tapped = true;
                        csm.addTarget(cmd);
                        // The new pin is enqueued before it is saved, so the service receives it
                        // even if the preference write is still pending.
                        MyApplication.instance.getCoreService().enqueue(csm, false);

                        /* Update preference */
                        SharedPreferences prefs = MyApplication.instance.getSharedPref();
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("sp_radiopin", next);
                        // apply() writes asynchronously, but the in-memory preferences already
                        // hold the new value, so updateRadioPinText below reads it.
                        edit.apply();

                        // Only a changed pin clears all stored lights and asks for a keepalive;
                        // confirming the same pin just resends and saves it.
                        if (initial != next) {
                            LightsDbHelper.deleteAll();
                            MyApplication.instance.getCoreService().scheduleKeepalive(0);
                        }
                        updateRadioPinText();
                    }
                })
                .setNegativeButton(R.string.pref_radio_pin_dialog_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        alert.setView(parent);
        alert.show();
    }

    @SuppressLint("SetTextI18n")
    private void updateRadioPinText() {
        SharedPreferences prefs = MyApplication.instance.getSharedPref();
        radioPinSetButton.setText(getResources().getString(
                R.string.pref_group_title_radiopin)
                + " "
                + ViewHelper.zeroPad4(prefs.getInt("sp_radiopin", 0)));
    }

    /**
     * s2002 carries the stored radio pin, not the picker values, so a pin must be saved through
     * the pin dialog before pairing uses it.
     */
    public void sendPairRequest() {
        CommandMessage csm = new CommandMessage();
        csm.putParam("s2002",
                MyApplication.instance.getSharedPref().getInt("sp_radiopin", 0));

        LightCommand cmd = new LightCommand();
        cmd.tapped = true;
        csm.addTarget(cmd);
        // Startup goes out before the pair request is enqueued.
        MyApplication.instance.getCoreService().sendStartup();
        MyApplication.instance.getCoreService().enqueue(csm, false);
    }

    /**
     * Sending startup is the whole of cancelling a pairing; the pair dialog's cancel and done
     * button call this.
     */
    public void stopPairing() {
        MyApplication.instance.getCoreService().sendStartup();
    }

    protected void showReconnectDialog() {
        // Not cancellable, so the user must choose OK or cancel.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_refresh_title).setMessage(R.string.dialog_refresh_msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent i = new Intent(getActivity(), BluetoothDeviceActivity.class);
                // OK opens the Bluetooth device screen with "unpair_first" set to 1; cancel only
                // closes the dialog.
                i.putExtra("unpair_first", 1);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Kept so that a second showPairDialog call dismisses a dialog that is still visible.
     * pairConfirmButton is reassigned on each show.
     */
    AlertDialog pairDialog = null;
    Button pairConfirmButton = null;

    @SuppressLint("InflateParams")
    protected void showPairDialog() {
        if (pairDialog != null && pairDialog.isShowing()) {
            pairDialog.dismiss();
        }
        View v = getActivity().getLayoutInflater().inflate(
                R.layout.pairing_dialog, null);

        final ProgressBar progressBar = (ProgressBar) v.findViewById(
                R.id.progressBar);

        // The positive button gets a null listener here and is rewired in onShow, so pressing it
        // starts pairing without closing the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(R.string.dialog_pair_title)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        stopPairing();
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.setCancelable(false);
        pairDialog = alertDialogBuilder.create();
        pairDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns null until the dialog is shown, which is why the click
                // listener is attached inside onShow.
                pairConfirmButton = pairDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                pairConfirmButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        sendPairRequest();

                        // After one press the confirm button is disabled and hidden, so the
                        // request cannot be sent twice. The negative button is relabelled done but
                        // still calls stopPairing.
                        pairConfirmButton.setEnabled(false);
                        pairDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(
                                R.string.done);
                        pairConfirmButton.setVisibility(View.GONE);
                        // Matches the 33000 ms countdown. Each 150 ms tick sets progress to the
                        // elapsed time; for example, with 30000 ms left the bar shows 3000 of
                        // 33000.
                        progressBar.setMax(33000);
                        progressBar.setVisibility(View.VISIBLE);
                        new CountDownTimer(33000L, 150L) {
                            public void onTick(long millisUntilFinished) {
                                progressBar.setProgress(
                                        33000 - (int) millisUntilFinished);
                            }

                            // At the end of the window the dialog closes without calling
                            // stopPairing; only the negative button sends the stop.
                            public void onFinish() {
                                pairDialog.dismiss();
                            }
                        }.start();
                    }
                });
            }
        });
        pairDialog.show();
    }

    /**
     * Shared by the pin, pair and reconnect buttons, with dispatch on the view id.
     */
    View.OnClickListener pairClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int id = view.getId();
            if (id == R.id.radiopin_set) {
                showRadioPinDialog();
            } else if (id == R.id.radiopin_pair) {
                // Pairing needs a connection, so in offline mode a notice is shown instead of the
                // pair dialog.
                if (MyApplication.instance.getCoreService().isOfflineMode()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.not_connected_dialog_title)
                            .setMessage(R.string.not_connected_dialog_desc)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    alert.setCancelable(true);
                    alert.show();
                } else {
                    showPairDialog();
                }
            } else if (id == R.id.connection_reconnect_asterabox) {
                showReconnectDialog();
            }
        }
    };

    private void setTalkbackPlus(boolean enabled) {
        // "talkbackplus" defaults to true, so on a fresh install choosing on returns here with
        // nothing sent. Only an actual change goes further.
        if (MyApplication.instance.getSharedPref().getBoolean("talkbackplus", true) == enabled) {
            return;
        }

        TalkbackPlusHelper.setTalkbackPlus(enabled);
        updateTalkbackButtons();

        CommandMessage csm = new CommandMessage();
        csm.setFadeEnabled();
        // The value is read back from the helper after it has been set and is sent as the string
        // "1" or "0".
        csm.putParam("s2006", TalkbackPlusHelper.isTalkbackPlus() ? "1" : "0");
        csm.setFadeEnabled();
        CoreService service = MyApplication.instance.getCoreService();
        // With no service, the helper state and the buttons have already changed locally, and only
        // the message to the device is skipped.
        if (service != null) {
            service.enqueue(csm, false);
        }
    }

    View.OnClickListener connectionModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            CoreService service = MyApplication.instance.getCoreService();

            int id = view.getId();
            if (id == R.id.connection_online) {
                // The backoff is reset only when the online button is not marked selected; the
                // connect request is made either way.
                if (!view.isSelected()) {
                    service.resetBackoff();
                }
                service.requestConnect(true, 201, 2);
            } else if (id == R.id.connection_offline) {
                // After disconnecting, the view is redrawn from the stored connectionState rather
                // than a fresh status, so the labels refresh at once.
                service.disconnect(2);
                updateConnectionState(connectionState);
            }
        }
    };

    View.OnClickListener talkbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int id = view.getId();
            if (id == R.id.connection_talkbackplus_on) {

                // The change happens only in the positive handler; cancelling leaves the mode
                // untouched.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_enable_talkback_headline)
                        .setMessage(R.string.dialog_enable_talkback)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                setTalkbackPlus(true);
                                Mint.logEvent("TalkbackOn");
                                dialog.dismiss();
                            }
                        })

                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                alert.setCancelable(true);
                alert.show();

            } else if (id == R.id.connection_talkbackplus_off) {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_disable_talkback_headline)
                        .setMessage(R.string.dialog_disable_talkback)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                setTalkbackPlus(false);
                                Mint.logEvent("TalkbackOff");
                                dialog.dismiss();
                            }
                        })

                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                alert.setCancelable(true);
                alert.show();
            }

            // Runs as soon as a dialog is shown, before the user answers, so the buttons keep
            // showing the current mode; setTalkbackPlus redraws them again once a change is
            // confirmed.
            updateTalkbackButtons();
        }
    };

    /**
     * Sends only the startup command, the same call stopPairing makes.
     */
    View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyApplication.instance.getCoreService().sendStartup();
        }
    };

    /**
     * Passes the flag straight to View.setSelected; the selected state is what the buttons'
     * drawables react to.
     */
    private void setButtonSelected(Button button, boolean selected) {
        if (selected) {
            button.setSelected(true);
        } else {
            button.setSelected(false);
        }
    }

    /**
     * Sets labels for the online/offline pair; only unselected buttons are cleared, and no button
     * is marked selected here. It does nothing when isAdded() is false.
     */
    private void updateConnectionButtons(Button selected, boolean connecting) {
        if (!isAdded()) {
            return;
        }
        // Only these two buttons are handled; the one equal to selected keeps its selected flag,
        // and every other is cleared and relabelled.
        Button[] buttons = new Button[]{onlineButton, offlineButton};
        for (Button button : buttons) {
            if (button == selected) {
                if (button == onlineButton) {
                    button.setText(getString(R.string.connection_online));
                } else if (button == offlineButton) {
                    if (connecting) {
                        button.setText(getString(R.string.connection_go_offline));
                    } else {
                        button.setText(getString(R.string.connection_go_offline));
                    }
                }
            } else {
                setButtonSelected(button, false);
                if (button == onlineButton) {
                    // An unselected online button reads connecting while a connection is in
                    // progress and go online otherwise.
                    if (connecting) {
                        button
                                .setText(getString(R.string.connection_connecting));
                    } else {
                        button
                                .setText(getString(R.string.connection_go_online));
                    }
                } else if (button == offlineButton) {
                    button
                            .setText(getString(R.string.connection_go_offline));
                }
            }
        }
    }

    /**
     * The state is stored only after the isAdded() check, so a call while isAdded() is false leaves
     * connectionState unchanged.
     */
    public void updateConnectionState(ConnectionStatus cs) {
        if (!isAdded()) {
            return;
        }
        // The Talkback+ block is refreshed before the new state is stored, so a region saved
        // elsewhere shows up on the next status update.
        updateTalkbackVisibility();

        connectionState = cs;
        CoreService service = MyApplication.instance.getCoreService();
        if (service == null) {
            return;
        }
        // statusText is null until onActivityCreated() runs, so the rest of the method would throw.
        if (statusText == null) {
            // views not created yet
            return;
        }
        // There are three cases: connected, connecting, and anything else, which is drawn as
        // offline.
        if (cs.isConnected()) {
            statusText.setText(BluetoothStatusFormatter.formatStatus(service.getStatusText(), getActivity()));
            // The second status line shows "V" followed by the master text only while a master is
            // active, and is blank otherwise.
            String masterStr = service.isMasterActive() ? ("V" + service.getMasterText()) : "";
            statusText2.setText(masterStr);
            updateConnectionButtons(onlineButton, false);
            backButton.setEnabled(true);
            backButtonText.setTextColor(getResources().getColor(
                    R.color.white));
            // INVISIBLE keeps the online button's space in the layout, so the offline button does
            // not shift when the two swap.
            onlineButton.setVisibility(View.INVISIBLE);
            offlineButton.setVisibility(View.VISIBLE);
            onlineButton.setEnabled(true);
            statusText.setVisibility(View.VISIBLE);
            statusText2.setVisibility(View.VISIBLE);
            checkButton.setImageDrawable(getResources()
                    .getDrawable(
                            R.drawable.art6_bluetooth_target_icon));
            reconnectView.setVisibility(View.GONE);
            refreshDivider.setVisibility(View.GONE);
            globalActionsBlock.setVisibility(View.VISIBLE);
        } else if (cs.isConnecting()) {
            // Passing offlineButton as selected with connecting true makes the online button read
            // connecting; it is also disabled, so it cannot be pressed again mid-connect.
            updateConnectionButtons(offlineButton, true);
            backButton.setEnabled(false);
            backButtonText.setTextColor(getResources().getColor(
                    R.color.gray_disabled));
            onlineButton.setVisibility(View.VISIBLE);
            onlineButton.setEnabled(false);
            offlineButton.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.INVISIBLE);
            statusText2.setVisibility(View.INVISIBLE);
            checkButton.setImageDrawable(getResources()
                    .getDrawable(
                            R.drawable.art6_bluetooth_target_iconoffline));
            reconnectView.setVisibility(View.VISIBLE);
            refreshDivider.setVisibility(View.VISIBLE);
            globalActionsBlock.setVisibility(View.GONE);
        } else {
            String txt = getString(R.string.connection_offline);
            statusText.setText(txt);
            statusText2.setText("");
            // In offline mode the online button is enabled, reads go online, and the offline
            // button is hidden. Otherwise the online button is disabled and reads connecting,
            // while the offline button stays visible.
            onlineButton.setEnabled(service.isOfflineMode());
            updateConnectionButtons(offlineButton, !service.isOfflineMode());
            backButton.setEnabled(false);
            backButtonText.setTextColor(getResources().getColor(
                    R.color.gray_disabled));
            onlineButton.setVisibility(View.VISIBLE);
            if (!service.isOfflineMode()) {
                offlineButton.setVisibility(View.VISIBLE);
            } else {
                offlineButton.setVisibility(View.INVISIBLE);
            }
            statusText.setVisibility(View.INVISIBLE);
            statusText2.setVisibility(View.INVISIBLE);
            checkButton.setImageDrawable(getResources()
                    .getDrawable(
                            R.drawable.art6_bluetooth_target_iconoffline));
            reconnectView.setVisibility(View.VISIBLE);
            refreshDivider.setVisibility(View.VISIBLE);
            globalActionsBlock.setVisibility(View.GONE);
        }

        if (cs.isConnected()) {
            // Battery values are read only when connected; in the other states the view is just
            // hidden.
            BatteryStatus bs = service.getInfoManager();
            batteryView.setLevel(bs.getLevel());
            batteryView.setIsCharging(bs.isCharging());
            batteryView.setIsOnAC(bs.isCharging());
            // Visibility is changed only when it differs, which avoids redundant setVisibility
            // calls on every status update.
            if (batteryView.getVisibility() != View.VISIBLE) {
                batteryView.setVisibility(View.VISIBLE);
            }
        } else if (batteryView.getVisibility() != View.INVISIBLE) {
            batteryView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True from the first confirm press until done, cancel or dismissal. The repeater checks it so
     * that a run already posted stops on its own.
     */
    private boolean masterResetActive = false;

    /* Resends the master pin while the master reset is active */
    private Runnable masterResetRepeater = new Runnable() {
        @Override
        public void run() {
            if (!masterResetActive) {
                return;
            }

            sendMasterPin();
            // Each run schedules the next one 179500 ms later, until the flag is cleared or
            // removeCallbacks drops the pending post.
            masterResetCancelButton.postDelayed(masterResetRepeater, MASTER_RESET_TIMEOUT_MS);
        }
    };

    private void sendMasterPin() {
        CommandMessage csm = new CommandMessage();
        csm.setFadeEnabled();
        // The pin is sent as eight upper-case hex digits; for example 1234 becomes "000004D2". A
        // negative entry formats as sixteen digits.
        csm.putParam("s610", String.format("%08X", masterPin));
        CoreService service = MyApplication.instance.getCoreService();
        if (service != null) {
            service.enqueue(csm, true);
        }
    }

    private AlertDialog masterResetDialog = null;
    private Button masterResetConfirmButton = null;
    private Button masterResetCancelButton = null;
    private View masterPinDesc = null;
    private View masterPinProgress = null;
    /**
     * Parsed from the dialog's text field on each confirm press; it is set to 0 when parsing
     * fails.
     */
    private long masterPin = 0;

    @SuppressLint("InflateParams")
    private void showMasterResetDialog() {
        // Only one master reset dialog is kept; dismissing the old one fires its dismiss listener,
        // which stops any repeater.
        if (masterResetDialog != null && masterResetDialog.isShowing()) {
            masterResetDialog.dismiss();
        }

        View v = getActivity().getLayoutInflater().inflate(
                R.layout.master_reset_dialog, null);

        final EditText masterPinEdit = (EditText) v.findViewById(R.id.old_masterpin);
        masterPinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                // The keyboard's done action acts like pressing the confirm button, but only once
                // the dialog has been shown and the button field assigned.
                if (action == EditorInfo.IME_ACTION_DONE) {
                    if (masterResetConfirmButton != null) {
                        masterResetConfirmButton.performClick();
                    }
                }
                // Returning false leaves the editor's own handling of the action in place.
                return false;
            }
        });

        masterPinDesc = v.findViewById(R.id.master_pin_desc);
        masterPinProgress = v.findViewById(R.id.masterpin_in_progress);
        // Hidden until the first confirm press swaps the description for the progress view.
        masterPinProgress.setVisibility(View.GONE);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(v);
        alertDialogBuilder.setTitle(R.string.lights_master_reset);
        // A null positive listener is replaced in onShow, so confirm presses do not close the
        // dialog on their own.
        alertDialogBuilder
                .setPositiveButton(
                        R.string.ok,
                        null)
                .setNegativeButton(
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                            }
                        });
        masterResetDialog = alertDialogBuilder.create();
        masterResetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                masterResetConfirmButton = masterResetDialog
                        .getButton(DialogInterface.BUTTON_POSITIVE);
                masterResetConfirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Any text that does not parse, such as an empty field or "12a",
                            // yields a pin of 0, which is still sent.
                            masterPin = Long.parseLong(masterPinEdit.getText().toString());
                        } catch (Exception e) {
                            masterPin = 0;
                        }
                        masterPinEdit.clearFocus();

                        /* hide keyboard */
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        // Removing first and then posting means repeated presses never stack two
                        // repeaters.
                        masterResetCancelButton.removeCallbacks(masterResetRepeater);
                        masterResetActive = true;
                        masterResetCancelButton.postDelayed(masterResetRepeater, MASTER_RESET_TIMEOUT_MS);

                        // The pin goes out immediately on every press, including the final done
                        // press, before the step is decided.
                        sendMasterPin();

                        // The cancel button's visibility marks the step: visible means this is the
                        // first press, and gone means the user is confirming done.
                        if (masterResetCancelButton.getVisibility() == View.VISIBLE) {
                            // Clicked first time = OK was hit
                            masterResetCancelButton.setVisibility(View.GONE);
                            masterPinProgress.setVisibility(View.VISIBLE);
                            masterPinDesc.setVisibility(View.GONE);
                        } else {
                            /* Hit done */
                            masterResetActive = false;
                            masterResetCancelButton.removeCallbacks(masterResetRepeater);

                            CoreService cs = MyApplication.instance.getCoreService();
                            if (cs != null) {
                                // The dismiss listener below also clears the flag, removes
                                // callbacks and sends startup, so the done path sends startup
                                // twice.
                                cs.sendStartup();
                            }
                            masterResetDialog.dismiss();
                        }
                    }
                });

                // Assigned after the confirm listener is installed, but that listener only reads
                // it on a click, which comes after onShow has finished.
                masterResetCancelButton = masterResetDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            }
        });

        // Runs on every dismissal: cancel, done, or replacement by a new dialog. So leaving the
        // dialog in any of these ways stops the resends and sends startup.
        masterResetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                masterResetActive = false;
                masterResetCancelButton.removeCallbacks(masterResetRepeater);
                CoreService cs = MyApplication.instance.getCoreService();
                if (cs != null) {
                    cs.sendStartup();
                }
            }
        });
        masterResetDialog.show();
    }

    // These two arrays must be of the same size, in the same order
    String regionNames[] = {
            "EU",
            "US",
            "Japan",
            "Korea",
            "Russia",
    };
    /**
     * Parallel to regionNames through the spinner position; for example, "Korea" at index 3 maps
     * to code 14.
     */
    int regionCodes[] = {
            0,
            1,
            15,
            14,
            13,
    };

    /**
     * Created in setupRfTestButtons and backed by regionNames, so spinner positions line up with
     * regionCodes.
     */
    ArrayAdapter<String> regionAdapter = null;
    private Spinner regionSpinner;

    private int selectRfRegion() {
        // The spinner position indexes regionCodes directly; it relies on the adapter built from
        // regionNames having the same length.
        int code = regionCodes[regionSpinner.getSelectedItemPosition()];

        /* Low/mid/high test rows are hidden for regions 13 and above */
        View v = getView().findViewById(R.id.rf_test_art7_lowmidhi);
        View v2 = getView().findViewById(R.id.rf_test_light_lowmidhi);
        // Japan (15), Korea (14) and Russia (13) hide the low/mid/high rows, while EU (0) and US
        // (1) show them.
        if (code >= 13) {
            v.setVisibility(View.GONE);
            v2.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            v2.setVisibility(View.VISIBLE);
        }

        View eu_blocking_test = getView().findViewById(R.id.rf_test_eu_blocking_test);
        if (code == 0) { /* EU */
            eu_blocking_test.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the blocking test button's space for regions other
            // than EU.
            eu_blocking_test.setVisibility(View.INVISIBLE);
        }
        return regionCodes[regionSpinner.getSelectedItemPosition()];
    }

    private int getRfChannel() {
        int maxchan = -1;

        SharedPreferences prefs = MyApplication.instance.getSharedPref();
        // The top channel depends on the stored region: 0 allows up to 46, 1 up to 52, and 13 or
        // above (including the default 255) up to 128. Any other region, such as the 12 stored by
        // the blocking test, leaves -1, so every channel is rejected.
        maxchan = ((prefs.getInt("sp_rf_region", 255) == 0) ? 46 :
                (prefs.getInt("sp_rf_region", 255) == 1) ? 52 :
                (prefs.getInt("sp_rf_region", 255) >= 13) ? 128 :
                -1);

        int chan = -1;
        try {
            // An empty or non-numeric field leaves chan at -1, which the range check below
            // rejects.
            chan = Integer.parseInt(((EditText)(getView().findViewById(R.id.rf_test_channel_num))).getText().toString());
        } catch (Exception ex) {}

        // Both bounds are inclusive; for example, with region 1, channel 52 passes and 53 shows
        // the toast and returns -1.
        if (chan < 0 || chan > maxchan) {
            Toast.makeText(getActivity(), "Invalid Channel!", Toast.LENGTH_SHORT).show();
            return -1;
        }
        return chan;
    }

    private void setupRfTestButtons() {
        regionSpinner = (Spinner)getView().findViewById(R.id.rf_test_region_spinner);
        regionAdapter = new ArrayAdapter<String>(getActivity(), R.layout.lights_spinner_item, regionNames);
        regionSpinner.setAdapter(regionAdapter);

        ((Button)getView().findViewById(R.id.rf_test_off)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        // 0xff is 255; this is the only RF test button that does not send init
                        // commands first.
                        csm.putParam("s2031", 0xff);
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });

        ((Button)getView().findViewById(R.id.rf_test_on)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences prefs = MyApplication.instance.getSharedPref();
                        SharedPreferences.Editor edit = prefs.edit();
                        // selectRfRegion also updates which test rows are visible, so the layout
                        // changes as the region is stored.
                        edit.putInt("sp_rf_region", selectRfRegion());
                        edit.apply();

                        // Re-applies the current Talkback+ value after the region change, before
                        // the Bluetooth cache is cleared and init commands are resent.
                        TalkbackPlusHelper.setTalkbackPlus(TalkbackPlusHelper.isTalkbackPlus());
                        MyApplication.instance.getCoreService().clearBluetoothCache();
                        MyApplication.instance.getCoreService().sendInitCommands();
                    }
                });

        ((Button)getView().findViewById(R.id.rf_test_cont_hopping)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        csm.putParam("s706", 0xff03);
                        // Every test button below sends init commands before enqueueing its own
                        // message.
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });
        ((Button)getView().findViewById(R.id.rf_test_cont_hopping_rx)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        csm.putParam("s706", 0xff04);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });
        ((Button)getView().findViewById(R.id.rf_test_cont_single_ch_cw)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        int chan = getRfChannel();
                        // An invalid channel returns before anything is sent; getRfChannel has
                        // already shown the toast.
                        if (chan < 0) return;
                        // The channel is added to the base; for example, channel 5 gives 0xfe85,
                        // and channel 128 gives 0xff00.
                        csm.putParam("s706", 0xfe80 + chan);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });
        ((Button)getView().findViewById(R.id.rf_test_cont_single_ch_random)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        int chan = getRfChannel();
                        if (chan < 0) return;
                        // For example, channel 46 gives 0xfb2e.
                        csm.putParam("s706", 0xfb00 + chan);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });
        ((Button)getView().findViewById(R.id.rf_test_cont_single_ch_random_pkt)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        int chan = getRfChannel();
                        if (chan < 0) return;
                        // For example, channel 10 gives 0xff8a.
                        csm.putParam("s706", 0xff80 + chan);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });
        ((Button)getView().findViewById(R.id.rf_test_cont_single_rx)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        int chan = getRfChannel();
                        if (chan < 0) return;
                        // For example, channel 52 gives 0xfcb4.
                        csm.putParam("s706", 0xfc80 + chan);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });

        ((Button)getView().findViewById(R.id.rf_test_eu_blocking_test)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        /* Switch to RF region 12 for the blocking test */
                        SharedPreferences prefs = MyApplication.instance.getSharedPref();
                        SharedPreferences.Editor edit = prefs.edit();
                        // Stores 12 no matter what the spinner shows, and selectRfRegion is not
                        // called, so the row visibility stays as it was.
                        edit.putInt("sp_rf_region", 12);
                        edit.apply();

                        TalkbackPlusHelper.setTalkbackPlus(TalkbackPlusHelper.isTalkbackPlus());
                        MyApplication.instance.getCoreService().clearBluetoothCache();
                        MyApplication.instance.getCoreService().sendInitCommands();
                    }
                });

        ((Button)getView().findViewById(R.id.rf_test_low)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        SharedPreferences prefs = MyApplication.instance.getSharedPref();
                        // Only regions 0 and 1 add an s706 value; for any other region the message
                        // goes out with no test parameter, after init commands.
                        if (prefs.getInt("sp_rf_region", 255) == 0)
                            csm.putParam("s706", 0xfc34);
                        else if (prefs.getInt("sp_rf_region", 255) == 1)
                            csm.putParam("s706", 0xfe34);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });

        ((Button)getView().findViewById(R.id.rf_test_mid)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        SharedPreferences prefs = MyApplication.instance.getSharedPref();
                        // The mid constants are one above the low ones: 0xfc35 for region 0 and
                        // 0xfe35 for region 1.
                        if (prefs.getInt("sp_rf_region", 255) == 0)
                            csm.putParam("s706", 0xfc35);
                        else if (prefs.getInt("sp_rf_region", 255) == 1)
                            csm.putParam("s706", 0xfe35);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });
        ((Button)getView().findViewById(R.id.rf_test_high)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        SharedPreferences prefs = MyApplication.instance.getSharedPref();
                        // The high constants are one above mid: 0xfc36 and 0xfe36.
                        if (prefs.getInt("sp_rf_region", 255) == 0)
                            csm.putParam("s706", 0xfc36);
                        else if (prefs.getInt("sp_rf_region", 255) == 1)
                            csm.putParam("s706", 0xfe36);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });

        /* Light tests (s705) */
        ((Button)getView().findViewById(R.id.rf_test_light_cont_hopping)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        // The light tests reuse the s706 bases under s705 and do not call
                        // setFadeEnabled.
                        csm.putParam("s705", 0xff03);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });

        ((Button)getView().findViewById(R.id.rf_test_light_cont_single_ch_random)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        int chan = getRfChannel();
                        if (chan < 0) return;
                        // The channel check and the base arithmetic match the s706 random test;
                        // for example, channel 7 gives 0xfb07.
                        csm.putParam("s705", 0xfb00 + chan);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });

        ((Button)getView().findViewById(R.id.rf_test_light_cont_single_ch_random_pkt)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        int chan = getRfChannel();
                        if (chan < 0) return;
                        // For example, channel 3 gives 0xff83.
                        csm.putParam("s705", 0xff80 + chan);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });

        ((Button)getView().findViewById(R.id.rf_test_light_cont_single_ch_cw)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        int chan = getRfChannel();
                        if (chan < 0) return;
                        // For example, channel 20 gives 0xfe94.
                        csm.putParam("s705", 0xfe80 + chan);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });
        ((Button)getView().findViewById(R.id.rf_test_light_cont_single_rx)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        int chan = getRfChannel();
                        if (chan < 0) return;
                        // For example, channel 0 gives exactly 0xfc80.
                        csm.putParam("s705", 0xfc80 + chan);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });

        // Remote tests
        ((Button)getView().findViewById(R.id.rf_test_remote_low)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        SharedPreferences prefs = MyApplication.instance.getSharedPref();
                        // These mirror rf_test_low, mid and high under s705, and likewise send no
                        // test parameter for regions other than 0 and 1.
                        if (prefs.getInt("sp_rf_region", 255) == 0)
                            csm.putParam("s705", 0xfc34);
                        else if (prefs.getInt("sp_rf_region", 255) == 1)
                            csm.putParam("s705", 0xfe34);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });

        ((Button)getView().findViewById(R.id.rf_test_remote_mid)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        SharedPreferences prefs = MyApplication.instance.getSharedPref();
                        // The region is read twice from preferences, and the default of 255
                        // matches neither branch.
                        if (prefs.getInt("sp_rf_region", 255) == 0) {
                            csm.putParam("s705", 0xfc35);
                        } else if (prefs.getInt("sp_rf_region", 255) == 1) {
                            csm.putParam("s705", 0xfe35);
                        }
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });

        ((Button)getView().findViewById(R.id.rf_test_remote_high)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        SharedPreferences prefs = MyApplication.instance.getSharedPref();
                        // The high remote values are 0xfc36 for region 0 and 0xfe36 for region 1.
                        if (prefs.getInt("sp_rf_region", 255) == 0) {
                            csm.putParam("s705", 0xfc36);
                        } else if (prefs.getInt("sp_rf_region", 255) == 1) {
                            csm.putParam("s705", 0xfe36);
                        }
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });

        // Remote CRMX
        ((Button)getView().findViewById(R.id.rf_test_remote_crmx_install)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        SharedPreferences prefs = MyApplication.instance.getSharedPref();
                        // The CRMX buttons send fixed s705 values that do not depend on region or
                        // channel.
                        csm.putParam("s705", 0xfa0a);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });

        ((Button)getView().findViewById(R.id.rf_test_remote_crmx_reboot)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        SharedPreferences prefs = MyApplication.instance.getSharedPref();
                        // 0x0852 is a fixed value like the other CRMX constants; init commands are
                        // sent first.
                        csm.putParam("s705", 0x0852);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });

        ((Button)getView().findViewById(R.id.rf_test_remote_crmx_step_freq)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandMessage csm = new CommandMessage();
                        csm.setFadeEnabled();
                        SharedPreferences prefs = MyApplication.instance.getSharedPref();
                        // The last CRMX button follows the same pattern: fade enabled, init
                        // commands, then the enqueue.
                        csm.putParam("s705", 0xfa02);
                        MyApplication.instance.getCoreService().sendInitCommands();
                        MyApplication.instance.getCoreService().enqueue(csm, true);
                    }
                });
    }
}
