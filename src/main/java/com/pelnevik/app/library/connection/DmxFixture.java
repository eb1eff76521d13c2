/*
 * Holds one DMX fixture's settings: start address, fixture type, multiplier, strobe mode, channel
 * layout and intensity mode. Each range-checked setter leaves the old value in place when given an
 * out-of-range value, and alias accessors expose the same fields under the lights table's names.
 * buildChannelLayout combines these settings with the target's pixel count from the core service.
 * It produces a numbered text list of channel names and the total channel count by picking a name
 * table per fixture type and adding per-light or shared strobe channels. buildChannelNames formats
 * one table's entries starting from a given channel number.
 */
package com.pelnevik.app.library.connection;

import android.content.Context;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CoreService;

import java.util.Locale;

public class DmxFixture {

    public static final int OPTION_0 = 0;
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;

    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;

    public static final int PRESET_0 = 0;
    public static final int PRESET_1 = 1;
    public static final int PRESET_2 = 2;

    public static final int SUBTYPE_0 = 0;
    public static final int SUBTYPE_1 = 1;
    public static final int SUBTYPE_2 = 2;
    public static final int SUBTYPE_3 = 3;

    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;

    /**
     * Stays 0 until setAddress or setDmxAddress receives a value from 1 to 512.
     */
    private int address;
    private int fixtureType;
    /**
     * buildChannelLayout compares this with OPTION_0 and OPTION_1. setMultiplier rejects 0, so 0
     * can only be stored through setDmxPixels.
     */
    private int multiplier;
    private int strobeMode;
    private int extra;
    private int channelLayout;
    private int intensityMode;

    public int getAddress() {
        return address;
    }

    public String getAddressText() {
        // Zero-pads to three digits, for example 7 gives "007" and 512 gives "512".
        return String.format(Locale.ENGLISH, "%03d", address);
    }

    public int getFixtureType() {
        return fixtureType;
    }

    public int getMultiplier() {
        return this.multiplier;
    }

    public int getStrobeMode() {
        return this.strobeMode;
    }

    public int getChannelLayout() {
        return this.channelLayout;
    }

    public int getIntensityMode() {
        return this.intensityMode;
    }

    public void setAddress(int address) {
        // Valid DMX addresses are 1 to 512; 0, 513 or a negative value is ignored and the previous
        // address is kept.
        if (address > 0 && address < 513)
            this.address = address;
    }

    /**
     * Accepts 0 to 9, matching TYPE_0 to TYPE_9, and ignores any other value.
     */
    public void setFixtureType(int type) {
        if (type >= 0 && type <= 9)
            this.fixtureType = type;
    }

    public void setStrobeMode(int option) {
        if (option >= 0 && option <= 2)
            this.strobeMode = option;
    }

    /**
     * Accepts only counts above 0, so zero and negative values leave the field unchanged.
     */
    public void setMultiplier(int count) {
        if (count > 0)
            this.multiplier = count;
    }

    public void setChannelLayout(int option) {
        if (option >= 0 && option <= 3)
            this.channelLayout = option;
    }

    public void setIntensityMode(int mode) {
        if (mode >= 0 && mode <= 4)
            this.intensityMode = mode;
    }

    /**
     * Stores any value without a range check.
     */
    public void setExtra(int extra) {
        this.extra = extra;
    }

    // The names the lights table and the ack frames use: address, DMX table (= fixture type),
    // pixels (= multiplier, where 0 is one pixel), strobe, DMX fail (= channel layout) and
    // dimmer curve (= intensity mode).
    public int getDmxAddress() {
        return getAddress();
    }

    public void setDmxAddress(int address) {
        setAddress(address);
    }

    public int getDmxTable() {
        return fixtureType;
    }

    public void setDmxTable(int type) {
        setFixtureType(type);
    }

    public int getDmxPixels() {
        return multiplier;
    }

    public void setDmxPixels(int pixels) {
        // Writes the field directly, skipping setMultiplier's check, so 0 and negative values are
        // stored as given.
        this.multiplier = pixels;
    }

    public int getDmxStrobe() {
        return strobeMode;
    }

    public void setDmxStrobe(int option) {
        setStrobeMode(option);
    }

    public int getDmxFail() {
        return channelLayout;
    }

    public void setDmxFail(int option) {
        setChannelLayout(option);
    }

    public int getDimmerCurve() {
        return intensityMode;
    }

    public void setDimmerCurve(int mode) {
        setIntensityMode(mode);
    }

    /**
     * Each array lists string resource IDs; every entry becomes one numbered channel line, so an
     * array's length is the number of channels it adds per use.
     */
    private static final int[] STROBE_CHANNELS = {
            R.string.dmx_channel_name_strobe,
    };

    /**
     * A one-channel filler labelled "none", which TYPE_0 uses between lights that get no strobe
     * channel.
     */
    private static final int[] NO_CHANNELS = {
            R.string.none,
    };

    private static final int[] DIMMER_RGB_CHANNELS = {
            R.string.dmx_channel_name_dimmer,
            R.string.dmx_channel_name_red,
            R.string.dmx_channel_name_green,
            R.string.dmx_channel_name_blue,
    };

    private static final int[] DIMMER_RGBW_CHANNELS = {
            R.string.dmx_channel_name_dimmer,
            R.string.dmx_channel_name_red,
            R.string.dmx_channel_name_green,
            R.string.dmx_channel_name_blue,
            R.string.dmx_channel_name_white,
    };

    private static final int[] DIMMER_RGBAW_CHANNELS = {
            R.string.dmx_channel_name_dimmer,
            R.string.dmx_channel_name_red,
            R.string.dmx_channel_name_green,
            R.string.dmx_channel_name_blue,
            R.string.dmx_channel_name_amber,
            R.string.dmx_channel_name_white,
    };

    private static final int[] RGBAW_CHANNELS = {
            R.string.dmx_channel_name_red,
            R.string.dmx_channel_name_green,
            R.string.dmx_channel_name_blue,
            R.string.dmx_channel_name_amber,
            R.string.dmx_channel_name_white,
    };

    private static final int[] RGBW_CHANNELS = {
            R.string.dmx_channel_name_red,
            R.string.dmx_channel_name_green,
            R.string.dmx_channel_name_blue,
            R.string.dmx_channel_name_white,
    };

    private static final int[] RGB_CCT_CHANNELS = {
            R.string.dmx_channel_name_red,
            R.string.dmx_channel_name_green,
            R.string.dmx_channel_name_blue,
            R.string.dmx_channel_name_cct,
            R.string.dmx_channel_name_brightness,
            R.string.dmx_channel_name_index_color,
    };

    private static final int[] RGB_CHANNELS = {
            R.string.dmx_channel_name_red,
            R.string.dmx_channel_name_green,
            R.string.dmx_channel_name_blue,
    };

    private static final int[] RGB_ALT_CHANNELS = {
            R.string.dmx_channel_name_red,
            R.string.dmx_channel_name_green,
            R.string.dmx_channel_name_blue,
    };

    /**
     * Holds 13 entries, which TYPE_2 uses as 13 channels per light.
     */
    private static final int[] EXTENDED_CHANNELS = {
            R.string.dmx_channel_name_brightness,
            R.string.dmx_channel_name_strobe,
            R.string.dmx_channel_name_program,
            R.string.dmx_channel_name_speed,
            R.string.dmx_channel_name_fade,
            R.string.dmx_channel_name_direction,
            R.string.dmx_channel_name_size,
            R.string.dmx_channel_name_offset,
            R.string.dmx_channel_name_restart_program,
            R.string.dmx_channel_name_index_color1,
            R.string.dmx_channel_name_index_color2,
            R.string.dmx_channel_name_index_color3,
            R.string.dmx_channel_name_index_color4,

    };

    /**
     * Holds 21 entries: nine control channels followed by four red, green and blue groups, which
     * TYPE_3 uses as 21 channels per light.
     */
    private static final int[] MULTI_RGB_CHANNELS = {
            R.string.dmx_channel_name_brightness,
            R.string.dmx_channel_name_strobe,
            R.string.dmx_channel_name_program,
            R.string.dmx_channel_name_speed,
            R.string.dmx_channel_name_fade,
            R.string.dmx_channel_name_direction,
            R.string.dmx_channel_name_size,
            R.string.dmx_channel_name_offset,
            R.string.dmx_channel_name_restart_program,
            R.string.dmx_channel_name_red,
            R.string.dmx_channel_name_green,
            R.string.dmx_channel_name_blue,
            R.string.dmx_channel_name_red,
            R.string.dmx_channel_name_green,
            R.string.dmx_channel_name_blue,
            R.string.dmx_channel_name_red,
            R.string.dmx_channel_name_green,
            R.string.dmx_channel_name_blue,
            R.string.dmx_channel_name_red,
            R.string.dmx_channel_name_green,
            R.string.dmx_channel_name_blue,
    };


    /**
     * An inner, non-static class, so each instance is tied to a DmxFixture; buildChannelLayout
     * creates and fills one instance per call.
     */
    public class ChannelLayout {
        public String description;
        public int channelCount;
    }

    private String buildChannelNames(int[] channels, int startNum, int lightNum, boolean longVersion, Context context, int multiplier) {

        String result = "";
        int num = startNum;
        for (int key : channels) {
            result += num;
            num++;
            result += ": ";
            result += context.getResources().getString(R.string.tab);
            result += context.getResources().getString(R.string.tab);
            result += context.getResources().getString(key);
            // A multiplier of 0 or 1 omits the light number; the shared strobe calls pass 0 to get
            // a bare name.
            if (multiplier > 1) {
                result += " " + lightNum;
            }
            result += "\n";
        }
        return result;

    }

    /**
     * Returns null while the core service is not running. startNum is the channel number given to
     * the first line, and later lines continue from it.
     */
    public ChannelLayout buildChannelLayout(int collectionId, int targetId, boolean longVersion, Context context, int startNum) {

        CoreService coreService = MyApplication.instance.getCoreService();
        if (coreService == null) return null;

        ChannelLayout result = new ChannelLayout();

        // The model's pixel count is used as the light count.
        int targetCount = coreService.getTarget(collectionId, targetId).pixels;
        // OPTION_0 gives one light and OPTION_1 gives pixels / 4, so 10 pixels become 2 lights;
        // any other value keeps the full pixel count.
        int multiplier;
        // OPTION_0 collapses to a single light and OPTION_1 divides by four with integer division,
        // so 3 pixels give 0 lights and no colour channels.
        if (this.getMultiplier() == DmxFixture.OPTION_0) targetCount = 1;
        else if (this.getMultiplier() == DmxFixture.OPTION_1) targetCount = targetCount / 4;

        // Strobe OPTION_2 adds no strobe, OPTION_0 adds one shared strobe, and any other mode adds
        // one strobe per light. With a single light the per-light mode gives a multiplier of 1, so
        // it behaves like the shared case.
        if (this.getStrobeMode() == DmxFixture.OPTION_2) multiplier = 0;
        else if (this.getStrobeMode() == DmxFixture.OPTION_0) multiplier = 1;
        else multiplier = targetCount;

        result.channelCount = 0;
        result.description = "";

        // Types 4 to 9 follow one pattern: each light gets its table, with a strobe after each
        // light when multiplier > 1, or one strobe at the end when multiplier == 1. For example,
        // TYPE_7 with 2 lights uses 4+1+4+1 = 10 channels per light, or 4+4+1 = 9 with a shared
        // strobe.
        switch (this.getFixtureType()) {

            case DmxFixture.TYPE_9: {//"Intensity RGBAW"
                for (int i = 0; i < targetCount; i++) {
                    // Adding channelCount to startNum gives the next free channel number, so
                    // numbering runs on across lights.
                    result.description += buildChannelNames(DIMMER_RGBAW_CHANNELS, startNum + result.channelCount, i, longVersion, context, targetCount);
                    result.channelCount += DIMMER_RGBAW_CHANNELS.length;

                    if (multiplier > 1) {
                        result.description += buildChannelNames(STROBE_CHANNELS, startNum + result.channelCount, i, longVersion, context, multiplier);
                        result.channelCount += STROBE_CHANNELS.length;
                    }
                }

                if (multiplier == 1) {
                    // Added even when targetCount is 0, for example 3 pixels under OPTION_1, which
                    // leaves this single strobe channel as the only output.
                    result.description += buildChannelNames(STROBE_CHANNELS, startNum + result.channelCount, 0, longVersion, context, 0);
                    result.channelCount += STROBE_CHANNELS.length;
                }
                break;
            }
            case DmxFixture.TYPE_8: {//"Intensity RGBW"
                for (int i = 0; i < targetCount; i++) {
                    result.description += buildChannelNames(DIMMER_RGBW_CHANNELS, startNum + result.channelCount, i, longVersion, context, targetCount);
                    result.channelCount += DIMMER_RGBW_CHANNELS.length;

                    if (multiplier > 1) {
                        result.description += buildChannelNames(STROBE_CHANNELS, startNum + result.channelCount, i, longVersion, context, multiplier);
                        result.channelCount += STROBE_CHANNELS.length;
                    }
                }

                if (multiplier == 1) {
                    result.description += buildChannelNames(STROBE_CHANNELS, startNum + result.channelCount, 0, longVersion, context, 0);
                    result.channelCount += STROBE_CHANNELS.length;
                }
                break;
            }
            case DmxFixture.TYPE_7: {//"Intensity RGB"
                for (int i = 0; i < targetCount; i++) {
                    result.description += buildChannelNames(DIMMER_RGB_CHANNELS, startNum + result.channelCount, i, longVersion, context, targetCount);
                    result.channelCount += DIMMER_RGB_CHANNELS.length;

                    if (multiplier > 1) {
                        result.description += buildChannelNames(STROBE_CHANNELS, startNum + result.channelCount, i, longVersion, context, multiplier);
                        result.channelCount += STROBE_CHANNELS.length;
                    }
                }

                if (multiplier == 1) {
                    result.description += buildChannelNames(STROBE_CHANNELS, startNum + result.channelCount, 0, longVersion, context, 0);
                    result.channelCount += STROBE_CHANNELS.length;
                }
                break;
            }

            case DmxFixture.TYPE_6: {//"RGBW"
                for (int i = 0; i < targetCount; i++) {
                    result.description += buildChannelNames(RGBW_CHANNELS, startNum + result.channelCount, i, longVersion, context, targetCount);
                    result.channelCount += RGBW_CHANNELS.length;

                    if (multiplier > 1) {
                        result.description += buildChannelNames(STROBE_CHANNELS, startNum + result.channelCount, i, longVersion, context, multiplier);
                        result.channelCount += STROBE_CHANNELS.length;
                    }
                }
                if (multiplier == 1) {
                    result.description += buildChannelNames(STROBE_CHANNELS, startNum + result.channelCount, 0, longVersion, context, 0);
                    result.channelCount += STROBE_CHANNELS.length;
                }
                break;
            }
            case DmxFixture.TYPE_5: {//"RGB + CCT"
                for (int i = 0; i < targetCount; i++) {
                    result.description += buildChannelNames(RGB_CCT_CHANNELS, startNum + result.channelCount, i, longVersion, context, targetCount);
                    result.channelCount += RGB_CCT_CHANNELS.length;

                    if (multiplier > 1) {
                        result.description += buildChannelNames(STROBE_CHANNELS, startNum + result.channelCount, i, longVersion, context, multiplier);
                        result.channelCount += STROBE_CHANNELS.length;
                    }
                }
                if (multiplier == 1) {
                    result.description += buildChannelNames(STROBE_CHANNELS, startNum + result.channelCount, 0, longVersion, context, 0);
                    result.channelCount += STROBE_CHANNELS.length;
                }
                break;
            }
            case DmxFixture.TYPE_4: {//"RGBAW"
                for (int i = 0; i < targetCount; i++) {
                    result.description += buildChannelNames(RGBAW_CHANNELS, startNum + result.channelCount, i, longVersion, context, targetCount);
                    result.channelCount += RGBAW_CHANNELS.length;

                    if (multiplier > 1) {
                        result.description += buildChannelNames(STROBE_CHANNELS, startNum + result.channelCount, i, longVersion, context, multiplier);
                        result.channelCount += STROBE_CHANNELS.length;
                    }
                }
                if (multiplier == 1) {
                    result.description += buildChannelNames(STROBE_CHANNELS, startNum + result.channelCount, 0, longVersion, context, 0);
                    result.channelCount += STROBE_CHANNELS.length;
                }
                break;
            }

        // Lists every light's three channels first, then multiplier strobe channels grouped
        // together (0, 1 or one per light).
        case DmxFixture.TYPE_1: {//"RGB"
            for (int i = 0; i < targetCount; i++) {
                result.description += buildChannelNames(RGB_ALT_CHANNELS, startNum + result.channelCount, i, longVersion, context, targetCount);
                // RGB_ALT_CHANNELS and RGB_CHANNELS both hold three entries, so this count matches
                // the lines just written.
                result.channelCount += RGB_CHANNELS.length;
            }
            for (int i = 0; i < multiplier; i++) {
                result.description += buildChannelNames(STROBE_CHANNELS, startNum + result.channelCount, i, longVersion, context, multiplier);
                result.channelCount += STROBE_CHANNELS.length;
            }
            break;
        }
        // Interleaves channels: each light's RGB is followed by a strobe while i < multiplier,
        // otherwise by a "none" filler except after the last light. For example, 3 lights with a
        // shared strobe give R G B S, R G B none, R G B, which is 11 channels.
        case DmxFixture.TYPE_0: {
            for (int i = 0; i < targetCount; i++) {
                result.description += buildChannelNames(RGB_CHANNELS, startNum + result.channelCount, i, longVersion, context, targetCount);
                result.channelCount += RGB_CHANNELS.length;
                if (multiplier > i) {
                    result.description += buildChannelNames(STROBE_CHANNELS, startNum + result.channelCount, i, longVersion, context, multiplier);
                    result.channelCount += STROBE_CHANNELS.length;
                } else if (i + 1 != targetCount) {
                    result.description += buildChannelNames(NO_CHANNELS, startNum + result.channelCount, i, longVersion, context, 0);
                    result.channelCount += NO_CHANNELS.length;
                }
            }
			break;
        }
        // Strobe is part of this table, so the strobe mode adds nothing here.
        case DmxFixture.TYPE_3: {//"Multiparameter RGB"
            for (int i = 0; i < targetCount; i++) {
                result.description += buildChannelNames(MULTI_RGB_CHANNELS, startNum + result.channelCount, i, longVersion, context, targetCount);
                result.channelCount += MULTI_RGB_CHANNELS.length;
            }
            break;
        }

        // Adds 13 channels per light, with no separate strobe.
        case DmxFixture.TYPE_2: {
            for (int i = 0; i < targetCount; i++) {
                result.description += buildChannelNames(EXTENDED_CHANNELS, startNum + result.channelCount, i, longVersion, context, targetCount);
                result.channelCount += EXTENDED_CHANNELS.length;
            }
            break;
        }
    }

        // The tab string is appended in every case, including when no lights were listed.
        result.description+=context.getString(R.string.tab);

        return result;
    }
}
