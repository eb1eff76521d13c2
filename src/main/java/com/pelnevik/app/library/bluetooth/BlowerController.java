package com.pelnevik.app.library.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnevik.app.library.MyApplication;

/**
 * The blower speed setting, kept in the shared preferences with the other light settings. Speed 3
 * is the default, as in the default settings file.
 */
public class BlowerController {
    private static final String KEY = "blower_speed";

    private static SharedPreferences prefs() {
        // This is the same file name as the other light settings; any other name would give a
        // separate, empty store.
        return MyApplication.instance.getApplicationContext().getSharedPreferences("astera_shared_pref", Context.MODE_MULTI_PROCESS);
    }

    public static int getSpeed() {
        return prefs().getInt(KEY, 3);
    }

    public static void setSpeed(int speed) {
        // apply writes to disk later, but getSpeed in this process sees the new value at once.
        prefs().edit().putInt(KEY, speed).apply();
    }
}
