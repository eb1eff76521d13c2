/*
 * Tests how the app chooses and reaches a Bluetooth box: the list of bonded devices, the request
 * to turn Bluetooth on, the fallback to the list when nothing is bonded, and the connection-failed
 * dialog. Each test first sets offline_mode and the adapter's shadow state, then builds
 * AboutActivity, which brings up the core service. It then checks the activities started, the
 * dialogs shown and the service's state. service() is shared by the tests to wait for the service
 * to exist.
 */
package com.pelnevik.app.library.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.settings.AboutActivity;
import com.pelnevik.box.StandInBox;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceActivityTest {

    /**
     * The core service appears asynchronously after setup, so this polls for up to 5 s and fails
     * the test rather than returning null.
     */
    private static CoreService service() throws Exception {
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> MyApplication.instance.getCoreService() != null));
        return MyApplication.instance.getCoreService();
    }

    @Test
    public void listShowsTheBondedDevicesAndConnectsTheChosenBox() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        // The app starts offline, so nothing connects until the user chooses
        MyApplication.instance.getSharedPref().edit().putBoolean("offline_mode", true).commit();
        Robolectric.buildActivity(AboutActivity.class).setup();
        CoreService service = service();

        BluetoothDeviceActivity list = Robolectric.buildActivity(BluetoothDeviceActivity.class).setup().get();
        ListView devices = (ListView) list.findViewById(R.id.device_list);
        // There is one entry, written as name, newline, address. There are no transmissions yet,
        // because the stored offline mode keeps the service from connecting.
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("Box\n00:11:22:33:44:55", devices.getAdapter().getItem(0));
        assertTrue(box.getTransmissions().isEmpty());

        // Clicking the only item connects. The first transmission must contain s1002, the list
        // activity finishes, and offline mode is cleared.
        devices.performItemClick(null, 0, 0);
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> service.getDeviceState().isConnected() && !box.getTransmissions().isEmpty()));
        assertTrue(box.getTransmissions().get(0).contains("s1002"));
        assertTrue(list.isFinishing());
        assertTrue(!service.isOfflineMode());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndRefusingWithoutABoxGoesOffline() throws Exception {
        // With offline mode off, the service tries to connect at start. A disabled adapter then
        // makes the activity ask, for a result, that Bluetooth be turned on.
        MyApplication.instance.getSharedPref().edit().putBoolean("offline_mode", false).putInt("sp_rf_region", 0).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        CoreService service = service();
        assertTrue(StandInBoxSupport.waitUntil(2000, () -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // No box is attached in this test. Refusing with RESULT_CANCELED turns offline mode on,
        // both in the service and in the stored preference.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(service.isOfflineMode());
        assertTrue(MyApplication.instance.getSharedPref().getBoolean("offline_mode", false));
    }

    @Test
    public void noBondedDeviceOpensTheDeviceList() throws Exception {
        MyApplication.instance.getSharedPref().edit().putBoolean("offline_mode", false).putInt("sp_rf_region", 0).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // An empty bonded set leaves nothing to connect to, so the app starts
        // BluetoothDeviceActivity by itself, with FLAG_ACTIVITY_CLEAR_TOP set.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        service();
        assertTrue(StandInBoxSupport.waitUntil(2000, () -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothDeviceActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void repeatedFailuresOpenTheConnectionFailedDialogWhichOffersAnotherBox() throws Exception {
        StandInBoxSupport.attach("V5.3.0.EU", false);
        MyApplication.instance.getSharedPref().edit().putBoolean("offline_mode", true).commit();
        // The box is out of reach: every connect on its socket fails
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        CoreService service = service();

        // The user goes online, as the online buttons do
        service.resetBackoff();
        service.requestConnect(true, 201, 2);
        // Up to 20 s is allowed because the dialog only shows after repeated failed attempts.
        assertTrue(StandInBoxSupport.waitUntil(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.bt_alert_connfail_title), shadowOf(dialog).getTitle().toString());

        // The reconnect view in the dialog opens the device list with unpair_first set to 1, and
        // the dialog is dismissed.
        dialog.findViewById(R.id.connection_reconnect_asterabox).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(BluetoothDeviceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("unpair_first", 0));
        assertTrue(!dialog.isShowing());
    }
}
