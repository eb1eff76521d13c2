/*
 * Backs up app settings to an XML file in a folder on external storage and restores them into
 * preferences, device controllers and the color, target and program databases. exportSettings
 * opens the file and hands the stream to a BackupTask, whose background step calls writeXml.
 * importSettings, importFile and importStream hand an input stream to a RestoreTask, whose
 * background step calls applySettings. Both tasks report to the one SettingsListener set with
 * setListener; onFinished runs on the UI thread, while onError from writeXml or applySettings is
 * raised on the background thread. Bitwise FLAG_ values choose which sections are written, which
 * are applied and which tables are emptied first.
 */
package com.pelnevik.app.library.settings.savesettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.BlowerController;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.MasterBrightness;
import com.pelnevik.app.library.bluetooth.PowerSettings;
import com.pelnevik.app.library.bluetooth.TalkbackPlusHelper;
import com.pelnevik.app.library.brightness.BrightnessValue;
import com.pelnevik.app.library.color.ColorModel;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.ColorsDbHelper;
import com.pelnevik.app.library.database.ProgramsDatabase;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.programs.Program;
import com.pelnevik.app.library.target.LightCommand;
import com.pelnevik.app.library.tilepager.Tile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * SettingsBackup
 * <p>
 * exports app settings to a XML file and imports them back
 */

public class SettingsBackup {

    /**
     * Tag used for every Log call in this class.
     */
    public static final String TAG = "SaveSettings";

    // Flags indicate the elements contained in the backup
    /** include all Programs */
    public static final int FLAG_PROGRAMS = 1;
    /** include all Light Targets */
    public static final int FLAG_TARGETS = 2;
    /** include all Color Library */
    public static final int FLAG_COLORS = 4;
    /** include system settings */
    public static final int FLAG_SYSTEM = 8;
    /** include RF region */
    public static final int FLAG_RF_REGION = 16;
    /** include brightness and blower speed */
    public static final int FLAG_BRIGHTNESS = 32;
    /** include all items */
    public static final int FLAG_ALL = 65535;
    /** include all items except system settings */
    public static final int FLAG_ALL_EXCEPT_SYSTEM = 65527;

    // possible errors
    public static final int RESULT_NO_STORAGE = 1;
    /**
     * Reported by exportSettings and importFile when the stream to the backup file cannot be
     * opened; the import case passes a BackupInfo that holds only the file.
     */
    public static final int RESULT_FILE_ERROR = 2;
    /**
     * Reported from writeXml on the background thread when any serializer call, database read or
     * the final close throws, together with the partly filled BackupInfo.
     */
    public static final int RESULT_WRITE_ERROR = 3;
    /**
     * Reported from applySettings on the background thread when the XML or any required number
     * cannot be parsed; RestoreTask then finishes with false.
     */
    public static final int RESULT_PARSE_ERROR = 4;

    /**
     * Written as the root's file_version attribute; applySettings parses it only to log it, yet a
     * missing or non-numeric value still aborts the import as a parse error.
     */
    public static final int FILE_VERSION = 1;
    /**
     * Gates stack traces and debug logging; with it off, failures reach the caller only through
     * the listener.
     */
    public static final boolean LOG_ENABLED = Config.DEBUG;

    /**
     * Describes one backup. On export writeXml fills only name and timestamp; on import
     * applySettings also fills contents and the counts. As an inner class it can only be created
     * through a SettingsBackup instance.
     */
    public class BackupInfo {
        public String name;
        /**
         * Milliseconds since the epoch, taken from Calendar.getTimeInMillis at export time and
         * read back from the timestamp attribute on import.
         */
        public long timestamp;
        /**
         * Bitmask of FLAG_ values for the sections found while parsing; FLAG_SYSTEM is set by
         * radio_pin, FLAG_RF_REGION by rf_region, and brightness or blower tags never set a bit.
         */
        public int contents;
        /**
         * Set only by applySettings; it counts every parsed program tag, including programs that
         * were not applied because FLAG_PROGRAMS was not requested.
         */
        public int programCount;
        public int colorCount;
        public int targetCount;
        /**
         * Set by the tasks after their background step; it stays null for importStream.
         */
        public File file;

        @Override
        public String toString() {
            // Returns only the name, which is null for the info built in importFile after the file
            // failed to open.
            return name;
        }
    }

    /**
     * Receives progress, errors and completion for every task started by this instance; while it
     * is null, results are dropped.
     */
    SettingsListener listener = null;
    /**
     * Used to read resource strings and to build the database helpers, including from the
     * background tasks.
     */
    Context context;
    /**
     * Shared result flag: writeXml clears it on entry and sets it only after the stream is closed,
     * and BackupTask.write returns it, so it reflects the most recent writeXml call on this
     * instance.
     */
    private boolean writeSucceeded = false;

    /**
     * Initialize the object
     * @param context context used to get resources or the database
     */
    public SettingsBackup(Context context) {
        this.context = context;
    }

    /**
     * Set the progress and finished listener. The listener will be notified of errors and when the operation finishes.
     * @param listener interface callback
     */
    public void setListener(SettingsListener listener) {
        // Replaces any earlier listener; the tasks read the field at the moment they report, so a
        // change also reaches tasks that are already running.
        this.listener = listener;
    }

    /**
     * Check if storage is available and not mounted read-only
     * @return true, if storage is available
     */
    public boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and so
        // yields false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Get the backup file extension.
     * @return extension (w/o '.')
     */
    public String getExtension() {
        // The extension comes from a string resource and is used without the dot, both in paths
        // and in the pattern of listBackupFiles.
        return context.getResources().getString(R.string.savedsettings_extension);
    }

    /**
     * Get the directory where Astera settings should be stored.
     * This directory is within the external storage, thus may not always be available.
     * @return File object representing the directory
     */
    public File getBackupDirectory() {
        // Passing an empty type string puts the folder, whose name comes from a string resource,
        // directly in the public external storage root.
        File dirAstera = new File(Environment.getExternalStoragePublicDirectory(""),
                context.getResources().getString(R.string.savedsettings_folder));

        // mkdirs also returns false when the folder already exists, so this error is logged on
        // most calls, not only when creation fails.
        if (dirAstera.mkdirs() == false) {
            Log.e(TAG, "Directory not created");
        }

        // Returned even if the folder could not be created; callers only find out when opening or
        // listing files.
        return dirAstera;
    }

    /**
     * Generates a default name for saved settings, based on the current date and time
     * @return default file name (w/o path or extension)
     */
    public String generateFileName() {
        // The pattern yields zero-padded year, month, day, hour and minute joined by underscores,
        // so alphabetical order of generated names follows creation time down to the minute.
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault());
        Date date = Calendar.getInstance().getTime();
        // The random suffix tells apart backups made within the same minute; after the int cast it
        // ranges from 0 to 16777214.
        double random1 = Math.random() * 0xFFFFFF;
        // For example, a random value of 12345.9 becomes the suffix _12345 after the minute field.
        String dateStr = df.format(date) + "_" + (int) random1;
        return dateStr;
    }

    /**
     * Build the full path to a file
     * @param fileName the name of the backup file
     * @return full absolute path
     */
    public String getFilePath(String fileName) {
        // Builds directory, separator, name, a dot and the extension; exportSettings and
        // importSettings compose the same path inline, so all three must change together.
        return getBackupDirectory() + File.separator + fileName + "." + getExtension();
    }

    // thread for backing up settings

    private class BackupTask extends AsyncTask<FileOutputStream, Integer, Boolean> {

        /**
         * Combination of FLAG_ values passed on to writeXml; left at 0, the file gets only the
         * root and an empty system_settings element.
         */
        private int flags = 0;
        private String name = "";
        /**
         * Filled by write on the background thread and read by onFinished on the UI thread.
         */
        BackupInfo result = null;
        /**
         * Copied into the result so the listener learns which file was written.
         */
        File file;

        public void setFlags(int flags) {
            this.flags = flags;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setFile(File file) {
            this.file = file;
        }

        /**
         * Runs on the background thread; params[0] is the stream opened by exportSettings.
         */
        protected Boolean write(FileOutputStream... params) {
            FileOutputStream outStream = params[0];

            // writeXml returns a new BackupInfo on both success and failure, so setting file on
            // the next line never meets null.
            result = writeXml(outStream, flags, name);
            result.file = file;

            // True only if writeXml wrote the whole document and closed the stream.
            return writeSucceeded;
        }

        /**
         * Forwards only the first published value to the listener.
         */
        protected void onProgress(Integer... values) {
            if (listener != null) {
                listener.onProgress(values[0]);
            }
        }

        /**
         * Passes the success flag and the BackupInfo, which exists even after a write error.
         */
        protected void onFinished(Boolean value) {
            if (listener != null) {
                listener.onFinished(value, result);
            }
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread once doInBackground returns, so the listener's onFinished runs
            // there as well.
            onFinished(result);
        }

        /** The system calls this on the UI thread when progress is published */
        protected void onProgressUpdate(Integer... progress) {
            onProgress(progress);
        }

        @Override
        protected Boolean doInBackground(FileOutputStream... params) {
            // All of writeXml, including the database and controller reads, runs off the UI
            // thread.
            return write(params);
        }
    }

    /**
     * Writes backup data from database to a XML file
     * @param fileName file name without extension or path
     * @param flags contents flags, combination of FLAG_XXX
     * @param name a user-provided identifier
     */
    public void exportSettings(String fileName, int flags, String name) {

        // check if external storage is available
        if (!isStorageMounted()) {
            // With a listener set, the export reports RESULT_NO_STORAGE here and starts no task.
            if (listener != null) {
                listener.onError(RESULT_NO_STORAGE, null);
                return;
            }
        }

        // init backup file
        File file = new File(getBackupDirectory() + File.separator + fileName + "." + getExtension());

        FileOutputStream outStream = null;

        // create a stream for saving XML data
        try {
            // Opening the stream creates or truncates the file, so an existing backup with the
            // same name is overwritten.
            outStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            if (LOG_ENABLED) e.printStackTrace();
            if (listener != null) {
                // The open failure is reported without a BackupInfo because nothing has been
                // written yet.
                listener.onError(RESULT_FILE_ERROR, null);
                return;
            }
        }

        // A new task is built for each export because an AsyncTask instance can be executed only
        // once.
        BackupTask task = new BackupTask();
        task.setFlags(flags);
        task.setName(name);
        task.setFile(file);
        // From here the task owns the stream; writeXml closes it after a complete write.
        task.execute(outStream);
    }

    /**
     * Writes backup data to a XML file with specified parameters
     * @param outStream output stream
     * @param flags Contents flags, combination of FLAG_XXX
     * @param name Name of the backup
     */
    private BackupInfo writeXml(FileOutputStream outStream, int flags, String name) {
        XmlSerializer serializer;
        BackupInfo info = new BackupInfo();
        info.name = name;
        // Cleared before anything else so a failure anywhere below leaves the shared flag false.
        writeSucceeded = false;

        serializer = Xml.newSerializer();

        try {
            // The encoding set here is also the one declared in the XML header that startDocument
            // writes.
            serializer.setOutput(outStream, "UTF-8");

            // The true argument adds standalone="yes" to the XML declaration.
            serializer.startDocument(null, true);
            // Indentation only adds whitespace, which applySettings steps over because it acts on
            // start tags alone.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // Root element; applySettings takes the backup name and timestamp from its attributes
            // and returns null when it never sees this tag.
            serializer.startTag(null, "asteraapp_backup");
            serializer.attribute(null, "file_version", "" + FILE_VERSION);
            serializer.attribute(null, "name", name);
            // The assignment inside the call stores the same timestamp in info and in the file.
            serializer.attribute(null, "timestamp", "" + (info.timestamp = Calendar.getInstance().getTimeInMillis()));

            // start "system settings" block
            serializer.startTag(null, "system_settings");

            // The system_settings element is always written but gets attributes only for
            // FLAG_SYSTEM or FLAG_RF_REGION; an empty element restores nothing because every
            // attribute on it is optional on import.
            if ((flags & FLAG_SYSTEM) > 0) {
                // The presence of radio_pin is what marks a backup as containing system settings
                // when it is imported.
                serializer.attribute(null, "radio_pin", "" +
                        MyApplication.instance.getSharedPref().getInt("sp_radiopin", 0x0));
                // Booleans are written as "true" or "false" text and read back with
                // Boolean.parseBoolean.
                serializer.attribute(null, "talkback_p", TalkbackPlusHelper.isTalkbackPlus() + "");
                serializer.attribute(null, "background_upd", MyApplication.instance.getSharedPref().getBoolean("sp_auto_update", false) + "");
            }
            // 0xFF is the default when no region is stored, and a region with that value is never
            // written.
            int rfRegion = MyApplication.instance.getSharedPref().getInt("sp_rf_region", 0xFF);
            if ((flags & FLAG_RF_REGION) > 0 && rfRegion != 0xFF) {
                serializer.attribute(null, "rf_region", "" + rfRegion);
            }

            serializer.endTag(null, "system_settings");

            // current master brightness
            if ((flags & FLAG_BRIGHTNESS) > 0) {
                // Brightness and blower share the FLAG_BRIGHTNESS bit, so they are always exported
                // together.
                serializer.startTag(null, "brightness");
                // Stored as a percentage and restored through BrightnessValue.setPercent.
                serializer.attribute(null, "master", "" + MasterBrightness.getTargetBrightness().getPercent());
                // runtime_h is the format written now; applySettings falls back to an older
                // runtime attribute when runtime_h is absent.
                serializer.attribute(null, "runtime_h", "" + PowerSettings.getRuntime());
                serializer.attribute(null, "runtime_seamless", "" + PowerSettings.isSeamlessRuntime());
                serializer.endTag(null, "brightness");
            }

            // blower speed
            if ((flags & FLAG_BRIGHTNESS) > 0) {
                serializer.startTag(null, "blower");
                serializer.attribute(null, "blowerspeed", "" + BlowerController.getSpeed());
                serializer.endTag(null, "blower");
            }

            // start "colors" block
            if ((flags & FLAG_COLORS) > 0) {
                // The color database is read here, on the task's background thread.
                ColorsDbHelper colorsDbHelper = new ColorsDbHelper(this.context);
                List<ColorsDbHelper.ColorEntry> colorEntries = colorsDbHelper.getIndexColors();

                serializer.startTag(null, "color_block");

                // Each color is written as its name plus three float channels in r, g, b order,
                // matching the rgb array indexes 0 to 2.
                for (ColorsDbHelper.ColorEntry colorEntry : colorEntries) {
                    serializer.startTag(null, "color");
                    serializer.attribute(null, "name", colorEntry.name);
                    serializer.attribute(null, "color_r", Float.toString(colorEntry.rgb[0]));
                    serializer.attribute(null, "color_g", Float.toString(colorEntry.rgb[1]));
                    serializer.attribute(null, "color_b", Float.toString(colorEntry.rgb[2]));
                    serializer.endTag(null, "color");
                }
                serializer.endTag(null, "color_block");
            }

            // start "target list" block
            if ((flags & FLAG_TARGETS) > 0) {
                List<LightCommand> targetList = TargetDbHelper.getAllTargets();

                serializer.startTag(null, "target_block");
                // The last used target id, default 1, is written to the block, but applySettings
                // does nothing with the target_block tag.
                serializer.attribute(null, "current_target", "" + MyApplication.instance.getSharedPref().getInt("sp_last_used_target_id", 1));

                // Every attribute written here has a matching read in applySettings; the three
                // brightness values are narrowed to float before being turned into text.
                for (LightCommand i : targetList) {
                    serializer.startTag(null, "target");
                    serializer.attribute(null, "_id", Long.toString(i.id));
                    serializer.attribute(null, "name", i.label);
                    serializer.attribute(null, "type", Integer.toString(i.type));
                    serializer.attribute(null, "position", Integer.toString(i.index));
                    serializer.attribute(null, "set_address", Integer.toString(i.setNumber));
                    serializer.attribute(null, "set_size", Integer.toString(i.setSize));
                    serializer.attribute(null, "model_id", Integer.toString(i.modelId));
                    serializer.attribute(null, "groups", Integer.toString(i.groupId));
                    serializer.attribute(null, "checked", Boolean.toString(i.checked));
                    serializer.attribute(null, "blackout", Boolean.toString(i.blackout));
                    serializer.attribute(null, "brightness", Float.toString((float) i.brightness.getValue()));
                    serializer.attribute(null, "submaster", Float.toString((float) i.subMasterBrightness.getValue()));
                    serializer.attribute(null, "program_brightness", Float.toString((float) i.rgbBrightness.getValue()));
                    serializer.endTag(null, "target");
                }
                serializer.endTag(null, "target_block");
            }

            // start "program list" block
            if ((flags & FLAG_PROGRAMS) > 0) {
                // Programs are read through a static call, while the import writes through a
                // ProgramsDatabase instance.
                List<Program> programList = ProgramsDatabase.getAllPrograms();
                serializer.startTag(null, "program_block");

                // The attribute names form the file format and must stay in step with the reads in
                // applySettings; each name is read back into the setter paired with the getter
                // written here, for example effect holds getFadeIn and is restored with setFadeIn.
                for (Program i : programList) {

                    // start "program" tag
                    serializer.startTag(null, "program");
                    serializer.attribute(null, "name", i.getName());
                    serializer.attribute(null, "_id", Long.toString(i.getId()));
                    serializer.attribute(null, "position", Integer.toString(i.getPosition()));
                    serializer.attribute(null, "effect_id", Integer.toString(i.getIndex()));

                    serializer.attribute(null, "effect", Integer.toString(i.getFadeIn()));
                    serializer.attribute(null, "direction", Integer.toString(i.getHoldTime()));
                    serializer.attribute(null, "speed_16bit", Integer.toString(i.getFadeOut()));
                    serializer.attribute(null, "fade", Integer.toString(i.getMaxBrightness()));
                    serializer.attribute(null, "strobe", Integer.toString(i.getColorMode()));
                    serializer.attribute(null, "brightness", Integer.toString(i.getBrightness()));
                    serializer.attribute(null, "aux", Integer.toString(i.getSpeed()));
                    serializer.attribute(null, "blower_speed", Integer.toString(i.getReserved()));
                    // Written as a number; the import treats any value above zero as true.
                    serializer.attribute(null, "random_chaser_enabled", Integer.toString(i.getTimedFlag()));
                    serializer.attribute(null, "random_chaser_fade", Integer.toString(i.getContrast()));
                    // crossfade_time is optional on import and falls back to 100 when missing.
                    serializer.attribute(null, "crossfade_time", Integer.toString(i.getCrossfade()));
                    serializer.attribute(null, "random_chaser_config", Integer.toString(i.getDelayTime()));

                    // Four colors, indexes 0 to 3, are written as linear RGB floats; the import
                    // rebuilds each with a ColorModel from these three values.
                    float [] colorf = i.getColor(0).getLinearRgb();
                    serializer.attribute(null, "color1_r", Float.toString(colorf[0]));
                    serializer.attribute(null, "color1_g", Float.toString(colorf[1]));
                    serializer.attribute(null, "color1_b", Float.toString(colorf[2]));

                    colorf = i.getColor(1).getLinearRgb();
                    serializer.attribute(null, "color2_r", Float.toString(colorf[0]));
                    serializer.attribute(null, "color2_g", Float.toString(colorf[1]));
                    serializer.attribute(null, "color2_b", Float.toString(colorf[2]));

                    colorf = i.getColor(2).getLinearRgb();
                    serializer.attribute(null, "color3_r", Float.toString(colorf[0]));
                    serializer.attribute(null, "color3_g", Float.toString(colorf[1]));
                    serializer.attribute(null, "color3_b", Float.toString(colorf[2]));

                    colorf = i.getColor(3).getLinearRgb();
                    serializer.attribute(null, "color4_r", Float.toString(colorf[0]));
                    serializer.attribute(null, "color4_g", Float.toString(colorf[1]));
                    serializer.attribute(null, "color4_b", Float.toString(colorf[2]));

                    // function_type is required on import, while flash_key, bpm_range and
                    // selective_mask fall back to 0, 4 and 0 when absent.
                    serializer.attribute(null, "function_type", Integer.toString(i.getMode()));
                    serializer.attribute(null, "flash_key", Integer.toString(i.getSyncMode()));
                    serializer.attribute(null, "bpm_range", Integer.toString(i.getLevel()));
                    serializer.attribute(null, "selective_mask", Integer.toString(i.getFlags()));

                    // end of "program" tag
                    serializer.endTag(null, "program");
                }
                serializer.endTag(null, "program_block");
            }

            serializer.endTag(null, "asteraapp_backup");

            serializer.endDocument();

            // Pushes any buffered output to the stream before it is closed.
            serializer.flush();

            // writeSucceeded becomes true only after close returns without an exception.
            outStream.close();
            writeSucceeded = true;

        } catch (Exception e) {
            // Any exception from the serializer, a database helper or a controller read lands
            // here.
            if (LOG_ENABLED) e.printStackTrace();
            if (listener != null) {
                // The listener gets the partial info, holding the name and possibly the timestamp,
                // and afterwards onFinished with false.
                listener.onError(RESULT_WRITE_ERROR, info);
            }
        }

        // Returned in both cases so BackupTask can attach the file before reporting.
        return info;
    }

    // thread for restoring settings

    private class RestoreTask extends AsyncTask<InputStream, Integer, Boolean> {

        /**
         * FLAG_ values selecting which parsed sections are applied.
         */
        private int flags = 0;
        /**
         * FLAG_ values selecting which tables are emptied before the imported rows are inserted.
         */
        private int dbFlags = 0;
        BackupInfo result = null;
        /**
         * Stays null for importStream, so the reported info then has no file.
         */
        File sourceFile = null;

        public void setFlags(int flags) {
            this.flags = flags;
        }

        public void setDbFlags(int flags) {
            this.dbFlags = flags;
        }

        public void setSourceFile(File file) {
            this.sourceFile = file;
        }

        /**
         * Runs on the background thread; params[0] is the stream given to execute.
         */
        protected Boolean restore(InputStream... params) {
            InputStream inStream = params[0];

            // applySettings is called with a null database reference, which it passes unchanged to
            // every helper it uses.
            result = applySettings(inStream, flags, dbFlags, null);
            // result is null when parsing failed or the file had no asteraapp_backup root.
            if (result != null) {
                result.file = sourceFile;
            }

            // import successful only if flags > 0
            if (flags > 0 && result != null && result.name != null) {
                // For example, with flags 0 a valid file is still parsed and counted, nothing is
                // applied, and the task reports false.
                return true;
            }
            return false;
        }

        /**
         * Forwards only the first published value to the listener.
         */
        protected void onProgress(Integer... values) {
            if (listener != null) {
                listener.onProgress(values[0]);
            }
        }

        /**
         * Passes the success flag and the result, which is null after a parse failure or a missing
         * root tag.
         */
        protected void onFinished(Boolean value) {
            if (listener != null) {
                listener.onFinished(value, result);
            }
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread once doInBackground returns.
            onFinished(result);
        }

        /** The system calls this on the UI thread when progress is published */
        protected void onProgressUpdate(Integer... progress) {
            onProgress(progress);
        }

        @Override
        protected Boolean doInBackground(InputStream... params) {
            // Parsing and every preference, controller and database write happen on the background
            // thread.
            return restore(params);
        }
    }

    /**
     * Import backup data from a XML file to the database
     * @param fileName file name to read from (w/o path or extension)
     * @param flags contents flags, combination of FLAG_XXX
     * @param dbFlags replace DB flags, combination of FLAG_XXX
     */
    public void importSettings(String fileName, int flags, int dbFlags) {

        // check if external storage is available
        if (!isStorageMounted()) {
            // The same storage check as the export, reporting RESULT_NO_STORAGE when a listener is
            // set.
            if (listener != null) {
                listener.onError(RESULT_NO_STORAGE, null);
                return;
            }
        }

        // init input file
        File file = new File(getBackupDirectory() + File.separator + fileName + "." + getExtension());
        // The path is composed the same way as in exportSettings, so a name produced by
        // generateFileName resolves to the same file.
        importFile(file, flags, dbFlags);
    }

    /**
     * Opens the given file and starts a RestoreTask; importSettings uses it for files in the
     * backup folder, and being public it also accepts a file from any other location.
     */
    public void importFile(File file, int flags, int dbFlags) {

        InputStream inStream = null;

        // create a stream to read from XML file
        try {
            inStream = new FileInputStream(file);
        } catch (Exception e) {
            if (LOG_ENABLED) e.printStackTrace();

            // The info carries only the file so the listener can tell which backup failed to open.
            BackupInfo emptyInfo = new BackupInfo();
            emptyInfo.file = file;
            if (listener != null) {
                listener.onError(RESULT_FILE_ERROR, emptyInfo);
                return;
            }
        }

        // A new task for each import because an AsyncTask instance runs only once.
        RestoreTask task = new RestoreTask();
        task.setFlags(flags);
        task.setDbFlags(dbFlags);
        task.setSourceFile(file);
        task.execute(inStream);
    }

    /**
     * Import backup data from an InputStream
     * @param stream an open InputStream
     * @param flags contents flags, combination of FLAG_XXX
     * @param dbFlags replace DB flags, combination of FLAG_XXX
     */
    public void importStream(InputStream stream, int flags, int dbFlags) {
        // Restores from a stream the caller has already opened; the reported BackupInfo has no
        // file.
        RestoreTask task = new RestoreTask();
        task.setFlags(flags);
        task.setDbFlags(dbFlags);
        task.setSourceFile(null);
        task.execute(stream);
    }

    /**
     * Writes data to the database from an input stream, based on XML data
     * @param inStream input stream
     * @param flags Contents flags, combination of FLAG_XXX
     * @param dbFlags Replace DB flags, combination of FLAG_XXX
     * @param db database reference passed on to the database helpers
     * @return backup info read from the file, or null if the file is invalid
     */
    public BackupInfo applySettings(InputStream inStream, int flags, int dbFlags, SQLiteDatabase db) {

        // Collects the name, timestamp, content bits and counts returned to RestoreTask.
        BackupInfo info = new BackupInfo();
        // Parsed items gather in these lists and are written only after the whole document has
        // been read, so a failure part way through applies nothing.
        List<ColorsDbHelper.ColorEntry> colorEntries = new LinkedList<ColorsDbHelper.ColorEntry>();
        List<Program> programs = new LinkedList<Program>();
        List<LightCommand> targets = new LinkedList<LightCommand>();

        // Defaults used when the file lacks the matching attribute; the brightness defaults of 100
        // percent and blower speed 3 are applied whenever FLAG_BRIGHTNESS is requested, even if
        // the file has no brightness or blower tag.
        int radioChannel = 0;
        boolean talkbackPlus = false;
        int masterBrightness = 100;
        int blowerSpeed = 3;
        // -1 means no legacy runtime attribute was read, so runtimeHours and seamlessRuntime are
        // applied instead.
        int runtimeState = -1;
        float runtimeHours = 0;
        boolean seamlessRuntime = false;
        // Defaults to true, so a file with radio_pin but without background_upd turns automatic
        // updates on when system settings are applied.
        boolean updateBackground = true;
        int targetCount = 0;
        int colorCount = 0;
        int programCount = 0;

        try {
            // initialize parser
            XmlPullParserFactory parserFactory;
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xmlParser = parserFactory.newPullParser();

            // The reader uses the platform default charset, which on Android is UTF-8, matching
            // what writeXml declares.
            xmlParser.setInput(new InputStreamReader(inStream));

            int eventType = xmlParser.getEventType();
            String name = null;

            // Only START_TAG events are acted on; text, end tags and whitespace are stepped over
            // by next() at the bottom of the loop.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    name = xmlParser.getName();
                    if (LOG_ENABLED) Log.d(TAG, "<" + name + "> getAttibuteCount = " + xmlParser.getAttributeCount());

                    // Tag names are compared ignoring case.
                    if (name.equalsIgnoreCase("asteraapp_backup")){
                        info.name = xmlParser.getAttributeValue(null, "name");
                        // parseLong and parseInt throw on a missing attribute, which sends control
                        // to the catch below and fails the whole import.
                        info.timestamp = Long.parseLong(xmlParser.getAttributeValue(null, "timestamp"));
                        int version = Integer.parseInt(xmlParser.getAttributeValue(null, "file_version"));
                        if (LOG_ENABLED) Log.d(TAG, "File version = " + version);
                    } else if (name.equalsIgnoreCase("system_settings")) {
                        // Every system attribute is optional; only radio_pin sets FLAG_SYSTEM, so
                        // talkback_p or background_upd alone are parsed but never applied.
                        String val = xmlParser.getAttributeValue(null, "radio_pin");
                        if (val != null) {
                            info.contents |= FLAG_SYSTEM;
                            radioChannel = Integer.parseInt(val);
                        }
                        val = xmlParser.getAttributeValue(null, "rf_region");
                        if (val != null) {
                            info.contents |= FLAG_RF_REGION;
                            // the region is validated but not applied
                            Integer.parseInt(val);
                        }
                        val = xmlParser.getAttributeValue(null, "talkback_p");
                        if (val != null) {
                            talkbackPlus = Boolean.parseBoolean(val);
                        }
                        val = xmlParser.getAttributeValue(null, "background_upd");
                        if (val != null) {
                            updateBackground = Boolean.parseBoolean(val);
                        }

                    } else if (name.equalsIgnoreCase("brightness")) {
                        // master is required inside a brightness tag; a missing value fails the
                        // import.
                        masterBrightness = Integer.parseInt(xmlParser.getAttributeValue(null, "master"));
                        // Newer files carry runtime_h hours plus a seamless flag; older ones carry
                        // only runtime, an index turned into hours when applied.
                        String val = xmlParser.getAttributeValue(null, "runtime_h");
                        if (val != null) {
                            runtimeHours = (float)Double.parseDouble(val);
                            seamlessRuntime = Boolean.parseBoolean(xmlParser.getAttributeValue(null, "runtime_seamless"));
                        } else {
                            runtimeState = Integer.parseInt(xmlParser.getAttributeValue(null, "runtime"));
                        }
                    } else if (name.equalsIgnoreCase("blower")) {
                        // blowerspeed is required inside a blower tag.
                        blowerSpeed = Integer.parseInt(xmlParser.getAttributeValue(null, "blowerspeed"));

                    } else if (name.equalsIgnoreCase("color")) {
                        ColorsDbHelper.ColorEntry colorEntry = new ColorsDbHelper.ColorEntry();
                        colorEntry.name = xmlParser.getAttributeValue(null, "name");
                        colorEntry.rgb[0] = Float.parseFloat(xmlParser.getAttributeValue(null, "color_r"));
                        colorEntry.rgb[1] = Float.parseFloat(xmlParser.getAttributeValue(null, "color_g"));
                        colorEntry.rgb[2] = Float.parseFloat(xmlParser.getAttributeValue(null, "color_b"));
                        colorEntries.add(colorEntry);

                        // colorCount grows for every parsed color, even when FLAG_COLORS is not
                        // requested.
                        colorCount++;
                        info.contents |= FLAG_COLORS;
                    } else if (name.equalsIgnoreCase("target_block")) {
                        // nothing is restored from the block tag itself
                    } else if (name.equalsIgnoreCase("target")) {
                        // The attributes from name to groups are required; brightness, checked and
                        // blackout are optional and fall back to the defaults set first.
                        LightCommand lcDvc = new LightCommand();
                        lcDvc.label = xmlParser.getAttributeValue(null, "name");
                        // The id is parsed with parseInt even though it was exported from a long,
                        // so a value beyond the int range fails the import.
                        lcDvc.id = Integer.parseInt(xmlParser.getAttributeValue(null, "_id"));
                        lcDvc.type = Integer.parseInt(xmlParser.getAttributeValue(null, "type"));
                        lcDvc.index = Integer.parseInt(xmlParser.getAttributeValue(null, "position"));
                        lcDvc.setNumber = Integer.parseInt(xmlParser.getAttributeValue(null, "set_address"));
                        lcDvc.setSize = Integer.parseInt(xmlParser.getAttributeValue(null, "set_size"));
                        lcDvc.modelId = Integer.parseInt(xmlParser.getAttributeValue(null, "model_id"));
                        lcDvc.groupId = Integer.parseInt(xmlParser.getAttributeValue(null, "groups"));

                        // set default brightness
                        lcDvc.brightness.setValue(1.0);
                        lcDvc.subMasterBrightness.setValue(1.0);
                        lcDvc.rgbBrightness.setValue(1.0);
                        lcDvc.blackout = false;
                        lcDvc.checked = false;

                        // turn broadcast target to enabled
                        if (lcDvc.type == LightCommand.CommandType.ALL_LIGHTS) {
                            // A broadcast target starts checked, but a checked attribute in the
                            // file overrides that through setChecked.
                            lcDvc.checked = true;
                        }

                        if (xmlParser.getAttributeValue(null, "brightness") != null) {
                            lcDvc.brightness.setValue(Double.parseDouble(xmlParser.getAttributeValue(null, "brightness")));
                        }
                        if (xmlParser.getAttributeValue(null, "submaster") != null) {
                            lcDvc.subMasterBrightness.setValue(Double.parseDouble(xmlParser.getAttributeValue(null, "submaster")));
                        }
                        if (xmlParser.getAttributeValue(null, "program_brightness") != null) {
                            lcDvc.rgbBrightness.setValue(Double.parseDouble(xmlParser.getAttributeValue(null, "program_brightness")));
                        }
                        if (xmlParser.getAttributeValue(null, "checked") != null) {
                            lcDvc.setChecked(Boolean.parseBoolean(xmlParser.getAttributeValue(null, "checked")));
                        }
                        if (xmlParser.getAttributeValue(null, "blackout") != null) {
                            lcDvc.blackout = Boolean.parseBoolean(xmlParser.getAttributeValue(null, "blackout"));
                        }
                        targets.add(lcDvc);

                        targetCount++;
                        info.contents |= FLAG_TARGETS;
                    } else if (name.equalsIgnoreCase("program")){
                        // Most program attributes are required and fail the import when missing;
                        // each try block below supplies a fallback for an attribute that older
                        // files may lack.
                        Program i = new Program();
                        i.setName(xmlParser.getAttributeValue(null, "name"));
                        i.setId(Integer.parseInt(xmlParser.getAttributeValue(null, "_id")));
                        i.setPosition(Integer.parseInt(xmlParser.getAttributeValue(null, "position")));
                        i.setIndex(Integer.parseInt(xmlParser.getAttributeValue(null, "effect_id")));
                        i.setFadeIn(Integer.parseInt(xmlParser.getAttributeValue(null, "effect")));
                        i.setHoldTime(Integer.parseInt(xmlParser.getAttributeValue(null, "direction")));
                        // Files without speed_16bit fall back to the legacy speed value converted
                        // by Program.fromRawBrightness; if both are missing the exception escapes
                        // to the outer catch.
                        try {
                            i.setFadeOut(Integer.parseInt(xmlParser.getAttributeValue(null, "speed_16bit")));
                        } catch (Exception e) {
                            i.setFadeOut(Program.fromRawBrightness(Integer.parseInt(xmlParser.getAttributeValue(null, "speed"))));
                        }
                        i.setMaxBrightness(Integer.parseInt(xmlParser.getAttributeValue(null, "fade")));
                        i.setColorMode(Integer.parseInt(xmlParser.getAttributeValue(null, "strobe")));
                        i.setBrightness(Integer.parseInt(xmlParser.getAttributeValue(null, "brightness")));
                        i.setSpeed(Integer.parseInt(xmlParser.getAttributeValue(null, "aux")));
                        i.setReserved(Integer.parseInt(xmlParser.getAttributeValue(null, "blower_speed")));

                        // Any value above zero counts as timed, so "1" and "2" both give true and
                        // "0" gives false.
                        i.setTimed(Integer.parseInt(xmlParser.getAttributeValue(null, "random_chaser_enabled")) > 0);
                        i.setContrast(Integer.parseInt(xmlParser.getAttributeValue(null, "random_chaser_fade")));
                        i.setDelayTime(Integer.parseInt(xmlParser.getAttributeValue(null, "random_chaser_config")));

                        // One array is refilled for each of the four colors, indexes 0 to 3, each
                        // passed to a new ColorModel.
                        float [] colorf = { 0, 0, 0};
                        colorf[0] = Float.parseFloat(xmlParser.getAttributeValue(null, "color1_r"));
                        colorf[1] = Float.parseFloat(xmlParser.getAttributeValue(null, "color1_g"));
                        colorf[2] = Float.parseFloat(xmlParser.getAttributeValue(null, "color1_b"));
                        i.setColor(new ColorModel(colorf), 0);
                        colorf[0] = Float.parseFloat(xmlParser.getAttributeValue(null, "color2_r"));
                        colorf[1] = Float.parseFloat(xmlParser.getAttributeValue(null, "color2_g"));
                        colorf[2] = Float.parseFloat(xmlParser.getAttributeValue(null, "color2_b"));
                        i.setColor(new ColorModel(colorf), 1);
                        colorf[0] = Float.parseFloat(xmlParser.getAttributeValue(null, "color3_r"));
                        colorf[1] = Float.parseFloat(xmlParser.getAttributeValue(null, "color3_g"));
                        colorf[2] = Float.parseFloat(xmlParser.getAttributeValue(null, "color3_b"));
                        i.setColor(new ColorModel(colorf), 2);
                        colorf[0] = Float.parseFloat(xmlParser.getAttributeValue(null, "color4_r"));
                        colorf[1] = Float.parseFloat(xmlParser.getAttributeValue(null, "color4_g"));
                        colorf[2] = Float.parseFloat(xmlParser.getAttributeValue(null, "color4_b"));
                        i.setColor(new ColorModel(colorf), 3);

                        i.setMode(Integer.parseInt(xmlParser.getAttributeValue(null, "function_type")));
                        try {
                            i.setSyncMode(Integer.parseInt(xmlParser.getAttributeValue(null, "flash_key")));
                        } catch (Exception e) {
                            i.setSyncMode(0);
                        }
                        try {
                            i.setLevel(Integer.parseInt(xmlParser.getAttributeValue(null, "bpm_range")));
                        } catch (Exception e) {
                            // bpm_range falls back to 4 when missing or not a number.
                            i.setLevel(4);
                        }
                        try {
                            i.setFlags(Integer.parseInt(xmlParser.getAttributeValue(null, "selective_mask")));
                        } catch (Exception e) {
                            i.setFlags(0);
                        }
                        try {
                            i.setCrossfade(Integer.parseInt(xmlParser.getAttributeValue(null, "crossfade_time")));
                        } catch (Exception e) {
                            // crossfade_time falls back to 100 when missing or not a number.
                            i.setCrossfade(100);
                        }
                        programs.add(i);

                        programCount++;
                        info.contents |= FLAG_PROGRAMS;
                    }
                }
                // next() throws on malformed XML, which also ends in the catch below.
                eventType = xmlParser.next();
            }
        } catch (Exception e) {
            if (LOG_ENABLED) e.printStackTrace();
            if (listener != null) {
                // The listener receives the info with whatever name and content bits were read
                // before the failure.
                listener.onError(RESULT_PARSE_ERROR, info);
            }

            // Nothing is applied and null is returned, which RestoreTask reports as
            // failure.
            info.name = null;   // this is not a valid cfg file
            return null;
        }

        // save system settings
        if ((flags & FLAG_SYSTEM) > 0 && (info.contents & FLAG_SYSTEM) > 0) {
            SharedPreferences sharedPref = MyApplication.instance.getSharedPref();
            SharedPreferences.Editor editor;

            editor = sharedPref.edit();
            // Only the radio pin goes into preferences here; the background update and talkback
            // settings are handed to their own owners below.
            editor.putInt("sp_radiopin", radioChannel);
            editor.apply();

            CoreService coreService = MyApplication.instance.getCoreService();
            // Without a running core service the background update setting is skipped.
            if (coreService != null) {
                coreService.getStreamMonitor().setAutoUpdate(updateBackground);
            }
            TalkbackPlusHelper.setTalkbackPlus(talkbackPlus);
        }
        // update master brightness and blower speed
        if ((flags & FLAG_BRIGHTNESS) > 0) {
            // The value starts at 1.0 and setPercent then overwrites it with the stored
            // percentage.
            BrightnessValue brightnessValue = new BrightnessValue(1.0);
            brightnessValue.setPercent(masterBrightness);
            MasterBrightness.saveMasterBrightness(brightnessValue);

            BlowerController.setSpeed(blowerSpeed);
            // Legacy runtime index: 0 gives 12 hours, 1 gives 8 hours and any other value 5 hours,
            // always without seamless runtime.
            if (runtimeState != -1) {
                if (runtimeState == 0) {
                    PowerSettings.setRuntimeOnly(12);
                } else if (runtimeState == 1) {
                    PowerSettings.setRuntimeOnly(8);
                } else {
                    PowerSettings.setRuntimeOnly(5);
                }
                PowerSettings.setSeamlessRuntime(false);
            } else {
                // Without any brightness tag in the file this applies 0 hours and non-seamless
                // runtime.
                PowerSettings.setRuntimeOnly((float) runtimeHours);
                PowerSettings.setSeamlessRuntime(seamlessRuntime);
            }
        }

        // delete old colors
        if ((flags & FLAG_COLORS) > 0) {
            ColorsDbHelper colorsDbHelper = new ColorsDbHelper(context);

            // delete only if DB Replace flag is set
            if ((dbFlags & FLAG_COLORS) > 0) {
                // Clearing depends only on dbFlags, so a replace request empties the color table
                // even when the file holds no colors.
                colorsDbHelper.deleteAllColors(db);
            }
            // write new colors
            if ((info.contents & FLAG_COLORS) > 0) {
                // Inserted only when the file actually contained color tags.
                colorsDbHelper.insertIndexColors(db, colorEntries);
            }
        }

        // save effects of programs
        if ((flags & FLAG_PROGRAMS) > 0 && (info.contents & FLAG_PROGRAMS) > 0) {
            // Page shift added to every imported program's position so imports do not land on
            // occupied pages.
            int pageOffset;
            ProgramsDatabase pdb = new ProgramsDatabase(context);

            // delete old programs
            if ((dbFlags & FLAG_PROGRAMS) > 0) {
                // When replacing, imported programs keep their saved pages.
                pdb.deleteAllPrograms(db);
                pageOffset = 0;
            } else {
                pageOffset = 0;
                // aquire the last page where any program can be added
                List<Program> presets = pdb.getPrograms(db);
                // Finds the highest page used by any existing program.
                for (Program pr : presets) {
                    if (Tile.getPage(pr.getPosition()) > pageOffset) {
                        pageOffset = Tile.getPage(pr.getPosition());
                    }
                }
                // Imports start on the page after the last used one; existing programs on pages 0
                // and 2 give an offset of 3, so a program saved on page 1 lands on page 4 at the
                // same index, and with no existing programs the offset is 1.
                pageOffset++;
            }

            // write programs to DB
            for (Program i : programs) {

                // Only the page part of the position moves; the index within the page is kept.
                i.setPosition(Tile.packPosition(Tile.getPage(i.getPosition()) + pageOffset, Tile.getIndex(i.getPosition())));

                // always write as a new program
                i.setId(-1);
                pdb.saveProgram(db, i);
            }
        }

        // save light targets
        if ((flags & FLAG_TARGETS) > 0 && (info.contents & FLAG_TARGETS) > 0) {
            // Targets use the same page-shift scheme as programs, computed from their own table.
            int pageOffset;
            TargetDbHelper tdb = new TargetDbHelper(context);

            // delete old targets
            if ((dbFlags & FLAG_TARGETS) > 0) {
                tdb.deleteAllTargets(db);
                pageOffset = 0;
            } else {
                pageOffset = 0;
                // aquire the last page where any object can be added
                List<LightCommand> lightCommands = tdb.getTargets(db);
                for (LightCommand lcDvc : lightCommands) {
                    if (Tile.getPage(lcDvc.getIndex()) > pageOffset) {
                        pageOffset = Tile.getPage(lcDvc.getIndex());
                    }
                }
                pageOffset++;
            }

            // write targets to DB
            for (LightCommand i : targets) {

                // Repacked before the broadcast check, keeping the index within the page.
                i.index = Tile.packPosition(Tile.getPage(i.getIndex()) + pageOffset, Tile.getIndex(i.getIndex()));

                // broadcast targets are only written when the targets are replaced
                if (i.type == LightCommand.CommandType.ALL_LIGHTS && (dbFlags & FLAG_TARGETS) == 0) continue;
                // With no replace, the skipped broadcast targets still count in targetCount.
                tdb.addTarget(db, i);
            }
        }

        // Counts reflect what was parsed, not what was written to the databases.
        info.colorCount = colorCount;
        info.programCount = programCount;
        info.targetCount = targetCount;

        // This check runs after everything has been applied, so a file without an asteraapp_backup
        // root still writes its sections yet returns null, which RestoreTask reports as failure.
        if (info.name != null) {
            return info;
        } else {
            // if name is null, the file is corrupted
            return null;
        }
    }

    /**
     * Return files matching the backup extension in the output directory
     * @return array of accepted files
     */
    public File[] listBackupFiles() {
        // getBackupDirectory tries to create the folder first, so listing may create it as a side
        // effect.
        File dirAstera = getBackupDirectory();

        File[] configFiles = dirAstera.listFiles(new FileFilter() {
            public boolean accept(File candidate) {
                // The extension is placed into a regular expression without escaping and matched
                // against the whole absolute path, which must end in a dot and the extension.
                if (candidate.getAbsolutePath().matches(".*\\." + getExtension())) {
                    return true;
                }
                return false;
            }
        });
        // listFiles returns null when the folder does not exist or cannot be read, so callers need
        // to handle null as well as an empty array.
        return configFiles;
    }

    /**
     * Interface for being notified of backup process results
     */
    public interface SettingsListener {
        /**
         * Report operation progress
         * @param percent progress, from 0-100%
         */
        void onProgress(int percent);

        /**
         * Report what error occurred
         * @param errorCode resulting error code
         * @param info an instance of BackupInfo. May be Null if not applicable.
         */
        void onError(int errorCode, BackupInfo info);

        /**
         * Triggers after the operation completes or fails.
         * @param result True on success or False on failure
         * @param info the BackupInfo of the operation, may be Null
         */
        void onFinished(boolean result, BackupInfo info);
    }

}
