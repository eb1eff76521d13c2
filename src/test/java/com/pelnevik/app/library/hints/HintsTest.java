package com.pelnevik.app.library.hints;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.pelnevik.app.library.MainScreenDriver;
import com.pelnevik.app.library.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HintsTest {

    // The text views on screen, in any window, that show this text
    private static List<View> showing(String text) {
        List<View> found = new ArrayList<>();
        // Every window's root is searched, not only the activity's, so a hint shown in a window of
        // its own is found too.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) collect(root, text, found);
        return found;
    }

    private static void collect(View view, String text, List<View> found) {
        // Views that are not shown, themselves or through a parent, are skipped, so a closed hint
        // still in the tree counts as gone.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    @Test
    public void aHintShowsOnceAndTheHintsMenuShowsItAgain() throws Exception {
        MainScreenDriver screen = MainScreenDriver.start();
        String text = screen.activity.getString(R.string.hint_targets);

        screen.openTab(R.id.tab_targets);
        assertEquals(1, showing(text).size());
        // a tap closes it, and the tab shows it no more
        showing(text).get(0).performClick();
        // Leaving the tab and opening it again is what makes it decide afresh whether to show the
        // hint.
        screen.openTab(R.id.tab_programs);
        screen.openTab(R.id.tab_targets);
        assertEquals(0, showing(text).size());

        shadowOf(screen.activity).clickMenuItem(R.id.menu_hints);
        // The hints menu item is checked by the next opening of the tab, which must show the hint
        // once more.
        screen.openTab(R.id.tab_programs);
        screen.openTab(R.id.tab_targets);
        assertEquals(1, showing(text).size());
    }
}
