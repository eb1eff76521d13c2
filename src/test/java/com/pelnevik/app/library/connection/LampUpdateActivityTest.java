package com.pelnevik.app.library.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.box.StandInBox;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Lamp firmware through the box: model, the file for the stored region, the power-on step and the
 * transfer block by block to the stand-in box, which checks each block's CRC.
 */
@RunWith(RobolectricTestRunner.class)
public class LampUpdateActivityTest {
    /**
     * Pager page indexes the tests expect for the loaded file, the power-on countdown, the
     * transfer and the error.
     */
    private static final int PAGE_LOADED = 2;
    private static final int PAGE_POWER_ON = 3;
    private static final int PAGE_WAIT = 4;
    private static final int PAGE_ERROR = 5;
    /** What lampBlocks gives for the signature block the power-on step repeats, and for the terminator */
    private static final Integer SIGNATURE = -1;
    private static final Integer TERMINATOR = -2;

    private StandInBox box;
    private LampUpdateActivity activity;
    private ViewPager pager;

    private void connect() throws Exception {
        box = StandInBoxSupport.attach("V5.3.0.EU", false);
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> MyApplication.instance.getCoreService() != null
                && MyApplication.instance.getCoreService().getConnection().isReady()));
    }

    private void open() {
        // setup() runs create, start and resume; the pager is looked up on this new activity.
        activity = Robolectric.buildActivity(LampUpdateActivity.class).setup().get();
        pager = activity.findViewById(R.id.tabPager);
    }

    /** Taps the model's tile; each model here has one make, so its firmware loads at once */
    private void pickModel(int modelNumber) throws Exception {
        GridView grid = activity.findViewById(R.id.list_models);
        // Waits for the grid to list two models. The item click passes null as the view and i as
        // both position and id.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> grid.getAdapter().getCount() == 2));
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ModelUpdateLister.ModelEntry) grid.getAdapter().getItem(i)).modelNumber == modelNumber) {
                grid.performItemClick(null, i, i);
            }
        }
        // Loading counts as done once the pager shows the loaded page.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> pager.getCurrentItem() == PAGE_LOADED));
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so this also fails on a view
        // with no handler.
        assertTrue(activity.findViewById(id).performClick());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The sh3000 blocks the box received, as mode (header byte 0) and offset (32-byte units); each CRC is checked */
    private List<Integer> lampBlocks() {
        List<Integer> blocks = new ArrayList<>();
        for (String t : box.getTransmissions()) {
            int at = t.indexOf("sh3000=");
            if (at < 0) continue;
            // Skips the 7 characters of "sh3000=" and 2 more hex digits ahead of the block. The
            // last 4 hex digits are the CRC.
            String hex = t.substring(at + 7 + 2);
            // The bytes in between are (length − 4) / 2 pairs of hex digits.
            byte[] block = new byte[(hex.length() - 4) / 2];
            for (int i = 0; i < block.length; i++) block[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            // CRC-16 with start value 0xFFFF and the reflected polynomial 0xA001, worked one bit
            // at a time with the low bit first. It must equal the 4 trailing hex digits.
            int crc = 0xFFFF;
            for (byte b : block) {
                crc ^= b & 0xFF;
                for (int k = 0; k < 8; k++) crc = (crc & 1) == 1 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
            // Every block must be a 16-byte header followed by 1024 bytes of data.
            assertEquals(16 + 1024, block.length);
            assertEquals(Integer.parseInt(hex.substring(hex.length() - 4), 16), crc);
            int mode = block[0] & 0xFF;
            // Header byte 0 picks the kind; for data blocks, bytes 12 and 13 give the offset
            // big-endian. For example, 0x00 then 0x20 gives 32. In 32-byte units one 1024-byte
            // block spans 32, so data blocks go out at 0, 32, 64 and so on.
            blocks.add(mode == 128 ? SIGNATURE : mode == 0 ? TERMINATOR : (block[12] & 0xFF) << 8 | (block[13] & 0xFF));
        }
        return blocks;
    }

    @Test
    public void updatesTheLampBlockByBlock() throws Exception {
        connect();
        open();
        pickModel(2);
        // the EU file of model 2: target, version, size and build date
        assertEquals("PLACEHOLDER M2 V1.0.0.U (2 KB) 2019-07-17", text(R.id.loaded_text));

        click(R.id.next_button);
        assertTrue(StandInBoxSupport.waitUntil(3000, () -> pager.getCurrentItem() == PAGE_POWER_ON));
        assertEquals(activity.getString(R.string.lampupdate_start_customfile), text(R.id.power_on));
        // the box keeps getting the signature block while the countdown runs, then the transfer starts
        ProgressBar countdown = activity.findViewById(R.id.poweron_seek);
        // Runs up to 130 one-second steps while the power-on page shows. Each step must find the
        // countdown at i or more, capped at 120, so it advances about once a second until the page
        // moves on.
        for (int i = 0; i < 130 && pager.getCurrentItem() == PAGE_POWER_ON; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(15);
            assertTrue(pager.getCurrentItem() != PAGE_POWER_ON || countdown.getProgress() >= Math.min(i, 120));
        }
        // The loop must have ended because the page changed to the transfer page, not because the
        // 130 steps ran out.
        assertEquals(PAGE_WAIT, pager.getCurrentItem());
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> visible(R.id.finished_info)));
        assertEquals("2 KB / 2 KB", text(R.id.progress_text));
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.progress_seek)).getProgress());
        assertEquals(activity.getString(R.string.lampupdate_wait_customfile), text(R.id.wait));
        // signature blocks, then the two data blocks in order (a block is sent again when its answer is late)
        List<Integer> blocks = lampBlocks();
        // The first data block has offset 0. More than one signature block before it shows the
        // signature was repeated during the countdown.
        int firstData = blocks.indexOf(0);
        assertTrue(firstData > 1);
        // distinct keeps the order in which values first appear, so repeats are allowed. Only
        // signatures may come before the data, and the data offsets must first appear as 0 then
        // 32: the two 1 KB blocks of the 2 KB file.
        assertEquals(List.of(SIGNATURE), blocks.subList(0, firstData).stream().distinct().collect(Collectors.toList()));
        assertEquals(List.of(0, 32), blocks.subList(firstData, blocks.size()).stream().distinct().collect(Collectors.toList()));
    }

    @Test
    public void theCountdownWaitsWhileTheScreenIsPaused() throws Exception {
        connect();
        // Built through a kept controller so the test can pause and resume this screen.
        ActivityController<LampUpdateActivity> screen = Robolectric.buildActivity(LampUpdateActivity.class).setup();
        activity = screen.get();
        pager = activity.findViewById(R.id.tabPager);
        pickModel(2);
        click(R.id.next_button);
        assertTrue(StandInBoxSupport.waitUntil(3000, () -> pager.getCurrentItem() == PAGE_POWER_ON));
        // another of the app's screens comes in front for longer than the countdown
        screen.pause();
        MyApplication.resumed = true;
        // 130 s of idle time, longer than the 120 steps of the countdown.
        for (int i = 0; i < 130; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(15);
        }
        // The condition never holds, so this is a plain 300 ms wait for late transmissions.
        StandInBoxSupport.waitUntil(300, () -> false);
        // No data block at offset 0 went out, so the transfer never began while the screen was
        // paused.
        assertFalse(lampBlocks().contains(0));
        // back on this screen the countdown runs again
        screen.resume();
        // After 3 s back on the screen, it must still be on the power-on page, with the countdown
        // at 2 or more.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(PAGE_POWER_ON, pager.getCurrentItem());
        assertTrue(((ProgressBar) activity.findViewById(R.id.poweron_seek)).getProgress() >= 2);
    }

    @Test
    public void stopSeekAndStepBackActOnTheTransfer() throws Exception {
        connect();
        open();
        pickModel(1);
        assertEquals("PLACEHOLDER M1 V1.0.0.U (3 KB) 2019-07-17", text(R.id.loaded_text));
        click(R.id.next_button);
        assertTrue(StandInBoxSupport.waitUntil(3000, () -> pager.getCurrentItem() == PAGE_POWER_ON));
        // This button goes straight to the transfer page without waiting out the countdown.
        click(R.id.next_step_button);
        assertEquals(PAGE_WAIT, pager.getCurrentItem());
        // stop before the box's answer to the first block is read
        click(R.id.stop_button);
        // The stop must end in a terminator block within 3 s.
        assertTrue(StandInBoxSupport.waitUntil(3000, () -> lampBlocks().contains(TERMINATOR)));
        assertTrue(visible(R.id.play_button) && !visible(R.id.stop_button) && !visible(R.id.finished_info));
        List<Integer> blocks = lampBlocks();
        // The last two blocks are the first data block and then the terminator, so only block 0
        // went out before the stop.
        assertEquals(List.of(0, TERMINATOR), blocks.subList(blocks.size() - 2, blocks.size()));

        // dragging the bar to the end and letting go resumes at the second block of three
        SeekBar seek = activity.findViewById(R.id.progress_seek);
        // Robolectric's shadow hands back the listener, so the test plays a whole drag: start,
        // move to 100 as from the user, then let go.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        drag.onProgressChanged(seek, 100, true);
        // While dragging, the text follows the bar: 100 percent of 3 KB.
        assertEquals("3 KB / 3 KB", text(R.id.progress_text));
        drag.onStopTrackingTouch(seek);
        assertTrue(visible(R.id.stop_button));
        // one step back from there
        click(R.id.minus1_button);
        // One step back from the end of the 3 KB file lands on 1 KB.
        assertEquals("1 KB / 3 KB", text(R.id.progress_text));
        // Waits for exactly two more blocks, then 300 ms more. They must be at 32 and 64: 32 units
        // of 32 bytes is the 1 KB point, and 64 is the 2 KB point.
        assertTrue(StandInBoxSupport.waitUntil(3000, () -> lampBlocks().size() == blocks.size() + 2));
        StandInBoxSupport.waitUntil(300, () -> false);
        assertEquals(List.of(32, 64), lampBlocks().subList(blocks.size(), blocks.size() + 2));
    }

    @Test
    public void anotherAppOpensAFirmwareFileWithIt() throws Exception {
        connect();
        File file = new File(MyApplication.instance.getCacheDir(), "LAMP_M2_1.0.3_MK2.bin");
        // The asset is copied into the cache directory so a file URI can point at it. Files.copy
        // throws if the target already exists.
        Files.copy(MyApplication.instance.getAssets().open(file.getName()), file.toPath());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
        // Only LampUpdateActivity may resolve a view of an octet-stream file URI.
        List<String> handlers = MyApplication.instance.getPackageManager().queryIntentActivities(view, 0).stream()
                .map(found -> found.activityInfo.name).collect(Collectors.toList());
        assertEquals(List.of(LampUpdateActivity.class.getName()), handlers);
        // Started with that intent, the screen loads the file itself and reaches the loaded page
        // without a model being picked.
        activity = Robolectric.buildActivity(LampUpdateActivity.class, view).setup().get();
        pager = activity.findViewById(R.id.tabPager);
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> pager.getCurrentItem() == PAGE_LOADED));
        assertEquals("PLACEHOLDER M2 V1.0.0.U (2 KB) 2019-07-17", text(R.id.loaded_text));
        click(R.id.next_button);
        assertTrue(StandInBoxSupport.waitUntil(3000, () -> pager.getCurrentItem() == PAGE_POWER_ON));
        assertEquals(activity.getString(R.string.lampupdate_start_customfile), text(R.id.power_on));
    }

    @Test
    public void noRegionOrNoLinkShowsTheErrorPage() throws Exception {
        connect();
        // commit writes region 255 before the screen opens.
        MyApplication.instance.getSharedPref().edit().putInt("sp_rf_region", 255).commit();
        open();
        assertEquals(PAGE_ERROR, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.lampupdate_region_not_set), text(R.id.error_text));
        click(R.id.error_cancel_button);
        // Cancel on the error page finishes the activity.
        assertTrue(activity.isFinishing());

        MyApplication.instance.getSharedPref().edit().putInt("sp_rf_region", 0).commit();
        // Region 0 is stored again, but the link is taken down with disconnect(2). The test waits
        // up to 3 s for the connection to stop being ready.
        MyApplication.instance.getCoreService().disconnect(2);
        assertTrue(StandInBoxSupport.waitUntil(3000, () -> !MyApplication.instance.getCoreService().getConnection().isReady()));
        open();
        // Without the link, the screen again opens on the error page with the same text.
        assertEquals(PAGE_ERROR, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.lampupdate_region_not_set), text(R.id.error_text));
    }

    @Test
    public void firmwareFileFollowsTheRegion() {
        // FileSet is an inner class, so it needs a ModelUpdateLister instance to be created on.
        ModelUpdateLister.FileSet files = new ModelUpdateLister(MyApplication.instance, 0, false).new FileSet();
        files.fileEu = "eu.bin";
        files.fileUs = "us.bin";
        files.fileIs = "is.bin";
        files.fileJp = "jp.bin";
        files.fileU = "";
        // Regions 0 and 11 give fileEu, 1 gives fileUs, 2 gives fileIs, 15 gives fileJp, and 13
        // gives the empty string. fileU is empty here, so the regional files apply.
        assertArrayEquals(new String[] {"eu.bin", "eu.bin", "us.bin", "is.bin", "jp.bin", ""},
                new String[] {files.forRegion(0), files.forRegion(11), files.forRegion(1), files.forRegion(2),
                        files.forRegion(15), files.forRegion(13)});
        // a file for every region wins over the regional ones
        files.fileU = "all.bin";
        assertEquals("all.bin", files.forRegion(15));
    }
}
