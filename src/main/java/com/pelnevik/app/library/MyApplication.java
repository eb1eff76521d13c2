/*
 * Application singleton that, on start, begins a Mint crash-reporting session in non-debug builds
 * and reads the offline-mode preference. It also opens three databases, binds CoreService and
 * loads tap-sync settings. Once bound, the service gets coreListener as its callback, is refreshed
 * and connected. coreListener hands each service callback to the single AppListener set through
 * setListener, and drops it when none is set. The static flags and instance are shared with the
 * activities.
 */
package com.pelnevik.app.library;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelnevik.app.library.bluetooth.ConnectionStatus;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.TalkbackPlusHelper;
import com.pelnevik.app.library.bluetooth.TargetsObserver;
import com.pelnevik.app.library.color.EffectsHelper;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.LightsDbHelper;
import com.pelnevik.app.library.database.ProgramsDatabase;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.programs.TapSyncHelper;
import com.splunk.mint.Mint;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";

    /**
     * Only offlineMode is set explicitly; it is read once in onCreate. resumed is toggled by
     * BaseActivity's onResume and onPause.
     */
    public static boolean started, resumed, offlineMode = false;
    public static boolean debugFlag = false;

    /**
     * Set in onCreate, before any activity runs, for code that has no activity context at hand.
     */
    public static MyApplication instance;

    private ServiceConnection serviceConnection;
    private CoreService coreService;

    /**
     * One slot only; each setListener call replaces the previous listener.
     */
    private AppListener listener;

    private EffectsHelper themeResources = null;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // start splunk
        if(!Config.DEBUG)
        {
            // Release builds start a session only when no flavour flag is set, or when HMS is set.
            // Example: HMS false with FLEXFURN true matches neither branch, so no session starts.
            if(!Config.HMS_VERSION && !Config.FLEXFURN_VERSION)
                Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
            else if(Config.HMS_VERSION)
                Mint.initAndStartSession(this, "YOUR_HMS_MINT_API_KEY");
        }
        // start talkback

        new TalkbackPlusHelper(getApplicationContext());

        // read shared preferences
        String key = getResources().getString(R.string.pref_key_offline_mode);
        // The value is stored as a string, so offline mode is on only when it equals "true"; a
        // missing key reads as "false".
        offlineMode = getSharedPref().getString(key, String.valueOf(false)).equals(String.valueOf(true));

        // force database open
        new TargetDbHelper(getApplicationContext()).open();
        new LightsDbHelper(getApplicationContext()).open();
        new ProgramsDatabase(getApplicationContext()).open();

        // start app service
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder returned by CoreService is its ServiceBinder, which hands back the
                // service instance.
                coreService = ((CoreService.ServiceBinder) service).getService();

                coreService.setCallback(coreListener);

                coreService.publishState(coreService.getDeviceState());
                coreService.refreshBox();
                coreService.connect();

                // If no activity has registered yet, this connection notice is dropped.
                if(listener != null) listener.onConnected(coreService.getDeviceState());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Called if the service crashes.
            }
        };

        // When binding fails, only an error is logged and coreService stays null.
        if (!bindService(new Intent(this, CoreService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Unable to bind CoreService!");
        }

        // The interval is stored as a long in the app's own preferences file and narrowed to int,
        // defaulting to 950 ms. The manual override on the next line is read from the default
        // preferences instead.
        TapSyncHelper.tapIntervalMs = (int) getSharedPref().getLong("sp_tap_sync_interval", 950L);
        TapSyncHelper.setManualOverride(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_no_auto_bpm), false));
	}

    public static interface AppListener {
        void onEvent(int code);
        void onFwUpdate(int percent, String message, boolean enableStart, int type);
        void onTargetChanged(TargetsObserver target);
        
        public void onStatusChanged(ConnectionStatus d);
        public void onConnected(ConnectionStatus d);
        public void onTransmitStatusChanged(ConnectionStatus d);
    }

    public void setListener(AppListener l) {
        listener = l;
    }

    public CoreService getCoreService() {
        return coreService;
    }

    public EffectsHelper getThemeResources() {
        // Built on first request and reused afterwards.
        if (themeResources == null) {
            themeResources = new EffectsHelper(getResources());
        }

        return themeResources;
    }

    public SharedPreferences getSharedPref() {
        // A fixed private preferences file, separate from the default preferences that
        // PreferenceManager returns.
        return getApplicationContext().getSharedPreferences("astera_shared_pref", Context.MODE_PRIVATE);
    }

    public ConnectionStatus getStatus() {
        // Before the service binds, this returns a new ConnectionStatus(201, 100, 1) instead of
        // null.
        return (coreService != null ? coreService.getDeviceState() : new ConnectionStatus(201, 100, 1));
    }

    /**
     * Names do not line up one to one: onState goes to onStatusChanged, onStateChanged to
     * onTransmitStatusChanged, onCode to onEvent, onEvent to onFwUpdate and onBoxChanged to
     * onTargetChanged. onText is ignored.
     */
    private final CoreService.ServiceCallback coreListener = new CoreService.ServiceCallback() {
        @Override
        public void onState(ConnectionStatus d) {
            if(listener != null) listener.onStatusChanged(d);
        }

        @Override
        public void onText(String msg) {
        }

        @Override
        public void onStateChanged(ConnectionStatus d) {
            if(listener != null) listener.onTransmitStatusChanged(d);
        }

        @Override
        public void onCode(int code) {
            if(listener != null) listener.onEvent(code);
        }

        @Override
        public void onEvent(int percent, String message, boolean enableStart, int type) {
            if(listener != null) listener.onFwUpdate(percent, message, enableStart, type);
        }

        @Override
        public void onBoxChanged(TargetsObserver target) {
            if(listener != null) listener.onTargetChanged(target);
        }
    };
}
