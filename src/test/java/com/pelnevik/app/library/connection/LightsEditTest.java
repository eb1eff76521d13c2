package com.pelnevik.app.library.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.database.LightsDbHelper;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.widget.HorizontalPicker;
import com.pelnevik.box.StandInBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LightsEditTest {

    static StandInBox.Light light(long uuid, String name) {
        StandInBox.Light light = new StandInBox.Light(uuid, name, 1, 0);
        light.status = 0x10010;
        return light;
    }

    static void select(LightsTab tab, int spinnerId, int position) {
        ((Spinner) tab.view(spinnerId)).setSelection(position);
        // Idling the main looper lets the spinner's selection listener run, so the chosen setting
        // is sent before the next check.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editingOneLightSendsEachSettingToIt() throws Exception {
        LightsTab tab = LightsTab.open(true, light(0x3001, "Alpha"), light(0x3002, "Beta"));
        tab.waitForNames("Alpha", "Beta");
        // performClick returns true only if the row has a listener; the idle that follows lets the
        // editor open.
        assertTrue(tab.row("Beta").performClick());
        ShadowLooper.idleMainLooper();
        tab.waitFor(() -> tab.isShown(R.id.lights_edit_dmx_address) && tab.text(R.id.node_list_item_light_name).equals("Beta"));
        // Beta's uuid 0x3002 in 8 hex digits; every send checked below must carry it.
        String to = "s505=00003002";

        EditText address = tab.view(R.id.lights_edit_dmx_address);
        address.setText("100");
        // The address is applied on the done action, not as it is typed.
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        tab.waitForSent(to, "s1=100", "s603=01");
        tab.click(R.id.lights_edit_strobe_off);
        tab.waitForSent(to, "s42=2");
        // the tube has 16 pixels: max, med and one send the light's pixel mode
        tab.click(R.id.lights_edit_pixel_max);
        tab.waitForSent(to, "s41=2", "s603=01");
        tab.click(R.id.lights_edit_pixel_med);
        tab.waitForSent(to, "s41=1", "s603=01");
        tab.click(R.id.lights_edit_pixel_1);
        tab.waitForSent(to, "s41=0", "s603=01");
        // single-pixel order list: 1, 6, 4, ...
        select(tab, R.id.lights_edit_table, 2);
        tab.waitForSent(to, "s40=4");
        select(tab, R.id.lights_edit_dmx_fail, 3);
        tab.waitForSent(to, "s46=3");
        // the dimmer curve is read back with the more-info frame
        select(tab, R.id.lights_edit_dimmer_curve, 2);
        tab.waitForSent(to, "s24=2", "s603=0E");
        // AC fail: ignore (1), then 0, 2
        select(tab, R.id.lights_edit_ac_fail, 2);
        tab.waitForSent(to, "s45=2");
        // input, basic list: auto, app, standalone, wireless DMX
        select(tab, R.id.lights_edit_input_select, 3);
        tab.waitForSent(to, "s39=1");
        select(tab, R.id.lights_edit_runtime, 4);
        tab.waitForSent(to, "s2061=163840");
        tab.click(R.id.lights_edit_standby);
        tab.waitForSent(to, "s38=1");
    }

    @Test
    public void editDialogsAndSetRowsSendTheirSettings() throws Exception {
        // Beta is in set 3 (its primary set, flag 1) at position 2 of 2, and in set 4
        StandInBox.Light beta = light(0x3002, "Beta");
        beta.sets[0] = 3;
        beta.setSizes[0] = 2;
        beta.setPositions[0] = 2;
        beta.setFlags[0] = 1;
        beta.sets[1] = 4;
        beta.setSizes[1] = 3;
        beta.setPositions[1] = 1;
        LightsTab tab = LightsTab.open(true, beta);
        TargetDbHelper.addFixture("Stage", 3, 2, 1);
        TargetDbHelper.addFixture("Front", 4, 3, 2);
        tab.waitForNames("Beta");
        // once the light has reported the sizes and positions of its sets
        tab.waitFor(() -> tab.dbInt(0x3002, "set_2_size") == 3);
        assertTrue(tab.row("Beta").performClick());
        ShadowLooper.idleMainLooper();
        tab.waitFor(() -> tab.isShown(R.id.set_info_2) && tab.text(R.id.node_list_item_light_name).equals("Beta"));
        String to = "s505=00003002";

        // Name and lock: the light answers with its new name
        tab.click(R.id.node_list_item_light_name);
        ((EditText) LightsTab.dialog().findViewById(R.id.light_name)).setText("Spot");
        // The lock is toggled in the dialog, with master pin 7 entered to allow it.
        LightsTab.dialog().findViewById(R.id.locked_button).performClick();
        ((EditText) LightsTab.dialog().findViewById(R.id.old_masterpin)).setText("7");
        LightsTab.ok();
        tab.waitForSent("s600=00003002000000070153706F74");
        // The dialog closes and the editor shows the light's new name.
        tab.waitFor(() -> !LightsTab.dialog().isShowing() && tab.text(R.id.node_list_item_light_name).equals("Spot"));

        // Make set 4 the primary set, then leave set 3
        tab.view(R.id.set_info_2).findViewById(R.id.brightness_button).performClick();
        // The brightness button on the second set's row makes set 4 the primary set; s603=0D goes
        // with it.
        tab.waitForSent(to, "s601=0104000000030000000101", "s603=0D");
        tab.view(R.id.set_info_1).findViewById(R.id.delete_button).performClick();
        // The delete button on the first set's row sends an s601 of all zeros.
        tab.waitForSent(to, "s601=0000000000000000000000");

        // Alarm settings: siren on; the dialog starts from permanent and blink
        tab.click(R.id.lights_edit_alarm);
        LightsTab.dialog().findViewById(R.id.siren_on).performClick();
        LightsTab.ok();
        tab.waitForSent(to, "s5000=1", "s5001=65535", "s5002=0", "s5003=1");

        // Anti-flicker, from the light's reported values (none): the next frame rate, 23.976 fps,
        // takes the 1198.8 Hz table
        tab.waitFor(() -> tab.dbInt(0x3002, "moreinfo_received") == 1);
        tab.click(R.id.light_pwm_freq);
        HorizontalPicker fps = (HorizontalPicker) LightsTab.dialog().findViewById(R.id.brightness_fps_picker);
        // Tapping a third of the picker's width right of its centre picks the entry after the
        // current one.
        tap(fps, fps.getWidth() / 2f + fps.getWidth() / 3f);
        // Both values go out as the number times 32768, cast to int, followed by s603=0E.
        tab.waitForSent(to, "s2060=" + (int) (1198.8f * 32768), "s2063=" + (int) (23.976f * 32768), "s603=0E");
        LightsTab.ok();

        // Master pin: old pin, then the new one twice; without the old pin nothing is sent
        tab.click(R.id.master_pin_change);
        ((EditText) LightsTab.dialog().findViewById(R.id.new_masterpin)).setText("42");
        ((EditText) LightsTab.dialog().findViewById(R.id.new_masterpin_confirm)).setText("42");
        LightsTab.ok();
        // With the old pin empty, OK keeps the dialog open and shows the failure text.
        assertEquals(tab.activity.getString(R.string.lights_master_pin_failed),
                ((TextView) LightsTab.dialog().findViewById(R.id.masterpin_error)).getText().toString());
        ((EditText) LightsTab.dialog().findViewById(R.id.old_masterpin)).setText("1234");
        LightsTab.ok();
        // Old pin 1234 and new pin 42, each as 8 hex digits: 0x4D2 and 0x2A.
        tab.waitForSent(to, "s611=000004D20000002A");
        // No s611 with both values zero went out for the first attempt.
        assertFalse(tab.sent("s611=0000000000000000"));

        tab.click(R.id.lights_edit_reset);
        LightsTab.ok();
        // Confirming the reset sends s810 together with s603=01.
        tab.waitForSent(to, "s810", "s603=01");
    }

    static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at x on the view's vertical middle, 50 ms apart and sharing one down
        // time, so the view sees a tap. The events go straight to the view's dispatchTouchEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    // A long press on a check button selects every light in the list, and edit opens them all
    static void editAll(LightsTab tab) {
        tab.row("Alpha").findViewById(R.id.node_list_item_check_button).performLongClick();
        // The edit item of the options menu then opens every selected light in the editor.
        tab.menu(R.id.menu_node_list_edit);
    }

    // The DMX address wizard for every light, with this start address entered
    static AlertDialog dmxWizard(LightsTab tab, String startAddress) throws InterruptedException {
        editAll(tab);
        tab.waitFor(() -> tab.isShown(R.id.lights_dmx_address_wizard));
        tab.click(R.id.lights_dmx_address_wizard);
        AlertDialog wizard = LightsTab.dialog();
        // The wizard's start field has the same id as the editor's address field. The done action
        // applies the value and fills the wizard's table.
        EditText start = (EditText) wizard.findViewById(R.id.lights_edit_dmx_address);
        start.setText(startAddress);
        start.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The dialog is returned still open, so the caller can press OK and read its error_text.
        return wizard;
    }

    @Test
    public void editingSeveralLightsSendsOneBatchWithItsProgress() throws Exception {
        LightsTab tab = LightsTab.open(true, light(0x3001, "Alpha"), light(0x3002, "Beta"), light(0x3003, "Gamma"));
        tab.waitForNames("Alpha", "Beta", "Gamma");
        editAll(tab);
        // With three lights selected, the editor's title reads "3 selected".
        tab.waitFor(() -> tab.isShown(R.id.lights_edit_strobe_single) && tab.text(R.id.node_list_item_light_name).equals("3 selected"));
        // as a user, only once the editor's opening updates have closed their dialog
        tab.waitFor(() -> LightsTab.dialog() == null || !LightsTab.dialog().isShowing());

        tab.click(R.id.lights_edit_strobe_single);
        // At this point LightsTab.dialog() is the progress dialog that the strobe click opened.
        AlertDialog progress = LightsTab.dialog();
        assertTrue(progress.isShowing());
        assertEquals("Updating lights", shadowOf(progress).getTitle().toString());
        // Each light gets s507 with its uuid and strobe value 0.
        tab.waitForSent("s507=00003001", "s42=0");
        tab.waitForSent("s507=00003002", "s42=0");
        tab.waitForSent("s507=00003003", "s42=0");
        // The progress dialog closes once all three have been sent.
        tab.waitFor(() -> !progress.isShowing());
    }

    @Test
    public void dmxWizardGivesEachLightTheNextFreeAddress() throws Exception {
        LightsTab tab = LightsTab.open(true, light(0x3001, "Alpha"), light(0x3002, "Beta"), light(0x3003, "Gamma"));
        tab.waitForNames("Alpha", "Beta", "Gamma");
        AlertDialog wizard = dmxWizard(tab, "10");
        // each light takes RGB and a strobe: 4 channels
        assertTrue(((TextView) wizard.findViewById(R.id.table)).getText().toString().contains("14: "));
        LightsTab.ok();
        tab.waitForSent("s507=00003001", "s1=10");
        tab.waitForSent("s507=00003002", "s1=14");
        tab.waitForSent("s507=00003003", "s1=18");
        // The wizard stays open and reports success in its error_text.
        tab.waitFor(() -> wizard.findViewById(R.id.error_text).isShown()
                && ((TextView) wizard.findViewById(R.id.error_text)).getText().toString().equals(
                        tab.activity.getString(R.string.lights_dmx_wizard_success)));
    }

    @Test
    public void theWizardReportsALightThatNoLongerAnswers() throws Exception {
        // Ghost was seen before and is still listed, but the box no longer has it
        LightNode ghost = new LightNode();
        ghost.nodeId = 0x3009;
        ghost.name = "Ghost";
        ghost.startAddress = 1;
        ghost.ready = true;
        // Marked ready and fully received, so the list and the wizard treat it like a light that
        // answers.
        ghost.infoReceived = ghost.nameReceived = ghost.setsReceived = true;
        LightsTab tab = LightsTab.open(true, light(0x3001, "Alpha"));
        // Inserted straight into the database after the tab has opened.
        LightsDbHelper.insertLight(ghost);
        // stored without a sortable name, the ghost sorts first
        tab.waitForNames("Ghost", "Alpha");
        AlertDialog wizard = dmxWizard(tab, "1");
        LightsTab.ok();
        // The wizard still sends to the ghost first with address 1, and Alpha then gets 5.
        tab.waitForSent("s507=00003009", "s1=1");
        tab.waitForSent("s507=00003001", "s1=5");
        TextView error = (TextView) wizard.findViewById(R.id.error_text);
        tab.waitFor(() -> error.isShown());
        // One light failed: the ghost, which the box does not answer.
        assertEquals("1 " + tab.activity.getString(R.string.lights_updating_lights_failed), error.getText().toString());
        // the send button stays, to try again
        assertEquals(tab.activity.getString(R.string.send), wizard.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void dmxAddressesStayWithinOneTo512() throws Exception {
        LightsTab tab = LightsTab.open(true, light(0x3001, "Alpha"), light(0x3002, "Beta"));
        tab.waitForNames("Alpha", "Beta");
        assertTrue(tab.row("Alpha").performClick());
        ShadowLooper.idleMainLooper();
        tab.waitFor(() -> tab.isShown(R.id.lights_edit_dmx_address) && tab.text(R.id.node_list_item_light_name).equals("Alpha"));
        EditText address = tab.view(R.id.lights_edit_dmx_address);
        address.setText("600");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 600 is sent as 512, the highest DMX address.
        tab.waitForSent("s505=00003001", "s1=512");
        address.setText("");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An empty field sends 1.
        tab.waitForSent("s505=00003001", "s1=1");

        // The wizard leaves out the lights whose address would pass 512
        tab.click(R.id.node_list_back_button);
        tab.waitFor(() -> tab.names().contains("Alpha"));
        // With start 510, Alpha takes 510 to 513. Beta would start at 514, past 512, so it gets no
        // address.
        AlertDialog wizard = dmxWizard(tab, "510");
        LightsTab.ok();
        tab.waitForSent("s507=00003001", "s1=510");
        tab.waitFor(() -> wizard.findViewById(R.id.error_text).isShown());
        // No transmission gave Beta a DMX address.
        assertFalse(tab.box.getTransmissions().stream().anyMatch(t -> t.contains("s507=00003002&s603=01&s1=")));
    }
}
