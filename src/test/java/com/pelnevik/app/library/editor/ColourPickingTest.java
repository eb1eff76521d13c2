/*
 * Exercises the editor's colour picker on the second colour slot of the Red tile. Colours are
 * chosen by preset, by touching the wheel's ring, through the sRGB and CIE dialogs and by typing
 * into the colour fields. Favourites and index colours are stored through the colour content
 * provider, and the random toggle disables the slots. Every test starts with pickSecondColour.
 * Checks either compare the transmissions sent after screen.mark() through assertSent, or read the
 * slot's ColorModel. Between steps, MainScreenDriver.idle lets the screen settle for a fixed time.
 */
package com.pelnevik.app.library.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.pelnevik.app.library.MainScreenDriver;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.color.ColorModel;
import com.pelnevik.app.library.database.ColorContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ColourPickingTest {
    /** Opens the editor on Red and the colour picker on its second colour */
    private static MainScreenDriver pickSecondColour() throws Exception {
        MainScreenDriver screen = MainScreenDriver.start();
        // Selecting the Red tile first gives the editor its target; the idle lets that settle
        // before the tab switch.
        screen.tile("Red").performClick();
        MainScreenDriver.idle(200);
        screen.openTab(R.id.tab_editor);
        // Tapping the second slot's button must bring up the picker, since every later step works
        // in it.
        MainScreenDriver.tap(screen.activity.findViewById(R.id.color2), 0.5f);
        assertTrue(screen.activity.findViewById(R.id.color_picker).isShown());
        return screen;
    }

    private static ColorModel secondColour(MainScreenDriver screen) {
        // Reads the colour the second slot's button currently holds.
        return ((SelectColorButton) screen.activity.findViewById(R.id.color2)).getColor();
    }

    /** Touches the wheel's outer ring at the given hue angle of the ring's segments */
    private static void tapRing(MainScreenDriver screen, double segmentAngle) {
        ColorPickerView wheel = screen.activity.findViewById(R.id.color_picker);
        // Halfway between the inner and outer radius, the touch falls inside the ring whatever its
        // width.
        double r = (wheel.innerRadius + wheel.outerRadius) / 2.0;
        // Angles run from the x axis as cos and sin give them; with y growing downward, positive
        // angles turn clockwise on screen. For 140 degrees, x is about centerX - 0.77r and y about
        // centerY + 0.64r.
        double a = Math.toRadians(segmentAngle);
        float x = (float) (wheel.centerX + r * Math.cos(a));
        float y = (float) (wheel.centerY + r * Math.sin(a));
        // A down and an up at the same point make a tap.
        MainScreenDriver.touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        MainScreenDriver.touch(wheel, MotionEvent.ACTION_UP, x, y);
        MainScreenDriver.idle(100);
    }

    /** Loads the first favourite and opens the page of the colour fields */
    private static void openFields(MainScreenDriver screen) {
        // Loading the first favourite first makes the fields page open on a colour.
        screen.activity.findViewById(R.id.button_color_picker_favourites).performClick();
        MainScreenDriver.idle(200);
        GridView favourites = screen.activity.findViewById(R.id.gridview_favourites);
        favourites.performItemClick(favourites.getChildAt(0), 0, favourites.getItemIdAtPosition(0));
        screen.activity.findViewById(R.id.button_favourites_edit).performClick();
        MainScreenDriver.idle(200);
        // The R field being shown proves the fields page opened.
        assertTrue(screen.activity.findViewById(R.id.edittext_asterargb_r).isShown());
    }

    private static void enter(MainScreenDriver screen, int field, String value) {
        // Focus, text, then the Done action, as a user confirming a value would do.
        EditText text = screen.activity.findViewById(field);
        text.requestFocus();
        text.setText(value);
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        MainScreenDriver.idle(100);
    }

    /**
     * Fills the latest alert dialog's fields in order and confirms it; values must be at least as
     * many as fields.
     */
    private static void fillDialog(int[] fields, String... values) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreenDriver.idle(100);
    }

    @Test
    public void theWheelAPresetAndTheSrgbDialogSetTheChosenColour() throws Exception {
        MainScreenDriver screen = pickSecondColour();

        // assertSent checks only the transmissions sent after this mark.
        int mark = screen.mark();
        MainScreenDriver.tap(screen.activity.findViewById(R.id.color_2700K), 0.5f);
        // The 2700 K preset goes out as s15, s16, s17 = 255, 169, 87.
        screen.assertSent(mark, "s15=255", "s16=169", "s17=87");

        // the blue segment of the ring spans 120 to 165 degrees
        mark = screen.mark();
        // 140 lies inside the blue segment, so only two channels are pinned: s15 at 0 and s17 at
        // 255.
        tapRing(screen, 140);
        screen.assertSent(mark, "s15=0", "s17=255");

        openFields(screen);
        screen.activity.findViewById(R.id.button_input_SRGB).performClick();
        mark = screen.mark();
        // The values fill r, g and b in the order of the field ids.
        fillDialog(new int[] { R.id.edittext_rgb_r, R.id.edittext_rgb_g, R.id.edittext_rgb_b }, "0", "128", "255");
        // the box takes the colour in its own RGB, in which the sRGB dialog's blue has a little red
        screen.assertSent(mark, "s15=105", "s16=189", "s17=255");
        // OR-ing 0xff000000 forces full alpha, so the comparison ignores the alpha the model
        // holds.
        assertEquals(Color.rgb(0, 128, 255), secondColour(screen).getSrgbInt() | 0xff000000);
    }

    @Test
    public void theFieldsAndTheCieDialogSetTheChosenColour() throws Exception {
        MainScreenDriver screen = pickSecondColour();
        openFields(screen);

        enter(screen, R.id.edittext_asterargb_r, "10");
        enter(screen, R.id.edittext_asterargb_g, "20");
        enter(screen, R.id.edittext_asterargb_b, "30");
        // The fields set the slot's colour directly, so the three values come back unchanged in
        // its ARGB.
        assertEquals(Color.rgb(10, 20, 30), secondColour(screen).getArgb() | 0xff000000);

        enter(screen, R.id.edittext_lightness, "50");
        // Lightness is typed in percent and held as a 0..1 brightness: 50 gives 0.5.
        assertEquals(0.5f, secondColour(screen).getBrightness(), 0.01f);

        enter(screen, R.id.edittext_cct, "3200");
        // The tolerances allow for rounding when the temperature is derived back from the colour.
        assertEquals(3200, secondColour(screen).getColorTemperature(), 50);
        enter(screen, R.id.edittext_greenmagenta, "0.20");
        assertEquals(0.2f, secondColour(screen).getDuv(), 0.02f);
        // Setting the green-magenta offset must keep the temperature within 50 K of 3200.
        assertEquals(3200, secondColour(screen).getColorTemperature(), 50);

        // a CIE point out of range is held to 0..1; the daylight white point is near 6500 K
        screen.activity.findViewById(R.id.button_input_CIE).performClick();
        // The CIE dialog takes x, then y.
        fillDialog(new int[] { R.id.edittext_cie_x, R.id.edittext_cie_y }, "0.3127", "0.329");
        assertEquals(6500, secondColour(screen).getColorTemperature(), 150);
    }

    /**
     * Returns the name column of every colour row that matches the SQL selection, in the
     * provider's order.
     */
    private static List<String> colours(String selection) {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = MyApplication.instance.getContentResolver().query(ColorContentProvider.CONTENT_URI,
                new String[] { "name" }, selection, null, null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0));
        }
        cursor.close();
        return rows;
    }

    @Test
    public void favouritesAreAddedRenamedAndDeletedAndIndexColoursSortByHue() throws Exception {
        MainScreenDriver screen = pickSecondColour();
        tapRing(screen, 140);

        // The ring colour is added after the four stored favourites and becomes the checked one,
        // so the count is 5 and the checked position 4.
        screen.activity.findViewById(R.id.button_favourites_add).performClick();
        MainScreenDriver.idle(500);
        GridView favourites = screen.activity.findViewById(R.id.gridview_favourites);
        assertEquals(5, favourites.getCount());
        assertEquals(4, favourites.getCheckedItemPosition());

        screen.activity.findViewById(R.id.button_favourites_edit).performClick();
        ((EditText) screen.activity.findViewById(R.id.color_name)).setText("Sky");
        screen.activity.findViewById(R.id.button_favourites_save).performClick();
        MainScreenDriver.idle(500);
        // is_index IS NOT 1 leaves out index colours but, unlike != 1, still keeps rows where
        // is_index is null.
        assertEquals("[Red, Green, Blue, Warm white, Sky]", colours("is_index IS NOT 1").toString());

        // Clicking position 1 selects Green for the delete that follows.
        favourites.performItemClick(favourites.getChildAt(1), 1, favourites.getItemIdAtPosition(1));
        screen.activity.findViewById(R.id.button_favourites_delete).performClick();
        MainScreenDriver.idle(500);
        assertEquals("[Red, Blue, Warm white, Sky]", colours("is_index IS NOT 1").toString());

        screen.activity.findViewById(R.id.button_indexcolor_show).performClick();
        MainScreenDriver.idle(200);
        GridView index = screen.activity.findViewById(R.id.gridview_indexcolors);
        // The index grid's cursor is read directly to see the order the grid shows.
        Cursor shown = ((CursorAdapter) index.getAdapter()).getCursor();
        shown.moveToLast();
        // Before sorting, the last index colour is 8 White.
        assertEquals("8 White", shown.getString(shown.getColumnIndex("name")));
        screen.activity.findViewById(R.id.button_favourites_sort).performClick();
        MainScreenDriver.idle(500);
        // After the sort the grid holds a new cursor, so it is fetched again.
        shown = ((CursorAdapter) index.getAdapter()).getCursor();
        // Hues must never decrease; starting from -1 lets the first row pass whatever its hue.
        int previous = -1;
        for (shown.moveToFirst(); !shown.isAfterLast(); shown.moveToNext()) {
            assertTrue(shown.getInt(shown.getColumnIndex("hue")) >= previous);
            previous = shown.getInt(shown.getColumnIndex("hue"));
        }
        shown.moveToLast();
        // Sorted by hue, the last index colour is 7 Magenta.
        assertEquals("7 Magenta", shown.getString(shown.getColumnIndex("name")));
    }

    @Test
    public void theRandomToggleDisablesTheColourSlots() throws Exception {
        MainScreenDriver screen = pickSecondColour();
        View random = screen.activity.findViewById(R.id.color_random);
        View first = screen.activity.findViewById(R.id.color1);

        // Turning random on deselects the second slot, hides the picker and disables the first
        // slot, so tapping it then selects nothing.
        MainScreenDriver.tap(random, 0.5f);
        assertTrue(random.isSelected());
        assertFalse(first.isEnabled());
        assertFalse(screen.activity.findViewById(R.id.color2).isSelected());
        assertFalse(screen.activity.findViewById(R.id.color_picker).isShown());
        MainScreenDriver.tap(first, 0.5f);
        assertFalse(first.isSelected());

        // Turning random off enables the slots again.
        MainScreenDriver.tap(random, 0.5f);
        assertFalse(random.isSelected());
        assertTrue(first.isEnabled());
        MainScreenDriver.tap(first, 0.5f);
        assertTrue(first.isSelected());
    }

    @Test
    public void aRingTapOnTheStartOfASegmentPicksThatSegment() throws Exception {
        MainScreenDriver screen = pickSecondColour();
        // the cyan segment starts at 60 degrees
        tapRing(screen, 60.4);
        // 60.4 degrees is just past the start of the segment, so the result must be that segment's
        // colour, 0xFF00FFE0, compared as sRGB.
        assertEquals(new ColorModel(0xFF00FFE0).getSrgbInt(), secondColour(screen).getSrgbInt());
    }
}
