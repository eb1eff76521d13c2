/*
 * Checks the about screen end to end under Robolectric. A menu click on the settings screen must
 * start AboutActivity, and that screen's version line and release-notes button are then checked.
 */
package com.pelnevik.app.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelnevik.app.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void menuOpensAboutWithVersionAndReleaseNotes() {
        // The about item of any screen's menu opens the about screen
        AppPreferenceActivity host = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
        // clickMenuItem runs the host's menu handling directly, and getNextStartedActivity pops
        // the intent that handling recorded, so the asserted class is the one the click really
        // started.
        shadowOf(host).clickMenuItem(R.id.menu_about);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());

        // The about activity is built from the captured intent, not a fresh one, so the screen is
        // checked as the menu launches it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        String version = ((TextView) about.findViewById(R.id.version)).getText().toString();
        // The text is passed as the assertion message, so a failed prefix check prints the actual
        // version line.
        assertTrue(version, version.startsWith("Version 7.09       ("));

        // After the click, the notes view must contain "Release notes" and the button itself must
        // be GONE.
        about.findViewById(R.id.release_notes_button).performClick();
        String notes = ((TextView) about.findViewById(R.id.textAbout)).getText().toString();
        assertTrue(notes, notes.contains("Release notes"));
        assertEquals(View.GONE, about.findViewById(R.id.release_notes_button).getVisibility());
    }
}
