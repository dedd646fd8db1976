/*
 * Provides gzip compression of a byte array, gzip decompression back to a UTF-8 string, and a
 * short random identifier. compress and decompress round-trip only when the original bytes were
 * UTF-8 text. compress signals failure by returning null, while decompress passes IOException to
 * its caller.
 */
package com.samsung.android.sdk.healthconnectivity.privileged.core;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class HealthConnectivityUtil {

    static byte[] compress(final byte[] byteArray) {
        ByteArrayOutputStream bAOS = new ByteArrayOutputStream(byteArray.length);
        GZIPOutputStream gzipOutputStream;

        // Stays null if writing fails, so callers must check the result for null.
        byte[] result = null;
        try {
            gzipOutputStream = new GZIPOutputStream(bAOS);
            gzipOutputStream.write(byteArray);
            // Closing the gzip stream writes its trailer, so bAOS must be read only after this
            // line or the archive is incomplete.
            gzipOutputStream.close();

            result = bAOS.toByteArray();

            bAOS.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("[HealthConnectivity]", "Util >> compress exception.");
        }

        return result;
    }

    static String decompress(final byte[] compressed) throws IOException {
        if (compressed == null) {
            return "";
        }

        // 102,400 bytes, used both for the gzip stream's internal buffer and for each read chunk.
        final int BUFFER_SIZE = 100 * 1024;

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(compressed);
        GZIPInputStream gZIPInputStream = new GZIPInputStream(byteArrayInputStream, BUFFER_SIZE);

        ByteArrayOutputStream stringBuilder = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];

        int bytesRead;
        while ((bytesRead = gZIPInputStream.read(buffer)) != -1) {
            // All chunks are collected and decoded once as UTF-8, so a multi-byte character split
            // across two reads stays whole.
            stringBuilder.write(buffer, 0, bytesRead);
        }

        gZIPInputStream.close();
        byteArrayInputStream.close();

        return stringBuilder.toString("UTF-8");
    }

    static String generateRandomId() {
        String ret = UUID.randomUUID().toString();
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            try {
                // The hash is taken over a second fresh UUID, not ret, which is returned only if
                // hashing fails.
                messageDigest.update(UUID.randomUUID().toString().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return ret;
            }
            byte[] array;
            array = messageDigest.digest();
            // The 16-byte digest encodes to 24 Base64 characters and the first 10 are kept, so ids
            // are 10 characters here but 36 on the fallback path.
            ret = Base64.encodeToString(array, Base64.DEFAULT).substring(0, 10);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
