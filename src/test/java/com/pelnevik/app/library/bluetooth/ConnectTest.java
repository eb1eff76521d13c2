package com.pelnevik.app.library.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.box.StandInBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void connectsAndReadsVersionAndBattery() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.2.8.EU", false);
        assertTrue(StandInBoxSupport.waitUntil(10000, () -> MyApplication.instance.getCoreService() != null
                && MyApplication.instance.getCoreService().getDeviceState().isConnected()
                && box.getTransmissions().size() > 2));
        CoreService service = MyApplication.instance.getCoreService();
        assertTrue(box.getTransmissions().get(0).contains("s1002"));
        System.out.println(service.getStatusText());
    }
}
