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
    static final String BUNDLED = "ART6_LPC4330_5.3.0.EU_box.bin";

    @Test
    public void aBoxFrom528OnGetsTheBundledFirmwareInCheckedPackets() throws Exception {
        updates("5.2.8", "sh4009");
    }

    @Test
    public void anOlderBoxGetsTheBundledFirmwareInPlainChunks() throws Exception {
        updates("1.1.0", "sh4007");
    }

    /** A box at the version connects, gets the bundled firmware through the command, and reboots */
    private void updates(String version, String command) throws Exception {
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
        StandInBox box = StandInBoxSupport.attach("V" + version + ".EU", false);
        box.setRebootVersion("V5.3.0.EU");
        CoreService service = StandInBoxSupport.connected(box);

        assertTrue(StandInBoxSupport.waitUntil(30000, () -> !progress.isEmpty() && progress.get(progress.size() - 1)[0] == 110));
        int[] last = progress.get(progress.size() - 1);
        assertEquals(1, last[1]);
        assertEquals(app.getString(R.string.box_update_success), messages.get(messages.size() - 1));
        assertTrue(messages.get(0), messages.get(0).contains(version + " EU") && messages.get(0).contains("5.3.0 EU"));
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i)[0] >= progress.get(i - 1)[0]);
        assertEquals(app.getString(R.string.box_update_rebooting), messages.get(messages.size() - 2));

        assertEquals("UPDATE.FR2", box.getReceivedFileName());
        assertArrayEquals(asset(BUNDLED), box.getReceivedFile());
        // From 5.2.8 on the chunks go as sh4009, below it as sh4007, each checked by its CRC
        long chunks = box.getTransmissions().stream().filter(t -> t.startsWith("&" + command + "=")).count();
        assertEquals((asset(BUNDLED).length + 511) / 512, chunks);
        assertTrue(box.getTransmissions().contains("&s1100=REBOOT"));
        assertEquals("5.3.0 EU", service.getMasterText());
        assertEquals(1, box.getTransmissions().stream().filter(t -> t.startsWith("&sh4005=")).count());
    }

    static byte[] asset(String name) throws Exception {
        try (InputStream in = MyApplication.instance.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }
}
