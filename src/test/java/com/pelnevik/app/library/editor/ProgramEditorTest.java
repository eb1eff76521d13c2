package com.pelnevik.app.library.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnevik.app.library.MainScreenDriver;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.database.ProgramContentProvider;
import com.pelnevik.app.library.database.ProgramsDatabase;
import com.pelnevik.app.library.programs.Program;
import com.pelnevik.box.StandInBox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgramEditorTest {
    /** Taps the program's tile and opens the editor on it */
    private static MainScreenDriver edit(MainScreenDriver screen, String program) {
        screen.tile(program).performClick();
        MainScreenDriver.idle(200);
        screen.openTab(R.id.tab_editor);
        return screen;
    }

    private static void chooseGroup(MainScreenDriver screen, int group) {
        EffectPickerView picker = screen.activity.findViewById(R.id.effect_picker);
        ((ViewGroup) picker.getChildAt(0)).getChildAt(group).performClick();
        MainScreenDriver.idle(200);
    }

    private static String stored(long id, String columns) {
        Cursor cursor = MyApplication.instance.getContentResolver().query(ProgramsDatabase.getProgramUri(id),
                columns.split(","), null, null, null);
        cursor.moveToFirst();
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            row.append(i == 0 ? "" : " ").append(cursor.getString(i));
        }
        cursor.close();
        return row.toString();
    }

    @Test
    public void editorChangesReachTheBoxAndSaveStoresTheProgram() throws Exception {
        MainScreenDriver screen = edit(MainScreenDriver.start(), "Red blue fade");
        long id = screen.tile("Red blue fade").getProgram().getId();

        // the sixth group is the rainbow: its effect type goes to the lights
        int mark = screen.mark();
        chooseGroup(screen, 5);
        screen.assertSent(mark, "s6=15");
        assertEquals("Rainbow", ((TextView) screen.activity.findViewById(R.id.effect_title)).getText().toString());

        mark = screen.mark();
        MainScreenDriver.tap(screen.activity.findViewById(R.id.speed_seek), 0.99f);
        screen.assertSent(mark, "s4=255");

        EditText name = screen.activity.findViewById(R.id.program_name);
        name.setText("My rainbow");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(screen.activity).clickMenuItem(R.id.menu_editor_save);
        assertTrue(StandInBoxSupport.waitUntil(2000, () -> stored(id, "name,effect_id,effect,speed").equals("My rainbow 15 15 9")));
    }

    @Test
    public void theGeneralOptionsSendTheirParameters() throws Exception {
        MainScreenDriver screen = edit(MainScreenDriver.start(), "Red blue fade");

        int mark = screen.mark();
        screen.activity.findViewById(R.id.rew_button).performClick();
        screen.assertSent(mark, "s51=1");
        mark = screen.mark();
        screen.activity.findViewById(R.id.loop_button).performClick();
        screen.assertSent(mark, "s51=3");
        // stopped, the speed goes out as 0, which the box gets as its raw 1
        mark = screen.mark();
        screen.activity.findViewById(R.id.stop_button).performClick();
        screen.assertSent(mark, "s4=1");

        mark = screen.mark();
        MainScreenDriver.tap(screen.activity.findViewById(R.id.fade_seek), 0.02f);
        screen.assertSent(mark, "s8=0");
        mark = screen.mark();
        MainScreenDriver.tap(screen.activity.findViewById(R.id.brightness_seek), 0.02f);
        screen.assertSent(mark, "s5=000%");
        mark = screen.mark();
        MainScreenDriver.tap(screen.activity.findViewById(R.id.brightness_seek), 0.98f);
        screen.assertSent(mark, "s5=100%");

        mark = screen.mark();
        screen.activity.findViewById(R.id.radio_strobe_onoff).performClick();
        screen.assertSent(mark, "s32=240");
        mark = screen.mark();
        screen.activity.findViewById(R.id.radio_strobe_random).performClick();
        screen.assertSent(mark, "s32=6");
        assertEquals(screen.activity.getString(R.string.editor_strobe_random_slow),
                ((TextView) screen.activity.findViewById(R.id.editor_strobe_num)).getText().toString().split("\n")[1]);

        // flash: the program keeps its release time (100 ms at the start of the scale); the stop
        // left the direction at once forward
        long id = screen.tile("Red blue fade").getProgram().getId();
        screen.activity.findViewById(R.id.radio_flash).performClick();
        assertTrue(screen.activity.findViewById(R.id.flash_release).isShown());
        shadowOf(screen.activity).clickMenuItem(R.id.menu_editor_save);
        StandInBoxSupport.waitUntil(2000, () -> stored(id, "flash_key,strobe,direction,fade").equals("100 6 2 0"));
        assertEquals("100 6 2 0", stored(id, "flash_key,strobe,direction,fade"));
    }

    @Test
    public void theChaserPanelSendsItsFadeAggressivenessAndBeat() throws Exception {
        MainScreenDriver screen = edit(MainScreenDriver.start(), "Red blue fade");
        assertTrue(!screen.activity.findViewById(R.id.editor_chaser_headline_top).isShown());

        // random fade, the seventh group, is a chaser
        chooseGroup(screen, 6);
        assertTrue(screen.activity.findViewById(R.id.editor_chaser_headline_top).isShown());
        int mark = screen.mark();
        MainScreenDriver.tap(screen.activity.findViewById(R.id.Color_fade_seek), 0.98f);
        screen.assertSent(mark, "s64=255");
        mark = screen.mark();
        // the second range, which goes out one lower
        MainScreenDriver.tap(screen.activity.findViewById(R.id.Color_bpm_seek), 0.2f);
        screen.assertSent(mark, "s7006=0");
        assertTrue(((TextView) screen.activity.findViewById(R.id.Color_fade_bpm_num)).getText().toString().endsWith("30-65 BPM"));
        // the fiercest step packs mode 2 into bits 4-5
        mark = screen.mark();
        MainScreenDriver.tap(screen.activity.findViewById(R.id.editor_chaser_aggressiveness_seek), 0.98f);
        assertTrue(((TextView) screen.activity.findViewById(R.id.editor_chaser_aggresssiveness_num)).getText().toString().endsWith("+3"));
        Matcher s36 = Pattern.compile("&s36=(\\d+)&").matcher(screen.sentSince(mark));
        assertTrue(screen.sentSince(mark), s36.find());
        assertEquals(2, Integer.parseInt(s36.group(1)) >> 4 & 3);
    }

    @Test
    public void aStoppedProgramStartsAgainAtTheDefaultSpeed() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        Program stopped = new Program();
        stopped.resetDefaults();
        stopped.setName("Stopped");
        stopped.putParam("s4", 0);
        stopped.setPosition(6);
        ProgramsDatabase.saveProgramAsync(stopped);
        MainScreenDriver screen = edit(MainScreenDriver.start(box), "Stopped");

        // 120 cs, the default position of the speed scale, is 154 on the box's raw scale
        int mark = screen.mark();
        screen.activity.findViewById(R.id.ffw_button).performClick();
        screen.assertSent(mark, "s4=154");
    }
}
