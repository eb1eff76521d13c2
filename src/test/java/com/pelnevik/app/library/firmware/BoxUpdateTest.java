package com.pelnevik.app.library.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.bluetooth.ConnectionStatus;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.TargetsObserver;
import com.pelnevik.box.StandInBox;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxUpdateTest {
    static final String BUNDLED = "ART6_LPC4330_1.2.0.EU_box.bin";

    @Test
    public void anOlderBoxGetsTheBundledFirmwareAndReboots() throws Exception {
        MyApplication app = MyApplication.instance;
        List<int[]> progress = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        app.setListener(new MyApplication.AppListener() {
            public void onFwUpdate(int percent, String message, boolean enableStart, int type) {
                progress.add(new int[] {percent, type});
                messages.add(message);
            }
            public void onEvent(int code) {}
            public void onTargetChanged(TargetsObserver target) {}
            public void onStatusChanged(ConnectionStatus d) {}
            public void onConnected(ConnectionStatus d) {}
            public void onTransmitStatusChanged(ConnectionStatus d) {}
        });
        StandInBox box = StandInBoxSupport.attach("V1.1.0.EU", false);
        box.setRebootVersion("V1.2.0.EU");
        CoreService service = StandInBoxSupport.connected(box);

        assertTrue(StandInBoxSupport.waitUntil(30000, () -> !progress.isEmpty() && progress.get(progress.size() - 1)[0] == 110));
        int[] last = progress.get(progress.size() - 1);
        assertEquals(1, last[1]);
        assertEquals(app.getString(R.string.box_update_success), messages.get(messages.size() - 1));
        assertTrue(messages.get(0), messages.get(0).contains("1.1.0 EU") && messages.get(0).contains("1.2.0 EU"));
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i)[0] >= progress.get(i - 1)[0]);
        assertEquals(app.getString(R.string.box_update_rebooting), messages.get(messages.size() - 2));

        assertEquals("UPDATE.FR2", box.getReceivedFileName());
        assertArrayEquals(asset(BUNDLED), box.getReceivedFile());
        // Below 5.2.8 the chunks go as sh4007, each answered with the CRC the box computed
        long chunks = box.getTransmissions().stream().filter(t -> t.startsWith("&sh4007=")).count();
        assertEquals((asset(BUNDLED).length + 511) / 512, chunks);
        assertTrue(box.getTransmissions().contains("&s1100=REBOOT"));
        assertEquals("1.2.0 EU", service.getMasterText());
        assertEquals(1, box.getTransmissions().stream().filter(t -> t.startsWith("&sh4005=")).count());
    }

    static byte[] asset(String name) throws Exception {
        try (InputStream in = MyApplication.instance.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }
}
