/*
 * Starts SCharmService once the device finishes booting, addressing the service explicitly through
 * a ComponentName built from this app's package; any other action is only logged.
 */
package com.samsung.android.app.scharm.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.service.SCharmService;

public class BootReceiver extends BroadcastReceiver {

    public BootReceiver() {
    }

    //BroadcastReceiver에서 사용하는 기본동작 onReceive
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp;
        String action = intent.getAction();

        SLog.p("BootReceiver", "onReceive - " + action);
        if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            comp = new ComponentName(context.getPackageName(), SCharmService.class.getName());
            // From Android O on, a background app must use startForegroundService, and the service
            // then has to call startForeground promptly or the system stops it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                context.startForegroundService(new Intent().setComponent(comp));
            } else {
                context.startService(new Intent().setComponent(comp));
            }
        }
    }
}
