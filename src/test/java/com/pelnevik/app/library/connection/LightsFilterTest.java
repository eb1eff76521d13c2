/*
 * Drives the lights list's filter page through a chain of sort and filter tiles on four lights,
 * checking after each step, with waitForNames, the names the list shows and their order. Each step
 * opens the page from the options menu, taps tiles and returns with the back button. Choices carry
 * over between steps, so the alarm sort picked early still orders the list while later type, set
 * and alarm filters narrow it.
 */
package com.pelnevik.app.library.connection;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.box.StandInBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightsFilterTest {

    /**
     * Builds a light with the given model, battery and status word; the constructor's last
     * argument is 0 for every light here.
     */
    static StandInBox.Light light(long uuid, String name, int model, int battery, int status) {
        StandInBox.Light light = new StandInBox.Light(uuid, name, model, 0);
        light.battery = battery;
        light.status = status;
        return light;
    }

    @Test
    public void sortTilesOrderTheListAndFiltersNarrowIt() throws Exception {
        // Tube lights are model 1, bulbs model 2; Gamma has its alarm on; Alpha and Gamma are in set 3
        StandInBox.Light alpha = light(0x2001, "Alpha", 1, 30, 0x10010);
        StandInBox.Light beta = light(0x2002, "Beta", 2, 90, 0x10010);
        StandInBox.Light gamma = light(0x2003, "Gamma", 1, 60, 0x10011);
        StandInBox.Light delta = light(0x2004, "Delta", 1, 100, 0x10010);
        alpha.sets[0] = 3;
        gamma.sets[0] = 3;
        LightsTab tab = LightsTab.open(true, alpha, beta, gamma, delta);
        // The fixture is stored before the filter page is first opened.
        TargetDbHelper.addFixture("Stage", 3, 2, 1);
        // model, then name
        tab.waitForNames("Alpha", "Delta", "Gamma", "Beta");

        tab.menu(R.id.menu_node_list_filter);
        // The name sort ignores the model, so Beta (model 2) moves up from last place to second.
        tab.tile(R.id.sort_scroll_view, SelectionQuery.SORT_NAME);
        tab.click(R.id.node_list_back_button);
        tab.waitForNames("Alpha", "Beta", "Delta", "Gamma");

        // by signal (all -60 dBm here, then the uuid), which the rows then show
        tab.menu(R.id.menu_node_list_filter);
        tab.tile(R.id.sort_scroll_view, SelectionQuery.SORT_RSSI);
        tab.click(R.id.node_list_back_button);
        // All four signals are equal, so the uuid decides: 0x2001 to 0x2004 gives Alpha, Beta,
        // Gamma, Delta.
        tab.waitForNames("Alpha", "Beta", "Gamma", "Delta");
        // Under the signal sort, the row's address field shows the signal value.
        assertEquals("-60dBm", ((TextView) tab.row("Beta").findViewById(R.id.node_list_item_dmx_address)).getText().toString());

        tab.menu(R.id.menu_node_list_filter);
        tab.tile(R.id.sort_scroll_view, SelectionQuery.SORT_BATTERY);
        tab.click(R.id.node_list_back_button);
        // Battery ascending: Alpha 30, Gamma 60, Beta 90, Delta 100.
        tab.waitForNames("Alpha", "Gamma", "Beta", "Delta");

        tab.menu(R.id.menu_node_list_filter);
        tab.tile(R.id.sort_scroll_view, SelectionQuery.SORT_ALARM);
        // The model-1 type tile drops Beta, and the alarm sort puts Gamma first because its status
        // has the alarm bit.
        tab.tile(R.id.type_scroll_view, SelectionQuery.PRODID_OFFSET + 1);
        tab.click(R.id.node_list_back_button);
        tab.waitForNames("Gamma", "Alpha", "Delta");

        tab.menu(R.id.menu_node_list_filter);
        // Tapping PLACEHOLDER clears the type filter before set 3 narrows the list to Alpha and
        // Gamma; Gamma stays first.
        tab.tile(R.id.type_scroll_view, SelectionQuery.PLACEHOLDER);
        tab.tile(R.id.sets_scroll_view, 3);
        tab.click(R.id.node_list_back_button);
        tab.waitForNames("Gamma", "Alpha");

        tab.menu(R.id.menu_node_list_filter);
        tab.tile(R.id.sets_scroll_view, SelectionQuery.PLACEHOLDER);
        // With the set filter cleared, the alarm filter leaves only Gamma.
        tab.tile(R.id.other_scroll_view, SelectionQuery.FILTER_ALARM);
        tab.click(R.id.node_list_back_button);
        tab.waitForNames("Gamma");

        // The list's filter row clears the filters and keeps the sort
        tab.click(R.id.node_list_filter_clear_button);
        // All four come back, and Gamma is still first under the alarm sort.
        tab.waitForNames("Gamma", "Alpha", "Beta", "Delta");
    }
}
