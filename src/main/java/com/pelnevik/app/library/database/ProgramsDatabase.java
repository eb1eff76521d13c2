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

    public static final boolean DEBUG5 = Config.DEBUG;
    public static final String TAG3 = "ProgramsDbHelper";

    public static final String[] PROJECTION = new String[]{"_id", "effect_id", "name", "position", "effect", "direction", "power_scheme", "speed", "fade", "strobe", "brightness", "aux", "random_chaser_enabled", "random_chaser_fade", "random_chaser_config", "color1_r", "color1_g", "color1_b", "color2_r", "color2_g", "color2_b", "color3_r", "color3_g", "color3_b", "color4_r", "color4_g", "color4_b", "index_color1", "index_color2", "index_color3", "index_color4", "function_type",
            "bpm_range", "flash_key", "selective_mask", "crossfade_time"};

    public ProgramsDatabase(Context context) {
        super(context);
        // The handler is static and created only by the first instance, so every later instance
        // shares it; the static methods below return early until some instance has been
        // constructed.
        if (queryHandler == null)
            queryHandler = createHandler(ProgramContentProvider.CONTENT_URI, ProgramContentProvider.AUTHORITY, "position");
    }


    protected static TileQueryHandler queryHandler = null;

    public static void setProgramName(long j, String str) {
        // Without an application context the rename is silently dropped.
        if (appContext == null) return;
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", str);

        ContentResolver contentResolver = appContext.getContentResolver();
        Uri uri = Uri.parse(ProgramContentProvider.CONTENT_URI + "/" + j);
        contentResolver.update(uri, contentValues, null, null);
    }

    public static List<Program> getAllPrograms() {
        Cursor cursorQuery;
        LinkedList<Program> linkedList = new LinkedList<>();
        if (appContext == null) return linkedList;
        ContentResolver contentResolver = appContext.getContentResolver();

        // A null cursor from the resolver yields an empty list rather than an error.
        if ((cursorQuery = contentResolver.query(ProgramContentProvider.CONTENT_URI, PROJECTION, null, null, "position ASC")) != null) {
            cursorQuery.moveToFirst();
            while (!cursorQuery.isAfterLast()) {
                linkedList.add(readProgram(cursorQuery));
                cursorQuery.moveToNext();
            }
            cursorQuery.close();
        }
        return linkedList;
    }

    public static Program readProgram(Cursor cursor) {
        return readProgram(cursor, null);
    }

    /**
     * Passing an existing Program refills it in place; fields not read here keep their previous
     * values.
     */
    public static Program readProgram(Cursor cursor, Program program) {
        if (program == null)
            program = new Program();
        program.setId((long) cursor.getInt(cursor.getColumnIndex("_id")));
        program.setName(cursor.getString(cursor.getColumnIndex("name")));
        // The position column is stored through setDelay, and toContentValues writes getDelay back
        // to position, keeping ordering intact across saves.
        program.setDelay(cursor.getInt(cursor.getColumnIndex("position")));
        program.setIndex(cursor.getInt(cursor.getColumnIndex("effect_id")));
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
        // Only the exact value 1 counts as enabled; any other nonzero value reads as false.
        program.setTimed(cursor.getInt(cursor.getColumnIndex("random_chaser_enabled")) == 1);
        program.setCrossfade(cursor.getInt(cursor.getColumnIndex("crossfade_time")));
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

    public static void copyProgram(Program program, int i) {
        if (queryHandler == null) return;
        String str = appContext.getResources().getString(R.string.tile_copy_of) + " " + program.getName();
        ContentValues contentValuesProgramContentValues = toContentValues(program);

        // the copy's position carries an extra flag bit
        contentValuesProgramContentValues.put("position", Integer.valueOf(i | 0x10000000));
        contentValuesProgramContentValues.put("name", str);
        queryHandler.startInsert(2, (Object) null, ProgramContentProvider.CONTENT_URI, contentValuesProgramContentValues);
    }

    static ContentValues toContentValues(Program program) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("effect_id", Integer.valueOf(program.getIndex()));
        if (DEBUG5) Log.i(TAG3, "effectid " + program.getIndex());
        contentValues.put("name", program.getName());
        contentValues.put("position", Integer.valueOf(program.getDelay()));
        contentValues.put("effect", Integer.valueOf(program.getIntParam("s6")));
        contentValues.put("fade", Integer.valueOf(program.getIntParam("s8")));
        contentValues.put("speed", Integer.valueOf(program.getIntParam("s4")));
        contentValues.put("strobe", Integer.valueOf(program.getIntParam("s32")));
        contentValues.put("direction", Integer.valueOf(program.getIntParam("s51")));
        contentValues.put("aux", Integer.valueOf(program.getIntParam("s43")));
        // power_scheme is written here and read back in readProgram, so the "s55" parameter
        // survives a save and reload round trip.
        contentValues.put("power_scheme", Integer.valueOf(program.getIntParam("s55")));
        contentValues.put("brightness", Integer.valueOf(program.getIntParam("PROGRAM_BRIGHTNESS")));
        contentValues.put("random_chaser_config", Integer.valueOf(program.getIntParam("s36")));
        contentValues.put("random_chaser_fade", Integer.valueOf(program.getIntParam("s64")));
        contentValues.put("random_chaser_enabled", Integer.valueOf(program.isTimed() ? 1 : 0));
        // The value is written from the "CROSSFADE" parameter but read back through setCrossfade,
        // so both must refer to the same value for the round trip to hold.
        contentValues.put("crossfade_time", Integer.valueOf(program.getIntParam("CROSSFADE")));
        float[] fArrGetLinearRgb = program.getColor(0).getLinearRgb();
        contentValues.put("color1_r", Float.valueOf(fArrGetLinearRgb[0]));
        contentValues.put("color1_g", Float.valueOf(fArrGetLinearRgb[1]));
        contentValues.put("color1_b", Float.valueOf(fArrGetLinearRgb[2]));
        float[] fArrGetLinearRgb2 = program.getColor(1).getLinearRgb();
        contentValues.put("color2_r", Float.valueOf(fArrGetLinearRgb2[0]));
        contentValues.put("color2_g", Float.valueOf(fArrGetLinearRgb2[1]));
        contentValues.put("color2_b", Float.valueOf(fArrGetLinearRgb2[2]));
        float[] fArrGetLinearRgb3 = program.getColor(2).getLinearRgb();
        contentValues.put("color3_r", Float.valueOf(fArrGetLinearRgb3[0]));
        contentValues.put("color3_g", Float.valueOf(fArrGetLinearRgb3[1]));
        contentValues.put("color3_b", Float.valueOf(fArrGetLinearRgb3[2]));
        float[] fArrGetLinearRgb4 = program.getColor(3).getLinearRgb();
        contentValues.put("color4_r", Float.valueOf(fArrGetLinearRgb4[0]));
        contentValues.put("color4_g", Float.valueOf(fArrGetLinearRgb4[1]));
        contentValues.put("color4_b", Float.valueOf(fArrGetLinearRgb4[2]));
        contentValues.put("function_type", Integer.valueOf(program.getMode()));
        contentValues.put("flash_key", Integer.valueOf(program.getSyncMode()));
        contentValues.put("bpm_range", Integer.valueOf(program.getLevel()));
        contentValues.put("selective_mask", Integer.valueOf(program.getFlags()));
        return contentValues;
    }

    public void saveProgram(SQLiteDatabase sQLiteDatabase, Program program) {
        boolean z;
        // When the caller passes no database this method opens and closes its own; a passed-in
        // database is left open for the caller.
        if (sQLiteDatabase == null) {
            sQLiteDatabase = getWritableDatabase();
            z = true;
        } else {
            z = false;
        }
        ContentValues contentValuesProgramContentValues = toContentValues(program);
        if (program.getId() == -1) {
            // Insert returns the new row id as a long, or -1 on failure, which is then stored back
            // as the id; the cast to int truncates ids above Integer.MAX_VALUE.
            program.setId((int) sQLiteDatabase.insert("programs", null, contentValuesProgramContentValues));
        } else {
            sQLiteDatabase.update("programs", contentValuesProgramContentValues, "_id=?", new String[]{String.valueOf(program.getId())});
        }
        if (z) sQLiteDatabase.close();
    }

    public static void saveProgramAsync(Program program) {
        if (queryHandler == null) return;
        ContentValues contentValuesProgramContentValues = toContentValues(program);
        if (program.getId() == -1) {
            // The insert runs synchronously on the calling thread so the new id is known before
            // returning; queryAll then refreshes the handler's view to include the new row.
            program.setId(ContentUris.parseId(appContext.getContentResolver().insert(ProgramContentProvider.CONTENT_URI, contentValuesProgramContentValues)));
            queryHandler.queryAll(null);
        } else {
            Uri uri = Uri.parse(ProgramContentProvider.CONTENT_URI + "/" + program.getId());
            // Existing programs are updated through the handler with token 3, so the id must
            // already be a real row id; an id of -1 always takes the insert branch instead.
            queryHandler.startUpdate(3, null, uri, contentValuesProgramContentValues, null, null);
        }
    }

    public void deleteAllPrograms(SQLiteDatabase sQLiteDatabase) {
        (sQLiteDatabase == null ? getWritableDatabase() : sQLiteDatabase).delete("programs", null, null);
    }

    public List<Program> getPrograms(SQLiteDatabase sQLiteDatabase) {
        boolean z;
        LinkedList<Program> linkedList = new LinkedList<>();

        // Same ownership rule as saveProgram: only a database opened here is closed here.
        if (sQLiteDatabase == null) {
            sQLiteDatabase = getReadableDatabase();
            z = true;
        } else {
            z = false;
        }
        Cursor cursorQuery = sQLiteDatabase.query("programs", PROJECTION, null, null, null, null, "position ASC");
        cursorQuery.moveToFirst();
        while (!cursorQuery.isAfterLast()) {
            linkedList.add(readProgram(cursorQuery));
            cursorQuery.moveToNext();
        }
        cursorQuery.close();
        if (z) sQLiteDatabase.close();
        return linkedList;

    }

    public static Uri getProgramUri(long id) {
        // Unlike the other static helpers this has no null check, so calling it before any
        // instance exists throws.
        return queryHandler.uriForId(id);
    }

    public static void deleteProgramAt(int id) {
        if (queryHandler == null) return;
        queryHandler.deleteRange(id);
    }

    public static void deleteProgramById(long id) {
        if (queryHandler == null) return;
        queryHandler.deleteTile(id);
    }

    public static void moveProgram(int index, long id) {
        if (queryHandler == null) return;
        queryHandler.updatePosition(index, id);
    }
}
