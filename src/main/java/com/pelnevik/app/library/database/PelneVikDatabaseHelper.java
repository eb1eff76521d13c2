/*
 * Creates, seeds and migrates the app's SQLite database through the Android open-helper lifecycle.
 * The first open runs onCreate. It builds the programs, last_programs, index_colors, models,
 * my_targets and lights tables, fills index colors from a text asset and models from an XML
 * resource, applies default settings from a raw resource, and notifies the content provider URIs.
 * Later opens with an older stored version run onUpgrade, which reloads the seed data and applies
 * column additions step by step. Any step that fails falls back to resetTables, which drops
 * everything and reruns onCreate. The static appContext set by the constructor is shared by every
 * loader, so a helper must be constructed before any of them runs.
 */
package com.pelnevik.app.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.provider.BaseColumns;
import android.util.Log;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.programs.Program;
import com.pelnevik.app.library.settings.savesettings.SettingsBackup;
import com.pelnevik.app.library.tilepager.Tile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Table and column definitions are kept as string constants so that onCreate, onUpgrade and
 * resetTables all build the same current schema.
 */
public class PelneVikDatabaseHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = "BaseDbHelper";
    public static final boolean DEBUG = Config.DEBUG;

    /**
     * When this number is raised, SQLiteOpenHelper calls onUpgrade with the stored version as
     * oldVersion on the next open. When it is lowered, onDowngrade runs instead, which wipes the
     * database.
     */
    public static final int DATABASE_VERSION = 51;
    public static final String DATABASE_NAME = "astera-led";

    /**
     * BaseColumns._ID is "_id", the column name Android cursor adapters expect for row ids.
     */
    public static final String ID_COLUMN = BaseColumns._ID;
    public static final String PROGRAMS_TABLE = "programs";
    public static final String EFFECTS_TABLE = "effects";
    public static final String MODELS_TABLE = "models";
    public static final String TARGETS_TABLE = "my_targets";
    public static final String INDEX_COLORS_TABLE = "index_colors";
    public static final String LAST_PROGRAMS_TABLE =  "last_programs";
    public static final String LIGHTS_TABLE =  "lights";

    /**
     * IF NOT EXISTS lets these statements run again on a database that already has the table, as
     * loadModels and the version 22 step do.
     */
    public static final String CREATE_TABLE_PREFIX = "CREATE TABLE IF NOT EXISTS ";
    public static final String DROP_TABLE_PREFIX = "DROP TABLE IF EXISTS ";

    /**
     * One column list is shared by programs and last_programs, so any column added here must also
     * be added to both tables in onUpgrade, or only to programs when last_programs is created
     * during the same upgrade.
     */
    private static final String PROGRAM_COLUMNS = "(" + ID_COLUMN + " INTEGER primary key autoincrement, effect_id INTEGER, position INTEGER, name TEXT, effect INTEGER, direction INTEGER, power_scheme INTEGER, speed INTEGER, fade INTEGER, strobe INTEGER, brightness INTEGER, aux INTEGER, blower_speed INTEGER, random_chaser_enabled INTEGER, random_chaser_fade INTEGER, random_chaser_config INTEGER, index_color1 INTEGER, index_color2 INTEGER, index_color3 INTEGER, index_color4 INTEGER, color1_r REAL, color1_g REAL, color1_b REAL, color2_r REAL, color2_g REAL, color2_b REAL, color3_r REAL, color3_g REAL, color3_b REAL, color4_r REAL, color4_g REAL, color4_b REAL, function_type INTEGER, bpm_range INTEGER DEFAULT 4, flash_key INTEGER DEFAULT 0," +
            "selective_mask INTEGER DEFAULT 0, crossfade_time INTEGER DEFAULT 0 )";

    private static final String CREATE_PROGRAMS_TABLE = CREATE_TABLE_PREFIX + PROGRAMS_TABLE + PROGRAM_COLUMNS;
    private static final String CREATE_LAST_PROGRAMS_TABLE = CREATE_TABLE_PREFIX + LAST_PROGRAMS_TABLE + PROGRAM_COLUMNS;

    private static final String CREATE_MODELS_TABLE = CREATE_TABLE_PREFIX + MODELS_TABLE +
            "(" + ID_COLUMN + " INTEGER primary key autoincrement, name TEXT, model TEXT, no_pwm_control INTEGER DEFAULT 0, talkback INTEGER DEFAULT 0, has_xlr INTEGER DEFAULT 0, pixels INTEGER DEFAULT 1, hwrev INTEGER DEFAULT 0, value INTEGER)";

    /**
     * is_index marks rows seeded from the asset file (value 1), and loadIndexColors deletes only
     * those rows before reseeding. Rows with is_index NULL are left untouched by reseeding.
     */
    private static final String CREATE_INDEX_COLORS_TABLE = CREATE_TABLE_PREFIX + INDEX_COLORS_TABLE +
                    "(" + ID_COLUMN + " INTEGER primary key autoincrement, is_index INTEGER default NULL, name TEXT, color_r REAL, color_g REAL, color_b REAL, hue INTEGER, index_num INTEGER)";

    /**
     * last_program defaults to -1, not 0, so a target with no remembered program can be told apart
     * from a real row id.
     */
    public static final String CREATE_TARGETS_TABLE = CREATE_TABLE_PREFIX + TARGETS_TABLE +
            "(" + ID_COLUMN + " INTEGER primary key autoincrement, type INTEGER, position INTEGER, name TEXT, model_id INTEGER, groups INTEGER, set_size INTEGER, set_address INTEGER, checked INTEGER, brightness REAL DEFAULT 1, blackout INTEGER, submaster REAL DEFAULT 1, program_brightness REAL DEFAULT 1, auto_beat INTEGER DEFAULT 0, auto_beat_config INTEGER DEFAULT 0, auto_beat_fade INTEGER DEFAULT 0,last_program INTEGER DEFAULT -1 )";

    /**
     * uuid is UNIQUE, so a second row with the same uuid is rejected by SQLite. onUpgrade drops
     * and recreates this table rather than migrating it, so its data does not survive an upgrade.
     */
    private static final String CREATE_LIGHTS_TABLE = CREATE_TABLE_PREFIX + LIGHTS_TABLE +
            "(" + ID_COLUMN + " INTEGER primary key autoincrement, uuid INTEGER UNIQUE, " +
            "updated_at INTEGER DEFAULT 0, alarm INTEGER DEFAULT 0, is_armed INTEGER DEFAULT 0, is_standby INTEGER DEFAULT 0, is_powered_on INTEGER DEFAULT 0, is_tapped INTEGER DEFAULT 0, " +
            "is_crmx_paired INTEGER DEFAULT 0, is_crmx_connected INTEGER DEFAULT 0, is_crmx_receiving_dmx INTEGER DEFAULT 0, is_owner_pin_default INTEGER DEFAULT 0, " +
            "is_update_available INTEGER DEFAULT 0, is_update_fr2_saved INTEGER DEFAULT 0, is_update_receiving INTEGER DEFAULT 0, " +
            "prodid INTEGER DEFAULT 0, sn INTEGER DEFAULT 0, hw_rev INTEGER DEFAULT 0, firmware_version INTEGER DEFAULT 0, batt_level INTEGER DEFAULT 0, " +
            "is_charging INTEGER DEFAULT 0, is_on_ac INTEGER DEFAULT 0, rssi REAL DEFAULT 0, rssi_rx INTEGER DEFAULT 0, crmx_signal_level INTEGER DEFAULT 0, " +
            "input_select INTEGER DEFAULT 0, input_select_is_latched INTEGER DEFAULT 0, input_select_is_auto INTEGER DEFAULT 0, " +
            "dmx_address INTEGER DEFAULT 0, dmx_table INTEGER DEFAULT 0, dmx_pixels INTEGER DEFAULT 0, dmx_strobe INTEGER DEFAULT 0, dmx_fail INTEGER DEFAULT 0, ac_fail INTEGER DEFAULT 0, " +
            "cpu_sn TEXT, hours INTEGER DEFAULT 0, name TEXT, name_sortable TEXT, name_is_locked INTEGER DEFAULT 0, " +
            "capacity_design REAL DEFAULT 0, capacity_measured REAL DEFAULT 0, fuel REAL DEFAULT 0, batt_current REAL DEFAULT 0, batt_volt REAL DEFAULT 0, dcin_volt REAL DEFAULT 0, charger_blocked_for INTEGER DEFAULT 0," +
            "cell1 INTEGER DEFAULT 0, cell2 INTEGER DEFAULT 0, cell3 INTEGER DEFAULT 0, cell4 INTEGER DEFAULT 0, cell5 INTEGER DEFAULT 0, cell6 INTEGER DEFAULT 0, " +
            "cell7 INTEGER DEFAULT 0, cell8 INTEGER DEFAULT 0, cell9 INTEGER DEFAULT 0, cell10 INTEGER DEFAULT 0, cell11 INTEGER DEFAULT 0, cell12 INTEGER DEFAULT 0, " +
            "cell_count INTEGER DEFAULT 0, chemistry INTEGER DEFAULT 0, charger_last_error INTEGER DEFAULT 0, charger_state INTEGER DEFAULT 0, batt_temp REAL DEFAULT 0, batt_name TEXT, " +
            "set_1_num INTEGER DEFAULT 0, set_2_num INTEGER DEFAULT 0, set_3_num INTEGER DEFAULT 0, set_4_num INTEGER DEFAULT 0, set_1_size INTEGER DEFAULT 0, set_2_size INTEGER DEFAULT 0, set_3_size INTEGER DEFAULT 0, set_4_size INTEGER DEFAULT 0, set_1_pos INTEGER DEFAULT 0, set_2_pos INTEGER DEFAULT 0, set_3_pos INTEGER DEFAULT 0, set_4_pos INTEGER DEFAULT 0, " +
            "set_1_is_flow INTEGER DEFAULT 0, set_2_is_flow INTEGER DEFAULT 0, set_3_is_flow INTEGER DEFAULT 0, set_4_is_flow INTEGER DEFAULT 0, sets_string TEXT, " +
            "set_active INTEGER DEFAULT 0, set_primary INTEGER DEFAULT 0, system_power INTEGER DEFAULT 0, " +
            "led_temp REAL DEFAULT 0, mainboard_temp REAL DEFAULT 0, rf_deviation REAL DEFAULT 0, " +
            "broadcast_id INTEGER DEFAULT 0, broadcast_complete_status INTEGER DEFAULT 0, broadcast_version INTEGER DEFAULT 0, broadcast_prodid INTEGER DEFAULT 0, broadcast_hwrev INTEGER DEFAULT 0, broadcast_filename TEXT, " +
            "tapping_token INTEGER DEFAULT 0, " +
            "is_up_to_date INTEGER DEFAULT 0, info_received INTEGER DEFAULT 0, name_received INTEGER DEFAULT 0, moreinfo_received INTEGER DEFAULT 0, battery_wear INTEGER DEFAULT 0, battery_quality INTEGER DEFAULT 0, " +
            "pwm_fps REAL DEFAULT 0, pwm_freq REAL DEFAULT 0, sets_received INTEGER DEFAULT 0, retries INTEGER DEFAULT 0, update_now INTEGER DEFAULT 0, " +
            "runtime INTEGER DEFAULT 0, dimmer_curve INTEGER DEFAULT 0 )";

    /**
     * Static and overwritten by every constructor call. loadModels, loadIndexColors and onCreate
     * read it to reach resources, assets and the content resolver.
     */
    public static Context appContext;

    /**
     * Only records the name and version. The database file is not opened or created until
     * getWritableDatabase or getReadableDatabase is called, for example through open().
     */
    public PelneVikDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
    }

    /**
     * Ensures the models table exists, then inserts one row for each <record> start tag in
     * R.xml.models. Callers drop the table first when they want a full reload; otherwise rows are
     * appended to existing ones.
     */
    private void loadModels(SQLiteDatabase db) {
        db.execSQL(CREATE_MODELS_TABLE);
        Log.d(LOG_TAG, "models created");

        ContentValues values = new ContentValues();
        XmlResourceParser parser = appContext.getResources().getXml(R.xml.models);
        try {
            // The parser is advanced one event at a time, and only START_TAG events are examined.
            // Text, end tags and other tags are skipped by the switch.
            int eventType = parser.next();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("record")) {
                            String model_name = parser.getAttributeValue(null, "name");
                            String model_num = parser.getAttributeValue(null, "model");
                            // Missing attributes take the defaults given here. A record without a
                            // value attribute gets -1 and is then rejected by the check below.
                            int model_value = parser.getAttributeIntValue(null, "value", -1);
                            int talkback = parser.getAttributeIntValue(null, "talkback", 0);
                            int no_pwm_control = parser.getAttributeIntValue(null, "no_pwm_control", 0);
                            int pixels = parser.getAttributeIntValue(null, "pixels", 1);
                            int has_xlr = parser.getAttributeIntValue(null, "has_xlr", 0);
                            int hwrev = parser.getAttributeIntValue(null, "hwrev", 0);

                            // A record is skipped if both name and model are empty or if value is
                            // negative. For example, name="" model="" value="3" is skipped, and
                            // name="X" value missing (so -1) is skipped too.
                            if ((model_name.isEmpty() && model_num.isEmpty()) || model_value < 0) {
                                Log.e(LOG_TAG, "Failed to add model from XML");
                            } else {
                                // A single ContentValues object is reused for every record and
                                // cleared first, so no column carries over from the previous
                                // record.
                                values.clear();
                                values.put("model", model_num);
                                values.put("name", model_name);
                                values.put("value", model_value);
                                values.put("talkback", talkback);
                                values.put("no_pwm_control", no_pwm_control);
                                values.put("pixels", pixels);
                                values.put("has_xlr", has_xlr);
                                values.put("hwrev", hwrev);
                                db.insert(MODELS_TABLE, null, values);
                                Log.d(LOG_TAG, String.format("%s : %s model added", model_num, model_name));
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs inside the first getWritableDatabase call, within the transaction the helper opens
        // for creation.
        db.execSQL(CREATE_PROGRAMS_TABLE);
        Log.d(LOG_TAG, "programs created");

        db.execSQL(CREATE_LAST_PROGRAMS_TABLE);
        Log.d(LOG_TAG, "last_programs created");

        // The table must exist before loadIndexColors, because that method deletes from it before
        // inserting.
        db.execSQL(CREATE_INDEX_COLORS_TABLE);
        loadIndexColors(db);
        Log.d(LOG_TAG, "index_colors created");

        // loadModels creates its own table, so it needs no execSQL here.
        loadModels(db);
        db.execSQL(CREATE_TARGETS_TABLE);
        Log.d(LOG_TAG, "my_targets created");

        db.execSQL(CREATE_LIGHTS_TABLE);
        Log.d(LOG_TAG, "lights created");


        //default settings
        SettingsBackup settingsBackup =  new SettingsBackup(appContext);
        // The open db is passed in so the defaults are written into the database being created,
        // during this same open call. Both mask arguments are given the same value, and
        // SettingsBackup defines what they mean.
        settingsBackup.applySettings(appContext.getResources().openRawResource(R.raw.settings),0x0000FFFF,0x0000FFFF,db);

        // Observers of these five provider URIs are told to requery now that the tables and their
        // defaults exist.
        appContext.getContentResolver().notifyChange(ColorContentProvider.CONTENT_URI, null);
        appContext.getContentResolver().notifyChange(TargetContentProvider.CONTENT_URI, null);
        appContext.getContentResolver().notifyChange(ProgramContentProvider.CONTENT_URI, null);
        appContext.getContentResolver().notifyChange(LastProgramContentProvider.CONTENT_URI, null);
        appContext.getContentResolver().notifyChange(LightsContentProvider.CONTENT_URI, null);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Without this override, SQLiteOpenHelper's default onDowngrade throws. Here a downgrade
        // instead drops every table and rebuilds the current schema with defaults.
        Log.i(LOG_TAG, "Database downgrade, reset the database!");
        resetTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Stored versions below 6 are not migrated. Everything is rebuilt with resetTables, and no
        // later step runs.
        if (oldVersion < 6) {
            Log.i(LOG_TAG, "Upgrading, which will destroy all old data");
            resetTables(db);

        } else if (oldVersion == 4) {
            Log.i(LOG_TAG, "Upgrading from non-asterapp version, destroy all old data");
            resetTables(db);

        } else {
            // In this branch, index colors and the models table are reloaded on every upgrade,
            // regardless of the old version, before any column steps run.
            loadIndexColors(db);
            db.execSQL(DROP_TABLE_PREFIX + MODELS_TABLE);
            loadModels(db);


            if (oldVersion == 2) {
                Log.i(LOG_TAG, "Upgrade from version 2: add missing column.");
                try {
                    db.execSQL("ALTER TABLE programs ADD COLUMN function_type INTEGER");
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    resetTables(db);
                    // bail out and get on with it
                    return;
                }
                try {
                    db.execSQL("UPDATE programs SET function_type=0 WHERE 1=1");
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    resetTables(db);
                }
            }

            if (oldVersion == 3) {
                db.execSQL(DROP_TABLE_PREFIX + MODELS_TABLE);
                loadModels(db);
            }

            // added brightness, blackout, submaster and program brightness fields to target table
            if (oldVersion < 16) {
                // Adds the four target columns with their defaults, so existing targets start at
                // full brightness and no blackout. A failure resets the whole database, and the
                // return skips the remaining steps because onCreate has already built the current
                // schema.
                try {
                    db.execSQL("ALTER TABLE " + TARGETS_TABLE + " ADD COLUMN "
                            + "brightness" + " REAL DEFAULT 1");
                    db.execSQL("ALTER TABLE " + TARGETS_TABLE + " ADD COLUMN "
                            + "blackout" + " INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + TARGETS_TABLE + " ADD COLUMN "
                            + "submaster" + " REAL DEFAULT 1");
                    db.execSQL("ALTER TABLE " + TARGETS_TABLE + " ADD COLUMN "
                            + "program_brightness" + " REAL DEFAULT 1");
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    resetTables(db);
                    return;
                }
            }

            // Adds the checked column, then renumbers every target's position into a 12-row grid
            // in ascending id order.
            if (oldVersion < 14) {

                try {
                    db.execSQL("ALTER TABLE " + TARGETS_TABLE + " ADD COLUMN " +
                            "checked" + " INTEGER DEFAULT 0");
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    resetTables(db);
                    return;
                }

                // Only the id from this cursor is read. For an empty table, moveToFirst leaves the
                // cursor after the last row, so the loop body never runs.
                Cursor updates = db.query(TARGETS_TABLE, new String[]{ID_COLUMN, "position"},
                        null, null, null, null, ID_COLUMN + " ASC");
                updates.moveToFirst();

                ContentValues values = new ContentValues();
                int count = 0;

                while (!updates.isAfterLast()) {

                    long target_id = updates.getLong(updates.getColumnIndex(ID_COLUMN));

                    // Targets fill row 0 to 11 of column 0, then the next column. For example,
                    // count 0 gives column 0 row 0, count 11 gives column 0 row 11, count 12 gives
                    // column 1 row 0, and count 25 gives column 2 row 1.
                    int row = count % 12;
                    int column = count / 12;
                    count ++;

                    values.put("position",
                            Tile.packPosition(column, row));

                    // The reused ContentValues holds only "position", so each update overwrites
                    // just that column of the row with this id.
                    db.update(TARGETS_TABLE, values, ID_COLUMN + " = ?", new String[]{target_id + ""});

                    updates.moveToNext();
                }

                updates.close();
            }

            // Each of the following steps is gated on oldVersion alone, so one upgrade from an old
            // version applies every later step in order. For example, from version 17 the steps
            // for <18, <19, <20, <21, <22, <23, <41 and <48 all run.
            if (oldVersion < 18) {
                StringBuilder request = new StringBuilder();
                request.append("ALTER TABLE ");
                request.append(TARGETS_TABLE);
                request.append(" ADD COLUMN ");
                request.append("auto_beat");
                request.append(" INTEGER DEFAULT 0");

                try {
                    db.execSQL(request.toString());
                    if (DEBUG) Log.w(LOG_TAG, "Added new AUTO BEAT column to targets database");
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    resetTables(db);
                    return;
                }
            }
            if (oldVersion < 19) {

                StringBuilder request = new StringBuilder();
                request.append("ALTER TABLE ");
                request.append(TARGETS_TABLE);
                request.append(" ADD COLUMN ");
                request.append("auto_beat_config");
                request.append(" INTEGER DEFAULT 0");
                try {
                    db.execSQL(request.toString());
                    request = new StringBuilder();
                    request.append("ALTER TABLE ");
                    request.append(TARGETS_TABLE);
                    request.append(" ADD COLUMN ");
                    request.append("auto_beat_fade");
                    request.append(" INTEGER DEFAULT 0");
                    db.execSQL(request.toString());
                    if (DEBUG)
                        Log.w(LOG_TAG, "Added new AUTO BEAT CONFIG and FADE columns to targets database");
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    resetTables(db);
                    return;
                }
            }
            // bpm_range is added with default 4, which matches its default in PROGRAM_COLUMNS.
            if (oldVersion < 20) {
                StringBuilder request = new StringBuilder();
                request.append("ALTER TABLE ");
                request.append(PROGRAMS_TABLE);
                request.append(" ADD COLUMN ");
                request.append("bpm_range");
                request.append(" INTEGER DEFAULT 4");
                try {
                    db.execSQL(request.toString());
                    if (DEBUG)
                        Log.w(LOG_TAG, "Added new AUTO BEAT column to targets database");
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    resetTables(db);
                    return;
                }
            }
            // Adds last_program to targets and flash_key to programs. If either statement fails,
            // the database is reset.
            if (oldVersion < 21) {
            StringBuilder request = new StringBuilder();
            request.append("ALTER TABLE ");
            request.append(TARGETS_TABLE);
            request.append(" ADD COLUMN ");
            request.append("last_program");
            request.append(" INTEGER DEFAULT -1");

            try {
                db.execSQL(request.toString());
                request = new StringBuilder();
                request.append("ALTER TABLE ");
                request.append(PROGRAMS_TABLE);
                request.append(" ADD COLUMN ");
                request.append("flash_key");
                request.append(" INTEGER DEFAULT 0");
                db.execSQL(request.toString());

            } catch (SQLException ex) {
                ex.printStackTrace();
                resetTables(db);
                return;
            }
            }

            // CREATE_LAST_PROGRAMS_TABLE uses the current PROGRAM_COLUMNS, so the table created
            // here already has every later program column, including selective_mask and
            // crossfade_time.
            if (oldVersion < 22) {
                //new table with the same columns as the programs table
                StringBuilder request = new StringBuilder(CREATE_LAST_PROGRAMS_TABLE);
                try {
                    db.execSQL(request.toString());
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    resetTables(db);
                    return;
                }
            }

            if (oldVersion < 23) {

                StringBuilder request = new StringBuilder();
                request.append("ALTER TABLE ");
                request.append(PROGRAMS_TABLE);
                request.append(" ADD COLUMN ");
                request.append("selective_mask");
                request.append(" INTEGER DEFAULT 0");
                try {
                    db.execSQL(request.toString());
                    // last_programs only needs the column when it existed before this upgrade (old
                    // version 22). When it was created by the <22 step above, it already has
                    // selective_mask, and adding it again would fail with a duplicate column.
                    if (oldVersion >= 22) {
                        request = new StringBuilder();
                        request.append("ALTER TABLE ");
                        request.append(LAST_PROGRAMS_TABLE);
                        request.append(" ADD COLUMN ");
                        request.append("selective_mask");
                        request.append(" INTEGER DEFAULT 0");
                        db.execSQL(request.toString());
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    resetTables(db);
                    return;
                }
            }

            if (oldVersion < 41) {

                StringBuilder request = new StringBuilder();
                request.append("ALTER TABLE ");
                request.append(PROGRAMS_TABLE);
                request.append(" ADD COLUMN ");
                request.append("crossfade_time");
                request.append(" INTEGER DEFAULT 0");
                try {
                    db.execSQL(request.toString());
                    // As with selective_mask above: a last_programs table created in this upgrade
                    // already has crossfade_time.
                    if (oldVersion >= 22) {
                    request = new StringBuilder();
                    request.append("ALTER TABLE ");
                    request.append(LAST_PROGRAMS_TABLE);
                    request.append(" ADD COLUMN ");
                    request.append("crossfade_time");
                    request.append(" INTEGER DEFAULT 0");
                    db.execSQL(request.toString());
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    resetTables(db);
                    return;
                }

                //convert speed values
                ContentValues values = new ContentValues();
                // Every stored speed in programs is rewritten through Program.fromRawBrightness,
                // one row at a time in id order. If this upgrade also created last_programs, that
                // table is empty and its loop below does nothing.
                Cursor programs = db.query(PROGRAMS_TABLE, new String[]{ID_COLUMN, "speed"},
                        null, null, null, null, ID_COLUMN + " ASC");
                programs.moveToFirst();

                while (!programs.isAfterLast()) {
                    //update speed value
                    long id = programs.getLong(programs.getColumnIndex(ID_COLUMN));
                    int rawSpeed = programs.getInt(programs.getColumnIndex("speed"));
                    values.put("speed",
                            Program.fromRawBrightness(rawSpeed));
                    db.update(PROGRAMS_TABLE, values, ID_COLUMN + " = ?", new String[]{id + ""});
                    programs.moveToNext();
                }
                programs.close();
                // The same speed conversion is applied to last_programs, reusing the ContentValues
                // that holds only "speed".
                programs = db.query(LAST_PROGRAMS_TABLE, new String[]{ID_COLUMN, "speed"},
                        null, null, null, null, ID_COLUMN + " ASC");
                programs.moveToFirst();

                while (!programs.isAfterLast()) {
                    //update speed value
                    long id = programs.getLong(programs.getColumnIndex(ID_COLUMN));
                    int rawSpeed = programs.getInt(programs.getColumnIndex("speed"));
                    values.put("speed",
                            Program.fromRawBrightness(rawSpeed));
                    db.update(LAST_PROGRAMS_TABLE, values, ID_COLUMN + " = ?", new String[]{id + ""});
                    programs.moveToNext();
                }
                programs.close();
            }

            // Adds dimmer_curve to an existing lights table. A failure here resets the whole
            // database like the other steps.
            if (oldVersion < 48) {
                StringBuilder request = new StringBuilder();
                request.append("ALTER TABLE ");
                request.append(LIGHTS_TABLE);
                request.append(" ADD COLUMN ");
                request.append("dimmer_curve");
                request.append(" INTEGER DEFAULT 0");
                try {
                    db.execSQL(request.toString());
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    resetTables(db);
                    return;
                }
            }

            // the lights table is always recreated on upgrade
            db.execSQL(DROP_TABLE_PREFIX + LIGHTS_TABLE);
            // Recreated with the current CREATE_LIGHTS_TABLE, so the upgraded database has every
            // lights column.
            db.execSQL(CREATE_LIGHTS_TABLE);
            Log.d(LOG_TAG, "lights created");
        }
    }


    /**
     * Drops every table name this class knows, including effects. DROP IF EXISTS makes absent
     * tables harmless. It then calls onCreate to rebuild and reseed, so the result matches a fresh
     * install. It is called from onUpgrade and onDowngrade with their db, and from resetDatabase.
     */
    public void resetTables(SQLiteDatabase db) {

        db.execSQL(DROP_TABLE_PREFIX + PROGRAMS_TABLE);
        db.execSQL(DROP_TABLE_PREFIX + LAST_PROGRAMS_TABLE);
        db.execSQL(DROP_TABLE_PREFIX + EFFECTS_TABLE);
        db.execSQL(DROP_TABLE_PREFIX + MODELS_TABLE);
        db.execSQL(DROP_TABLE_PREFIX + TARGETS_TABLE);
        db.execSQL(DROP_TABLE_PREFIX + INDEX_COLORS_TABLE);
        db.execSQL(DROP_TABLE_PREFIX + LIGHTS_TABLE);

        // onCreate also reapplies the default settings and sends the provider notifications.
        onCreate(db);
    }


    /**
     * getWritableDatabase may first run onCreate or onUpgrade if they are pending, and the tables
     * are then wiped and rebuilt anyway.
     */
    public void resetDatabase() {
        Log.i(LOG_TAG, "Reset database");
        SQLiteDatabase db = getWritableDatabase();
        resetTables(db);
    }


    /**
     * Opening the database runs any pending create or upgrade. If opening fails with SQLException,
     * the database is rebuilt through resetDatabase.
     */
    public void verifyDatabase() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Only the side effects of opening are wanted here, and callers get their own handle
            // later.
            db.close();                             // do not use it, close it
        } catch (SQLException sqlException) {
            Log.e(LOG_TAG, "Could not open database, create it new.");
            resetDatabase();
        }
    }


    /**
     * Forces the database open, running any pending create or upgrade.
     */
    public void open() {
        verifyDatabase();
    }


    /**
     * Replaces the seeded index colors with those in the asset file indexcolors.txt. It deletes
     * rows with is_index=1, then inserts one row for each well-formed line, leaving other rows in
     * the table alone.
     */
    public void loadIndexColors(SQLiteDatabase db) {
        db.delete(INDEX_COLORS_TABLE, "is_index" + "=1", null);
        AssetManager assetManager = appContext.getAssets();
        try {
            // Each line holds six fields separated by ';': a number, a name, red, green and blue
            // from 0 to 255, and a hue.
            InputStream is = assetManager.open("indexcolors.txt");
            InputStreamReader reader = new InputStreamReader(is);
            BufferedReader buffer = new BufferedReader(reader);

            String line = "";
            while ((line = buffer.readLine()) != null) {

                // Lines that do not split into exactly six fields are skipped without a log.
                String[] colors = line.split(";");
                if (colors.length == 6) {
                    // The number is parsed before joining, so leading zeros are dropped. For
                    // example, "007;Red;255;0;0;0" is stored with the name "7 Red".
                    String name = Integer.parseInt(colors[0]) + " " + colors[1];
                    // The three channels are packed with Color.rgb and read back with Color.red,
                    // green and blue. Each is stored as a fraction of 255, so 255 becomes 1.0 and
                    // 128 becomes about 0.502.
                    int color = Color.rgb(Integer.parseInt(colors[2]), Integer.parseInt(colors[3]),
                            Integer.parseInt(colors[4]));
                    int hue = Integer.parseInt(colors[5]);

                    ContentValues values = new ContentValues();
                    values.put("color_r", (float) Color.red(color) / 255.0f);
                    values.put("color_g", (float) Color.green(color) / 255.0f);
                    values.put("color_b", (float) Color.blue(color) / 255.0f);
                    values.put("hue", hue);
                    values.put("name", name);
                    values.put("is_index", 1);

                    db.insert(PelneVikDatabaseHelper.INDEX_COLORS_TABLE, null, values);
                }
            }
            buffer.close();
            reader.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (DEBUG) Log.e(LOG_TAG, "cannot open the colors file");
        }
        // Color, target and program observers are notified only when a context has been set, even
        // if reading the file failed.
        if (appContext != null) {
            appContext.getContentResolver().notifyChange(ColorContentProvider.CONTENT_URI, null);
            appContext.getContentResolver().notifyChange(TargetContentProvider.CONTENT_URI, null);
            appContext.getContentResolver().notifyChange(ProgramContentProvider.CONTENT_URI, null);
        }
    }
}
