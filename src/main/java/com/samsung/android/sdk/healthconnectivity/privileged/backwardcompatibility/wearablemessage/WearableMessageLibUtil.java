package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the installed health app's version code.
 */
public class WearableMessageLibUtil {

    /**
     * The health app's versionCode, or SHEALTH_VERSION_NAME_EMPTY (-1) when there is no context
     * or the app is not installed.
     */
    public static int getAppVersionCode() {
        Context context = WearableMessageLibVariables.getAppContext();
        // Without a context the package manager cannot be reached, so this case returns the same
        // value as an app that is not installed.
        if (context == null) {
            return WearableMessageLibConstants.ShealthVersion.SHEALTH_VERSION_NAME_EMPTY;
        }
        try {
            return context.getPackageManager().getPackageInfo(WearableMessageLibConstants.SHEALTH_PACKAGENAME, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return WearableMessageLibConstants.ShealthVersion.SHEALTH_VERSION_NAME_EMPTY;
        }
    }
}
