package com.pelnevik.app.library.settings.savesettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevik.app.library.BaseActivity;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.database.ColorContentProvider;
import com.pelnevik.app.library.database.ProgramContentProvider;
import com.pelnevik.app.library.database.TargetContentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Backup and restore of the settings through SettingsBackup: saves everything to a file in the
 * backup folder, and lists the files there; choosing one restores it, replacing the programs,
 * targets and colours or adding to them.
 */
public class SaveSettingsActivity extends BaseActivity {

    private SettingsBackup backup;
    private EditText nameEdit;
    private TextView statusText;
    private ArrayAdapter<String> filesAdapter;
    private final ArrayList<File> files = new ArrayList<>();
    /** The running operation: true for a restore, false for a save */
    private boolean restoring = false;
    /**
     * Set by onError and read by onFinished, so the error text is not overwritten by a later
     * status.
     */
    private boolean failed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_save_settings);

        backup = new SettingsBackup(getApplicationContext());
        backup.setListener(backupListener);

        nameEdit = (EditText) findViewById(R.id.backup_name);
        statusText = (TextView) findViewById(R.id.backup_status);
        findViewById(R.id.backup_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = backup.generateFileName();
                String name = nameEdit.getText().toString().trim();
                // Both flags are reset before each operation, because the shared listener reads
                // them to tell a save from a restore.
                restoring = false;
                failed = false;
                // An empty name falls back to the generated file name as the label.
                backup.exportSettings(fileName, SettingsBackup.FLAG_ALL, name.isEmpty() ? fileName : name);
            }
        });

        filesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.backup_list);
        list.setAdapter(filesAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // files and the adapter are filled in the same order, so one position indexes
                // both.
                confirmRestore(files.get(position), filesAdapter.getItem(position));
            }
        });
        refreshFiles();
    }

    private void refreshFiles() {
        files.clear();
        filesAdapter.clear();
        // Storage that is not mounted gives an empty list.
        File[] found = backup.isStorageMounted() ? backup.listBackupFiles() : null;
        if (found != null) {
            // File sorts by path name, so the list follows the file names.
            Arrays.sort(found);
            for (File file : found) {
                files.add(file);
                filesAdapter.add(backupName(file));
            }
        }
    }

    /** The name that the backup file holds, or the file's name when the file is no backup. */
    private String backupName(File file) {
        // A backup without a listener only reads: with no flags nothing is restored.
        try (FileInputStream in = new FileInputStream(file)) {
            // Returns null when the file holds no backup info; the file name is used then. A read
            // error is treated the same way.
            SettingsBackup.BackupInfo info = new SettingsBackup(this).applySettings(in, 0, 0, null);
            if (info != null) return info.toString();
        } catch (IOException e) {
        }
        return file.getName();
    }

    private void confirmRestore(final File file, String name) {
        DialogInterface.OnClickListener restoreListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before the task starts, so its callbacks know this is a restore.
                restoring = true;
                failed = false;
                // Every kind of setting in the file is restored; the database flags choose
                // between replacing what is there and adding to it.
                backup.importFile(file, SettingsBackup.FLAG_ALL,
                        which == DialogInterface.BUTTON_POSITIVE ? SettingsBackup.FLAG_ALL : 0);
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.savedsettings_restore_title)
                .setMessage(getString(R.string.savedsettings_restore_msg, name))
                .setPositiveButton(R.string.savedsettings_replace, restoreListener)
                .setNeutralButton(R.string.savedsettings_merge, restoreListener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Errors may come from the background task, so all results are handled on the main thread.
     */
    private final SettingsBackup.SettingsListener backupListener = new SettingsBackup.SettingsListener() {
        @Override
        public void onProgress(int percent) {
        }

        @Override
        public void onError(final int errorCode, SettingsBackup.BackupInfo info) {
            // runOnUiThread runs at once when already on the main thread and posts otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    failed = true;
                    statusText.setText(getString(R.string.savedsettings_error, errorCode));
                }
            });
        }

        @Override
        public void onFinished(final boolean result, final SettingsBackup.BackupInfo info) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (restoring) {
                        if (result) {
                            // The screens that show colours, targets and programs reload them.
                            getContentResolver().notifyChange(ColorContentProvider.CONTENT_URI, null);
                            getContentResolver().notifyChange(TargetContentProvider.CONTENT_URI, null);
                            getContentResolver().notifyChange(ProgramContentProvider.CONTENT_URI, null);
                            statusText.setText(getString(R.string.savedsettings_restored, info.name));
                        } else if (!failed) {
                            // A restore that fails without onError is shown as a parse error.
                            statusText.setText(getString(R.string.savedsettings_error, SettingsBackup.RESULT_PARSE_ERROR));
                        }
                    } else {
                        // A failed save is reported through onError, so the result is not read.
                        if (!failed) {
                            statusText.setText(getString(R.string.savedsettings_saved, info.name));
                        }
                        // Runs after every save, failed or not, so the list matches the folder.
                        refreshFiles();
                    }
                }
            });
        }
    };
}
