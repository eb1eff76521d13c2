/*
 * Tests the radio region dialog. The dialog is reached from the about screen when the stored
 * region is unknown, and from the first item of the settings list. Confirming stores a region code
 * in shared preferences, while cancelling with none chosen switches the service to offline mode.
 * After a choice made on a live connection, the link must come back on a new socket to a box that
 * reports the new region.
 */
package com.pelnevik.app.library.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.settings.AboutActivity;
import com.pelnevik.app.library.settings.AppPreferenceActivity;
import com.pelnevik.box.StandInBox;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RfRegionDialogTest {

    /**
     * Plain substring search over every transmission so far, unlike LightsTab's whole-part match.
     */
    private static boolean anySent(StandInBox box, String part) {
        for (String transmission : box.getTransmissions()) if (transmission.contains(part)) return true;
        return false;
    }

    @Test
    public void regionUnknownOpensTheDialogAndTheChoiceRestartsTheLink() throws Exception {
        // Attaches a connected box whose version ends in EU.
        StandInBoxSupport.attach("V5.3.0.EU", false);
        // 255 is the same value the reads below use as their default; it is stored before the
        // activity starts so the dialog opens on launch.
        MyApplication.instance.getSharedPref().edit().putInt("sp_rf_region", 255).commit();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Polls for up to ten seconds for the fragment tagged rf_region instead of idling once.
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> activity.getFragmentManager().findFragmentByTag("rf_region") != null));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("rf_region")).getDialog();
        ((RadioButton) dialog.findViewById(R.id.radioButtonUS)).setChecked(true);

        // The box after the restart, on a fresh socket of the same device
        ShadowBluetoothDevice.reset();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        StandInBox restarted = new StandInBox(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        // The new box reports a US version, to match the choice made below.
        restarted.setVersion("V5.3.0.US");
        restarted.start();

        // The new box is started before the click, and the click is what leads to the new
        // connection.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The US choice is stored as 1.
        assertEquals(1, MyApplication.instance.getSharedPref().getInt("sp_rf_region", 255));
        CoreService service = MyApplication.instance.getCoreService();
        // Being connected is not enough: the new box must itself have received s2031=1.
        assertTrue(StandInBoxSupport.waitUntil(15000, () -> service.getDeviceState().isConnected() && anySent(restarted, "s2031=1")));
    }

    @Test
    public void choiceFromTheSettingsRetitlesThePreference() throws Exception {
        // No box is attached in this test; the wait is only for the core service to exist.
        AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> MyApplication.instance.getCoreService() != null));
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Position 0 of the preference list opens the region dialog, which the tag wait below
        // confirms.
        list.performItemClick(null, 0, 0);
        assertTrue(StandInBoxSupport.waitUntil(2000, () -> settings.getFragmentManager().findFragmentByTag("rf_region") != null));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getFragmentManager().findFragmentByTag("rf_region")).getDialog();
        ((RadioButton) dialog.findViewById(R.id.radioButtonJP)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Japan is stored as 15.
        assertEquals(15, MyApplication.instance.getSharedPref().getInt("sp_rf_region", 255));
        // The title of the first preference then names the chosen region.
        assertEquals("Radio region (Japan)", ((Preference) list.getAdapter().getItem(0)).getTitle().toString());
    }

    @Test
    public void cancelWithNoRegionChosenTakesTheAppOffline() throws Exception {
        StandInBoxSupport.attach("V5.3.0.EU", false);
        MyApplication.instance.getSharedPref().edit().putInt("sp_rf_region", 255).commit();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> activity.getFragmentManager().findFragmentByTag("rf_region") != null));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("rf_region")).getDialog();
        // Cancels while the stored region is still 255.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        CoreService service = MyApplication.instance.getCoreService();
        // Cancelling both drops the connection and sets offline mode, in the service and in the
        // offline_mode preference.
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> !service.getDeviceState().isConnected()));
        assertTrue(service.isOfflineMode());
        assertTrue(MyApplication.instance.getSharedPref().getBoolean("offline_mode", false));
    }
}
