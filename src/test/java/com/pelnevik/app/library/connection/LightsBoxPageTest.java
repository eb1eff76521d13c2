package com.pelnevik.app.library.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.bluetooth.BluetoothDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightsBoxPageTest {

    @Test
    public void boxPageShowsTheBoxAndSendsItsCommands() throws Exception {
        LightsTab tab = LightsTab.open(false);
        // Without talkback the box page is all the tab shows
        tab.waitFor(() -> tab.isShown(R.id.status_text) && tab.text(R.id.status_text2).equals("V5.3.0 EU"));
        assertEquals("Box", tab.text(R.id.status_text));

        // Radio pin 1234 goes to the tapped lights and is kept
        tab.click(R.id.radiopin_set);
        int[] pickers = { R.id.settings_radio_pin_dialog_picker1, R.id.settings_radio_pin_dialog_picker2,
                R.id.settings_radio_pin_dialog_picker3, R.id.settings_radio_pin_dialog_picker4 };
        // The four pickers are set to 1, 2, 3 and 4, giving pin 1234.
        for (int i = 0; i < 4; i++) ((NumberPicker) LightsTab.dialog().findViewById(pickers[i])).setValue(i + 1);
        LightsTab.ok();
        tab.waitForSent("s63=1234");
        assertTrue(tab.text(R.id.radiopin_set).endsWith("1234"));

        // Pairing sends the start-up and then the pin. The app drops a command that waits over
        // 500 ms for the reply before it, so where the test machine stalls, pairing is tapped again.
        for (int tries = 0; tries < 3 && !tab.sent("s2002=1234"); tries++) {
            tab.click(R.id.radiopin_pair);
            LightsTab.ok();
            StandInBoxSupport.waitUntil(5000, () -> tab.sent("s2002=1234"));
        }
        // The send must be there after the retries, or the test fails here.
        tab.waitForSent("s2002=1234");

        // The antenna test blinks the lights until it is confirmed
        tab.click(R.id.antenna_test);
        tab.waitForSent("s2030=-30");
        // Both blink states must have been sent, which shows the blinking alternates.
        tab.waitFor(() -> tab.sent("s12=255", "s13=0", "s14=255") && tab.sent("s12=0", "s13=255", "s14=0"));
        LightsTab.ok();
        tab.waitForSent("s2030=14");

        // Talkback on brings the master reset, whose pin goes out as 8 hex digits
        tab.click(R.id.connection_talkbackplus_on);
        LightsTab.ok();
        tab.waitForSent("s2006=1");
        tab.click(R.id.master_reset);
        ((EditText) LightsTab.dialog().findViewById(R.id.old_masterpin)).setText("42");
        LightsTab.ok();
        // The pin goes out in hex: 42 is 0000002A.
        tab.waitForSent("s610=0000002A");
        // The antenna test is hidden while talkback is on.
        assertFalse(tab.isShown(R.id.antenna_test));

        tab.click(R.id.connection_talkbackplus_off);
        LightsTab.ok();
        tab.waitForSent("s2006=0");
        assertTrue(tab.isShown(R.id.antenna_test));
        // The default is true here, so reading false proves the setting was stored.
        assertFalse(MyApplication.instance.getSharedPref().getBoolean("talkbackplus", true));
    }

    @Test
    public void offlineTheBoxPageOffersReconnectAndOnlineLeavesIt() throws Exception {
        LightsTab tab = LightsTab.open(false);
        tab.waitFor(() -> tab.isShown(R.id.status_text));
        tab.click(R.id.connection_offline);
        tab.waitFor(() -> !LightsTab.service().getDeviceState().isConnected() && tab.isShown(R.id.connection_reconnect_asterabox));
        assertFalse(tab.isShown(R.id.status_text));
        assertFalse(tab.isShown(R.id.connection_offline));
        assertEquals("Go online", tab.text(R.id.connection_online));

        // Pairing needs the box: offline it only says so
        int sent = tab.box.getTransmissions().size();
        tab.click(R.id.radiopin_pair);
        assertEquals("Not connected", shadowOf(LightsTab.dialog()).getTitle().toString());
        LightsTab.ok();

        // Reconnect opens the box chooser, which unpairs first
        tab.click(R.id.connection_reconnect_asterabox);
        LightsTab.ok();
        Intent chooser = shadowOf(tab.activity).getNextStartedActivity();
        assertEquals(BluetoothDeviceActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser is told to unpair before it connects.
        assertEquals(1, chooser.getIntExtra("unpair_first", 0));

        // Neither the offline pairing attempt nor the chooser sent a pairing command.
        assertFalse(tab.box.getTransmissions().subList(sent, tab.box.getTransmissions().size()).stream().anyMatch(t -> t.contains("s2002")));

        // Online leaves the offline mode and connects again, so going offline is offered again
        tab.click(R.id.connection_online);
        tab.waitFor(() -> tab.isShown(R.id.connection_offline));
        assertFalse(LightsTab.service().isOfflineMode());
    }
}
