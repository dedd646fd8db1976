package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.socket;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers of the wearable communication sockets: the socket name hash and the nonce bytes.
 */
public class WearableCommUtil {
    /**
     * Starts at 1, so 0 is not handed out before the int wraps. AtomicInteger gives concurrent
     * callers distinct ids.
     */
    private static final AtomicInteger NEXT_SOCKET_ID = new AtomicInteger(1);

    /**
     * Lower-case hex MD5 of the text, or the text itself if MD5 is unavailable.
     */
    public static String getMD5(String text) {
        try {
            // A null text throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero (0x0a gives "0a"), so the result is always 32
                // characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return text;
        }
    }

    /**
     * The 8 bytes of value, most significant first.
     */
    public static byte[] longToByte(long value) {
        byte[] result = new byte[8];
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte) (value & 0xff);
            value >>= 8;
        }
        return result;
    }

    /**
     * Inverse of longToByte; fewer than 8 bytes are read as the low-order bytes.
     */
    public static long byteToLong(byte[] bytes) {
        long value = 0;
        // Only the last 8 bytes are read. Example: {0x01, 0x02} gives 258.
        int start = Math.max(0, bytes.length - 8);
        for (int i = start; i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    public static long getNewSocketId() {
        // The int counter is widened to long. After Integer.MAX_VALUE it wraps to negative ids.
        return NEXT_SOCKET_ID.getAndIncrement();
    }
}
