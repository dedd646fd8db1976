/*
 * Handles the alarm broadcast "NOTI.SET.ALARM.INTENT" by sending an LED-off notification command,
 * built by NotificationUtil, through SCharmManager. It does nothing while a FOTA step is active or
 * while PhoneStateListener reports the phone ringing, so a timer firing during a ringing call does
 * not clear the incoming-call light.
 */
package com.samsung.android.app.scharm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.sppmgr.util.TimeUtils;
import com.samsung.android.app.scharm.util.NotificationUtil;

public class NotiTimerReceiver extends BroadcastReceiver {
    private final String TAG = "NotiTimerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any step value above zero, for example 1, suppresses all handling below.
        boolean isFota = (SCharmManager.getInstance(context).get_FOTA_Step() > 0)? true : false;
        SLog.p(TAG, "NotiTimerReceiver **onReceive** " + action + " , isFota : " + isFota);
        if(!isFota) {
            if (action.equals("NOTI.SET.ALARM.INTENT")) {
                long currentTime = System.currentTimeMillis();
                SLog.p(TAG, "NotiTimerReceiver **PhoneStateListener.phoneRinging**  " + PhoneStateListener.phoneRinging);
                SLog.p(TAG, "currentTime->  " + TimeUtils.TimeToFormat(currentTime) + " : " + currentTime);
                // phoneRinging is the static flag that PhoneStateListener sets on RINGING and
                // clears on IDLE or OFFHOOK.
                if (!PhoneStateListener.phoneRinging) {
                    SCharmManager.getInstance(context).setNotification(NotificationUtil.getInstance(context).setLedColorOff());
                }
            }
        }
    }
}
