/*
 * Tests the reset-lamps dialog, opened from the third settings row as a fragment tagged
 * "reset_lights". One test attaches a StandInBox, waits until the core service reports a connected
 * device, and checks which transmissions the box records as each toggle is switched off. The other
 * idles the main looper past the one-minute mark and checks that the dialog is gone and its choice
 * is stored in shared preferences. sentSince looks only at transmissions after a mark, so commands
 * sent earlier cannot satisfy a later check.
 */
package com.pelnevik.app.library.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.box.StandInBox;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ResetLampsDialogTest {

    /**
     * Returns true if any transmission at index from or later contains part as a substring; when
     * from equals the list size nothing is scanned and the result is false.
     */
    private static boolean sentSince(StandInBox box, int from, String part) {
        List<String> sent = box.getTransmissions();
        for (int i = from; i < sent.size(); i++) if (sent.get(i).contains(part)) return true;
        return false;
    }

    private static ResetLampsDialog openDialog(AppPreferenceActivity settings) throws Exception {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Position 2 is the third row. The fragment may be added after the click returns, hence
        // the 2 s poll before looking it up.
        list.performItemClick(null, 2, 2);
        assertTrue(StandInBoxSupport.waitUntil(2000, () -> settings.getSupportFragmentManager().findFragmentByTag("reset_lights") != null));
        return (ResetLampsDialog) settings.getSupportFragmentManager().findFragmentByTag("reset_lights");
    }

    @Test
    public void eachToggleSendsItsCommandToTheLights() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
        // Waiting for both a core service and a connected device state makes the dialog open with
        // the box already connected.
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> MyApplication.instance.getCoreService() != null
                && MyApplication.instance.getCoreService().getDeviceState().isConnected()));
        Dialog dialog = openDialog(settings).getDialog();

        // Reset and unpair are both on at first: the lights get the combined command
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> sentSince(box, 0, "s2001=7")));
        // Each mark is taken just before a click, so the following check sees only what that click
        // caused.
        int mark = box.getTransmissions().size();
        dialog.findViewById(R.id.reset_off).performClick();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> sentSince(box, mark, "s2001=9")));
        int mark2 = box.getTransmissions().size();
        dialog.findViewById(R.id.unpair_off).performClick();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> sentSince(box, mark2, "s2000")));
        // Once both toggles are off, nothing containing "s2001=" may follow the mark; only "s2000"
        // is expected.
        assertFalse(sentSince(box, mark2, "s2001="));
    }

    @Test
    public void dialogClosesItselfAfterAMinuteAndKeepsTheChoice() throws Exception {
        AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> MyApplication.instance.getCoreService() != null));
        ResetLampsDialog fragment = openDialog(settings);
        fragment.getDialog().findViewById(R.id.reset_off).performClick();

        // Idling 59 s leaves the fragment in place; 2 s more, 61 s in total, passes the minute and
        // the dialog removes itself.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("reset_lights"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(StandInBoxSupport.waitUntil(2000, () -> settings.getSupportFragmentManager().findFragmentByTag("reset_lights") == null));
        // The default of true fails unless reset_lights was stored as false, while reset_crmx, not
        // touched by the test, must be stored as true.
        assertFalse(MyApplication.instance.getSharedPref().getBoolean("reset_lights", true));
        assertTrue(MyApplication.instance.getSharedPref().getBoolean("reset_crmx", false));
    }
}
