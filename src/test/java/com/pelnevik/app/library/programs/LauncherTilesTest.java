/*
 * Robolectric tests of the main screen's program tiles, run through MainScreenDriver. Each check
 * takes a mark before an action, and then asserts on the box transmissions that arrived after that
 * mark, so earlier traffic cannot satisfy it. Two tests save their own program with
 * ProgramsDatabase and attach the box before starting the driver, so the new tile is there when
 * the screen opens. redPixels draws a tile into a bitmap to check what the tile shows.
 */
package com.pelnevik.app.library.programs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.EditText;

import com.pelnevik.app.library.MainScreenDriver;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.color.ColorModel;
import com.pelnevik.app.library.database.ProgramsDatabase;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.box.StandInBox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class LauncherTilesTest {
    @Test
    public void aTappedTileSendsItsProgramAndOpensItInTheEditor() throws Exception {
        // start() is called without a box; the tiles named Red, Strobe flash, Tap sync and
        // Blackout are expected to be on screen.
        MainScreenDriver screen = MainScreenDriver.start();

        int mark = screen.mark();
        screen.tile("Red").performClick();
        // colour 1 is red, colour 2 blue
        screen.assertSent(mark, "s99=19", "s12=255", "s13=0", "s14=0", "s17=255");

        screen.openTab(R.id.tab_editor);
        assertEquals("Red", ((EditText) screen.activity.findViewById(R.id.program_name)).getText().toString());
    }

    @Test
    public void aFlashTileSendsWhileHeldAndTheLightsReturnOnRelease() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        // The program is saved before the screen starts so its tile is loaded with the others.
        Program flash = new Program();
        flash.resetDefaults();
        flash.setName("Blue flash");
        flash.setColor(new ColorModel(Color.BLUE), 0);
        flash.setSyncMode(300);
        flash.setPosition(6);
        ProgramsDatabase.saveProgramAsync(flash);
        MainScreenDriver screen = MainScreenDriver.start(box);

        // Red is made the running program first, so there is a program for the lights to return to
        // when the flash ends.
        screen.tile("Red").performClick();
        MainScreenDriver.idle(500);
        ProgramTile tile = screen.tile("Blue flash");
        int mark = screen.mark();
        MainScreenDriver.touch(tile, MotionEvent.ACTION_DOWN, 10, 10);
        screen.assertSent(mark, "s12=0", "s14=255");
        // still held: the lights keep the flash
        MainScreenDriver.idle(500);
        // No red colour is sent while the tile is held, so the flash is not ended early.
        assertFalse(screen.sentSince(mark).contains("s12=255"));

        mark = screen.mark();
        MainScreenDriver.touch(tile, MotionEvent.ACTION_UP, 10, 10);
        screen.assertSent(mark, "s12=255", "s14=0");
        // the program tapped before the flash stays the lights' program
        screen.openTab(R.id.tab_editor);
        assertEquals("Red", ((EditText) screen.activity.findViewById(R.id.program_name)).getText().toString());
    }

    @Test
    public void theStrobeTileSendsItsSpeedAndASlideRaisesIt() throws Exception {
        MainScreenDriver screen = MainScreenDriver.start();
        ProgramTile tile = screen.tile("Strobe flash");

        int mark = screen.mark();
        // Pressing the strobe tile sends speed 220 at once.
        MainScreenDriver.touch(tile, MotionEvent.ACTION_DOWN, 10, 10);
        screen.assertSent(mark, "s32=220");

        mark = screen.mark();
        // A slide of 60% of the tile width to the right must raise the speed above 220, up to at
        // most 255.
        MainScreenDriver.touch(tile, MotionEvent.ACTION_MOVE, 10 + tile.getWidth() * 0.6f, 10);
        MainScreenDriver.idle(300);
        // Only the first speed sent after the mark is read; the ampersands keep it from matching a
        // longer parameter name.
        Matcher speed = Pattern.compile("&s32=(\\d+)&").matcher(screen.sentSince(mark));
        assertTrue(speed.find());
        assertTrue(Integer.parseInt(speed.group(1)) > 220);
        assertTrue(Integer.parseInt(speed.group(1)) <= 255);

        // on release the strobe stops
        mark = screen.mark();
        MainScreenDriver.touch(tile, MotionEvent.ACTION_UP, 10 + tile.getWidth() * 0.6f, 10);
        screen.assertSent(mark, "s32=0");
    }

    // The number of red pixels in the tile as it draws itself
    private static int redPixels(ProgramTile tile) {
        // The bitmap has the tile's measured size, so the tile must be laid out first. A pixel
        // counts as red only when red is above 160 and both green and blue are below 80.
        Bitmap bitmap = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);
        tile.draw(new Canvas(bitmap));
        int red = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.red(pixel) > 160 && Color.green(pixel) < 80 && Color.blue(pixel) < 80) red++;
            }
        }
        return red;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTapSyncTileTapsTheTempoAndTheBlackoutTileToggles() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        Program timed = new Program();
        timed.resetDefaults();
        timed.setName("Beat");
        timed.setTimed(true);
        // A timed program is needed for the tempo to be sent, and Beat is tapped so it is the
        // running program.
        ProgramsDatabase.saveProgramAsync(timed);
        MainScreenDriver screen = MainScreenDriver.start(box);
        screen.tile("Beat").performClick();
        MainScreenDriver.idle(500);

        ProgramTile tapSync = screen.tile("Tap sync");
        int mark = screen.mark();
        tapSync.performClick();
        MainScreenDriver.idle(400);
        // Two taps 400 ms apart set the tempo, and the tile's name gains a second line ending in
        // the BPM.
        tapSync.performClick();
        assertTrue(tapSync.getFunctionName(), tapSync.getFunctionName().matches("(?s).*\\n\\d+ BPM"));
        // the running timed program takes the tempo, in tens of milliseconds, and it is kept
        int interval = TapSyncHelper.getTapIntervalMs();
        // The expected value is the interval in tens of milliseconds, scaled by 1.001 and rounded;
        // for example, 400 ms gives 40 × 1.001 = 40.04, so 40.
        screen.assertSent(mark, "s60=" + Math.round(interval / 10.0f * 1.001f));
        assertEquals(interval, MyApplication.instance.getSharedPref().getLong("sp_tap_sync_interval", 0));

        mark = screen.mark();
        // Before the tap, the tile shows no red, which means blackout is off.
        assertEquals(0, redPixels(screen.tile("Blackout")));
        screen.tile("Blackout").performClick();
        screen.assertSent(mark, "s99=19", "s5=0");
        // the targets keep the blackout flag, and their brightness; the tile shows it is on
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> TargetDbHelper.getAllTargets().stream()
                .allMatch(target -> target.blackout && target.brightness.getValue() == 1.0)));
        // The idle lets the tile redraw before its pixels are counted.
        MainScreenDriver.idle(500);
        assertTrue(redPixels(screen.tile("Blackout")) > 0);
        mark = screen.mark();
        screen.tile("Blackout").performClick();
        // The second tap turns blackout off, sending brightness 100%, and the red is gone again.
        screen.assertSent(mark, "s99=19", "s5=100%");
        MainScreenDriver.idle(500);
        assertEquals(0, redPixels(screen.tile("Blackout")));
    }
}
