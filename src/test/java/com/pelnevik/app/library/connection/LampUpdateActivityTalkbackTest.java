package com.pelnevik.app.library.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.database.LightsContentProvider;
import com.pelnevik.box.StandInBox;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Talkback lamp updates: the box's lights counted per product, and the firmware sent through the
 * stand-in box chunk by chunk while the list shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class LampUpdateActivityTalkbackTest {
    /**
     * Asset name of the firmware. file() reads it from the activity's assets so it can be compared
     * byte for byte with what the box received.
     */
    private static final String FILE = "LAMP_M1_1.2.0.U_MK1.bin";

    /**
     * connectAndOpen sets these fields. open() replaces controller, activity and list each time it
     * runs, so after a reopen the helpers read the new screen.
     */
    private StandInBox box;
    private ActivityController<LampUpdateActivityTalkback> controller;
    private LampUpdateActivityTalkback activity;
    private ListView list;

    private StandInBox.Light tubeA;
    private StandInBox.Light tubeB;

    /** Two model 1 lights on 1.0.0, one on the bundled 1.2.0, and a light of a model with no talkback update */
    private void connectAndOpen() throws Exception {
        tubeA = new StandInBox.Light(0x1001, "Tube A", 1, 1);
        tubeB = new StandInBox.Light(0x1002, "Tube B", 1, 1);
        StandInBox.Light current = new StandInBox.Light(0x1003, "Tube C", 1, 1);
        // Tube C starts on 1.2.0, the version status() treats as up to date. It counts as the one
        // up-to-date light, and the two other tubes count as needing the update.
        current.firmware = new int[] {1, 2, 0};
        box = StandInBoxSupport.attach("V5.3.0.EU", true, tubeA, tubeB, current, new StandInBox.Light(0x2001, "Bulb", 2, 2));
        // The screen is only opened after the core service's connection reports ready. If that
        // does not happen within 10 s, the test fails here instead of on the screen.
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> MyApplication.instance.getCoreService() != null
                && MyApplication.instance.getCoreService().getConnection().isReady()));
        open();
    }

    private byte[] file() throws Exception {
        try (InputStream in = activity.getAssets().open(FILE)) {
            // Reads the whole asset; the stream closes at the end of the try block.
            return in.readAllBytes();
        }
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so the list exists when it
        // is looked up.
        controller = Robolectric.buildActivity(LampUpdateActivityTalkback.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list_models);
    }

    private View row() {
        // Gives null unless the list holds exactly one row. rowText and rowShows then give "" or
        // false while the list is empty or holds more rows, so polling conditions can call them at
        // any time.
        return list.getChildCount() == 1 ? list.getChildAt(0) : null;
    }

    private String rowText(int id) {
        return row() == null ? "" : ((TextView) row().findViewById(id)).getText().toString();
    }

    private boolean rowShows(int id) {
        return row() != null && row().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String status(int upToDate, String other) {
        // Expected row text. For example, status(1, "2 x") gives "1 " plus the up-to-date string,
        // then " (V1.2.0)", a line break and "2 x".
        return upToDate + " " + activity.getString(R.string.lightsAreUpToDateStr) + " (V1.2.0)\n" + other;
    }

    /** Lights of model 1 marked as holding an update that waits for a power cycle */
    private int waitingForReset() {
        // Counts rows of the lights provider whose prodid is 1 and whose is_update_available is 1.
        // Selection arguments are strings, so both are passed as "1".
        try (Cursor c = activity.getContentResolver().query(LightsContentProvider.CONTENT_URI, new String[] {"uuid"},
                "prodid = ? AND is_update_available = ?", new String[] {"1", "1"}, null)) {
            return c.getCount();
        }
    }

    /** The s702 chunks of one box session, put together by offset */
    private byte[] chunks(int session) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String t : box.getTransmissions()) {
            int at = t.indexOf("s702=");
            if (at < 0) continue;
            // The value runs up to the next & or the end of the transmission. It holds 8 hex
            // digits of session, then 8 of offset, then 4 more that are skipped, with data bytes
            // from index 20 on.
            String v = t.substring(at + 5).split("&")[0];
            // A chunk counts only if it belongs to the session and its offset equals the bytes
            // gathered so far. For example, after a 64-byte chunk at offset 0, a repeat of offset
            // 0 is skipped and only offset 64 is appended. Resent or out-of-order chunks therefore
            // never duplicate bytes, and the result is always a prefix of the data without gaps.
            if (Long.parseLong(v.substring(0, 8), 16) != session || Long.parseLong(v.substring(8, 16), 16) != data.size()) continue;
            // Each pair of hex digits becomes one byte.
            for (int i = 20; i < v.length(); i += 2) data.write(Integer.parseInt(v.substring(i, i + 2), 16));
        }
        return data.toByteArray();
    }

    private int setupsSent() {
        int n = 0;
        // Counts the setup transmissions, one for each update the app started.
        for (String t : box.getTransmissions()) if (t.contains("&s700=")) n++;
        return n;
    }

    @Test
    public void countsTheLightsPerProductAndInstallsTheUpdate() throws Exception {
        connectAndOpen();
        // Waits up to 20 s for the row to show one light on 1.2.0 and two to update. The bulb of
        // the other model adds no row, so the list holds one.
        assertTrue(StandInBoxSupport.waitUntil(20000,
                () -> rowText(R.id.text).equals(status(1, "2 " + activity.getString(R.string.lightsToUpdateStr)))));
        assertEquals(1, list.getCount());
        assertEquals("TUBE", rowText(R.id.model));

        // the update goes out by itself while the row shows it with progress and a cancel button
        assertTrue(StandInBoxSupport.waitUntil(15000, () -> rowText(R.id.text).equals(activity.getString(R.string.UpdatingStr))
                && rowShows(R.id.progress_bar) && rowShows(R.id.cancel_button)));
        byte[] file = file();
        // Session 1 must deliver the whole file, byte for byte, within 15 s.
        assertTrue(StandInBoxSupport.waitUntil(15000, () -> Arrays.equals(file, chunks(1))));
        CRC32 crc = new CRC32();
        crc.update(file);
        // setup: version 1.2.0, product 1, make 1, size, CRC-32, protocol
        assertTrue(box.getTransmissions().contains(String.format(Locale.ENGLISH, "&s700=0102000101%08X%08XA0", file.length, crc.getValue())));

        // lights that hold the new firmware report that it waits for a power cycle
        assertTrue(StandInBoxSupport.waitUntil(20000,
                () -> rowText(R.id.text).equals(status(1, "2 " + activity.getString(R.string.lightsToResetStr)))));
        // Once the transfer is over, the row no longer offers cancel.
        assertFalse(rowShows(R.id.cancel_button));
        // Tube A and Tube B, the two lights that received the file, are marked as waiting in the
        // database.
        assertEquals(2, waitingForReset());
        // installing has the lights of that model start it
        row().findViewById(R.id.text).performClick();
        // After the tap, lights 0x1001 and 0x1002 on the box must report 1.2.0 within 3 s.
        assertTrue(StandInBoxSupport.waitUntil(3000, () -> Arrays.equals(new int[] {1, 2, 0}, box.getLight(0x1001).firmware)
                && Arrays.equals(new int[] {1, 2, 0}, box.getLight(0x1002).firmware)));
    }

    /**
     * Like StandInBoxSupport.waitUntil, but the stand-in answers under its own lock, so holding it
     * while the app runs lets the box answer one transmission between two checks.
     */
    private boolean stepUntil(long ms, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            synchronized (box) {
                // Idling the main looper for 50 ms and checking both happen under the lock, so the
                // box cannot answer in between. The 5 ms sleep outside the lock is where it gets
                // its turn. The method gives false once ms have passed without the condition
                // holding.
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                if (condition.getAsBoolean()) return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    @Test
    public void cancelStopsTheTransfer() throws Exception {
        connectAndOpen();
        // Waits until the cancel button shows and at least one chunk of session 1 has arrived, so
        // the cancel falls in the middle of the transfer.
        assertTrue(stepUntil(30000, () -> rowShows(R.id.cancel_button) && chunks(1).length > 0));
        row().findViewById(R.id.cancel_button).performClick();
        // Once cancelled, the row no longer shows the updating text.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> !rowText(R.id.text).equals(activity.getString(R.string.UpdatingStr))));
        // Snapshot of the transmissions so far; its size marks where later transmissions start.
        List<String> sent = box.getTransmissions();
        // indexOf needs a transmission equal to "&s703". Requiring a result above 0 also rules out
        // its being the first one recorded.
        int cancelled = sent.indexOf("&s703");
        assertTrue(cancelled > 0);
        // the box closes the update, so at most the chunk already on its way follows, and no more after that
        int chunksAfter = 0;
        for (String t : sent.subList(cancelled, sent.size())) if (t.contains("s702=")) chunksAfter++;
        assertTrue(chunksAfter <= 1);
        // The condition never holds, so this is a plain 2 s wait and its result is ignored.
        StandInBoxSupport.waitUntil(2000, () -> false);
        // The box must hold less than the whole file, and no transmission after the snapshot may
        // be a chunk.
        assertTrue(chunks(1).length < file().length);
        for (String t : box.getTransmissions().subList(sent.size(), box.getTransmissions().size())) assertFalse(t.contains("s702="));
    }

    private void switchAutoUpdate(int button) throws Exception {
        // Each switch button asks for confirmation first. The helper presses the positive button
        // and waits up to 1 s for the dialog to close.
        activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StandInBoxSupport.waitUntil(1000, () -> !dialog.isShowing()));
    }

    @Test
    public void autoUpdateSwitchIsStoredAndHoldsBackTheTransfer() throws Exception {
        connectAndOpen();
        assertTrue(activity.findViewById(R.id.autoupdate_talkback_on).isSelected());
        switchAutoUpdate(R.id.autoupdate_talkback_off);
        // The read defaults to true, so false here proves the value was written.
        assertFalse(MyApplication.instance.getSharedPref().getBoolean("sp_auto_update", true));
        assertTrue(activity.findViewById(R.id.autoupdate_talkback_off).isSelected());
        assertFalse(activity.findViewById(R.id.autoupdate_talkback_on).isSelected());

        // lights wait for an update, but none is sent while it is off
        long switchedOff = SystemClock.uptimeMillis();
        // Each pass idles the main looper for 200 ms, which moves Robolectric's clock on. The loop
        // therefore covers 12 s of app time, about 60 passes, in which a transfer would otherwise
        // have started.
        while (SystemClock.uptimeMillis() < switchedOff + 12000) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> rowText(R.id.text).contains(activity.getString(R.string.lightsToUpdateStr))));
        // Lights are still listed as needing the update, yet no setup has gone out.
        assertEquals(0, setupsSent());

        // Destroys the screen and opens a new one, so the off state shown next can only come from
        // the stored preference.
        controller.pause().stop().destroy();
        open();
        assertTrue(activity.findViewById(R.id.autoupdate_talkback_off).isSelected());
        switchAutoUpdate(R.id.autoupdate_talkback_on);
        // The read defaults to false, so true proves the write.
        assertTrue(MyApplication.instance.getSharedPref().getBoolean("sp_auto_update", false));
        assertTrue(activity.findViewById(R.id.autoupdate_talkback_on).isSelected());
        // Switching back on starts exactly one transfer within 5 s.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> setupsSent() == 1));
    }
}
