/*
 * Checks the lights list after the box connects: the header's light count, each row's second line
 * as derived from a light's status or input, and the transmissions sent by the row buttons,
 * identify, selection and refresh. The list fills and commands go out while the test runs, so each
 * check polls through LightsTab's waits. Transmissions are matched by their parts, with each light
 * named by its uuid.
 */
package com.pelnevik.app.library.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.box.StandInBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightsListTest {

    /**
     * Every light here is model 1; only the status word differs between lights.
     */
    static StandInBox.Light light(long uuid, String name, int status) {
        StandInBox.Light light = new StandInBox.Light(uuid, name, 1, 0);
        light.status = status;
        return light;
    }

    /**
     * Reads a row's second text line, which shows the input or the power state.
     */
    static String line2(LightsListItemView row) {
        return ((TextView) row.findViewById(R.id.node_list_item_2ndline)).getText().toString();
    }

    @Test
    public void listShowsTheLightsAndItsButtonsSendTheirCommands() throws Exception {
        // powered on (0x10000) and on AC (0x10); standby 0x04, alarm 0x01
        StandInBox.Light alpha = light(0x1001, "Alpha", 0x10010);
        // Beta adds the standby bit, Gamma lacks the power-on bit and Delta adds the alarm bit, so
        // each one's alert button below sends something different.
        StandInBox.Light beta = light(0x1002, "Beta", 0x10014);
        StandInBox.Light gamma = light(0x1003, "Gamma", 0x10);
        StandInBox.Light delta = light(0x1004, "Delta", 0x10011);
        LightsTab tab = LightsTab.open(true, alpha, beta, gamma, delta);
        // All four lights share model 1, so the default order is by name.
        tab.waitForNames("Alpha", "Beta", "Delta", "Gamma");
        LightsListItemView header = tab.view(R.id.node_list_asterabox_row);
        tab.waitFor(() -> line2(header).equals("4 lights connected"));
        assertEquals("XLR DMX", line2(tab.row("Alpha")));
        // Without the power-on bit, the second line gives the power state instead of the input.
        assertEquals("Powered off", line2(tab.row("Gamma")));

        // The row buttons: alarm, power on and standby
        tab.row("Delta").findViewById(R.id.node_list_item_alert_button).performClick();
        tab.waitForSent("s505=00001004", "s506=1", "s603=01");
        tab.row("Gamma").findViewById(R.id.node_list_item_alert_button).performClick();
        tab.waitForSent("s505=00001003", "s705=43638", "s603=01");
        tab.row("Beta").findViewById(R.id.node_list_item_alert_button).performClick();
        tab.waitForSent("s505=00001002", "s38=0", "s603=01");

        // Identify
        tab.row("Alpha").findViewById(R.id.node_editor_identify_button).performClick();
        // Only checks that an identify transmission names Alpha's uuid; its other parts are not
        // pinned.
        tab.waitFor(() -> tab.box.getTransmissions().stream().anyMatch(t -> t.contains("s602=") && t.contains("00001001")));

        // Select one, then all
        tab.row("Beta").findViewById(R.id.node_list_item_check_button).performClick();
        // The animation started by the click is played to its end before the test waits for the
        // checked state.
        LightsTab.playAnimation(tab.row("Beta").findViewById(R.id.node_list_item_check_button));
        tab.waitFor(() -> tab.row("Beta").isChecked());
        // A long press selects every row, not only the pressed one.
        tab.row("Alpha").findViewById(R.id.node_list_item_check_button).performLongClick();
        tab.waitFor(() -> tab.row("Alpha").isChecked() && tab.row("Gamma").isChecked() && tab.row("Delta").isChecked());

        // Refresh asks the lights again
        int before = tab.box.getTransmissions().size();
        tab.menu(R.id.menu_node_list_refresh);
        // The refresh must be one transmission that names both the first and the last light.
        tab.waitFor(() -> tab.box.getTransmissions().subList(before, tab.box.getTransmissions().size()).stream()
                .anyMatch(t -> t.contains("s606=") && t.contains("00001001") && t.contains("00001004")));
    }

    @Test
    public void theInputByteShowsTheActiveInputAlsoWhenAutomatic() throws Exception {
        // bit 3 marks an input chosen automatically: 10 is app control, 13 CRMX
        StandInBox.Light app = light(0x1001, "App", 0x10010);
        // 10 is input 2 with bit 3 set, and 13 is input 5 with bit 3 set; 1 has no bit 3.
        app.input = 10;
        StandInBox.Light crmx = light(0x1002, "Crmx", 0x10010);
        crmx.input = 13;
        StandInBox.Light wireless = light(0x1003, "Wireless", 0x10010);
        wireless.input = 1;
        LightsTab tab = LightsTab.open(true, app, crmx, wireless);
        tab.waitForNames("App", "Crmx", "Wireless");
        assertEquals("App control", line2(tab.row("App")));
        // The second line shows the input name, then text after a colon.
        assertEquals("CRMX: CRMX not installed", line2(tab.row("Crmx")));
        assertEquals("ASTERA WIRELESS DMX", line2(tab.row("Wireless")));
    }
}
