package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Checks a target package before the library broadcasts to it: the package must be installed and
 * signed with the same certificate as this app.
 */
public class WearableMessageLibSignatureCheckerLib {
    private static final String TAG = "WMLibSignatureChecker";

    public static boolean checkSignature(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        int result = context.getPackageManager().checkSignatures(context.getPackageName(), packageName);
        if (result == PackageManager.SIGNATURE_UNKNOWN_PACKAGE) {
            Log.d(TAG, " package not found : " + packageName);
        }
        return result == PackageManager.SIGNATURE_MATCH;
    }
}
