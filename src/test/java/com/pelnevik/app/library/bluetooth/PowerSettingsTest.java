/*
 * Checks that standby schedules held on the box are read back into PowerSettings after
 * sendInitCommands. The test first writes an on schedule for 21:30 today through an sh5010
 * parameter. It then re-inits and waits until both the on and the off schedule are marked loaded.
 */
package com.pelnevik.app.library.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.box.StandInBox;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerSettingsTest {
    @Test
    public void theStandbySchedulesAreReadBackFromTheBox() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        CoreService service = StandInBoxSupport.connected(box);

        // The box holds an on schedule at 21:30, set there earlier
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 21);
        at.set(Calendar.MINUTE, 30);
        CommandMessage set = new CommandMessage();
        // The value is the time in whole seconds since the epoch as 16 upper-case hex digits,
        // followed by "0002". For example, 1 second would give 0000000000000001 and then 0002.
        set.putParam("sh5010", String.format("%016X0002", at.getTimeInMillis() / 1000));
        service.enqueue(set, true);
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> StandInBoxSupport.sentAfter(box, 0, "&sh5010=") != null));

        // After a re-init the info tick asks for both schedules and parses them back
        int asked = box.getTransmissions().size();
        service.sendInitCommands();
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> PowerSettings.getStandbyOn().loaded && PowerSettings.getStandbyOff().loaded));
        assertNotNull(StandInBoxSupport.sentAfter(box, asked, "s5011=2"));
        PowerSettings.StandbySchedule on = PowerSettings.getStandbyOn();
        assertTrue(on.enabled);
        assertEquals(21, on.hour);
        assertEquals(30, on.minute);
        // Only an on schedule was written, so the off schedule must come back disabled.
        assertEquals(false, PowerSettings.getStandbyOff().enabled);
    }
}
