/*
 * Keeps the lights' runtime, the seamless-runtime flag, the standby-to-all flag and two standby
 * schedules in static fields shared by all callers. The values are loaded once from shared
 * preferences and written back through an AsyncTask. Setters update the fields and call save;
 * runtime, standby-state and schedule changes also build CommandMessages that go to the
 * CoreService after sendStartup. parseSchedule does the reverse for a received 20-hex-character
 * schedule payload, updating the matching schedule and notifying the schedule listener.
 */
package com.pelnevik.app.library.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.target.LightCommand;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PowerSettings {
    /**
     * Stays 5.0 until load replaces it; this matches runtimeForScheme(2).
     */
    public static float mRuntime = 5.0f;
    static boolean mSeamlessRuntime = false;
    static boolean mStandbyToAllLights = true;
    /**
     * These match the mode values of the schedules: mStandbyOn uses 2 and mStandbyOff uses 1. The
     * same number is written as the last byte of a schedule payload.
     */
    public static final int SCHEDULE_OFF = 1;
    public static final int SCHEDULE_ON = 2;
    static StandbySchedule mStandbyOn = new StandbySchedule(2);
    static StandbySchedule mStandbyOff = new StandbySchedule(1);
    static SharedPreferences mPrefs = null;
    private static SeamlessChangeListener mStateListener = null;
    /**
     * Each listener slot holds one listener, so setting a new one replaces the old one.
     */
    private static SettingsChangeListener mScheduleListener = null;

    /**
     * save copies the scalar settings into the task, but the two schedules are shared references,
     * so changes made before the background write runs are included.
     */
    private static class SaveTask extends AsyncTask {
        StandbySchedule standbyOn;
        StandbySchedule standbyOff;
        boolean standbyToAllLights;
        SharedPreferences prefs = null;
        float runtime = 0.0f;
        boolean seamlessRuntime = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return doSave((Integer[]) params);
        }

        @Override
        protected void onPreExecute() {
            // The preferences object is captured before the background step, which reads only the
            // task's own fields.
            this.prefs = PowerSettings.mPrefs;
        }

        /**
         * Schedules are stored as an enabled flag of 0 or 1 under the *_mode keys, plus hour and
         * minute.
         */
        protected Void doSave(Integer... params) {
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putFloat("runtime", this.runtime);
            edit.putBoolean("seamless_runtime", this.seamlessRuntime);
            edit.putInt("standby_on_mode", this.standbyOn.getEnabledFlag());
            edit.putInt("standby_on_hour", this.standbyOn.hour);
            edit.putInt("standby_on_minute", this.standbyOn.minute);
            edit.putInt("standby_off_mode", this.standbyOff.getEnabledFlag());
            edit.putInt("standby_off_hour", this.standbyOff.hour);
            edit.putInt("standby_off_minute", this.standbyOff.minute);
            edit.putBoolean("standby_to_all_lights", this.standbyToAllLights);
            edit.apply();
            return null;
        }
    }

    public static class StandbySchedule {
        public static final int MODE_OFF = 1;
        public static final int MODE_ON = 2;
        public boolean loaded = false;
        public boolean enabled = false;
        public int hour;
        public int minute;
        public int mode = 1;

        public StandbySchedule(int mode) {
            this.mode = mode;
        }

        public int getEnabledFlag() {
            return this.enabled ? 1 : 0;
        }

        /**
         * Any positive flag enables the schedule; zero or a negative value disables it, matching
         * the 1/0 from getEnabledFlag.
         */
        public void setEnabledFlag(int flag) {
            if (flag > 0) {
                this.enabled = true;
            } else {
                this.enabled = false;
            }
        }
    }

    public interface SeamlessChangeListener {
        void onStateChanged(boolean enabled);
    }

    public interface SettingsChangeListener {
        void onChanged();
    }

    public static void setStateListener(SeamlessChangeListener seamlessChangeListener) {
        mStateListener = seamlessChangeListener;
    }

    public static void setScheduleListener(SettingsChangeListener settingsChangeListener) {
        mScheduleListener = settingsChangeListener;
    }

    /**
     * Does nothing until load has set mPrefs, so changes made before that stay in memory only.
     */
    public static void save() {
        if (mPrefs != null) {
            SaveTask saveTask = new SaveTask();
            saveTask.runtime = mRuntime;
            saveTask.seamlessRuntime = mSeamlessRuntime;
            saveTask.standbyOn = mStandbyOn;
            saveTask.standbyOff = mStandbyOff;
            saveTask.standbyToAllLights = mStandbyToAllLights;
            saveTask.execute(new Integer[]{Integer.valueOf(0)});
        }
    }

    public static void load() {
        if (mPrefs == null) {
            // Loads only once per process; later calls return the cached fields.
            mPrefs = MyApplication.instance.getApplicationContext().getSharedPreferences("astera_shared_pref", Context.MODE_MULTI_PROCESS);
            if (mPrefs != null) {
                // When no runtime is stored, the stored power_scheme (default 2) is mapped through
                // runtimeForScheme, so with neither key present the runtime is 5.0.
                mRuntime = mPrefs.getFloat("runtime", runtimeForScheme(mPrefs.getInt("power_scheme", 2)));
                mStandbyOn.setEnabledFlag(mPrefs.getInt("standby_on_mode", 0));
                // standby_to_all_lights defaults to true when nothing has been saved.
                mStandbyToAllLights = mPrefs.getBoolean("standby_to_all_lights", true);
                // With nothing stored, both schedules load as disabled at 20:00.
                mStandbyOn.hour = mPrefs.getInt("standby_on_hour", 20);
                mStandbyOn.minute = mPrefs.getInt("standby_on_minute", 0);
                mStandbyOff.setEnabledFlag(mPrefs.getInt("standby_off_mode", 0));
                mStandbyOff.hour = mPrefs.getInt("standby_off_hour", 20);
                mStandbyOff.minute = mPrefs.getInt("standby_off_minute", 0);
                mSeamlessRuntime = mPrefs.getBoolean("seamless_runtime", false);
            }
        }
    }

    public static int getPowerScheme() {
        load();
        return schemeForRuntime(mRuntime);
    }

    public static float getRuntime() {
        load();
        return mRuntime;
    }

    public static StandbySchedule createSchedule(int mode) {
        return new StandbySchedule(mode);
    }

    public static void updateSchedule(StandbySchedule standbySchedule) {
        sendSchedule(standbySchedule);
    }

    public static void sendStandbyOn(boolean isBroadcastAll) {
        sendStandbyState(true, isBroadcastAll);
    }

    public static void sendStandbyOff(boolean isBroadcastAll) {
        sendStandbyState(false, isBroadcastAll);
    }

    /**
     * Without isBroadcastAll no target is added here. Both the fixed-point runtime and the scheme
     * derived from it are sent, and nothing is sent when there is no CoreService.
     */
    private static void sendRuntime(boolean isBroadcastAll) {
        CommandMessage commandMessage = new CommandMessage();
        if (isBroadcastAll) {
            commandMessage.addTarget(new LightCommand(LightCommand.CommandType.ALL_LIGHTS, 0));
        }
        // The runtime is scaled before the cast, so the fraction is kept, e.g. 5.5 gives 5.5 *
        // 32768 = 180224.
        commandMessage.putParam("s2061", "" + (int) (mRuntime * 32768));
        commandMessage.putParam("s55", schemeForRuntime(mRuntime));
        if (MyApplication.instance.getCoreService() != null) {
            MyApplication.instance.getCoreService().sendStartup();
            MyApplication.instance.getCoreService().enqueue(commandMessage, true);
        }
    }

    private static void sendStandbyState(boolean standbyOn, boolean isBroadcastAll) {
        CommandMessage commandMessage = new CommandMessage();
        if (isBroadcastAll) {
            commandMessage.addTarget(new LightCommand(LightCommand.CommandType.ALL_LIGHTS, 0));
        }
        // The standby state is sent as "1" for on and "0" for off.
        commandMessage.putParam("s38", toFlag(standbyOn));
        MyApplication.instance.getCoreService().sendStartup();
        MyApplication.instance.getCoreService().enqueue(commandMessage, true);
    }

    private static void sendSchedule(StandbySchedule standbySchedule) {
        // Any mode other than 2 is sent as 1, that is, as the off schedule.
        int mode = standbySchedule.mode == 2 ? 2 : 1;
        // Both calendars use the default time zone, so the hour and minute are local. For example,
        // at 21:00 a 20:00 schedule resolves to 20:00 tomorrow.
        long time = new GregorianCalendar(TimeZone.getDefault()).getTime().getTime();
        Calendar gregorianCalendar = new GregorianCalendar(TimeZone.getDefault());
        gregorianCalendar.set(Calendar.HOUR_OF_DAY, standbySchedule.hour);
        gregorianCalendar.set(Calendar.MINUTE, standbySchedule.minute);
        gregorianCalendar.set(Calendar.SECOND, 0);
        long scheduled = gregorianCalendar.getTime().getTime();
        // A time already passed today means the same time tomorrow
        if (scheduled < time) {
            scheduled += 86400000;
        }
        PortableUtc portableUtc = new PortableUtc(Long.valueOf(scheduled / 1000));
        // A disabled schedule is sent as 0 seconds, which updateScheduleFromUtc reads back as
        // disabled.
        if (!standbySchedule.enabled) {
            portableUtc.setUnixSeconds(0L);
        }
        // 16 hex characters of seconds plus "00" and the mode byte give 20 characters, the length
        // parseSchedule requires; mode 2 appends "0002".
        String payload = portableUtc.toHexString() + PortableUtc.toHex(new byte[]{(byte) 0, (byte) mode}, 2);
        CommandMessage commandMessage = new CommandMessage();
        commandMessage.setFadeEnabled();
        commandMessage.putParam("sh5010", payload);
        MyApplication.instance.getCoreService().sendStartup();
        MyApplication.instance.getCoreService().enqueue(commandMessage, true);
        // The values are copied into the shared schedule rather than storing the passed object, so
        // a schedule from createSchedule stays separate.
        if (standbySchedule.mode == 2) {
            mStandbyOn.hour = standbySchedule.hour;
            mStandbyOn.minute = standbySchedule.minute;
            mStandbyOn.enabled = standbySchedule.enabled;
        } else {
            mStandbyOff.hour = standbySchedule.hour;
            mStandbyOff.minute = standbySchedule.minute;
            mStandbyOff.enabled = standbySchedule.enabled;
        }
        if (mScheduleListener != null) {
            mScheduleListener.onChanged();
        }
        save();
    }

    public static boolean isSeamlessRuntime() {
        load();
        // When talkback-plus is on, seamless runtime is reported as on whatever the stored flag
        // says.
        if (TalkbackPlusHelper.isTalkbackPlus()) {
            return true;
        }
        return mSeamlessRuntime;
    }

    public static void setSeamlessRuntime(boolean enabled) {
        if (mSeamlessRuntime != enabled) {
            mSeamlessRuntime = enabled;
            save();
        }
    }

    public static void setStandbyToAllLights(boolean toAllLights) {
        mStandbyToAllLights = toAllLights;
        save();
    }

    public static boolean isStandbyToAllLights() {
        load();
        return mStandbyToAllLights;
    }

    public static void setRuntime(float runtime, boolean isBroadcastAll) {
        applyRuntime(runtime, true, isBroadcastAll);
    }

    public static void setRuntimeOnly(float runtime) {
        applyRuntime(runtime, false, false);
    }

    /**
     * The exact float comparison only avoids a redundant save; when send is true the runtime is
     * sent even if unchanged.
     */
    public static void applyRuntime(float runtime, boolean send, boolean isBroadcastAll) {
        if (mRuntime != runtime) {
            mRuntime = runtime;
            save();
        }
        if (send) {
            sendRuntime(isBroadcastAll);
        }
    }

    public static StandbySchedule getStandbyOn() {
        return mStandbyOn;
    }

    public static StandbySchedule getStandbyOff() {
        return mStandbyOff;
    }

    /**
     * A zero time disables the schedule but keeps its old hour and minute. Otherwise only the
     * local hour and minute are kept and the date is dropped. Both paths mark the schedule loaded,
     * save it and notify the listener.
     */
    private static void updateScheduleFromUtc(PortableUtc portableUtc, StandbySchedule standbySchedule) {
        if (portableUtc.getUnixSeconds().longValue() == 0) {
            standbySchedule.enabled = false;
        } else {
            standbySchedule.enabled = true;
            Calendar gregorianCalendar = new GregorianCalendar(TimeZone.getDefault());
            gregorianCalendar.setTimeInMillis(portableUtc.getUnixSeconds().longValue() * 1000);
            standbySchedule.hour = gregorianCalendar.get(Calendar.HOUR_OF_DAY);
            standbySchedule.minute = gregorianCalendar.get(Calendar.MINUTE);
        }
        standbySchedule.loaded = true;
        save();
        if (mScheduleListener != null) {
            mScheduleListener.onChanged();
        }
    }

    public static void parseSchedule(String payload) {
        // Payloads of any other length are ignored: the first 16 characters are the seconds and
        // the last 4 the mode.
        if (payload.length() != 20) {
            return;
        }
        PortableUtc portableUtc = new PortableUtc();
        portableUtc.setFromHexString(payload.substring(0, 16));
        byte[] fromHex = PortableUtc.fromHex(payload.substring(16, 20));
        if (fromHex.length == 2) {
            // For example, "0001" gives mode 1 and updates the off schedule. Mode values other
            // than 1 and 2 change nothing.
            int mode = (fromHex[0] << 8) | fromHex[1];
            if (mode == 1) {
                updateScheduleFromUtc(portableUtc, mStandbyOff);
            } else if (mode == 2) {
                updateScheduleFromUtc(portableUtc, mStandbyOn);
            }
        }
    }

    public static float runtimeForScheme(int scheme) {
        // Scheme 1 maps to 8.0, scheme 2 to 5.0, and every other value to 12.0.
        switch (scheme) {
            case 1:
                return 8.0f;
            case 2:
                return 5.0f;
            default:
                return 12.0f;
        }
    }

    public static int schemeForRuntime(float runtime) {
        // This is the inverse by thresholds: up to 5.0 gives 2, up to 8.0 gives 1, and above that
        // gives 0. For example, 6.5 gives 1 and 12.0 gives 0, which maps back to 12.0.
        return runtime <= 5.0f ? 2 : runtime <= 8.0f ? 1 : 0;
    }

    public static String toFlag(boolean on) {
        return on ? "1" : "0";
    }
}
