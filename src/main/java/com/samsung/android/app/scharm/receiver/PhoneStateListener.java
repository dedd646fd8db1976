/*
 * Turns call-state changes into LED commands for the incoming-call entry ("com.android.incoming")
 * of the blue selected app list. A RINGING event sets the static phoneRinging flag, lights the LED
 * for that entry and records it as the most recent notification package. The next IDLE or OFFHOOK
 * clears the flag, switches the LED off and cancels the SCharmManager alarm, but only if that
 * entry is still the most recent package. Nothing runs unless the notification setting and
 * accessibility access are both on.
 */
package com.samsung.android.app.scharm.receiver;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.notification.AppInfo;
import com.samsung.android.app.scharm.service.NotificationReceiverService;
import com.samsung.android.app.scharm.util.NotificationUtil;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;

import java.util.ArrayList;

public class PhoneStateListener extends android.telephony.PhoneStateListener {

    /**
     * Static so that NotiTimerReceiver can read it; it also keeps the RINGING and IDLE pairing
     * across listener instances.
     */
    public static Boolean phoneRinging = false;
    private final String TAG = "PhoneStateListener";
    private Context mContext = null;
    private SCharmManager mSCharmManager = null;
    private NotificationUtil mNotificationUtil = null;
    private ArrayList<AppInfo> mBlueSelectedAppInfoList;

    public PhoneStateListener(Context context) {
        super();
        mContext = context;
    }

    /**
     * Fetches the singletons only once, but reloads the blue selected list on every call so a
     * selection changed since the last call is honoured.
     */
    private void setManager() {
        if(mSCharmManager == null) {
            mSCharmManager = SCharmManager.getInstance(mContext);
        }
        if(mNotificationUtil == null) {
            mNotificationUtil = NotificationUtil.getInstance(mContext);
        }
        mBlueSelectedAppInfoList = mNotificationUtil.getBlueSelectedAppList();
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if(SharedPreferencesUtil.loadNotificationSetting(mContext) && NotificationUtil.isAccessibilityON(mContext)) {
            //Notification On, and has Accessibility Permission
            SLog.d(TAG, "onCallStateChanged ->  Noti on, state : " + state);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Only a call that rang ends here, so an outgoing call going straight from
                    // IDLE to OFFHOOK sends nothing; for a missed or rejected call the trace is
                    // RINGING (flag true, LED on) then IDLE (flag false, LED off).
                    if(phoneRinging) {
                        SLog.d(TAG, "IDLE");
                        SLog.d(TAG, "phoneRinging : TRUE");
                        phoneRinging = false;
                        //Write NotiOff command
                        setManager();
                        for (int i = 0; i < mBlueSelectedAppInfoList.size(); i++) {
                            if (mBlueSelectedAppInfoList.get(i).getPackageName().equals("com.android.incoming")) {
                                // Sends the off command only while the incoming-call entry is
                                // still the most recent package recorded in
                                // NotificationReceiverService.
                                if (NotificationReceiverService.mRecentPackageName.equals("com.android.incoming")) {
                                    mSCharmManager.setNotification(mNotificationUtil.setLedColorOff());
                                    // Cancel alarm manager
                                    mSCharmManager.cancelAlarmManager();
                                }
                            }
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if(phoneRinging) {
                        SLog.d(TAG, "OFFHOOK");
                        SLog.d(TAG, "phoneRinging : TRUE");
                        // Same handling as IDLE: ringing followed by OFFHOOK means the call was
                        // answered, which also turns the LED off.
                        phoneRinging = false;
                        //Write NotiOff command
                        setManager();
                        for (int i = 0; i < mBlueSelectedAppInfoList.size(); i++) {
                            if (mBlueSelectedAppInfoList.get(i).getPackageName().equals("com.android.incoming")) {
                                if (NotificationReceiverService.mRecentPackageName.equals("com.android.incoming")) {
                                    mSCharmManager.setNotification(mNotificationUtil.setLedColorOff());
                                    // Cancel alarm manager
                                    mSCharmManager.cancelAlarmManager();
                                }
                            }
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    // Repeated RINGING events for the same call are ignored until IDLE or OFFHOOK
                    // clears the flag.
                    if(!phoneRinging) {
                        SLog.d(TAG, "RINGING");
                        SLog.d(TAG, "phoneRinging : FALSE");
                        phoneRinging = true;
                        setManager();
                        for(int i = 0 ; i < mBlueSelectedAppInfoList.size() ; i++) {
                            if (mBlueSelectedAppInfoList.get(i).getPackageName().equals("com.android.incoming")) {
                                SLog.d(TAG, "BlueApp sbn.getPackageName : " + mBlueSelectedAppInfoList.get(i).getPackageName());
                                mSCharmManager.setNotification(mNotificationUtil.setIncomingCallLedColor(1));
                            }
                        }
                        // Set even when the incoming-call entry is not selected, so the later IDLE
                        // or OFFHOOK check compares against it.
                        NotificationReceiverService.mRecentPackageName = "com.android.incoming";
                    }
                    break;

                default:
                    SLog.p(TAG, "Undefines state - " + state);
                    break;
            }
        } else {
            SLog.d(TAG, "onCallStateChanged ->  Noti off");
        }
    }
};
