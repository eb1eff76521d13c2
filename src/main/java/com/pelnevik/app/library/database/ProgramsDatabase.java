/*
 * Stores lighting programs in the programs table and converts between database rows and Program
 * objects. readProgram and toContentValues are the two directions of that mapping: each column
 * goes to a Program setter or to a named parameter key, and colours are kept as three linear RGB
 * floats per slot. Instance methods work directly on an SQLiteDatabase, while the static methods
 * go through the content provider, either via the application context's ContentResolver or via one
 * TileQueryHandler shared by all instances. That handler exists only after the first constructor
 * call, and the static methods that check for it return early until then.
 */
package com.pelnevik.app.library.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.color.ColorModel;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.programs.Program;

import java.util.LinkedList;
import java.util.List;

public class ProgramsDatabase extends TileDbHelper {

    /**
     * Gates the debug log line written while building content values.
     */
    public static final boolean DEBUG = Config.DEBUG;
    public static final String TAG = "ProgramsDbHelper";

    /**
     * Columns read by readProgram; any cursor passed to readProgram must contain every one of
     * these names, since each is looked up with getColumnIndex.
     */
    public static final String[] PROJECTION = new String[]{"_id", "effect_id", "name", "position", "effect", "direction", "power_scheme", "speed", "fade", "strobe", "brightness", "aux", "random_chaser_enabled", "random_chaser_fade", "random_chaser_config", "color1_r", "color1_g", "color1_b", "color2_r", "color2_g", "color2_b", "color3_r", "color3_g", "color3_b", "color4_r", "color4_g", "color4_b", "index_color1", "index_color2", "index_color3", "index_color4", "function_type",
            "bpm_range", "flash_key", "selective_mask", "crossfade_time"};

    /**
     * Builds the shared handler only on the first construction, pointing it at the provider's
     * content URI and authority with "position" as the last argument; later instances reuse the
     * same static handler.
     */
    public ProgramsDatabase(Context context) {
        super(context);
        if (queryHandler == null)
            queryHandler = createHandler(ProgramContentProvider.CONTENT_URI, ProgramContentProvider.AUTHORITY, "position");
    }


    /**
     * Shared by every instance and by the static methods; null until a ProgramsDatabase has been
     * constructed.
     */
    protected static TileQueryHandler queryHandler = null;

    /**
     * Renames one program by updating the provider row at CONTENT_URI/programId; only the name
     * column is sent, and without an application context the call does nothing.
     */
    public static void setProgramName(long programId, String name) {
        if (appContext == null) return;
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);

        ContentResolver contentResolver = appContext.getContentResolver();
        Uri uri = Uri.parse(ProgramContentProvider.CONTENT_URI + "/" + programId);
        contentResolver.update(uri, contentValues, null, null);
    }

    /**
     * Queries the provider for all programs ordered by position; the list is empty when there is
     * no application context or the query returns a null cursor.
     */
    public static List<Program> getAllPrograms() {
        Cursor cursor;
        LinkedList<Program> programs = new LinkedList<>();
        if (appContext == null) return programs;
        ContentResolver contentResolver = appContext.getContentResolver();

        if ((cursor = contentResolver.query(ProgramContentProvider.CONTENT_URI, PROJECTION, null, null, "position ASC")) != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                programs.add(readProgram(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return programs;
    }

    public static Program readProgram(Cursor cursor) {
        return readProgram(cursor, null);
    }

    /**
     * Fills the given Program, or a new one when it is null, from the cursor's current row without
     * moving the cursor, so callers advance it themselves and can refill an existing object.
     */
    public static Program readProgram(Cursor cursor, Program program) {
        if (program == null)
            program = new Program();
        program.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        program.setName(cursor.getString(cursor.getColumnIndex("name")));
        program.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
        program.setIndex(cursor.getInt(cursor.getColumnIndex("effect_id")));
        // Columns without their own setter are stored as named parameters, and toContentValues
        // reads the same keys back, so a renamed key must change on both sides.
        program.putParam("s6", cursor.getInt(cursor.getColumnIndex("effect")));
        program.putParam("s51", cursor.getInt(cursor.getColumnIndex("direction")));
        program.putParam("s55", cursor.getInt(cursor.getColumnIndex("power_scheme")));
        program.putParam("s4", cursor.getInt(cursor.getColumnIndex("speed")));
        program.putParam("s8", cursor.getInt(cursor.getColumnIndex("fade")));
        program.putParam("s32", cursor.getInt(cursor.getColumnIndex("strobe")));
        program.putParam("PROGRAM_BRIGHTNESS", cursor.getInt(cursor.getColumnIndex("brightness")));
        program.putParam("s43", cursor.getInt(cursor.getColumnIndex("aux")));
        program.putParam("s64", cursor.getInt(cursor.getColumnIndex("random_chaser_fade")));
        program.putParam("s36", cursor.getInt(cursor.getColumnIndex("random_chaser_config")));
        // Only a stored 1 marks the program as timed; toContentValues writes exactly 1 or 0.
        program.setTimed(cursor.getInt(cursor.getColumnIndex("random_chaser_enabled")) == 1);
        program.setCrossfade(cursor.getInt(cursor.getColumnIndex("crossfade_time")));
        // Colour slots 0 to 3 come from the color1 to color4 column triples, each rebuilt from its
        // three stored red, green and blue floats.
        program.setColor(new ColorModel(new float[]{cursor.getFloat(cursor.getColumnIndex("color1_r")), cursor.getFloat(cursor.getColumnIndex("color1_g")), cursor.getFloat(cursor.getColumnIndex("color1_b"))}), 0);
        program.setColor(new ColorModel(new float[]{cursor.getFloat(cursor.getColumnIndex("color2_r")), cursor.getFloat(cursor.getColumnIndex("color2_g")), cursor.getFloat(cursor.getColumnIndex("color2_b"))}), 1);
        program.setColor(new ColorModel(new float[]{cursor.getFloat(cursor.getColumnIndex("color3_r")), cursor.getFloat(cursor.getColumnIndex("color3_g")), cursor.getFloat(cursor.getColumnIndex("color3_b"))}), 2);
        program.setColor(new ColorModel(new float[]{cursor.getFloat(cursor.getColumnIndex("color4_r")), cursor.getFloat(cursor.getColumnIndex("color4_g")), cursor.getFloat(cursor.getColumnIndex("color4_b"))}), 3);

        program.setMode(cursor.getInt(cursor.getColumnIndex("function_type")));
        program.setLevel(cursor.getInt(cursor.getColumnIndex("bpm_range")));
        program.setSyncMode(cursor.getInt(cursor.getColumnIndex("flash_key")));
        program.setFlags(cursor.getInt(cursor.getColumnIndex("selective_mask")));
        return program;
    }

    /**
     * Queues an asynchronous insert of a copy named with the localized copy prefix, a space and
     * the original name; all other columns come from toContentValues.
     */
    public static void copyProgram(Program program, int position) {
        if (queryHandler == null) return;
        String name = appContext.getResources().getString(R.string.tile_copy_of) + " " + program.getName();
        ContentValues values = toContentValues(program);

        // the copy's position carries an extra flag bit
        values.put("position", position | 0x10000000);
        values.put("name", name);
        queryHandler.startInsert(TileQueryHandler.TOKEN_INSERT, null, ProgramContentProvider.CONTENT_URI, values);
    }

    /**
     * Builds the column-to-value map used by every save path here, so a column added to the table
     * has to be written here and read in readProgram.
     */
    static ContentValues toContentValues(Program program) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("effect_id", program.getIndex());
        if (DEBUG) Log.i(TAG, "effectid " + program.getIndex());
        contentValues.put("name", program.getName());
        contentValues.put("position", program.getPosition());
        contentValues.put("effect", program.getIntParam("s6"));
        contentValues.put("fade", program.getIntParam("s8"));
        contentValues.put("speed", program.getIntParam("s4"));
        contentValues.put("strobe", program.getIntParam("s32"));
        contentValues.put("direction", program.getIntParam("s51"));
        contentValues.put("aux", program.getIntParam("s43"));
        // power_scheme is written here and read back in readProgram, so the "s55" parameter
        // survives a save and reload round trip.
        contentValues.put("power_scheme", program.getIntParam("s55"));
        contentValues.put("brightness", program.getIntParam("PROGRAM_BRIGHTNESS"));
        contentValues.put("random_chaser_config", program.getIntParam("s36"));
        contentValues.put("random_chaser_fade", program.getIntParam("s64"));
        contentValues.put("random_chaser_enabled", program.isTimed() ? 1 : 0);
        contentValues.put("crossfade_time", program.getIntParam("CROSSFADE"));
        // Each colour slot is stored as its linear RGB components, with indexes 0, 1 and 2 going
        // to the red, green and blue columns.
        float[] rgb1 = program.getColor(0).getLinearRgb();
        contentValues.put("color1_r", rgb1[0]);
        contentValues.put("color1_g", rgb1[1]);
        contentValues.put("color1_b", rgb1[2]);
        float[] rgb2 = program.getColor(1).getLinearRgb();
        contentValues.put("color2_r", rgb2[0]);
        contentValues.put("color2_g", rgb2[1]);
        contentValues.put("color2_b", rgb2[2]);
        float[] rgb3 = program.getColor(2).getLinearRgb();
        contentValues.put("color3_r", rgb3[0]);
        contentValues.put("color3_g", rgb3[1]);
        contentValues.put("color3_b", rgb3[2]);
        float[] rgb4 = program.getColor(3).getLinearRgb();
        contentValues.put("color4_r", rgb4[0]);
        contentValues.put("color4_g", rgb4[1]);
        contentValues.put("color4_b", rgb4[2]);
        contentValues.put("function_type", program.getMode());
        contentValues.put("flash_key", program.getSyncMode());
        contentValues.put("bpm_range", program.getLevel());
        contentValues.put("selective_mask", program.getFlags());
        return contentValues;
    }

    /**
     * Inserts or updates synchronously on the given database; with null it opens a writable
     * database and closes it afterwards, while a database passed in by the caller is left open for
     * the caller.
     */
    public void saveProgram(SQLiteDatabase db, Program program) {
        boolean closeDb;
        if (db == null) {
            db = getWritableDatabase();
            closeDb = true;
        } else {
            closeDb = false;
        }
        ContentValues values = toContentValues(program);
        // An id of -1 marks an unsaved program, and the row id returned by insert, cast to int,
        // becomes its id.
        if (program.getId() == -1) {
            program.setId((int) db.insert("programs", null, values));
        } else {
            // Other ids update the row whose _id matches; when no such row exists nothing is
            // written and no row is created.
            db.update("programs", values, "_id=?", new String[]{String.valueOf(program.getId())});
        }
        if (closeDb) db.close();
    }

    /**
     * New programs are inserted on the calling thread through the ContentResolver so the new id is
     * set before returning, after which the handler re-queries all programs; only updates are
     * handed to the handler to run asynchronously.
     */
    public static void saveProgramAsync(Program program) {
        if (queryHandler == null) return;
        ContentValues values = toContentValues(program);
        if (program.getId() == -1) {
            program.setId(ContentUris.parseId(appContext.getContentResolver().insert(ProgramContentProvider.CONTENT_URI, values)));
            queryHandler.queryAll(null);
        } else {
            Uri uri = Uri.parse(ProgramContentProvider.CONTENT_URI + "/" + program.getId());
            // Existing programs are updated through the handler with TOKEN_UPDATE, so the id must
            // already be a real row id; an id of -1 always takes the insert branch instead.
            queryHandler.startUpdate(TileQueryHandler.TOKEN_UPDATE, null, uri, values, null, null);
        }
    }

    /**
     * Removes every row of the programs table, using the given database or a writable one opened
     * for the call.
     */
    public void deleteAllPrograms(SQLiteDatabase db) {
        (db == null ? getWritableDatabase() : db).delete("programs", null, null);
    }

    /**
     * Reads all rows ordered by position into new Program objects; like saveProgram, it closes the
     * database only when it opened it itself.
     */
    public List<Program> getPrograms(SQLiteDatabase db) {
        boolean closeDb;
        LinkedList<Program> programs = new LinkedList<>();

        if (db == null) {
            db = getReadableDatabase();
            closeDb = true;
        } else {
            closeDb = false;
        }
        Cursor cursor = db.query("programs", PROJECTION, null, null, null, null, "position ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            programs.add(readProgram(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        if (closeDb) db.close();
        return programs;

    }

    /**
     * Delegates to the shared handler to build the provider URI for a row id.
     */
    public static Uri getProgramUri(long id) {
        return queryHandler.uriForId(id);
    }

    /**
     * Passes the value to the handler's deleteRange; nothing happens before the handler exists.
     */
    public static void deleteProgramAt(int id) {
        if (queryHandler == null) return;
        queryHandler.deleteRange(id);
    }

    /**
     * Deletes a single program by its row id through the handler.
     */
    public static void deleteProgramById(long id) {
        if (queryHandler == null) return;
        queryHandler.deleteTile(id);
    }

    /**
     * Hands the new index and the program's row id to the handler's updatePosition.
     */
    public static void moveProgram(int index, long id) {
        if (queryHandler == null) return;
        queryHandler.updatePosition(index, id);
    }
}
