/*
 * Routes health-related broadcasts to singletons built on the application context: capability
 * requests and responses go to the sync manager, a nonce goes to the socket, and clearing the
 * health app's data resets the user profile. A time-zone change is only logged.
 */
package com.samsung.android.app.scharm.health.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.debug.SHealthDebugManager;
import com.samsung.android.app.scharm.health.manager.SHealthSyncManager;
import com.samsung.android.app.scharm.health.socket.SHealthSocket;
import com.samsung.android.app.scharm.util.Defines;

public class SHealthReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        SLog.p("SHealthReceiver","onReceive - "+action);
        // Calling equals on the action requires it to be non-null.
        if (action.equals("com.samsung.android.app.shealth.REQUEST_CAPABILITY")) {
            SHealthSyncManager.getInstance(context.getApplicationContext()).sendResponseCapabilityExchange();
        } else if (action.equals("com.samsung.android.app.shealth.RESPONSE_CAPABILITY")) {
            SHealthSyncManager.getInstance(context.getApplicationContext()).receiveResponseCapabilityExchange();
        } else if (action.equals("com.samsung.android.shealth.REMOTE_RESP_NONCE")) {
            // A missing extra yields 0, which is still passed on as the nonce.
            Long nonceValue = intent.getLongExtra("EXTRA_CRYPTOGRAPHIC_NONCE", 0);
            SLog.d("SHealthReceiver","Receive nonce = "+nonceValue);
            SHealthSocket.getInstance(context.getApplicationContext()).setNonceValue(nonceValue);
        } else if (action.equals("android.intent.action.TIMEZONE_CHANGED")) {
            SLog.p("SHealthReceiver","Receive time zone changed event");
        }
        else if(action.equals("android.intent.action.PACKAGE_DATA_CLEARED")) {
            // For a data URI of the form package:com.sec.android.app.shealth the scheme-specific
            // part is com.sec.android.app.shealth, which is then compared below.
            String sHealthPackagename = intent.getData().getSchemeSpecificPart();
            SLog.d("SHealthReceiver","Receive data cleared :: " + sHealthPackagename);
            if(sHealthPackagename.equals("com.sec.android.app.shealth")) {
                SHealthSyncManager.getInstance(context.getApplicationContext()).setDefaultUserProfile();
                // The debug profile is reset as well only when developer mode is on.
                if(Defines.DEVELOPER_MODE) {
                    SHealthDebugManager.getInstance(context.getApplicationContext()).setDefaultDebugProfile();
                }
            }
        } else {
            // Actions matched by none of the branches above are only logged.
            SLog.c("SHealthReceiver","Unregistered action");
        }

    }

}
