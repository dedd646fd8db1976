/*
 * Watches posted and removed status-bar notifications and call-log changes, and drives the band's
 * LED through SCharmManager when an app in the selected ("blue") list posts or a missed call is
 * logged. onNotificationPosted matches the posting package against the list from NotificationUtil,
 * records it in the static mRecentPackageName, sends an LED-on setting and restarts a ten-minute
 * exact alarm through releaseAlarm. The call-log observer is registered lazily from
 * onNotificationPosted and compares the newest call's date with mMissedCallTime, so each call is
 * acted on once. onNotificationRemoved sends LED-off and cancels the alarm when the removed
 * package matches the recorded one, while mOnGoingAppList keeps an ongoing notification from
 * firing twice for one package.
 */
package com.samsung.android.app.scharm.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.ActivityCompat;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.notification.AppInfo;
import com.samsung.android.app.scharm.receiver.NotiTimerReceiver;
import com.samsung.android.app.scharm.receiver.PhoneStateListener;
import com.samsung.android.app.scharm.sppmgr.util.TimeUtils;
import com.samsung.android.app.scharm.util.NotificationUtil;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;

import java.util.ArrayList;

public class NotificationReceiverService extends NotificationListenerService {
    private static final String TAG = "NotificationReceiverService";
    private SCharmManager mSCharmManager = null;
    /**
     * Last package recorded by onNotificationPosted for a matching app, or the missed-call marker
     * that the observer sets for every missed call. It is static and public, and
     * onNotificationRemoved compares it to decide when to turn the LED off; it is never cleared.
     */
    public static String mRecentPackageName;


    private Context mContext;
    private NotificationUtil mNotificationUtil = null;
    /**
     * Reloaded from NotificationUtil on every posted notification, so a change to the selection
     * applies to the next notification without restarting the service.
     */
    private ArrayList<AppInfo> mBlueSelectedAppInfoList;

    /**
     * Packages with an ongoing notification already acted on. A package is added on its first
     * ongoing post and removed when an ongoing notification from it is removed.
     */
    private ArrayList<String> mOnGoingAppList;


    /**
     * DATE value, as text, of the newest call-log row already handled. It starts empty, is set as
     * a baseline by registerContentObserver and is updated on each missed call; equality with the
     * newest row means nothing new.
     */
    private String mMissedCallTime = "";

    /*
        Becomes true once registerContentObserver has registered the call log observer.
        */
    private Boolean isRegistered = false;




    /**
     * Registered on CallLog.Calls.CONTENT_URI, so onChange runs for any change to the call log,
     * not only new calls. It therefore inspects just the newest row and relies on mMissedCallTime
     * to ignore repeats.
     */
    private final ContentObserver missedCallNotificationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            SLog.d(TAG, "onChange: " + selfChange);

            Cursor cursor = null;

            // The user setting is checked before any query, so with alerts off the call log is not
            // read at all.
            if (!SharedPreferencesUtil.loadNotificationSetting(mContext)) {
                SLog.d(TAG, "notification menu off");
                return;
            }

            // Checked on every change, because a runtime permission can be revoked after the
            // observer was registered; a query without it would throw SecurityException.
            if (ActivityCompat.checkSelfPermission(NotificationReceiverService.this,
                    Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                SLog.d(TAG, "no permission");
                return;
            }

            try {
                // The default sort order puts the newest call-log row first, and only that row
                // is read.
                cursor = getApplicationContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER); /* 최신순으로 가져옴  */

                if (cursor != null) {
                    int type = cursor.getColumnIndex(String.valueOf(CallLog.Calls.TYPE));
                    int msgTime = cursor.getColumnIndex(String.valueOf(CallLog.Calls.DATE));
                    cursor.moveToFirst(); // 반드시 MOVE TO FIRST를 해주어야함
                    String callType = cursor.getString(type);
                    String callTime = cursor.getString(msgTime);

                    SLog.d(TAG, callTime + ", " + mMissedCallTime);
                    // missed call notification already exists
                    if ((callTime != null) && (mMissedCallTime != null) && (callTime.equals(mMissedCallTime))) {
                        SLog.d(TAG, "no missed call");
                    } else {
                        // "3" is CallLog.Calls.MISSED_TYPE as text. The time is stored before the
                        // list is checked, so the call counts as handled even when the missed-call
                        // entry is not selected.
                        if (callType.equals("3")) {
                            SLog.d(TAG, "Missed Call");
                            mMissedCallTime = callTime;
                            ArrayList<AppInfo> tempList = mNotificationUtil.getBlueSelectedAppList(); /* 선택된 앱을 추출 [ Blue apps ] */
                            for (int counter = 0; counter < tempList.size(); counter++) { /* 한 개씩 비교해 가면서 */
                                // Missed calls appear in the selected list as a marker package
                                // name rather than a real app, and are matched against that name.
                                if (tempList.get(counter).getPackageName().equals("com.android.charm.missedcall")) { /* 같으면 */
                                    SLog.d(TAG, "BlueApp sbn.getPackageName : " + tempList.get(counter).getPackageName());

                                    mSCharmManager.setNotification(mNotificationUtil.setLedColor(1)); /* 해당 정보를 넘김 */
                                    releaseAlarm(); /* 알람 재등록 */
                                }
                            }
                            // Set even when the marker is not in the selected list, so a later
                            // removal of a phone or dialer notification still takes the
                            // missed-call path in onNotificationRemoved.
                            mRecentPackageName = "com.android.charm.missedcall";
                        } else {
                            SLog.d(TAG, "Not missed call " + callType);
                        }
                    }
                }
            } catch (SecurityException e) {
                SLog.d(TAG, "Permission is not granted");
            } catch (CursorIndexOutOfBoundsException e) {
                SLog.d(TAG, "There is no data");
            } catch (Exception e) {
                SLog.d(TAG, "missed call observer exception");
            } finally {
                SLog.d(TAG, "cursor close");
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    };

    /**
     * Sets up the context and the shared managers only; the call-log observer is registered later,
     * from onNotificationPosted.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SLog.d(TAG, "********* onCreate");
        mContext = getApplication().getApplicationContext();
        mSCharmManager = SCharmManager.getInstance(mContext);
        mNotificationUtil = NotificationUtil.getInstance(mContext);

        mOnGoingAppList = new ArrayList<>();


    }

    @Override
    public void onDestroy() {
        SLog.p(TAG, "********* onDestroy");
        getContentResolver().unregisterContentObserver(missedCallNotificationObserver);
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        if (!SharedPreferencesUtil.loadNotificationSetting(mContext)) {
            return;
        }

        // Fetched before anything else so the matching loop below uses the current selection.
        mBlueSelectedAppInfoList = mNotificationUtil.getBlueSelectedAppList(); /* 선택된 앱을 추출 [ Blue apps ] */
        SLog.d(TAG, "mRecentPackageName : " + mRecentPackageName
                + " getPackageName : " + sbn.getPackageName()
                + "  isOngoing : " + sbn.isOngoing());


        // A phone-app notification posted while PhoneStateListener reports ringing is skipped
        // entirely: it neither lights the LED nor triggers an attempt to register the observer.
        if (sbn.getPackageName().equals("com.android.phone") && PhoneStateListener.phoneRinging) {
            SLog.d(TAG, "KK RINGING");
        } else {
            // Registration is retried on each posted notification until the observer is registered,
            // because READ_CALL_LOG may be granted after the service starts.
            if (!isRegistered) {
                registerContentObserver();
            }
            for (int counter = 0; counter < mBlueSelectedAppInfoList.size(); counter++) { /* 한 개씩 비교해 가면서 */
                // The incoming-call entry of the list is never matched against posted
                // notifications here.
                if (mBlueSelectedAppInfoList.get(counter).getPackageName().equals("com.android.incoming")) {
                    SLog.d(TAG, "Blue incoming continue");
                    continue;
                }
                if (mBlueSelectedAppInfoList.get(counter).getPackageName().equals(sbn.getPackageName())) { /* 같으면 */
                    SLog.p(TAG, "BlueApp PackageName : " + sbn.getPackageName());

                    // Only the first ongoing notification from a package lights the LED. For
                    // example, a media app that keeps updating its ongoing notification is added
                    // on the first post, and later posts return here, which ends the whole method.
                    if (sbn.isOngoing()) { /* 동일한 그룹의 패키지가 있을 시에 중복처리를 해주지 않는다. */
                        boolean onGoingCheck = false;

                        for (int counter1 = 0; counter1 < mOnGoingAppList.size(); counter1++) {
                            if (mOnGoingAppList.contains(sbn.getPackageName())) {
                                onGoingCheck = true;
                            }
                        }
                        if (onGoingCheck) {
                            SLog.d(TAG, "already onGoing package existed!");
                            return;
                        }
                        mOnGoingAppList.add(sbn.getPackageName());
                    }

                    // Recorded before the LED message so that a removal of this package's
                    // notification can turn the LED off again.
                    mRecentPackageName = sbn.getPackageName();
                    SLog.d(TAG, "BlueApp mRecentPackageName : " + mRecentPackageName);
                    mSCharmManager.setNotification(mNotificationUtil.setLedColor(1)); /* 해당 정보를 넘김 */
                    releaseAlarm(); /* 알람 재등록 */

                }
            }
            // Logging only; the list is not changed here.
            for(int count=0;count<mOnGoingAppList.size();count++)
            {
                SLog.p(TAG,"mOnGoingAppList    "+mOnGoingAppList.get(count));
            }

        }

    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

        // A null notification or package returns before any state is read or changed.
        if (sbn == null || sbn.getPackageName() == null) {
            return;
        }

        SLog.d(TAG, "onNotificationRemoved : " + sbn.getPackageName());


        // Notifications from the phone, telecom, contacts and dialer packages clear a missed-call
        // alert, because the missed-call marker never equals a real package name. For example,
        // with mRecentPackageName holding the marker, a removal from the dialer sends LED-off,
        // cancels the alarm and returns.
        if (sbn.getPackageName().equals("com.android.server.telecom") || sbn.getPackageName().equals("com.android.phone") || sbn.getPackageName().equals("com.samsung.android.contacts")
                || sbn.getPackageName().equals("com.google.android.dialer")) {
            if (mRecentPackageName != null && mRecentPackageName.equals("com.android.charm.missedcall")) {
                SLog.d(TAG, "onNotification*missedcall Removed : " + mRecentPackageName);
                mSCharmManager.setNotification(mNotificationUtil.setLedColorOff()); /* HALT LED COLOR */
                mSCharmManager.cancelAlarmManager();
                return;
            }
        }

        /* 알람 해제 */
        if (mRecentPackageName != null && sbn.getPackageName().equalsIgnoreCase(mRecentPackageName)) {
            mSCharmManager.setNotification(mNotificationUtil.setLedColorOff()); /* HALT LED COLOR */
            mSCharmManager.cancelAlarmManager();

        }

        // Only ongoing removals drop the package, so the next ongoing post from it lights the LED
        // again.
        if (sbn.isOngoing()) {
            for (int count = 0; count < mOnGoingAppList.size(); count++) {
                if (mOnGoingAppList.get(count).equalsIgnoreCase(sbn.getPackageName())) {
                    mOnGoingAppList.remove(count);
                }
            }

        for(int count=0;count<mOnGoingAppList.size();count++)
        {
            SLog.p(TAG,"mOnGoingAppList    "+mOnGoingAppList.get(count));
        }


        }
    }
    /**
     * Cancels the pending alarm and sets a new exact RTC_WAKEUP alarm 600000 ms ahead. The same
     * action, target class and request code 0 make the PendingIntent match earlier ones, so each
     * new alert restarts the timer: alerts at minute 0 and minute 4 give one alarm, at minute 14.
     */
    private void releaseAlarm() {/* 기존 알람을 취소하고 다시 등록 */
        SLog.p(TAG, "releaseAlarm()");

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent iAlarm = new Intent("NOTI.SET.ALARM.INTENT").setClass(mContext, NotiTimerReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, iAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(sender);

        long currentTime = System.currentTimeMillis();
        long tempTime = currentTime + 600000L;

        SLog.d(TAG, "currentTime->  " + TimeUtils.TimeToFormat(currentTime) + " : " + currentTime);
        SLog.d(TAG, "tempTime->  " + TimeUtils.TimeToFormat(tempTime) + " : " + tempTime);
        am.setExact(AlarmManager.RTC_WAKEUP, tempTime, sender); /* 10분 후에 다시 알람 */
    }

    /* to get initialValue for missed call */
    private void registerContentObserver() {
        SLog.d(TAG, "********* registerContentObserver");
        Cursor cursor = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 마시멜로우(API23) 이상
                if (checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {

                    SLog.d(TAG, "registerContentObserver checkSelfPermission ");
                    getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, false, missedCallNotificationObserver); // 통화 기록 옵저버 등록
                    isRegistered = true;

                    cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER); // 최신순으로 가져옴

                    if (cursor != null) {
                        int msgTime = cursor.getColumnIndex(String.valueOf(CallLog.Calls.DATE));
                        cursor.moveToFirst(); // 반드시 MOVE TO FIRST를 해주어야함
                        // The newest call's date becomes the baseline, so a missed call that was
                        // already in the log is not reported when the observer first fires.
                        // If the log is empty, moveToFirst fails and getString throws. The observer
                        // is already registered and is not registered again.
                        mMissedCallTime = cursor.getString(msgTime);
                    }
                }
            } else {
                // Below API 23 call-log permission is granted at install time, so no runtime check
                // is made before registering.
                SLog.d(TAG, "registerContentObserver ");
                getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, false, missedCallNotificationObserver); // 통화 기록 옵저버 등록
                isRegistered = true;

                cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER); // 최신순으로 가져옴

                if (cursor != null) {
                    int msgTime = cursor.getColumnIndex(String.valueOf(CallLog.Calls.DATE));
                    cursor.moveToFirst(); // 반드시 MOVE TO FIRST를 해주어야함
                    mMissedCallTime = cursor.getString(msgTime);
                }
            }
        } catch (SecurityException e) {
            SLog.d(TAG, "Permission is not granted");
        } catch (CursorIndexOutOfBoundsException e) {
            SLog.d(TAG, "There is no data");
        } catch (Exception e) {
            SLog.d(TAG, "missed call observer exception");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


}
