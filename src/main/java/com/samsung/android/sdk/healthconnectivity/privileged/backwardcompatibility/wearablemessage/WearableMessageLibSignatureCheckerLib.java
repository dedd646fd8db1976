package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

/**
 * Checks a target package before the library broadcasts to it: the package must be installed and
 * signed with the same certificate as this app.
 */
public class WearableMessageLibSignatureCheckerLib {
    private static final String TAG = "WMLibSignatureChecker";

    @SuppressWarnings("deprecation")
    public static boolean checkSignature(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            return signatures != null && signatures.length > 0 && context.getPackageManager()
                    .checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, " package not found : " + packageName);
            return false;
        }
    }
}
