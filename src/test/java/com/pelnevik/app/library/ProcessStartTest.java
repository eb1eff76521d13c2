/*
 * Checks what starting the application does: the database is seeded with programs, targets, light
 * models and index colors, and the bound service reports a disconnected, offline state. A listener
 * records every application callback as a line of text. The test waits for the targets callback,
 * then reads the providers and helpers directly.
 */
package com.pelnevik.app.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.pelnevik.app.library.bluetooth.ConnectionStatus;
import com.pelnevik.app.library.bluetooth.TargetsObserver;
import com.pelnevik.app.library.database.ColorContentProvider;
import com.pelnevik.app.library.database.ModelsDbHelper;
import com.pelnevik.app.library.database.ProgramContentProvider;
import com.pelnevik.app.library.database.TargetContentProvider;
import com.pelnevik.app.library.programs.TapSyncHelper;
import com.pelnevik.app.library.target.LightCommand;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessStartTest {
    @Test
    public void startSeedsTheDatabaseAndBindsTheService() throws Exception {
        MyApplication app = MyApplication.instance;
        List<String> heard = new ArrayList<>();
        // Each callback adds one line naming it and, for status calls, the state's describe text,
        // so the checks below can look for exact entries.
        app.setListener(new MyApplication.AppListener() {
            public void onEvent(int code) { heard.add("event " + code); }
            public void onFwUpdate(int percent, String message, boolean enableStart, int type) { heard.add("fw"); }
            public void onTargetChanged(TargetsObserver target) { heard.add("targets " + target.getAllTargets().size()); }
            public void onStatusChanged(ConnectionStatus d) { heard.add("status " + d.describe()); }
            public void onConnected(ConnectionStatus d) { heard.add("connected " + d.describe()); }
            public void onTransmitStatusChanged(ConnectionStatus d) { heard.add("transmit"); }
        });

        // Runs the main looper for up to 5 seconds until a target change reports two targets,
        // which shows that seeding has reached the observer.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> heard.contains("targets 2")));

        // raw/settings: the six programs and two targets; xml/models; assets/indexcolors.txt
        assertEquals(List.of("Red", "Red blue fade", "Rainbow", "Tap sync", "Blackout", "Strobe flash"),
                column(ProgramContentProvider.CONTENT_URI, "name", null, "position ASC"));
        assertEquals(List.of("All lights", "Tube light"), column(TargetContentProvider.CONTENT_URI, "name", null, "position ASC"));
        List<LightCommand> models = new ModelsDbHelper(app).getModels();
        assertEquals(2, models.size());
        assertEquals("TUBE", new ModelsDbHelper(app).getModelName(1));
        assertTrue(new ModelsDbHelper(app).findModel(1, 0).talkback);
        // Only rows with is_index=1, in _id order: there are eight of them, and the first is named
        // 1 Red.
        List<String> indexColors = column(ColorContentProvider.CONTENT_URI, "name", "is_index=1", "_id ASC");
        assertEquals(8, indexColors.size());
        assertEquals("1 Red", indexColors.get(0));

        // Bound, it publishes its state: offline by default, so not connecting
        assertNotNull(app.getCoreService());
        // The same Disconnected (BT, AUTO) description arrives through both onStatusChanged and
        // onConnected.
        assertTrue(heard.toString(), heard.contains("status Disconnected (BT, AUTO)"));
        assertTrue(heard.toString(), heard.contains("connected Disconnected (BT, AUTO)"));
        assertEquals(app.getString(R.string.connection_offline), app.getCoreService().getStatusText());
        // The tap-sync interval is restored (950 ms when none was stored)
        assertEquals(950, TapSyncHelper.getTapIntervalMs());
    }

    /**
     * Queries every column with the given selection and order and returns the named column as
     * strings. Try-with-resources closes the cursor, and a missing column throws.
     */
    private static List<String> column(Uri uri, String name, String selection, String order) {
        List<String> values = new ArrayList<>();
        try (Cursor c = MyApplication.instance.getContentResolver().query(uri, null, selection, null, order)) {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        return values;
    }
}
