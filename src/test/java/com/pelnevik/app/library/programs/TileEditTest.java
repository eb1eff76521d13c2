package com.pelnevik.app.library.programs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.View;

import com.pelnevik.app.library.MainScreenDriver;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.database.ProgramContentProvider;
import com.pelnevik.app.library.database.ProgramsDatabase;
import com.pelnevik.app.library.tilepager.Tile;
import com.pelnevik.box.StandInBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TileEditTest {
    /**
     * The item is found by its label, so the order of the items in the edit menu does not matter.
     */
    private static void chooseEditOption(MainScreenDriver screen, int option) {
        shadowOf(screen.activity).clickMenuItem(R.id.menu_edit_tile);
        MainScreenDriver.idle(100);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String label = screen.activity.getString(option);
        CharSequence[] items = shadowOf(menu).getItems();
        shadowOf(menu).clickOnItem(Arrays.asList(items).indexOf(label));
        MainScreenDriver.idle(100);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreenDriver.idle(500);
    }

    private static void drop(View target, View tile, float x, float y) {
        // The five events go to the one target view at the same point, in the order a drag
        // delivers them.
        for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED,
                DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED }) {
            target.dispatchDragEvent(DragEvent.obtain(action, x, y, 0, 0, 0, tile, null, null, null, null, true));
        }
        // The drop moves tiles and stores them; the idle gives that time to finish before the
        // positions are read.
        MainScreenDriver.idle(800);
    }

    /** Adds a program through AddProgramActivity, as the add menu opens it */
    private static void add(MainScreenDriver screen, int choice) {
        shadowOf(screen.activity).clickMenuItem(R.id.menu_add_tile);
        // AddProgramActivity is built from the intent the menu item started, so it gets the same
        // extras as when the app opens it.
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        AddProgramActivity add = Robolectric.buildActivity(AddProgramActivity.class, intent).setup().get();
        add.findViewById(choice).performClick();
        // Each choice closes the add screen at once, with no further step.
        assertTrue(add.isFinishing());
        MainScreenDriver.idle(500);
    }

    @Test
    public void tilesAreAddedRemovedAndMoved() throws Exception {
        MainScreenDriver screen = MainScreenDriver.start();

        add(screen, R.id.tap_sync);
        // The added program has an empty name, hence "@6"; the six starting tiles keep positions 0
        // to 5.
        assertEquals(Arrays.asList("Red@0", "Red blue fade@1", "Rainbow@2", "Tap sync@3", "Blackout@4",
                "Strobe flash@5", "@6"), MainScreenDriver.programs());

        screen.tile("Rainbow").performClick();
        chooseEditOption(screen, R.string.option_remove_tile);
        confirm();
        // Removing Rainbow leaves position 2 empty; the positions of the other tiles do not close
        // up.
        assertEquals(Arrays.asList("Red@0", "Red blue fade@1", "Tap sync@3", "Blackout@4", "Strobe flash@5", "@6"),
                MainScreenDriver.programs());

        // drag mode: Red onto the third cell of the second row, then Blackout over the right edge
        chooseEditOption(screen, R.string.menu_move_mode);
        ProgramTile red = screen.tile("Red");
        // In move mode a long click is what starts dragging the tile.
        red.performLongClick();
        View cell = screen.tile("Strobe flash");
        drop(screen.activity.findViewById(R.id.drop_view), red, cell.getLeft() + cell.getWidth() / 2f,
                cell.getTop() + cell.getHeight() / 2f);
        ProgramTile blackout = screen.tile("Blackout");
        blackout.performLongClick();
        drop(screen.activity.findViewById(R.id.right_edge), blackout, 5, 5);
        // Red takes position 5 and the tiles from there shift up by one, Strobe flash to 6 and the
        // unnamed one to 7, while Blackout, dropped on the right edge, goes to 10000.
        assertEquals(Arrays.asList("Red blue fade@1", "Tap sync@3", "Red@5", "Strobe flash@6", "@7", "Blackout@10000"),
                MainScreenDriver.programs());
    }
    /**
     * Reads the given columns of every stored program, ordered by position, with each row joined
     * by single spaces; a null value appears as "null".
     */
    private static List<String> stored(String... columns) {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = MyApplication.instance.getContentResolver().query(ProgramContentProvider.CONTENT_URI, columns,
                null, null, "position ASC");
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                row.append(i == 0 ? "" : " ").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    @Test
    public void everyAddChoiceAddsItsProgramAfterTheSelectedTile() throws Exception {
        MainScreenDriver screen = MainScreenDriver.start();

        // Rainbow is the lights' program, which the copy choice takes
        for (int choice : new int[] { R.id.strobeflash, R.id.blackout, R.id.tap_sync, R.id.add_program_from_output,
                R.id.add_program }) {
            // Rainbow is tapped before each add, so every choice goes in after it.
            screen.tile("Rainbow").performClick();
            add(screen, choice);
        }
        // The two copy choices store this name instead of the name of the program they copy.
        String added = screen.activity.getString(R.string.program_editor_cloned_program_name);
        // name, function type, strobe, flags, effect
        assertEquals(Arrays.asList("Red 0 0 0 0", "Red blue fade 0 0 0 5", "Rainbow 0 0 0 15", added + " 0 0 0 0",
                added + " 0 0 0 15", " 1 0 0 -1", " 2 0 0 -1", "Strobe flash 4 220 2147450751 -1", "Tap sync 1 0 0 0"),
                stored("name", "function_type", "strobe", "selective_mask", "effect_id").subList(0, 9));
    }

    @Test
    public void removingAPageDeletesItsTilesAndPullsTheNextPageIn() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        Program next = new Program();
        next.resetDefaults();
        next.setName("Page two");
        // packPosition(1, 0) puts the program on a second page, as the page count of 2 below
        // checks.
        next.setPosition(Tile.packPosition(1, 0));
        ProgramsDatabase.saveProgramAsync(next);
        MainScreenDriver screen = MainScreenDriver.start(box);
        ViewPager pager = screen.activity.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());

        // The page shown, the first, is removed: its six tiles are deleted and Page two moves to
        // position 0.
        chooseEditOption(screen, R.string.option_remove_page);
        confirm();
        assertEquals(Arrays.asList("Page two@0"), MainScreenDriver.programs());
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void aTileDroppedAtTheEndOfACellLandsInThatCell() throws Exception {
        MainScreenDriver screen = MainScreenDriver.start();
        chooseEditOption(screen, R.string.menu_move_mode);

        ProgramTile strobe = screen.tile("Strobe flash");
        strobe.performLongClick();
        View cell = screen.tile("Red blue fade");
        // A point 2 px inside the bottom right corner of the Red blue fade cell still counts as
        // that cell, so Strobe flash lands at 1 and the tiles from 1 to 4 shift up by one.
        drop(screen.activity.findViewById(R.id.drop_view), strobe, cell.getRight() - 2, cell.getBottom() - 2);
        assertEquals(Arrays.asList("Red@0", "Strobe flash@1", "Red blue fade@2", "Rainbow@3", "Tap sync@4",
                "Blackout@5"), MainScreenDriver.programs());

        // the right padding past the last column is no cell: the tile stays where it was
        ProgramTile red = screen.tile("Red");
        red.performLongClick();
        View last = screen.tile("Red blue fade");
        View dropView = screen.activity.findViewById(R.id.drop_view);
        drop(dropView, red, last.getRight() + dropView.getPaddingRight() - 1, last.getTop() + last.getHeight() / 2f);
        assertEquals(Arrays.asList("Red@0", "Strobe flash@1", "Red blue fade@2", "Rainbow@3", "Tap sync@4",
                "Blackout@5"), MainScreenDriver.programs());
    }

    @Test
    public void theHintArrowTurnsToTheNextPage() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        Program next = new Program();
        next.resetDefaults();
        next.setName("Page two");
        next.setPosition(Tile.packPosition(1, 0));
        ProgramsDatabase.saveProgramAsync(next);
        MainScreenDriver screen = MainScreenDriver.start(box);

        // after many taps the launcher shows the arrow to the next page
        for (int i = 0; i < 11; i++) {
            screen.tile("Red blue fade").performClick();
        }
        View arrow = screen.activity.findViewById(R.id.hint_arrow);
        assertTrue(arrow.isShown());
        // Tapping the arrow turns the pager to index 1, the second page.
        arrow.performClick();
        MainScreenDriver.idle(500);
        assertEquals(1, ((ViewPager) screen.activity.findViewById(R.id.view_pager)).getCurrentItem());
    }
}
