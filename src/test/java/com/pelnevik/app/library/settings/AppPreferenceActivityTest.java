/*
 * Tests the settings screen. Three helpers support the tests: one opens settings from the about
 * screen's menu as a user would, one finds a preference row by its key and clicks it, and one
 * lists the labels of the stored targets. The first test checks that clicking the no-auto-bpm
 * checkbox saves it to the default preferences and makes TapSyncHelper active. The factory-reset
 * test first sets values opposite to the defaults and empties the targets, then confirms the reset
 * dialog. It checks that the activity finishes with RESULT_OK, the stored values are rewritten,
 * the checkbox is off and the seeded targets come back.
 */
package com.pelnevik.app.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.programs.TapSyncHelper;
import com.pelnevik.app.library.target.LightCommand;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppPreferenceActivityTest {

    // Opens the settings from the menu of the about screen, as a user does
    static AppPreferenceActivity openSettings() {
        AboutActivity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(host).clickMenuItem(R.id.menu_settings);
        // The menu starts settings for a result, so the intent is read from the wrapper that
        // getNextStartedActivityForResult returns.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(AppPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AppPreferenceActivity.class, intent).setup().get();
    }

    // Clicks the row of the preference with the given key in the settings list
    static void clickPreference(Activity settings, int keyRes) {
        // Preference rows live in the system list android.R.id.list, so the lookup goes through
        // its adapter rather than through view ids.
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        String key = settings.getString(keyRes);
        // Matching by key keeps the helper independent of row order. Items that are not a
        // Preference are skipped, and the first matching row is clicked with its position passed
        // as both position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A key with no row fails the test here instead of passing as a click that did nothing.
        throw new AssertionError("no preference " + key);
    }

    /**
     * Returns the labels in getAllTargets order; the tests poll this list because targets are
     * written in the background.
     */
    static List<String> targetNames() {
        List<String> names = new ArrayList<>();
        for (LightCommand target : TargetDbHelper.getAllTargets()) names.add(target.label);
        return names;
    }

    @Test
    public void settingsShowTheirPreferencesAndSaveTheCheckbox() {
        AppPreferenceActivity settings = openSettings();
        clickPreference(settings, R.string.pref_key_no_auto_bpm);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // The default of false makes the assertion fail if the click never wrote the key.
        assertTrue(prefs.getBoolean(settings.getString(R.string.pref_key_no_auto_bpm), false));
        assertTrue(TapSyncHelper.isActive());
    }

    @Test
    public void factoryResetRewritesSettingsReseedsTargetsAndReturnsOk() throws Exception {
        AppPreferenceActivity settings = openSettings();
        // The seeded targets appear asynchronously, so the test waits for "Tube light" before
        // changing anything; otherwise the final reseed check could be satisfied by the first
        // seeding.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> targetNames().contains("Tube light")));
        clickPreference(settings, R.string.pref_key_no_auto_bpm);
        // These values are the opposite of what reset must produce: reset_lights false and
        // dmx_address 40, later expected to be true and 1.
        MyApplication.instance.getSharedPref().edit().putBoolean("reset_lights", false).putInt("dmx_address", 40).commit();
        // Every target is removed and the list is awaited empty, so "Tube light" at the end can
        // only come from the reset reseeding the table.
        for (LightCommand target : TargetDbHelper.getAllTargets()) TargetDbHelper.removeTarget(target.id);
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> targetNames().isEmpty()));

        clickPreference(settings, R.string.pref_key_retore_factory_default);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reset finishes the activity only after its work is done, so isFinishing is polled
        // for up to 10 s instead of asserted at once.
        assertTrue(StandInBoxSupport.waitUntil(10000, settings::isFinishing));

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        SharedPreferences shared = MyApplication.instance.getSharedPref();
        assertTrue(shared.getBoolean("reset_lights", false));
        assertEquals(1, shared.getInt("dmx_address", 0));
        // The default of true means this passes only if the key was stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings)
                .getBoolean(settings.getString(R.string.pref_key_no_auto_bpm), true));
        assertFalse(TapSyncHelper.isActive());
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> targetNames().contains("Tube light")));
    }
}
