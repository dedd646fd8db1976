package com.samsung.android.app.scharm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.samsung.android.app.scharm.debug.SLog;

/**
 * Registers a PhoneStateListener for call-state changes when its broadcast arrives.
 */
public class TelephonyReceiver extends BroadcastReceiver {
    private final String TAG = "TelephonyReceiver";
    TelephonyManager telephony;
    static PhoneStateListener phoneListener;

    //BroadcastReceiver에서 사용하는 기본동작 onReceive
    @Override
    public void onReceive(Context context, Intent intent) {
        SLog.p(TAG, "TelephonyReceiver **onReceive**");

        // Receiver instances are usually created per broadcast, so the listener is kept in a static
        // field and only created once; later broadcasts reuse it.
        if(phoneListener == null) {
            SLog.d(TAG, "PhoneStateListener is null");
            phoneListener = new PhoneStateListener(context.getApplicationContext());
        } else {
            SLog.d(TAG, "PhoneStateListener is not null");
        }
        // getSystemService may return null on devices without telephony, so listen is guarded.
        telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        if(telephony != null) {
            telephony.listen(phoneListener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
