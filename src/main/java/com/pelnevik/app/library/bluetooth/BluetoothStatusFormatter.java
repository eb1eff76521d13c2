package com.pelnevik.app.library.bluetooth;

import android.content.Context;

import com.pelnevik.app.library.R;

/**
 * Turns the link's status text (CoreService.getStatusText(): the box's name while connected,
 * otherwise the offline text) into the text the lights screens show.
 */
public class BluetoothStatusFormatter {

    /**
     * For the box page: the status as it is, or the offline text when there is none.
     */
    public static CharSequence formatStatus(String status, Context context) {
        // A null, empty or whitespace-only status all mean offline.
        if (status == null || status.trim().isEmpty()) {
            return context.getString(R.string.connection_offline);
        }
        return status.trim();
    }

    /**
     * For the one-line header row of the lights list: the same text on a single line.
     */
    public static CharSequence format(String status, Context context) {
        // Runs of whitespace become one space; for example "Box A\n  12" gives "Box A 12".
        return formatStatus(status, context).toString().replaceAll("\\s+", " ");
    }
}
