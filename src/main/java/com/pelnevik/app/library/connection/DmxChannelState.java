package com.pelnevik.app.library.connection;

public class DmxChannelState {
    /**
     * A raw value of 255 is a special marker that setRaw treats apart from the bit layout below.
     */
    public static final int FULL_VALUE = 255;   // 0xFF

    public static final int LEVEL_0 = 0x00;
    public static final int LEVEL_1 = 0x01;
    public static final int LEVEL_2 = 0x02;
    public static final int LEVEL_3 = 0x03;
    public static final int LEVEL_4 = 0x04;
    public static final int LEVEL_5 = 0x05;
    public static final int LEVEL_8 = 0x08;

    private int level;
    private boolean forced;
    private boolean enabled;
    private boolean known = false;  // Default state is 'unknown', until a value is set

    public boolean isForced() {
        return forced;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Forced but disabled channels report the full value, not the stored level.
     */
    public int getValue() {
        if (forced && !enabled)
            return FULL_VALUE;
        return level;
    }

    public int getDisplayValue() {
        if (forced)
            return LEVEL_8;
        return level;
    }

    public boolean isKnown() {
        return known;
    }

    /**
     * Other raw values split into bit 3 as the forced (auto) flag and the low 3 bits as the level,
     * e.g. 13 gives forced with level 5.
     */
    public void setRaw(int value) {
        if (value == FULL_VALUE) {
            level = LEVEL_2;
            forced = true;
            enabled = false;
        } else {
            forced = (value & 0x08) > 0;
            enabled = true;
            level = value & 0x07;
        }
        known = true;
    }

    // The input select byte as the light reports it, and the value shown for it
    public void setInputSelect(int raw) {
        setRaw(raw);
    }

    public int getInputSelect() {
        return getDisplayValue();
    }

    // Sets state back to unknown
    public void reset() {
        // Only the known flag is cleared; level and flags keep their last values.
        known = false;
    }
}
