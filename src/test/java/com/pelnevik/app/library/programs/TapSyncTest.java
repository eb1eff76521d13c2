package com.pelnevik.app.library.programs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.box.StandInBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapSyncTest {
    @Test
    public void tapsSetTheTempoOfATimedProgram() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        CoreService service = StandInBoxSupport.connected(box);
        TargetDbHelper.uncheckAll();
        TargetDbHelper.setChecked(1, true);
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> service.getBox().getCheckedTargets().size() == 1));
        Program program = new Program();
        program.resetDefaults();
        program.setTimed(true);
        service.sendProgram(program, true, true);
        int from = box.getTransmissions().size();

        // Three taps 400 ms apart, as the tap-sync tile gives them
        for (int i = 0; i < 3; i++) {
            if (i > 0) Thread.sleep(400);
            TapSyncHelper.tap();
        }
        // The mean interval, as the clock saw the taps
        int interval = TapSyncHelper.getTapIntervalMs();
        assertTrue("" + interval, interval >= 400 && interval < 1000);
        assertTrue(TapSyncHelper.isActive());
        // In tens of milliseconds
        String tempo = "&s99=19&s60=" + TapSyncHelper.getEncodedInterval() + "&";
        assertEquals(Math.round(interval / 10.0f * 1.001f), TapSyncHelper.getEncodedInterval());
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> StandInBoxSupport.sentAfter(box, from, tempo) != null));
        assertEquals(interval, MyApplication.instance.getSharedPref().getLong("sp_tap_sync_interval", 0));
    }
}
