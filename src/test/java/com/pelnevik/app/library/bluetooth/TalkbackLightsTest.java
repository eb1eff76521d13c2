package com.pelnevik.app.library.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.database.LightsContentProvider;
import com.pelnevik.box.StandInBox;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkbackLightsTest {
    /**
     * These uuids are also the keys of the map from lights(). ONE appears as 1234ABCD in the s606
     * request.
     */
    private static final long ONE = 0x1234ABCDL, TWO = 0x42L;

    @Test
    public void lightsOfTheBoxAppearInTheLightsTable() throws Exception {
        StandInBox.Light one = new StandInBox.Light(ONE, "Lamp one", 1, 0);
        one.battery = 80;
        one.sets[0] = 3;
        one.setSizes[0] = 2;
        // The position 2 given here is expected in the table as set_1_pos 1.
        one.setPositions[0] = 2;
        StandInBox.Light two = new StandInBox.Light(TWO, "Lamp two", 1, 0);
        two.battery = 55;
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", true, one, two);
        StandInBoxSupport.connected(box);

        // Announced at the s501 poll, then asked for info, name and sets (s606), one kind a round
        assertTrue(StandInBoxSupport.waitUntil(45000, () -> lights().size() == 2 && lights().values().stream()
                .allMatch(l -> l.getAsInteger("info_received") + l.getAsInteger("name_received") + l.getAsInteger("sets_received") == 3)));
        // The wait allows up to 45 s because each round asks for only one kind of data, so both
        // lights need several rounds.
        Map<Long, ContentValues> lights = lights();
        ContentValues first = lights.get(ONE);
        assertEquals("Lamp one", first.getAsString("name"));
        assertEquals(80, (int) first.getAsInteger("batt_level"));
        assertEquals(1, (int) first.getAsInteger("is_powered_on"));
        assertEquals(3, (int) first.getAsInteger("set_1_num"));
        assertEquals(2, (int) first.getAsInteger("set_1_size"));
        assertEquals(1, (int) first.getAsInteger("set_1_pos"));
        // sets_string lists the set numbers, each followed by a blank, which gives "3 " for the
        // one set.
        assertEquals("3 ", first.getAsString("sets_string"));
        ContentValues second = lights.get(TWO);
        assertEquals("Lamp two", second.getAsString("name"));
        assertEquals(55, (int) second.getAsInteger("batt_level"));
        // The second light was given no set, and that is stored as 0.
        assertEquals(0, (int) second.getAsInteger("set_1_num"));
        assertNotNull(StandInBoxSupport.sentAfter(box, 0, "s606=1234ABCD"));
    }

    /** The lights table by uuid, read through the provider */
    static Map<Long, ContentValues> lights() {
        // Each row is copied whole with cursorRowToContentValues. A repeated uuid would keep only
        // the last row, and try-with-resources closes the cursor.
        Map<Long, ContentValues> rows = new HashMap<>();
        try (Cursor c = MyApplication.instance.getContentResolver().query(LightsContentProvider.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.put(row.getAsLong("uuid"), row);
            }
        }
        return rows;
    }
}
