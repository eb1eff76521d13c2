package com.pelnevik.app.library.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.brightness.BrightnessValue;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.target.LightCommand;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper for the my_targets table: reads and writes target rows, either directly on a
 * SQLiteDatabase or through the content provider and the shared query handler for asynchronous
 * writes.
 */
public class TargetDbHelper extends TileDbHelper
{
    public final static String TARGET_TAG = "TargetsDbHelper";
    public static final int DATABASE_VERSION2 = 1;
    public static final boolean LOGGING = Config.DEBUG;

    // id of a target whose auto_beat is cleared before a new auto beat is stored, -1 if none
    public static long autoBeatTargetId = -1;

    /*
     * Constant array used to query the targets table
     */
    public final static String[] COLUMNS =
            {
                    "_id", "name", "type", "position", "set_address",
                    "set_size", "model_id", "groups",
                    "brightness", "blackout", "checked",
                    "submaster", "program_brightness", "auto_beat",
                    "auto_beat_config", "auto_beat_fade", "last_program"};

    // for asynchronous writes
    protected static TileQueryHandler handler = null;

    /**
     * Fills target from the current cursor row and returns it; a new LightCommand is made only
     * when target is null. On a cursor past the last row nothing is read and the passed target,
     * possibly null, comes back unchanged. The cursor must carry every column named below, since
     * getColumnIndex returns -1 for a missing one.
     */
    public static LightCommand readTarget(final Cursor cursor, LightCommand target)
    {
        if (!cursor.isAfterLast())
        {
            if (target == null)
            {
                target = new LightCommand();
            }
            target.id = cursor.getInt(cursor.getColumnIndex("_id"));
            target.type = cursor.getInt(cursor.getColumnIndex("type"));
            target.label = cursor.getString(cursor.getColumnIndex("name"));
            target.index = cursor.getInt(cursor.getColumnIndex("position"));
            target.setNumber = cursor.getInt(cursor.getColumnIndex("set_address"));
            target.setSize = cursor.getInt(cursor.getColumnIndex("set_size"));
            target.modelId = cursor.getInt(cursor.getColumnIndex("model_id"));
            target.groupId = cursor.getInt(cursor.getColumnIndex("groups"));
            target.brightness.setValue(cursor.getFloat(cursor.getColumnIndex("brightness")));
            target.subMasterBrightness.setValue(cursor.getFloat(cursor.getColumnIndex("submaster")));
            target.rgbBrightness.setValue(cursor.getFloat(cursor.getColumnIndex("program_brightness")));

            // now boolean values
            target.checked = false;
            // Flags are stored as integers, so any value above zero reads as true; zero, negative
            // or a SQL null (read as 0) read as false.
            int checked = cursor.getInt(cursor.getColumnIndex("checked"));
            if (checked > 0)
            {
                target.checked = true;
            }
            target.blackout = false;
            int blackout = cursor.getInt(cursor.getColumnIndex("blackout"));
            if (blackout > 0)
            {
                target.blackout = true;
            }
            target.autoBeat = false;
            int autoBeat = cursor.getInt(cursor.getColumnIndex("auto_beat"));
            if (autoBeat > 0)
            {
                target.autoBeat = true;
            }
            target.autoBeatConfig = cursor.getInt(cursor.getColumnIndex("auto_beat_config"));
            target.autoBeatFade = cursor.getInt(cursor.getColumnIndex("auto_beat_fade"));

            // last program value
            target.lastProgramId = cursor.getLong(cursor.getColumnIndex("last_program"));
        }
        return target;
    }

    /**
     * Builds the column values for a full row without _id, so the database assigns the key on
     * insert. Every column read by readTarget is written here, with booleans stored as 1 or 0.
     */
    public static ContentValues toContentValues(final LightCommand target)
    {
        final ContentValues values = new ContentValues();
        values.put("type", target.type);
        values.put("position", target.index);
        values.put("name", target.label);
        values.put("groups", target.groupId);
        values.put("set_address", target.setNumber);
        values.put("set_size", target.setSize);
        values.put("model_id", target.modelId);
        // put all the values plus new
        values.put("brightness", target.brightness.getValue());
        values.put("submaster", target.subMasterBrightness.getValue());
        values.put("program_brightness", target.rgbBrightness.getValue());

        if (target.checked)
        {
            values.put("checked", 1);
        }
        else
        {
            values.put("checked", 0);
        }
        if (target.blackout)
        {
            values.put("blackout", 1);
        }
        else
        {
            values.put("blackout", 0);
        }
        if (target.autoBeat)
        {
            values.put("auto_beat", 1);
        }
        else
        {
            values.put("auto_beat", 0);
        }
        values.put("auto_beat_config", target.autoBeatConfig);
        values.put("auto_beat_fade", target.autoBeatFade);

        // last program
        values.put("last_program", target.lastProgramId);
        return values;
    }

    /**
     * Reads the target columns of the current row as strings.
     */
    public static String[] readStrings(final Cursor cursor)
    {
        // One entry per COLUMNS name in the same order, so values[i] pairs with COLUMNS[i].
        final String[] values = new String[TargetDbHelper.COLUMNS.length];
        int i = 0;
        for (final String column : TargetDbHelper.COLUMNS)
        {
            final int index = cursor.getColumnIndex(column);
            // A SQL null or blob falls to the default case and becomes an empty string; integers
            // are read as long, so a value wider than 32 bits, such as a large last_program, is
            // kept whole.
            switch (cursor.getType(index))
            {
                case Cursor.FIELD_TYPE_INTEGER:
                    values[i] = "" + cursor.getLong(index);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values[i] = "" + cursor.getFloat(index);
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    values[i] = cursor.getString(index);
                    break;
                default:
                    values[i] = "";
                    break;
            }
            i++;
        }
        return values;
    }


    // get all targets in the database and return as a LinkedList
    public static List<LightCommand> getAllTargets()
    {
        // Returns an empty list, never null, when there is no context or the provider returns no
        // cursor.
        final List<LightCommand> targets = new LinkedList<>();

        if (appContext == null)
        {
            return targets;
        }

        final Cursor cursor = appContext
                .getContentResolver()
                .query(
                        TargetContentProvider.CONTENT_URI,
                        COLUMNS,
                        null,
                        null,
                        null);

        if (cursor != null)
        {
            // moveToFirst on an empty cursor leaves it after the last row, so the loop then runs
            // zero times.
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                targets.add(readTarget(cursor, new LightCommand()));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return targets;
    }

    /**
     * @param db - database to read from, or null to open the readable database
     * @return list of targets ordered by position
     */
    public List<LightCommand> getTargets(SQLiteDatabase db)
    {
        // When db is null this method opens the readable database and closes it at the end; a
        // passed db is left open for the caller.
        final List<LightCommand> targets = new LinkedList<>();
        boolean close = false;
        if (db == null)
        {
            db = getReadableDatabase();
            close = true;
        }

        final Cursor cursor = db.query(
                "my_targets",                       // The table to query
                COLUMNS,                            // The columns to return
                null,                      // The columns for the WHERE clause
                null,                    // The values for the WHERE clause
                null,        // don't group the rows
                null,
                "position ASC");                        // The sort order

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            LightCommand target = readTarget(cursor, null);
            targets.add(target);
            cursor.moveToNext();
        }
        cursor.close();
        if (close)
        {
            db.close();
        }
        return targets;
    }

    /**
     * Return a string array of the model ids of the model targets
     */
    public static String[] getModelIds()
    {
        // Returns null both without a context and when the provider gives no cursor; an empty
        // array means no model targets.
        if (appContext == null)
        {
            return null;
        }

        final ContentResolver resolver = appContext.getContentResolver();

        final Cursor modelsCursor = resolver.query
                (
                        TargetContentProvider.CONTENT_URI,
                        COLUMNS,
                        "type=?",
                        new String[]{String.valueOf(2)},
                        "position ASC"
                );

        if (modelsCursor != null)
        {
            // load values array
            String[] modelIds = new String[modelsCursor.getCount()];
            modelsCursor.moveToFirst();
            int i = 0;
            while (!modelsCursor.isAfterLast())
            {
                // model_id is an integer column read here as a string.
                modelIds[i] = modelsCursor.getString(modelsCursor.getColumnIndex("model_id"));
                modelsCursor.moveToNext();
                i++;
            }
            modelsCursor.close();
            return modelIds;
        }
        // get here if no cursor was returned
        return null;
    }

    /**
     * Get the Target corresponding to the id parameter
     */
    public static LightCommand getTarget(final long id)
    {
        // Returns null without a context or cursor. If no row has this id, readTarget gets a
        // cursor past the end and returns the fresh, unread LightCommand, not null.
        if (appContext != null)
        {
            final Uri uri = Uri.parse(TargetContentProvider.CONTENT_URI + "/" + id);
            final Cursor cursor = appContext
                    .getContentResolver()
                    .query(
                            uri,
                            COLUMNS,
                            null,
                            null,
                            null);
            if (cursor != null)
            {
                cursor.moveToFirst();
                LightCommand target = TargetDbHelper.readTarget(cursor, new LightCommand());
                cursor.close();
                return target;
            }
        }
        return null;
    }

    /**
     * add Target to the database
     *
     * @return primary key of added row
     */
    public long addTarget(SQLiteDatabase db, LightCommand target)
    {
        if (LOGGING)
        {
            Log.i(TARGET_TAG, "addTarget");
        }

        // if provided no database, use our own
        final boolean useOwnDatabase = (db == null);
        if (useOwnDatabase)
        {
            db = this.getWritableDatabase();
        }
        // create ContentValues to add key "column"/value
        final ContentValues values = toContentValues(target);
        // insert returns -1 on failure, which is then returned as the id.
        final long id = db.insert
                (
                        tableName,       // table
                        null,      //nullColumnHack
                        values);   // key/value -> keys = column names/ values = column values
        // close
        if (useOwnDatabase)
        {
            db.close();
        }
        return id;      // row id, read back as the target's id
    }

    /**
     * The inserts below are asynchronous through handler, which must have been created by a
     * TargetDbHelper constructor before any of them runs; each row gets type 3 groups, 4 tapping,
     * 0 all lights, 2 model or 1 fixture.
     */
    public static void addGroups(final int index)
    {
        if (LOGGING)
        {
            Log.i(TARGET_TAG, "addGroups");
        }

        if (appContext != null)
        {
            final ContentValues values = new ContentValues();
            values.put("type", 3);
            values.put("position", index);
            values.put("name", appContext.getResources().getString(R.string.groups));
            // Groups row starts with groups set to 19.
            values.put("groups", 19);
            handler.startInsert(TileQueryHandler.TOKEN_INSERT, null, TargetContentProvider.CONTENT_URI, values);
        }
    }

    public static void addTappingTarget(final int index)
    {
        if (appContext != null)
        {
            final ContentValues values = new ContentValues();
            values.put("type", 4);
            values.put("position", index);
            values.put("name", appContext.getResources().getString(R.string.by_tapping));
            handler.startInsert(TileQueryHandler.TOKEN_INSERT, null, TargetContentProvider.CONTENT_URI, values);
        }
    }

    public static void addAllLights(final int index)
    {
        if (appContext != null)
        {
            final ContentValues values = new ContentValues();
            values.put("type", 0);
            values.put("position", index);
            values.put("name", appContext.getResources().getString(R.string.all_lights));
            handler.startInsert(TileQueryHandler.TOKEN_INSERT, null, TargetContentProvider.CONTENT_URI, values);
        }
    }

    public static void addModelTarget(final int modelId, final String modelName, final int index)
    {
        if (appContext != null)
        {
            final ContentValues values = new ContentValues();
            values.put("type", 2);
            values.put("position", index);
            values.put("model_id", modelId);
            values.put("name", modelName);
            handler.startInsert(TileQueryHandler.TOKEN_INSERT, null, TargetContentProvider.CONTENT_URI, values);
        }
    }

    public static void addFixture(
            final String label,
            final int setNumber,
            final int stepSize,
            final int index)
    {
        if (appContext != null)
        {
            final ContentValues values = new ContentValues();
            values.put("type", 1);
            values.put("position", index);
            values.put("name", label);
            values.put("set_address", setNumber);
            values.put("set_size", stepSize);
            handler.startInsert(TileQueryHandler.TOKEN_INSERT, null, TargetContentProvider.CONTENT_URI, values);
        }
    }

    /**
     * update target set starting set address or set size
     *
     * @param id   - id of record to update
     * @param label   - of target
     * @param set     - starting set address
     * @param setSize - set size
     */
    public static void updateTarget(final long id, final String label, final int set, final int setSize)
    {
        if (appContext != null)
        {
            final ContentValues values = new ContentValues();
            values.put("name", label);
            values.put("set_address", set);
            values.put("set_size", setSize);
            // Rows are addressed by appending the _id to CONTENT_URI, for example CONTENT_URI/42
            // for id 42.
            final Uri uri = Uri.parse(TargetContentProvider.CONTENT_URI + "/" + id);
            handler.startUpdate(TileQueryHandler.TOKEN_UPDATE, null, uri, values, null, null);
        }
    }

    // update the target which is set at the indicated address
    public static void updateAddress(final String label, final int address, final int size)
    {
        if (appContext != null)
        {
            final ContentValues values = new ContentValues();
            values.put("name", label);
            values.put("set_size", size);
            // This path selects by set address rather than _id; set_address itself is left
            // unchanged.
            final Uri uri = Uri.parse(TargetContentProvider.CONTENT_URI + "/addr/" + address);
            handler.startUpdate(TileQueryHandler.TOKEN_UPDATE, null, uri, values, null, null);
        }
    }

    public static void renameTarget(final long id, final String label)
    {
        if (appContext != null)
        {
            final ContentValues values = new ContentValues();
            values.put("name", label);
            final Uri uri = Uri.parse(TargetContentProvider.CONTENT_URI + "/" + id);
            handler.startUpdate(TileQueryHandler.TOKEN_UPDATE, null, uri, values, null, null);
        }
    }

    public static void updateLastProgram(final LinkedList<LightCommand> array, final long time)
    {
        if (LOGGING)
        {
            Log.i(TARGET_TAG, "updateLastProgram");
        }

        // first build up query string with selected stamps
        // _id IN (1,2,6,...)
        String selection = "";
        // Builds a comma list of stamps, for example "3,7,12" for three targets, used as _id IN
        // (3,7,12). An empty list gives "_id IN ()".
        for (final LightCommand lightCommand : array)
        {
            if (selection.length() > 0)
            {
                selection += ",";
            }
            selection += lightCommand.getId();
        }
        // prepare key values for bulk update
        final ContentValues values = new ContentValues();
        values.put("last_program", time);
        // do the update
        handler.startUpdate(
                TileQueryHandler.TOKEN_UPDATE, null, TargetContentProvider.CONTENT_URI, values, "_id IN (" + selection + ")", null);
    }

    // update the database to reflect the new brightness
    public static void updateBrightness(final LinkedList<LightCommand> array, final BrightnessValue level)
    {
        if (LOGGING)
        {
            Log.i(TARGET_TAG, "updateBrightness");
        }

        // first build up query string with selected stamps
        // _id IN (1,2,6,...)
        String selection = "";
        for (final LightCommand lightCommand : array)
        {
            if (selection.length() > 0)
            {
                selection += ",";
            }
            selection += lightCommand.getId();
        }
        // prepare key values for bulk update
        final ContentValues values = new ContentValues();
        values.put("brightness", level.getValue());
        // Changing brightness also clears blackout for the same rows.
        values.put("blackout", false);
        // do the update
        handler.startUpdate(TileQueryHandler.TOKEN_UPDATE, null, TargetContentProvider.CONTENT_URI, values, "_id IN (" + selection + ")", null);
    }

    public static void updateTargetLevels(final LightCommand iLightCommand)
    {
        // values object will contain levels for brightness,
        // blackout and submaster
        final ContentValues values = new ContentValues();

        values.put("brightness", iLightCommand.brightness.getValue());
        values.put("submaster", iLightCommand.subMasterBrightness.getValue());
        values.put("blackout", iLightCommand.isBlackout());

        final Uri uri = Uri.parse(TargetContentProvider.CONTENT_URI + "/" + iLightCommand.getId());
        handler.startUpdate(TileQueryHandler.TOKEN_UPDATE, null,
                uri,
                values,
                null,
                null);
    }

    /**
     * Update submaster values and brightness values for all lights updated.
     *
     * @param aLightCommands all the targets to update
     */
    public static void updateSubmasters(final LinkedList<LightCommand> aLightCommands)
    {
        if (LOGGING)
        {
            Log.i(TARGET_TAG, "updateSubmasters");
        }

        // generate a list of contentProviderOperations
        // to send as a batch by the contentResolver
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // build query options for all lights
        for (final LightCommand lightCommand : aLightCommands)
        {
            // Each target becomes its own update, all sent together through applyBatch.
            final ContentProviderOperation updateOperation =
                    ContentProviderOperation.newUpdate(Uri.parse(
                            TargetContentProvider.CONTENT_URI + "/" + lightCommand.getId()))
                            .withValue("brightness", lightCommand.brightness.getValue())
                            .withValue("submaster", lightCommand.subMasterBrightness.getValue())
                            .build();
            operations.add(updateOperation);
        }
        applyBatch(operations);
    }

    /**
     * update the program_brightness field of the given lights
     *
     * @param lightCommands which were updated
     */
    public static void updateProgramBrightnesses(final LinkedList<LightCommand> lightCommands)
    {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // build query options for all lights
        for (final LightCommand lightCommand : lightCommands)
        {
            final ContentProviderOperation updateOperation = ContentProviderOperation.newUpdate(Uri.parse
                    (TargetContentProvider.CONTENT_URI + "/" + lightCommand.getId()))
                    .withValue("program_brightness",
                            lightCommand.rgbBrightness.getValue())
                    .build();
            operations.add(updateOperation);
        }
        applyBatch(operations);
    }

    /**
     * adds a program_brightness update for the light to a list of operations
     * without applying it
     *
     * @param lightCommand - light to add operation for
     * @param operations   - list the operation is added to
     */
    public static void addProgramBrightnessOp
    (
            final LightCommand lightCommand,
            final ArrayList<ContentProviderOperation> operations
    )
    {
        final ContentProviderOperation updateOperation = ContentProviderOperation.newUpdate(Uri.parse
                (TargetContentProvider.CONTENT_URI + "/" + lightCommand.getId()))
                .withValue("program_brightness",
                        lightCommand.rgbBrightness.getValue())
                .build();
        operations.add(updateOperation);
    }

    /**
     * adds the operations which store the auto_beat setting of a light
     *
     * @param updated   - set/address on which auto beat change occurred
     * @param isPending - state of auto_beat
     * @param array     - array list to accumulate auto beat updates
     */
    public static void addAutoBeatOps
    (
            final LightCommand updated,
            final boolean isPending,
            final ArrayList<ContentProviderOperation> array
    )
    {
        // For an All Lights target (type 0) the auto beat values go to every row through the table
        // URI; otherwise only to the updated target's row.
        final Uri autoBeatUri =
                Uri.parse(TargetContentProvider.CONTENT_URI + "/" + updated.getId());

        // if take Target was All Lights then update the entries of all targets
        Uri initialUri = (updated.type == LightCommand.CommandType.ALL_LIGHTS) ?
                TargetContentProvider.CONTENT_URI : autoBeatUri;

        // if a previous auto beat target is set turn it to 0 first
        if (initialUri != TargetContentProvider.CONTENT_URI && autoBeatTargetId != -1)
        {
            array.add(ContentProviderOperation.newUpdate(Uri.parse(
                    TargetContentProvider.CONTENT_URI + "/" + autoBeatTargetId))
                    .withValue("auto_beat", 0)
                    .build());
        }

        // add the operation to the update list
        array.add(ContentProviderOperation.newUpdate(initialUri)
                .withValue("auto_beat", isPending ? 1 : 0)
                .build());
        // The three values are separate operations on the same URI, appended in order to the
        // caller's list; nothing is applied here.
        array.add(ContentProviderOperation.newUpdate(initialUri)
                .withValue("auto_beat_config", updated.autoBeatConfig)
                .build());
        array.add(ContentProviderOperation.newUpdate(initialUri)
                .withValue("auto_beat_fade", updated.autoBeatFade)
                .build());
    }

    public static void updateBlackouts(final LinkedList<LightCommand> array)
    {
        // generate a list of contentProviderOperations
        // to send as a batch by the contentResolver
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // build query options for all lights
        int blackoutInt;

        for (final LightCommand lightCommand : array)
        {
            blackoutInt = (lightCommand.blackout) ? 1 : 0;

            final ContentProviderOperation updateOperation = ContentProviderOperation
                    .newUpdate
                            (
                                    Uri.parse
                                            (
                                                    TargetContentProvider.CONTENT_URI + "/" + lightCommand.getId()
                                            )
                            )
                    .withValue("blackout", blackoutInt)
                    .build();
            operations.add(updateOperation);
        }
        applyBatch(operations);
    }

    /**
     * adds an operation which updates the blackout status to the list
     */
    public static void addBlackoutOp(final LightCommand result, final ArrayList<ContentProviderOperation> array)
    {
        // update blackout status for result
        final int blackout = (result.blackout) ? 1 : 0;

        final ContentProviderOperation blackoutOperation = ContentProviderOperation.newUpdate(Uri.parse(
                TargetContentProvider.CONTENT_URI + "/" + result.getId()))
                .withValue("blackout", blackout)
                .build();
        // add operation to list of operations to perform
        array.add(blackoutOperation);
    }

    /**
     * Send a target database level update on the provided list of LightCommand targets.
     * We update the brightness, blackout, and submaster levels.
     */
    public static void updateLevelsBatch(final LinkedList<LightCommand> list)
    {
        if (LOGGING)
        {
            Log.i(TARGET_TAG, "updateBrightnessBatch");
        }

        // generate a list of contentProviderOperations
        // to send as a batch by the contentResolver
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // build query options for all lights

        for (final LightCommand lightCommand : list)
        {
            final ContentProviderOperation updateOperation = ContentProviderOperation.newUpdate(Uri.parse
                    (TargetContentProvider.CONTENT_URI + "/" + lightCommand.getId()))
                    .withValue("brightness", lightCommand.brightness.getValue())
                    .withValue("blackout", lightCommand.isBlackout())
                    .withValue("submaster", lightCommand.subMasterBrightness.getValue())
                    .build();

            operations.add(updateOperation);
        }
        applyBatch(operations);
    }

    public static void deleteTarget(final long id)
    {
        // Without a context nothing is deleted.
        if (appContext != null)
            handler.deleteTile(id);
    }

    public static boolean hasTappingTarget()
    {
        if (appContext != null)
        {
            // The three has…Target checks differ only by type: 4 tapping, 3 groups, 0 all lights;
            // true when any such row exists.
            final String[] PROJECTION = new String[]{"type"};
            final String SELECTION = "type = ?";
            final String[] ARGS = new String[]{"4"};
            final Cursor cursor = appContext
                    .getContentResolver()
                    .query(
                            TargetContentProvider.CONTENT_URI,
                            PROJECTION,
                            SELECTION,
                            ARGS,
                            null);
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
        }
        return false;
    }

    public static boolean hasGroupsTarget()
    {
        if (appContext != null)
        {
            final String[] PROJECTION = new String[]{"type"};
            final String SELECTION = "type = ?";
            final String[] ARGS = new String[]{"3"};
            final Cursor cursor = appContext
                    .getContentResolver()
                    .query(
                            TargetContentProvider.CONTENT_URI,
                            PROJECTION,
                            SELECTION,
                            ARGS,
                            null);
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
        }
        return false;
    }

    public static boolean hasAllLightsTarget()
    {
        if (appContext != null)
        {
            final String[] PROJECTION = new String[]{"type"};
            final String SELECTION = "type = ?";
            final String[] ARGS = new String[]{"0"};
            final Cursor cursor = appContext
                    .getContentResolver()
                    .query(
                            TargetContentProvider.CONTENT_URI,
                            PROJECTION,
                            SELECTION,
                            ARGS,
                            null);
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
        }
        return false;
    }

    public static LightCommand getGroupsTarget()
    {
        LightCommand groups = null;
        if (appContext != null)
        {
            final String SELECTION = "type = ?";
            final String[] ARGS = new String[]{"3"};
            // Only the first type 3 row is read. With no such row readTarget gets null and an
            // empty cursor, so null is returned.
            final Cursor cursor = appContext
                    .getContentResolver()
                    .query(
                            TargetContentProvider.CONTENT_URI,
                            COLUMNS,
                            SELECTION,
                            ARGS,
                            null);
            if (cursor != null)
            {
                cursor.moveToFirst();
                groups = TargetDbHelper.readTarget(cursor, null);
                cursor.close();
            }
        }
        return groups;
    }

    public static void updateGroups(final int groups)
    {
        if (LOGGING)
        {
            Log.i(TARGET_TAG, "updateGroups");
        }

        if (appContext != null)
        {
            final ContentValues values = new ContentValues();
            values.put("groups", groups);
            // Sets groups on every type 3 row, not on one _id.
            handler.startUpdate(
                    TileQueryHandler.TOKEN_UPDATE,
                    null,
                    TargetContentProvider.CONTENT_URI,
                    values,
                    "type=?",
                    new String[]{String.valueOf(3)});
        }
    }

    public static void uncheckAllLightsAndTapping()
    {
        /*
         * Set checked to false for the all lights and the tapping targets.
         */

        if (LOGGING)
        {
            Log.i(TARGET_TAG, "uncheckAllLightsAndTapping");
        }

        if (appContext != null)
        {
            final ContentValues values = new ContentValues();
            values.put("checked", 0);
            handler.startUpdate(
                    TileQueryHandler.TOKEN_UPDATE,
                    null,
                    TargetContentProvider.CONTENT_URI,
                    values,
                    "type= ? OR type = ?",
                    new String[]{
                            "0",
                            "4"});
        }
    }

    // drops and recreates the targets table
    public void deleteAllTargets(SQLiteDatabase db)
    {
        // All existing target rows are lost: the table is dropped before being made again. A null
        // db opens the writable database, which is not closed here.
        if (db == null)
        {
            db = getWritableDatabase();
        }
        // execute upgrade commands in correct order
        db.execSQL("DROP TABLE IF EXISTS my_targets");
        // New rows default brightness, submaster and program_brightness to 1, auto beat fields to
        // 0 and last_program to -1; checked and blackout have no default and read back as 0
        // through getInt.
        db.execSQL("CREATE TABLE IF NOT EXISTS my_targets(_id INTEGER primary key autoincrement, type INTEGER, position INTEGER, name TEXT, model_id INTEGER, groups INTEGER, set_size INTEGER, set_address INTEGER, checked INTEGER, brightness REAL DEFAULT 1, blackout INTEGER, submaster REAL DEFAULT 1, program_brightness REAL DEFAULT 1, auto_beat INTEGER DEFAULT 0, auto_beat_config INTEGER DEFAULT 0, auto_beat_fade INTEGER DEFAULT 0,last_program INTEGER DEFAULT -1 )");
    }

    public TargetDbHelper(final Context context)
    {
        super(context);
        // The handler is static and made once for all instances; if appContext was null then,
        // createHandler returns null and it is tried again by the next constructor.
        if (handler == null)
        {
            handler = createHandler(TargetContentProvider.CONTENT_URI, TargetContentProvider.AUTHORITY, "position");
        }
    }

    // name of the targets table
    private String tableName = "my_targets";

    // FOR ASYNC WRITE

    /**
     * implements a special delete by position
     *
     * @param position - position passed to the query handler
     */
    public static void deleteAtPosition(int position)
    {
        // From here on calls are skipped while handler is null, unlike the add and update methods
        // above, which dereference it.
        if (handler != null)
        {
            handler.deleteRange(position);
        }
    }

    /**
     * remove identified tile from the database
     */
    public static void removeTarget(long id)
    {
        if (handler != null)
        {
            handler.deleteTile(id);
        }
    }

    /**
     * update position column of tile for given record
     */
    public static void updatePosition(final int position, final long id)
    {
        if (LOGGING)
        {
            Log.i(TARGET_TAG, "updatePosition");
        }
        if (handler != null)
        {
            handler.updatePosition(position, id);
        }
    }

    /**
     * to set the "checked" field for a row, identified by _id
     */
    public static void setChecked(final long id, final boolean check)
    {
        if (LOGGING)
        {
            Log.i(TARGET_TAG, "setChecked");
        }
        if (handler != null)
        {
            handler.setChecked(id, check);
        }
    }

    /**
     * to set the "checked" field to false for all records in table
     */
    public static void uncheckAll()
    {
        if (LOGGING)
        {
            Log.i(TARGET_TAG, "uncheckAll");
        }
        if (handler != null)
        {
            handler.clearChecked();
        }
    }

    /**
     * Applies the operations as a batch through the query handler.
     */
    public static void applyBatch(ArrayList<ContentProviderOperation> operations)
    {
        if (LOGGING)
        {
            Log.i(TARGET_TAG, "applyBatch");
        }
        if (handler != null)
        {
            handler.applyBatch(operations);
        }
    }
}
