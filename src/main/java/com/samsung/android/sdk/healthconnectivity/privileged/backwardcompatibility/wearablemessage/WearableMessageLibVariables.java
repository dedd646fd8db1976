package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage;

import android.content.Context;

import com.samsung.android.sdk.healthconnectivity.privileged.core.LibraryInformation;

/**
 * State shared by the wearable message library: the app context, the nonce of the health app's
 * socket, the device type and the message version last used.
 */
public class WearableMessageLibVariables {
    private static Context mAppContext;
    /**
     * Zero means no nonce yet. The socket manager requests a nonce whenever it reads zero here.
     */
    private static long mNonceNumber;
    private static String mDeviceType;
    private static double mVersion;

    public static Context getAppContext() {
        return mAppContext;
    }

    public static void setAppContext(Context context) {
        // The application context is kept in preference to the one passed in, so this static field
        // does not hold a short-lived context. The given context is only the fallback.
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static long getNonceNumber() {
        return mNonceNumber;
    }

    public static void setNonceNumber(long nonce) {
        mNonceNumber = nonce;
    }

    public static String getDeviceType() {
        return mDeviceType;
    }

    public static void setDeviceType(String deviceType) {
        mDeviceType = deviceType;
    }

    public static void setVersion(double version) {
        mVersion = version;
    }

    public static String getmLibVersion() {
        return LibraryInformation.VERSION_PUBLIC;
    }
}
