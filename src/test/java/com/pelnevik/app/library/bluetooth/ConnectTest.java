package com.pelnevik.app.library.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.box.StandInBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void goesOnlineReadsTheBoxAndGoesOffline() throws Exception {
        MyApplication app = MyApplication.instance;
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        // The user had gone offline: the start does not connect
        app.getSharedPref().edit().putBoolean("offline_mode", true).commit();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> app.getCoreService() != null));
        CoreService service = app.getCoreService();
        // Half a second gives the service time to act on the stored offline flag. A state that is
        // still disconnected then shows it did not connect on its own.
        StandInBoxSupport.waitUntil(500, () -> false);
        assertEquals(ConnectionStatus.CONN_DISCONNECTED, service.getDeviceState().connectionState);
        List<String> shown = new ArrayList<>();
        // The listener is added before connecting, so the updates made during the connect are
        // captured.
        service.addListener((status, battery, text) -> shown.add(status.describe() + " | " + battery + " | " + text));

        // The online button
        service.resetBackoff();
        service.requestConnect(true, ConnectionStatus.LINK_BLUETOOTH, ConnectionStatus.MODE_MANUAL);
        // Waits until the box's version and its info have both been read. By then the stored
        // preference must show that going online cleared offline mode.
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> service.isMasterActive() && service.getInfoManager().isKnown()));
        assertFalse(app.getSharedPref().getBoolean("offline_mode", true));
        assertTrue(box.getTransmissions().get(0).contains("&s1002"));
        // The version "V5.3.0.EU" given to attach is expected back as "5.3.0 EU".
        assertEquals("5.3.0 EU", service.getMasterText());
        assertEquals(100, service.getInfoManager().getLevel());
        assertTrue(shown.toString(), shown.contains("Idle (BT, MANUAL) | 100% | Box"));

        // The offline button
        service.disconnect(ConnectionStatus.MODE_MANUAL);
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> !service.getDeviceState().isConnected()));
        assertTrue(app.getSharedPref().getBoolean("offline_mode", false));
        assertFalse(service.getConnection().isReady());
        assertFalse(service.isMasterActive());
        assertEquals(app.getString(R.string.connection_offline), service.getStatusText());
        // Takes the transmission count now; after a quiet 2.5 s it must be unchanged, so nothing
        // keeps talking to the box while offline.
        int sent = box.getTransmissions().size();
        StandInBoxSupport.waitUntil(2500, () -> false);
        assertEquals(sent, box.getTransmissions().size());
        assertEquals(ConnectionStatus.CONN_DISCONNECTED, service.getDeviceState().connectionState);
    }
}
