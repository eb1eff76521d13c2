/*
 * Mutable record of one light's reported values, held in public fields that other code reads and
 * writes. The constructor gives every object and string field a non-null starting value, while
 * numbers and booleans keep Java's zero and false. Two inner classes turn numeric fault and charge
 * codes into labels, and describeFlags and getSignalText format values for display.
 */
package com.pelnevik.app.library.connection;

import com.pelnevik.app.library.firmware.FirmwareVersion;

// State of a single light
public class LightNode {
    public static final int FLAG_1 = 0x01;
    public static final int FLAG_2 = 0x02;
    public static final int FLAG_4 = 0x04;

    public long time;
    public long createdAt;

    public boolean dirty;
    public boolean online;
    public boolean paired;
    public boolean selected;
    public boolean active;
    public boolean locked;
    public boolean muted;
    public boolean inverted;
    public boolean connected;
    public boolean visible;
    public boolean ready;
    public boolean enabledFlag;
    public boolean ignoredFlag;
    public boolean inventoryFlag;
    public boolean charging;
    public boolean updating;
    public boolean blinking;
    public boolean identifying;
    public boolean hidden;
    public boolean favorite;

    public int index;

    /**
     * startAddress and addressRange are passed to the fixture's buildChannelLayout by DmxWizard.
     */
    public int startAddress;

    public int addressRange;

    public long lastSeen;

    public FirmwareVersion energy;

    public int phase;
    // RSSI in dBm
    public int rssi;
    public float signalLevel;
    public int cycle;

    /**
     * Starts with known false until DmxChannelState.setRaw is called on it.
     */
    public DmxChannelState channelState;

    public SlotAssignment flags;

    /**
     * DmxWizard calls buildChannelLayout on this to get the node's channel count and table text.
     */
    public DmxFixture mixer;

    public int capacity;

    public String model;

    public boolean paused;

    public int count;
    public int mode;

    public float scale;
    public float power;
    public float ratio;
    public float frequency;
    public float gain;
    public float gridVoltage;
    public float voltage;
    public float current;

    public int channelCount;
    /**
     * The constructor sizes this array to 12 entries.
     */
    public int[] channelValues;
    public int group;
    public int errorCount;

    public FaultCode faultCode;
    public ChargeState chargeState;

    public float charge;
    public float brightness;
    public float pressure;

    public String serial;

    public float temperature;

    /**
     * DmxWizard uses this as the heading of the node's block in the address table.
     */
    public String name;

    /**
     * DmxWizard uses this as the target id of each address command.
     */
    public long nodeId;

    public float humidity;

    public float limit;
    public int errorRate;

    public FirmwareVersion maxEnergy;

    public int crc;
    public int slot;

    public String label;

    public int level;
    public int status;
    public int type;

    // Values read from the lights table that have no field above
    public long updatedAt;
    public boolean upToDate;
    public boolean inputSelectLatched;
    public boolean ownerPinDefault;
    public boolean onAc;
    public boolean infoReceived;
    public boolean moreInfoReceived;
    public boolean nameReceived;
    public boolean setsReceived;
    public float offset;
    public int broadcastProdId;
    public int broadcastHwRev;
    public int tappingToken;
    public int runtime;
    public int hours;
    public int batteryWear;
    public int batteryQuality;
    public float pwmFps;
    public float pwmFrequency;
    // CRMX receiver fitted; no frame or column reports it yet, so it stays false
    public boolean crmxInstalled;

    /**
     * An inner, non-static class, so each instance belongs to a LightNode; codes 7 and 9 both read
     * OVERCHARGE, and 0 or any unlisted code reads NONE.
     */
    public class FaultCode {
        public int code;

        @Override
        public String toString() {
            switch (code) {
                case 1:
                    return "BATTERY DISCONNECTED";
                case 2:
                    return "COMMUNICATION ERROR";
                case 3:
                    return "TOO COLD";
                case 4:
                    return "TOO HOT";
                case 5:
                    return "CELL OVERVOLTAGE";
                case 6:
                    return "PACK UNBALANCED";
                case 7:
                case 9:
                    return "OVERCHARGE";
                case 8:
                    return "TIMEOUT";
                default:
                    return "NONE";
            }
        }
    }

    /**
     * Codes 0 to 8 map to labels; any other value, including negatives, gives an empty string.
     */
    public class ChargeState {
        public int state;

        @Override
        public String toString() {
            switch (state) {
                case 0:
                    return "OFF";
                case 1:
                    return "STOP";
                case 2:
                    return "ERROR";
                case 3:
                    return "FULL";
                case 4:
                    return "START";
                case 5:
                    return "PRECHARGE";
                case 6:
                    return "CC PHASE";
                case 7:
                    return "CV PHASE";
                case 8:
                    return "BALANCING";
                default:
                    return "";
            }
        }
    }

    /**
     * Non-null defaults here let callers read nested objects and strings without null checks.
     */
    public LightNode() {
        // Initialise version, DMX and fixture objects
        energy = new FirmwareVersion(0, 0, 0, 3);
        channelState = new DmxChannelState();
        flags = new SlotAssignment();
        mixer = new DmxFixture();
        model = "";
        channelValues = new int[12];
        faultCode = new FaultCode();
        chargeState = new ChargeState();
        brightness = 0.0F;
        serial = "";
        name = "";
        nodeId = 0L;
        maxEnergy = new FirmwareVersion(0, 0, 0, 3);
        label = "";
    }

    public String describeFlags() {
        // With no slot set the result is the empty string, not null.
        if (!flags.hasAnySlotSet())
            return "";

        String description = "";
        // SlotAssignment holds four slots
        for (int i = 0; i < 4; ++i) {
            // Zero slots are skipped, and commas go only between entries, so slots 3, 0, 5, 0 give
            // "3,5".
            if (flags.getSlotSet(i) != 0) {
                if (description.length() > 0)
                    description += ",";
                description += flags.getSlotSet(i);
            }
        }
        return description;
    }

    public String getSignalText() {
        // For example, an rssi of -67 gives "-67 dBm".
        return rssi + " dBm";
    }
}
