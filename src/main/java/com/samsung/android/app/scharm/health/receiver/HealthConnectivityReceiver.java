/*
 * Forwards two broadcast actions to the shared HealthConnectivityManager: one starts a capability
 * exchange, the other opens a manager session.
 */
package com.samsung.android.app.scharm.health.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.manager.HealthConnectivityManager;

public class HealthConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = "SCharm_HealthConnectivityReceiver";

    @Override
    public void onReceive( final Context context, Intent intent )
    {
        String action = intent.getAction();

        SLog.d(TAG, "[onReceive] action : " + action );

        // Switching on a String needs a non-null action, or it throws NullPointerException;
        // actions other than these two fall through and do nothing.
        switch ( action )
        {
            case "com.samsung.android.sdk.healthconnectivity.REQUEST_MANAGER_CAPABILITY":
                HealthConnectivityManager.getInstance(context).sendRequestManagerCapabilityExchange();
                break;
            case "com.samsung.android.sdk.healthconnectivity.REQUEST_OPEN_SESSION":
                HealthConnectivityManager.getInstance(context).openManagerSession();
                break;
        }

    }

}
