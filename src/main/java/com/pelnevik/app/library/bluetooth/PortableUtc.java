package com.pelnevik.app.library.bluetooth;

import android.util.Log;

import com.pelnevik.app.library.config.Config;

import java.util.Date;

/**
 * Holds a time as whole Unix seconds and converts it to and from a 16-digit big-endian hex string.
 */
public class PortableUtc {
    public static final String TAG = "PortableUtc";
    public static final boolean DEBUG = Config.DEBUG;
    protected static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    private Date mDate = null;

    public PortableUtc() {
        setUnixSeconds(Long.valueOf(System.currentTimeMillis() / 1000));
    }

    public PortableUtc(Long l) {
        setUnixSeconds(l);
    }

    public PortableUtc(Date date) {
        this.mDate = date;
    }

    /**
     * Encodes the first i bytes as uppercase hex, two characters per byte; bArr must hold at least
     * i bytes.
     */
    public static String toHex(byte[] bArr, int i) {
        char[] cArr = new char[(i * 2)];
        for (int i2 = 0; i2 < i; i2++) {
            int i3 = bArr[i2] & 255;
            cArr[i2 * 2] = HEX_CHARS[i3 >>> 4];
            cArr[(i2 * 2) + 1] = HEX_CHARS[i3 & 15];
        }
        return new String(cArr);
    }

    /**
     * An odd-length string throws at the last pair; non-hex characters give -1 digits and a wrong
     * byte instead of an error.
     */
    public static byte[] fromHex(String str) {
        int length = str.length();
        byte[] bArr = new byte[(length / 2)];
        for (int i = 0; i < length; i += 2) {
            bArr[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return bArr;
    }

    public Long getUnixSeconds() {
        // No date reads as 0, which the schedule code treats as disabled.
        return this.mDate == null ? 0L : this.mDate.getTime() / 1000;
    }

    public void setUnixSeconds(Long l) {
        if (this.mDate == null) {
            this.mDate = new Date(l.longValue() * 1000);
        } else {
            this.mDate.setTime(l.longValue() * 1000);
        }
    }

    public Date getDate() {
        return this.mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    /**
     * Eight bytes, most significant first, e.g. 1 second gives "0000000000000001".
     */
    public String toHexString() {
        byte[] bArr = new byte[8];
        Long unixSeconds = getUnixSeconds();
        bArr[0] = (byte) ((int) (unixSeconds.longValue() >> 56));
        bArr[1] = (byte) ((int) (unixSeconds.longValue() >> 48));
        bArr[2] = (byte) ((int) (unixSeconds.longValue() >> 40));
        bArr[3] = (byte) ((int) (unixSeconds.longValue() >> 32));
        bArr[4] = (byte) ((int) (unixSeconds.longValue() >> 24));
        bArr[5] = (byte) ((int) (unixSeconds.longValue() >> 16));
        bArr[6] = (byte) ((int) (unixSeconds.longValue() >> 8));
        bArr[7] = (byte) ((int) (unixSeconds.longValue() >> 0));
        return toHex(bArr, 8);
    }

    public void setFromHexString(String str) {
        byte[] bArr = null;
        try {
            bArr = fromHex(str);
        } catch (Exception e) {
            if (DEBUG) {
                Log.e(TAG, "Malformed hex-string: " + str);
            }
        }
        // Anything other than exactly eight bytes resets the time to 0 rather than keeping the old
        // value.
        if (bArr == null || bArr.length != 8) {
            setUnixSeconds(0L);
            return;
        }
        setUnixSeconds(Long.valueOf(Long.valueOf(0).longValue() | ((((long) bArr[0]) & 255) << 56) | ((((long) bArr[1]) & 255) << 48) | ((((long) bArr[2]) & 255) << 40) | ((((long) bArr[3]) & 255) << 32) | ((((long) bArr[4]) & 255) << 24) | ((((long) bArr[5]) & 255) << 16) | ((((long) bArr[6]) & 255) << 8) | (255 & (((long) bArr[7]) << 0))));
    }
}
