/*
 * Sticky started service that sets up the app at start. It gets SCharmManager and, on API 26 and
 * above, posts a "disconnected" notification and goes foreground. It also starts the health-sync
 * manager suited to the installed health app's version, registers package-change and, in developer
 * mode, bond-state receivers, and asks the manager to connect to the band if it is disconnected. A
 * static self reference, set in onCreate and cleared in onDestroy, exposes the running instance;
 * receivers are unregistered in onDestroy under the same conditions they were registered. A change
 * of language triggers SCharmManager.notifyConnection.
 */
package com.samsung.android.app.scharm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.debug.SHealthDebugManager;
import com.samsung.android.app.scharm.health.manager.HealthConnectivityManager;
import com.samsung.android.app.scharm.health.manager.SHealthSyncManager;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.receiver.PackageReceiver;
import com.samsung.android.app.scharm.util.Defines;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;

import java.util.Locale;

public class SCharmService extends Service {
    private static final String TAG = "SCharmService";
    /**
     * Holds the running instance for static access through getServiceObject; it is non-null only
     * between onCreate and onDestroy.
     */
    private static SCharmService self;



    private SCharmManager mSCharmManager = null;
    /**
     * Locale at creation, or at the last language change; only its language part is compared in
     * onConfigurationChanged.
     */
    private static Locale mCurrentLocale;
    private final IBinder binder = new LocalBinder();
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    /**
     * Channel ID attached to the notification on API 26 and above.
     */
    String CHANNEL_ID = "charm_channel";
    /**
     * Starts at 100 but notifyConnection sets it to 10008 before startForeground reads it, so the
     * foreground notification uses 10008.
     */
    private int mNotificationID = 100;
    // From API 26 the manifest entry no longer gets PACKAGE_ADDED/REMOVED, so the running service
    // registers the receiver.
    private final PackageReceiver mPackageReceiver = new PackageReceiver();

    /**
     * Binder for in-process binding; getService is package-private, so only classes in this
     * package can get the instance through it.
     */
    public class LocalBinder extends Binder {
        SCharmService getService() {
            return SCharmService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns null when the service is not running; onCreate sets self and onDestroy clears it.
     */
    public static SCharmService getServiceObject() {
        if (self == null) {
            SLog.c(TAG, "getServiceObject self == null");
        }
        return self;
    }

    @Override
    public void onCreate() {

        SLog.d(TAG, "onCreate");
        self = this;

        mSCharmManager = SCharmManager.getInstance(this);

        // startForeground needs a Notification, and mNotification is set only by notifyConnection,
        // so it must run first. mNotificationManager is assigned only here, so below API 26
        // notifyConnection finds it null and posts nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager = mSCharmManager.getNotification();
            notifyConnection();
            startForeground(mNotificationID, mNotification);
        }

        if (mSCharmManager.isSHealthInstalled() && mSCharmManager.isSHealthSupportedVersion()) {

            // Version code 6000000 or above uses HealthConnectivityManager; an older version uses
            // SHealthSyncManager only below API 28, so on API 28 and above an older health app
            // starts neither.
            if (mSCharmManager.getSHealthVeresionCode() >= 6000000) {
                HealthConnectivityManager.getInstance(this);
            } else if (Build.VERSION.SDK_INT < 28) {
                SHealthSyncManager.getInstance(this);
            }

            if (Defines.DEVELOPER_MODE) {
                SHealthDebugManager.getInstance(this);
            }

        } else {
            // Without a supported health app, the manager is given a user profile of all zeros.
            mSCharmManager.setUserProfile(0, 0, 0);
        }

        if (Defines.DEVELOPER_MODE && Defines.SECURITY_OPTION_ENABLE) {
            IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            registerReceiver(mPairReceiver, bondFilter);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package-added and removed broadcasts carry package: data URIs; without this scheme
            // the filter would match none of them.
            packageFilter.addDataScheme("package");
            registerReceiver(mPackageReceiver, packageFilter);
        }

        // Only a fully disconnected state starts a connection; connecting or connected states are
        // left alone.
        if (mSCharmManager.getConnectionStatus() == BluetoothProfile.STATE_DISCONNECTED) {
            // connect to smart band
            mSCharmManager.connectDevice();
        }

        mCurrentLocale = Locale.getDefault();
    }

    /**
     * Builds the "disconnected" notification, whose ticker and content text come from the same
     * format string, and stores it in mNotification for startForeground. It first cancels every
     * notification this app has posted, then posts the new one under ID 10008, but only when
     * mNotificationManager has been set.
     */
    public void notifyConnection() {

        final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        Intent foregroundIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        foregroundIntent.setAction("com.samsung.android.app.scharm.ACTION_START_CHARMY_FROM_NOTI");
        String contentTitle = getString(R.string.samsung_charm);

        Notification.Builder mNotiBuilder = new Notification.Builder(getApplicationContext())
                .setContentInfo("")
                .setAutoCancel(false); /* DISMISS 되지 않도록 */

        mNotificationID = 10008;
        if (mNotificationManager != null) {
            // cancelAll removes every notification from this app, including other IDs such as
            // 10005.
            mNotificationManager.cancelAll();
        }

        String tickerTitle = String.format(getResources().getString(R.string.ticker_disconnected), getResources().getString(R.string.samsung_charm));

        String contentText = String.format(getResources().getString(R.string.ticker_disconnected), getResources().getString(R.string.samsung_charm));


        SLog.p(TAG, "****** getRingMode : " + audio.getRingerMode());

        // Outside silent mode the notification vibrates with the pattern {0, 100}: no delay, then
        // 100 ms of vibration.
        if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            mNotiBuilder.setContentTitle(contentTitle) /* 알림 타이틀 */
                    .setTicker(tickerTitle)
                    .setContentText(contentText)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setSmallIcon(R.drawable.notify_disconnected) /* status bar의 icon을 설정 */
                    .setVibrate(new long[]{0, 100}); /* Noti 울릴 때 Phone Vibration */
        } else {
            mNotiBuilder.setContentTitle(contentTitle) /* 알림 타이틀 */
                    .setTicker(tickerTitle)
                    .setContentText(contentText)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setSmallIcon(R.drawable.notify_disconnected); /* status bar의 icon을 설정 */
        }

        mNotiBuilder.setOngoing(false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mNotiBuilder.setShowWhen(false);
        } else { /* 안드로이드+ (VERSION_CODES.LOLLIPOP) 이상부터 */
            mNotiBuilder.setShowWhen(false) /* time 표시 안함 */
                    .setVisibility(Notification.VISIBILITY_PUBLIC); /* 잠금화면에서 보여야 함 */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without a channel ID, API 26 and above would not display the notification.
                mNotiBuilder.setChannelId(CHANNEL_ID);
            }

        }

        mNotification = mNotiBuilder.build();
        if (mNotificationManager != null) {
            mNotificationManager.notify(mNotificationID, mNotification);
        }
    }


    @Override
    public void onDestroy() {
        SLog.p(TAG, "onDestroy");
        // Same conditions as the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if (Defines.DEVELOPER_MODE && Defines.SECURITY_OPTION_ENABLE) {
            unregisterReceiver(mPairReceiver);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            unregisterReceiver(mPackageReceiver);
        }
        // Cleared before super.onDestroy so getServiceObject returns null from here on.
        self = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SLog.p(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // configuration (changed language, region, ...) or device orientation

        SLog.p(TAG, "onConfigurationChanged  mCurrentLocale = " + mCurrentLocale + "   newConfig.locale = " + newConfig.locale);

        // Only the language is compared, so a region change alone, such as en_US to en_GB, does
        // not rebuild anything, while en to ko does.
        if (!mCurrentLocale.getLanguage().toString().equalsIgnoreCase(newConfig.locale.getLanguage().toString())) {
            mCurrentLocale = newConfig.locale;
            if (mSCharmManager != null) {
                // Calls the manager's notifyConnection, not this service's, so the rebuilt text
                // uses the new language.
                mSCharmManager.notifyConnection();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SLog.p(TAG, "onStartCommand");
        String action;

        // With START_STICKY the system can restart the service with a null intent after its
        // process is killed, so the intent is checked first.
        if (intent != null) {
            action = intent.getAction();
            SLog.p(TAG, "onStartCommand   action = " + action);
            // The "close" action only cancels notification 10005 and leaves the service running.
            if ("close".equals(action)) {
                mSCharmManager.getNotification().cancel(10005);
            }
        }

        return START_STICKY;
    }

    /**
     * Registered only when developer mode and the security option are both on. It ignores every
     * event while get_FOTA_Step is positive. Finishing a bond to the band's address is only
     * logged; losing that bond turns the smart-lock setting off and reconnects if the band is
     * disconnected.
     */
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Defines.DEVELOPER_MODE) {
                String action = intent.getAction();
                SLog.p(TAG, "BroadcastReceiver " + action);
                if (mSCharmManager.get_FOTA_Step() > 0) {
                    SLog.p(TAG, "BroadcastReceiver - is On FOTA enabled");
                    return;
                }

                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    // Missing extras default to ERROR, which matches neither branch, so such
                    // events are ignored.
                    int bond_state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    int prev_bond_state = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    BluetoothDevice myDevice = mSCharmManager.getMyDevice();


                    if (bond_state == BluetoothDevice.BOND_BONDED && prev_bond_state == BluetoothDevice.BOND_BONDING) {
                        if (device != null) {
                            SLog.p(TAG, "BroadcastReceiver BOND_BONDED " + device.getName() + "  " + device.getAddress());

                            if (device.getAddress().equalsIgnoreCase(myDevice.getAddress())) {
                                SLog.p(TAG, "BroadcastReceiver alread paired device ");
                            }
                        }
                    } else if (bond_state == BluetoothDevice.BOND_NONE && prev_bond_state == BluetoothDevice.BOND_BONDED) {
                        if (device != null) {
                            SLog.p(TAG, "BroadcastReceiver BOND_NONE " + device.getName() + "  " + device.getAddress());
                            if (device.getAddress().equalsIgnoreCase(myDevice.getAddress())) {
                                SLog.p(TAG, "BroadcastReceiver alread paired device ");
                                // Smart lock is turned off because the band's pairing no longer
                                // exists.
                                SharedPreferencesUtil.saveSmartLockSetting(getApplicationContext(), false);

                                if (mSCharmManager.getConnectionStatus() == BluetoothProfile.STATE_DISCONNECTED) {
                                    // connect to smart band
                                    mSCharmManager.connectDevice();
                                }
                            }
                        }
                    }
                }
            }
        }
    };
}
