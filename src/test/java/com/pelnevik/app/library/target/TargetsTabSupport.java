package com.pelnevik.app.library.target;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pelnevik.app.library.AsteraActivity;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.database.TargetDbHelper;

import com.pelnevik.box.StandInBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test wiring for the targets tab: the main screen opened on its targets tab, its tiles, and the
 * stored targets.
 */
final class TargetsTabSupport {
    private TargetsTabSupport() {
    }

    static CoreService connected() throws InterruptedException {
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> MyApplication.instance.getCoreService() != null
                && MyApplication.instance.getCoreService().getDeviceState().isConnected()));
        return MyApplication.instance.getCoreService();
    }

    // The main screen, connected to the box, on its targets tab showing at least `tiles` tiles
    static AsteraActivity openTargetsTab(int tiles) throws InterruptedException {
        AsteraActivity activity = Robolectric.buildActivity(AsteraActivity.class).setup().get();
        connected();
        activity.findViewById(R.id.tab_targets).performClick();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> tiles(activity).size() >= tiles));
        return activity;
    }

    static List<TargetTile> tiles(Activity activity) {
        List<TargetTile> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<TargetTile> out) {
        if (view instanceof TargetTile && view.isShown()) out.add((TargetTile) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static TargetTile tile(Activity activity, String label) {
        for (TargetTile tile : tiles(activity)) {
            if (label.equals(tile.getTarget().label)) return tile;
        }
        return null;
    }

    // Taps the tile as the user does and waits until its stored checked state has flipped
    static void tap(Activity activity, String label) throws InterruptedException {
        TargetTile tile = tile(activity, label);
        assertNotNull(label, tile);
        boolean was = stored(label).isChecked();
        tile.performClick();
        assertTrue(label, StandInBoxSupport.waitUntil(5000, () -> stored(label).isChecked() != was));
    }

    static LightCommand stored(String label) {
        for (LightCommand target : TargetDbHelper.getAllTargets()) {
            if (label.equals(target.label)) return target;
        }
        return null;
    }

    // Whether the box received a transmission holding all these key=value pairs
    static boolean sent(StandInBox box, String... pairs) {
        for (String transmission : box.getTransmissions()) {
            if (Arrays.asList(transmission.split("&")).containsAll(Arrays.asList(pairs))) return true;
        }
        return false;
    }

    // Waits until the service's targets observer, which addresses the commands, holds just these
    // checked targets
    static void observed(String... labels) throws InterruptedException {
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> {
            List<String> checked = new ArrayList<>();
            for (LightCommand target : MyApplication.instance.getCoreService().getBox().getCheckedTargets()) {
                checked.add(target.label);
            }
            return checked.equals(Arrays.asList(labels));
        }));
    }

    // Adds a target through the app's own helper and waits until it is stored at its place
    static LightCommand add(Runnable adding, String label) throws InterruptedException {
        adding.run();
        assertTrue(label, StandInBoxSupport.waitUntil(5000,
                () -> stored(label) != null && (stored(label).index & 0xFFFF) != 0xFFFF));
        return stored(label);
    }

    // Picks an option of the targets tab's edit menu
    static void chooseEditOption(Activity activity, String option) {
        shadowOf(activity).clickMenuItem(R.id.menu_edit_target);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        assertTrue(items.toString(), items.contains(option));
        shadowOf(dialog).clickOnItem(items.indexOf(option));
        ShadowLooper.idleMainLooper();
    }

    // Answers the latest dialog with its positive button
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // The options menu as the action bar builds and prepares it
    static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    static List<String> checkedLabels() {
        List<String> out = new ArrayList<>();
        for (LightCommand target : TargetDbHelper.getAllTargets()) {
            if (target.isChecked()) out.add(target.label);
        }
        return out;
    }
}
