/*
 * Decodes hex-encoded acknowledgement frames from lights into listener callbacks and queued
 * database row updates, and runs a polling loop on an Android Handler. onAckReceived first reads
 * an 8-byte little-endian ack value. The values 0 and 1 only reschedule polling. Any other value,
 * in a full-length frame, also carries 48 payload bytes, a uuid, a tested flag and an rf value.
 * The first payload byte selects a decoder. Most decoders fill ContentValues, which are queued in
 * the static pendingOperations list until flushPending applies them as one batch. Static fields
 * are shared by every instance, and the constructor must run before any INFO frame, because it
 * creates connection.
 */
package com.pelnevik.app.library.bluetooth;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.connection.LightNode;
import com.pelnevik.app.library.connection.ModelUpdateLister;
import com.pelnevik.app.library.connection.SlotAssignment;
import com.pelnevik.app.library.database.LightsContentProvider;
import com.pelnevik.app.library.database.LightsDbHelper;
import com.pelnevik.app.library.firmware.FirmwareVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AckReceiver {

    private final static String TAG = "AckReceiver";
    /**
     * Gates every Log call in this class.
     */
    public static final boolean DEBUG_ENABLED = Config.DEBUG;

    /**
     * Codes compared with the first payload byte in onAckReceived's switch. Frames with a code
     * that has no case still restart the poll timer and reach onAckType, but queue no row update.
     */
    public static final int TYPE_INFO = 0x01;
    public static final int TYPE_NAME = 0x02;
    public static final int TYPE_BATTERY = 0x03;
    public static final int TYPE_BATTERY_NAME = 0x04;
    public static final int TYPE_SETS = 0x0D;
    public static final int TYPE_MORE_INFO = 0x0E;
    public static final int TYPE_ACK_VALUE = 0x0F;
    public static final int TYPE_SPARE_200 = 0xC8;

    /**
     * None of these codes has a case in the onAckReceived switch, so frames carrying them only
     * produce onAck and onAckType callbacks.
     */
    public static final int TYPE_5 = 0x05;
    public static final int TYPE_6 = 0x06;
    public static final int TYPE_7 = 0x07;
    public static final int TYPE_8 = 0x08;
    public static final int TYPE_9 = 0x09;
    public static final int TYPE_10 = 0x0A;
    public static final int TYPE_11 = 0x0B;
    public static final int TYPE_12 = 0x0C;
    public static final int TYPE_UUID_ONLY = 0x10;

    /**
     * FAST_POLL_DELAY_MS applies after a zero ack while fast mode is counting down, and in
     * startFastMode. SLOW_POLL_DELAY_MS applies after a zero ack otherwise, and in startReceiving.
     */
    public static final int FAST_POLL_DELAY_MS = 200;
    public static final int SLOW_POLL_DELAY_MS = 1200;

    /**
     * POLL_DELAY_MS spaces each repeat of pollTask. FAST_MODE_COUNT is how many zero acks after
     * startFastMode are answered with the fast delay.
     */
    public static final int POLL_DELAY_MS = 1010;
    public static final int FAST_MODE_COUNT = 10;

    /**
     * Static, so listeners registered through any instance receive frames decoded by every
     * instance. fastModeRemaining drops by one on each zero ack until it reaches 0.
     */
    private static ListenerDispatcher dispatcher = new ListenerDispatcher();
    private static int fastModeRemaining = 0;

    public static void addListener(AckListener al) {
        dispatcher.addListener(al);
    }

    public static void removeListener(AckListener al) {
        dispatcher.removeListener(al);
    }

    public static void noOp() {

    }

    /**
     * Fans each AckListener callback out to every registered listener. Each method iterates over a
     * copy of the set, so a listener may add or remove listeners during a callback without
     * disturbing the loop. Call order follows HashSet iteration order and is unspecified.
     */
    private static class ListenerDispatcher implements AckListener {

        private Set<AckListener> listeners = new HashSet<>();

        public void addListener(AckListener al) {
            // Null listeners and ones already registered are ignored, so a listener receives each
            // event once however often it is added.
            if (al == null) return;
            if (listeners.contains(al)) return;


            listeners.add(al);
        }

        public void removeListener(AckListener al) {
            listeners.remove(al);
        }

        @Override
        public void onAckValue(long uuid, boolean tested, int value) {
            Set<AckListener> temp = new HashSet<>(listeners);
            for (AckListener listener : temp) {
                if (listener != null) listener.onAckValue(uuid,tested,value);
            }
        }

        @Override
        public void onPowerData(long uuid, boolean tested, int headByte, int maxVolts, int line, int batt_level, int rssi) {
            Set<AckListener> temp = new HashSet<>(listeners);
            for (AckListener listener : temp) {
                if (listener != null) listener.onPowerData(uuid, tested, headByte, maxVolts, line, batt_level, rssi);
            }
        }

        @Override
        public void onNameReceived(long uuid, boolean tested, String name, boolean nameLocked) {
            Set<AckListener> temp = new HashSet<>(listeners);
            for (AckListener listener : temp) {
                if (listener != null) listener.onNameReceived(uuid,tested,name, nameLocked);
            }
        }

        @Override
        public void onAck(long uuid, boolean tested) {
            Set<AckListener> temp = new HashSet<>(listeners);
            for (AckListener listener : temp) {
                if (listener != null) listener.onAck(uuid,tested);
            }
        }

        @Override
        public void onAckType(long uuid, boolean tested, int type) {
            Set<AckListener> temp = new HashSet<>(listeners);
            for (AckListener listener : temp) {
                if (listener != null) listener.onAckType(uuid,tested,type);
            }
        }

        @Override
        public void onInfoReceived(long uuid, boolean tested, LightNode lightNode) {
            Set<AckListener> temp = new HashSet<>(listeners);
            for (AckListener listener : temp) {
                if (listener != null) listener.onInfoReceived(uuid,tested,lightNode);
            }
        }
    }

    /**
     * Every callback carries the frame's uuid and its tested flag, which is true only when the
     * flag byte is exactly 1.
     */
    public interface AckListener {
        void onAck(long uuid, boolean tested);
        void onAckType(long uuid, boolean tested, int type);
        void onInfoReceived(long uuid, boolean tested, LightNode lightNode);
        void onNameReceived(long uuid, boolean tested, String name, boolean nameLocked);
        void onPowerData(long uuid, boolean tested, int headByte, int maxVolts, int line, int batt_level, int rssi);
        void onAckValue(long uuid, boolean tested, int value);
    }

    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so every poll task
     * runs on that thread. Construction fails on a thread that has no Looper.
     */
    private Handler handler = null;

    /**
     * These statics are overwritten by each constructor call, so the most recently built
     * instance's context and connection serve all instances.
     */
    static Context context = null;
    static ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    static ModelUpdateLister connection = null;

    public AckReceiver(Context applicationContext) {
        context = applicationContext;
        handler = new Handler();

        // The region comes from the "sp_rf_region" preference and defaults to 255 when the
        // preference is unset.
        connection = new ModelUpdateLister(
                context,
                MyApplication.instance.getSharedPref().getInt("sp_rf_region", 255),
                true);
        connection.reload();

    }

    /**
     * Delegates to connection, so it requires the constructor to have run first; connection stays
     * null until then.
     */
    private static boolean isUpToDate(FirmwareVersion in, int pid, int hw) {
        return connection.isFirmwareAvailable(in, pid, hw);
    }

    /**
     * Maps bits of the status word to 0/1 columns. For example, status 0x1011 sets alarm (bit 0),
     * is_on_ac (bit 4) and is_armed (bit 12) to 1 and every other column here to 0. Bit 6 can only
     * write sets_received as 0; when bit 6 is clear, that column is left out, so the stored value
     * is kept. Bit 7 and bits above 20 are ignored.
     */
    private static ContentValues buildValues(long status) {
        ContentValues values = new ContentValues();

        values.put("alarm", (status & 0b00000001) > 0 ? 1 : 0);
        values.put("is_tapped", (status & 0b00000010) > 0 ? 1 : 0);
        values.put("is_standby", (status & 0b00000100) > 0 ? 1 : 0);
        values.put("is_charging", (status & 0b00001000) > 0 ? 1 : 0);
        values.put("is_on_ac", (status & 0b00010000) > 0 ? 1 : 0);
        values.put("input_select_is_latched", (status & 0b00100000) > 0 ? 1 : 0);
        if ((status & 0b01000000) > 0) {
            values.put("sets_received", 0);
        }

        values.put("set_4_is_flow", (status & 0x100) > 0 ? 1 : 0);
        values.put("set_3_is_flow", (status & 0x200) > 0 ? 1 : 0);
        values.put("set_2_is_flow", (status & 0x400) > 0 ? 1 : 0);
        values.put("set_1_is_flow", (status & 0x800) > 0 ? 1 : 0);

        values.put("is_armed", (status & 0x1000) > 0 ? 1 : 0);
        values.put("is_crmx_paired", (status & 0x2000) > 0 ? 1 : 0);
        values.put("is_update_available", (status & 0x4000) > 0 ? 1 : 0);
        values.put("is_update_receiving", (status & 0x8000) > 0 ? 1 : 0);

        values.put("is_powered_on", (status & 0x10000) > 0 ? 1 : 0);
        values.put("is_crmx_connected", (status & 0x20000) > 0 ? 1 : 0);
        values.put("is_crmx_receiving_dmx", (status & 0x40000) > 0 ? 1 : 0);
        values.put("is_update_fr2_saved", (status & 0x80000) > 0 ? 1 : 0);
        values.put("is_owner_pin_default", (status & 0x100000) > 0 ? 1 : 0);
        return values;
    }

    /**
     * Applies every queued row update in one batch, then starts a fresh list so later frames queue
     * into it. With an empty list it does nothing.
     */
    public static void flushPending() {

        if (pendingOperations.size() > 0) {

            LightsDbHelper.applyBatch(pendingOperations);

            pendingOperations = new ArrayList<>();
        }
    }

    /**
     * Takes either a 16-character frame (8 ack bytes) or a 130-character frame: 16 ack characters,
     * 96 for the payload, 8 for the uuid, 2 for the tested flag and 8 for rf. Any other length,
     * and any hex that fails to parse, is dropped silently.
     */
    public void onAckReceived(String data) {

        if (data.length() != 130 && data.length() != 16) return;

        char[] info = new char[48];
        long ack = 0, uuid = 0, rf = 0;
        int index = 0, byteIndex = 0, next_index = 0, hex = 0, testedFlag = 0;

        // First 8 bytes: little-endian ack value
        for (index = 0; index < 8; index++) {
            // Byte i occupies characters 2i to 2i+1 and is shifted left by 8*i. For example,
            // "0200000000000000" yields ack 2.
            next_index += 2;

            try {
                hex = Integer.parseInt(data.substring(byteIndex, next_index), 16);
            } catch (Exception e) {
                return;
            }

            // The cast to long before shifting is needed because shifts of 32 to 56 bits on an int
            // would wrap modulo 32.
            long shifted = (  (long)  hex) << (8 * index);

            ack |= shifted;

            byteIndex = next_index;
        }

        // A zero ack carries no data and only reschedules polling. Removing both tasks first
        // leaves exactly one pending poll.
        if (ack == 0) {
            if (handler != null) {
                handler.removeCallbacks(fastPollTask);
                handler.removeCallbacks(pollTask);

                if (fastModeRemaining > 0) {
                    if (DEBUG_ENABLED) Log.i(TAG, "In fast mode");
                    handler.postDelayed(fastPollTask, FAST_POLL_DELAY_MS);
                    fastModeRemaining--;
                    if (fastModeRemaining == 0 && DEBUG_ENABLED) Log.w(TAG, "Stop fast mode");
                } else {
                    handler.postDelayed(fastPollTask, SLOW_POLL_DELAY_MS);
                }
            }
            return;
        }

        // An ack of 1 asks for the next poll almost at once, 10 ms later.
        if (ack == 1) {
            if (handler != null) {
                handler.removeCallbacks(fastPollTask);
                handler.removeCallbacks(pollTask);
                handler.postDelayed(fastPollTask, 10);
            }
            return;
        }

        boolean tested = false;

        // A 16-character frame whose ack is neither 0 nor 1 ends here, with no callbacks.
        if (data.length() != 130) return;

        // Then 48 payload bytes, 4 bytes uuid, 1 byte tested flag, 4 bytes rf
        try {
            // Each payload byte is stored as a char from 0 to 255. Decoders below mask with 0xFF
            // before combining bytes.
            for (int i = 0; i < 48; i++) {
                info[i] =
                        (char) Integer.parseInt(
                                data.substring(byteIndex, byteIndex+2),
                                16);

                byteIndex += 2;
            }

            // The uuid is 4 bytes, little-endian, like the ack value.
            for (index = 0; index < 4; index++) {
                next_index = byteIndex + 2;
                uuid |= (
                        (long) Integer.parseInt(
                                data.substring(byteIndex, next_index),
                                16))
                                << (8 * index);
                byteIndex = next_index;
            }

            next_index = byteIndex + 2;
            testedFlag = Integer.parseInt(
                    data.substring(byteIndex, next_index),
                    16);
            // Only a flag of exactly 1 counts as tested. Any nonzero flag still skips the wake
            // timer reset below.
            tested = testedFlag == 1;
            byteIndex = next_index;

            // rf is read as an unsigned 32-bit value. Its sign is restored only when a row update
            // is queued.
            for (index = 0; index < 4; index++) {
                next_index = byteIndex + 2;
                rf |= (
                        (long) Integer.parseInt(
                                data.substring(byteIndex, next_index),
                                16))
                        << (8 * index);
                byteIndex = next_index;
            }


        } catch (Exception e) {
            // A parse failure anywhere after the ack value discards the whole frame before any
            // callback or row update.
            return;
        }

        // For untested frames, any pending wake query is cancelled and a new one is scheduled with
        // 10000, provided the core service exists.
        if (testedFlag == 0) {

            CoreService core = MyApplication.instance.getCoreService();
            if (core != null) {
                core.wakeTimer.stopQuery();
                core.wakeTimer.scheduleQuery(10000);
            }
        }

        // onAck fires only when rf equals exactly 127.
        if (rf == 127) {
            dispatcher.onAck(uuid, tested);
        }

        // Every full frame pushes pollTask back by POLL_DELAY_MS, so polling pauses while frames
        // keep arriving.
        restartPollTimer();
        // Reported for every full frame, including types that have no case below.
        dispatcher.onAckType(uuid, tested, (int) info[0]);

        if (DEBUG_ENABLED)
            Log.i(TAG, "Received ACK from " + String.format(Locale.ENGLISH, "%08X", uuid) + " type " + ((int) info[0]));

        // Stays null for types without a case, in which case nothing is queued.
        ContentValues data_values = null;

        switch (info[0]) {
            case TYPE_NAME:

                data_values = new ContentValues();
                data_values.put("name_received", 1);
                data_values.put("retries", 0);
                data_values.put("uuid", uuid);

                String label = "";
                // The name is read from info[1] up to info[45], and stops at the first zero byte.
                // info[46] holds the lock flag.
                for (index = 1; index < 46; index++) {
                    if (info[index] == 0) break;
                    label = label + Character.toString(info[index]);
                }

                data_values.put("name", label);
                data_values.put("name_is_locked", (int) info[46]);
                String name_sortable = "";

                // Digit runs are zero-padded to 10 digits so that text order matches numeric
                // order. For example, "Light 7b12" splits into "Light ", "7", "b" and "12" and
                // becomes "Light 0000000007b0000000012". A digit run too long for a long fails to
                // parse and is kept as is. An empty label stores "".
                if (!label.isEmpty()) {
                    // Zero-pad numeric runs so names sort naturally
                    String[] nparts = label.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");

                    for (int i = 0; i < nparts.length; i++) {
                        try {
                            long ks = (long) Long.parseLong(nparts[i]);
                            String pstr = String.format("%010d", ks);
                            name_sortable = name_sortable + pstr;
                        } catch (Exception e) {
                            name_sortable = name_sortable + nparts[i];
                        }
                    }
                }

                data_values.put("name_sortable", name_sortable);

                // The name counts as locked when info[46] is nonzero.
                dispatcher.onNameReceived(uuid, tested, label, info[46] > 0);

                break;

            case TYPE_BATTERY:

                data_values = new ContentValues();
                data_values.put("uuid", uuid);
                data_values.put("retries", 0);

                // Each battery field is a 16-bit little-endian pair. For example, info[9]=0x10 and
                // info[10]=0x27 give batt_volt 0x2710 = 10000.
                data_values.put("capacity_design",
                        ((0xFF & info[1]) |
                                (0xFF & info[2]) << 8));
                data_values.put("capacity_measured",
                        ((0xFF & info[3]) |
                                (0xFF & info[4]) << 8));
                data_values.put("fuel",
                        ((0xFF & info[5]) |
                                (0xFF & info[6]) << 8));
                data_values.put("batt_current",
                        ((0xFF & info[7]) |
                                (0xFF & info[8]) << 8));
                data_values.put("batt_volt",
                        ((0xFF & info[9]) |
                                (0xFF & info[10]) << 8));
                data_values.put("dcin_volt",
                        ((0xFF & info[11]) |
                                (0xFF & info[12]) << 8));
                int block_for = ((0xFF & info[13]) |
                        (0xFF & info[14]) << 8);
                // Top bit set: value is in minutes
                if ((0x8000 & block_for) > 0) {
                    block_for = (block_for & 0x7FFF) * 60;
                }
                data_values.put("charger_blocked_for", block_for);


                // Twelve 16-bit cells: cell1 comes from info[15..16] and cell12 from info[37..38].
                for (index = 0; index < (12 * 2); index += 2) {
                    data_values.put(
                            "cell" + (1 + index / 2),
                            (0xFF & info[index + 15]) |
                                    (0xFF & info[16 + index]) << 8);
                }

                data_values.put("cell_count", (int) info[39]);
                data_values.put("chemistry", (int) info[40]);
                data_values.put("charger_last_error", (int) info[41]);
                data_values.put("charger_state", (int) info[42]);
                // batt_temp takes its low byte from info[43] and its high byte from info[44].
                data_values.put("batt_temp", info[43] | (0xFF & info[44]) << 8);

                break;

            case TYPE_BATTERY_NAME:

                data_values = new ContentValues();
                data_values.put("uuid", uuid);
                data_values.put("retries", 0);

                String battName = "";
                // The battery name is read from info[1] up to info[44], and stops at the first
                // zero byte.
                for (index = 1; index < 45; index++) {
                    if (info[index] == 0) break;
                    battName = battName + Character.toString(info[index]);
                }
                data_values.put("batt_name", battName);
                break;

            // Four slot records of 10 bytes each start at info[1]: a 4-byte level, a 4-byte
            // position, one set byte and one flag byte, ending at info[40]. Java evaluates the
            // index++ operands left to right, so the bytes are read in order.
            case TYPE_SETS:

                data_values = new ContentValues();
                data_values.put("sets_received", 1);
                data_values.put("retries", 0);
                data_values.put("uuid", uuid);

                SlotAssignment slots = new SlotAssignment();

                index = 1;
                for (int i = 0; i < 4; i++) {
                    slots.setSlotLevel(i,
                            (0xFF & info[index++]) |
                                    (0xFF & info[index++]) << 8 |
                                    (0xFF & info[index++]) << 16 |
                                    (0xFF & info[index++]) << 24
                    );

                    int slotPos =
                            (0xFF & info[index++]) |
                                    (0xFF & info[index++]) << 8 |
                                    (0xFF & info[index++]) << 16 |
                                    (0xFF & info[index++]) << 24;

                    // Positions arrive 1-based. A positive value is decremented, so 3 becomes 2,
                    // while 0 and negative values are kept as they are.
                    slots.setSlotPosition(i, (slotPos>0) ? slotPos-1 : slotPos);

                    slots.setSlotSet(i, info[index++]);

                    char setFlags = info[index++];

                    // In the flag byte, bit 0 marks the slot for setSlotCount and bit 1 marks it
                    // for setSlotStart.
                    if ((setFlags & 0b01) > 0) slots.setSlotCount(i);
                    if ((setFlags & 0b10) > 0) slots.setSlotStart(i);
                }

                data_values.put("set_1_is_flow", slots.isSlotEnabled(0));
                data_values.put("set_1_num", slots.getSlotSet(0));
                data_values.put("set_1_size", slots.getSlotLevel(0));
                data_values.put("set_1_pos", slots.getSlotPosition(0));

                data_values.put("set_2_is_flow", slots.isSlotEnabled(1));
                data_values.put("set_2_num", slots.getSlotSet(1));
                data_values.put("set_2_size", slots.getSlotLevel(1));
                data_values.put("set_2_pos", slots.getSlotPosition(1));

                data_values.put("set_3_is_flow", slots.isSlotEnabled(2));
                data_values.put("set_3_num", slots.getSlotSet(2));
                data_values.put("set_3_size", slots.getSlotLevel(2));
                data_values.put("set_3_pos", slots.getSlotPosition(2));

                data_values.put("set_4_is_flow", slots.isSlotEnabled(3));
                data_values.put("set_4_num", slots.getSlotSet(3));
                data_values.put("set_4_size", slots.getSlotLevel(3));
                data_values.put("set_4_pos", slots.getSlotPosition(3));

                data_values.put("sets_string", slots.formatSortedSets());

                data_values.put("set_active", slots.getSlotStart());
                data_values.put("set_primary", slots.getSlotCount());

                break;

            // Sensor values are little-endian and fixed-point. For example, led_temp bytes 0x80
            // and 0x0C give 3200 / 128 = 25.0.
            case TYPE_MORE_INFO:

                data_values = new ContentValues();
                data_values.put("moreinfo_received", 1);
                data_values.put("retries", 0);
                data_values.put("updated_at", (long) ack);

                data_values.put("uuid", uuid);

                int temp = 0;
                temp |=  (0xFF & info[1]) << 0;
                temp |=  (0xFF & info[2]) << 8;
                data_values.put("led_temp", (float) temp / 128);

                temp = 0;
                temp |=  (0xFF & info[3]) << 0;
                temp |=  (0xFF & info[4]) << 8;
                int temp2 = (0xFF & info[5]);
                // info[5] is read as a signed byte in quarter steps. For example, 0xFC = 252
                // becomes -4, which gives -1.0.
                if (temp2 > 128) temp2-=256;
                data_values.put("rf_deviation", (float) temp2 / 4);
                data_values.put("mainboard_temp", (float) temp / 128);

                temp = 0; // 32 bit
                temp |=  (0xFF & info[8]) << 0;
                temp |=  (0xFF & info[9]) << 8;
                temp |=  (0xFF & info[10]) << 16;
                temp |=  (0xFF & info[11]) << 24;
                // Both PWM values are 32-bit words divided by 32768.
                data_values.put("pwm_freq", (float) temp / 32768);

                temp = 0; // 32 bit
                temp |=  (0xFF & info[12]) << 0;
                temp |=  (0xFF & info[13]) << 8;
                temp |=  (0xFF & info[14]) << 16;
                temp |=  (0xFF & info[15]) << 24;
                data_values.put("pwm_fps", (float) temp / 32768);

                temp = 0; // 16 bit
                temp |=  (0xFF & info[16]) << 0;
                temp |=  (0xFF & info[17]) << 8;
                data_values.put("battery_wear", temp);

                temp = 0; // 8 bit
                temp |=  (0xFF & info[18]) << 0;
                data_values.put("battery_quality", temp);

                temp = 0; // 8 bit
                temp |=  (0xFF & info[19]) << 0;
                data_values.put("dimmer_curve", temp);

                break;

            // The 32-bit value in info[23..26] only reaches listeners. The ContentValues stay
            // empty, so no row update is queued.
            case TYPE_ACK_VALUE:

                data_values = new ContentValues();

                int val = 0; // 32 bit
                val |=  (0xFF & info[23]) << 0;
                val |=  (0xFF & info[24]) << 8;
                val |=  (0xFF & info[25]) << 16;
                val |=  (0xFF & info[26]) << 24;
                dispatcher.onAckValue(uuid, tested, val);

                break;

            // This queues an update of just the uuid, plus the updated_at and rssi_rx columns
            // added below.
            case TYPE_UUID_ONLY:

                data_values = new ContentValues();
                data_values.put("uuid", uuid);
                break;

            // Status bits go through buildValues. The remaining fields go both into the row and
            // into a LightNode that is handed to listeners.
            case TYPE_INFO:

                LightNode temp_node = new LightNode();

                long start_ack = 0; // 32 bit
                start_ack |= (0xFF & info[1]) << 0;
                start_ack |= (0xFF & info[2]) << 8;
                start_ack |= (0xFF & info[3]) << 16;
                start_ack |= (0xFF & info[4]) << 24;

                data_values = buildValues(start_ack);

                data_values.put("info_received", 1);
                data_values.put("update_now", 0);
                data_values.put("retries", 0);
                data_values.put("uuid", uuid);

                temp_node.nodeId = uuid;

                data_values.put("runtime", (int) info[5]);
                temp_node.runtime = info[5];

                // Divides by 2.55, so 255 maps to 100 and 128 truncates from 50.19 to 50.
                data_values.put("crmx_signal_level",
                        ((int) ((float) info[6] / 2.55)));
                temp_node.capacity =
                        ((int) ((float) info[6] / 2.55));

                data_values.put("prodid", (int) info[7]);
                temp_node.startAddress = info[7];

                long sn = 0; // 32 bit
                sn |= (0xFF & info[8]) << 0;
                sn |= (0xFF & info[9]) << 8;
                sn |= (0xFF & info[10]) << 16;
                sn |= (0xFF & info[11]) << 24;

                data_values.put("sn", sn);
                temp_node.lastSeen = sn;

                data_values.put("hw_rev", (int) info[12]);
                temp_node.addressRange = info[12];

                // The firmware version comes from info[13..15] and is checked against the product
                // id in info[7] and the hardware revision in info[12].
                temp_node.energy = new FirmwareVersion(info[13], info[14], info[15], 3);
                data_values.put("firmware_version",
                        temp_node.energy.toPacked());
                data_values.put("is_up_to_date",
                        isUpToDate(temp_node.energy, info[7], info[12]));

                data_values.put("batt_level", (int) info[16]);
                temp_node.errorCount = info[16];

                // Subtracting 256 maps the byte into -256..-1. For example, 0xC4 = 196 gives -60.
                data_values.put("rssi", (int) info[17] - 256);
                temp_node.rssi = (int) info[17] - 256;

                data_values.put("input_select", (int) info[18]);
                temp_node.channelState.setInputSelect(info[18]);

                data_values.put("set_1_num", (int) info[19]);
                data_values.put("set_2_num", (int) info[20]);
                data_values.put("set_3_num", (int) info[21]);
                data_values.put("set_4_num", (int) info[22]);

                temp_node.flags.setSlotSet(0, info[19]);
                temp_node.flags.setSlotSet(1, info[20]);
                temp_node.flags.setSlotSet(2, info[21]);
                temp_node.flags.setSlotSet(3, info[22]);

                // 9-bit DMX address: low bit of byte 24 is the high bit
                int dmx_address_int = info[23];
                dmx_address_int |= (info[24] & 0b00000001) << 8;

                data_values.put("dmx_address", dmx_address_int);
                data_values.put("dmx_pixels", info[24] >> 1);
                data_values.put("dmx_table", (int) info[25]);
                data_values.put("dmx_strobe", (int) info[26]);
                data_values.put("dmx_fail", (int) info[27]);
                data_values.put("ac_fail", (int) info[28]);

                temp_node.mixer.setDmxAddress(dmx_address_int);
                temp_node.mixer.setDmxPixels(info[24] >> 1);
                temp_node.mixer.setDmxStrobe(info[26]);
                temp_node.mixer.setDmxFail(info[27]);

                temp_node.level = info[28];

                int info_size = 0; // 16 bit
                info_size |= (0xFF & info[29]) << 0;
                info_size |= (0xFF & info[30]) << 8;
                data_values.put("hours", info_size);

                temp_node.hours = info_size;

                String sh = "";
                // Four 32-bit little-endian words from info[31..46] are written as 8 hex digits
                // each, giving 32 characters. The top byte is cast to long so that values of 0x80
                // and above do not turn negative.
                for (int i = 0; i < 16; i += 4) {
                    int shifter = 31 + i;
                    long cpu_val = 0;
                    cpu_val |= (0xFF & info[shifter + 0]) << 0;
                    cpu_val |= (0xFF & info[shifter + 1]) << 8;
                    cpu_val |= (0xFF & info[shifter + 2]) << 16;
                    cpu_val |= ((long) (0xFF & info[shifter + 3])) << 24;
                    sh = sh + String.format(Locale.ENGLISH, "%08X", cpu_val);
                }

                data_values.put("cpu_sn", sh);
                temp_node.label = sh;

                dispatcher.onInfoReceived(uuid, tested, temp_node);

                break;

            // The header byte and four 32-bit little-endian words from info[2..17] go only to
            // onPowerData. The row update carries just the uuid, updated_at and rssi_rx.
            case TYPE_SPARE_200:

                data_values = new ContentValues();
                data_values.put("uuid", uuid);

                char header = info[1];

                int maxVolts_int = 0; // 32 bit
                maxVolts_int |= (0xFF & info[2]) << 0;
                maxVolts_int |= (0xFF & info[3]) << 8;
                maxVolts_int |= (0xFF & info[4]) << 16;
                maxVolts_int |= (0xFF & info[5]) << 24;

                int line_int = 0; // 32 bit
                line_int |= (0xFF & info[6]) << 0;
                line_int |= (0xFF & info[7]) << 8;
                line_int |= (0xFF & info[8]) << 16;
                line_int |= (0xFF & info[9]) << 24;

                int batt_level_int = 0; // 32 bit
                batt_level_int |= (0xFF & info[10]) << 0;
                batt_level_int |= (0xFF & info[11]) << 8;
                batt_level_int |= (0xFF & info[12]) << 16;
                batt_level_int |= (0xFF & info[13]) << 24;

                int cell_int = 0; // 32 bit
                cell_int |= (0xFF & info[14]) << 0;
                cell_int |= (0xFF & info[15]) << 8;
                cell_int |= (0xFF & info[16]) << 16;
                cell_int |= (0xFF & info[17]) << 24;

                dispatcher.onPowerData(uuid, tested, (int) header, maxVolts_int, line_int, batt_level_int, cell_int);

                break;
        }

        // Empty values, such as those from TYPE_ACK_VALUE, and a uuid of 0 queue nothing.
        if (data_values != null) {
            if (data_values.size() > 0 && uuid > 0) {

                data_values.put("updated_at", (long) ack);
                // rf is an unsigned 32-bit value holding a signed reading
                if (rf > 2147483647) rf -= 4294967296L;
                long rx_rssi_rf = rf / 256;
                data_values.put("rssi_rx", rx_rssi_rf);

                Uri uri = Uri.parse(LightsContentProvider.CONTENT_URI + "/uuid/" + uuid);
                // The update is only queued here. It reaches the provider when flushPending is
                // called.
                pendingOperations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(data_values).build());
            }
        }

    }

    /**
     * Replaces any pending pollTask, so only one is ever queued from here.
     */
    private void restartPollTimer() {
        if (handler != null) {
            handler.removeCallbacks(pollTask);
            handler.postDelayed(pollTask, POLL_DELAY_MS);
        }
    }

    /**
     * When TalkbackPlusHelper.isTalkbackPlus() is true and a core service exists, enqueues a
     * fade-enabled command with s501 set to 10. It then reposts itself, repeating until
     * stopReceiving removes it, a frame delays it, or fastPollTask replaces it.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {

            if(TalkbackPlusHelper.isTalkbackPlus()) {
                CoreService core = MyApplication.instance.getCoreService();
                if (core != null) {
                    CommandMessage msg = new CommandMessage();
                    msg.setFadeEnabled();
                    msg.putParam("s501", 10);
                    core.enqueue(msg, true);
                }
            }

            if (handler != null) {
                handler.removeCallbacks(pollTask);
                handler.postDelayed(pollTask, POLL_DELAY_MS);
            }
        }
    };

    /**
     * Sends the same command once, then hands off to the regular pollTask cycle.
     */
    private final Runnable fastPollTask = new Runnable() {
        @Override
        public void run() {
            if(TalkbackPlusHelper.isTalkbackPlus()) {
                CoreService core = MyApplication.instance.getCoreService();
                if (core != null) {
                    CommandMessage msg = new CommandMessage();
                    msg.setFadeEnabled();
                    msg.putParam("s501", 10);
                    core.enqueue(msg, true);
                }
            }

            if (handler != null) {

                handler.removeCallbacks(pollTask);
                handler.postDelayed(pollTask, POLL_DELAY_MS);
            }
        }
    };

    /**
     * Clears both tasks and starts the cycle with fastPollTask after the slow delay.
     */
    public void startReceiving() {
        if (DEBUG_ENABLED) Log.i(TAG, "Starting to receive");
        if (handler != null) {
            handler.removeCallbacks(fastPollTask);
            handler.removeCallbacks(pollTask);

            handler.postDelayed(fastPollTask, SLOW_POLL_DELAY_MS);
        }
    }

    /**
     * Removes both tasks. A later ack of 0 or 1 reposts fastPollTask, and a full frame reposts
     * pollTask, so polling can resume without startReceiving.
     */
    public void stopReceiving() {
        if (DEBUG_ENABLED) Log.i(TAG, "Stopping to receive");
        if (handler != null) {
            handler.removeCallbacks(fastPollTask);
            handler.removeCallbacks(pollTask);
        }
    }

    /**
     * Polling is paused for the duration of a transfer and restarted by onTransferFinished.
     */
    public void onTransferStarted() {
        stopReceiving();
    }

    public void onTransferFinished() {
        startReceiving();
    }

    /**
     * The next FAST_MODE_COUNT zero acks schedule polls at FAST_POLL_DELAY_MS instead of
     * SLOW_POLL_DELAY_MS. This method uses handler without a null check, so it relies on the
     * constructor having set it.
     */
    public void startFastMode() {
        if (DEBUG_ENABLED) Log.i(TAG, "Start fast mode");
        fastModeRemaining = FAST_MODE_COUNT;

        handler.removeCallbacks(pollTask);

        handler.postDelayed(fastPollTask, FAST_POLL_DELAY_MS);
    }

}
