package com.samsung.android.app.scharm.sppmgr.util;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.util.SHealthConverter;

/**
 * Hex and time helpers of the band protocol. Hex strings are upper case, two digits a byte.
 * The band keeps time in 10-minute slots counted in minutes since the epoch.
 */
public class ConvertUtils {

    private static final String TAG = "ConvertUtils";
    private static final long TEN_MINUTES = 10 * 60 * 1000L;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String byteArrayToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask drops the sign bits that >> copies from a negative byte, so (byte) 0xA5
            // becomes "A5", not a negative index.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String bytesToHexString(byte[] data) {
        return byteArrayToHexString(data);
    }

    /** An odd-length string (LED nibbles) gets a trailing '0'. */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        // Example: "ABC" becomes "ABC0", which gives {0xAB, 0xC0}.
        if (hex.length() % 2 != 0) {
            hex = hex + "0";
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // A character that is not a hex digit makes parseInt throw NumberFormatException.
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    public static byte hexStringToByte(String hex) {
        return (byte) Integer.parseInt(hex, 16);
    }

    public static int byte2Int(byte b) {
        // Reads the byte as unsigned: (byte) 0xFF gives 255, not -1.
        return b & 0xFF;
    }

    public static long getCurrentGMTTimeMills() {
        return System.currentTimeMillis();
    }

    public static long getNearTimeSlotTime(long time) {
        return SHealthConverter.getSlotTime(time);
    }

    public static long getTimeMinus10mins(long time) {
        return time - TEN_MINUTES;
    }

    public static long getTimePlus10mins(long time) {
        return time + TEN_MINUTES;
    }

    public static long getTimeMinusNmins(int minutes) {
        return getCurrentGMTTimeMills() - minutes * 60 * 1000L;
    }

    /** Minutes since the epoch, so that a tenth of it is the band's 10-minute slot. */
    public static Long getSetTimeFormatValue(Long time) {
        // A null time throws NullPointerException on unboxing. Example: 600000 ms gives 10
        // minutes, so slot 1.
        return time / (60 * 1000L);
    }

    /** The current time in milliseconds, 8 bytes big-endian. */
    public static byte[] getCurrentTimeMillsToByteArray() {
        long now = getCurrentGMTTimeMills();
        byte[] result = new byte[8];
        // The last index is filled first with the low byte, which gives big-endian order.
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte) now;
            now >>= 8;
        }
        return result;
    }

    /** The set-time payload for now: the 10-minute slot in three bytes, then 10. */
    public static byte[] getCurrentTimeToByteArray() {
        // Only the low 24 bits of the slot are sent. Example: slot 0x123456 gives 12 34 56 0A.
        long slot = getSetTimeFormatValue(getCurrentGMTTimeMills()) / 10;
        return new byte[]{(byte) (slot >> 16), (byte) (slot >> 8), (byte) slot, (byte) 10};
    }

    public static void printTimeMills(long time) {
        SLog.p(TAG, "time = " + TimeUtils.TimeToFormat(time) + " : " + time);
    }
}
