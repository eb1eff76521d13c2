/*
 * Robolectric tests that drive DMXSettingsActivity against a StandInBox and check both the screen
 * and what the box received. Each test first connects, waiting until the core service's connection
 * is ready, and only then opens the activity, so the screen starts with a live connection. The
 * tests work the screen through its spinners, radio buttons, address box and action button. They
 * then compare the channel table's row texts and the parameters parsed from the box's
 * transmissions. After each action, the helpers call StandInBoxSupport.waitUntil with a condition
 * that never holds, using it as a plain delay so posted work can run before the views are read.
 */
package com.pelnevik.app.library.dmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.box.StandInBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Manual DMX settings: the channel table for the chosen light and the settings sent to the tapped
 * lights through the stand-in box.
 */
@RunWith(RobolectricTestRunner.class)
public class DMXSettingsActivityTest {
    /**
     * Set by connect and read by sentToTapped, so connect must run before any check on
     * transmissions.
     */
    private StandInBox box;
    /**
     * Kept so the first test can pause, stop and destroy the activity before opening a new one.
     */
    private ActivityController<DMXSettingsActivity> controller;
    private DMXSettingsActivity activity;

    private void connect() throws Exception {
        // The attached box must exist before the activity opens, and the wait below fails the test
        // here if the connection never becomes ready within 10 s.
        box = StandInBoxSupport.attach("V5.3.0.EU", false);
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> MyApplication.instance.getCoreService() != null
                && MyApplication.instance.getCoreService().getConnection().isReady()));
    }

    private void open() throws Exception {
        // setup takes the activity through create, start and resume; open is called again after a
        // destroy to get a fresh instance.
        controller = Robolectric.buildActivity(DMXSettingsActivity.class).setup();
        activity = controller.get();
        StandInBoxSupport.waitUntil(200, () -> false);
    }

    private void choose(int spinnerId, String label) throws Exception {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            // Channel items are matched by their description and any other item by toString, so
            // labels from string resources can be compared directly.
            String text = item instanceof DmxChannel ? ((DmxChannel) item).description : item.toString();
            if (text.equals(label)) {
                // The first matching position is selected; if nothing matches, the AssertionError
                // below names the missing label.
                spinner.setSelection(i);
                StandInBoxSupport.waitUntil(200, () -> false);
                return;
            }
        }
        throw new AssertionError(label + " is not offered");
    }

    private String chosen(int spinnerId) {
        // Uses the same label rule as choose, so what choose selected reads back as the same
        // string.
        Object item = ((Spinner) activity.findViewById(spinnerId)).getSelectedItem();
        return item instanceof DmxChannel ? ((DmxChannel) item).description : item.toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        StandInBoxSupport.waitUntil(100, () -> false);
    }

    private void typeAddress(String address) throws Exception {
        EditText edit = activity.findViewById(R.id.dmx_settings_offset_edit);
        edit.setText(address);
        // Setting the text alone does not apply the address; the Done action does. The second test
        // relies on this when it clears the box without Done.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        StandInBoxSupport.waitUntil(100, () -> false);
    }

    private List<String> table() {
        LinearLayout table = activity.findViewById(R.id.dmx_settings_channels_table);
        List<String> rows = new ArrayList<>();
        // Every child of the channels table is read as a TextView, and rows come back in on-screen
        // order.
        for (int i = 0; i < table.getChildCount(); i++) rows.add(((TextView) table.getChildAt(i)).getText().toString());
        return rows;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The parameters of each light command the box received that addresses the tapped lights */
    private List<Map<String, String>> sentToTapped() {
        List<Map<String, String>> sent = new ArrayList<>();
        for (String t : box.getTransmissions()) {
            // The parameter is matched with an ampersand on both sides, so it cannot match the
            // start of a longer parameter or value.
            if (!t.contains("&s2001=4&")) continue;
            Map<String, String> params = new HashMap<>();
            for (String pair : t.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without '=' or with an empty name are skipped, an empty value is kept, and
                // a repeated name keeps its last value.
                if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            sent.add(params);
        }
        return sent;
    }

    @Test
    public void sendsTheChosenSettingsToTheTappedLightsAndKeepsThem() throws Exception {
        connect();
        open();
        choose(R.id.light_model_spinner, activity.getString(R.string.light_model_al1_code));
        click(R.id.dmx_settings_pixels_reduced);
        // More than one pixel offers the per-pixel orders
        assertEquals(activity.getString(R.string.dmx_settings_pixel_order_option1_multi), chosen(R.id.dmx_settings_pixel_order_spinner));
        // Reduced pixels was picked while AL1 was chosen; after reopening, it is still checked
        // under AX1, so the pixel mode survives both the model change and the restart.
        choose(R.id.light_model_spinner, activity.getString(R.string.light_model_ax1_code));
        click(R.id.dmx_settings_strobes_multiple);
        choose(R.id.dmx_settings_pixel_order_spinner, activity.getString(R.string.dmx_settings_pixel_order_option8_multi));
        choose(R.id.dmx_settings_input_source_spinner, activity.getString(R.string.dmx_settings_input_source_option7));
        choose(R.id.dmx_settings_on_failure_spinner, activity.getString(R.string.dmx_settings_on_failure_option4));
        choose(R.id.dmx_settings_on_ac_failure_spinner, activity.getString(R.string.dmx_settings_on_failure_option3));
        choose(R.id.dmx_settings_dimmer_curve_spinner, activity.getString(R.string.dmx_settings_dimmer_curve_theater));
        typeAddress("101");

        // four pixels of dimmer, red, green, blue and strobe from address 101
        List<String> rows = table();
        // Four pixels with five channels each give 20 rows, from 101 up to 101 + 20 - 1 = 120, and
        // the next-address step shows the same 20.
        assertEquals(20, rows.size());
        assertEquals(List.of("101. DIMMER 1", "102. RED 1", "103. GREEN 1", "104. BLUE 1", "105. STROBE 1", "106. DIMMER 2"),
                rows.subList(0, 6));
        assertEquals("120. STROBE 4", rows.get(19));
        assertEquals("+20", text(R.id.dmx_settings_offset_get_next_address));

        click(R.id.dmx_settings_action_button);
        // While sending, the button reads Done and the model spinner is locked.
        assertEquals(activity.getString(R.string.done), text(R.id.dmx_settings_action_button));
        assertFalse(activity.findViewById(R.id.light_model_spinner).isEnabled());
        // Exactly one command must arrive; later checks count commands against this one.
        assertTrue(StandInBoxSupport.waitUntil(3000, () -> sentToTapped().size() == 1));
        Map<String, String> sent = sentToTapped().get(0);
        assertEquals("101", sent.get("s1"));
        assertEquals("1", sent.get("s41"));   // reduced pixels
        assertEquals("1", sent.get("s42"));   // a strobe per pixel
        assertEquals("7", sent.get("s40"));   // dimmer + RGB
        assertEquals("5", sent.get("s39"));   // CRMX
        assertEquals("3", sent.get("s46"));   // fade out on DMX failure
        assertEquals("2", sent.get("s45"));   // run program on AC failure
        assertEquals("3", sent.get("s24"));   // theater curve

        // sending stops by itself after 30 s
        for (int i = 0; i < 31; i++) {
            // Each pass moves the main looper's clock by one second, so 31 passes go past the 30 s
            // limit. The short sleep gives other threads time to run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(10);
        }
        assertEquals(activity.getString(R.string.send), text(R.id.dmx_settings_action_button));
        assertTrue(activity.findViewById(R.id.light_model_spinner).isEnabled());
        // The count is still one, so nothing more was sent while the timer ran out.
        assertEquals(1, sentToTapped().size());

        // the choices are there again the next time the screen opens
        controller.pause().stop().destroy();
        open();
        assertEquals(activity.getString(R.string.light_model_ax1_code), chosen(R.id.light_model_spinner));
        assertTrue(((RadioButton) activity.findViewById(R.id.dmx_settings_pixels_reduced)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.dmx_settings_strobes_multiple)).isChecked());
        assertEquals(activity.getString(R.string.dmx_settings_pixel_order_option8_multi), chosen(R.id.dmx_settings_pixel_order_spinner));
        assertEquals(activity.getString(R.string.dmx_settings_input_source_option7), chosen(R.id.dmx_settings_input_source_spinner));
        assertEquals(activity.getString(R.string.dmx_settings_on_failure_option4), chosen(R.id.dmx_settings_on_failure_spinner));
        assertEquals(activity.getString(R.string.dmx_settings_on_failure_option3), chosen(R.id.dmx_settings_on_ac_failure_spinner));
        assertEquals(activity.getString(R.string.dmx_settings_dimmer_curve_theater), chosen(R.id.dmx_settings_dimmer_curve_spinner));
        // The table is rebuilt from the stored choices and must match the one captured before the
        // restart.
        assertEquals(rows, table());
    }

    @Test
    public void addressStepsFollowTheTableAndResendWhileSending() throws Exception {
        connect();
        open();
        // one pixel, red, green and blue
        assertEquals(List.of("1. RED", "2. GREEN", "3. BLUE"), table());
        click(R.id.dmx_settings_action_button);
        // Sending has started at address 1, so the step to 1 + 3 = 4 sends a second command.
        click(R.id.dmx_settings_offset_get_next_address);
        assertEquals("4. RED", table().get(0));
        typeAddress("600");
        // An address above 512 is clamped to 512 when Done is applied.
        assertEquals("512", text(R.id.dmx_settings_offset_edit));
        // a step past 512 does not move
        click(R.id.dmx_settings_offset_get_next_address);
        assertEquals("512. RED", table().get(0));
        // Stepping back moves to 512 - 3 = 509.
        click(R.id.dmx_settings_offset_get_previous_address);
        // The four commands so far carry the addresses 1, 4, 512 and 509, in that order.
        assertTrue(StandInBoxSupport.waitUntil(3000, () -> sentToTapped().size() == 4));
        // a box cleared without Done sends the address last applied
        click(R.id.dmx_settings_action_button);
        ((EditText) activity.findViewById(R.id.dmx_settings_offset_edit)).setText("");
        // The press after clearing starts sending again, and the empty box is filled back with
        // 509.
        click(R.id.dmx_settings_action_button);
        assertTrue(StandInBoxSupport.waitUntil(3000, () -> sentToTapped().size() == 5));
        assertEquals("509", text(R.id.dmx_settings_offset_edit));
        List<String> addresses = new ArrayList<>();
        for (Map<String, String> sent : sentToTapped()) addresses.add(sent.get("s1"));
        assertEquals(List.of("1", "4", "512", "509", "509"), addresses);
    }

    @Test
    public void pixelOrderStaysWhenTheLightHasFewerPixels() throws Exception {
        connect();
        open();
        choose(R.id.light_model_spinner, activity.getString(R.string.light_model_al1_code));
        click(R.id.dmx_settings_pixels_all);
        choose(R.id.light_model_spinner, activity.getString(R.string.light_model_ax1_code));
        choose(R.id.dmx_settings_pixel_order_spinner, activity.getString(R.string.dmx_settings_pixel_order_option8_multi));
        // a single-pixel light offers the same order under its plain name
        choose(R.id.light_model_spinner, activity.getString(R.string.light_model_ax10_code));
        // The single-pixel list shows the plain name of option 8 rather than the multi-pixel one.
        assertEquals(activity.getString(R.string.dmx_settings_pixel_order_option8), chosen(R.id.dmx_settings_pixel_order_spinner));
        assertEquals(List.of("1. DIMMER", "2. RED", "3. GREEN", "4. BLUE"), table());
    }
}
