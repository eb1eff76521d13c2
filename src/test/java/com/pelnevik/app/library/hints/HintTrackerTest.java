package com.pelnevik.app.library.hints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.settings.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HintTrackerTest {

    // Windows on screen whose content is a text view with this text
    private static int windowsShowing(String text) {
        ShadowLooper.idleMainLooper();
        int count = 0;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown() && hasText(root, text)) count++;
        }
        return count;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (hasText(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void hintShowsOnceAndAgainAfterTheHintsMenu() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View anchor = activity.findViewById(R.id.release_notes_button);
        String text = activity.getString(R.string.hint_launcher);

        HintTracker tracker = new HintTracker(activity);
        tracker.show("launcher", anchor, true);
        assertEquals(1, windowsShowing(text));
        assertTrue(HintTracker.isShown("launcher"));
        tracker.release();
        assertEquals(0, windowsShowing(text));

        new HintTracker(activity).show("launcher", anchor, true);
        assertEquals(0, windowsShowing(text));

        shadowOf(activity).clickMenuItem(R.id.menu_hints);
        assertFalse(HintTracker.isShown("launcher"));
        new HintTracker(activity).showHint("launcher", anchor, false);
        assertEquals(1, windowsShowing(text));
    }

    @Test
    public void hintMarkedDoneOrOffScreenIsNotShown() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        HintTracker.markDone("editor");
        new HintTracker(activity).show("editor", activity.findViewById(R.id.version), true);
        assertEquals(0, windowsShowing(activity.getString(R.string.hint_editor)));

        // A view not on screen yet: nothing is shown, and the hint waits for its next chance
        new HintTracker(activity).show("targets", new View(activity), true);
        assertEquals(0, windowsShowing(activity.getString(R.string.hint_targets)));
        assertFalse(HintTracker.isShown("targets"));
    }
}
