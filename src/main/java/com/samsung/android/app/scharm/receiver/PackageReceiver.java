/*
 * Reacts to app installs and removals: every added package, and every removal that is not part of
 * an update, is reported to SCharmManager.notifyPackageUpdated. When the package is S Health,
 * installing a supported version starts the matching health manager and removal shuts it down. The
 * S Health version code chooses between HealthConnectivityManager and the older
 * SHealthSyncManager. Any other action is only logged.
 */
package com.samsung.android.app.scharm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.debug.SHealthDebugManager;
import com.samsung.android.app.scharm.health.manager.HealthConnectivityManager;
import com.samsung.android.app.scharm.health.manager.SHealthSyncManager;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.util.Defines;

public class PackageReceiver extends BroadcastReceiver {
    public PackageReceiver() {
    }

    //BroadcastReceiver에서 사용하는 기본동작 onReceive
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        SLog.p("PackageReceiver", "onReceive - " + action);
        if(action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // Package broadcasts carry a package: URI, whose scheme-specific part is the bare
            // package name.
            String package_name = intent.getData().getSchemeSpecificPart();
            SCharmManager.getInstance(context).notifyPackageUpdated(package_name, true);

            if(package_name.equalsIgnoreCase("com.sec.android.app.shealth")) {
                if(SCharmManager.getInstance(context).isSHealthSupportedVersion() == true) {
                    SLog.p("PackageReceiver", "Supported S Health installed");

                    // Version codes of 6000000 and above use HealthConnectivityManager; below
                    // that, SHealthSyncManager is only started on releases before Android P, so
                    // for example version 5000000 on P starts neither.
                    if(SCharmManager.getInstance(context).getSHealthVeresionCode() >= 6000000) {
                        HealthConnectivityManager.getInstance(context);
                    } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        SHealthSyncManager.getInstance(context);
                    }

                    if(Defines.DEVELOPER_MODE) {
                        SHealthDebugManager.getInstance(context);
                    }
                } else {
                    SLog.c("PackageReceiver", "No supported S Health installed");
                }
            }
        } else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String package_name = intent.getData().getSchemeSpecificPart();
            // EXTRA_REPLACING is true when the removal is half of an upgrade that is followed by
            // an add; skipping it avoids reporting the app as gone.
            boolean is_update = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if(!is_update) {
                int versionCode = SCharmManager.getInstance(context).getSHealthVeresionCode();
                SCharmManager.getInstance(context).notifyPackageUpdated(package_name, false);

                if (package_name.equalsIgnoreCase("com.sec.android.app.shealth")) {
                    SLog.p("PackageReceiver", "S Health deleted");
                    // Picks the manager to shut down from the S Health version code read before
                    // notifyPackageUpdated cleared it.
                    if(versionCode >= 6000000) {
                        HealthConnectivityManager.getInstance(context).deInit();
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        SHealthSyncManager.getInstance(context).deinit();
                    }
                    // The debug manager is deinitialized on every S Health removal, whether or not
                    // DEVELOPER_MODE was on at install.
                    SHealthDebugManager.getInstance(context).deinit();
                }
            }
        } else {
            SLog.c("PackageReceiver", "Receive unregistered action : " + action);
        }
    }
}
