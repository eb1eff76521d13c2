package com.pelnevik.app.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnevik.app.library.programs.ProgramTile;
import com.pelnevik.widget.SimpleTabButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void startShowsTheTabsAndTheSeededProgramsAndConnects() throws Exception {
        MainScreenDriver screen = MainScreenDriver.start();

        SimpleTabButton programsTab = screen.activity.findViewById(R.id.tab_programs);
        SimpleTabButton editorTab = screen.activity.findViewById(R.id.tab_editor);
        assertTrue(programsTab.isChecked());
        assertFalse(editorTab.isChecked());
        List<String> names = new ArrayList<String>();
        for (ProgramTile tile : screen.views(ProgramTile.class)) {
            names.add(tile.getProgram().getName());
        }
        // views walks the view tree depth first and keeps only shown tiles, so this is the seeded
        // program list in screen order.
        assertEquals(Arrays.asList("Red", "Red blue fade", "Rainbow", "Tap sync", "Blackout", "Strobe flash"), names);
        // The box was asked for its version when the link came up
        assertTrue(screen.box.getTransmissions().get(0).contains("&s1002"));

        // openTab clicks the tab button and idles the main looper for 200 ms so the switch settles
        // before the checks.
        screen.openTab(R.id.tab_editor);
        assertTrue(editorTab.isChecked());
        assertFalse(programsTab.isChecked());
        assertTrue(screen.activity.findViewById(R.id.effect_picker).isShown());
        // The editor is the pager's second page, index 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) screen.activity.findViewById(R.id.main_pager)).getCurrentItem());
    }
}
