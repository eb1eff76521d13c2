/*
 * Tests AddTargetActivity, which offers only the kinds of target not yet stored. open builds the
 * screen with a desired position from Tile.packPosition(0, 65535), shown reads a view's
 * visibility, and storedType finds the first stored target of a type. Each test attaches a
 * StandInBox, clicks a choice, and polls TargetDbHelper until the new target appears, expected at
 * index 2 after the seeded targets. The set choices are checked to start EditSyncActivity or
 * EditFlowActivity, or their talkback variants when the talkbackplus preference is true.
 */
package com.pelnevik.app.library.target;

import static com.pelnevik.app.library.target.TargetsTabSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelnevik.app.library.AsteraActivity;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.tilepager.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddTargetTest {
    private static AddTargetActivity open() {
        return Robolectric.buildActivity(AddTargetActivity.class,
                new Intent().putExtra("extra_desired_position", Tile.packPosition(0, 65535))).setup().get();
    }

    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static LightCommand storedType(int type) {
        for (LightCommand target : TargetDbHelper.getAllTargets()) {
            // Returns the first match in getAllTargets order, or null when no stored target has
            // that type.
            if (target.type == type) return target;
        }
        return null;
    }

    @Test
    public void addMenuOffersWhatIsMissingAndAddsItAtTheEndOfThePage() throws Exception {
        StandInBoxSupport.attach("V5.3.0.EU", false);
        AsteraActivity activity = TargetsTabSupport.openTargetsTab(2);

        shadowOf(activity).clickMenuItem(R.id.menu_add_target);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddTargetActivity.class.getName(), intent.getComponent().getClassName());
        // The add menu passes the desired position through unchanged.
        assertEquals(Tile.packPosition(0, 65535), intent.getIntExtra("extra_desired_position", -1));
        AddTargetActivity add = Robolectric.buildActivity(AddTargetActivity.class, intent).setup().get();

        // All lights and the tube model are targets already; groups, tapping and the bulb are not
        assertEquals(View.GONE, shown(add, R.id.add_alllights));
        assertEquals(View.VISIBLE, shown(add, R.id.add_groups));
        assertEquals(View.VISIBLE, shown(add, R.id.add_tapping));
        TargetLibraryModelsView models = (TargetLibraryModelsView) add.findViewById(R.id.models);
        // Exactly one model is offered, and its view id is 2.
        assertEquals(1, models.getChildCount());
        assertEquals(2, models.getChildAt(0).getId());

        add.findViewById(R.id.add_groups).performClick();
        // The choice finishes the screen at once, before the database write that the test then
        // polls for.
        assertTrue(add.isFinishing());
        // With two seeded targets the groups target is expected at index 2, the end of the page,
        // and stored with type 3.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> stored("Groups") != null && stored("Groups").index == 2));
        assertEquals(3, stored("Groups").type);
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> TargetsTabSupport.tile(activity, "Groups") != null));
    }

    @Test
    public void eachChoiceIsAddedOnceAndThenNoLongerOffered() throws Exception {
        StandInBoxSupport.attach("V5.3.0.EU", false);
        TargetsTabSupport.connected();

        open().findViewById(R.id.add_tapping).performClick();
        // The tapping choice stores a target of type 4, also at index 2.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> storedType(4) != null && storedType(4).index == 2));

        AddTargetActivity add = open();
        assertEquals(View.GONE, shown(add, R.id.add_tapping));
        // advanced_headline stays visible after tapping is no longer offered.
        assertEquals(View.VISIBLE, shown(add, R.id.advanced_headline));

        // The bulb is the last model
        TargetLibraryModelsView models = (TargetLibraryModelsView) add.findViewById(R.id.models);
        models.getChildAt(0).performClick();
        assertTrue(add.isFinishing());
        // After the bulb is added, two model ids are stored.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> TargetDbHelper.getModelIds().length == 2));
        LightCommand bulb = null;
        for (LightCommand target : TargetDbHelper.getAllTargets()) {
            // The bulb is the type 2 target with modelId 2, and its label must equal that of the
            // tile that was offered.
            if (target.type == 2 && target.modelId == 2) bulb = target;
        }
        assertNotNull(bulb);
        assertEquals(((TargetTile) models.getChildAt(0)).getTarget().label, bulb.label);
        // With every model stored, a fresh add screen hides the whole lamps block.
        assertEquals(View.GONE, shown(open(), R.id.lamps_block));

        // All lights is offered again once it is gone
        TargetDbHelper.removeTarget(storedType(0).id);
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> storedType(0) == null));
        add = open();
        assertEquals(View.VISIBLE, shown(add, R.id.add_alllights));
        add.findViewById(R.id.add_alllights).performClick();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> storedType(0) != null));
    }

    @Test
    public void setChoicesOpenTheEditorOfTheBoxMode() throws Exception {
        StandInBoxSupport.attach("V5.3.0.EU", false);
        TargetsTabSupport.connected();

        AddTargetActivity add = open();
        add.findViewById(R.id.add_sync_set).performClick();
        Intent sync = shadowOf(add).getNextStartedActivity();
        assertEquals(EditSyncActivity.class.getName(), sync.getComponent().getClassName());
        // The desired position is forwarded to the sync editor as well.
        assertEquals(Tile.packPosition(0, 65535), sync.getIntExtra("extra_desired_position", -1));
        // The sync editor's save closes this screen too
        assertFalse(add.isFinishing());
        shadowOf(add).receiveResult(sync, Activity.RESULT_OK, new Intent());
        assertTrue(add.isFinishing());

        add = open();
        add.findViewById(R.id.add_flow_set).performClick();
        assertEquals(EditFlowActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        assertTrue(add.isFinishing());

        // With a talkback box the talkback editors take over
        MyApplication.instance.getSharedPref().edit().putBoolean("talkbackplus", true).commit();
        add = open();
        add.findViewById(R.id.add_sync_set).performClick();
        assertEquals(EditSyncActivityTalkback.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        add.findViewById(R.id.add_flow_set).performClick();
        assertEquals(EditFlowActivityTalkback.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }
}
