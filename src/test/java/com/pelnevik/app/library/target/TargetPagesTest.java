package com.pelnevik.app.library.target;

import static com.pelnevik.app.library.target.TargetsTabSupport.add;
import static com.pelnevik.app.library.target.TargetsTabSupport.checkedLabels;
import static com.pelnevik.app.library.target.TargetsTabSupport.chooseEditOption;
import static com.pelnevik.app.library.target.TargetsTabSupport.confirm;
import static com.pelnevik.app.library.target.TargetsTabSupport.observed;
import static com.pelnevik.app.library.target.TargetsTabSupport.stored;
import static com.pelnevik.app.library.target.TargetsTabSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.DragEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelnevik.app.library.AsteraActivity;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.programs.ProgramTile;
import com.pelnevik.box.StandInBox;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Tests of checking, editing, removing and moving tiles on the targets tab.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetPagesTest {
    /**
     * Returns the first shown program tile with this name, depth first, or null.
     */
    private static ProgramTile programTile(View view, String name) {
        if (view instanceof ProgramTile && view.isShown() && name.equals(((ProgramTile) view).getProgram().getName())) {
            return (ProgramTile) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ProgramTile tile = programTile(((ViewGroup) view).getChildAt(i), name);
                if (tile != null) return tile;
            }
        }
        return null;
    }

    @Test
    public void tappedTargetIsWhatTheNextProgramAddresses() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        AsteraActivity activity = TargetsTabSupport.openTargetsTab(2);

        // The seeded "All lights" is checked; tapping the model target checks it instead
        tap(activity, "Tube light");
        // All lights stands alone, so checking another target unchecks it.
        assertEquals(Arrays.asList("Tube light"), checkedLabels());
        observed("Tube light");

        // A program started on the programs tab goes to the model (s84), not to all lights (s99)
        activity.findViewById(R.id.tab_programs).performClick();
        // The count is taken first so only the program's own transmissions are examined.
        int before = box.getTransmissions().size();
        programTile(activity.getWindow().getDecorView(), "Red").performClick();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> box.getTransmissions().size() > before
                && box.getTransmissions().subList(before, box.getTransmissions().size()).toString().contains("s84=1&")));
        // This check runs after the wait, so the new transmissions are already in and none of them
        // may name s99.
        assertFalse(box.getTransmissions().subList(before, box.getTransmissions().size()).toString().contains("s99="));
    }

    @Test
    public void tapsFollowTheRulesForAllLightsTappingAndOtherTargets() throws Exception {
        StandInBoxSupport.attach("V5.3.0.EU", false);
        TargetsTabSupport.connected();
        // Two added targets take tiles 3 and 4, hence openTargetsTab(4).
        add(() -> TargetDbHelper.addFixture("Sync A", 5, 1, 65535), "Sync A");
        add(() -> TargetDbHelper.addTappingTarget(65535), "By tapping");
        AsteraActivity activity = TargetsTabSupport.openTargetsTab(4);

        // Other targets uncheck only all lights and tapping, so they add up
        tap(activity, "Sync A");
        assertEquals(Arrays.asList("Sync A"), checkedLabels());
        tap(activity, "Tube light");
        // Labels come in tile order (the tube is seeded before Sync A), not in the order they were
        // tapped.
        assertEquals(Arrays.asList("Tube light", "Sync A"), checkedLabels());
        // Tapping and all lights stand alone
        tap(activity, "By tapping");
        assertEquals(Arrays.asList("By tapping"), checkedLabels());
        tap(activity, "Sync A");
        assertEquals(Arrays.asList("Sync A"), checkedLabels());
        tap(activity, "All lights");
        assertEquals(Arrays.asList("All lights"), checkedLabels());
        // A second tap unchecks
        tap(activity, "All lights");
        assertEquals(Collections.emptyList(), checkedLabels());
    }

    @Test
    public void editOptionsRemoveTheTileTheCheckedTilesAndThePage() throws Exception {
        StandInBoxSupport.attach("V5.3.0.EU", false);
        TargetsTabSupport.connected();
        add(() -> TargetDbHelper.addFixture("Sync A", 5, 1, 65535), "Sync A");
        add(() -> TargetDbHelper.addTappingTarget(65535), "By tapping");
        // Only Far is added with 65536 instead of 65535. It is the target that survives the page
        // removal below and moves down to page 0.
        add(() -> TargetDbHelper.addFixture("Far", 9, 1, 65536), "Far");
        AsteraActivity activity = TargetsTabSupport.openTargetsTab(4);

        tap(activity, "Sync A");
        tap(activity, "Tube light");
        observed("Tube light", "Sync A");
        // Both checked tiles go in one removal with one confirmation.
        chooseEditOption(activity, "Remove checked tiles");
        confirm();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> stored("Sync A") == null && stored("Tube light") == null));

        tap(activity, "By tapping");
        observed("By tapping");
        chooseEditOption(activity, "Remove tile");
        confirm();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> stored("By tapping") == null));
        assertEquals(0, stored("All lights").index);

        // Removing page 0 deletes what is on it and moves the next page down
        chooseEditOption(activity, "Remove page");
        // Nothing is checked at this point, and the page removed is page 0.
        confirm();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> stored("All lights") == null && stored("Far").index == 0));
        // Only Far is left.
        assertEquals(1, TargetDbHelper.getAllTargets().size());
    }

    @Test
    public void editRenamesAndMoveModeStoresTheDroppedPlace() throws Exception {
        StandInBoxSupport.attach("V5.3.0.EU", false);
        AsteraActivity activity = TargetsTabSupport.openTargetsTab(2);

        tap(activity, "Tube light");
        observed("Tube light");
        // A target that is not a set opens a rename dialog rather than an editor activity.
        chooseEditOption(activity, "Edit");
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) rename.findViewById(R.id.set_name);
        assertEquals("Tube light", name.getText().toString());
        name.setText("Stage tube");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> stored("Stage tube") != null));

        // Move mode: only the cancel action is shown; a tile dropped on the first cell goes there
        chooseEditOption(activity, "Move tiles");
        // In move mode the add and edit actions are hidden.
        Menu menu = TargetsTabSupport.menu(activity);
        assertTrue(menu.findItem(R.id.menu_move_mode_cancel).isVisible());
        assertFalse(menu.findItem(R.id.menu_add_target).isVisible());
        assertFalse(menu.findItem(R.id.menu_edit_target).isVisible());
        TargetTile tube = TargetsTabSupport.tile(activity, "Stage tube");
        TargetTile first = TargetsTabSupport.tile(activity, "All lights");
        // The long click starts the drag; the drop below is dispatched by hand.
        tube.performLongClick();
        // The targets tab's own drop view (the programs tab has one too)
        View drop = null;
        // Walks up from the first tile so that the first drop view found belongs to the targets
        // tab.
        for (View v = first; drop == null; v = (View) v.getParent()) drop = v.findViewById(R.id.drop_view);
        int[] at = new int[2], origin = new int[2];
        first.getLocationInWindow(at);
        drop.getLocationInWindow(origin);
        // Drop coordinates are relative to the drop view: the tile's window position minus the
        // drop view's, plus half the tile's size, which aims at the tile's centre.
        drop.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, at[0] - origin[0] + first.getWidth() / 2,
                at[1] - origin[1] + first.getHeight() / 2, 0, 0, 0, tube, null, null, null, null, false));
        // The tile already in the first cell is pushed along to index 1.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> stored("Stage tube").index == 0 && stored("All lights").index == 1));
    }
}
