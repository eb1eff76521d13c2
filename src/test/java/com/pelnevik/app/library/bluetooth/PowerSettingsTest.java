package com.pelnevik.app.library.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.box.StandInBox;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerSettingsTest {
    @Test
    public void runtimeAndStandbyGoOutAndTheScheduleIsReadBack() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        CoreService service = StandInBoxSupport.connected(box);
        int from = box.getTransmissions().size();

        PowerSettings.setRuntime(5.5f, true);
        PowerSettings.sendStandbyOn(true);
        PowerSettings.StandbySchedule schedule = PowerSettings.createSchedule(PowerSettings.SCHEDULE_ON);
        schedule.enabled = true;
        schedule.hour = 21;
        schedule.minute = 30;
        PowerSettings.updateSchedule(schedule);
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> StandInBoxSupport.sentAfter(box, from, "&sh5010=") != null));

        // 5.5 hours in 1/32768 h, scheme 1 (up to 8 h), to all lights, each after the startup command
        List<String> sent = box.getTransmissions().subList(from, box.getTransmissions().size());
        int runtime = sent.indexOf("&sh7007=0&s2012=0&s2003=0&&s2011=1&s99=19&s2061=180224&s55=1&s2012=1");
        assertTrue(sent.toString(), runtime > 0 && sent.get(runtime - 1).equals("&s2000"));
        int standby = sent.indexOf("&sh7007=0&s2012=0&s2003=0&&s2011=1&s99=19&s38=1&s2012=1");
        assertTrue(sent.toString(), standby > runtime && sent.get(standby - 1).equals("&s2000"));
        String sh5010 = StandInBoxSupport.sentAfter(box, from, "&sh5010=").substring(8);
        assertTrue(sh5010, sh5010.matches("[0-9A-F]{16}0002"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(Long.parseLong(sh5010.substring(0, 16), 16) * 1000);
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // Forgotten in memory, the schedule is asked again after a re-init and parsed back from the box
        PowerSettings.StandbySchedule on = PowerSettings.getStandbyOn();
        on.enabled = false;
        on.hour = 0;
        on.minute = 0;
        int asked = box.getTransmissions().size();
        service.sendInitCommands();
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> PowerSettings.getStandbyOn().loaded && PowerSettings.getStandbyOff().loaded));
        assertNotNull(StandInBoxSupport.sentAfter(box, asked, "s5011=2"));
        assertTrue(on.enabled);
        assertEquals(21, on.hour);
        assertEquals(30, on.minute);
        assertEquals(false, PowerSettings.getStandbyOff().enabled);
    }
}
