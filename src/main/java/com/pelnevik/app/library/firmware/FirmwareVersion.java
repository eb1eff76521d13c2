/*
 * Represents a major.minor.patch firmware version with a region, parsed from a dotted string or
 * unpacked from an int. Versions are ordered by packing major, minor and patch into one int, so
 * the region never affects compareTo or isAtLeast.
 */
package com.pelnevik.app.library.firmware;

import java.util.Locale;

/**
 * Firmware version of a device
 */
public class FirmwareVersion {
    public static final int NONE = 0;
    public static final int REGION_US = 1;
    public static final int REGION_EU = 2;
    public static final int REGION_ANY = 3;

    private int major = 1;
    private int minor = 0;
    private int patch = 0;
    private int region = NONE; // One of NONE, REGION_US, REGION_EU or REGION_ANY
    private boolean valid = false;

    /**
     * Needs four dot-separated parts. A missing part or a non-numeric number throws inside the try
     * and resets the version to 1.0.0 with no region and valid false, e.g. "5.2.8" alone fails on
     * the fourth part. An unrecognized region code still parses, giving NONE with valid true.
     */
    public void parse(String version) {
        String[] vParts = version.split("\\.");
        try {
            major = Integer.parseInt(vParts[0]);
            minor = Integer.parseInt(vParts[1]);
            patch = Integer.parseInt(vParts[2]);
            region = FirmwareVersion.regionFromCode(vParts[3]);
            valid = true;
        } catch (Exception e) {
            major = 1;
            minor = 0;
            patch = 0;
            region = NONE;
            valid = false;
        }
    }

    private static int regionFromCode(String code) {
        int ret = NONE;

        if (code.equals("EU")){
            ret = REGION_EU;
        } else if (code.equals("US")) {
            ret = REGION_US;
        }
        return ret;
    }

    /**
     * Leaves valid false, so versions built this way report isValid() as false.
     */
    public FirmwareVersion(int major, int minor, int patch, int region) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.region = region;
    }

    public FirmwareVersion(String version) {
        parse(version);
    }

    public void invalidate() { valid = false; }
    public boolean isValid() { return valid; }
    public int getMajor() {
        return major;
    }
    public int getMinor() {
        return minor;
    }
    public int getPatch() {
        return patch;
    }
    public int getRegion() {
        return region;
    }

    @Override
    public String toString() {
        if (region == NONE) {
            return String.format(Locale.ENGLISH, "%d.%d.%d", major, minor, patch);
        } else {
            return String.format(Locale.ENGLISH, "%d.%d.%d %s", major, minor, patch, (region == REGION_ANY ? "" : (region == NONE ? "U" : (region == REGION_EU ? "EU" : "US"))));
        }
    }

    /**
     * Each part is masked to its low 8 bits, e.g. 5.2.8 packs to 0x050208, so only parts from 0 to
     * 255 compare in their true order.
     */
    public int toPacked() {
        return (major & 0xFF) << 16 |
            (minor & 0xFF) << 8 |
            (patch & 0xFF) << 0;
    }

    /**
     * Sets the region to REGION_ANY, for which toString appends a space followed by empty region
     * text.
     */
    public void fromPacked(int packed) {
        major = packed >> 16 & 0xFF;
        minor = packed >> 8 & 0xFF;
        patch = packed >> 0 & 0xFF;
        valid = true;
        region = REGION_ANY;
    }

    public boolean isAtLeast(int major, int minor, int patch) {
        return (this.compareTo(new FirmwareVersion(major, minor, patch, 0)) >= 0);
    }

    public int compareTo(FirmwareVersion other) {
        if (this.toPacked() > other.toPacked()) {
            return 1;
        } else if (this.toPacked() < other.toPacked()) {
            return -1;
        } else {
            return 0;
        }
    }
}
