package com.pelnevik.app.library;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.box.StandInBox;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test wiring: the stand-in box behind the shadow Bluetooth socket that the app's link opens.
 * Call attach before the main looper first idles, so the bound service finds it.
 */
public final class StandInBoxSupport {
    /**
     * What the radio link does to each reply on its way to the app: the reply as it arrives, or
     * null when it is lost. attach resets it to a perfect link.
     */
    public static volatile UnaryOperator<String> link = UnaryOperator.identity();

    private StandInBoxSupport() {
    }

    public static StandInBox attach(String version, boolean talkback, StandInBox.Light... lights) throws Exception {
        // Starts from a perfect link, so a lossy link set by an earlier test does not carry over.
        // The field is volatile so that a change made by the test is seen by whichever thread
        // writes the replies.
        link = UnaryOperator.identity();
        // Robolectric sets up a provider at its first use on the application it holds then; a loader
        // of the previous test that queries after that test's end leaves one on that test's
        // database, which this test would read. This test's application gets its own.
        for (ProviderInfo info : MyApplication.instance.getPackageManager().getPackageInfo(
                MyApplication.instance.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // A provider whose context is not the current application belongs to an earlier test,
            // so it is replaced here.
            if (ShadowContentResolver.getProvider(Uri.parse("content://" + info.authority)).getContext() != MyApplication.instance) {
                Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class), info.authority);
            }
        }
        // commit, not apply, so the values are stored before the service reads them. offline_mode
        // false lets the link open.
        MyApplication.instance.getSharedPref().edit().putBoolean("offline_mode", false)
                .putInt("sp_rf_region", 0).putBoolean("talkbackplus", talkback).commit();
        // Otherwise the info timer closes the link, as it does when no activity is resumed
        MyApplication.resumed = true;
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Box");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Each reply goes through link, and a null drops the whole write. ISO_8859_1 maps each
        // byte to one char and back, so bytes survive unchanged. Single-byte writes go straight
        // through without link.
        OutputStream toApp = new FilterOutputStream(shadowOf(socket).getInputStreamFeeder()) {
            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                String reply = link.apply(new String(bytes, offset, length, StandardCharsets.ISO_8859_1));
                if (reply != null) out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
            }
        };
        // The box reads what the app writes to the socket and answers through toApp.
        StandInBox box = new StandInBox(shadowOf(socket).getOutputStreamSink(), toApp);
        box.setVersion(version);
        for (StandInBox.Light light : lights) box.addLight(light);
        // Started only after the version and lights are set.
        box.start();
        return box;
    }

    /**
     * Waits until the service is bound and connected, the box has answered the init command and
     * got the startup command that the first load of the targets sends; returns the service.
     */
    public static CoreService connected(StandInBox box) throws InterruptedException {
        // Connected alone is not enough; the master must be active and the startup command sent
        // before tests send their own commands.
        if (!waitUntil(10000, () -> MyApplication.instance.getCoreService() != null
                && MyApplication.instance.getCoreService().getDeviceState().isConnected()
                && MyApplication.instance.getCoreService().isMasterActive()
                && box.getTransmissions().contains("&s2000"))) {
            throw new AssertionError("no link to the box: " + box.getTransmissions());
        }
        return MyApplication.instance.getCoreService();
    }

    /**
     * The first transmission after the given count that contains the text, or null.
     */
    public static String sentAfter(StandInBox box, int from, String text) {
        java.util.List<String> sent = box.getTransmissions();
        // from is a count of transmissions, as from mark, and that index is included.
        for (int i = from; i < sent.size(); i++) {
            if (sent.get(i).contains(text)) return sent.get(i);
        }
        return null;
    }

    // Runs the main looper until the condition holds or the time is up; returns the condition
    public static boolean waitUntil(long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Runs 50 ms of main looper time, then sleeps 20 ms of real time so other threads such
            // as the box can work. The time limit is wall clock.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One last check after the time is up.
        return condition.getAsBoolean();
    }
}
