/*
 * Holds the battery state parsed from text reports of a connected device and turns it into display
 * text. update() parses each report and calls the listener only when the known flag, level or
 * charging flag actually changed; toString() then picks a localized string or the percentage.
 */
package com.pelnevik.app.library.firmware;

import android.content.Context;

import com.pelnevik.app.library.R;

/**
 * Battery status reported by a connected device
 */
public class BatteryStatus {
    /**
     * Callback for battery level change
     */
    public interface BatteryListener {
        void onBatteryChanged();
    }

    private boolean charging = false;
    private int level = 0;
    private boolean known = false;

    public void setListener(BatteryListener listener) {
        this.listener = listener;
    }

    private BatteryListener listener;

    Context context;

    public BatteryStatus(Context context) {
        this.context = context;
    }

    public int getLevel() {
        return level;
    }

    public boolean isCharging() {
        return charging;
    }

    /**
     * A report containing "Charging" marks the state known and charging but keeps the previous
     * level. Any other report has each "%" removed and must parse as an integer, e.g. "87%" gives
     * level 87, known, not charging. A report that does not parse resets the level to 0 and marks
     * it unknown, leaving charging as it was.
     */
    public void update(String value) {
        boolean oldCharging = charging;
        int oldLevel = level;
        boolean oldKnown = known;

        // Parse the new battery information
        if (value.contains("Charging")) {
            charging = true;
            known = true;
        } else {
            value = value.replace("%", "");
            try {
                level = Integer.parseInt(value);
                known = true;
                charging = false;
            } catch (Exception e) {
                level = 0;
                known = false;
            }
        }
        // If something changed, notify the listener
        if ((known != oldKnown || level != oldLevel || charging != oldCharging) && listener != null) {
            listener.onBatteryChanged();
        }
    }

    @Override
    public String toString() {
        String val = "";
        if (known) {
            if (charging) {
                val = context.getResources().getString(R.string.ab_conn_charging);
            } else {
                val = level + "%";
            }
        } else {
            val = context.getResources().getString(R.string.ab_conn_battery_unknown);
        }
        return val;
    }

    /**
     * Clears only the known flag and does not call the listener, so toString shows the unknown
     * text until the next update.
     */
    public void invalidate() {
        known = false;
    }
    public boolean isKnown() {
        return known;
    }
}
