/*
 * Holds a point in time as a Date at whole-second precision and converts it to and from 16
 * uppercase hex characters: the Unix seconds as a big-endian 8-byte value. The static toHex and
 * fromHex do the byte and hex work and are also used by PowerSettings for its schedule payloads.
 */
package com.pelnevik.app.library.bluetooth;

import android.util.Log;

import com.pelnevik.app.library.config.Config;

import java.util.Date;

public class PortableUtc {
    public static final String TAG = "PortableUtc";
    public static final boolean DEBUG = Config.DEBUG;
    protected static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    private Date mDate = null;

    public PortableUtc() {
        // Milliseconds are divided away, so the stored time is truncated to the second.
        setUnixSeconds(Long.valueOf(System.currentTimeMillis() / 1000));
    }

    public PortableUtc(Long unixSeconds) {
        setUnixSeconds(unixSeconds);
    }

    public PortableUtc(Date date) {
        this.mDate = date;
    }

    /**
     * Encodes the first count bytes as uppercase hex, two characters per byte; bytes must hold at
     * least count bytes.
     */
    public static String toHex(byte[] bytes, int count) {
        char[] chars = new char[(count * 2)];
        for (int i = 0; i < count; i++) {
            // Masking with 255 turns a negative byte into 0..255, so (byte) -1 encodes as "FF".
            int value = bytes[i] & 255;
            chars[i * 2] = HEX_CHARS[value >>> 4];
            chars[(i * 2) + 1] = HEX_CHARS[value & 15];
        }
        return new String(chars);
    }

    /**
     * Reads two characters per byte. An odd length throws from charAt, and a non-hex character
     * makes Character.digit return -1, which is folded into the byte instead of throwing.
     */
    public static byte[] fromHex(String hex) {
        int length = hex.length();
        byte[] bytes = new byte[(length / 2)];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    public Long getUnixSeconds() {
        // A null date reads as 0 seconds.
        return this.mDate == null ? 0L : this.mDate.getTime() / 1000;
    }

    /**
     * When a Date is already held it is changed in place with setTime, so a Date passed to the
     * constructor or setDate is changed too.
     */
    public void setUnixSeconds(Long unixSeconds) {
        if (this.mDate == null) {
            this.mDate = new Date(unixSeconds.longValue() * 1000);
        } else {
            this.mDate.setTime(unixSeconds.longValue() * 1000);
        }
    }

    public Date getDate() {
        return this.mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    /**
     * For example, 256 seconds gives "0000000000000100".
     */
    public String toHexString() {
        byte[] bytes = new byte[8];
        Long unixSeconds = getUnixSeconds();
        bytes[0] = (byte) (unixSeconds.longValue() >> 56);
        bytes[1] = (byte) (unixSeconds.longValue() >> 48);
        bytes[2] = (byte) (unixSeconds.longValue() >> 40);
        bytes[3] = (byte) (unixSeconds.longValue() >> 32);
        bytes[4] = (byte) (unixSeconds.longValue() >> 24);
        bytes[5] = (byte) (unixSeconds.longValue() >> 16);
        bytes[6] = (byte) (unixSeconds.longValue() >> 8);
        bytes[7] = (byte) (unixSeconds.longValue() >> 0);
        return toHex(bytes, 8);
    }

    /**
     * Anything that does not decode to exactly 8 bytes, including malformed hex caught below,
     * resets the time to 0 seconds instead of keeping the old value.
     */
    public void setFromHexString(String hex) {
        byte[] bytes = null;
        try {
            bytes = fromHex(hex);
        } catch (Exception e) {
            if (DEBUG) {
                Log.e(TAG, "Malformed hex-string: " + hex);
            }
        }
        if (bytes == null || bytes.length != 8) {
            setUnixSeconds(0L);
            return;
        }
        setUnixSeconds(Long.valueOf(Long.valueOf(0).longValue() | ((((long) bytes[0]) & 255) << 56) | ((((long) bytes[1]) & 255) << 48) | ((((long) bytes[2]) & 255) << 40) | ((((long) bytes[3]) & 255) << 32) | ((((long) bytes[4]) & 255) << 24) | ((((long) bytes[5]) & 255) << 16) | ((((long) bytes[6]) & 255) << 8) | (255 & (((long) bytes[7]) << 0))));
    }
}
