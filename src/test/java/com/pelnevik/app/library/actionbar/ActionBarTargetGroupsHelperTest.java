package com.pelnevik.app.library.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.CheckBox;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.settings.AboutActivity;
import com.pelnevik.app.library.target.LightCommand;
import com.pelnevik.box.StandInBox;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionBarTargetGroupsHelperTest {

    // A view of the popup window that the groups menu item opens
    private static View popupView(int id) {
        // The popup lives in a window of its own, not in the activity's, so every window root is
        // searched. Requiring isShown skips roots that are no longer shown. Null is returned when
        // no shown root has the id, and callers that cast and use the result would then throw.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = root.findViewById(id);
            if (view != null && root.isShown()) return view;
        }
        return null;
    }

    /**
     * Returns -1 while no groups target is stored, so callers can wait for the asynchronous insert
     * with storedGroups() != -1; otherwise it returns the stored groupId.
     */
    private static int storedGroups() {
        LightCommand groups = TargetDbHelper.getGroupsTarget();
        return groups == null ? -1 : groups.groupId;
    }

    /**
     * Searches from the end, so the result is the index of the most recent transmission holding
     * the fragment, or -1 if none does. The second setup click relies on this to compare the order
     * of two transmissions.
     */
    private static int lastIndexOf(StandInBox box, String part) {
        List<String> sent = box.getTransmissions();
        for (int i = sent.size() - 1; i >= 0; i--) if (sent.get(i).contains(part)) return i;
        return -1;
    }

    @Test
    public void choosingGroupsUpdatesTheTargetAndSetupSendsTheGroupCommand() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> MyApplication.instance.getCoreService() != null
                && MyApplication.instance.getCoreService().getDeviceState().isConnected()));
        // The groups target, as the add-target screen creates it
        TargetDbHelper.addGroups(3);
        // addGroups does not finish at once, so the test waits for the stored target before
        // opening the popup, which shows what is stored.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> storedGroups() != -1));

        shadowOf(activity).clickMenuItem(R.id.menu_target_groups);
        // A new groups target holds all four groups
        CheckBox group1 = (CheckBox) popupView(R.id.target_group_checkbox1);
        CheckBox group4 = (CheckBox) popupView(R.id.target_group_checkbox4);
        assertTrue(group1.isChecked() && group4.isChecked());
        group4.performClick();
        // Each checkbox click rewrites the stored groups value. 17 and 15 are the values expected
        // after unchecking group 4 and then group 1.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> storedGroups() == 17));
        group1.performClick();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> storedGroups() == 15));

        Button setup2 = (Button) popupView(R.id.target_group_setup_button2);
        setup2.performClick();
        // The first click on setup button 2 must send a transmission with s31=2, and that same
        // transmission must also carry s2001=4.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> lastIndexOf(box, "s31=2") >= 0));
        String setup = box.getTransmissions().get(lastIndexOf(box, "s31=2"));
        assertTrue(setup, setup.contains("s2001=4"));
        assertEquals(activity.getString(R.string.done), setup2.getText().toString());
        // While group 2 is in setup, its button reads done and the other setup button is disabled.
        assertFalse(popupView(R.id.target_group_setup_button1).isEnabled());

        setup2.performClick();
        // The second click ends setup. An s2000 transmission must come after the s31=2 one, and
        // both buttons return to their normal state.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> lastIndexOf(box, "s2000") > lastIndexOf(box, "s31=2")));
        assertEquals(activity.getString(R.string.setup_group), setup2.getText().toString());
        assertTrue(popupView(R.id.target_group_setup_button1).isEnabled());
    }

    @Test
    public void popupShowsTheStoredGroupsAndIgnoresTheBoxesDuringSetup() throws Exception {
        // No box is attached here, so the test waits only for the core service, not for a
        // connection.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> MyApplication.instance.getCoreService() != null));
        TargetDbHelper.addGroups(3);
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> storedGroups() != -1));
        TargetDbHelper.updateGroups(16);
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> storedGroups() == 16));

        shadowOf(activity).clickMenuItem(R.id.menu_target_groups);
        boolean[] checked = new boolean[4];
        int[] ids = { R.id.target_group_checkbox1, R.id.target_group_checkbox2, R.id.target_group_checkbox3, R.id.target_group_checkbox4 };
        for (int i = 0; i < 4; i++) checked[i] = ((CheckBox) popupView(ids[i])).isChecked();
        // The stored value 16 is shown as groups 3 and 4 checked.
        assertEquals("[false, false, true, true]", java.util.Arrays.toString(checked));

        // With a setup running, a checkbox click must leave the stored value alone. The 500 ms
        // wait gives any asynchronous write time to land before the check that it is still 16.
        popupView(R.id.target_group_setup_button1).performClick();
        popupView(R.id.target_group_checkbox4).performClick();
        StandInBoxSupport.waitUntil(500, () -> false);
        assertEquals(16, storedGroups());
    }
}
