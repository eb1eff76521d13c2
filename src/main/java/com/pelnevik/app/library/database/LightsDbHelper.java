/*
 * Converts rows of the lights content provider into LightNode objects and back, and queues writes
 * to that provider without blocking the caller. readLight pulls each column by name from a cursor
 * resting on a row, and toContentValues builds the matching column map for inserts and updates.
 * loadByUuid reads one row synchronously through the content resolver. Insert, update, delete and
 * batch calls all share the static queryHandler, which the first successful construction creates;
 * the calls that check for it do nothing while it is null. A single light is addressed by the uri
 * form CONTENT_URI/uuid/<uuid>.
 */
package com.pelnevik.app.library.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.connection.LightNode;
import com.pelnevik.app.library.connection.SlotAssignment;

import java.util.ArrayList;

/**
 * The basic database CRUD operations for the lights data.
 */
public class LightsDbHelper extends PelneVikDatabaseHelper {

    public static final String TAG = "LightsDbHelper";
    /**
     * Gates the log line in applyBatch.
     */
    public static final boolean DEBUG = Config.DEBUG;

    /**
     * Column list that loadByUuid requests and that cursorToStrings walks in order. readLight
     * looks columns up by name, so any cursor handed to it must contain every column it reads,
     * which a query with this projection provides.
     */
    public static final String[] PROJECTION = new String[] {
            "_id", "uuid", "updated_at", "alarm", "is_armed", "is_standby", "is_powered_on",
            "is_tapped", "is_crmx_paired", "is_crmx_connected", "name_sortable", "is_crmx_receiving_dmx",
            "is_update_available", "is_update_fr2_saved", "is_update_receiving", "is_owner_pin_default", "prodid", "sn",
            "hw_rev", "firmware_version", "batt_level", "is_charging", "is_on_ac", "rssi", "crmx_signal_level",
            "input_select", "input_select_is_latched", "input_select_is_auto", "dmx_address", "dmx_table", "dmx_pixels",
            "dmx_strobe", "dmx_fail", "dimmer_curve", "ac_fail", "cpu_sn", "hours", "name", "name_is_locked",
            "capacity_design", "capacity_measured", "fuel", "batt_current", "batt_volt", "dcin_volt",
            "charger_blocked_for", "cell1", "cell2", "cell3", "cell4", "cell5", "cell6", "cell7", "cell8", "cell9",
            "cell10", "cell11", "cell12", "cell_count", "chemistry", "charger_last_error", "charger_state", "batt_temp",
            "batt_name", "set_1_num", "set_1_size", "set_1_pos", "set_1_is_flow", "set_2_num", "set_2_size",
            "set_2_pos", "set_2_is_flow", "set_3_num", "set_3_size", "set_3_pos", "set_3_is_flow", "set_4_num",
            "set_4_size", "set_4_pos", "set_4_is_flow", "set_active", "set_primary", "system_power", "led_temp",
            "mainboard_temp", "rf_deviation", "broadcast_id", "broadcast_complete_status", "broadcast_version",
            "broadcast_prodid", "broadcast_hwrev", "broadcast_filename", "tapping_token", "runtime",
            "moreinfo_received", "pwm_fps", "name_received", "sets_received", "pwm_freq", "battery_quality",
            "battery_wear", "is_up_to_date", "info_received", "rssi_rx", "retries"
    };

    /**
     * Shared by every instance and by all the static helpers, so it outlives the helper that
     * created it. It stays null until some constructor runs while the inherited appContext is
     * non-null.
     */
    protected static LightsQueryHandler queryHandler = null;

    public LightsDbHelper(Context context) {
        // newHandler reads the inherited appContext, so it is called only after the parent
        // constructor has run.
        super(context);
        // we create just one handler, and use it in all multi-threaded or async operations.

        if (queryHandler == null) {
            // Created lazily. If newHandler returns null, the field stays null and the next
            // construction tries again.
            queryHandler = newHandler(LightsContentProvider.CONTENT_URI, LightsContentProvider.AUTHORITY);
        }
    }

    /**
     * Makes a new AsyncQueryHandler for use in reading and writing to and from the database.
     */
    public LightsQueryHandler newHandler(Uri uri, String authority) {
        // Without a context there is no resolver to build on, so callers storing the result must
        // allow for null.
        if (appContext != null) {
            return new LightsQueryHandler(appContext.getContentResolver(), uri, authority);
        }
        return null;
    }

    /**
     * @param cursor positioned at some entry in the lights database
     * @return the UUID of the associated light
     */
    public static long getUuid(Cursor cursor) {
        // A cursor past its last row gives 0, so a result of 0 cannot be told apart from a light
        // whose uuid is really 0.
        if (!cursor.isAfterLast()) {
            return cursor.getLong(cursor.getColumnIndex("uuid"));
        }
        return 0;
    }

    /**
     * Properly populate a lightNode object
     *
     * @param cursor to read from, at the position from which we will read.
     * @param modify an existing lightNode object to modify, or a new one created on the fly
     * @return the lightNode new or modified
     */
    public static LightNode readLight(Cursor cursor, LightNode modify) {
        // Past the end, nothing is read and modify comes back unchanged, which is null when the
        // caller passed null.
        if (!cursor.isAfterLast()) {
            // A reused node keeps any field that is not assigned below, so callers that reuse
            // nodes should not rely on other fields being reset.
            final LightNode light = modify != null ? modify : new LightNode();

            // Column names and node field names differ throughout. The pairing here must match the
            // pairing in toContentValues, or a value written to one column will be read back into
            // a different field.
            light.createdAt = cursor.getLong(cursor.getColumnIndex("_id"));
            light.updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
            // Flags are stored as integers, and any value above 0 reads as true. For example, 1
            // gives true, while 0 or a negative number gives false.
            light.upToDate = cursor.getInt(cursor.getColumnIndex("is_up_to_date")) > 0;
            light.enabledFlag = cursor.getInt(cursor.getColumnIndex("alarm")) > 0;
            light.visible = cursor.getInt(cursor.getColumnIndex("is_armed")) > 0;
            light.selected = cursor.getInt(cursor.getColumnIndex("is_standby")) > 0;
            light.ready = cursor.getInt(cursor.getColumnIndex("is_powered_on")) > 0;
            light.active = cursor.getInt(cursor.getColumnIndex("is_tapped")) > 0;
            light.inputSelectLatched = cursor.getInt(cursor.getColumnIndex("input_select_is_latched")) > 0;
            light.locked = cursor.getInt(cursor.getColumnIndex("is_crmx_paired")) > 0;
            light.online = cursor.getInt(cursor.getColumnIndex("is_crmx_connected")) > 0;
            light.dirty = cursor.getInt(cursor.getColumnIndex("is_crmx_receiving_dmx")) > 0;
            light.muted = cursor.getInt(cursor.getColumnIndex("is_update_available")) > 0;
            light.inverted = cursor.getInt(cursor.getColumnIndex("is_update_fr2_saved")) > 0;
            light.ownerPinDefault = cursor.getInt(cursor.getColumnIndex("is_owner_pin_default")) > 0;
            light.paired = cursor.getInt(cursor.getColumnIndex("is_update_receiving")) > 0;

            light.charging = cursor.getInt(cursor.getColumnIndex("is_charging")) > 0;
            light.onAc = cursor.getInt(cursor.getColumnIndex("is_on_ac")) > 0;

            light.infoReceived = cursor.getInt(cursor.getColumnIndex("info_received")) > 0;
            light.moreInfoReceived = cursor.getInt(cursor.getColumnIndex("moreinfo_received")) > 0;
            light.nameReceived = cursor.getInt(cursor.getColumnIndex("name_received")) > 0;
            light.setsReceived = cursor.getInt(cursor.getColumnIndex("sets_received")) > 0;

            light.startAddress = cursor.getInt(cursor.getColumnIndex("prodid"));
            light.addressRange = cursor.getInt(cursor.getColumnIndex("hw_rev"));
            light.lastSeen = cursor.getInt(cursor.getColumnIndex("sn"));

            // energy, maxEnergy, channelState, mixer, faultCode and chargeState are existing
            // objects that this method fills, not replaces, so a fresh LightNode must already hold
            // non-null instances of each. fromPacked decodes the single int that toContentValues
            // produces with toPacked, so the two must agree on the packing.
            light.energy.fromPacked(cursor.getInt(cursor.getColumnIndex("firmware_version")));
            light.errorCount = cursor.getInt(cursor.getColumnIndex("batt_level"));
            light.rssi = cursor.getInt(cursor.getColumnIndex("rssi"));
            // rssi_rx is read as a float, whereas rssi is read as an int.
            light.signalLevel = cursor.getFloat(cursor.getColumnIndex("rssi_rx"));
            light.capacity = cursor.getInt(cursor.getColumnIndex("crmx_signal_level"));
            // The latched flag is read separately above. input_select_is_auto is not read into the
            // node.
            light.channelState.setInputSelect(cursor.getInt(cursor.getColumnIndex("input_select")));

            // The slot setters skip a size or position of 0, so a reused node starts from empty
            // slots to drop the values of a set it has left.
            light.flags = new SlotAssignment();
            // Slot start and count come from set_active and set_primary, which toContentValues
            // fills from getSlotStart and getSlotCount.
            light.flags.setSlotStart(cursor.getInt(cursor.getColumnIndex("set_active")));
            light.flags.setSlotCount(cursor.getInt(cursor.getColumnIndex("set_primary")));

            // Slot indexes 0 to 3 correspond to the column groups set_1 through set_4.
            light.flags.setSlotSet(0, cursor.getInt(cursor.getColumnIndex("set_1_num")));
            light.flags.setSlotSet(1, cursor.getInt(cursor.getColumnIndex("set_2_num")));
            light.flags.setSlotSet(2, cursor.getInt(cursor.getColumnIndex("set_3_num")));
            light.flags.setSlotSet(3, cursor.getInt(cursor.getColumnIndex("set_4_num")));

            light.flags.setSlotLevel(0, cursor.getInt(cursor.getColumnIndex("set_1_size")));
            light.flags.setSlotLevel(1, cursor.getInt(cursor.getColumnIndex("set_2_size")));
            light.flags.setSlotLevel(2, cursor.getInt(cursor.getColumnIndex("set_3_size")));
            light.flags.setSlotLevel(3, cursor.getInt(cursor.getColumnIndex("set_4_size")));

            light.flags.setSlotPosition(0, cursor.getInt(cursor.getColumnIndex("set_1_pos")));
            light.flags.setSlotPosition(1, cursor.getInt(cursor.getColumnIndex("set_2_pos")));
            light.flags.setSlotPosition(2, cursor.getInt(cursor.getColumnIndex("set_3_pos")));
            light.flags.setSlotPosition(3, cursor.getInt(cursor.getColumnIndex("set_4_pos")));

            // Each set_N_is_flow integer becomes the slot's enabled flag through the same
            // greater-than-zero test.
            light.flags.setSlotEnabled(0, cursor.getInt(cursor.getColumnIndex("set_1_is_flow")) > 0);
            light.flags.setSlotEnabled(1, cursor.getInt(cursor.getColumnIndex("set_2_is_flow")) > 0);
            light.flags.setSlotEnabled(2, cursor.getInt(cursor.getColumnIndex("set_3_is_flow")) > 0);
            light.flags.setSlotEnabled(3, cursor.getInt(cursor.getColumnIndex("set_4_is_flow")) > 0);

            light.capacity = cursor.getInt(cursor.getColumnIndex("crmx_signal_level"));
            // The DMX settings pass through the mixer's setters, so any range handling happens
            // there rather than here.
            light.mixer.setDmxAddress(cursor.getInt(cursor.getColumnIndex("dmx_address")));
            light.mixer.setDmxTable(cursor.getInt(cursor.getColumnIndex("dmx_table")));
            light.mixer.setDmxPixels(cursor.getInt(cursor.getColumnIndex("dmx_pixels")));
            light.mixer.setDmxStrobe(cursor.getInt(cursor.getColumnIndex("dmx_strobe")));
            light.mixer.setDmxFail(cursor.getInt(cursor.getColumnIndex("dmx_fail")));
            light.mixer.setDimmerCurve(cursor.getInt(cursor.getColumnIndex("dimmer_curve")));
            light.level = cursor.getInt(cursor.getColumnIndex("ac_fail"));
            // getString gives null for a SQL NULL, so label, model, name and serial can come back
            // null.
            light.label = cursor.getString(cursor.getColumnIndex("cpu_sn"));

            light.connected = cursor.getInt(cursor.getColumnIndex("name_is_locked")) > 0;
            light.power = cursor.getFloat(cursor.getColumnIndex("capacity_design"));
            light.temperature = cursor.getFloat(cursor.getColumnIndex("capacity_measured"));
            light.humidity = cursor.getFloat(cursor.getColumnIndex("fuel"));
            light.pressure = cursor.getFloat(cursor.getColumnIndex("batt_current"));
            light.frequency = cursor.getFloat(cursor.getColumnIndex("batt_volt"));
            light.gain = cursor.getFloat(cursor.getColumnIndex("dcin_volt"));
            light.index = cursor.getInt(cursor.getColumnIndex("charger_blocked_for"));
            // Twelve cell columns fill indexes 0 to 11, so channelValues must have at least twelve
            // entries or the later writes throw ArrayIndexOutOfBoundsException.
            light.channelValues[0] = cursor.getInt(cursor.getColumnIndex("cell1"));
            light.channelValues[1] = cursor.getInt(cursor.getColumnIndex("cell2"));
            light.channelValues[2] = cursor.getInt(cursor.getColumnIndex("cell3"));
            light.channelValues[3] = cursor.getInt(cursor.getColumnIndex("cell4"));
            light.channelValues[4] = cursor.getInt(cursor.getColumnIndex("cell5"));
            light.channelValues[5] = cursor.getInt(cursor.getColumnIndex("cell6"));
            light.channelValues[6] = cursor.getInt(cursor.getColumnIndex("cell7"));
            light.channelValues[7] = cursor.getInt(cursor.getColumnIndex("cell8"));
            light.channelValues[8] = cursor.getInt(cursor.getColumnIndex("cell9"));
            light.channelValues[9] = cursor.getInt(cursor.getColumnIndex("cell10"));
            light.channelValues[10] = cursor.getInt(cursor.getColumnIndex("cell11"));
            light.channelValues[11] = cursor.getInt(cursor.getColumnIndex("cell12"));
            light.slot = cursor.getInt(cursor.getColumnIndex("cell_count"));
            light.count = cursor.getInt(cursor.getColumnIndex("chemistry"));
            // The code and state fields are assigned directly on objects the node already holds.
            light.faultCode.code = cursor.getInt(cursor.getColumnIndex("charger_last_error"));
            light.chargeState.state = cursor.getInt(cursor.getColumnIndex("charger_state"));
            light.ratio = cursor.getFloat(cursor.getColumnIndex("batt_temp"));
            light.brightness = cursor.getFloat(cursor.getColumnIndex("led_temp"));
            light.offset = cursor.getFloat(cursor.getColumnIndex("mainboard_temp"));
            light.model = cursor.getString(cursor.getColumnIndex("batt_name"));
            light.mode = cursor.getInt(cursor.getColumnIndex("system_power"));
            light.name = cursor.getString(cursor.getColumnIndex("name"));
            // nodeId is the key that updateLight uses to build its row uri.
            light.nodeId = cursor.getLong(cursor.getColumnIndex("uuid"));
            light.limit = cursor.getFloat(cursor.getColumnIndex("rf_deviation"));
            light.group = cursor.getInt(cursor.getColumnIndex("broadcast_id"));
            light.channelCount = cursor.getInt(cursor.getColumnIndex("broadcast_complete_status"));
            // Decoded the same way as energy, from a single packed int.
            light.maxEnergy.fromPacked(cursor.getInt(cursor.getColumnIndex("broadcast_version")));
            light.broadcastProdId = cursor.getInt(cursor.getColumnIndex("broadcast_prodid"));
            light.broadcastHwRev = cursor.getInt(cursor.getColumnIndex("broadcast_hwrev"));
            light.serial = cursor.getString(cursor.getColumnIndex("broadcast_filename"));
            light.tappingToken = cursor.getInt(cursor.getColumnIndex("tapping_token"));
            light.runtime = cursor.getInt(cursor.getColumnIndex("runtime"));
            light.hours = cursor.getInt(cursor.getColumnIndex("hours"));
            light.pwmFps = cursor.getFloat(cursor.getColumnIndex("pwm_fps"));
            light.pwmFrequency = cursor.getFloat(cursor.getColumnIndex("pwm_freq"));
            light.batteryWear = cursor.getInt(cursor.getColumnIndex("battery_wear"));
            light.batteryQuality = cursor.getInt(cursor.getColumnIndex("battery_quality"));

            light.status = cursor.getInt(cursor.getColumnIndex("retries"));
            return light;
        }
        // Returned unchanged, so an empty result still gives the caller whatever node it passed
        // in.
        return modify;
    }

    /**
     * Convert data from a LightNode object to a set of ContentValues, to be inserted or updated
     * in the lights table.
     *
     * @param light to write to content values
     * @return ContentValues
     */
    public static ContentValues toContentValues(LightNode light) {
        // Builds a new map on every call. _id and updated_at are not put here.
        ContentValues values = new ContentValues();
        // Most flags go in through the Boolean overload, while the received flags further down are
        // put as explicit 1 or 0. readLight reads both kinds through getInt with a
        // greater-than-zero test.
        values.put("alarm", light.enabledFlag);
        values.put("is_armed", light.visible);
        values.put("is_charging", light.charging);
        values.put("is_crmx_connected", light.online);
        values.put("is_crmx_paired", light.locked);
        values.put("is_crmx_receiving_dmx", light.dirty);
        values.put("is_on_ac", light.onAc);
        values.put("is_owner_pin_default", light.ownerPinDefault);
        values.put("is_powered_on", light.ready);
        values.put("is_standby", light.selected);
        values.put("is_tapped", light.active);
        values.put("is_update_available", light.muted);
        values.put("is_update_receiving", light.paired);
        values.put("is_update_fr2_saved", light.inverted);

        values.put("prodid", light.startAddress);
        values.put("hw_rev", light.addressRange);
        values.put("sn", light.lastSeen);

        // Packed into one int that readLight decodes with fromPacked.
        values.put("firmware_version", light.energy.toPacked());
        values.put("batt_level", light.errorCount);
        values.put("rssi", light.rssi);

        values.put("crmx_signal_level", light.capacity);
        values.put("input_select", light.channelState.getInputSelect());
        // Always written as 0, whatever the node holds.
        values.put("input_select_is_auto", 0);
        values.put("input_select_is_latched", light.inputSelectLatched);

        // Slot index 0 goes to the set_1 columns, and so on up to index 3 for set_4.
        values.put("set_1_is_flow", light.flags.isSlotEnabled(0));
        values.put("set_1_num", light.flags.getSlotSet(0));
        values.put("set_1_size", light.flags.getSlotLevel(0));
        values.put("set_1_pos", light.flags.getSlotPosition(0));

        values.put("set_2_is_flow", light.flags.isSlotEnabled(1));
        values.put("set_2_num", light.flags.getSlotSet(1));
        values.put("set_2_size", light.flags.getSlotLevel(1));
        values.put("set_2_pos", light.flags.getSlotPosition(1));

        values.put("set_3_is_flow", light.flags.isSlotEnabled(2));
        values.put("set_3_num", light.flags.getSlotSet(2));
        values.put("set_3_size", light.flags.getSlotLevel(2));
        values.put("set_3_pos", light.flags.getSlotPosition(2));

        values.put("set_4_is_flow", light.flags.isSlotEnabled(3));
        values.put("set_4_num", light.flags.getSlotSet(3));
        values.put("set_4_size", light.flags.getSlotLevel(3));
        values.put("set_4_pos", light.flags.getSlotPosition(3));

        // A string derived from the slots. It is not in PROJECTION, so readLight never reads it
        // back into the node.
        values.put("sets_string", light.flags.formatSortedSets());
        values.put("set_active", light.flags.getSlotStart());
        values.put("set_primary", light.flags.getSlotCount());

        values.put("dmx_address", light.mixer.getDmxAddress());
        values.put("dmx_table", light.mixer.getDmxTable());
        values.put("dmx_pixels", light.mixer.getDmxPixels());
        values.put("dmx_strobe", light.mixer.getDmxStrobe());
        values.put("dmx_fail", light.mixer.getDmxFail());
        values.put("dimmer_curve", light.mixer.getDimmerCurve());

        values.put("ac_fail", light.level);
        values.put("cpu_sn", light.label);
        values.put("name_is_locked", light.connected);
        values.put("capacity_design", light.power);
        values.put("capacity_measured", light.temperature);
        values.put("fuel", light.humidity);
        values.put("batt_current", light.pressure);
        values.put("batt_volt", light.frequency);
        values.put("dcin_volt", light.gain);
        values.put("charger_blocked_for", light.index);


        // Reads indexes 0 to 11, so this needs at least twelve entries in channelValues, as
        // readLight does.
        values.put("cell1", light.channelValues[0]);
        values.put("cell2", light.channelValues[1]);
        values.put("cell3", light.channelValues[2]);
        values.put("cell4", light.channelValues[3]);
        values.put("cell5", light.channelValues[4]);
        values.put("cell6", light.channelValues[5]);
        values.put("cell7", light.channelValues[6]);
        values.put("cell8", light.channelValues[7]);
        values.put("cell9", light.channelValues[8]);
        values.put("cell10", light.channelValues[9]);
        values.put("cell11", light.channelValues[10]);
        values.put("cell12", light.channelValues[11]);
        values.put("cell_count", light.slot);

        values.put("charger_last_error", light.faultCode.code);
        values.put("charger_state", light.chargeState.state);
        values.put("batt_temp", light.ratio);

        values.put("led_temp", light.brightness);
        values.put("mainboard_temp", light.offset);

        values.put("batt_name", light.model);
        values.put("system_power", light.mode);
        values.put("name", light.name);
        // uuid is part of the map, so updateLight also rewrites the uuid column with the same
        // nodeId it uses to address the row.
        values.put("uuid", light.nodeId);

        values.put("rf_deviation", light.limit);

        values.put("broadcast_id", light.group);

        values.put("broadcast_complete_status", light.channelCount);

        values.put("broadcast_version", light.maxEnergy.toPacked());
        values.put("broadcast_prodid", light.broadcastProdId);
        values.put("broadcast_hwrev", light.broadcastHwRev);
        values.put("broadcast_filename", light.serial);

        values.put("tapping_token", light.tappingToken);
        values.put("runtime", light.runtime);

        values.put("is_up_to_date", light.upToDate);
        // These three flags are put as ints rather than Booleans. readLight handles either form.
        values.put("info_received", light.infoReceived ? 1 : 0);
        values.put("name_received", light.nameReceived ? 1 : 0);
        values.put("sets_received", light.setsReceived ? 1 : 0);
        return values;
    }


    /**
     * For testing, reads every projection column at the cursor's current position as a string.
     *
     * @param cursor positioned at some entry in the lights database
     * @return the column values, in projection order
     */
    public static String[] cursorToStrings(Cursor cursor) {
        // The result has one entry per PROJECTION column, in the same order. The type is checked
        // for each column of the current row, so a NULL or blob value becomes an empty string. For
        // example, a batt_temp of 21.5 gives "21.5", and a NULL name gives "".
        String[] bundle = new String[PROJECTION.length];
        int i = 0;
        for (String num : PROJECTION) {
            // The cursor must contain every PROJECTION column, as one from loadByUuid does.
            int idx = cursor.getColumnIndex(num);
            switch (cursor.getType(idx)) {
                case Cursor.FIELD_TYPE_FLOAT:
                    bundle[i] = "" + cursor.getFloat(idx);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    bundle[i] = "" + cursor.getInt(idx);
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    bundle[i] = cursor.getString(idx);
                    break;
                default:
                    bundle[i] = "";
            }
            i++;
        }
        return bundle;
    }

    /**
     * @param uuid
     * @return the LightNode for the given node, retrieved from data loaded from database
     */
    public static LightNode loadByUuid(long uuid) {
        // Returns null only when there is no context or the resolver gives no cursor.
        LightNode tmp = null;
        if (appContext != null) {
            // For example, uuid 42 gives CONTENT_URI/uuid/42, the same form as the handler's
            // getNodeUri.
            final Uri querySpecificUri = Uri.parse(LightsContentProvider.CONTENT_URI + "/uuid/" + uuid);
            // ContentResolver.query runs on the calling thread, so this call blocks until the
            // provider answers.
            Cursor cursor = appContext.getContentResolver().query(querySpecificUri, PROJECTION, null, null, null);

            if (cursor != null) {
                // When the query finds no row, moveToFirst fails and the cursor counts as past its
                // end. readLight then returns the blank LightNode passed to it, so the caller gets
                // an empty node rather than null.
                cursor.moveToFirst();
                tmp = LightsDbHelper.readLight(cursor, new LightNode());
                // Closed right after reading; the returned node keeps no reference to the cursor.
                cursor.close();
            }
        }
        return tmp;
    }

    /**
     * Asynchronously delete the light with the given UUID.
     *
     * @param uuid
     */
    public static void deleteByUuid(long uuid) {
        if (appContext != null) {
            // The delete is queued on the shared handler and runs on its worker thread, so this
            // returns before the row is removed.
            queryHandler.deleteNode(uuid);
        }
    }

    public static void removeByUuid(long uuid) {
        // Queues the same per-uuid delete, and does nothing while the shared handler has not been
        // created.
        if (queryHandler != null) {
            queryHandler.deleteNode(uuid);
        }
    }

    /**
     * Deletes ALL data contained in the lights table in the content provider.
     */
    public static void deleteAll() {
        if (queryHandler != null) {
            // Deletes on the table uri with no selection, so the request covers every row of the
            // table.
            queryHandler.deleteAll();
        }
    }

    /**
     * Insert the given light into the content provider database
     *
     * @param light
     */
    public static void insertLight(LightNode light) {
        if (queryHandler == null)
            return;
        // Every column that toContentValues writes goes into the insert. The token is the one that
        // updateLight and setUpdateNow also use.
        final ContentValues values = toContentValues(light);
        queryHandler.startInsert(LightsQueryHandler.TOKEN_MODIFY, null, LightsContentProvider.CONTENT_URI, values);
    }

    /**
     * Update an existing light by its UUID
     *
     * @param light
     */
    public static void updateLight(LightNode light) {
        if (queryHandler == null)
            return;
        // The row is chosen by nodeId, so it must already be set. For example, 42 gives
        // CONTENT_URI/uuid/42.
        final Uri machineSpecificUri = Uri.parse(LightsContentProvider.CONTENT_URI + "/uuid/" + light.nodeId);
        final ContentValues values = toContentValues(light);
        // Runs off the calling thread and writes every column that toContentValues produces,
        // overwriting the stored values with the node's current ones.
        queryHandler.startUpdate(LightsQueryHandler.TOKEN_MODIFY, null, machineSpecificUri, values, null, null);
    }

    /**
     * @param values to update with
     * @param where  selection string
     */
    public static void updateWhere(ContentValues values, String where) {
        if (queryHandler == null)
            return;
        final Uri machineSpecificUri = LightsContentProvider.CONTENT_URI;
        // where is passed as is, with no selection arguments, on the table uri. Its own token lets
        // completion handling tell it apart from single-row updates.
        queryHandler.startUpdate(LightsQueryHandler.TOKEN_MODIFY_WHERE, null, machineSpecificUri, values, where, null);
    }

    /**
     * Sends an "update_now" update for all lights to the content provider.
     */
    public static void setUpdateNow() {
        ContentValues values = new ContentValues();
        final Uri machineSpecificUri = LightsContentProvider.CONTENT_URI;
        // A single column, sent to the table uri with no selection.
        values.put("update_now", 1);
        queryHandler.startUpdate(LightsQueryHandler.TOKEN_MODIFY, null, machineSpecificUri, values, null, null);
    }

    public static void applyBatch(ArrayList<ContentProviderOperation> operations) {
        if (DEBUG)
            Log.i(TAG, "applyBatch");
        // The batch runs in the background through the handler's task, so this returns before any
        // operation is applied.
        if (queryHandler != null) {
            queryHandler.applyBatch(operations);
        }
    }

    /**
     * Notify of a content change, naively, without specifying any particular node
     */
    public static void notifyChanged() {
        // Notifies observers of the table uri without naming any row, so each observer has to
        // re-query to learn what changed.
        appContext.getContentResolver().notifyChange(LightsContentProvider.CONTENT_URI, null);
    }

}
