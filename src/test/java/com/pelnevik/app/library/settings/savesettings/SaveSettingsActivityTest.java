/*
 * Tests backup and restore of settings and targets. openSettings clicks the fifth settings row;
 * openBackup first grants both storage permissions so that row starts SaveSettingsActivity
 * directly; status reads the result text. One test exports a named backup, changes a preference
 * and deletes every target, then restores from the list and checks both come back. Another checks
 * that without permissions the row only requests them, with code 1, and opens the backup screen
 * only after a granted result. The last two put bad XML files in the backup directory and check
 * that restoring reports error 4 and leaves the existing targets unchanged.
 */
package com.pelnevik.app.library.settings.savesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.settings.AppPreferenceActivity;
import com.pelnevik.app.library.target.LightCommand;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveSettingsActivityTest {

    @Before
    public void mountStorage() {
        // Runs before every test so that code checking the external storage state finds it
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static AppPreferenceActivity openSettings() {
        AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // The last preference opens backup and restore
        list.performItemClick(null, 4, 4);
        return settings;
    }

    private static SaveSettingsActivity openBackup() {
        // With both permissions granted beforehand, the row click starts SaveSettingsActivity at
        // once instead of the permission request seen in
        // storagePermissionIsAskedBeforeBackupOpens.
        shadowOf(MyApplication.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppPreferenceActivity settings = openSettings();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SaveSettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SaveSettingsActivity.class, intent).setup().get();
    }

    private static List<String> targetNames() {
        List<String> names = new ArrayList<>();
        for (LightCommand target : TargetDbHelper.getAllTargets()) names.add(target.label);
        return names;
    }

    private static String status(SaveSettingsActivity activity) {
        return ((TextView) activity.findViewById(R.id.backup_status)).getText().toString();
    }

    @Test
    public void savedSettingsAreRestoredFromTheFile() throws Exception {
        // sp_radiopin is 5 at export and 9 afterwards, so reading 5 after the restore proves the
        // value came from the file.
        MyApplication.instance.getSharedPref().edit().putInt("sp_radiopin", 5).commit();
        SaveSettingsActivity backup = openBackup();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> targetNames().contains("Tube light")));
        ((EditText) backup.findViewById(R.id.backup_name)).setText("Before the show");
        backup.findViewById(R.id.backup_export).performClick();
        ListView files = (ListView) backup.findViewById(R.id.backup_list);
        // Export finishes asynchronously; the list adapter is polled until it holds exactly one
        // entry.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> files.getAdapter().getCount() == 1));
        assertEquals("Settings saved: Before the show", status(backup));
        // The list shows the name that was typed, not the file's
        assertEquals("Before the show", files.getAdapter().getItem(0));
        // Reads the single file SettingsBackup lists and checks that it serialised the seeded
        // target as name="Tube light", so the restore below has that target to bring back.
        File file = new SettingsBackup(backup).listBackupFiles()[0];
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("name=\"Tube light\""));

        // Changed after the backup
        MyApplication.instance.getSharedPref().edit().putInt("sp_radiopin", 9).commit();
        for (LightCommand target : TargetDbHelper.getAllTargets()) TargetDbHelper.removeTarget(target.id);
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> targetNames().isEmpty()));

        // Clicking a row only asks for confirmation in an AlertDialog; the restore starts from the
        // positive button.
        files.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> status(backup).equals("Settings restored: Before the show")));
        assertEquals(5, MyApplication.instance.getSharedPref().getInt("sp_radiopin", 0));
        assertTrue(targetNames().contains("Tube light"));
        // Both seeded targets, "Tube light" and "All lights", must reappear even though every
        // target was removed.
        assertTrue(targetNames().contains("All lights"));
    }

    @Test
    public void storagePermissionIsAskedBeforeBackupOpens() {
        AppPreferenceActivity settings = openSettings();
        // The row requests storage permissions with code 1, and the only activity it starts is the
        // system permission request; the null that follows shows SaveSettingsActivity was not
        // started as well.
        assertEquals(1, shadowOf(settings).getLastRequestedPermission().requestCode);
        // Only the system's permission request was started
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(settings).getNextStartedActivity().getAction());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // The results are fed in by hand: -1 for both (PERMISSION_DENIED) starts nothing, while 0
        // for both (PERMISSION_GRANTED) starts the backup screen.
        settings.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { -1, -1 });
        assertNull(shadowOf(settings).getNextStartedActivity());
        settings.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0, 0 });
        assertEquals(SaveSettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fileThatIsNoBackupReportsAnErrorAndKeepsTheTargets() throws Exception {
        // The file is written before the backup screen opens, so it is in the list the screen
        // builds; for a file that is not a backup the list shows the file name.
        File dir = new SettingsBackup(MyApplication.instance).getBackupDirectory();
        try (FileWriter writer = new FileWriter(new File(dir, "notes.xml"))) {
            writer.write("<shopping><item>cables</item></shopping>");
        }
        SaveSettingsActivity backup = openBackup();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> targetNames().contains("Tube light")));
        ListView files = (ListView) backup.findViewById(R.id.backup_list);
        assertEquals("notes.xml", files.getAdapter().getItem(0));

        files.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Well-formed XML with a foreign root must give a status containing "error 4" and never
        // "restored", and the seeded targets must stay.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> status(backup).contains("error 4")));
        assertTrue(targetNames().contains("Tube light"));
        assertFalse(status(backup).contains("restored"));
    }

    @Test
    public void backupThatBreaksOffReplacesNothing() throws Exception {
        File dir = new SettingsBackup(MyApplication.instance).getBackupDirectory();
        try (FileWriter writer = new FileWriter(new File(dir, "cut.xml"))) {
            // The first target carries every attribute and the second only a name, so reading
            // breaks off inside the target block after one target was already read.
            writer.write("<asteraapp_backup name=\"Cut\" timestamp=\"1\" file_version=\"1\"><target_block>"
                    + "<target name=\"Spare\" _id=\"1\" type=\"2\" position=\"0\" set_address=\"0\" set_size=\"0\" model_id=\"1\" groups=\"0\"/>"
                    + "<target name=\"Cut off\"/></target_block></asteraapp_backup>");
        }
        SaveSettingsActivity backup = openBackup();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> targetNames().contains("Tube light")));
        ((ListView) backup.findViewById(R.id.backup_list)).performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> status(backup).contains("error 4")));
        // A half-second wait on a condition that never holds gives any late database writes time
        // to land; its false result is ignored on purpose.
        StandInBoxSupport.waitUntil(500, () -> false);
        // The exact list, in this order, shows "Spare" was not added and neither seeded target was
        // removed.
        assertEquals(List.of("All lights", "Tube light"), targetNames());
    }
}
