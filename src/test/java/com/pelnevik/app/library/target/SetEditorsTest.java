/*
 * Tests the sync and flow set editors, opened through the add screen or from the Edit option of a
 * stored tile. The helpers read a text view, type a value and confirm it with Done, and follow the
 * add menu to the intent of a chosen editor. Each editor previews its set through transmissions
 * the StandInBox records and clamps or keeps the typed set number. On save it stores a target that
 * the tests read back with stored, polling because the box and the database update asynchronously.
 * The flow test first walks the size step from 2 to 32 positions, then steps through the positions
 * one by one.
 */
package com.pelnevik.app.library.target;

import static com.pelnevik.app.library.target.TargetsTabSupport.add;
import static com.pelnevik.app.library.target.TargetsTabSupport.chooseEditOption;
import static com.pelnevik.app.library.target.TargetsTabSupport.observed;
import static com.pelnevik.app.library.target.TargetsTabSupport.sent;
import static com.pelnevik.app.library.target.TargetsTabSupport.stored;
import static com.pelnevik.app.library.target.TargetsTabSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnevik.app.library.AsteraActivity;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.box.StandInBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetEditorsTest {
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Types a value into a field and confirms it with the keyboard's Done
    private static void enter(Activity activity, int id, String value) {
        EditText field = (EditText) activity.findViewById(id);
        field.setText(value);
        // onEditorAction with IME_ACTION_DONE triggers the field's action handling as the keyboard
        // would, so the editor applies the typed value.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    // The add screen's sync or flow choice, as the targets tab's add action opens it
    private static Intent choose(AsteraActivity activity, int choice) {
        shadowOf(activity).clickMenuItem(R.id.menu_add_target);
        AddTargetActivity add = Robolectric.buildActivity(AddTargetActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        add.findViewById(choice).performClick();
        // Returns the intent the chosen button started without launching it, so the caller builds
        // the editor from it.
        return shadowOf(add).getNextStartedActivity();
    }

    @Test
    public void syncEditorPreviewsTheClampedNumberAndSavesTheSet() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        AsteraActivity activity = TargetsTabSupport.openTargetsTab(2);
        EditSyncActivity editor = Robolectric.buildActivity(EditSyncActivity.class, choose(activity, R.id.add_sync_set))
                .setup().get();

        // A new set takes the box's free number and shows it on the lights
        assertEquals("1", text(editor, R.id.set_id));
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> sent(box, "s58=1", "s59=1", "s57=1")));
        // 300 is above the range, so the field shows 254 and the preview is sent again with that
        // number.
        enter(editor, R.id.set_id, "300");
        assertEquals("254", text(editor, R.id.set_id));
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> sent(box, "s58=1", "s59=254", "s57=1")));

        ((EditText) editor.findViewById(R.id.set_name)).setText("Stage left");
        // The mark limits the check to transmissions after save, where an exact "&s2000" entry
        // must appear.
        int before = box.getTransmissions().size();
        shadowOf(editor).clickMenuItem(R.id.menu_general_save);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> box.getTransmissions().subList(before, box.getTransmissions().size()).contains("&s2000")));
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> TargetsTabSupport.tile(activity, "Stage left") != null));
        LightCommand set = stored("Stage left");
        assertEquals(1, set.type);
        assertEquals(254, set.setNumber);
        assertEquals(1, set.setSize);
        // The saved sync set has type 1, size 1 and number 254, and index 2 after the two seeded
        // targets.
        assertEquals(2, set.index);
    }

    @Test
    public void syncEditorSavesTheLastNumberWhenTheFieldIsEmpty() throws Exception {
        StandInBoxSupport.attach("V5.3.0.EU", false);
        AsteraActivity activity = TargetsTabSupport.openTargetsTab(2);
        EditSyncActivity editor = Robolectric.buildActivity(EditSyncActivity.class, choose(activity, R.id.add_sync_set))
                .setup().get();
        enter(editor, R.id.set_id, "12");
        // An empty entry keeps the last accepted number, so 12 is what gets saved.
        enter(editor, R.id.set_id, "");
        ((EditText) editor.findViewById(R.id.set_name)).setText("Stage right");
        shadowOf(editor).clickMenuItem(R.id.menu_general_save);
        assertTrue(editor.isFinishing());
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> stored("Stage right") != null));
        assertEquals(12, stored("Stage right").setNumber);
    }

    @Test
    public void flowEditorSizesStepsThroughThePositionsAndSaves() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        AsteraActivity activity = TargetsTabSupport.openTargetsTab(2);
        EditFlowActivity editor = Robolectric.buildActivity(EditFlowActivity.class, choose(activity, R.id.add_flow_set))
                .setup().get();
        Button prev = (Button) editor.findViewById(R.id.prev);
        Button next = (Button) editor.findViewById(R.id.next);

        // The size step runs from 2 to 32 positions; save waits for it to end
        assertEquals("Positions: 2", text(editor, R.id.position_description));
        assertFalse(prev.isEnabled());
        assertFalse(TargetsTabSupport.menu(editor).findItem(R.id.menu_general_save).isVisible());
        int clicks = 0;
        while (next.isEnabled()) {
            next.performClick();
            clicks++;
        }
        // 30 next clicks take the size from 2 to 32, where next becomes disabled; 29 prev clicks
        // then bring it back to 3.
        assertEquals(30, clicks);
        assertEquals("Positions: 32", text(editor, R.id.position_description));
        for (int i = 0; i < 29; i++) prev.performClick();
        assertEquals("Positions: 3", text(editor, R.id.position_description));

        // Then each position is shown on the lights, numbered from 1
        editor.findViewById(R.id.next_step_button).performClick();
        assertTrue(TargetsTabSupport.menu(editor).findItem(R.id.menu_general_save).isVisible());
        assertEquals("Position 1 of 3", text(editor, R.id.position_description));
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> sent(box, "s58=3", "s59=1", "s57=1")));
        next.performClick();
        next.performClick();
        assertEquals("Position 3 of 3", text(editor, R.id.position_description));
        // Next is disabled at the last position, and the preview for position 3 is sent.
        assertFalse(next.isEnabled());
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> sent(box, "s58=3", "s59=1", "s57=3")));
        // A number below the range becomes 1; an empty one keeps it
        enter(editor, R.id.set_id, "0");
        assertEquals("1", text(editor, R.id.set_id));
        enter(editor, R.id.set_id, "");
        assertEquals("1", text(editor, R.id.set_id));

        // No name was typed, and the set is saved as "Flow set" with size 3 and number 1.
        shadowOf(editor).clickMenuItem(R.id.menu_general_save);
        assertTrue(editor.isFinishing());
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> stored("Flow set") != null));
        assertEquals(3, stored("Flow set").setSize);
        assertEquals(1, stored("Flow set").setNumber);
    }

    @Test
    public void storedSetsOpenInTheirEditorFromTheEditMenu() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        TargetsTabSupport.connected();
        // The id returned for "Flow B" is kept to show that editing updates the same row rather
        // than adding a new one.
        long flowId = add(() -> TargetDbHelper.addFixture("Flow B", 6, 4, 65535), "Flow B").id;
        add(() -> TargetDbHelper.addFixture("Sync A", 5, 1, 65535), "Sync A");
        AsteraActivity activity = TargetsTabSupport.openTargetsTab(4);

        // A set of more than one position opens the flow editor, without the size step
        tap(activity, "Flow B");
        observed("Flow B");
        chooseEditOption(activity, "Edit");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditFlowActivity.class.getName(), intent.getComponent().getClassName());
        EditFlowActivity flow = Robolectric.buildActivity(EditFlowActivity.class, intent).setup().get();
        assertEquals("Flow B", text(flow, R.id.set_name));
        assertEquals("6", text(flow, R.id.set_id));
        // A stored set of 4 positions opens at "Position 1 of 4" with its number 6, skipping the
        // size step.
        assertEquals("Position 1 of 4", text(flow, R.id.position_description));
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> sent(box, "s58=4", "s59=6", "s57=1")));
        ((EditText) flow.findViewById(R.id.set_name)).setText("Flow C");
        shadowOf(flow).clickMenuItem(R.id.menu_general_save);
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> stored("Flow C") != null));
        assertEquals(flowId, stored("Flow C").id);
        assertEquals(4, stored("Flow C").setSize);
        // After the rename the id and size are kept and the old name no longer exists.
        assertNull(stored("Flow B"));

        // A sync set opens the sync editor; going back ends the preview and keeps the set
        tap(activity, "Flow C");
        tap(activity, "Sync A");
        observed("Sync A");
        chooseEditOption(activity, "Edit");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditSyncActivity.class.getName(), intent.getComponent().getClassName());
        EditSyncActivity sync = Robolectric.buildActivity(EditSyncActivity.class, intent).setup().get();
        assertEquals("5", text(sync, R.id.set_id));
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> sent(box, "s58=1", "s59=5", "s57=1")));
        ((EditText) sync.findViewById(R.id.set_name)).setText("Not saved");
        // Going back must send "&s2000" after this mark and finish without saving, so number 5
        // stays and "Not saved" is never stored.
        int before = box.getTransmissions().size();
        sync.onBackPressed();
        assertTrue(sync.isFinishing());
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> box.getTransmissions().subList(before, box.getTransmissions().size()).contains("&s2000")));
        assertEquals(5, stored("Sync A").setNumber);
        assertNull(stored("Not saved"));
    }
}
