package com.pelnevik.app.library.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnevik.app.library.target.LightCommand;

import java.util.LinkedList;
import java.util.List;

public class ModelsDbHelper extends PelneVikDatabaseHelper {
    private String tableName = "models";
    private static final String[] MODEL_COLUMNS = new String[]{"_id", "name", "model", "value", "talkback", "no_pwm_control", "pixels", "has_xlr", "hwrev"};

    public ModelsDbHelper(Context context) {
        super(context);
    }

    /**
     * Returns every model sorted by name; the database is closed after each call, so callers get a
     * fresh connection each time.
     */
    public List<LightCommand> getModels() {
        LinkedList<LightCommand> linkedList = new LinkedList<>();
        SQLiteDatabase sQLiteDatabase = getReadableDatabase();
        Cursor cursorQuery = sQLiteDatabase.query(this.tableName, MODEL_COLUMNS, null, null, null, null, "name ASC");
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursorQuery.moveToFirst();
        while (!cursorQuery.isAfterLast()) {
            LightCommand lightCommand = new LightCommand();
            lightCommand.stamp = cursorQuery.getInt(cursorQuery.getColumnIndex("_id"));
            lightCommand.label = cursorQuery.getString(cursorQuery.getColumnIndex("model"));
            lightCommand.modelId = cursorQuery.getInt(cursorQuery.getColumnIndex("value"));
            boolean z = false;
            lightCommand.enabled = cursorQuery.getInt(cursorQuery.getColumnIndex("talkback")) > 0;
            lightCommand.locked = cursorQuery.getInt(cursorQuery.getColumnIndex("no_pwm_control")) > 0;
            // has_xlr maps to visible, talkback to enabled, no_pwm_control to locked, pixels to
            // speed and hwrev to transition; these mappings must match the other readers below.
            if (cursorQuery.getInt(cursorQuery.getColumnIndex("has_xlr")) > 0) z = true;

            lightCommand.visible = z;
            lightCommand.speed = cursorQuery.getInt(cursorQuery.getColumnIndex("pixels"));
            lightCommand.transition = cursorQuery.getInt(cursorQuery.getColumnIndex("hwrev"));
            linkedList.add(lightCommand);
            cursorQuery.moveToNext();
        }
        cursorQuery.close();
        sQLiteDatabase.close();
        return linkedList;
    }

    /**
     * An empty array builds "value NOT IN()", which SQLite rejects; callers must pass at least one
     * value.
     */
    public List<LightCommand> getModelsNotIn(String[] strArr) {
        LinkedList<LightCommand> linkedList = new LinkedList<>();
        String str = "";
        // Builds one placeholder per value, for example three values give "?,?,?", so values are
        // bound rather than spliced into SQL.
        for (int i = 0; i < strArr.length; i++)
            str = str + "?" + (i < strArr.length - 1 ? "," : "");

        SQLiteDatabase sQLiteDatabase = getReadableDatabase();
        Cursor cursorQuery = sQLiteDatabase.query(this.tableName, MODEL_COLUMNS, "value NOT IN(" + str + ")", strArr, null, null, "name ASC");
        cursorQuery.moveToFirst();
        while (!cursorQuery.isAfterLast()) {
            LightCommand lightCommand = new LightCommand();
            lightCommand.stamp = cursorQuery.getInt(cursorQuery.getColumnIndex("_id"));
            lightCommand.label = cursorQuery.getString(cursorQuery.getColumnIndex("model"));
            lightCommand.modelId = cursorQuery.getInt(cursorQuery.getColumnIndex("value"));
            lightCommand.enabled = cursorQuery.getInt(cursorQuery.getColumnIndex("talkback")) > 0;
            lightCommand.locked = cursorQuery.getInt(cursorQuery.getColumnIndex("no_pwm_control")) > 0;
            lightCommand.visible = cursorQuery.getInt(cursorQuery.getColumnIndex("has_xlr")) > 0;
            lightCommand.speed = cursorQuery.getInt(cursorQuery.getColumnIndex("pixels"));
            lightCommand.transition = cursorQuery.getInt(cursorQuery.getColumnIndex("hwrev"));
            linkedList.add(lightCommand);
            cursorQuery.moveToNext();
        }
        cursorQuery.close();
        sQLiteDatabase.close();
        return linkedList;
    }

    /**
     * Assumes a matching row exists; with no match getString on the empty cursor throws. If
     * several rows share the value, the first returned is used.
     */
    public String getModelName(int i) {
        SQLiteDatabase sQLiteDatabase = getReadableDatabase();
        Cursor cursorQuery = sQLiteDatabase.query(this.tableName, MODEL_COLUMNS, "value =?", new String[]{String.valueOf(i)}, null, null, null);
        cursorQuery.moveToFirst();
        String string = cursorQuery.getString(cursorQuery.getColumnIndex("model"));
        cursorQuery.close();
        sQLiteDatabase.close();
        return string;
    }

    /**
     * Matches both model value and hardware revision; returns null when no row matches, and both
     * paths close the cursor and database.
     */
    public LightCommand findModel(int i, int i2) {
        SQLiteDatabase sQLiteDatabase = getReadableDatabase();
        Cursor cursorQuery = sQLiteDatabase.query(this.tableName, MODEL_COLUMNS, "value = ? AND hwrev = ?", new String[]{String.valueOf(i), String.valueOf(i2)}, null, null, null);
        cursorQuery.moveToFirst();
        if (!cursorQuery.isAfterLast()) {
            LightCommand lightCommand = new LightCommand();
            lightCommand.stamp = cursorQuery.getInt(cursorQuery.getColumnIndex("_id"));
            lightCommand.label = cursorQuery.getString(cursorQuery.getColumnIndex("model"));
            lightCommand.modelId = cursorQuery.getInt(cursorQuery.getColumnIndex("value"));
            lightCommand.enabled = cursorQuery.getInt(cursorQuery.getColumnIndex("talkback")) > 0;
            lightCommand.locked = cursorQuery.getInt(cursorQuery.getColumnIndex("no_pwm_control")) > 0;
            lightCommand.visible = cursorQuery.getInt(cursorQuery.getColumnIndex("has_xlr")) > 0;
            lightCommand.speed = cursorQuery.getInt(cursorQuery.getColumnIndex("pixels"));
            lightCommand.transition = cursorQuery.getInt(cursorQuery.getColumnIndex("hwrev"));
            cursorQuery.close();
            sQLiteDatabase.close();
            return lightCommand;
        }
        cursorQuery.close();
        sQLiteDatabase.close();
        return null;
    }
}
