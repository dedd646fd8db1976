package com.samsung.android.app.scharm.fota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.scharm.debug.SLog;

/**
 * Base of the receivers that FotaActivity registers for the update link's broadcasts
 * ("BluetoothGattUpdate", "ProgressUpdate", "ConnectionState"). Subclasses call super first.
 */
public class FotaBluetoothGattReceiver extends BroadcastReceiver {

    private static final String TAG = "FotaBluetoothGattReceiver";

    public FotaBluetoothGattReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SLog.p(TAG, "onReceive  action = " + (intent != null ? intent.getAction() : null));
    }
}
