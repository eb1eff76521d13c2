package com.pelnevik.app.library;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.pelnevik.box.StandInBox;

import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test wiring: the stand-in box behind the shadow Bluetooth socket that the app's link opens.
 * Call attach before the main looper first idles, so the bound service finds it.
 */
public final class StandInBoxSupport {
    private StandInBoxSupport() {
    }

    public static StandInBox attach(String version, boolean talkback, StandInBox.Light... lights) throws Exception {
        MyApplication.instance.getSharedPref().edit().putBoolean("offline_mode", false)
                .putInt("sp_rf_region", 0).putBoolean("talkbackplus", talkback).commit();
        // Otherwise the info timer closes the link, as it does when no activity is resumed
        MyApplication.resumed = true;
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Box");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        StandInBox box = new StandInBox(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        box.setVersion(version);
        for (StandInBox.Light light : lights) box.addLight(light);
        box.start();
        return box;
    }

    // Runs the main looper until the condition holds or the time is up; returns the condition
    public static boolean waitUntil(long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
