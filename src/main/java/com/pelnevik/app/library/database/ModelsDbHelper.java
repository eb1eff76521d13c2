/*
 * Reads light model definitions from the models table through the inherited database helper and
 * turns each row into a LightCommand. Every query opens a readable database, walks a cursor from
 * the first row until it is past the last, and copies columns into fields by name. It then closes
 * the cursor and the database before returning, so no connection is held between calls. Lists come
 * back sorted by the name column, while each label is taken from the model column.
 */
package com.pelnevik.app.library.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnevik.app.library.target.LightCommand;

import java.util.LinkedList;
import java.util.List;

public class ModelsDbHelper extends PelneVikDatabaseHelper {
    /**
     * Table queried by every method here.
     */
    private String tableName = "models";
    /**
     * Columns fetched by every query; values are read back by name with getColumnIndex, so the
     * order here does not matter, but each column read below must be listed.
     */
    private static final String[] MODEL_COLUMNS = new String[]{"_id", "name", "model", "value", "talkback", "no_pwm_control", "pixels", "has_xlr", "hwrev"};

    public ModelsDbHelper(Context context) {
        super(context);
    }

    /**
     * Returns every row as a LinkedList; an empty table gives an empty list because the cursor
     * reports isAfterLast straight away and the loop never runs.
     */
    public List<LightCommand> getModels() {
        LinkedList<LightCommand> models = new LinkedList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(this.tableName, MODEL_COLUMNS, null, null, null, null, "name ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            LightCommand model = new LightCommand();
            model.id = cursor.getInt(cursor.getColumnIndex("_id"));
            model.label = cursor.getString(cursor.getColumnIndex("model"));
            model.modelId = cursor.getInt(cursor.getColumnIndex("value"));
            // Flags are stored as integers and any value above zero reads as true, so 0 and
            // negative values are both false.
            model.talkback = cursor.getInt(cursor.getColumnIndex("talkback")) > 0;
            model.noPwmControl = cursor.getInt(cursor.getColumnIndex("no_pwm_control")) > 0;
            model.hasXlr = cursor.getInt(cursor.getColumnIndex("has_xlr")) > 0;
            model.pixels = cursor.getInt(cursor.getColumnIndex("pixels"));
            model.hwRev = cursor.getInt(cursor.getColumnIndex("hwrev"));
            models.add(model);
            cursor.moveToNext();
        }
        // The cursor is closed before its database.
        cursor.close();
        db.close();
        return models;
    }

    /**
     * Returns the rows whose value column matches none of the given strings, sorted by name; the
     * strings are bound as query arguments rather than pasted into the SQL.
     */
    public List<LightCommand> getModelsNotIn(String[] values) {
        LinkedList<LightCommand> models = new LinkedList<>();
        String placeholders = "";
        // Builds one placeholder per value with commas between them: for three values the loop
        // yields "?," then "?,?," then "?,?,?".
        for (int i = 0; i < values.length; i++)
            placeholders = placeholders + "?" + (i < values.length - 1 ? "," : "");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(this.tableName, MODEL_COLUMNS, "value NOT IN(" + placeholders + ")", values, null, null, "name ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            LightCommand model = new LightCommand();
            model.id = cursor.getInt(cursor.getColumnIndex("_id"));
            model.label = cursor.getString(cursor.getColumnIndex("model"));
            model.modelId = cursor.getInt(cursor.getColumnIndex("value"));
            model.talkback = cursor.getInt(cursor.getColumnIndex("talkback")) > 0;
            model.noPwmControl = cursor.getInt(cursor.getColumnIndex("no_pwm_control")) > 0;
            model.hasXlr = cursor.getInt(cursor.getColumnIndex("has_xlr")) > 0;
            model.pixels = cursor.getInt(cursor.getColumnIndex("pixels"));
            model.hwRev = cursor.getInt(cursor.getColumnIndex("hwrev"));
            models.add(model);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return models;
    }

    /**
     * Returns the model column of a row whose value equals modelId; it expects a match to exist,
     * since reading after moveToFirst needs a row, and with several matches it takes whichever
     * comes first because no order is given.
     */
    public String getModelName(int modelId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(this.tableName, MODEL_COLUMNS, "value =?", new String[]{String.valueOf(modelId)}, null, null, null);
        cursor.moveToFirst();
        String name = cursor.getString(cursor.getColumnIndex("model"));
        cursor.close();
        db.close();
        return name;
    }

    /**
     * Matches on both value and hwrev, so the same model id with another hardware revision is not
     * found; returns the first matching row, or null when none matches.
     */
    public LightCommand findModel(int modelId, int hwRev) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(this.tableName, MODEL_COLUMNS, "value = ? AND hwrev = ?", new String[]{String.valueOf(modelId), String.valueOf(hwRev)}, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            LightCommand model = new LightCommand();
            model.id = cursor.getInt(cursor.getColumnIndex("_id"));
            model.label = cursor.getString(cursor.getColumnIndex("model"));
            model.modelId = cursor.getInt(cursor.getColumnIndex("value"));
            model.talkback = cursor.getInt(cursor.getColumnIndex("talkback")) > 0;
            model.noPwmControl = cursor.getInt(cursor.getColumnIndex("no_pwm_control")) > 0;
            model.hasXlr = cursor.getInt(cursor.getColumnIndex("has_xlr")) > 0;
            model.pixels = cursor.getInt(cursor.getColumnIndex("pixels"));
            model.hwRev = cursor.getInt(cursor.getColumnIndex("hwrev"));
            // Both the found and not-found paths close the cursor and database before returning.
            cursor.close();
            db.close();
            return model;
        }
        cursor.close();
        db.close();
        return null;
    }
}
