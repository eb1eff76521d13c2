/*
 * Holds a process-wide talkback-plus flag that is read from and written to the app's shared
 * preferences, and forced on by Config.FACTORY_RF_TEST. Constructing an instance only stores the
 * context, which gates the preference read and write. A real change through setTalkbackPlus clears
 * stored lights and the CoreService Bluetooth cache, and enabling also schedules a keepalive.
 */
package com.pelnevik.app.library.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.LightsDbHelper;

public class TalkbackPlusHelper {
    static boolean mTalkbackCached = false;
    static boolean talkbackPlus = false;
    private static Context appContext = null;

    public TalkbackPlusHelper(Context context) {
        appContext = context;
    }

    public static boolean isTalkbackPlus() {
        if (Config.FACTORY_RF_TEST) {
            return true;
        }
        // Without a context the in-memory value is returned, which starts as false; the preference
        // itself defaults to true.
        if (!(mTalkbackCached || appContext == null)) {
            talkbackPlus = MyApplication.instance.getSharedPref().getBoolean("talkbackplus", true);
        }
        return talkbackPlus;
    }

    public static void setTalkbackPlus(boolean enabled) {
        int region = MyApplication.instance.getSharedPref().getInt("sp_rf_region", 255);
        // For sp_rf_region values 13, 14 and 15 the request is forced to true, so disabling has no
        // effect there.
        if (region == 13 || region == 14 || region == 15) {
            enabled = true;
        }
        if (isTalkbackPlus() != enabled) {
            talkbackPlus = enabled;
            // Every switch deletes all stored lights before the new value is persisted.
            LightsDbHelper.deleteAll();
            if (appContext != null) {
                SharedPreferences.Editor edit = MyApplication.instance.getSharedPref().edit();
                edit.putBoolean("talkbackplus", enabled);
                edit.apply();
            }
            CoreService coreService = MyApplication.instance.getCoreService();
            if (coreService != null) {
                coreService.clearBluetoothCache();
            }
            if (enabled && coreService != null) {
                coreService.scheduleKeepalive(0);
            }
        }
    }
}
