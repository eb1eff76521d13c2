/*
 * Lets the user pick a light model and a DMX layout, shows the channel map that results from a
 * chosen start address, and sends the settings to lights as one command. Choosing a model
 * (applyModel) rebuilds the pixels buttons and the input-source and pixel-order lists. Choosing a
 * pixel order (applyPixelOrder) sets channelMode. refreshUi then works out the pixel and strobe
 * counts, rebuilds the channel rows and sets the address step to the row count. A send enqueues
 * one CommandMessage through the core service and stops itself 30 seconds after the last send.
 * Settings are read from shared preferences in onCreate and written back in onPause.
 */
package com.pelnevik.app.library.dmx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.BaseActivity;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.target.LightCommand;

import java.util.LinkedList;
import java.util.Locale;

/**
 * Widgets are looked up once in onCreate. After that, changes to model, pixels, strobes, pixel
 * order and address run through applyModel, applyPixelOrder or refreshUi, which keep the channel
 * table, the step buttons and the enabled state in line with the fields below.
 */
public class DMXSettingsActivity extends BaseActivity {

    /**
     * Layout identifiers. applyPixelOrder sets them from pixel-order indices 0 to 9 (index + 1),
     * and rebuildChannelList switches on them to decide how channel rows are listed.
     */
    private final static int CHANNEL_MODE_1 = 1;
    private final static int CHANNEL_MODE_2 = 2;
    private final static int CHANNEL_MODE_3 = 3;
    private final static int CHANNEL_MODE_4 = 4;
    private final static int CHANNEL_MODE_5 = 5;
    private final static int CHANNEL_MODE_6 = 6;
    private final static int CHANNEL_MODE_7 = 7;
    private final static int CHANNEL_MODE_8 = 8;
    private final static int CHANNEL_MODE_9 = 9;
    private final static int CHANNEL_MODE_10 = 10;

    /**
     * Per-pixel channel name sets, filled from string resources in onCreate. rebuildChannelList
     * repeats one set for each pixel, so the length of a set is the number of addresses one pixel
     * takes.
     */
    private String[] dimmerRgbChannels;
    private String[] dimmerRgbwChannels;
    private String[] dimmerRgbawChannels;
    /**
     * Subsets of the input-source labels. applyModel picks one from the model's hidden, inverted
     * and locked flags. The sets differ in order and content, so getInputSourceIndex maps by label
     * rather than by position.
     */
    private String[] inputSourceBasic;
    private String[] inputSourceLimited;
    private String[] inputSourceAlternate;
    private String[] inputSourceSecondary;
    private String[] inputSourceTertiary;
    /**
     * Fixed lists that are never swapped. The AC failure list is translated by getAcFailureMode
     * before sending.
     */
    private String[] failureOptions;
    private String[] acFailureOptions;
    private String[] dimmerCurveOptions;
    private String[] rgbawChannels;
    private String[] rgbwChannels;
    private String[] cctChannels;
    private String[] reservedNames;
    private String[] rgbChannels;
    private String[] plainRgbChannels;
    /**
     * Fixed layouts for pixel-order indices 2 and 3: 13 and 21 rows. Neither depends on the pixels
     * or strobes choice.
     */
    private String[] dimmerFullChannels;
    private String[] rgbPixelFullChannels;
    /**
     * Pixel-order label sets. applyModel installs one of these four, depending on the model and
     * the pixels choice.
     */
    private String[] pixelOrderShort;
    private String[] pixelOrderMulti;
    private String[] pixelOrderExtended;
    private String[] pixelOrderMultiExtended;
    /**
     * The full input-source list, installed on the spinner before any model is applied.
     */
    private String[] inputSourceAll;
    /**
     * applyModel replaces these pixel-order and input-source adapters each time it runs, so they
     * always match the current model's lists.
     */
    private ArrayAdapter<String> pixelOrderAdapter;
    private ArrayAdapter<String> inputSourceAdapter;
    private ArrayAdapter<String> onFailureAdapter;
    private ArrayAdapter<String> acFailureAdapter;
    private ArrayAdapter<String> dimmerCurveAdapter;
    private Spinner pixelOrderSpinner;
    private Spinner inputSourceSpinner;
    private Spinner onFailureSpinner;
    private Spinner acFailureSpinner;
    private Spinner dimmerCurveSpinner;
    /**
     * Container for the dimmer-curve spinner. applyModel shows it only for inverted models.
     */
    private View dimmerCurveBlock;
    private Spinner lightModelSpinner;
    private LightModelAdapter lightModelAdapter;
    private RadioGroup pixelsGroup;
    private RadioButton pixelsOneButton;
    private RadioButton pixelsReducedButton;
    private RadioButton pixelsAllButton;
    private RadioGroup strobesGroup;
    private RadioButton strobesNoneButton;
    private RadioButton strobesSingleButton;
    private RadioButton strobesMultipleButton;
    private Button offsetPreviousButton;
    private Button offsetNextButton;
    private Button nextAddressButton;
    private Button previousAddressButton;
    private EditText offsetEdit;
    private Button actionButton;
    private TextView descriptionText;
    /**
     * The model most recently applied, set at the end of applyModel. refreshUi and
     * updateStrobeVisibility read its address and channelCount only when the reduced or all pixels
     * button is checked, so it may be null while only the one-pixel button is checked.
     */
    private DmxChannel currentModel;
    private LinearLayout channelsTable;
    /**
     * One of CHANNEL_MODE_1 to CHANNEL_MODE_10, set by applyPixelOrder. It starts at 0, which
     * matches no case in rebuildChannelList. Until a pixel order is applied, the table stays empty
     * and the step clamps to 1.
     */
    private int channelMode;
    /**
     * True while a send is active. refreshUi disables most controls and shows the done text while
     * it is set; clicking the action button again stops the send.
     */
    private boolean sending;
    /**
     * Start address in 1 to 512. The buttons and the editor clamping keep it in range. It numbers
     * the first channel row and is the address that is sent.
     */
    private int offset;
    /**
     * Number of rows in the current channel table, clamped to 1 to 512. The plus and minus address
     * buttons move offset by this amount.
     */
    private int step;
    /**
     * True for pixel-order indices 2 and 3, whose fixed layouts ignore the pixels and strobes
     * choices. refreshUi then fades both radio groups to 0.3 alpha.
     */
    private boolean dimmed;
    /**
     * The model last passed to applyModel. It is assigned as the first step there, so a listener
     * fired during that call can re-apply the same model.
     */
    private DmxChannel savedModel;
    /**
     * Shared by the pixels and strobes groups and told apart by group id. RadioGroup.check also
     * fires it when the checked button changes, so programmatic checks in onCreate and applyModel
     * run this code too, not only taps.
     */
    private final RadioGroup.OnCheckedChangeListener pixelStrobeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int pixelsChecked = group.getCheckedRadioButtonId();
            if (group.getId() == R.id.dmx_settings_pixels) {
                // Hides or shows the multiple-strobes button for the new pixels choice, and may
                // move a multiple choice to single.
                updateStrobeVisibility(pixelsChecked);
                // The pixel-order list depends on the pixels choice, so it is built again for it.
                if (savedModel != null) {
                    applyModel(savedModel, true);
                }
            } else if (group.getId() == R.id.dmx_settings_strobes) {
                // strobe changes only need the refresh below
            }
            // Both branches end here, recomputing the pixel and strobe counts, the channel rows
            // and the step.
            refreshUi();
        }
    };
    /**
     * Pixel and strobe counts that refreshUi works out from the radio groups and
     * rebuildChannelList lays out. This field is separate from a model's own channelCount field.
     */
    private int channelCount;
    private int strobeCount;
    /**
     * Rows added so far in the current rebuild. addChannelItem numbers each row as offset +
     * channelIndex. After a rebuild it equals the row count, which becomes step.
     */
    private int channelIndex;
    /**
     * Posted by startDmxSending to run 30 seconds after the last send. The sending check stops it
     * from turning sending back on if the user has already stopped.
     */
    private final Runnable stopRunnable = new Runnable() {

        @Override
        public void run() {
            if (sending) {
                toggleSending();
            }
        }
    };
    /**
     * Handles the action button and the four address buttons. refreshUi disables the plus-one and
     * minus-one buttons while sending, but the step buttons stay enabled and resend at the new
     * address at once.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.dmx_settings_action_button) {
                toggleSending();
            } else if (viewId == R.id.dmx_settings_offset_next) {
                // Stops at 512, the highest address. At 512 the click does nothing, not even a
                // refresh.
                if (offset < 512) {
                    offset = offset + 1;
                    refreshUi();
                }
            } else if (viewId == R.id.dmx_settings_offset_previous) {
                // Stops at 1. Unlike the next branch, refreshUi runs even when offset is already
                // 1.
                if (offset > 1) {
                    offset = offset - 1;
                }
                refreshUi();
            } else if (viewId == R.id.dmx_settings_offset_get_next_address) {
                // Moves by the current table size so the next fixture can start right after this
                // one, but only if the new start stays within 512. With step 7, offset 505 moves
                // to 512, while offset 506 stays where it is.
                if (offset + step <= 512) {
                    offset = offset + step;
                    refreshUi();
                    if (sending) {
                        startDmxSending();
                    }
                }
            } else if (viewId == R.id.dmx_settings_offset_get_previous_address) {
                // The strict comparison keeps the result at 1 or more. With step 7, offset 8 moves
                // to 1, while offset 7 stays.
                if (offset > step) {
                    offset = offset - step;
                    refreshUi();
                    if (sending) {
                        startDmxSending();
                    }
                }
            }
        }
    };
    /**
     * Attached only to the pixel-order spinner. A new pixel-order choice sets channelMode and
     * dimmed, then refreshes.
     */
    private final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> spinner, View v, int position, long id) {
            if (spinner.getId() == R.id.dmx_settings_pixel_order_spinner) {
                applyPixelOrder();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> spinner) {
        }
    };

    /**
     * Builds the label arrays and wires each widget, then shows a default screen. It then restores
     * the saved settings in dependency order: model, pixels, model again, pixel order, strobes,
     * address, and finally the other spinners.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Resources resources = getResources();
        dimmerRgbChannels = new String[]{
                resources.getString(R.string.dmx_channel_name_dimmer),
                resources.getString(R.string.dmx_channel_name_red),
                resources.getString(R.string.dmx_channel_name_green),
                resources.getString(R.string.dmx_channel_name_blue)
        };
        dimmerRgbwChannels = new String[]{
                resources.getString(R.string.dmx_channel_name_dimmer),
                resources.getString(R.string.dmx_channel_name_red),
                resources.getString(R.string.dmx_channel_name_green),
                resources.getString(R.string.dmx_channel_name_blue),
                resources.getString(R.string.dmx_channel_name_white)
        };

        dimmerRgbawChannels = new String[]{
                resources.getString(R.string.dmx_channel_name_dimmer),
                resources.getString(R.string.dmx_channel_name_red),
                resources.getString(R.string.dmx_channel_name_green),
                resources.getString(R.string.dmx_channel_name_blue),
                resources.getString(R.string.dmx_channel_name_amber),
                resources.getString(R.string.dmx_channel_name_white)
        };

        rgbawChannels = new String[]{
                resources.getString(R.string.dmx_channel_name_red),
                resources.getString(R.string.dmx_channel_name_green),
                resources.getString(R.string.dmx_channel_name_blue),
                resources.getString(R.string.dmx_channel_name_amber),
                resources.getString(R.string.dmx_channel_name_white)
        };

        rgbwChannels = new String[]{
                resources.getString(R.string.dmx_channel_name_red),
                resources.getString(R.string.dmx_channel_name_green),
                resources.getString(R.string.dmx_channel_name_blue),
                resources.getString(R.string.dmx_channel_name_white)
        };

        cctChannels = new String[]{
                resources.getString(R.string.dmx_channel_name_red),
                resources.getString(R.string.dmx_channel_name_green),
                resources.getString(R.string.dmx_channel_name_blue),
                resources.getString(R.string.dmx_channel_name_cct),
                resources.getString(R.string.dmx_channel_name_brightness),
                resources.getString(R.string.dmx_channel_name_index_color)
        };

        rgbChannels = new String[]{
                resources.getString(R.string.dmx_channel_name_red),
                resources.getString(R.string.dmx_channel_name_green),
                resources.getString(R.string.dmx_channel_name_blue)
        };

        plainRgbChannels = new String[]{
                resources.getString(R.string.dmx_channel_name_red),
                resources.getString(R.string.dmx_channel_name_green),
                resources.getString(R.string.dmx_channel_name_blue)
        };

        // Fixed 13-row layout for pixel-order index 2: nine control rows, then four indexed color
        // rows numbered 1 to 4.
        dimmerFullChannels = new String[]{
                resources.getString(R.string.dmx_channel_name_brightness),
                resources.getString(R.string.dmx_channel_name_strobe),
                resources.getString(R.string.dmx_channel_name_program),
                resources.getString(R.string.dmx_channel_name_speed),
                resources.getString(R.string.dmx_channel_name_fade),
                resources.getString(R.string.dmx_channel_name_direction),
                resources.getString(R.string.dmx_channel_name_size),
                resources.getString(R.string.dmx_channel_name_offset),
                resources.getString(R.string.dmx_channel_name_restart_program),
                resources.getString(R.string.dmx_channel_name_index_color) + " 1",
                resources.getString(R.string.dmx_channel_name_index_color) + " 2",
                resources.getString(R.string.dmx_channel_name_index_color) + " 3",
                resources.getString(R.string.dmx_channel_name_index_color) + " 4"
        };

        // Fixed 21-row layout for pixel-order index 3: the same nine control rows, then red, green
        // and blue for four numbered pixels.
        rgbPixelFullChannels = new String[]{
                resources.getString(R.string.dmx_channel_name_brightness),
                resources.getString(R.string.dmx_channel_name_strobe),
                resources.getString(R.string.dmx_channel_name_program),
                resources.getString(R.string.dmx_channel_name_speed),
                resources.getString(R.string.dmx_channel_name_fade),
                resources.getString(R.string.dmx_channel_name_direction),
                resources.getString(R.string.dmx_channel_name_size),
                resources.getString(R.string.dmx_channel_name_offset),
                resources.getString(R.string.dmx_channel_name_restart_program),
                resources.getString(R.string.dmx_channel_name_red) + " 1",
                resources.getString(R.string.dmx_channel_name_green) + " 1",
                resources.getString(R.string.dmx_channel_name_blue) + " 1",
                resources.getString(R.string.dmx_channel_name_red) + " 2",
                resources.getString(R.string.dmx_channel_name_green) + " 2",
                resources.getString(R.string.dmx_channel_name_blue) + " 2",
                resources.getString(R.string.dmx_channel_name_red) + " 3",
                resources.getString(R.string.dmx_channel_name_green) + " 3",
                resources.getString(R.string.dmx_channel_name_blue) + " 3",
                resources.getString(R.string.dmx_channel_name_red) + " 4",
                resources.getString(R.string.dmx_channel_name_green) + " 4",
                resources.getString(R.string.dmx_channel_name_blue) + " 4"
        };

        // Start state: not sending and address 1. step gets its real value from the first
        // refreshUi.
        sending = false;
        offset = 1;
        step = 0;
        dimmed = false;
        savedModel = null;

        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContent(R.layout.activity_dmx);
        lightModelAdapter = new LightModelAdapter();
        lightModelSpinner = (Spinner) findViewById(R.id.light_model_spinner);
        lightModelSpinner.setAdapter(lightModelAdapter);
        // Each model choice re-applies the model with setDefault true. The input-source and
        // pixel-order lists are rebuilt, and the previous choices are kept wherever their labels
        // still exist.
        lightModelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> spinner, View v, int position, long id) {
                if (spinner.getId() == R.id.light_model_spinner) {
                    applyModel(lightModelAdapter.getModel(position), true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> spinner) {
            }
        });

        pixelOrderShort = new String[]{
                resources.getString(R.string.dmx_settings_pixel_order_option1),
                resources.getString(R.string.dmx_settings_pixel_order_option3),
                resources.getString(R.string.dmx_settings_pixel_order_option4)
        };

        pixelOrderMulti = new String[]{
                resources.getString(R.string.dmx_settings_pixel_order_option1_multi),
                resources.getString(R.string.dmx_settings_pixel_order_option2),
                resources.getString(R.string.dmx_settings_pixel_order_option3),
                resources.getString(R.string.dmx_settings_pixel_order_option4)
        };

        // A label's position here differs from the index that is sent, and getPixelOrderIndex
        // converts label to index. For example, option5 sits at position 2 here but maps to 4.
        pixelOrderExtended = new String[]{
                resources.getString(R.string.dmx_settings_pixel_order_option1),
                resources.getString(R.string.dmx_settings_pixel_order_option7),
                resources.getString(R.string.dmx_settings_pixel_order_option5),
                resources.getString(R.string.dmx_settings_pixel_order_option8),
                resources.getString(R.string.dmx_settings_pixel_order_option9),
                resources.getString(R.string.dmx_settings_pixel_order_option10),
                resources.getString(R.string.dmx_settings_pixel_order_option6),
                resources.getString(R.string.dmx_settings_pixel_order_option3),
                resources.getString(R.string.dmx_settings_pixel_order_option4)
        };

        pixelOrderMultiExtended = new String[]{
                resources.getString(R.string.dmx_settings_pixel_order_option1_multi),
                resources.getString(R.string.dmx_settings_pixel_order_option2),
                resources.getString(R.string.dmx_settings_pixel_order_option7_multi),
                resources.getString(R.string.dmx_settings_pixel_order_option5_multi),
                resources.getString(R.string.dmx_settings_pixel_order_option8_multi),
                resources.getString(R.string.dmx_settings_pixel_order_option9_multi),
                resources.getString(R.string.dmx_settings_pixel_order_option10_multi),
                resources.getString(R.string.dmx_settings_pixel_order_option6),
                resources.getString(R.string.dmx_settings_pixel_order_option3),
                resources.getString(R.string.dmx_settings_pixel_order_option4)
        };

        inputSourceAll = new String[]{
                resources.getString(R.string.dmx_settings_input_source_option1),
                resources.getString(R.string.dmx_settings_input_source_option2),
                resources.getString(R.string.dmx_settings_input_source_option3),
                resources.getString(R.string.dmx_settings_input_source_option4),
                resources.getString(R.string.dmx_settings_input_source_option5),
                resources.getString(R.string.dmx_settings_input_source_option6),
                resources.getString(R.string.dmx_settings_input_source_option7)
        };

        inputSourceBasic = new String[]{
                resources.getString(R.string.dmx_settings_input_source_option1),
                resources.getString(R.string.dmx_settings_input_source_option2),
                resources.getString(R.string.dmx_settings_input_source_option3),
                resources.getString(R.string.dmx_settings_input_source_option4),
                resources.getString(R.string.dmx_settings_input_source_option5)
        };

        inputSourceLimited = new String[]{
                resources.getString(R.string.dmx_settings_input_source_option1),
                resources.getString(R.string.dmx_settings_input_source_option3),
                resources.getString(R.string.dmx_settings_input_source_option4),
                resources.getString(R.string.dmx_settings_input_source_option5)
        };

        // Order differs from the full list. Position 1 here is option7, which getInputSourceIndex
        // sends as 5.
        inputSourceAlternate = new String[]{
                resources.getString(R.string.dmx_settings_input_source_option1),
                resources.getString(R.string.dmx_settings_input_source_option7),
                resources.getString(R.string.dmx_settings_input_source_option3),
                resources.getString(R.string.dmx_settings_input_source_option4),
                resources.getString(R.string.dmx_settings_input_source_option5)
        };

        inputSourceSecondary = new String[]{
                resources.getString(R.string.dmx_settings_input_source_option1),
                resources.getString(R.string.dmx_settings_input_source_option2),
                resources.getString(R.string.dmx_settings_input_source_option7),
                resources.getString(R.string.dmx_settings_input_source_option3),
                resources.getString(R.string.dmx_settings_input_source_option4),
                resources.getString(R.string.dmx_settings_input_source_option5)
        };

        inputSourceTertiary = new String[]{
                resources.getString(R.string.dmx_settings_input_source_option1),
                resources.getString(R.string.dmx_settings_input_source_option3),
                resources.getString(R.string.dmx_settings_input_source_option4),
                resources.getString(R.string.dmx_settings_input_source_option5),
                resources.getString(R.string.dmx_settings_input_source_option6)
        };

        failureOptions = new String[]{
                resources.getString(R.string.dmx_settings_on_failure_option1),
                resources.getString(R.string.dmx_settings_on_failure_option2),
                resources.getString(R.string.dmx_settings_on_failure_option3),
                resources.getString(R.string.dmx_settings_on_failure_option4)
        };

        // Position 0 is an ignore label, followed by two labels shared with failureOptions.
        // getAcFailureMode sends positions 0, 1 and 2 as 1, 0 and 2.
        acFailureOptions = new String[]{
                resources.getString(R.string.dmx_settings_on_ac_failure_option_ignore),
                resources.getString(R.string.dmx_settings_on_failure_option2),
                resources.getString(R.string.dmx_settings_on_failure_option3)
        };

        // The order matches the values getDimmerCurveIndex sends, 0 to 4. The stored default of 1
        // selects the standard curve.
        dimmerCurveOptions = new String[]{
                resources.getString(R.string.dmx_settings_dimmer_curve_fast),
                resources.getString(R.string.dmx_settings_dimmer_curve_standard),
                resources.getString(R.string.dmx_settings_dimmer_curve_halogen),
                resources.getString(R.string.dmx_settings_dimmer_curve_theater),
                resources.getString(R.string.dmx_settings_dimmer_curve_tv)
        };

        channelsTable = (LinearLayout) findViewById(R.id.dmx_settings_channels_table);

        // The pixel-order spinner starts with the short list; applyModel swaps it once a model is
        // applied.
        pixelOrderAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, pixelOrderShort);
        pixelOrderSpinner = (Spinner) findViewById(R.id.dmx_settings_pixel_order_spinner);
        pixelOrderSpinner.setAdapter(pixelOrderAdapter);
        pixelOrderSpinner.setOnItemSelectedListener(spinnerListener);

        inputSourceAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, inputSourceAll);
        inputSourceSpinner = (Spinner) findViewById(R.id.dmx_settings_input_source_spinner);
        inputSourceSpinner.setAdapter(inputSourceAdapter);
        // Done here, before any model is applied, so the spinner starts on option1's label.
        // applyModel later reads this selection by label to carry it over to the new list.
        selectDefaultInputSource();

        onFailureAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, failureOptions);
        onFailureSpinner = (Spinner) findViewById(R.id.dmx_settings_on_failure_spinner);
        onFailureSpinner.setAdapter(onFailureAdapter);

        dimmerCurveAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, dimmerCurveOptions);
        dimmerCurveSpinner = (Spinner) findViewById(R.id.dmx_settings_dimmer_curve_spinner);
        dimmerCurveSpinner.setAdapter(dimmerCurveAdapter);
        dimmerCurveBlock = (View) findViewById(R.id.dimmer_curve_block);

        acFailureAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, acFailureOptions);
        acFailureSpinner = (Spinner) findViewById(R.id.dmx_settings_on_ac_failure_spinner);
        acFailureSpinner.setAdapter(acFailureAdapter);

        pixelsGroup = (RadioGroup) findViewById(R.id.dmx_settings_pixels);
        pixelsOneButton = (RadioButton) pixelsGroup.findViewById(R.id.dmx_settings_pixels_one);
        pixelsReducedButton = (RadioButton) pixelsGroup.findViewById(R.id.dmx_settings_pixels_reduced);
        pixelsAllButton = (RadioButton) pixelsGroup.findViewById(R.id.dmx_settings_pixels_all);
        // The same listener serves both groups and branches on the group id.
        pixelsGroup.setOnCheckedChangeListener(pixelStrobeListener);
        // The reduced and all buttons start hidden. applyModel shows them when the model's
        // channelCount or address is above 1.
        pixelsReducedButton.setVisibility(View.GONE);
        pixelsAllButton.setVisibility(View.GONE);

        strobesGroup = (RadioGroup) findViewById(R.id.dmx_settings_strobes);
        strobesNoneButton = (RadioButton) strobesGroup.findViewById(R.id.dmx_settings_strobes_none);
        strobesSingleButton = (RadioButton) strobesGroup.findViewById(R.id.dmx_settings_strobes_single);
        strobesMultipleButton = (RadioButton) strobesGroup.findViewById(R.id.dmx_settings_strobes_multiple);
        strobesGroup.setOnCheckedChangeListener(pixelStrobeListener);

        // The one-pixel label is fixed. The other two buttons take the model's numbers in
        // applyModel.
        pixelsOneButton.setText("1");

        offsetPreviousButton = (Button) findViewById(R.id.dmx_settings_offset_previous);
        offsetPreviousButton.setOnClickListener(clickListener);

        previousAddressButton = (Button) findViewById(R.id.dmx_settings_offset_get_previous_address);
        previousAddressButton.setOnClickListener(clickListener);

        offsetNextButton = (Button) findViewById(R.id.dmx_settings_offset_next);
        offsetNextButton.setOnClickListener(clickListener);

        nextAddressButton = (Button) findViewById(R.id.dmx_settings_offset_get_next_address);
        nextAddressButton.setOnClickListener(clickListener);

        offsetEdit = (EditText) findViewById(R.id.dmx_settings_offset_edit);
        // Only the keyboard's Done action commits typed text. Otherwise offset keeps its old
        // value, and the next refreshUi rewrites the field from offset. Empty text becomes 1, and
        // values outside 1 to 512 are clamped: 600 becomes 512, and 0 becomes 1.
        offsetEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!offsetEdit.getText().toString().isEmpty()) {
                        offset = Integer.parseInt(offsetEdit.getText().toString());
                    } else {
                        offset = 1;
                        offsetEdit.setText(String.valueOf(offset));
                    }
                    if (offset > 512) {
                        offset = 512;
                        offsetEdit.setText(String.valueOf(offset));
                    }
                    if (offset < 1) {
                        offset = 1;
                        offsetEdit.setText(String.valueOf(offset));
                    }
                    hideKeyboardAndRefresh(v);
                }
                // Returning false leaves the action unconsumed, so the system's default Done
                // handling still runs.
                return false;
            }
        });

        actionButton = (Button) findViewById(R.id.dmx_settings_action_button);
        actionButton.setOnClickListener(clickListener);

        descriptionText = (TextView) findViewById(R.id.dmx_settings_description);

        // Default screen before restoring: first model, one pixel, no strobes. channelMode is
        // still 0 at this point, so the refresh leaves the table empty and the step at 1.
        lightModelSpinner.setSelection(0);
        pixelsGroup.check(R.id.dmx_settings_pixels_one);
        strobesGroup.check(R.id.dmx_settings_strobes_none);
        refreshUi();

        // These keys are shared with onPause. A missing key falls back to 0, except the dimmer
        // curve, which falls back to position 1.
        SharedPreferences prefs = getSharedPreferences("astera_shared_pref", Context.MODE_MULTI_PROCESS);
        int modelIndex = prefs.getInt("dmx_light_model", 0);
        int pixelOrderIndex = prefs.getInt("dmx_table", 0);
        int strobeMode = prefs.getInt("dmx_strobe", 0);
        int dmxAddress = prefs.getInt("dmx_address", 0);
        int inputSourceIndex = prefs.getInt("dmx_inputselect", 0);
        int onFailureIndex = prefs.getInt("dmx_failure", 0);
        int pixelsMode = prefs.getInt("dmx_pixels", 0);
        int acFailureIndex = prefs.getInt("ac_failure", 0);
        int dimmerCurveIndex = prefs.getInt("dmx_dimmer_curve", 1);
        // The stored model index is used only if this build's model list is long enough to hold
        // it.
        if (modelIndex < lightModelSpinner.getAdapter().getCount()) {
            lightModelSpinner.setSelection(modelIndex);
            applyModel(lightModelAdapter.getModel(modelIndex), true);
        }

        refreshUi();
        // Pixels are restored after the model because the model decides which pixel buttons are
        // visible. A stored choice whose button is hidden is skipped, leaving the one-pixel
        // default.
        switch (pixelsMode) {
            case 0:
                if (pixelsOneButton.getVisibility() == View.VISIBLE) {
                    pixelsGroup.check(R.id.dmx_settings_pixels_one);
                    // Called directly because checking a button that is already checked does not
                    // fire the group listener, and the one-pixel button is already checked from
                    // the default screen.
                    updateStrobeVisibility(R.id.dmx_settings_pixels_one);
                }
                break;
            case 1:
                if (pixelsReducedButton.getVisibility() == View.VISIBLE) {
                    pixelsGroup.check(R.id.dmx_settings_pixels_reduced);
                    updateStrobeVisibility(R.id.dmx_settings_pixels_reduced);
                }
                break;
            case 2:
                if (pixelsAllButton.getVisibility() == View.VISIBLE) {
                    pixelsGroup.check(R.id.dmx_settings_pixels_all);
                    updateStrobeVisibility(R.id.dmx_settings_pixels_all);
                }
                break;
        }

        // Re-applied now that the pixels choice is final. Whether the single or multi pixel-order
        // list is used depends on whether the one-pixel button is checked.
        applyModel(lightModelAdapter.getModel(modelIndex), true);

        // The stored value is a spinner position in the list built for this model and pixels
        // choice, matching what onPause saved.
        if (pixelOrderIndex < pixelOrderSpinner.getAdapter().getCount()) {
            pixelOrderSpinner.setSelection(pixelOrderIndex);
        }
        // Called directly so channelMode is set before the strobes are restored, since the
        // single-strobe button's visibility depends on it.
        applyPixelOrder();

        // Strobes are restored last among the radio choices because their visibility depends on
        // pixels and mode. The multiple button is hidden for one pixel, and the single button is
        // hidden in mode 1 with more than one pixel.
        switch (strobeMode) {
            case 0:
                if (strobesNoneButton.getVisibility() == View.VISIBLE) {
                    strobesGroup.check(R.id.dmx_settings_strobes_none);
                }
                break;
            case 1:
                if (strobesSingleButton.getVisibility() == View.VISIBLE) {
                    strobesGroup.check(R.id.dmx_settings_strobes_single);
                }
                break;
            case 2:
                if (strobesMultipleButton.getVisibility() == View.VISIBLE) {
                    strobesGroup.check(R.id.dmx_settings_strobes_multiple);
                }
                break;
        }

        // Rebuilds the lists once more for the final radio choices, reselecting the current
        // labels.
        if (savedModel != null) {
            applyModel(savedModel, true);
        }

        // A stored address of 0, the value for a missing key, fails this check and leaves offset
        // at 1.
        if (dmxAddress >= 1 && dmxAddress <= 512) {
            offsetEdit.setText(dmxAddress + "");
            offset = Integer.parseInt(offsetEdit.getText().toString());
        }
        // These spinners restore by position. The input-source position refers to whichever subset
        // list applyModel installed.
        if (inputSourceIndex < inputSourceSpinner.getAdapter().getCount()) {
            inputSourceSpinner.setSelection(inputSourceIndex);
        }
        if (onFailureIndex < onFailureSpinner.getAdapter().getCount()) {
            onFailureSpinner.setSelection(onFailureIndex);
        }
        if (acFailureIndex < acFailureSpinner.getAdapter().getCount()) {
            acFailureSpinner.setSelection(acFailureIndex);
        }
        if (dimmerCurveIndex < dimmerCurveSpinner.getAdapter().getCount()) {
            dimmerCurveSpinner.setSelection(dimmerCurveIndex);
        }
        // Final refresh so the table, the step and the labels reflect all restored values.
        refreshUi();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        abHelper.updateTargetGroupsVisibility(true);
        return true;
    }

    /**
     * Selects the entry labelled option1 in the current input-source list. It returns without
     * effect if the adapter or spinner has not been created yet, and leaves the selection
     * unchanged if no entry matches.
     */
    private void selectDefaultInputSource() {
        if (inputSourceAdapter == null) {
            return;
        }
        if (inputSourceSpinner == null) {
            return;
        }
        for (int i = 0; i < inputSourceAdapter.getCount(); i++) {
            if (inputSourceAdapter.getItem(i).equals(getResources().getString(R.string.dmx_settings_input_source_option1))) {
                inputSourceSpinner.setSelection(i);
                return;
            }
        }
        for (int i = 0; i < inputSourceAdapter.getCount(); i++) {
            if (inputSourceAdapter.getItem(i).equals(getResources().getString(R.string.dmx_settings_input_source_option1))) {
                inputSourceSpinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Takes the id of the checked pixels button. One pixel, or reduced when the model's
     * channelCount is 1, hides the multiple-strobes button and moves a multiple choice to single.
     * All with address above 1, or reduced with channelCount above 1, shows it. Any other case,
     * such as all with address 1, leaves visibility unchanged. currentModel must be set when
     * reduced or all is passed.
     */
    private void updateStrobeVisibility(int checked) {
        if (checked == R.id.dmx_settings_pixels_one
                || (checked == R.id.dmx_settings_pixels_reduced && currentModel.channelCount == 1)) {
            if (strobesGroup.getCheckedRadioButtonId() == R.id.dmx_settings_strobes_multiple) {
                strobesGroup.check(R.id.dmx_settings_strobes_single);
            }
            strobesMultipleButton.setVisibility(View.GONE);
        } else if ((checked == R.id.dmx_settings_pixels_all && currentModel.address > 1)
                || (checked == R.id.dmx_settings_pixels_reduced && currentModel.channelCount > 1)) {
            strobesMultipleButton.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("SetTextI18n")
    private void refreshUi() {
        boolean notSending = !sending;
        int pixelsChecked = pixelsGroup.getCheckedRadioButtonId();
        int numPixels = 0;
        int numStrobes = 0;

        // With no button checked, numPixels stays 0, giving an empty table for the pixel-based
        // modes and a step of 1.
        if (pixelsChecked == R.id.dmx_settings_pixels_one) {
            numPixels = 1;
        } else if (pixelsChecked == R.id.dmx_settings_pixels_reduced) {
            numPixels = currentModel.channelCount;
        } else if (pixelsChecked == R.id.dmx_settings_pixels_all) {
            numPixels = currentModel.address;
        }

        // In mode 1 with more than one pixel, only none or multiple strobes are offered. The
        // single button is hidden and a single choice becomes multiple.
        if (channelMode == CHANNEL_MODE_1 && numPixels > 1) {
            strobesSingleButton.setVisibility(View.GONE);
            if (strobesGroup.getCheckedRadioButtonId() == R.id.dmx_settings_strobes_single) {
                strobesGroup.check(R.id.dmx_settings_strobes_multiple);
            }
        } else {
            strobesSingleButton.setVisibility(View.VISIBLE);
        }

        // Shows the send text while idle and the done text while sending, so the same button
        // starts and stops.
        actionButton.setText(getResources().getString(notSending ? R.string.send : R.string.done));
        descriptionText.setText(getResources().getString(notSending ? R.string.dmx_settings_send_description : R.string.dmx_settings_done_description));
        offsetPreviousButton.setEnabled(notSending);
        offsetNextButton.setEnabled(notSending);

        int strobesChecked = strobesGroup.getCheckedRadioButtonId();
        if (strobesChecked == R.id.dmx_settings_strobes_none) {
            numStrobes = 0;
        } else if (strobesChecked == R.id.dmx_settings_strobes_single) {
            numStrobes = 1;
        } else if (strobesChecked == R.id.dmx_settings_strobes_multiple) {
            numStrobes = numPixels;
        }

        // Copied to fields because rebuildChannelList reads these instead of taking parameters.
        channelCount = numPixels;
        strobeCount = numStrobes;
        rebuildChannelList();
        // The row count of the new table. It is clamped to 1 to 512 so the step buttons move at
        // least one address and at most 512.
        step = channelIndex;
        if (step > 512) {
            step = 512;
        }
        if (step < 1) {
            step = 1;
        }
        nextAddressButton.setText("+" + String.valueOf(step));
        previousAddressButton.setText("-" + String.valueOf(step));
        // Rewrites the field from offset, which discards any typed text that was not committed
        // with Done.
        offsetEdit.setText(String.valueOf(offset));

        // While sending, every settings control is disabled except the step buttons, the address
        // field and the action button. The groups are disabled recursively so their radio buttons
        // are disabled too.
        pixelOrderSpinner.setEnabled(notSending);
        inputSourceSpinner.setEnabled(notSending);
        onFailureSpinner.setEnabled(notSending);
        acFailureSpinner.setEnabled(notSending);
        lightModelSpinner.setEnabled(notSending);
        dimmerCurveSpinner.setEnabled(notSending);
        setViewsEnabled(pixelsGroup, notSending);
        setViewsEnabled(strobesGroup, notSending);
        pixelsGroup.setAlpha(dimmed ? 0.3F : 1.0F);
        strobesGroup.setAlpha(dimmed ? 0.3F : 1.0F);
    }

    /**
     * Clears the table and adds one row per DMX slot for the current channelMode, channelCount and
     * strobeCount. channelIndex ends equal to the number of rows added.
     */
    private void rebuildChannelList() {
        channelsTable.removeAllViews();
        channelIndex = 0;

        switch (channelMode) {
            // Interleaved layout. Each pixel gets the plain RGB names, then a strobe row if that
            // pixel has one; otherwise a blank row separates it from the next pixel. Two pixels
            // with no strobes give R1 G1 B1, blank, R2 G2 B2 = 7 rows; with two strobes, 8 rows.
            case CHANNEL_MODE_1:
                for (int p = 0; p < channelCount; p++) {
                    String suffix = "";
                    // A number is appended only when there are several pixels, so a single pixel
                    // shows plain names.
                    if (channelCount > 1) {
                        suffix = " " + String.valueOf(p + 1);
                    }
                    for (int c = 0; c < plainRgbChannels.length; c++) {
                        addChannelItem(plainRgbChannels[c] + suffix);
                    }
                    if (strobeCount > p) {
                        addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe) + suffix);
                    } else if (p + 1 != channelCount) {
                        addChannelItem("");
                    }
                }
                break;

            // Grouped layout: every pixel's RGB rows first, then all strobe rows at the end. Four
            // pixels with four strobes give 12 + 4 = 16 rows; one pixel with one strobe gives 4.
            case CHANNEL_MODE_2:
                for (int p = 0; p < channelCount; p++) {
                    for (int c = 0; c < rgbChannels.length; c++) {
                        if (channelCount > 1) {
                            addChannelItem(rgbChannels[c] + " " + String.valueOf(p + 1));
                        } else {
                            addChannelItem(rgbChannels[c]);
                        }
                    }
                }
                for (int s = 0; s < strobeCount; s++) {
                    if (strobeCount > 1) {
                        addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe) + " " + String.valueOf(s + 1));
                    } else {
                        addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe));
                    }
                }
                break;

            // Fixed layouts that ignore channelCount and strobeCount. applyPixelOrder sets dimmed
            // for these two modes to match.
            case CHANNEL_MODE_3:
                for (int c = 0; c < dimmerFullChannels.length; c++) {
                    addChannelItem(dimmerFullChannels[c]);
                }
                break;

            case CHANNEL_MODE_4:
                for (int c = 0; c < rgbPixelFullChannels.length; c++) {
                    addChannelItem(rgbPixelFullChannels[c]);
                }
                break;

            // Per-pixel layout shared by modes 5 to 10. Each pixel gets its set, followed by its
            // own numbered strobe when strobeCount is above 1; a single strobe is added once after
            // all pixels. Four RGBAW pixels with four strobes give 4 × 6 = 24 rows; with one
            // strobe, 4 × 5 + 1 = 21.
            case CHANNEL_MODE_5:
                for (int p = 0; p < channelCount; p++) {
                    for (int c = 0; c < rgbawChannels.length; c++) {
                        if (channelCount > 1) {
                            addChannelItem(rgbawChannels[c] + " " + String.valueOf(p + 1));
                        } else {
                            addChannelItem(rgbawChannels[c]);
                        }
                    }
                    if (strobeCount > 1) {
                        addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe) + " " + String.valueOf(p + 1));
                    }
                }
                if (strobeCount == 1) {
                    addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe));
                }
                break;

            // Same pattern with the six-name CCT set, giving 6 rows per pixel, or 7 with per-pixel
            // strobes.
            case CHANNEL_MODE_6:
                for (int p = 0; p < channelCount; p++) {
                    for (int c = 0; c < cctChannels.length; c++) {
                        if (channelCount > 1) {
                            addChannelItem(cctChannels[c] + " " + String.valueOf(p + 1));
                        } else {
                            addChannelItem(cctChannels[c]);
                        }
                    }
                    if (strobeCount > 1) {
                        addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe) + " " + String.valueOf(p + 1));
                    }
                }
                if (strobeCount == 1) {
                    addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe));
                }
                break;

            // Same pattern with four RGBW names per pixel.
            case CHANNEL_MODE_7:
                for (int p = 0; p < channelCount; p++) {
                    for (int c = 0; c < rgbwChannels.length; c++) {
                        if (channelCount > 1) {
                            addChannelItem(rgbwChannels[c] + " " + String.valueOf(p + 1));
                        } else {
                            addChannelItem(rgbwChannels[c]);
                        }
                    }
                    if (strobeCount > 1) {
                        addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe) + " " + String.valueOf(p + 1));
                    }
                }
                if (strobeCount == 1) {
                    addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe));
                }
                break;

            // Same pattern with dimmer plus RGB, 4 rows per pixel.
            case CHANNEL_MODE_8:
                for (int p = 0; p < channelCount; p++) {
                    for (int c = 0; c < dimmerRgbChannels.length; c++) {
                        if (channelCount > 1) {
                            addChannelItem(dimmerRgbChannels[c] + " " + String.valueOf(p + 1));
                        } else {
                            addChannelItem(dimmerRgbChannels[c]);
                        }
                    }
                    if (strobeCount > 1) {
                        addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe) + " " + String.valueOf(p + 1));
                    }
                }
                if (strobeCount == 1) {
                    addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe));
                }
                break;

            // Same pattern with dimmer plus RGBW, 5 rows per pixel.
            case CHANNEL_MODE_9:
                for (int p = 0; p < channelCount; p++) {
                    for (int c = 0; c < dimmerRgbwChannels.length; c++) {
                        if (channelCount > 1) {
                            addChannelItem(dimmerRgbwChannels[c] + " " + String.valueOf(p + 1));
                        } else {
                            addChannelItem(dimmerRgbwChannels[c]);
                        }
                    }
                    if (strobeCount > 1) {
                        addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe) + " " + String.valueOf(p + 1));
                    }
                }
                if (strobeCount == 1) {
                    addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe));
                }
                break;

            // Same pattern with dimmer plus RGBAW, 6 rows per pixel.
            case CHANNEL_MODE_10:
                for (int p = 0; p < channelCount; p++) {
                    for (int c = 0; c < dimmerRgbawChannels.length; c++) {
                        if (channelCount > 1) {
                            addChannelItem(dimmerRgbawChannels[c] + " " + String.valueOf(p + 1));
                        } else {
                            addChannelItem(dimmerRgbawChannels[c]);
                        }
                    }
                    if (strobeCount > 1) {
                        addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe) + " " + String.valueOf(p + 1));
                    }
                }
                if (strobeCount == 1) {
                    addChannelItem(getResources().getString(R.string.dmx_channel_name_strobe));
                }
                break;
        }
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void addChannelItem(String channelName) {
        View channelItem = View.inflate(this, R.layout.dmx_channel_item, null);
        ((TextView) channelItem.findViewById(R.id.title)).setText(String.valueOf(offset + channelIndex) + ". " + channelName.toUpperCase(Locale.ENGLISH));
        channelsTable.addView(channelItem);
        channelIndex++;
    }

    /**
     * Recurses through children because setEnabled on a ViewGroup does not pass down to its child
     * views.
     */
    private void setViewsEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                setViewsEnabled(viewGroup.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Builds one command holding all eight settings, clears the core service's messages, enqueues
     * the command and restarts the 30-second stop timer. Because it sets sending itself, the step
     * buttons and the Done key can call it directly to resend while a send is active.
     */
    private void startDmxSending() {
        CommandMessage dmxCommand = new CommandMessage();
        // getAddress gives the address last applied with Done, the step buttons or the stored
        // setting; text typed since then is not sent.
        dmxCommand.putParam("s1", getAddress());
        // Each value comes from the matching getter below, which converts the on-screen choice
        // into the number sent under that key.
        dmxCommand.putParam("s41", getPixelsMode());
        dmxCommand.putParam("s40", getPixelOrderIndex());
        dmxCommand.putParam("s42", getStrobeMode());
        dmxCommand.putParam("s46", getFailureIndex());
        dmxCommand.putParam("s45", getAcFailureMode());
        dmxCommand.putParam("s39", getInputSourceIndex());
        dmxCommand.putParam("s24", getDimmerCurveIndex());
        dmxCommand.addTarget(new LightCommand(LightCommand.CommandType.BY_TAPPING, 0));
        getCoreService().clearMessages();
        getCoreService().enqueue(dmxCommand, false);
        // Removing any pending stop first gives each send a fresh 30 seconds rather than keeping
        // the first send's deadline.
        actionButton.removeCallbacks(stopRunnable);
        actionButton.postDelayed(stopRunnable, 30000L);
        sending = true;
    }

    /**
     * Flips sending. Starting sends at once; stopping clears the core service's messages and
     * cancels the timer. The refresh updates the button text and re-enables the controls.
     */
    private void toggleSending() {
        sending = !sending;
        if (sending) {
            startDmxSending();
        } else {
            getCoreService().clearMessages();
            actionButton.removeCallbacks(stopRunnable);
        }
        refreshUi();
    }

    /**
     * Clears pending messages when the service exists, then saves the current choices. Spinner
     * choices are saved as positions, which onCreate restores into the lists rebuilt for the saved
     * model.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (getCoreService() != null) {
            getCoreService().clearMessages();
        }
        SharedPreferences.Editor editor = MyApplication.instance.getApplicationContext()
                .getSharedPreferences("astera_shared_pref", Context.MODE_MULTI_PROCESS)
                .edit();
        try {
            // Saves the field text rather than offset. If the text does not parse, for example
            // when it is empty, the exception is swallowed and the previously stored address
            // remains.
            editor.putInt("dmx_address", Integer.parseInt(offsetEdit.getText().toString()));
        } catch (Exception e) {
        }
        editor.putInt("dmx_table", pixelOrderSpinner.getSelectedItemPosition());
        editor.putInt("dmx_inputselect", inputSourceSpinner.getSelectedItemPosition());
        editor.putInt("dmx_failure", onFailureSpinner.getSelectedItemPosition());
        editor.putInt("ac_failure", acFailureSpinner.getSelectedItemPosition());
        editor.putInt("dmx_light_model", lightModelSpinner.getSelectedItemPosition());
        editor.putInt("dmx_dimmer_curve", dimmerCurveSpinner.getSelectedItemPosition());
        // Strobes are stored as 0, 1, 2 for none, single, multiple, and pixels as 0, 1, 2 for one,
        // reduced, all. A group with no checked button writes nothing for its key.
        if (strobesGroup.getCheckedRadioButtonId() == R.id.dmx_settings_strobes_none) {
            editor.putInt("dmx_strobe", 0);
        } else if (strobesGroup.getCheckedRadioButtonId() == R.id.dmx_settings_strobes_single) {
            editor.putInt("dmx_strobe", 1);
        } else if (strobesGroup.getCheckedRadioButtonId() == R.id.dmx_settings_strobes_multiple) {
            editor.putInt("dmx_strobe", 2);
        }
        if (pixelsGroup.getCheckedRadioButtonId() == R.id.dmx_settings_pixels_one) {
            editor.putInt("dmx_pixels", 0);
        } else if (pixelsGroup.getCheckedRadioButtonId() == R.id.dmx_settings_pixels_reduced) {
            editor.putInt("dmx_pixels", 1);
        } else if (pixelsGroup.getCheckedRadioButtonId() == R.id.dmx_settings_pixels_all) {
            editor.putInt("dmx_pixels", 2);
        }
        editor.apply();
    }

    private int getAddress() {
        return offset;
    }

    /**
     * 0, 1, 2 for one, reduced, all, the same numbers onPause stores. No checked button gives 0.
     */
    private int getPixelsMode() {
        int pixelsChecked = pixelsGroup.getCheckedRadioButtonId();
        if (pixelsChecked == R.id.dmx_settings_pixels_one) {
            return 0;
        } else if (pixelsChecked == R.id.dmx_settings_pixels_reduced) {
            return 1;
        } else if (pixelsChecked == R.id.dmx_settings_pixels_all) {
            return 2;
        }
        return 0;
    }

    /**
     * Maps the selected label to an index 0 to 9 regardless of which list is shown, and plain and
     * _multi labels share an index. option3 is position 1 in the short list and position 7 in the
     * extended list but gives 2 either way. An unknown label gives 0.
     */
    private int getPixelOrderIndex() {
        String item = (String) pixelOrderSpinner.getAdapter().getItem(pixelOrderSpinner.getSelectedItemPosition());
        if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option1))) {
            return 0;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option1_multi))) {
            return 0;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option2))) {
            return 1;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option3))) {
            return 2;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option4))) {
            return 3;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option5))) {
            return 4;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option5_multi))) {
            return 4;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option6))) {
            return 5;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option7))) {
            return 6;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option7_multi))) {
            return 6;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option8))) {
            return 7;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option8_multi))) {
            return 7;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option9))) {
            return 8;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option9_multi))) {
            return 8;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option10))) {
            return 9;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_pixel_order_option10_multi))) {
            return 9;
        }
        return 0;
    }

    /**
     * The values sent differ from those stored in onPause: none is sent as 2, single as 0 and
     * multiple as 1. No checked button gives 0.
     */
    private int getStrobeMode() {
        int strobesChecked = strobesGroup.getCheckedRadioButtonId();
        if (strobesChecked == R.id.dmx_settings_strobes_none) {
            return 2;
        } else if (strobesChecked == R.id.dmx_settings_strobes_single) {
            return 0;
        } else if (strobesChecked == R.id.dmx_settings_strobes_multiple) {
            return 1;
        }
        return 0;
    }

    /**
     * Sent as the position in failureOptions, the only list this spinner ever uses.
     */
    private int getFailureIndex() {
        return onFailureSpinner.getSelectedItemPosition();
    }

    /**
     * Position 0, the ignore label, is sent as 1; position 1 as 0; position 2 as 2. No selection
     * (position -1) falls through to 1.
     */
    private int getAcFailureMode() {
        switch (acFailureSpinner.getSelectedItemPosition()) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 2;
        }
        return 1;
    }

    /**
     * The label lookup yields the position in dimmerCurveOptions, 0 to 4. An unmatched label gives
     * 1, the same as the default stored position.
     */
    private int getDimmerCurveIndex() {
        String item = (String) dimmerCurveSpinner.getAdapter().getItem(dimmerCurveSpinner.getSelectedItemPosition());
        if (item.equals(getResources().getString(R.string.dmx_settings_dimmer_curve_fast))) {
            return 0;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_dimmer_curve_standard))) {
            return 1;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_dimmer_curve_halogen))) {
            return 2;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_dimmer_curve_theater))) {
            return 3;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_dimmer_curve_tv))) {
            return 4;
        }
        return 1;
    }

    /**
     * option1 is sent as 10, and options 2 to 7 as 0 to 5. The label lookup gives the same value
     * whichever subset list is installed: option4 is sent as 2 at any position. An unmatched label
     * gives 10.
     */
    private int getInputSourceIndex() {
        String item = (String) inputSourceSpinner.getAdapter().getItem(inputSourceSpinner.getSelectedItemPosition());
        if (item.equals(getResources().getString(R.string.dmx_settings_input_source_option1))) {
            return 10;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_input_source_option2))) {
            return 0;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_input_source_option3))) {
            return 1;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_input_source_option4))) {
            return 2;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_input_source_option5))) {
            return 3;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_input_source_option6))) {
            return 4;
        } else if (item.equals(getResources().getString(R.string.dmx_settings_input_source_option7))) {
            return 5;
        }
        return 10;
    }

    /**
     * Applies a model to the pixels buttons, the input-source list, the pixel-order list and the
     * dimmer-curve block. With setDefault true it reselects the entries whose labels match the
     * previous choices. Address 16 and channelCount 4 label the buttons 16 and 4 and show both;
     * address 1 and channelCount 1 hide the whole pixels group.
     */
    private void applyModel(DmxChannel model, boolean setDefault) {
        // Set first so that the listener fired by the pixelsGroup.check calls below re-applies
        // this same model rather than the previous one.
        savedModel = model;
        pixelsAllButton.setText(String.valueOf(model.address));
        pixelsReducedButton.setText(String.valueOf(model.channelCount));
        pixelsAllButton.setVisibility(model.address == 1 ? View.GONE : View.VISIBLE);
        pixelsReducedButton.setVisibility(model.channelCount == 1 ? View.GONE : View.VISIBLE);
        pixelsGroup.setVisibility(model.address == 1 && model.channelCount == 1 ? View.GONE : View.VISIBLE);
        // A checked button that this model hides is replaced by the one-pixel button.
        if (pixelsReducedButton.isChecked() && model.channelCount == 1) {
            pixelsGroup.check(pixelsOneButton.getId());
        }
        if (pixelsAllButton.isChecked() && model.address == 1) {
            pixelsGroup.check(pixelsOneButton.getId());
        }
        // Choice of list by flags: not hidden and inverted gives alternate; hidden and inverted
        // gives secondary; neither gives limited; hidden, not inverted and locked gives tertiary;
        // hidden only gives basic.
        if (!model.hidden && model.inverted) {
            inputSourceAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, inputSourceAlternate);
        } else if (model.hidden && model.inverted) {
            inputSourceAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, inputSourceSecondary);
        } else if (!model.hidden) {
            inputSourceAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, inputSourceLimited);
        } else if (model.locked) {
            inputSourceAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, inputSourceTertiary);
        } else if (model.hidden) {
            inputSourceAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, inputSourceBasic);
        } else {
            inputSourceAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, inputSourceAll);
        }
        // The current label is read from the old adapter before it is replaced, so it can be
        // matched in the new list.
        String item = (String) inputSourceSpinner.getAdapter().getItem(inputSourceSpinner.getSelectedItemPosition());
        inputSourceSpinner.setAdapter(inputSourceAdapter);
        if (setDefault) {
            // A matching label is selected. Until a match is found, option1's entry is selected
            // through selectDefaultInputSource, and a later match overrides it.
            boolean forked = false;
            for (int i = 0; i < inputSourceAdapter.getCount(); i++) {
                if (inputSourceAdapter.getItem(i).equals(item)) {
                    inputSourceSpinner.setSelection(i);
                    forked = true;
                }
                if (!forked) {
                    selectDefaultInputSource();
                }
            }
        }

        // Inverted models get the extended lists and show the dimmer-curve block; others get the
        // short lists and hide it. The multi variant is used when address is above 1 and the
        // one-pixel button is not checked.
        if (model.inverted) {
            if (model.address > 1 && !pixelsOneButton.isChecked()) {
                pixelOrderAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, pixelOrderMultiExtended);
            } else {
                pixelOrderAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, pixelOrderExtended);
            }
            dimmerCurveBlock.setVisibility(View.VISIBLE);
        } else {
            if (model.address > 1 && !pixelsOneButton.isChecked()) {
                pixelOrderAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, pixelOrderMulti);
            } else {
                pixelOrderAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row_1, android.R.id.text1, pixelOrderShort);
            }
            dimmerCurveBlock.setVisibility(View.GONE);
        }

        // Read from the old adapter before the swap, as for the input source.
        String item2 = (String) pixelOrderSpinner.getAdapter().getItem(pixelOrderSpinner.getSelectedItemPosition());
        // A "_multi" label is taken as its plain label, so the same choice can be found again
        // when the list changes between the single- and multi-pixel variants.
        if (item2.equals(getString(R.string.dmx_settings_pixel_order_option8_multi))) {
            item2 = getString(R.string.dmx_settings_pixel_order_option8);
        }
        if (item2.equals(getString(R.string.dmx_settings_pixel_order_option9_multi))) {
            item2 = getString(R.string.dmx_settings_pixel_order_option9);
        }
        if (item2.equals(getString(R.string.dmx_settings_pixel_order_option10_multi))) {
            item2 = getString(R.string.dmx_settings_pixel_order_option10);
        }
        if (item2.equals(getString(R.string.dmx_settings_pixel_order_option5_multi))) {
            item2 = getString(R.string.dmx_settings_pixel_order_option5);
        }
        if (item2.equals(getString(R.string.dmx_settings_pixel_order_option1_multi))) {
            item2 = getString(R.string.dmx_settings_pixel_order_option1);
        }
        pixelOrderSpinner.setAdapter(pixelOrderAdapter);
        // For an inverted model, switching from one pixel to all changes the list from extended to
        // multi-extended. option5 at position 2 becomes option5_multi at position 3, which
        // normalizes to option5 and is reselected there.
        if (setDefault) {
            for (int i = 0; i < pixelOrderAdapter.getCount(); i++) {
                String item3 = pixelOrderAdapter.getItem(i);
                if (item3.equals(getString(R.string.dmx_settings_pixel_order_option8_multi))) {
                    item3 = getString(R.string.dmx_settings_pixel_order_option8);
                }
                if (item3.equals(getString(R.string.dmx_settings_pixel_order_option9_multi))) {
                    item3 = getString(R.string.dmx_settings_pixel_order_option9);
                }
                if (item3.equals(getString(R.string.dmx_settings_pixel_order_option10_multi))) {
                    item3 = getString(R.string.dmx_settings_pixel_order_option10);
                }
                if (item3.equals(getString(R.string.dmx_settings_pixel_order_option5_multi))) {
                    item3 = getString(R.string.dmx_settings_pixel_order_option5);
                }
                if (item3.equals(getString(R.string.dmx_settings_pixel_order_option1_multi))) {
                    item3 = getString(R.string.dmx_settings_pixel_order_option1);
                }
                if (item3.equals(item2)) {
                    pixelOrderSpinner.setSelection(i);
                }
            }
        }
        currentModel = model;
    }

    /**
     * Turns the selected pixel-order index into channelMode (index + 1), marks indices 2 and 3,
     * the fixed layouts, as dimmed, then refreshes. getPixelOrderIndex returns only 0 to 9, so a
     * case always matches.
     */
    private void applyPixelOrder() {
        switch (getPixelOrderIndex()) {
            case 0:
                dimmed = false;
                channelMode = CHANNEL_MODE_1;
                break;

            case 1:
                dimmed = false;
                channelMode = CHANNEL_MODE_2;
                break;

            case 2:
                dimmed = true;
                channelMode = CHANNEL_MODE_3;
                break;

            case 3:
                dimmed = true;
                channelMode = CHANNEL_MODE_4;
                break;

            case 4:
                dimmed = false;
                channelMode = CHANNEL_MODE_5;
                break;

            case 5:
                dimmed = false;
                channelMode = CHANNEL_MODE_6;
                break;

            case 6:
                dimmed = false;
                channelMode = CHANNEL_MODE_7;
                break;

            case 7:
                dimmed = false;
                channelMode = CHANNEL_MODE_8;
                break;

            case 8:
                dimmed = false;
                channelMode = CHANNEL_MODE_9;
                break;

            case 9:
                dimmed = false;
                channelMode = CHANNEL_MODE_10;
                break;
        }
        this.refreshUi();
    }

    @Override
    protected void onHomeButton(boolean inAppHomeRequest) {
        this.finish();
    }

    /**
     * Called after the Done key commits offset. It drops focus, hides the keyboard, redraws from
     * the new offset and, if a send is active, resends at once with the new address.
     */
    private void hideKeyboardAndRefresh(TextView v) {
        v.clearFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        refreshUi();
        if (sending) {
            startDmxSending();
        }
    }

    /**
     * Supplies the light models for the model spinner. Which set it holds depends on the build
     * flags in Config, checked once in the constructor. Spinner positions are list positions, so
     * the stored model index refers to this order.
     */
    class LightModelAdapter extends BaseAdapter {
        private LinkedList<DmxChannel> models = new LinkedList<>();

        /**
         * Returns the DmxChannel itself, so the spinner's selected item is a model.
         */
        @Override
        public Object getItem(int position) {
            return getModel(position);
        }

        /**
         * address and channelCount set the counts behind the all and reduced pixel buttons, and
         * inverted, hidden and locked choose the lists in applyModel. A model with both counts
         * equal to 1 hides the pixels group.
         */
        public LightModelAdapter() {
            Resources resources = getResources();
            if (Config.FLEXFURN_VERSION) {
                DmxChannel model0 = new DmxChannel();
                // This branch's only model has empty name and description, so its spinner row
                // shows blank text.
                model0.name = "";
                model0.description = "";
                model0.address = 1;
                model0.channelCount = 1;
                models.add(model0);
            } else if (Config.HMS_VERSION) {
                DmxChannel model1 = new DmxChannel();
                model1.name = resources.getString(R.string.light_model_al7wxl_wxxl);
                model1.description = resources.getString(R.string.light_model_al7wxl_wxxl_code);
                model1.address = 1;
                model1.channelCount = 1;
                models.add(model1);

                DmxChannel model4 = new DmxChannel();
                model4.name = resources.getString(R.string.light_model_ax3);
                model4.description = resources.getString(R.string.light_model_ax3_code);
                model4.address = 1;
                model4.channelCount = 1;
                model4.inverted = true;
                models.add(model4);

                DmxChannel model6 = new DmxChannel();
                model6.name = resources.getString(R.string.light_model_ac2);
                model6.description = resources.getString(R.string.light_model_ac2_code);
                // address 32 with channelCount 4 means all pixels gives 32 pixels and reduced
                // gives 4.
                model6.address = 32;
                model6.channelCount = 4;
                models.add(model6);

                DmxChannel model7 = new DmxChannel();
                model7.name = resources.getString(R.string.light_model_ac2m);
                model7.description = resources.getString(R.string.light_model_ac2m_code);
                model7.address = 64;
                model7.channelCount = 4;
                models.add(model7);

                DmxChannel model5 = new DmxChannel();
                model5.name = resources.getString(R.string.light_model_ac5);
                model5.description = resources.getString(R.string.light_model_ac5_code);
                model5.address = 1;
                model5.channelCount = 1;
                models.add(model5);
            } else {
                DmxChannel model0 = new DmxChannel();
                model0.name = resources.getString(R.string.light_model_ax10);
                model0.description = resources.getString(R.string.light_model_ax10_code);
                model0.address = 1;
                model0.channelCount = 1;
                model0.inverted = true;
                models.add(model0);

                DmxChannel model2 = new DmxChannel();
                model2.name = resources.getString(R.string.light_model_ax1);
                model2.description = resources.getString(R.string.light_model_ax1_code);
                model2.address = 16;
                model2.channelCount = 4;
                model2.inverted = true;
                models.add(model2);

                DmxChannel modelZ = new DmxChannel();
                modelZ.name = resources.getString(R.string.light_model_ax24);
                modelZ.description = resources.getString(R.string.light_model_ax24_code);
                modelZ.address = 1;
                modelZ.channelCount = 1;
                modelZ.inverted = true;
                modelZ.hidden = true;
                models.add(modelZ);

                DmxChannel model1 = new DmxChannel();
                model1.name = resources.getString(R.string.light_model_al3s);
                model1.description = resources.getString(R.string.light_model_al3s_code);
                model1.address = 1;
                model1.channelCount = 1;
                models.add(model1);

                DmxChannel model3 = new DmxChannel();
                model3.name = resources.getString(R.string.light_model_al3m);
                model3.description = resources.getString(R.string.light_model_al3m_code);
                model3.address = 6;
                model3.channelCount = 3;
                models.add(model3);

                DmxChannel model4 = new DmxChannel();
                model4.name = resources.getString(R.string.light_model_al7wxl_wxxl);
                model4.description = resources.getString(R.string.light_model_al7wxl_wxxl_code);
                model4.address = 1;
                model4.channelCount = 1;
                model4.hidden = true;
                models.add(model4);

                DmxChannel model7 = new DmxChannel();
                model7.name = resources.getString(R.string.light_model_al1);
                model7.description = resources.getString(R.string.light_model_al1_code);
                model7.address = 16;
                model7.channelCount = 4;
                models.add(model7);

                DmxChannel model8 = new DmxChannel();
                model8.name = resources.getString(R.string.light_model_al6s);
                model8.description = resources.getString(R.string.light_model_al6s_code);
                model8.address = 6;
                model8.channelCount = 1;
                model8.hidden = true;
                models.add(model8);

                DmxChannel model9 = new DmxChannel();
                model9.name = resources.getString(R.string.light_model_al6m);
                model9.description = resources.getString(R.string.light_model_al6m_code);
                model9.address = 12;
                model9.channelCount = 3;
                model9.hidden = true;
                models.add(model9);

                DmxChannel model10 = new DmxChannel();
                model10.name = resources.getString(R.string.light_model_al6l);
                model10.description = resources.getString(R.string.light_model_al6l_code);
                model10.address = 24;
                model10.hidden = true;
                model10.channelCount = 6;
                models.add(model10);

                DmxChannel model11 = new DmxChannel();
                model11.name = resources.getString(R.string.light_model_al7s);
                model11.description = resources.getString(R.string.light_model_al7s_code);
                model11.address = 12;
                model11.channelCount = 3;
                models.add(model11);

                DmxChannel model12 = new DmxChannel();
                model12.name = resources.getString(R.string.light_model_flight_code);
                model12.description = resources.getString(R.string.light_model_flight);
                model12.address = 16;
                model12.channelCount = 2;
                models.add(model12);
            }
        }

        @Override
        public int getCount() {
            return models.size();
        }

        public DmxChannel getModel(int position) {
            return models.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = View.inflate(getApplicationContext(), R.layout.dmx_model_spinner_row, null);
            }
            DmxChannel model = this.getModel(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(model.description);
            ((TextView) view.findViewById(android.R.id.text2)).setText(model.name);
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
