/*
 * Robolectric tests of the talkback editors for sync and flow sets, run against a StandInBox that
 * reports lights set up by each test. Each test waits until the lights database knows those
 * lights, opens the targets tab, and reaches an editor either through the add screen's set choice
 * or through a stored set's Edit option. The editor is then built from the intent that was
 * started. The checks cover the lights' set slots as the box holds them, the targets stored in the
 * database, and the dialogs the editor shows. Small recursive helpers search view trees for
 * visible light rows and for text views.
 */
package com.pelnevik.app.library.target;

import static com.pelnevik.app.library.target.TargetsTabSupport.add;
import static com.pelnevik.app.library.target.TargetsTabSupport.sent;
import static com.pelnevik.app.library.target.TargetsTabSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnevik.app.library.AsteraActivity;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.connection.LightsListItemView;
import com.pelnevik.app.library.database.LightsContentProvider;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.box.StandInBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TalkbackEditorsTest {
    /**
     * Depth-first in child order, this collects shown light rows that have info and a nonzero node
     * id. Rows without info, or with node id 0, are skipped but still searched for children.
     */
    private static void rows(View view, List<LightsListItemView> out) {
        if (view instanceof LightsListItemView && view.isShown() && ((LightsListItemView) view).getLightInfo() != null
                && ((LightsListItemView) view).getLightInfo().nodeId != 0) out.add((LightsListItemView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) rows(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static List<LightsListItemView> rows(View root) {
        List<LightsListItemView> out = new ArrayList<>();
        rows(root, out);
        return out;
    }

    /**
     * Returns the first shown TextView whose text equals the given text exactly, or null. Callers
     * click the result directly, so a missing view fails with a NullPointerException.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // Waits until the lights database holds the box's lights with their info and names
    private static void lightsKnown(int count) throws InterruptedException {
        // Waits for exact equality, so more known lights than count also keeps it waiting until
        // the 10 s timeout. The cursor is closed on each poll.
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> {
            Cursor cursor = MyApplication.instance.getContentResolver().query(LightsContentProvider.CONTENT_URI,
                    new String[] { "uuid" }, "info_received > 0 AND name_received > 0", null, null);
            int known = cursor.getCount();
            cursor.close();
            return known == count;
        }));
    }

    // The add screen's set choice with a talkback box, as the targets tab's add action opens it
    private static Intent choose(AsteraActivity activity, int choice) {
        // The menu action only records the started intent; AddTargetActivity is built from that
        // intent, and the choice's own intent is returned without being launched.
        shadowOf(activity).clickMenuItem(R.id.menu_add_target);
        AddTargetActivity add = Robolectric.buildActivity(AddTargetActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        add.findViewById(choice).performClick();
        return shadowOf(add).getNextStartedActivity();
    }

    // Adds every light the box reported through the set editor's add row and its lights dialog
    private static void addAllLights(FragmentActivity editor) throws InterruptedException {
        withText(editor.getWindow().getDecorView(), "Add").performClick();
        // Idling lets the dialog fragment tagged "addlights" show before it is looked up.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("addlights");
        // The wait needs exactly two rows, so this helper fits only tests whose box reports two
        // lights, and every row is selected before OK.
        assertTrue(StandInBoxSupport.waitUntil(8000, () -> rows(dialog.getDialog().getWindow().getDecorView()).size() == 2));
        for (LightsListItemView row : rows(dialog.getDialog().getWindow().getDecorView())) row.performClick();
        dialog.getDialog().findViewById(R.id.button_ok).performClick();
    }

    @Test
    public void newSyncSetTakesTheFreeNumberAndTheChosenLights() throws Exception {
        StandInBox.Light left = new StandInBox.Light(0x1001, "Left", 1, 1);
        StandInBox.Light right = new StandInBox.Light(0x1002, "Right", 1, 1);
        // The lights start in no set, and the true flag is what every talkback test here attaches
        // with.
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", true, left, right);
        TargetsTabSupport.connected();
        lightsKnown(2);
        // A stored set numbered 1 makes 2 the first free number for the new set.
        add(() -> TargetDbHelper.addFixture("Sync A", 1, 1, 65535), "Sync A");
        AsteraActivity activity = TargetsTabSupport.openTargetsTab(3);
        EditSyncActivityTalkback editor = Robolectric.buildActivity(EditSyncActivityTalkback.class,
                choose(activity, R.id.add_sync_set)).setup().get();

        // Set 1 is taken, so the new set is 2; the box frees it and asks the lights to join it
        assertEquals("2", ((TextView) editor.findViewById(R.id.set_id)).getText().toString());
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> sent(box, "s607=8C9A02")));
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> sent(box, "s612=0100ADD%20TO%20SET%202%20%3F")));

        addAllLights(editor);
        // Both lights take set 2 in their first set slot, and the test also checks that left gets
        // position 1 and right gets size 1.
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> left.sets[0] == 2 && right.sets[0] == 2));
        assertEquals(1, left.setPositions[0]);
        assertEquals(1, right.setSizes[0]);
        // The new set is stored with number 2 and size 1.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> stored("Sync set") != null));
        assertEquals(2, stored("Sync set").setNumber);
        assertEquals(1, stored("Sync set").setSize);
    }

    @Test
    public void tappedLightLeavesTheSetAndFinishingOffersTheTestPattern() throws Exception {
        StandInBox.Light left = new StandInBox.Light(0x1001, "Left", 1, 1);
        StandInBox.Light right = new StandInBox.Light(0x1002, "Right", 1, 1);
        // Both lights already hold set 2 with size 1 and position 1 before the box is attached,
        // which matches the stored Sync B.
        for (StandInBox.Light light : new StandInBox.Light[] { left, right }) {
            light.sets[0] = 2;
            light.setSizes[0] = 1;
            light.setPositions[0] = 1;
        }
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", true, left, right);
        TargetsTabSupport.connected();
        lightsKnown(2);
        add(() -> TargetDbHelper.addFixture("Sync B", 2, 1, 65535), "Sync B");
        AsteraActivity activity = TargetsTabSupport.openTargetsTab(3);
        // Tap, wait until the set is observed, then choose Edit; the started intent must open the
        // sync editor.
        TargetsTabSupport.tap(activity, "Sync B");
        TargetsTabSupport.observed("Sync B");
        TargetsTabSupport.chooseEditOption(activity, "Edit");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditSyncActivityTalkback.class.getName(), intent.getComponent().getClassName());
        ActivityController<EditSyncActivityTalkback> controller = Robolectric.buildActivity(EditSyncActivityTalkback.class, intent).setup();

        // Turned while a light's menu is open, the editor comes back with its list and the menu closes
        assertTrue(StandInBoxSupport.waitUntil(8000, () -> rows(controller.get().getWindow().getDecorView()).size() == 2));
        rows(controller.get().getWindow().getDecorView()).get(0).performClick();
        ShadowLooper.idleMainLooper();
        // Recreating the activity while the light's menu dialog is open checks that the dialog is
        // not restored with it.
        controller.recreate();
        EditSyncActivityTalkback editor = controller.get();
        ShadowLooper.idleMainLooper();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag(EditSyncActivityTalkback.SetContextDialog.CONTEXT_DIALOG_TAG));

        // The list holds the set's lights; tapping one offers to remove it from the set
        assertTrue(StandInBoxSupport.waitUntil(8000, () -> rows(editor.getWindow().getDecorView()).size() == 2));
        LightsListItemView row = rows(editor.getWindow().getDecorView()).get(0);
        // The node id is kept to find the same light in the box and, later, in the add dialog.
        long uuid = row.getLightInfo().nodeId;
        row.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove light", shadowOf(remove).getItems()[0].toString());
        shadowOf(remove).clickOnItem(0);
        StandInBox.Light removed = box.getLight(uuid);
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> removed.sets[0] == 0));
        // Only the light that was removed leaves the set; the other one still holds set 2.
        assertEquals(2, (removed == left ? right : left).sets[0]);

        // The add dialog lists only the light outside the set, also after a visit to its filter page
        withText(editor.getWindow().getDecorView(), "Add").performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("addlights");
        View lights = dialog.getDialog().getWindow().getDecorView();
        assertTrue(StandInBoxSupport.waitUntil(8000, () -> rows(lights).size() == 1 && rows(lights).get(0).getLightInfo().nodeId == uuid));
        lights.findViewById(R.id.node_filter).performClick();
        ShadowLooper.idleMainLooper();
        lights.findViewById(R.id.node_list_back_button).performClick();
        // This wait must time out: for the full 3 s, the list never shows both lights again after
        // the filter page and back.
        assertFalse(StandInBoxSupport.waitUntil(3000, () -> rows(lights).size() == 2));
        dialog.dismiss();

        // Finished saves the set and offers the test pattern, which plays on the set
        ((EditText) editor.findViewById(R.id.set_name)).setText("Sync C");
        // The new name is set before Finished, so the set is stored under Sync C and the result is
        // OK.
        shadowOf(editor).clickMenuItem(R.id.menu_finished);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> stored("Sync C") != null));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Play a test pattern?", shadowOf(offer).getTitle().toString());
        // Accepting the offer finishes the editor and plays the pattern.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        // The pattern program goes to the set (s88) with its colours (s802)
        assertTrue(StandInBoxSupport.waitUntil(5000,
                () -> box.getTransmissions().toString().matches(".*&s88=2&[^,]*&s802=.*")));
    }

    @Test
    public void flowSetNumbersItsLightsInOrder() throws Exception {
        StandInBox.Light left = new StandInBox.Light(0x1001, "Left", 1, 1);
        StandInBox.Light right = new StandInBox.Light(0x1002, "Right", 1, 1);
        StandInBoxSupport.attach("V5.3.0.EU", true, left, right);
        TargetsTabSupport.connected();
        lightsKnown(2);
        // Opened with two targets and no stored set, so the new flow set takes number 1.
        AsteraActivity activity = TargetsTabSupport.openTargetsTab(2);
        Intent intent = choose(activity, R.id.add_flow_set);
        assertEquals(EditFlowActivityTalkback.class.getName(), intent.getComponent().getClassName());
        EditFlowActivityTalkback editor = Robolectric.buildActivity(EditFlowActivityTalkback.class, intent).setup().get();
        assertEquals("1", ((TextView) editor.findViewById(R.id.set_id)).getText().toString());

        // The lights get the positions 1 and 2 of a flow of 2, and the set is stored with its size
        addAllLights(editor);
        // The two lights get positions 1 and 2 in the order their rows were selected, and each
        // records the flow's size of 2.
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> left.sets[0] == 1 && right.sets[0] == 1));
        assertEquals(1, left.setPositions[0]);
        assertEquals(2, right.setPositions[0]);
        assertEquals(2, left.setSizes[0]);
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> stored("Flow set") != null));
        assertEquals(2, stored("Flow set").setSize);
        // The editor lists the lights of every position, not only of the first
        assertTrue(StandInBoxSupport.waitUntil(8000, () -> rows(editor.getWindow().getDecorView()).size() == 2));

        // Being a flow, it opens in the flow editor again
        TargetsTabSupport.tap(activity, "Flow set");
        TargetsTabSupport.observed("Flow set");
        TargetsTabSupport.chooseEditOption(activity, "Edit");
        assertEquals(EditFlowActivityTalkback.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
