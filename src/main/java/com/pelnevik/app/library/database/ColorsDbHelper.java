/*
 * Stores named RGB colours as rows of an "index_colors" table in the database opened by the parent
 * helper, and reads them back as ColorEntry objects. insertIndexColors writes the rows,
 * getIndexColors reads them through readColor, and deleteAllColors or clearIndexColors removes
 * them; reading and deleting both select rows whose is_index is not 1, which matches the 0 written
 * on insert. The insert and delete methods take an optional open database. Given null, they open a
 * writable one and close it again, so a caller can pass its own to run several steps on one
 * connection.
 */
package com.pelnevik.app.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnevik.app.library.config.Config;

import java.util.LinkedList;
import java.util.List;

public class ColorsDbHelper extends PelneVikDatabaseHelper {
    private static final String TAG = "ColorsLibraryDBHelper";
    public static final boolean DEBUG = Config.DEBUG;

    public ColorsDbHelper(Context context) {
        super(context);
    }

    public static final String[] SIMPLE_COLUMNS = { "_id", "name", "is_index",
            "color_r", "color_g", "color_b" };

    /**
     * Projection for getIndexColors. readColor finds columns by name, so their order here does not
     * matter, but name and the three colour columns must stay in it.
     */
    String[] FULL_COLUMNS = { "_id", "name", "color_r", "color_g", "color_b",
            "is_index", "hue", "index_num", };


    /**
     * rgb holds red, green and blue at indexes 0, 1 and 2, and starts at 0, 0, 0 with an empty
     * name until readColor fills it.
     */
    public static class ColorEntry {
        public ColorEntry() {

        }
        public String name = "";
        public float[] rgb = {0, 0, 0};
    }


    public void updateIndexColors(List<ColorEntry> colors) {

    }

    public List<ColorEntry> getIndexColors() {
        List<ColorEntry> result = new LinkedList<ColorEntry>();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("index_colors", FULL_COLUMNS,
                "is_index" + " IS NOT ?", new String[] {"1"},
                null , null , null);

        // On an empty result moveToFirst finds no row and isAfterLast is already true, so the loop
        // is skipped and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            ColorEntry entry = readColor(cursor);
            result.add(entry);
            cursor.moveToNext();
        }

        // The cursor is closed before its database; getIndexColors opened this database itself, so
        // it also closes it.
        cursor.close();
        database.close();

        return result;
    }

    /**
     * Passing null makes deleteAllColors open and close its own writable database.
     */
    public void clearIndexColors() {
        deleteAllColors(null);
    }

    public void deleteAllColors(SQLiteDatabase writableDatabase) {
        boolean needToCloseDatabase = false;
        if (writableDatabase == null) {
            writableDatabase = getWritableDatabase();
            needToCloseDatabase = true;
        }

        // In SQLite, IS NOT, unlike !=, also matches rows whose is_index is NULL.
        writableDatabase.delete("index_colors", "is_index" + " IS NOT ?",
                new String[] {"1"});

        if (needToCloseDatabase)
            writableDatabase.close();
    }

    public void insertIndexColors(SQLiteDatabase database, List<ColorEntry> colors) {
        boolean needToCloseDatabase = false;
        if (database == null) {
            database = getWritableDatabase();
            needToCloseDatabase = true;
        }

        for (ColorEntry colorEntry : colors) {
            ContentValues values = new ContentValues();
            values.put("name", colorEntry.name);
            // Writing 0 keeps these rows within the "IS NOT 1" filter used by getIndexColors and
            // deleteAllColors.
            values.put("is_index", 0);
            // Each entry's rgb must have at least three elements, or this throws
            // ArrayIndexOutOfBoundsException partway through the list, after earlier rows are
            // already inserted.
            values.put("color_r", colorEntry.rgb[0]);
            values.put("color_g", colorEntry.rgb[1]);
            values.put("color_b", colorEntry.rgb[2]);

            database.insert("index_colors", null, values);
        }

        if (needToCloseDatabase)
            database.close();
    }

    /**
     * Reads only the cursor's current row and leaves the cursor where it is; the caller advances
     * it.
     */
    private ColorEntry readColor(Cursor cursor) {
        ColorEntry result = new ColorEntry();
        result.name = cursor.getString(cursor.getColumnIndex("name"));
        result.rgb[0] = cursor.getFloat(cursor.getColumnIndex("color_r"));
        result.rgb[1] = cursor.getFloat(cursor.getColumnIndex("color_g"));
        result.rgb[2] = cursor.getFloat(cursor.getColumnIndex("color_b"));

        return result;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
    }
}
