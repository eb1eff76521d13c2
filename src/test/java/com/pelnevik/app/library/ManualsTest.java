/*
 * Opens the manuals dialog from the About screen's menu and checks both outcomes of tapping a
 * manual. With no app that resolves the view intent, an error shows and nothing starts. Once a
 * viewer is registered, the tap starts a view intent on the file provider's content URI and closes
 * the dialog, and the provider serves the bundled asset bytes as a PDF.
 */
package com.pelnevik.app.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.pelnevik.app.library.settings.AboutActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ManualsTest {

    // Not closed: closing a file descriptor under Robolectric needs java.io opened to it on Java 17
    private static byte[] read(InputStream in) throws Exception {
        // Copies the stream in 4096-byte chunks until read returns -1.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        return out.toByteArray();
    }

    @Test
    public void manualOpensInAViewerThroughTheFileProviderOrShowsTheError() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_manuals);
        // The menu click shows the manuals dialog, and the latest alert dialog is taken as that
        // one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // No app can show a PDF yet
        dialog.findViewById(R.id.manuals_ax10).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.manuals_error).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Uri manual = Uri.parse("content://com.pelnevik.asteraapp.files/manuals/AX7.PDF");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.pdfviewer";
        viewer.activityInfo.name = "org.example.pdfviewer.ViewerActivity";
        // Registers the viewer for a view intent on this URI, so the next tap can resolve it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, manual), viewer);

        dialog.findViewById(R.id.manuals_ax7).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(manual, started.getData());
        assertFalse(dialog.isShowing());
        // The viewer reads the bundled manual through the provider
        byte[] served = read(activity.getContentResolver().openInputStream(started.getData()));
        // The served bytes must equal the asset read directly, and the provider must report the
        // PDF MIME type.
        assertArrayEquals(read(activity.getAssets().open("AX7.PDF")), served);
        assertEquals("application/pdf", activity.getContentResolver().getType(started.getData()));
    }
}
