/*
 * Drives an editor page for one or several selected lights. A CursorLoader reads the selected rows
 * from LightsContentProvider, loadLights turns them into LightNode objects, and either
 * updateSingleLightUi or updateMultiSelectUi writes their state into the views. Button, spinner
 * and dialog actions build CommandMessage objects; sendCommand copies each one for every selected
 * id and hands the copies to CoreService. While exactly one light is selected and the page is
 * visible and resumed, pollRunnable queues status requests every pollDelay milliseconds.
 * selectedIds is the shared state read by the loader query, sendCommand, the poll loop and most
 * listeners; the setSelected* methods replace it and then reload now or once the fragment is
 * added.
 */
package com.pelnevik.app.library.connection;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.AckReceiver;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.IdSelectionSender;
import com.pelnevik.app.library.bluetooth.MultiUuidTransmitHelper;
import com.pelnevik.app.library.bluetooth.PwmDefaults;
import com.pelnevik.app.library.bluetooth.TalkbackPlusHelper;
import com.pelnevik.app.library.brightness.AlarmSettingsDialog;
import com.pelnevik.app.library.brightness.AntiFlickerDialog;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.LightsContentProvider;
import com.pelnevik.app.library.database.LightsDbHelper;
import com.pelnevik.app.library.target.LightCommand;
import com.pelnevik.widget.BatteryView;
import com.pelnevik.widget.InputSpinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own loader callback for LOADER_ID only. Every view field is bound in
 * onActivityCreated, so the update methods and listeners assume that method has already run.
 */
public class LightsEditFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * One id is shared by restartLoader, destroyLoader and the id checks in onLoadFinished and
     * onLoaderReset, so changing it here changes all of them together.
     */
    public static final int LOADER_ID = 5;

    /**
     * Selects which pixel-order option list setPixelOrderSpinner builds; pixelOrderMode stores the
     * mode currently shown.
     */
    private static final int MODE_SINGLE_PIXEL = 1;
    private static final int MODE_MULTI_PIXEL = 2;
    /**
     * Passed to setInputMode. The update methods choose FULL when a target has XLR and CRMX is
     * installed, CRMX when only CRMX is installed, and BASIC when neither is.
     */
    public static final int INPUT_MODE_FULL = 1;
    public static final int INPUT_MODE_BASIC = 2;
    public static final int INPUT_MODE_CRMX = 3;

    public static final String TAG = "LightsEditFragment";
    public static final boolean DEBUG_LOG = Config.DEBUG;
    /**
     * Base poll period in milliseconds. pollRunnable resets pollDelay to this value on every run
     * that sends requests, then raises it to 3000 while battery info is shown.
     */
    private static int DEFAULT_POLL_DELAY = 2000;
    private int pollDelay = DEFAULT_POLL_DELAY;
    TextView nameView, secondLineView, infoView, signalView;
    ImageButton shareButton;
    TextView batteryInfoText;
    EditText dmxAddressField;
    /**
     * Last DMX address accepted from the field. If parsing fails, the old value stays in place and
     * is sent again.
     */
    int dmxAddress;
    Button hideBatteryInfoButton, resetButton, unpairButton, dmxAddressWizardButton, pixelOneButton, pixelMedButton, pixelMaxButton, strobeOffButton, strobeSingleButton, strobeMultipleButton;
    ImageButton checkButton, prevButton, nextButton, identifyButton, alarmButton, alarmConfirmButton;
    BatteryView batteryView;
    ViewGroup pixelsBlock, alarmNote;
    View pixelsNumView, pwmControlBlock, setsBlock, batteryInfoBar, batteryInfoBlock, alarmNoteDivider, strobeNumView, masterPinNoteDivider;
    Button pwmFreqButton, masterPinNoteButton, masterPinChangeButton;
    private ImageButton powerModeButton, standbyButton;
    private Spinner runtimeSpinner;
    private ArrayAdapter<String> runtimeAdapter;
    private InputSpinner inputSpinner;
    private IconSpinnerAdapter inputAdapter;
    Spinner tableSpinner, dmxFailSpinner, dimmerCurveSpinner, acFailSpinner;
    ValueSpinnerAdapter pixelOrderAdapter, dmxFailAdapter, dimmerCurveAdapter, acFailAdapter;
    private SortTileRenderer iconMapper = null;
    /**
     * Set when a selection arrives while the fragment is not added. setUserVisibleHint consumes it
     * by restarting the loader once the page becomes visible.
     */
    boolean reloadPending = false;
    /**
     * Last cursor handed to loadLights. updateSingleLightUi reads from it again through
     * LightsDbHelper.readLight.
     */
    Cursor cursor = null;
    /**
     * Uuids of the lights being edited. A size of 1 enables polling, prev/next, naming and the
     * signal dialog; more than 1 switches the page to multi-select behaviour.
     */
    ArrayList<Long> selectedIds = new ArrayList<>();
    /**
     * Order applied to the loader query through buildOrderBy. It is replaced only by
     * setSelectedLightsWithSort, and it is separate from sortOrderSetting, which is merely stored
     * here.
     */
    SelectionQuery sortOrder = new SelectionQuery();
    /**
     * Lights from the most recent load, in query order. The PWM dialog and the DMX wizard read it,
     * and getFirstLight falls back to a new LightNode when it is empty.
     */
    ArrayList<LightNode> lights = new ArrayList<>();
    /**
     * Checked state for the single-light check button. setSelectedLight sets it, taps toggle it,
     * and updateSingleLightUi copies it onto the button.
     */
    boolean checkedState = false;
    boolean batteryInfoVisible = false;
    /**
     * Copied from ln.connected in updateSingleLightUi. When true, updateLockState shows the PIN
     * field even if the lock button is off.
     */
    boolean nameLocked = false;
    /**
     * One view per set slot, indices 0 to 3, matching the four slots the sets listener searches in
     * ln.flags.
     */
    LightsSetsView[] setInfoViews = new LightsSetsView[4];
    private AlarmSettingsDialog alarmController = null;
    private String[] runtimeValues = null;
    /**
     * Starts at -1 so the first setInputMode call always rebuilds the input icon set, even though
     * onActivityCreated already installed the full set.
     */
    private int inputMode = -1;
    /**
     * Strobe and pixel state as last applied; setStrobeMode writes strobeMode.
     */
    int pixelOrderIndex = -1;
    int strobeMode = -1;
    private AntiFlickerDialog brightnessDialog = null;
    /**
     * Aggregate PWM values across the selected lights: -2 means no light has been seen yet and -1
     * means the lights differ. The PWM button passes them to the dialog when several lights are
     * selected.
     */
    float pwmHz = -2f, pwmFps = -2f;
    private LightsEditListener listener = null;
    SelectionQuery sortOrderSetting = new SelectionQuery();
    View backButton;
    Handler handler = new Handler();
    private TextView signalText = null;
    private View signalBar = null;
    /**
     * Holds the updatedAt value of the last single-light update, not a light id. A change in it
     * advances signalChanges.
     */
    private long lastLightId = 0;
    private int signalDbm = 0;
    private float signalLevel = 0;
    /**
     * Incremented each time a single-light update brings a new updatedAt. updateSignalInfo shows
     * its parity as a green or red bar, so every fresh update flips the colour.
     */
    private int signalChanges = 0;
    /**
     * Hidden tap counters for the dBm text and the battery icon. Both share resetTapCountTask, so
     * a 2-second pause in taps on either view resets both counts.
     */
    int signalTapCount = 0, batteryTapCount = 0;
    /**
     * Posted on signalView 2000 ms after each counted tap; any further tap removes and reposts it,
     * which restarts the 2-second window.
     */
    private final Runnable resetTapCountTask = new Runnable() {
        @Override
        public void run() {
            signalTapCount = 0;
            batteryTapCount = 0;
        }
    };
    /**
     * Created lazily by getSendCallback and reused; it is shown only when a command goes out to
     * two or more lights.
     */
    private UpdatingLightsDialog crmxCallbackHelper = null;

    /**
     * Maps the three strobe buttons to a mode (off 2, single 0, multiple 1), highlights the chosen
     * button at once and sends the mode as s42. Any other view id falls back to 2.
     */
    final View.OnClickListener strobeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int strobeMode = 2;
            if (v.getId() == R.id.lights_edit_strobe_off) {
                strobeMode = 2;
            }
            if (v.getId() == R.id.lights_edit_strobe_single) {
                strobeMode = 0;
            }
            if (v.getId() == R.id.lights_edit_strobe_multiple) {
                strobeMode = 1;
            }
            setStrobeMode(strobeMode);
            CommandMessage msg = new CommandMessage();
            msg.putParam("s42", strobeMode);
            sendCommand(msg);
        }
    };

    /**
     * Maps the pixel buttons to 0, 1 or 2 and sends the value as s41. selectPixelButton is called
     * with forcePixels false, so only the pixel-order list changes here; the button highlight
     * follows the next loaded state.
     */
    final View.OnClickListener pixelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pixelMode = 0;
            if (v.getId() == R.id.lights_edit_pixel_1) {
                pixelMode = 0;
            }
            if (v.getId() == R.id.lights_edit_pixel_med) {
                pixelMode = 1;
            }
            if (v.getId() == R.id.lights_edit_pixel_max) {
                pixelMode = 2;
            }
            selectPixelButton(pixelMode, false);
            CommandMessage msg = new CommandMessage();
            msg.putParam("s41", pixelMode);
            sendCommand(msg);
        }
    };

    AdapterView.OnItemSelectedListener inputSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // valueAt turns the spinner position into the value of the icon set currently
            // installed. For example, in the basic set position 1 yields 2, while in the full set
            // position 1 yields 5.
            int inputSetting = inputAdapter.valueAt(i);
            // the auto icon (8) is sent to the light as 10
            if (inputSetting == 8) {
                inputSetting = 10;
            }
            CommandMessage msg = new CommandMessage();
            msg.putParam("s39", inputSetting);
            sendCommand(msg);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Only positions 0 to 19 send anything. Index 20, which updateMultiSelectUi selects when the
     * lights' runtimes differ, is ignored here.
     */
    AdapterView.OnItemSelectedListener runtimeSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (i > 19) {
                return;
            }
            CommandMessage msg = new CommandMessage();
            // The sent value is (position + 1) multiplied by 32768. Position 0 sends 32768 and
            // position 4 sends 163840.
            msg.putParam("s2061", (i + 1) * 32768);
            sendCommand(msg);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * The last entry maps to -1 and is never sent, so it only displays a mixed or unknown state.
     * Picking any other entry sends its value as s46 to every selected light.
     */
    AdapterView.OnItemSelectedListener dmxFailListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            int val = dmxFailAdapter.valueAt(i);
            if (val != -1) {
                CommandMessage msg = new CommandMessage();
                msg.putParam("s46", val);
                sendCommand(msg);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Same pattern as the DMX-fail spinner: the -1 entry is display-only, and every other entry's
     * value goes out as s24. sendCommand also tags s24 with s603 0E.
     */
    AdapterView.OnItemSelectedListener dimmerCurveListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            int val = dimmerCurveAdapter.valueAt(i);
            if (val != -1) {
                CommandMessage msg = new CommandMessage();
                msg.putParam("s24", val);
                sendCommand(msg);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * The AC-fail values are stored out of display order ({1, 0, 2, -1}), so position 0 sends 1
     * and position 1 sends 0 under s45.
     */
    AdapterView.OnItemSelectedListener acFailListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            int val = acFailAdapter.valueAt(i);
            if (val != -1) {
                CommandMessage msg = new CommandMessage();
                msg.putParam("s45", val);
                sendCommand(msg);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Sends the value behind the chosen pixel-order entry as s40. Because the option list is
     * rebuilt per pixel mode, the same position can stand for different values.
     */
    AdapterView.OnItemSelectedListener pixelOrderListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            int val = pixelOrderAdapter.valueAt(i);
            if (val != -1) {
                CommandMessage msg = new CommandMessage();
                msg.putParam("s40", val);
                sendCommand(msg);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Attached to the name only by updateSingleLightUi; updateMultiSelectUi removes it, so
     * renaming is offered only for a single light.
     */
    final View.OnClickListener nameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showNameDialog();
        }
    };

    /**
     * Pixel-order list currently shown. Starts at -1 so the first setPixelOrderSpinner call always
     * builds a list.
     */
    private int pixelOrderMode = -1;

    protected static LightsEditFragment newInstance() {
        return new LightsEditFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // reset the support library field via reflection; failures are ignored
        try {
            // This clears mChildFragmentManager after super.onDetach(). If the field is missing or
            // inaccessible, the error is swallowed and polling is still stopped.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        // Stops the poll loop so the handler stops queuing status requests for a detached
        // fragment.
        stopPolling();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.node_page_editor, container, false);
    }

    /**
     * Copies a boxed list into a primitive array of the same length; a null element would fail on
     * unboxing.
     */
    int[] toIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }

    /**
     * Binds every view and listener and sets initial spinner contents, then starts the loader
     * last. loadLights and both update methods write to these fields, so none of them may run
     * before this.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        iconMapper = new SortTileRenderer(getActivity());
        backButton = getView().findViewById(R.id.node_list_back_button);
        backButton.setOnClickListener(backClickListener);
        // This array backs the runtime spinner. The runtime listener acts on indices 0 to 19 only.
        runtimeValues = getResources().getStringArray(R.array.brightness_runtime_values_seamless_with_empty_item);
        runtimeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.lights_spinner_item, android.R.id.text1, runtimeValues);
        runtimeSpinner = (Spinner) getView().findViewById(R.id.lights_edit_runtime);
        runtimeSpinner.setAdapter(runtimeAdapter);
        // The initial selection is made before the listener is attached, so setting up the spinner
        // sends no command.
        runtimeSpinner.setSelection(0, false);
        runtimeSpinner.setOnItemSelectedListener(runtimeSelectListener);
        inputSpinner = (InputSpinner) getView().findViewById(R.id.lights_edit_input_select);
        // Installs the full icon set with no listener. inputSelectListener is attached only once
        // an update method sets the spinner from a light's state.
        setInputIconsFull();
        powerModeButton = (ImageButton) getView().findViewById(R.id.lights_edit_power_mode);
        powerModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommandMessage msg = new CommandMessage();
                msg.putParam("s705", 43638);
                sendCommand(msg);
                // Sends the fixed s705 value and hides the button until the next update decides
                // its visibility from ln.ready.
                powerModeButton.setVisibility(View.GONE);
            }
        });
        standbyButton = (ImageButton) getView().findViewById(R.id.lights_edit_standby);
        standbyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommandMessage msg = new CommandMessage();
                // Sends 0 when the button is currently selected and 1 otherwise, then flips it.
                // The next update overwrites it from ln.selected, or from the majority when
                // several lights are selected.
                if (standbyButton.isSelected()) {
                    msg.putParam("s38", 0);
                } else {
                    msg.putParam("s38", 1);
                }
                sendCommand(msg);
                standbyButton.setSelected(!standbyButton.isSelected());
            }
        });
        checkButton = (ImageButton) getView().findViewById(R.id.node_list_item_check_button);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while several lights are selected. Otherwise it toggles, stores
                // checkedState and reports the first loaded light's nodeId.
                if (hasMultipleSelected()) {
                    return;
                }
                checkButton.setSelected(!checkButton.isSelected());
                checkedState = checkButton.isSelected();
                if (listener != null) {
                    listener.onLightChecked(getFirstLight().nodeId, checkedState);
                }
            }
        });
        nameView = (TextView) getView().findViewById(R.id.node_list_item_light_name);
        secondLineView = (TextView) getView().findViewById(R.id.light_2nd_line);
        infoView = (TextView) getView().findViewById(R.id.light_info);
        signalView = (TextView) getView().findViewById(R.id.light_info_dBm);
        signalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dBm text opens the signal dialog on the seventh quick tap: taps one to six
                // raise the count to 6, and the next tap finds it above 5.
                if (signalTapCount > 5) {
                    showSignalInfo();
                    signalTapCount = 0;
                } else {
                    signalTapCount++;
                    signalView.removeCallbacks(resetTapCountTask);
                    signalView.postDelayed(resetTapCountTask, 2000);
                }
            }
        });
        identifyButton = (ImageButton) getView().findViewById(R.id.node_editor_identify_button);
        identifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                if (listener != null) {
                    // Passes the whole selection, so identify affects every selected light at
                    // once.
                    listener.onIdentify(selectedIds, v.isSelected());
                }
            }
        });
        prevButton = (ImageButton) getView().findViewById(R.id.light_editor_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prev and next act only with exactly one light selected; the listener decides
                // which light comes next.
                if (selectedIds.size() != 1) {
                    return;
                }
                if (listener != null) {
                    listener.onPrevious(selectedIds.get(0));
                }
            }
        });
        nextButton = (ImageButton) getView().findViewById(R.id.light_editor_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIds.size() != 1) {
                    return;
                }
                if (listener != null) {
                    listener.onNext(selectedIds.get(0));
                }
            }
        });
        batteryView = (BatteryView) getView().findViewById(R.id.node_editor_battery_icon);
        batteryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same seven-tap rule as the dBm text, but it opens the battery info block. The
                // reset task is posted on signalView here too, so both counters share one timer.
                if (batteryTapCount > 5) {
                    setBatteryInfoVisible(true);
                    batteryTapCount = 0;
                } else {
                    batteryTapCount++;
                    signalView.removeCallbacks(resetTapCountTask);
                    signalView.postDelayed(resetTapCountTask, 2000);
                }
            }
        });
        resetButton = (Button) getView().findViewById(R.id.lights_edit_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetDialog();
            }
        });
        unpairButton = (Button) getView().findViewById(R.id.lights_edit_unpair_crmx);
        unpairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnpairDialog();
            }
        });
        dmxAddressWizardButton = (Button) getView().findViewById(R.id.lights_dmx_address_wizard);
        dmxAddressWizardButton.setVisibility(View.INVISIBLE);
        dmxAddressField = (EditText) getView().findViewById(R.id.lights_edit_dmx_address);
        // On Done, an empty field becomes 1; a parse failure keeps the previous dmxAddress; the
        // result is clamped to 1..512 and sent as s1. For example, 600 is shown and sent as 512,
        // and 0 as 1.
        dmxAddressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!v.getText().toString().isEmpty()) {
                        try {
                            dmxAddress = Integer.parseInt(dmxAddressField.getText().toString());
                        } catch (Exception ignore) {
                        }
                    } else {
                        dmxAddress = 1;
                        dmxAddressField.setText(String.valueOf(dmxAddress));
                    }
                    if (dmxAddress > 512) {
                        dmxAddress = 512;
                        dmxAddressField.setText(String.valueOf(dmxAddress));
                    }
                    if (dmxAddress < 1) {
                        dmxAddress = 1;
                        dmxAddressField.setText(String.valueOf(dmxAddress));
                    }
                    CommandMessage msg = new CommandMessage();
                    msg.putParam("s1", dmxAddress);
                    sendCommand(msg);
                }
                // Returning false leaves the default Done handling to the IME.
                return false;
            }
        });
        pixelMaxButton = (Button) getView().findViewById(R.id.lights_edit_pixel_max);
        pixelMaxButton.setOnClickListener(pixelClickListener);
        pixelMedButton = (Button) getView().findViewById(R.id.lights_edit_pixel_med);
        pixelMedButton.setOnClickListener(pixelClickListener);
        pixelOneButton = (Button) getView().findViewById(R.id.lights_edit_pixel_1);
        pixelOneButton.setOnClickListener(pixelClickListener);
        pixelsNumView = getView().findViewById(R.id.lights_edit_pixels_num);
        pixelsBlock = (ViewGroup) getView().findViewById(R.id.lights_editor_pixels_block);
        strobeMultipleButton = (Button) getView().findViewById(R.id.lights_edit_strobe_multiple);
        strobeMultipleButton.setOnClickListener(strobeClickListener);
        strobeSingleButton = (Button) getView().findViewById(R.id.lights_edit_strobe_single);
        strobeSingleButton.setOnClickListener(strobeClickListener);
        strobeOffButton = (Button) getView().findViewById(R.id.lights_edit_strobe_off);
        strobeOffButton.setOnClickListener(strobeClickListener);
        strobeNumView = getView().findViewById(R.id.lights_edit_strobe_num);
        tableSpinner = (Spinner) getView().findViewById(R.id.lights_edit_table);
        // Builds the multi-pixel order list first; updates later switch to the single list when
        // the pixel mode is 0.
        setPixelOrderSpinner(MODE_MULTI_PIXEL);
        tableSpinner.setSelection(0, false);
        tableSpinner.setOnItemSelectedListener(pixelOrderListener);
        dmxFailSpinner = (Spinner) getView().findViewById(R.id.lights_edit_dmx_fail);
        String[] dmxFailOptions = {
                getResources().getString(R.string.dmx_settings_on_failure_option1),
                getResources().getString(R.string.dmx_settings_on_failure_option2),
                getResources().getString(R.string.dmx_settings_on_failure_option3),
                getResources().getString(R.string.dmx_settings_on_failure_option4),
                getResources().getString(R.string.dmx_settings_on_failure_undefined),};
        // -1 is the display-only entry for lights that disagree; the listener never sends it.
        Integer[] dmxFailValues = {0, 1, 2, 3, -1};
        dmxFailAdapter = new ValueSpinnerAdapter(getActivity(), dmxFailOptions, dmxFailValues);
        dmxFailSpinner.setAdapter(dmxFailAdapter);
        dmxFailSpinner.setSelection(0, false);
        dmxFailSpinner.setOnItemSelectedListener(dmxFailListener);

        dimmerCurveSpinner = (Spinner) getView().findViewById(R.id.lights_edit_dimmer_curve);
        String[] dimmerCurveOptions = {
                getResources().getString(R.string.dmx_settings_dimmer_curve_fast),
                getResources().getString(R.string.dmx_settings_dimmer_curve_standard),
                getResources().getString(R.string.dmx_settings_dimmer_curve_halogen),
                getResources().getString(R.string.dmx_settings_dimmer_curve_theater),
                getResources().getString(R.string.dmx_settings_dimmer_curve_tv),
                getResources().getString(R.string.dmx_settings_on_failure_undefined),};
        Integer[] dimmerCurveValues = {0, 1, 2, 3, 4, -1};
        dimmerCurveAdapter = new ValueSpinnerAdapter(getActivity(), dimmerCurveOptions, dimmerCurveValues);
        dimmerCurveSpinner.setAdapter(dimmerCurveAdapter);
        dimmerCurveSpinner.setSelection(0, false);
        dimmerCurveSpinner.setOnItemSelectedListener(dimmerCurveListener);

        acFailSpinner = (Spinner) getView().findViewById(R.id.lights_edit_ac_fail);
        String[] acFailOptions = {
                getResources().getString(R.string.dmx_settings_on_ac_failure_option_ignore),
                getResources().getString(R.string.dmx_settings_on_failure_option2),
                getResources().getString(R.string.dmx_settings_on_failure_option3),
                getResources().getString(R.string.dmx_settings_on_failure_undefined),};
        // Values are not in display order. An ln.level of 0 selects position 1 and a level of 1
        // selects position 0.
        Integer[] acFailValues = {1, 0, 2, -1,};
        acFailAdapter = new ValueSpinnerAdapter(getActivity(), acFailOptions, acFailValues);
        acFailSpinner.setAdapter(acFailAdapter);
        acFailSpinner.setSelection(0, false);
        acFailSpinner.setOnItemSelectedListener(acFailListener);
        pwmControlBlock = getView().findViewById(R.id.pwm_control_block);
        pwmFreqButton = (Button) getView().findViewById(R.id.light_pwm_freq);
        pwmFreqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created once; its change listener is set again on every click, so
                // only the latest listener sends.
                if (brightnessDialog == null) {
                    brightnessDialog = new AntiFlickerDialog(getActivity());
                }
                brightnessDialog.setOnFlickerChangedListener(new AntiFlickerDialog.OnFlickerChangedListener() {
                    @Override
                    public void onValuesChanged(float fps, float hz) {
                        CommandMessage msg = new CommandMessage();
                        // Both values are scaled by 32768, truncated to int and sent as decimal
                        // strings. An fps of 2.5 becomes "81920"; sendCommand tags s2060 with s603
                        // 0E.
                        msg.putParam("s2060", "" + (int) (fps * 32768));
                        msg.putParam("s2063", "" + (int) (hz * 32768));
                        sendCommand(msg);
                    }
                });
                // A single loaded light shows its own values once its extra info has arrived, or
                // PwmDefaults before that. Several lights show the aggregate pwmFps and pwmHz,
                // which may be -1 when they differ.
                if (!hasMultipleSelected() && lights.size() == 1) {
                    LightNode fl = lights.get(0);
                    if (fl.moreInfoReceived) {
                        brightnessDialog.show(fl.pwmFps, fl.pwmFrequency);
                    } else {
                        brightnessDialog.show(PwmDefaults.getDefaultFps(), PwmDefaults.getDefaultFrequency());
                    }
                } else {
                    brightnessDialog.show(pwmFps, pwmHz);
                }
            }
        });
        alarmButton = (ImageButton) getView().findViewById(R.id.lights_edit_alarm);
        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected (armed) button sends fillRequest with 0 straight away. Otherwise the
                // settings dialog opens and sends fillRequest with 1 only after it is saved.
                // alarmController is already set at the end of this method, so the armed branch
                // has an instance.
                if (v.isSelected()) {
                    CommandMessage msg = alarmController.fillRequest(null, 0);
                    sendCommand(msg);
                } else {
                    if (alarmController == null) {
                        alarmController = new AlarmSettingsDialog(getActivity());
                    }
                    alarmController.setOnAlarmSavedListener(new AlarmSettingsDialog.OnAlarmSavedListener() {
                        @Override
                        public void onAlarmSaved() {
                            CommandMessage msg = alarmController.fillRequest(null, 1);
                            sendCommand(msg);
                        }
                    });
                    alarmController.show();
                }
            }
        });

        alarmNote = (ViewGroup) getView().findViewById(R.id.alarm_note);
        alarmNoteDivider = getView().findViewById(R.id.alarm_note_divider);
        alarmConfirmButton = (ImageButton) getView().findViewById(R.id.lights_alarm_confirm);
        alarmConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommandMessage msg = new CommandMessage();
                // Sent as the string "1" under s506 to every selected light; the alarm note
                // holding this button is visible when any light has enabledFlag set.
                msg.putParam("s506", "1");
                sendCommand(msg);
            }
        });
        masterPinNoteButton = (Button) getView().findViewById(R.id.master_pin_note);
        masterPinNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMasterPinDialog();
            }
        });
        masterPinNoteDivider = getView().findViewById(R.id.master_pin_note_divider);
        masterPinChangeButton = (Button) getView().findViewById(R.id.master_pin_change);
        masterPinChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMasterPinDialog();
            }
        });
        // Created here so the alarm button's armed branch never meets a null controller.
        alarmController = new AlarmSettingsDialog(getActivity());
        setsBlock = getView().findViewById(R.id.sets_block);
        setInfoViews[0] = (LightsSetsView) getView().findViewById(R.id.set_info_1);
        setInfoViews[1] = (LightsSetsView) getView().findViewById(R.id.set_info_2);
        setInfoViews[2] = (LightsSetsView) getView().findViewById(R.id.set_info_3);
        setInfoViews[3] = (LightsSetsView) getView().findViewById(R.id.set_info_4);
        // All four set views share one listener; it works out the slot from each view's address
        // and light.
        setInfoViews[0].setListener(lightsSetsListener);
        setInfoViews[1].setListener(lightsSetsListener);
        setInfoViews[2].setListener(lightsSetsListener);
        setInfoViews[3].setListener(lightsSetsListener);
        batteryInfoBar = getView().findViewById(R.id.battery_info_bar);
        batteryInfoBar.setVisibility(View.GONE);
        batteryInfoBlock = getView().findViewById(R.id.battery_info_block);
        batteryInfoBlock.setVisibility(View.GONE);
        shareButton = (ImageButton) getView().findViewById(R.id.battery_info_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, batteryInfoText.getText());
                sendIntent.setType("text/plain");
                getActivity().startActivity(Intent.createChooser(sendIntent, getActivity().getResources().getText(R.string.send)));
            }
        });
        hideBatteryInfoButton = (Button) getView().findViewById(R.id.battery_info_hide_button);
        hideBatteryInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBatteryInfoVisible(false);
            }
        });
        batteryInfoText = (TextView) getView().findViewById(R.id.battery_info_text);
        // Started after every view is bound, because loading writes to these views.
        restartLoader();
    }

    /**
     * Both callbacks find which of the four slots in the view's light holds the view's address and
     * send a 22-hex-digit s601 record for that slot. If no slot matches, nothing is sent.
     */
    private final LightsSetsView.SetsListener lightsSetsListener = new LightsSetsView.SetsListener() {
        @Override
        public void onDeleteRequested(LightsSetsView view) {
            int broadcast = view.getAddress();
            int setNumber = 0;
            boolean found = false;
            LightNode lightInfo = view.getLightInfo();
            for (int i = 0; i < 4; i++) {
                if (lightInfo.flags.getSlotSet(i) == broadcast) {
                    setNumber = i;
                    found = true;
                    break;
                }
            }
            if (found) {
                CommandMessage msg = new CommandMessage();
                // Deleting writes the slot number followed by zeros. Slot 2 gives "02" + "00" +
                // "00000000" + "00000000" + "00".
                msg.putParam("s601", String.format("%02X" + "%02X" + "%08X" + "%08X" + "%02X", setNumber, 0, 0, 0, 0));
                sendCommand(msg);
            }
        }

        @Override
        public void onBrightnessRequested(LightsSetsView view) {
            int broadcast = view.getAddress();
            int setNumber = 0;
            boolean found = false;
            LightNode lightInfo = view.getLightInfo();
            for (int i = 0; i < 4; i++) {
                if (lightInfo.flags.getSlotSet(i) == broadcast) {
                    setNumber = i;
                    found = true;
                    break;
                }
            }
            if (found) {
                CommandMessage msg = new CommandMessage();
                // Re-sends the slot's set, level and position + 1 with a trailing 01. Slot 1 with
                // set 3, level 200 and position 4 gives "01" "03" "000000C8" "00000005" "01".
                msg.putParam("s601", String.format("%02X" + "%02X" + "%08X" + "%08X" + "%02X", setNumber, lightInfo.flags.getSlotSet(setNumber), lightInfo.flags.getSlotLevel(setNumber), lightInfo.flags.getSlotPosition(setNumber) + 1, 1));
                sendCommand(msg);
            }
        }
    };

    @SuppressLint("SetTextI18n")
    private void updateSignalInfo() {
        if (signalText == null) {
            return;
        }
        signalText.setText("R: " + signalDbm + "\n" + String.format("L: %1.0f", signalLevel));
        if ((signalChanges & 1) > 0) {
            signalBar.setBackgroundColor(Color.GREEN);
        } else {
            signalBar.setBackgroundColor(Color.RED);
        }

    }

    /**
     * Only for a single selection. Storing the dialog's views in fields lets each later
     * single-light update refresh them through updateSignalInfo; the first refresh happens right
     * after show.
     */
    private void showSignalInfo() {
        if (hasMultipleSelected()) {
            return;
        }
        ViewGroup dialogLayout = (ViewGroup) View.inflate(getActivity(), R.layout.dialog_signal_info, null);
        signalText = (TextView) dialogLayout.findViewById(R.id.text);
        signalBar = (View) dialogLayout.findViewById(R.id.bar);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("dBm")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signalText = null;
                        signalBar = null;
                        dialog.dismiss();
                    }
                });
        builder.setView(dialogLayout);
        builder.show();
        updateSignalInfo();
    }


    /**
     * Rebuilds the pixel-order list only when the mode changes, and keeps the chosen value when
     * the new list contains it. For example, value 0 exists only in the multi list, so on a switch
     * to single no selection is restored.
     */
    private void setPixelOrderSpinner(int mode) {
        if (tableSpinner == null) {
            return;
        }
        if (pixelOrderMode != mode) {
            int selectedValue = -1;
            if (pixelOrderAdapter != null) {
                selectedValue = pixelOrderAdapter.valueAt(tableSpinner.getSelectedItemPosition());
            }
            switch (mode) {
                case MODE_MULTI_PIXEL:
                    String[] multiPixelOptions = {
                            getResources().getString(R.string.dmx_settings_pixel_order_option1_multi),
                            getResources().getString(R.string.dmx_settings_pixel_order_option2),
                            getResources().getString(R.string.dmx_settings_pixel_order_option7_multi),
                            getResources().getString(R.string.dmx_settings_pixel_order_option5_multi),
                            getResources().getString(R.string.dmx_settings_pixel_order_option8_multi),
                            getResources().getString(R.string.dmx_settings_pixel_order_option9_multi),
                            getResources().getString(R.string.dmx_settings_pixel_order_option10_multi),

                            getResources().getString(R.string.dmx_settings_pixel_order_option6),
                            getResources().getString(R.string.dmx_settings_pixel_order_option3),
                            getResources().getString(R.string.dmx_settings_pixel_order_option4),
                            getResources().getString(R.string.dmx_settings_on_failure_undefined),
                    };
                    // Values are listed in display order and differ from the index. Multi position
                    // 0 is value 1, position 1 is value 0, and the last entry is the display-only
                    // -1.
                    Integer[] multiPixelValues = {1, 0, 6, 4, 7, 8, 9, 5, 2, 3, -1,};
                    pixelOrderAdapter = new ValueSpinnerAdapter(getActivity(), multiPixelOptions, multiPixelValues);
                    // Both pixel-order branches install the adapter with the listener detached and
                    // then reattach it.
                    tableSpinner.setOnItemSelectedListener(null);
                    tableSpinner.setAdapter(pixelOrderAdapter);
                    tableSpinner.setOnItemSelectedListener(pixelOrderListener);
                    break;
                case MODE_SINGLE_PIXEL:
                    String[] singlePixelOptions = {
                            getResources().getString(R.string.dmx_settings_pixel_order_option1),
                            getResources().getString(R.string.dmx_settings_pixel_order_option7),
                            getResources().getString(R.string.dmx_settings_pixel_order_option5),
                            getResources().getString(R.string.dmx_settings_pixel_order_option8),
                            getResources().getString(R.string.dmx_settings_pixel_order_option9),
                            getResources().getString(R.string.dmx_settings_pixel_order_option10),

                            getResources().getString(R.string.dmx_settings_pixel_order_option6),
                            getResources().getString(R.string.dmx_settings_pixel_order_option3),
                            getResources().getString(R.string.dmx_settings_pixel_order_option4),
                            getResources().getString(R.string.dmx_settings_on_failure_undefined),};
                    Integer[] singlePixelValues = {1, 6, 4, 7, 8, 9, 5, 2, 3, -1,};
                    pixelOrderAdapter = new ValueSpinnerAdapter(getActivity(), singlePixelOptions, singlePixelValues);
                    tableSpinner.setOnItemSelectedListener(null);
                    tableSpinner.setAdapter(pixelOrderAdapter);
                    tableSpinner.setOnItemSelectedListener(pixelOrderListener);
                    break;
            }
            // The previous value is located in the new list by value, not by position, since the
            // two lists order their values differently.
            if (selectedValue != -1) {
                int pos = pixelOrderAdapter.positionOf(selectedValue);
                if (pos != -1) {
                    tableSpinner.setOnItemSelectedListener(null);
                    tableSpinner.setSelection(pos, false);
                    tableSpinner.setOnItemSelectedListener(pixelOrderListener);
                }
            }
            pixelOrderMode = mode;
        }
    }

    /**
     * Basic set: auto, app, standalone and wireless DMX, plus the display-only undefined icon.
     * Like the other two sets, it leaves the listener detached.
     */
    private void setInputIconsBasic() {
        if (inputSpinner == null) {
            return;
        }
        inputSpinner.setOnItemSelectedListener(null);
        Integer[] inputOptions = {R.drawable.icon_input_auto, R.drawable.icon_input_app, R.drawable.icon_input_standalone, R.drawable.icon_input_astera_dmx, R.drawable.icon_input_undefined};
        Integer[] inputValues = {8, 2, 3, 1, -1,};
        inputAdapter = new IconSpinnerAdapter(getActivity(), inputOptions, inputValues);
        inputSpinner.setOnItemSelectedListener(null);
        inputSpinner.setAdapter(inputAdapter);
    }

    /**
     * CRMX set: the basic set with the CRMX icon (value 5) added after auto.
     */
    private void setInputIconsCrmx() {
        if (inputSpinner == null) {
            return;
        }
        inputSpinner.setOnItemSelectedListener(null);
        Integer[] inputOptions = {R.drawable.icon_input_auto, R.drawable.icon_input_crmx, R.drawable.icon_input_app, R.drawable.icon_input_standalone, R.drawable.icon_input_astera_dmx, R.drawable.icon_input_undefined};
        Integer[] inputValues = {8, 5, 2, 3, 1, -1,};
        inputAdapter = new IconSpinnerAdapter(getActivity(), inputOptions, inputValues);
        inputSpinner.setOnItemSelectedListener(null);
        inputSpinner.setAdapter(inputAdapter);
    }

    /**
     * Full set: the CRMX set with XLR (value 0) added. onActivityCreated installs it first.
     */
    private void setInputIconsFull() {
        if (inputSpinner == null) {
            return;
        }
        inputSpinner.setOnItemSelectedListener(null);
        Integer[] inputOptions = {R.drawable.icon_input_auto, R.drawable.icon_input_crmx, R.drawable.icon_input_app, R.drawable.icon_input_standalone, R.drawable.icon_input_xlr, R.drawable.icon_input_astera_dmx, R.drawable.icon_input_undefined,};
        Integer[] inputValues = {8, 5, 2, 3, 0, 1, -1,};
        inputAdapter = new IconSpinnerAdapter(getActivity(), inputOptions, inputValues);
        inputSpinner.setOnItemSelectedListener(null);
        inputSpinner.setAdapter(inputAdapter);
    }

    /**
     * Rebuilds the icons only when the mode changes; an unknown mode is stored without changing
     * them. The caller must then reattach the listener, because every rebuild leaves it detached.
     */
    private void setInputMode(int mode) {
        if (inputMode != mode) {
            switch (mode) {
                case INPUT_MODE_FULL:
                    setInputIconsFull();
                    break;
                case INPUT_MODE_BASIC:
                    setInputIconsBasic();
                    break;
                case INPUT_MODE_CRMX:
                    setInputIconsCrmx();
                    break;
            }
        }
        inputMode = mode;
    }

    private void restartLoader() {
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        if (DEBUG_LOG) {
            Log.d(TAG, " restartLoader");
        }
    }

    /**
     * Each selected id gets its own copy of msg. The copy carries an s603 code chosen from its
     * keys: 0E for s2060 or s24, 0D for s601, 01 for the rest unless s611 is present or fade is
     * enabled. startPolling runs first, so the next status poll waits a full pollDelay after any
     * user command, even when CoreService is missing.
     */
    private void sendCommand(CommandMessage msg) {
        startPolling();
        CoreService coreService = MyApplication.instance.getCoreService();
        if (coreService == null) {
            return;
        }
        LinkedList<CommandMessage> messageList = new LinkedList<>();
        for (long id : selectedIds) {
            CommandMessage msgCopy = new CommandMessage(msg);
            if (msgCopy.getParams().containsKey("s2060") || msgCopy.getParams().containsKey("s24")) {
                msgCopy.putParam("s603", String.format("%02X", 14));
            } else if (msgCopy.getParams().containsKey("s601")) {
                msgCopy.putParam("s603", String.format("%02X", 13));
            } else if (!msgCopy.getParams().containsKey("s611") && !msgCopy.fadeEnabled) {
                msgCopy.putParam("s603", String.format("%02X", 1));
            }
            // Messages with fade enabled, such as renaming, get no SERIAL_INFO target.
            if (!msgCopy.fadeEnabled) {
                msgCopy.addTarget(new LightCommand(LightCommand.CommandType.SERIAL_INFO, id));
            }
            messageList.add(msgCopy);
        }
        // Zero or one copy is queued with enqueueBatch and no dialog. Two or more go through
        // sendBatch with the progress dialog's callback, which may be null once the activity is
        // gone.
        if (messageList.size() < 2) {
            coreService.enqueueBatch(messageList);
        } else {
            coreService.sendBatch(messageList, getSendCallback());
        }
        coreService.resetBluetoothMonitor();
    }

    /**
     * Returns null when detached. Otherwise it shows the reusable update dialog and hands back its
     * Bluetooth callback.
     */
    private MultiUuidTransmitHelper.TransmitCallback getSendCallback() {
        if (getActivity() == null) {
            return null;
        }
        if (crmxCallbackHelper == null) {
            crmxCallbackHelper = new UpdatingLightsDialog(getActivity());
        }
        crmxCallbackHelper.show();
        return crmxCallbackHelper.getBluetoothCallback();
    }

    /**
     * True for two or more ids; an empty selection counts as not multiple.
     */
    private boolean hasMultipleSelected() {
        return selectedIds != null && selectedIds.size() > 1;
    }

    /**
     * An empty load yields a fresh LightNode rather than null, so callers can read nodeId safely.
     */
    private LightNode getFirstLight() {
        if (lights.size() == 0) {
            return new LightNode();
        }
        return lights.get(0);
    }

    /**
     * Selects the given view and deselects every other Button under the same parent. If the given
     * view is not a Button, no Button in that parent stays selected. Does nothing when detached.
     */
    private void selectExclusiveButton(View selectedButton) {
        if (!isAdded()) {
            return;
        }
        ViewGroup siblings = (ViewGroup) selectedButton.getParent();
        for (int i = 0; i < siblings.getChildCount(); i++) {
            if (siblings.getChildAt(i) instanceof Button) {
                Button sb = (Button) siblings.getChildAt(i);
                if (sb == selectedButton) {
                    setButtonSelected(sb, true);
                } else {
                    setButtonSelected(sb, false);
                }
            }
        }
    }

    private void setButtonSelected(Button selectedButton, boolean selected) {
        if (selected) {
            selectedButton.setSelected(true);
        } else {
            selectedButton.setSelected(false);
        }
    }

    /**
     * Modes 1, 0 and 2 highlight multiple, single or off. Any other value, including -1 for lights
     * that differ, hands strobeNumView to selectExclusiveButton.
     */
    private void setStrobeMode(int strobeMode) {
        this.strobeMode = strobeMode;
        if (strobeMode == 1) {
            selectExclusiveButton(strobeMultipleButton);
        } else if (strobeMode == 0) {
            selectExclusiveButton(strobeSingleButton);
        } else if (strobeMode == 2) {
            selectExclusiveButton(strobeOffButton);
        } else {
            selectExclusiveButton(strobeNumView);
        }
    }


    @Override
    public void setUserVisibleHint(boolean selected) {
        super.setUserVisibleHint(selected);
        if (selected) {
            if (reloadPending && isAdded()) {
                restartLoader();
                reloadPending = false;
            }
            schedulePoll();
        } else {
            stopPolling();
            if (isAdded()) {
                getLoaderManager().destroyLoader(LOADER_ID);
            }
        }
    }

    /**
     * Cancels any pending poll and, for zero or one selected light, reposts it after pollDelay. It
     * never polls while several lights are selected.
     */
    private void startPolling() {
        handler.removeCallbacks(pollRunnable);
        if (selectedIds.size() > 1) {
            return;
        }
        handler.postDelayed(pollRunnable, pollDelay);
    }

    /**
     * Same as startPolling but fires after 10 ms, for the first poll once the page shows or
     * resumes.
     */
    private void schedulePoll() {
        handler.removeCallbacks(pollRunnable);
        if (selectedIds.size() > 1) {
            return;
        }
        handler.postDelayed(pollRunnable, 10);
    }

    private void stopPolling() {
        handler.removeCallbacks(pollRunnable);
    }

    /**
     * With exactly one light selected, it queues requests with s603 codes 01, 02 and 0E, plus 03
     * and 04 while battery info is shown. It reposts itself on every run, even when nothing is
     * sent, so only stopPolling or the two guarded schedulers end the loop.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            CoreService coreService = MyApplication.instance.getCoreService();
            if (coreService != null) {
                if (selectedIds.size() == 1) {
                    LinkedList<CommandMessage> messageList = new LinkedList<>();
                    CommandMessage msg1 = new CommandMessage();
                    msg1.addTarget(new LightCommand(LightCommand.CommandType.SERIAL_INFO, selectedIds.get(0)));
                    msg1.putParam("s603", String.format("%02X", 1));
                    messageList.add(msg1);
                    CommandMessage msg2 = new CommandMessage();
                    msg2.addTarget(new LightCommand(LightCommand.CommandType.SERIAL_INFO, selectedIds.get(0)));
                    msg2.putParam("s603", String.format("%02X", 2));
                    messageList.add(msg2);
                    CommandMessage msg3 = new CommandMessage();
                    msg3.addTarget(new LightCommand(LightCommand.CommandType.SERIAL_INFO, selectedIds.get(0)));
                    msg3.putParam("s603", String.format("%02X", 14));
                    messageList.add(msg3);
                    // Reset on every run that sends requests, so the longer battery period lasts
                    // only while battery info stays visible.
                    pollDelay = DEFAULT_POLL_DELAY;
                    if (batteryInfoVisible) {
                        CommandMessage msg4 = new CommandMessage();
                        msg4.addTarget(new LightCommand(LightCommand.CommandType.SERIAL_INFO, selectedIds.get(0)));
                        msg4.putParam("s603", String.format("%02X", 3));
                        messageList.add(msg4);
                        CommandMessage msg5 = new CommandMessage();
                        msg5.addTarget(new LightCommand(LightCommand.CommandType.SERIAL_INFO, selectedIds.get(0)));
                        msg5.putParam("s603", String.format("%02X", 4));
                        messageList.add(msg5);
                        // 2000 × 1.5 gives 3000 ms between polls when five requests are queued
                        // instead of three.
                        pollDelay = (int) (DEFAULT_POLL_DELAY * 1.5);
                    }
                    coreService.enqueueBatch(messageList);
                }
            }
            handler.postDelayed(pollRunnable, pollDelay);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Polls again only if the fragment is on screen; onPause stopped it.
        if (isVisible()) {
            schedulePoll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPolling();
    }


    public void setListener(LightsEditFragment.LightsEditListener listener) {
        this.listener = listener;
    }

    /**
     * Only stored here; the loader uses sortOrder, not this value.
     */
    public SelectionQuery getSortOrderSetting() {
        return sortOrderSetting;
    }

    public void setSortOrderSetting(SelectionQuery sortOrderSetting) {
        this.sortOrderSetting = sortOrderSetting;
    }

    final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.node_list_back_button) {
                // Back is forwarded to the listener only when TalkbackPlusHelper reports true;
                // otherwise the tap does nothing here.
                if (TalkbackPlusHelper.isTalkbackPlus()) {
                    if (listener != null) {
                        listener.onBack();
                    }
                }
            }
        }
    };

    private void recycleBitmap(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            if (bd != null) {
                Bitmap btm = bd.getBitmap();
                if (btm != null && !btm.isRecycled()) {
                    btm.recycle();
                }
            }
        }
    }

    /**
     * Kept so that opening either dialog again first dismisses a copy that is still showing.
     */
    private Dialog resetDialog = null, unpairDialog = null;

    /**
     * Confirmation sends an empty s810 to every selected light; sendCommand tags it with s603 01
     * unless fade is enabled.
     */
    @SuppressLint("InflateParams")
    protected void showResetDialog() {
        if (resetDialog != null) {
            if (resetDialog.isShowing()) {
                resetDialog.dismiss();
            }
        }
        View titleView = getActivity().getLayoutInflater().inflate(R.layout.lights_reset_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(titleView);
        builder.setTitle(R.string.lights_reset_headline);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                CommandMessage msg = new CommandMessage();
                msg.putEmptyParam("s810");
                LightsEditFragment.this.sendCommand(msg);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        resetDialog = builder.create();
        resetDialog.show();
    }

    /**
     * Same flow as the reset dialog but sends an empty s811. The button is enabled only when some
     * selected light is locked.
     */
    @SuppressLint("InflateParams")
    protected void showUnpairDialog() {
        if (unpairDialog != null) {
            if (unpairDialog.isShowing()) {
                unpairDialog.dismiss();
            }
        }
        View titleView = getActivity().getLayoutInflater().inflate(R.layout.unpair_crmx_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(titleView);
        builder.setTitle(R.string.lights_crmx_unpair_headline);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                CommandMessage msg = new CommandMessage();
                msg.putEmptyParam("s811");
                LightsEditFragment.this.sendCommand(msg);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        unpairDialog = builder.create();
        unpairDialog.show();
    }

    private AlertDialog masterPinDialog = null;
    private Button masterPinOkButton = null;
    /**
     * Result path for a PIN change; only onPowerData is used. Any energy above 0 closes the
     * dialog, while 0 or less shows the failure text.
     */
    private final AckReceiver.AckListener masterPinListener = new AckReceiver.AckListener() {
        @Override
        public void onInfoReceived(long uuid, boolean local, LightNode info) {
        }

        @Override
        public void onPowerData(long uuid, boolean local, int currentValue, int energy, int voltage, int phase, int profileFlags) {
            pinErrorText.removeCallbacks(pinTimeoutRunnable);
            if (energy > 0) {
                if (masterPinDialog != null) {
                    if (masterPinDialog.isShowing()) {
                        masterPinDialog.dismiss();
                    }
                }
            } else {
                if (pinErrorText != null) {
                    pinErrorText.setVisibility(View.VISIBLE);
                    pinErrorText.setText(R.string.lights_master_pin_failed);
                }
            }
        }

        @Override
        public void onAck(long uuid, boolean local) {
        }

        @Override
        public void onAckValue(long uuid, boolean local, int val) {
        }

        @Override
        public void onAckType(long uuid, boolean local, int valType) {

        }

        @Override
        public void onNameReceived(long uuid, boolean local, String name, boolean locked) {

        }
    };

    /**
     * Fires 3 s after a PIN request unless a power-data reply removes it first; it only swaps the
     * wait text for the timeout text and leaves the dialog open.
     */
    private Runnable pinTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            pinErrorText.setText(R.string.lights_master_pin_timeout);
        }
    };

    private TextView pinErrorText = null;
    private Button nameOkButton = null;
    /**
     * The positive button gets its own click handler in onShow instead of through the builder, so
     * a failed check keeps the dialog open. The PIN listener is registered with AckReceiver per
     * send and removed when the dialog closes.
     */
    @SuppressLint("InflateParams")
    private void showMasterPinDialog() {
        if (masterPinDialog != null) {
            if (masterPinDialog.isShowing()) {
                masterPinDialog.dismiss();
            }
        }
        View titleView = getActivity().getLayoutInflater().inflate(R.layout.change_master_pin_dialog, null);
        final EditText oldPinField = (EditText) titleView.findViewById(R.id.old_masterpin);
        final EditText newPinField = (EditText) titleView.findViewById(R.id.new_masterpin);
        final EditText newPinConfirmField = (EditText) titleView.findViewById(R.id.new_masterpin_confirm);
        // Done on the last field acts as pressing OK, once onShow has captured the button.
        newPinConfirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (masterPinOkButton != null) {
                        masterPinOkButton.performClick();
                    }
                }
                return false;
            }
        });
        pinErrorText = (TextView) titleView.findViewById(R.id.masterpin_error);
        pinErrorText.setVisibility(View.INVISIBLE);
        pinErrorText.removeCallbacks(pinTimeoutRunnable);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(titleView);
        builder.setTitle(R.string.lights_change_master_pin_headline);
        builder.setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        masterPinDialog = builder.create();
        masterPinDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                masterPinOkButton = masterPinDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                masterPinOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The old PIN is parsed first, then both new fields; any unparsable field
                        // shows the failure text and sends nothing. Mismatching new PINs show the
                        // mismatch text.
                        long oldMasterPin = 0, masterPin = 0, masterPinConfirm = 0;
                        try {
                            oldMasterPin = Long.parseLong(oldPinField.getText().toString());
                            try {
                                masterPin = Long.parseLong(newPinField.getText().toString());
                                masterPinConfirm = Long.parseLong(newPinConfirmField.getText().toString());
                            } catch (Exception ignoredPasswordFailure) {
                                pinErrorText.setVisibility(View.VISIBLE);
                                pinErrorText.setText(R.string.lights_master_pin_failed);
                                return;
                            }
                        } catch (Exception ignoredPasswordFailure) {
                            pinErrorText.setVisibility(View.VISIBLE);
                            pinErrorText.setText(R.string.lights_master_pin_failed);
                            return;
                        }
                        // An unparsable field shows the failure text and nothing is sent.
                        if (masterPin != masterPinConfirm) {
                            pinErrorText.setVisibility(View.VISIBLE);
                            pinErrorText.setText(R.string.lights_master_pin_dont_match);
                            return;
                        }
                        CommandMessage msg = new CommandMessage();
                        // Two longs, each as at least 8 hex digits: old 1234 and new 5678 give
                        // "000004D2" + "0000162E". Because of the s611 key, sendCommand adds no
                        // s603.
                        msg.putParam("s611", String.format("%08X%08X", oldMasterPin, masterPin));
                        AckReceiver.addListener(masterPinListener);
                        LightsEditFragment.this.sendCommand(msg);
                        pinErrorText.setVisibility(View.VISIBLE);
                        pinErrorText.setText(R.string.lights_master_pin_wait);
                        pinErrorText.removeCallbacks(pinTimeoutRunnable);
                        // Starts the 3-second reply window, replacing any window still pending.
                        pinErrorText.postDelayed(pinTimeoutRunnable, 3000);
                    }
                });
            }
        });
        masterPinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                AckReceiver.removeListener(masterPinListener);
            }
        });
        masterPinDialog.show();
    }


    /**
     * Result path for a rename; only onNameReceived is used. A reply whose name and lock flag both
     * match what was sent closes the dialog; any other reply shows the failure text.
     */
    private final AckReceiver.AckListener nameListener = new AckReceiver.AckListener() {
        @Override
        public void onInfoReceived(long uuid, boolean local, LightNode info) {
        }

        @Override
        public void onPowerData(long uuid, boolean local, int currentValue, int energy, int voltage, int phase, int profileFlags) {
        }

        @Override
        public void onAck(long uuid, boolean local) {
        }

        @Override
        public void onAckValue(long uuid, boolean local, int val) {
        }

        @Override
        public void onAckType(long uuid, boolean local, int valType) {

        }

        @Override
        public void onNameReceived(long uuid, boolean local, String name, boolean locked) {
            nameStatusText.removeCallbacks(nameTimeoutRunnable);
            // pendingName holds the name after the 44-character cut, so the comparison is against
            // what was actually sent.
            if (name.equals(pendingName) && locked == pendingLocked) {
                if (nameDialog != null) {
                    if (nameDialog.isShowing()) {
                        nameDialog.dismiss();
                    }
                }
            } else {
                if (nameStatusText != null) {
                    nameStatusText.setVisibility(View.VISIBLE);
                    nameStatusText.setText(R.string.lights_name_failed);
                }
            }
        }
    };

    /**
     * Like the PIN timeout, it reuses the PIN timeout string and leaves the dialog open.
     */
    private Runnable nameTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            nameStatusText.setText(R.string.lights_master_pin_timeout);
        }
    };

    /**
     * The PIN field and its label are shown when the light reports nameLocked or the lock button
     * is on, and hidden only when both are off.
     */
    private void updateLockState() {
        if (lockButton.isSelected()) {
            lockButton.setImageResource(R.drawable.ic_fa_lock);
        } else {
            lockButton.setImageResource(R.drawable.ic_fa_lock);
        }
        if (nameLocked || lockButton.isSelected()) {
            lockPinField.setVisibility(View.VISIBLE);
            enterPinText.setVisibility(View.VISIBLE);
        } else {
            lockPinField.setVisibility(View.GONE);
            enterPinText.setVisibility(View.GONE);
        }
    }

    AlertDialog nameDialog = null;
    private TextView nameStatusText = null;
    private ImageButton lockButton = null;
    private EditText lockPinField = null;
    private View enterPinText = null;
    private String pendingName = "";
    private boolean pendingLocked = false;
    private EditText nameField = null;
    /**
     * Builds the rename dialog around the current name and lock state. OK encodes the name and
     * sends it as a single s600 message; a matching onNameReceived reply closes the dialog.
     */
    @SuppressLint("InflateParams")
    private void showNameDialog() {
        if (nameDialog != null) {
            if (nameDialog.isShowing()) {
                nameDialog.dismiss();
            }
        }
        View titleView = getActivity().getLayoutInflater().inflate(R.layout.change_light_name_dialog, null);
        lockPinField = (EditText) titleView.findViewById(R.id.old_masterpin);
        enterPinText = (View) titleView.findViewById(R.id.enter_pin_text);
        nameField = (EditText) titleView.findViewById(R.id.light_name);
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // With the lock off, Done on the name submits. With the lock on, it moves
                    // focus to the PIN field, whose own Done then submits.
                    if (nameOkButton != null && !lockButton.isSelected()) {
                        nameOkButton.performClick();
                    }
                    if (lockButton.isSelected()) {
                        lockPinField.requestFocus();
                    }
                }
                return false;
            }
        });
        lockButton = (ImageButton) titleView.findViewById(R.id.locked_button);
        // Starts from nameLocked, so an already locked light opens with the lock on and the PIN
        // field visible.
        lockButton.setSelected(nameLocked);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockButton.setSelected(!lockButton.isSelected());
                updateLockState();
            }
        });
        updateLockState();
        nameField.setText(nameView.getText());
        lockPinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (nameOkButton != null) {
                        nameOkButton.performClick();
                    }
                }
                return false;
            }
        });

        nameStatusText = (TextView) titleView.findViewById(R.id.name_status);
        nameStatusText.setVisibility(View.INVISIBLE);
        nameStatusText.removeCallbacks(nameTimeoutRunnable);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(titleView);
        builder.setTitle(R.string.lights_change_name_headline);
        builder.setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        nameDialog = builder.create();
        nameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                nameOkButton = nameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                nameOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A blank or invalid PIN is sent as 0. The request is dropped unless
                        // exactly one light is selected.
                        long lockPin = 0;
                        try {
                            lockPin = Long.parseLong(lockPinField.getText().toString());
                        } catch (Exception ignore) {
                        }
                        if (selectedIds.size() != 1) {
                            return;
                        }
                        long selectedUuid = selectedIds.get(0);
                        String name = nameField.getText().toString();
                        // Only the first 44 characters are sent and later compared with the reply.
                        if (name.length() > 44) {
                            name = name.substring(0, 44);
                        }
                        int locked = lockButton.isSelected() ? 1 : 0;
                        String localized_name = "";
                        try {
                            // Each Cp850 byte becomes two hex digits, so "AB" gives "4142". If
                            // encoding fails, the name part stays empty and only the header is
                            // sent.
                            byte[] charBytes = name.getBytes("Cp850");
                            for (int i = 0; i < charBytes.length; i++) {
                                localized_name += String.format("%02X", charBytes[i] & 0xFF);
                            }
                        } catch (Exception ignoredCharsetException) {

                        }
                        CommandMessage msg = new CommandMessage();
                        // Fade mode makes sendCommand skip both the s603 code and the SERIAL_INFO
                        // target for this message.
                        msg.setFadeEnabled();
                        // Uuid and PIN as at least 8 hex digits each, the lock flag as 2, then the
                        // encoded name. Uuid 10, PIN 0, locked, "AB" gives "0000000A" "00000000"
                        // "01" "4142".
                        msg.putParam("s600", String.format("%08X" + "%08X" + "%02X" + localized_name, selectedUuid, lockPin, locked));
                        pendingLocked = (locked == 1);
                        pendingName = name;
                        AckReceiver.addListener(nameListener);
                        LightsEditFragment.this.sendCommand(msg);
                        nameStatusText.setVisibility(View.VISIBLE);
                        nameStatusText.setText(R.string.lights_master_pin_wait);
                        nameStatusText.removeCallbacks(nameTimeoutRunnable);
                        nameStatusText.postDelayed(nameTimeoutRunnable, 3000);
                    }
                });
            }
        });
        nameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                AckReceiver.removeListener(nameListener);
            }
        });
        nameDialog.show();
    }

    DmxWizard groupDialog = null;
    /**
     * Attached to the wizard button only by updateMultiSelectUi, and it passes every loaded light
     * to the wizard.
     */
    private final View.OnClickListener chooseGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isAdded()) {
                return;
            }
            if (groupDialog == null) {
                groupDialog = new DmxWizard(getActivity());
            }
            groupDialog.show(lights);
        }
    };

    /**
     * Reuses the current list object, clearing it to the one id. It restarts the loader at once
     * when added and otherwise leaves the reload to setUserVisibleHint.
     */
    public void setSelectedLight(long id, boolean checked) {
        selectedIds.clear();
        selectedIds.add(id);
        checkedState = checked;
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_ID, null, LightsEditFragment.this);
        } else {
            reloadPending = true;
        }
    }

    /**
     * Keeps the caller's list itself as the selection. More than one id hides battery info, since
     * the info block describes one light.
     */
    public void setSelectedLights(ArrayList<Long> ids) {
        if (ids.size() > 1) {
            setBatteryInfoVisible(false);
        }
        selectedIds = ids;
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_ID, null, LightsEditFragment.this);
        } else {
            reloadPending = true;
        }
    }

    /**
     * Same as setSelectedLights but also replaces the query order; the new order applies to this
     * restart.
     */
    public void setSelectedLightsWithSort(ArrayList<Long> ids, SelectionQuery sort) {
        if (ids.size() > 1) {
            setBatteryInfoVisible(false);
        }
        selectedIds = ids;
        sortOrder = sort;
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_ID, null, LightsEditFragment.this);
        } else {
            reloadPending = true;
        }
    }

    /**
     * Values 1, 2 and -1 keep the multi-pixel list and 0 switches to the single list; any other
     * value changes nothing. The matching button (or pixelsNumView for -1) is highlighted only
     * when forcePixels is true.
     */
    private void selectPixelButton(int mode, boolean forcePixels) {
        switch (mode) {
            case 0:
                if (forcePixels) {
                    selectExclusiveButton(pixelOneButton);
                }
                setPixelOrderSpinner(MODE_SINGLE_PIXEL);
                break;
            case 1:
                if (forcePixels) {
                    selectExclusiveButton(pixelMedButton);
                }
                setPixelOrderSpinner(MODE_MULTI_PIXEL);
                break;
            case 2:
                if (forcePixels) {
                    selectExclusiveButton(pixelMaxButton);
                }
                setPixelOrderSpinner(MODE_MULTI_PIXEL);
                break;
            case -1:
                if (forcePixels) {
                    selectExclusiveButton(pixelsNumView);
                }
                setPixelOrderSpinner(MODE_MULTI_PIXEL);
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateMultiSelectUi(ArrayList<LightNode> lights) {
        nameView.setText(lights.size() + " " + getResources().getString(R.string.lights_selected));
        nameView.setOnClickListener(null);
        nameView.setTextColor(getResources().getColor(R.color.text_gray));
        if (dmxAddressWizardButton.getVisibility() != View.VISIBLE) {
            dmxAddressWizardButton.setVisibility(View.VISIBLE);
        }
        dmxAddressWizardButton.setOnClickListener(chooseGroupListener);
        if (setsBlock.getVisibility() != View.GONE) {
            setsBlock.setVisibility(View.GONE);
        }
        checkButton.setSelected(false);
        checkButton.setImageResource(R.drawable.icon_several_lamps);
        signalView.setText("");
        secondLineView.setText("");
        if (batteryView.getVisibility() != View.INVISIBLE) {
            batteryView.setVisibility(View.INVISIBLE);
        }
        infoView.setText("");
        if (prevButton.getVisibility() != View.INVISIBLE) {
            prevButton.setVisibility(View.INVISIBLE);
        }
        if (nextButton.getVisibility() != View.INVISIBLE) {
            nextButton.setVisibility(View.INVISIBLE);
        }
        // Equal runtimes r select index clamp(r, 1, 21) - 1, while differing runtimes force 21,
        // which is index 20, the entry the runtime listener ignores.
        int val = -1;
        for (LightNode ln : lights) {
            if (val == -1) {
                val = ln.runtime;
            }
            if (val != ln.runtime) {
                val = 21;
                break;
            }
        }
        val = val < 1 ? 1 : val;
        val = val > 21 ? 21 : val;
        val = val - 1;
        runtimeSpinner.setOnItemSelectedListener(null);
        runtimeSpinner.setSelection(val, false);
        runtimeSpinner.setOnItemSelectedListener(runtimeSelectListener);
        //---------STANDBY---------------------
        int onCount = 0;
        for (LightNode ln : lights) {
            if (ln.selected) {
                onCount++;
            }
        }
        // With 4 lights, two in standby select the button; with 5, two also suffice, since 5 / 2
        // is 2.
        standbyButton.setSelected(onCount >= lights.size() / 2);
        //---------ALARM---------------------
        onCount = 0;
        for (LightNode ln : lights) {
            if (ln.visible) {
                onCount++;
            }
        }
        if (alarmButton.isSelected() != (onCount >= lights.size() / 2)) {
            alarmButton.setSelected((onCount >= lights.size() / 2));
            if (onCount >= lights.size() / 2) {
                alarmButton.setImageResource(R.drawable.icon_alarm_armed);
            } else {
                alarmButton.setImageResource(R.drawable.icon_alarm_disarmed);
            }
        }
        //---------IDENTIFY---------------------
        onCount = 0;
        for (LightNode ln : lights) {
            if (IdSelectionSender.containsId(ln.nodeId)) {
                onCount++;
            }
        }
        identifyButton.setSelected(onCount >= lights.size() / 2);
        //---------reading light state---------------------
        onCount = 0;
        for (LightNode ln : lights) {
            if (ln.ready) {
                onCount++;
            }
        }
        if (onCount >= lights.size() / 2) {
            if (powerModeButton.getVisibility() != View.GONE) {
                powerModeButton.setVisibility(View.GONE);
            }
            if (standbyButton.getVisibility() != View.VISIBLE) {
                standbyButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (powerModeButton.getVisibility() != View.VISIBLE) {
                powerModeButton.setVisibility(View.VISIBLE);
            }
            if (standbyButton.getVisibility() != View.GONE) {
                standbyButton.setVisibility(View.GONE);
            }
        }
        //---------master pin note------------------------
        boolean visible = masterPinNoteButton.getVisibility() == View.VISIBLE;
        if (visible) {
            masterPinNoteButton.setVisibility(View.GONE);
            masterPinNoteDivider.setVisibility(View.GONE);
        }

        if (masterPinChangeButton.getVisibility() != View.GONE) {
            masterPinChangeButton.setVisibility(View.GONE);
        }
        //---------enabled alarm note------------------------
        visible = alarmNote.getVisibility() == View.VISIBLE;
        boolean enabledAny = false;
        for (LightNode ln : lights) {
            if (ln.enabledFlag) {
                enabledAny = true;
            }
        }
        if (enabledAny != visible) {
            if (enabledAny) {
                alarmNote.setVisibility(View.VISIBLE);
                alarmNoteDivider.setVisibility(View.VISIBLE);
            } else {
                alarmNote.setVisibility(View.GONE);
                alarmNoteDivider.setVisibility(View.GONE);
            }
        }
        //--------------DMX Address------------
        val = -2;
        for (LightNode ln : lights) {
            if (val == -2) {
                val = ln.mixer.getDmxAddress();
            }
            if (val != ln.mixer.getDmxAddress()) {
                val = -1;
                break;
            }
        }
        if (!dmxAddressField.isFocused()) {
            if (val == -1) {
                dmxAddressField.setText("");
            } else {
                dmxAddressField.setText("" + val);
            }
        }
        CoreService coreService = MyApplication.instance.getCoreService();
        if (coreService == null) {
            // Without CoreService the update stops here, so pixels, strobe, spinners, CRMX, input
            // and PWM keep their previous state.
            return;
        }
        boolean multiple = false;
        val = -2;
        boolean visible2 = false;
        boolean editablePixels = false;
        // One loop collects three any-light flags from each light's target (more than one pixel,
        // XLR, PWM control) and the shared pixel count, which is -1 when the lights differ.
        for (LightNode ln : lights) {
            LightCommand cmd = coreService.getTarget(ln.startAddress, ln.addressRange);
            if (cmd != null) {
                if (cmd.pixels > 1) {
                    multiple = true;
                }
                if (cmd.hasXlr) {
                    visible2 = true;
                }
                if (!cmd.noPwmControl) {
                    editablePixels = true;
                }
            }
            if (val == -2) {
                val = ln.mixer.getDmxPixels();
            }
            if (val != ln.mixer.getDmxPixels()) {
                val = -1;
            }
        }

        if (multiple) {

            if (pixelsBlock.getVisibility() != View.VISIBLE) {
                pixelsBlock.setVisibility(View.VISIBLE);
            }
            if (strobeMultipleButton.getVisibility() != View.VISIBLE) {
                strobeMultipleButton.setVisibility(View.VISIBLE);
                strobeSingleButton.setText(R.string.dmx_settings_strobes_title_single);
            }
            // A mixed pixel count of -1 highlights pixelsNumView and keeps the multi order list.
            selectPixelButton(val, true);
        } else {
            if (pixelsBlock.getVisibility() != View.GONE) {
                pixelsBlock.setVisibility(View.GONE);
            }
            if (strobeMultipleButton.getVisibility() != View.INVISIBLE) {
                strobeMultipleButton.setVisibility(View.INVISIBLE);
                strobeSingleButton.setText(R.string.dmx_settings_strobes_title_on);
            }
            selectPixelButton(0, true);
        }
        val = -2;
        for (LightNode ln : lights) {
            if (val == -2) {
                val = ln.mixer.getStrobeMode();
            }
            if (val != ln.mixer.getStrobeMode()) {
                val = -1;
            }
        }
        setStrobeMode(val);
        val = -2;
        for (LightNode ln : lights) {
            if (val == -2) {
                val = ln.mixer.getDmxFail();
            }
            if (val != ln.mixer.getDmxFail()) {
                val = -1;
            }
        }
        int pos = dmxFailAdapter.positionOf(val);
        if (pos != -1) {
            dmxFailSpinner.setOnItemSelectedListener(null);
            dmxFailSpinner.setSelection(pos, false);
            dmxFailSpinner.setOnItemSelectedListener(dmxFailListener);
        }
        val = -2;
        for (LightNode ln : lights) {
            if (val == -2) {
                val = ln.mixer.getDimmerCurve();
            }
            if (val != ln.mixer.getDimmerCurve()) {
                val = -1;
            }
        }
        pos = dimmerCurveAdapter.positionOf(val);
        if (pos != -1) {
            dimmerCurveSpinner.setOnItemSelectedListener(null);
            dimmerCurveSpinner.setSelection(pos, false);
            dimmerCurveSpinner.setOnItemSelectedListener(dimmerCurveListener);
        }
        val = -2;
        for (LightNode ln : lights) {
            if (val == -2) {
                val = ln.level;
            }
            if (val != ln.level) {
                val = -1;
            }
        }
        pos = acFailAdapter.positionOf(val);
        if (pos != -1) {
            acFailSpinner.setOnItemSelectedListener(null);
            acFailSpinner.setSelection(pos, false);
            acFailSpinner.setOnItemSelectedListener(acFailListener);
        }
        val = -2;
        for (LightNode ln : lights) {
            if (val == -2) {
                val = ln.mixer.getDmxTable();
            }
            if (val != ln.mixer.getDmxTable()) {
                val = -1;
            }
        }
        // Differing DMX tables give -1, which selects the undefined entry of whichever order list
        // is current.
        pos = pixelOrderAdapter.positionOf(val);
        tableSpinner.setOnItemSelectedListener(null);
        tableSpinner.setSelection(pos, false);
        tableSpinner.setOnItemSelectedListener(pixelOrderListener);
        boolean hasCrmx = false;
        boolean anyPaired = false;
        for (LightNode ln : lights) {
            if (ln.crmxInstalled) {
                hasCrmx = true;
            }
            if (ln.locked) {
                anyPaired = true;
            }
        }
        //---------CRMX---------------------
        if (hasCrmx) {
            if (unpairButton.getVisibility() != View.VISIBLE) {
                unpairButton.setVisibility(View.VISIBLE);
            }
            if (anyPaired) {
                unpairButton.setEnabled(true);
                unpairButton.setText(R.string.reset_lights_unpair);
            } else {
                unpairButton.setEnabled(false);
                unpairButton.setText(R.string.lights_not_paired);
            }
        } else {
            if (unpairButton.getVisibility() != View.INVISIBLE) {
                unpairButton.setVisibility(View.INVISIBLE);
            }
        }
        //---------Input mode---------------------
        if (visible2) {
            if (hasCrmx) {
                setInputMode(INPUT_MODE_FULL);
            }
        } else {
            if (hasCrmx) {
                setInputMode(INPUT_MODE_CRMX);
            } else {
                setInputMode(INPUT_MODE_BASIC);
            }
        }
        val = -2;
        for (LightNode ln : lights) {
            if (val == -2) {
                val = ln.channelState.getInputSelect();
            }
            if (val != ln.channelState.getInputSelect()) {
                val = -1;
            }
        }
        // Both branches reattach inputSelectListener, because any rebuild by setInputMode leaves
        // it detached. Differing input values select the undefined icon.
        if (inputSpinner.getSelectedItemPosition() != inputAdapter.positionOf(val)) {
            inputSpinner.setOnItemSelectedListener(null);
            inputSpinner.setSelection(inputAdapter.positionOf(val), false);
            inputSpinner.setOnItemSelectedListener(inputSelectListener);
        } else {
            inputSpinner.setOnItemSelectedListener(null);
            inputSpinner.setSelection(inputSpinner.getSelectedItemPosition(), false);
            inputSpinner.setOnItemSelectedListener(inputSelectListener);
        }
        //---------PWM block---------------------
        if (!editablePixels) {
            if (pwmControlBlock.getVisibility() != View.GONE) {
                pwmControlBlock.setVisibility(View.GONE);
            }
        } else {
            if (pwmControlBlock.getVisibility() != View.VISIBLE) {
                pwmControlBlock.setVisibility(View.VISIBLE);
            }
        }
        // Merged like the other settings, and stored in fields for the PWM dialog. The button
        // shows "---" unless every light has reported its extra info.
        pwmHz = -2;
        pwmFps = -2;
        boolean pwmUpdated = true;
        for (LightNode ln : lights) {
            if (!ln.moreInfoReceived) {
                pwmUpdated = false;
            }
            if (pwmHz == -2) {
                pwmHz = ln.pwmFrequency;
            }
            if (pwmHz != ln.pwmFrequency) {
                pwmHz = -1;
            }
            if (pwmFps == -2) {
                pwmFps = ln.pwmFps;
            }
            if (pwmFps != ln.pwmFps) {
                pwmFps = -1;
            }
        }
        if (!pwmUpdated) {
            pwmFreqButton.setText("---");
        } else {
            // The fps part is shown only above 1. Values 400 Hz and 25 fps display as "400.00Hz
            // (25.000 fps)".
            if (pwmFps > 1) {
                pwmFreqButton.setText(String.format("%1.2f", pwmHz) + "Hz (" + String.format("%1.3f", pwmFps) + " fps)");
            } else {
                pwmFreqButton.setText(String.format("%1.2f", pwmHz) + "Hz");
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateSingleLightUi(LightNode base) {
        LightNode ln = LightsDbHelper.readLight(cursor, base);
        if (DEBUG_LOG) {
            Log.w(TAG, "Updating light info");
        }
        nameView.setText(ln.name);
        nameView.setOnClickListener(nameClickListener);
        nameLocked = ln.connected;
        // A status above 3 greys out all four text lines; other statuses use the normal grey.
        if (ln.status > 3) {
            nameView.setTextColor(getResources().getColor(R.color.gray_disabled));
            signalView.setTextColor(getResources().getColor(R.color.gray_disabled));
            infoView.setTextColor(getResources().getColor(R.color.gray_disabled));
            secondLineView.setTextColor(getResources().getColor(R.color.gray_disabled));
        } else {
            nameView.setTextColor(getResources().getColor(R.color.text_gray));
            signalView.setTextColor(getResources().getColor(R.color.text_gray));
            infoView.setTextColor(getResources().getColor(R.color.text_gray));
            secondLineView.setTextColor(getResources().getColor(R.color.text_gray));
        }
        if (checkButton.isSelected() != checkedState) {
            checkButton.setSelected(checkedState);
        }
        // The check button's icon is chosen by iconMapper from the light's startAddress.
        checkButton.setImageResource(iconMapper.getModelResId(ln.startAddress));
        signalView.setText(ln.rssi + "dBm");
        if (dmxAddressWizardButton.getVisibility() != View.INVISIBLE) {
            dmxAddressWizardButton.setVisibility(View.INVISIBLE);
        }
        // The battery icon's level comes from ln.errorCount, which is also the percentage shown in
        // the battery info text.
        batteryView.setLevel(ln.errorCount);
        batteryView.setIsCharging(ln.charging);
        batteryView.setIsOnAC(ln.onAc);
        if (batteryView.getVisibility() != View.VISIBLE) {
            batteryView.setVisibility(View.VISIBLE);
        }
        if (prevButton.getVisibility() != View.VISIBLE) {
            prevButton.setVisibility(View.VISIBLE);
        }
        if (nextButton.getVisibility() != View.VISIBLE) {
            nextButton.setVisibility(View.VISIBLE);
        }
        infoView.setText("V" + ln.energy.toString() + ", " + getResources().getString(R.string.lights_battery_cycles) + " " + ln.phase);
        // Clamped to 1..20, so a single light always lands on a sendable index from 0 to 19, never
        // on index 20.
        int val = ln.runtime;
        val = val < 1 ? 1 : val;
        val = val > 20 ? 20 : val;
        val = val - 1;
        runtimeSpinner.setOnItemSelectedListener(null);
        runtimeSpinner.setSelection(val, false);
        runtimeSpinner.setOnItemSelectedListener(runtimeSelectListener);
        identifyButton.setSelected(IdSelectionSender.containsId(ln.nodeId));
        if (!ln.ready) {
            if (powerModeButton.getVisibility() != View.VISIBLE) {
                powerModeButton.setVisibility(View.VISIBLE);
            }
            if (standbyButton.getVisibility() != View.GONE) {
                standbyButton.setVisibility(View.GONE);
            }
        } else {
            if (powerModeButton.getVisibility() != View.GONE) {
                powerModeButton.setVisibility(View.GONE);
            }
            if (standbyButton.getVisibility() != View.VISIBLE) {
                standbyButton.setVisibility(View.VISIBLE);
            }
        }
        standbyButton.setSelected(ln.selected);
        if (!dmxAddressField.isFocused()) {
            dmxAddressField.setText("" + ln.mixer.getDmxAddress());
        }
        boolean multiple = false;
        CoreService coreService = MyApplication.instance.getCoreService();
        if (coreService == null) {
            return;
        }
        LightCommand cmd = coreService.getTarget(ln.startAddress, ln.addressRange);
        if (cmd == null) {
            return;
        }
        if (cmd.pixels > 1) {
            multiple = true;
        }
        if (multiple) {
            if (pixelsBlock.getVisibility() != View.VISIBLE) {
                pixelsBlock.setVisibility(View.VISIBLE);
            }
            // A multi-pixel target with a pixel count of 0 is shown like a single-pixel light: the
            // multiple-strobe button is hidden and the single order list is used.
            if (ln.mixer.getDmxPixels() != 0) {
                if (strobeMultipleButton.getVisibility() != View.VISIBLE) {
                    strobeMultipleButton.setVisibility(View.VISIBLE);
                    strobeSingleButton.setText(R.string.dmx_settings_strobes_title_single);
                }
                selectPixelButton(ln.mixer.getDmxPixels(), true);

            } else {
                if (strobeMultipleButton.getVisibility() != View.INVISIBLE) {
                    strobeMultipleButton.setVisibility(View.INVISIBLE);
                    strobeSingleButton.setText(R.string.dmx_settings_strobes_title_on);
                }
                selectPixelButton(0, true);
            }
        } else {
            if (pixelsBlock.getVisibility() != View.GONE) {
                pixelsBlock.setVisibility(View.GONE);
            }
            if (strobeMultipleButton.getVisibility() != View.INVISIBLE) {
                strobeMultipleButton.setVisibility(View.INVISIBLE);
                strobeSingleButton.setText(R.string.dmx_settings_strobes_title_on);
            }
            selectPixelButton(0, true);
        }
        setStrobeMode(ln.mixer.getStrobeMode());
        int pos = dmxFailAdapter.positionOf(ln.mixer.getDmxFail());
        if (pos != -1) {
            dmxFailSpinner.setOnItemSelectedListener(null);
            dmxFailSpinner.setSelection(pos, false);
            dmxFailSpinner.setOnItemSelectedListener(dmxFailListener);
        }
        pos = acFailAdapter.positionOf(ln.level);
        if (pos != -1) {
            acFailSpinner.setOnItemSelectedListener(null);
            acFailSpinner.setSelection(pos, false);
            acFailSpinner.setOnItemSelectedListener(acFailListener);
        }
        pos = pixelOrderAdapter.positionOf(ln.mixer.getDmxTable());
        if (pos != -1) {
            tableSpinner.setOnItemSelectedListener(null);
            tableSpinner.setSelection(pos, false);
            tableSpinner.setOnItemSelectedListener(pixelOrderListener);
        }
        pos = dimmerCurveAdapter.positionOf(ln.mixer.getDimmerCurve());
        if (pos != -1) {
            dimmerCurveSpinner.setOnItemSelectedListener(null);
            dimmerCurveSpinner.setSelection(pos, false);
            dimmerCurveSpinner.setOnItemSelectedListener(dimmerCurveListener);
        }
        if (ln.crmxInstalled) {
            if (unpairButton.getVisibility() != View.VISIBLE) {
                unpairButton.setVisibility(View.VISIBLE);
            }
            if (ln.locked) {
                unpairButton.setEnabled(true);
                unpairButton.setText(R.string.reset_lights_unpair);
            } else {
                unpairButton.setEnabled(false);
                unpairButton.setText(R.string.lights_not_paired);
            }
        } else {
            if (unpairButton.getVisibility() != View.INVISIBLE) {
                unpairButton.setVisibility(View.INVISIBLE);
            }
        }
        //---------Input mode---------------------
        if (cmd.hasXlr) {
            if (ln.crmxInstalled) {
                setInputMode(INPUT_MODE_FULL);
            }
        } else {
            if (ln.crmxInstalled) {
                setInputMode(INPUT_MODE_CRMX);
            } else {
                setInputMode(INPUT_MODE_BASIC);
            }
        }
        // An input of -1 shows the auto icon here, while the multi view shows the undefined icon
        // for -1.
        val = ln.channelState.getInputSelect();
        if (val == -1) {
            val = 8;
        }
        if (inputSpinner.getSelectedItemPosition() != inputAdapter.positionOf(val)) {
            inputSpinner.setOnItemSelectedListener(null);
            inputSpinner.setSelection(inputAdapter.positionOf(val), false);
            inputSpinner.setOnItemSelectedListener(inputSelectListener);
        } else {
            inputSpinner.setOnItemSelectedListener(null);
            inputSpinner.setSelection(inputSpinner.getSelectedItemPosition(), false);
            inputSpinner.setOnItemSelectedListener(inputSelectListener);
        }
        final String AC_FAILED = getResources().getString(R.string.lights_ac_failed);
        final String POWERED_OFF = getResources().getString(R.string.lights_powered_off);
        // Builds the status line. The span 0..italic_end is bold-italic, and bold_start..bold_end
        // is bold red; when both are 0 the red span is empty.
        String text = "";
        int bold_start = 0, bold_end = 0, italic_end = 0;
        if (!ln.ready) {
            text += POWERED_OFF;
            italic_end = text.length();
        } else {
            // Powered off takes precedence, then AC failure (no AC with a level that is not
            // negative and not 1), and only then the input source.
            if (!ln.onAc && ln.level >= 0 && ln.level != 1) {
                text += AC_FAILED;
                italic_end = text.length();
            } else {
                switch (ln.channelState.getValue()) {
                    case 2:
                        text += getResources().getString(R.string.app_control);
                        italic_end = text.length();
                        break;
                    case 4:
                        text += getResources().getString(R.string.app_control);
                        italic_end = text.length();
                        break;
                    case 3:
                        text += getResources().getString(R.string.standalone);
                        italic_end = text.length();
                        break;
                    case 0:
                        text += "XLR DMX";
                        italic_end = text.length();
                        break;
                    case 1:
                        text += "ASTERA WIRELESS DMX";
                        italic_end = text.length();
                        break;
                    case 255:
                        text += getResources().getString(R.string.input_detecting);
                        italic_end = text.length();
                        bold_end = 0;
                        break;
                    // "CRMX: " is the 6-character italic prefix, and the state after it is red.
                    // The checks run in order: not installed, updating (unlocked, online, dirty),
                    // standby, not paired, no signal, no DMX. A locked, online, dirty light that
                    // is not in standby shows the plain signal percentage.
                    case 5:
                        text += "CRMX: ";
                        italic_end = text.length();
                        if (!ln.crmxInstalled) {
                            bold_start = text.length();
                            text += getResources().getString(R.string.crmx_not_installed);
                            bold_end = text.length();
                        } else if (!ln.locked && ln.online && ln.dirty) {
                            bold_start = text.length();
                            text += getResources().getString(R.string.crmx_updating);
                            bold_end = text.length();
                        } else if (ln.selected) {
                            bold_start = text.length();
                            text += getResources().getString(R.string.crmx_standby);
                            bold_end = text.length();
                        } else if (!ln.locked) {
                            bold_start = text.length();
                            text += getResources().getString(R.string.crmx_not_paired);
                            bold_end = text.length();
                        } else if (!ln.online) {
                            bold_start = text.length();
                            text += getResources().getString(R.string.crmx_no_signal);
                            bold_end = text.length();
                        } else if (!ln.dirty) {
                            bold_start = text.length();
                            text += getResources().getString(R.string.crmx_no_dmx);
                            bold_end = text.length();
                        } else {
                            text += getResources().getString(R.string.crmx_signal) + " " + ln.capacity + "%";
                        }
                        break;
                }
            }
        }
        SpannableString sText = new SpannableString(text);
        sText.setSpan(new ForegroundColorSpan(Color.RED), bold_start, bold_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sText.setSpan(new StyleSpan(Typeface.BOLD), bold_start, bold_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, italic_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        secondLineView.setText(sText);
        if (cmd.noPwmControl) {
            if (pwmControlBlock.getVisibility() != View.GONE) {
                pwmControlBlock.setVisibility(View.GONE);
            }
        } else {
            if (pwmControlBlock.getVisibility() != View.VISIBLE) {
                pwmControlBlock.setVisibility(View.VISIBLE);
            }
        }
        if (!ln.moreInfoReceived) {
            pwmFreqButton.setText("---");
        } else {
            if (ln.pwmFps > 1) {
                pwmFreqButton.setText(String.format("%1.2f", ln.pwmFrequency) + "Hz (" + String.format("%1.3f", ln.pwmFps) + " fps)");
            } else {
                pwmFreqButton.setText(String.format("%1.2f", ln.pwmFrequency) + "Hz");
            }
        }
        //---------master pin note------------------------
        boolean visible = masterPinNoteButton.getVisibility() == View.VISIBLE;
        // The note appears while the light reports ownerPinDefault; the change-PIN button is
        // always shown for a single light and always hidden for several.
        boolean enabledAny = ln.ownerPinDefault;
        if (enabledAny != visible) {
            if (enabledAny) {
                masterPinNoteButton.setVisibility(View.VISIBLE);
                masterPinNoteDivider.setVisibility(View.VISIBLE);
            } else {
                masterPinNoteButton.setVisibility(View.GONE);
                masterPinNoteDivider.setVisibility(View.GONE);
            }
        }
        if (masterPinChangeButton.getVisibility() != View.VISIBLE) {
            masterPinChangeButton.setVisibility(View.VISIBLE);
        }
        //---------enabled alarm note------------------------
        visible = alarmNote.getVisibility() == View.VISIBLE;
        enabledAny = ln.enabledFlag;
        if (enabledAny != visible) {
            if (enabledAny) {
                alarmNote.setVisibility(View.VISIBLE);
                alarmNoteDivider.setVisibility(View.VISIBLE);
            } else {
                alarmNote.setVisibility(View.GONE);
                alarmNoteDivider.setVisibility(View.GONE);
            }
        }
        if (alarmButton.isSelected() != ln.visible) {
            alarmButton.setSelected(ln.visible);
            if (ln.visible) {
                alarmButton.setImageResource(R.drawable.icon_alarm_armed);
            } else {
                alarmButton.setImageResource(R.drawable.icon_alarm_disarmed);
            }
        }
        // Each set view decides its own visibility in bind. The sets block is hidden only when all
        // four are not visible.
        for (int i = 0; i < 4; i++) {
            setInfoViews[i].bind(ln.flags, i, ln);
        }
        if (setInfoViews[0].getVisibility() != View.VISIBLE && setInfoViews[1].getVisibility() != View.VISIBLE && setInfoViews[2].getVisibility() != View.VISIBLE && setInfoViews[3].getVisibility() != View.VISIBLE) {
            if (setsBlock.getVisibility() != View.GONE) {
                setsBlock.setVisibility(View.GONE);
            }
        } else {
            if (setsBlock.getVisibility() != View.VISIBLE) {
                setsBlock.setVisibility(View.VISIBLE);
            }
        }
        // Counts a change whenever updatedAt differs from the last update, which flips the bar
        // colour in an open signal dialog.
        if (lastLightId != ln.updatedAt) {
            signalChanges++;
        }
        lastLightId = ln.updatedAt;
        signalDbm = ln.rssi;
        signalLevel = ln.signalLevel;
        updateSignalInfo();
        // Rewrites the battery info text on every single-light update, which with polling is about
        // every 2 to 3 seconds while the block is visible.
        updateInfoText(false, ln);
    }

    /**
     * Replaces lights with every row of the cursor, then updates the page for one light or for
     * several. Zero rows clear the list but leave the views unchanged; a null cursor only clears
     * the stored cursor and keeps the old list.
     */
    private void loadLights(Cursor cursor) {
        this.cursor = cursor;
        if (this.cursor != null) {
            this.cursor.moveToFirst();
            lights.clear();
            while (!this.cursor.isAfterLast()) {
                lights.add(LightsDbHelper.readLight(this.cursor, null));
                this.cursor.moveToNext();
            }
            if (lights.size() == 1) {
                updateSingleLightUi(lights.get(0));
            } else if (lights.size() > 1) {
                updateMultiSelectUi(lights);
            }
        }
    }

    /**
     * Builds the monospaced diagnostics text only while battery info is visible; when clear is
     * true it only empties the text.
     */
    private void updateInfoText(boolean clear, LightNode ln) {
        if (!batteryInfoVisible) {
            return;
        }
        if (clear) {
            batteryInfoText.setText("");
        } else {
            CoreService coreService = MyApplication.instance.getCoreService();

            String cmdLabel = "unknown";
            if (coreService != null) {
                cmdLabel = coreService.getTarget(ln.startAddress, ln.addressRange).label;
            }
            String text = "General Info" + "\n\tFirmware Version\t\t\t\t" + "V" + ln.energy.toString() + "\n\tSerial Number\t\t\t\t\t\t" + ln.startAddress + "-" + ln.lastSeen + " ( " + cmdLabel + " )";
            // A reading of exactly 150 omits the mainboard temperature line.
            if (ln.offset != 150) {
                text += "\n\tMainboard Temp\t\t\t\t\t" + String.format("%1.2f", ln.offset) + " C";
            }
            text += "\n\tLED Temp\t\t\t\t\t\t\t\t\t\t" + String.format("%1.2f", ln.brightness) + " C";
            // Min and max start at 5000 and 0 and shrink or grow over the first ln.slot cell
            // values. With no cells, the difference is not meaningful, but then the cell lines are
            // not added.
            int cellMinVoltage = 5000;
            int cellMaxVoltage = 0;
            for (int i = 0; i < ln.slot; i++) {
                if (ln.channelValues[i] > cellMaxVoltage) {
                    cellMaxVoltage = ln.channelValues[i];
                }
                if (ln.channelValues[i] < cellMinVoltage) {
                    cellMinVoltage = ln.channelValues[i];
                }
            }
            text += "\n\nBattery";
            int cellDelta = cellMaxVoltage - cellMinVoltage;
            if (ln.model != null && !ln.model.isEmpty()) {
                text += "\n\tBattery name\t\t\t\t\t\t\t" + ln.model;
            }
            if (ln.slot > 0) {
                text += "\n\tCell count\t\t\t\t\t\t\t\t" + ln.slot;
            }
            // Capacities are raw values times 32 (a power of 100 gives 3200 mWh), and the
            // temperature is ln.ratio / 128 (3200 gives 25.0).
            text += "\n\tDesign capacity\t\t\t\t" + (int) (ln.power * 32) + " mWh\n\tReal capacity\t\t\t\t\t\t" + (int) (ln.temperature * 32) + " mWh\n\tCurrent charge\t\t\t\t\t" + (int) (ln.humidity * 32) + " mWh ( " + ln.errorCount + " % )\n\tCycles\t\t\t\t\t\t\t\t\t\t\t\t" + ln.phase +
                    "\n\tTemperature\t\t\t\t\t\t\t\t" + String.format("%1.1f", ln.ratio / 128f) + " \ufffdC" + "\n\tTerminal Voltage\t\t\t\t" + (int) ln.frequency + " mV";
            if (ln.pressure != 0) {
                text += "\n\tTerminal Current\t\t\t\t" + (int) ln.pressure + " mA";
            }
            if (ln.slot > 0) {
                text += "\n\tCell delta\t\t\t\t\t\t\t\t" + cellDelta + " mV\n\tCell minimum\t\t\t\t\t\t\t" + cellMinVoltage + " mV\n\tCell maximum\t\t\t\t\t\t\t" + cellMaxVoltage + " mV";
                for (int i = 0; i < ln.slot; i++) {
                    text += "\n\tCell " + String.format("%2d", i + 1) + "\t\t\t\t\t\t\t\t\t\t\t" + ln.channelValues[i] + " mV";
                }
            }
            text += "\n\nCharger" + "\n\tAC connected\t\t\t\t\t\t\t" + (ln.onAc ? "YES" : "NO") +
                    "\n\tPSU voltage\t\t\t\t\t\t\t\t" + (int) ln.gain + " mV" +
                    "\n\tState\t\t\t\t\t\t\t\t\t\t\t\t" + ln.chargeState.toString() +
                    "\n\tLast Error\t\t\t\t\t\t\t\t" + ln.faultCode.toString()
                    + "\n\tBlocked for\t\t\t\t\t\t\t\t" + ln.index + " s"
                    + "\n\nRadio"
                    + "\n\tSignal strength\t\t\t\t" + ln.rssi + " dBm";
            text += "\n\tCrystal deviation\t\t\t" + String.format("%1.2f", ln.limit) + " ppm"
                    + "\n\tInput Select\t\t\t\t\t\t\t" + ln.channelState.getInputSelect();
            String textTail = "\n\tCRMX installed" + "\t\t\t\t\t" + (ln.crmxInstalled ? "YES" : "NO") +
                    (ln.crmxInstalled ? "\n\tCRMX Signal" + "\t\t\t\t\t\t\t\t" + ln.capacity : "");

            text += textTail;

            batteryInfoText.setText(text);
            batteryInfoText.setTypeface(Typeface.MONOSPACE);
        }
    }

    /**
     * Acts only on a change of state. Showing it makes the poll loop add two requests and stretch
     * to 3 s.
     */
    private void setBatteryInfoVisible(boolean visible) {
        if (batteryInfoVisible != visible) {
            batteryInfoVisible = visible;
            int visValue = batteryInfoVisible ? View.VISIBLE : View.GONE;
            batteryInfoBar.setVisibility(visValue);
            batteryInfoBlock.setVisibility(visValue);
            if (!visible) {
                updateInfoText(true, null);
            }
        }
    }

    /**
     * Joins one "uuid = id" clause per selected id with OR, so ids 5 and 9 give "uuid = 5 OR uuid
     * = 9". With no ids it returns null instead of an empty string.
     */
    private String buildSelectionQuery() {
        String query = "";
        boolean firstClause = true;
        for (long id : selectedIds) {
            if (!firstClause) {
                query += " OR ";
            }
            query += "uuid = " + id;
            firstClause = false;
        }
        return query.isEmpty() ? null : query;
    }

    /**
     * Queries the lights provider with the standard projection, the selection from
     * buildSelectionQuery and the current sortOrder. Any other loader id yields null.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case LOADER_ID:
                return new android.support.v4.content.CursorLoader(getActivity(), LightsContentProvider.CONTENT_URI, LightsDbHelper.PROJECTION, buildSelectionQuery(), null, sortOrder.buildOrderBy());
        }
        return null;
    }

    /**
     * A null cursor is ignored here; only onLoaderReset passes null on to loadLights.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_ID && data != null) {
            loadLights(data);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        if (loader.getId() == LOADER_ID) {
            loadLights(null);
        }
    }

    /**
     * String spinner adapter with a parallel value array. Positions map to values by index, and -1
     * serves as both the undefined entry and the not-found result.
     */
    class ValueSpinnerAdapter extends ArrayAdapter<String> {
        private Integer[] values;

        public ValueSpinnerAdapter(Context context, String[] options, Integer[] values) {
            super(context, R.layout.lights_spinner_item_inputselect, options);
            this.values = values;
        }

        /**
         * Returns the first position holding the value, or -1. Integer elements are unboxed for
         * the comparison.
         */
        public int positionOf(int valueToFind) {
            int id = 0;
            for (Integer i : values) {
                if (i == valueToFind) {
                    return id;
                }
                id++;
            }
            return -1;
        }

        /**
         * Indexes outside the array, including the invalid position -1, return -1, which the
         * listeners treat as do not send.
         */
        public int valueAt(int index) {
            if (index >= values.length || index < 0) {
                return -1;
            }
            return values[index];
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            if (cv == null) {
                LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cv = mInflater.inflate(R.layout.lights_spinner_item, null);
            }
            TextView tv = (TextView) cv.findViewById(android.R.id.text1);
            tv.setText(getItem(position));
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            Resources rsrcs = cv.getResources();
            int size = rsrcs.getDimensionPixelSize(R.dimen.program_editor_button_height);
            cv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            return cv;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getDropDownView(int position, View cv, ViewGroup parent) {
            if (cv == null) {
                LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cv = mInflater.inflate(R.layout.lights_spinner_item, null);
                Resources rsrcs = cv.getResources();
                int size = rsrcs.getDimensionPixelSize(R.dimen.node_list_item_height);
                cv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            }
            TextView tv = (TextView) cv.findViewById(android.R.id.text1);
            tv.setText(getItem(position));
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            return cv;
        }
    }

    /**
     * Icon counterpart of ValueSpinnerAdapter: each item is a drawable id, and values map
     * positions to input codes.
     */
    class IconSpinnerAdapter extends ArrayAdapter<Integer> {
        private Integer[] values;

        public IconSpinnerAdapter(Context context, Integer[] iconIds, Integer[] values) {
            super(context, R.layout.lights_spinner_item_inputselect, iconIds);
            this.values = values;
        }

        public int positionOf(int valueToFind) {
            int id = 0;
            for (Integer i : values) {
                if (i == valueToFind) {
                    return id;
                }
                id++;
            }
            return -1;
        }

        public int valueAt(int index) {
            if (index >= values.length) {
                return -1;
            }
            return values[index];
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            if (cv == null) {
                LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cv = mInflater.inflate(R.layout.lights_spinner_item_inputselect, null);
            }
            // The row layout uses android.R.id.text1 for an ImageView, so the cast is to ImageView
            // rather than TextView.
            ImageView iv = (ImageView) cv.findViewById(android.R.id.text1);
            iv.setImageResource(getItem(position));
            return cv;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getDropDownView(int position, View cv, ViewGroup parent) {
            if (cv == null) {
                LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cv = mInflater.inflate(R.layout.lights_spinner_item_inputselect, null);
                Resources rsrcs = cv.getResources();
                int size = rsrcs.getDimensionPixelSize(R.dimen.node_list_item_height);
                // Drop-down icons get square rows, node_list_item_height on each side.
                cv.setLayoutParams(new AbsListView.LayoutParams(size, size));
            }
            ImageView iv = (ImageView) cv.findViewById(android.R.id.text1);
            iv.setImageResource(getItem(position));
            return cv;
        }
    }

    /**
     * Callbacks to the host: back (only with the TalkbackPlusHelper check), identify for the whole
     * selection, prev/next for one light, and check toggles for the first loaded light.
     */
    public interface LightsEditListener {

        void onBack();

        void onIdentify(ArrayList<Long> selectedIds, boolean identifying);

        void onNext(long lightId);

        void onLightChecked(long uuid, boolean checked);

        void onPrevious(long lightId);
    }

}
