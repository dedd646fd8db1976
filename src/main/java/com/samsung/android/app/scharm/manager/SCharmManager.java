/*
 * Manages one saved wearable over a serial link (ISppManager) and a BLE scanner, and reports its
 * state through HealthCallback listeners, EventHandlerManager events and system notifications.
 * connectDevice() starts a scan for the saved address; the scanner callback opens the link with
 * connectDevice(device). When the link reports status 2 for the saved address, a status request is
 * sent. Its reply (updateCharmStatus) fills mConnectCmdArray with setup steps, which
 * ManagerHandler runs one message at a time. Response codes from the link advance the queue, and
 * the final step sets deviceConnection to 2 and posts the connected notification.
 * deviceConnection, isPreConnection, mUseScannerToConnect and the queue are shared between the
 * link callback, the scanner callback and ManagerHandler, and getInstance must run first because
 * construction also starts the first connect attempt.
 */
package com.samsung.android.app.scharm.manager;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.eventhandler.BaseEventHandler;
import com.samsung.android.app.scharm.eventhandler.IBaseEventListener;
import com.samsung.android.app.scharm.notification.AppInfo;
import com.samsung.android.app.scharm.scharm.sppmgr.SCharmSppManager;
import com.samsung.android.app.scharm.receiver.NotiTimerReceiver;
import com.samsung.android.app.scharm.service.SCharmService;
import com.samsung.android.app.scharm.sppmgr.ISppManager;
import com.samsung.android.app.scharm.util.CharmDeviceStatus;
import com.samsung.android.app.scharm.util.Defines;
import com.samsung.android.app.scharm.util.LedData;
import com.samsung.android.app.scharm.util.PedoData;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;

/**
 * Only one instance exists per process, created through getInstance. Every field below is state
 * shared between the serial-link callback, the scanner callback and ManagerHandler, so any of them
 * may change deviceConnection.
 */
public class SCharmManager implements ISCharmManager {

    private static final String TAG = "SCharmManager";
    /**
     * Created lazily under the class lock in getInstance and never cleared, so it lives as long as
     * the process.
     */
    private static SCharmManager mSCharmManager = null;

    private Handler mHandler;
    private Context mContext;

    /**
     * Listeners get connection, first-connection and sync callbacks in the order they registered;
     * registerCallback does not reject duplicates, so a listener added twice is called twice.
     */
    private List<HealthCallback> mCallbackList;
    private EventHandlerManager mEventHandlerManager;
    private ApplicationManager mApplicationManager;
    private NotificationManager mNotificationManager;
    private NotificationChannel mNotificationChannel;
    /**
     * Stays null until initSppManager runs and goes back to null in closeBleGATT; both connect
     * paths call initSppManager again when it is null, and that registers a fresh link callback.
     */
    private ISppManager mSppManager = null;
    private BluetoothManager mBluetoothManager = null;
    /**
     * Filled only by initBleScanner and cleared by deInitBleScanner; scanner callbacks reach this
     * class only while it is set.
     */
    private SCharmBleScanner mBleScanner = null;

    /**
     * These values are ManagerHandler message codes and are also the Integers stored in
     * mConnectCmdArray, so a queued entry is posted directly as msg.what.
     */
    private final int CONNECTION_HANDLER_CONNECTED_LED = 9001;
    private final int CONNECTION_HANDLER_SET_TIME = 9002;
    private final int CONNECTION_HANDLER_SET_PROFILE = 9003;
    private final int CONNECTION_HANDLER_REQUEST_SYNC = 9004;
    private final int CONNECTION_HANDLER_GET_ERROR_DATA = 9005;
    private final int CONNECTION_HANDLER_GET_BATTERY_INFO = 9006;
    private final int CONNECTION_HANDLER_RESET_PROFOLE = 9007;
    private final int CONNECTION_HANDLER_GET_VERSION_INFO = 9008;
    private final int CONNECTION_HANDLER_FINISH = 9009;
    private final int CONNECTION_HANDLER_CONNECTION_FAIL = 9010;
    private final int CONNECTION_HANDLER_DO_NEXT = 9011;
    private final int CONNECTION_HANDLER_NON_SAMSUNG_DEVICE_RECONNECT = 9012;

    /**
     * Values written here are -1 (initDeviceLiveParameter), 0 (disconnected or failed), 1 (link up
     * to an address other than the saved one), 2 (setup sequence finished) and 5 (connect attempt
     * started); connectDevice() also accepts 4. Each change is broadcast as listener event 2.
     */
    private int deviceConnection = 0;
    /**
     * Static, and written only when Defines.STEP_ALL_TEST is set and the data string carries
     * command 143 with id 4.
     */
    private static int allStep = 0;
    /**
     * -1 means no reading yet; it is reset on every disconnect and filled from the device status
     * or from a battery reply.
     */
    private int batteryLevel = -1;
    private String batteryADCLevel = null;
    private String deviceVersion = null;
    private String deviceHWVersion = null;
    /**
     * Set when the link comes up to a device whose address differs from the saved one. The setup
     * sequence then adds the reset-profile and set-time steps, and notifyConnection stays silent
     * while it is set.
     */
    private boolean isPreConnection = false;
    private BluetoothDevice myDevice = null;
    /**
     * Remembers whether the last disconnect was requested by the user; scan matches and the
     * reconnect timer are ignored while it is true.
     */
    private boolean disconnectByUser = false;
    /**
     * Set to 1 only while a scan started by connectDevice() should connect when it sees the saved
     * address; it is reset to 0 by any link status change, any disconnect and the first
     * scan-driven connect.
     */
    private int mUseScannerToConnect = 0;
    private Notification mNotification = null;
    private int mNotificationID;
    /**
     * The same channel id is used for channel creation and for both notification builders on API
     * 26 and later.
     */
    String CHANNEL_ID = "charm_channel";
    private CharmDeviceStatus mDeviceStatus = null;

    private String managerLocale;

    /**
     * Static flag that is true between a finished setup sequence and the next disconnect;
     * notifyConnection posts nothing while it is false.
     */
    private static boolean isLastConnected = false;
    /**
     * FIFO of pending setup steps; it is cleared on disconnect, rebuilt on each status reply and
     * consumed by callNextConnectionCmd.
     */
    private Queue<Integer> mConnectCmdArray = new LinkedList<>();
    /**
     * A non-zero value stops automatic reconnect and connection notifications, and a value above 2
     * also blocks requestSync.
     */
    private int mFotaStep = 0;

    /**
     * Used only to log how long it took from connectDevice(device) to the finish step.
     */
    private long startTime = 0;
    private long endTime = 0;

    private SCharmManager(Context context) {
        // The application context is kept so that the long-lived singleton does not hold whatever
        // shorter-lived context the caller passed.
        mContext = context.getApplicationContext();
        init();
    }

    /**
     * A later call returns the existing instance and ignores its argument. The first call also
     * runs init, which cancels notifications and may start a scan.
     */
    public static SCharmManager getInstance(Context applicationContext) {
        SLog.p(TAG, "getInstance");

        synchronized (SCharmManager.class) {
            if (mSCharmManager == null) {
                mSCharmManager = new SCharmManager(applicationContext);
            }
        }

        return mSCharmManager;
    }

    /**
     * Fetches the system service on first use. On API 26 and later it also makes sure the channel
     * exists, which every notify call here needs.
     */
    public NotificationManager getNotification() {
        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationChannel();
        }

        return mNotificationManager;
    }

    /**
     * Requires mNotificationManager to be set already, which getNotification ensures before
     * calling it. The channel is created with low importance and with badges disabled.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void getNotificationChannel() {
        if(mNotificationChannel == null) {
            String name = mContext.getString(R.string.samsung_charm);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);

            channel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    public boolean isSHealthInstalled() {
        return mApplicationManager.isIsSHealthInstalled();
    }

    /**
     * Plain integer threshold: a version code of 4600075 or higher counts as supported, and
     * anything lower does not.
     */
    public boolean isSHealthSupportedVersion() {
        int coreAppVersion = mApplicationManager.getSHealthVeresionCode();
        return coreAppVersion >= 4600075;
    }

    /**
     * True only on API 28 and later when the installed version code is below 6000000; on older
     * platforms it is always false.
     */
    public boolean isNeedUpdateSHealth() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && mApplicationManager.getSHealthVeresionCode() < 6000000;
    }

    public int getSHealthVeresionCode() {
        return mApplicationManager.getSHealthVeresionCode();
    }
    public String getSHealthAppLabel() {
        return mApplicationManager.getSHealthAppLabel();
    }

    /**
     * Order matters: mHandler must exist before connectDevice(), because that method removes
     * handler messages. The link manager must also exist before any link callback or queued step
     * can run.
     */
    private void init() {
        SLog.d(TAG, "init");

        // Drop call-related notification colors whose permissions are not granted.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && SharedPreferencesUtil.loadNotificationSetting(mContext) ) {
            if (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                SharedPreferencesUtil.removeNotificationColor(mContext, "BLUE" ,"com.android.incoming");
            }

            if (mContext.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                SharedPreferencesUtil.removeNotificationColor(mContext, "BLUE" ,"com.android.charm.missedcall");
            }
        }


        // The loop only logs whether the service is running and changes no state.
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager.getRunningServices(Integer.MAX_VALUE) != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (SCharmService.class.getName().equals(service.service.getClassName())) {
                    SLog.p(TAG, "Service is running");
                }
            }
        } else {
            SLog.c(TAG, "Service is not running");
        }

        mCallbackList = new ArrayList<>();
        mEventHandlerManager = new EventHandlerManager();

        // Forces getNotification to fetch the service again. cancelAll then removes any
        // notifications this app left from an earlier process.
        mNotificationManager = null;
        getNotification();
        mNotificationManager.cancelAll();

        mApplicationManager = ApplicationManager.getInstance(mContext);
        initSppManager();

        mDeviceStatus = new CharmDeviceStatus();

        // Starts with no pending scanner connect and an empty setup queue before the first connect
        // attempt below.
        mUseScannerToConnect = 0;
        mConnectCmdArray.clear();
        mHandler = new ManagerHandler();
        connectDevice();

        // Only the language part is stored, for example "en"; getLocale compares against this
        // value.
        Locale locale = Locale.getDefault();
        managerLocale = locale.getLanguage();
    }

    @Override
    public void doPairDevice() {
        // Runs only in developer mode, with a known device and a finished connection (state 2).
        if(Defines.DEVELOPER_MODE && getMyDevice()!=null && deviceConnection == 2) {
            pairDevice(getMyDevice());
        }
    }

    @Override
    public void doUnPairDevice() {
        if(Defines.DEVELOPER_MODE && getMyDevice()!=null && deviceConnection == 2) {
            unpairDevice(getMyDevice());
        }
    }

    /**
     * Returns early when the reported firmware version sorts at or below "C15B05" as a string. For
     * example, "C15B04" returns and "C15B06" goes on to bond. Bonding calls createBond through
     * reflection, and any exception is only logged.
     */
    private void pairDevice(BluetoothDevice device) {
        if(Defines.DEVELOPER_MODE) {
            if(getDeviceVersionInfo().compareTo("C15B05") <= 0) {
                return;
            }
            try {
                SLog.p(TAG, "Start Pairing...");
                Method m = device.getClass().getMethod("createBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
                SLog.p(TAG, "Pairing finished.");
            } catch (Exception e) {
                SLog.c(TAG, e.getMessage());
            }
        }
    }

    /**
     * Calls removeBond through reflection; failures are logged and not rethrown.
     */
    private  void unpairDevice(BluetoothDevice device) {
        if(Defines.DEVELOPER_MODE) {
            try {
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (Exception e) {
                SLog.c(TAG, e.getMessage());
            }
        }
    }

    /**
     * Every event from the link arrives through the one callback registered here, so this is where
     * link status drives deviceConnection, the reconnect timer and the setup queue.
     */
    private void initSppManager() {
        mSppManager = new SCharmSppManager(mContext);
        mSppManager.registerCallback(new ISppManager.Callback() {
            @Override
            public void connectionStatusChanged(int connectedStatus) {
                SLog.p(TAG, "connectionStatusChanged = " + connectedStatus);

                String deviceAddress = SharedPreferencesUtil.loadDeviceAddress(mContext);
                // Any status change cancels a scanner-driven connect, so a late scan match cannot
                // start a second connect.
                mUseScannerToConnect = 0;

                // Status 0 cancels the pending finish and fail messages, so a setup sequence that
                // is under way cannot later mark the device connected.
                if (connectedStatus == 0) {
                    mHandler.removeMessages(CONNECTION_HANDLER_FINISH);
                    mHandler.removeMessages(CONNECTION_HANDLER_CONNECTION_FAIL);
                    // initDeviceLiveParameter sets the state to -1, and the next line replaces it
                    // with 0 before anyone is notified.
                    initDeviceLiveParameter();
                    deviceConnection = 0;
                    notifyConnectionStatusChanged(deviceConnection, getMyDevice().getAddress());
                    // isLastConnected still holds true from the previous finish at this point, so
                    // the disconnected notification is shown. Clearing the flag afterwards keeps a
                    // second disconnect from showing it again.
                    notifyConnection();
                    isLastConnected = false;

                    // The 35000 ms reconnect timer is armed only when isSamsungDevice() is false,
                    // an address is saved and no firmware-update step is set. When it fires,
                    // ManagerHandler calls connectNonSamsungDevice.
                    if(!isSamsungDevice() && !deviceAddress.equalsIgnoreCase("NULL") && mFotaStep == 0) {
                        mHandler.sendEmptyMessageDelayed(CONNECTION_HANDLER_NON_SAMSUNG_DEVICE_RECONNECT, 35000L);
                    } else {
                        SLog.p(TAG, "Do not Start reconnect : address = " + deviceAddress + "   mFotaStep = " + mFotaStep);
                    }
                } else if (connectedStatus == 2) {
                    // A successful connection cancels any pending reconnect attempt.
                    mHandler.removeMessages(CONNECTION_HANDLER_NON_SAMSUNG_DEVICE_RECONNECT);

                    // Matches the saved address case-insensitively. On a match the state goes to 5
                    // and a status request is sent, and the method returns early so the event at
                    // the end is not sent a second time. Otherwise the connection counts as a
                    // pre-connection with state 1.
                    if(mSppManager.getDeviceAddress().equalsIgnoreCase(deviceAddress)) {
                        if(deviceConnection != 5) {
                            deviceConnection = 5;
                            mEventHandlerManager.invokeSelfListener(2, 0, deviceConnection);
                        }

                        isPreConnection = false;

                        String name = SharedPreferencesUtil.loadDeviceName(mContext);
                        SLog.p(TAG, "connectionStatusChanged - CONNECTED : " + name);

                        // Keeps the saved name in step with the name the device reports.
                        if(mSppManager.getDeviceName() != null && !name.equalsIgnoreCase(mSppManager.getDeviceName())) {
                            SharedPreferencesUtil.saveDeviceName(mContext, mSppManager.getDeviceName());
                        }

                        // The reply comes back through updateCharmStatus, which builds and starts
                        // the setup queue.
                        requestDeviceStatus();
                        return;
                    } else {
                        isPreConnection = true;
                        deviceConnection = 1;
                    }
                }

                // Reached for status 0, for status 2 on an address other than the saved one, and
                // for any other status value; in the last case deviceConnection is sent unchanged.
                mEventHandlerManager.invokeSelfListener(2, 0, deviceConnection);
            }

            @Override
            public void batteryStatusChagned(int batteryStatus, String batteryStatusADC) {
                SLog.p(TAG, "batteryStatusChagned = " + batteryStatus);
                batteryLevel = batteryStatus;
                batteryADCLevel = batteryStatusADC;
                checkAndShowLowBatteryNotification(batteryLevel);
                mEventHandlerManager.invokeSelfListener(3, 0, batteryStatus);
            }

            @Override
            public void versionInfo(String version) {
                // setDeviceVersionInfo splits the string into a 6-character software part and the
                // hardware remainder.
                setDeviceVersionInfo(version);
            }

            @Override
            public void syncStatusChanged(boolean isSyncFail) {
                SLog.p(TAG, "syncStatusChanged = " + isSyncFail);
                mEventHandlerManager.invokeSelfListener(4, isSyncFail);
            }

            @Override
            public void dataChanged(String data) {
                // 255 is only a placeholder that gets logged when the test flag is off.
                int cmd = 255;
                int id = 255;

                if (Defines.STEP_ALL_TEST) {
                    // The data is a hex string. Characters 2–3 give the command and 4–5 the id.
                    // For command 143 with id 4, characters 6–13 and 14–21 are two 8-digit counts.
                    // For example, "008F04000003E800000000" gives cmd 143, id 4 and totalStep
                    // 0x3E8 = 1000.
                    cmd = Integer.parseInt(data.substring(2, 4), 16);
                    id = Integer.parseInt(data.substring(4, 6), 16);

                    SLog.p(TAG, "dataChanged " + data + "  rCMD = " + cmd + "   rID = " + id);
                    if (cmd == 143 && id == 4) {

                        int totalStep = Integer.parseInt(data.substring(6, 14), 16);
                        int totalSentStep = Integer.parseInt(data.substring(14, 22), 16);

                        SLog.p(TAG, "dataChanged   totalStep = " + totalStep + "   totalSentStep = " + totalSentStep);

                        allStep = totalStep;
                    }
                }
                mEventHandlerManager.invokeSelfListener(5, 0, data);
            }

            @Override
            public void responseCallabck(int code) {

                // Every code is forwarded first as listener event 5, the same event type that
                // dataChanged uses for raw data strings.
                mEventHandlerManager.invokeSelfListener(5, 0, code);

                // Response codes drive the setup queue. Code 140 advances it after 7000 ms, and
                // codes 131, 132, 134 and 139 advance it at once. Code 130 posts the profile step
                // after 500 ms when the status reported low battery, clears that flag, and always
                // turns the low-battery sync timing off. Any other code only reaches the
                // listeners.
                switch (code) {
                    case 140:
                        if(mConnectCmdArray != null && mConnectCmdArray.size() > 0) {
                            mHandler.sendEmptyMessageDelayed(CONNECTION_HANDLER_DO_NEXT, 7000);
                        }
                        break;
                    case 130:
                        if(mDeviceStatus.isLowBattery()) {
                            mHandler.sendEmptyMessageDelayed(CONNECTION_HANDLER_SET_PROFILE, 500);
                            mDeviceStatus.setLowBattery(false);
                        }
                        mSppManager.setSyncTimeByLowBatt(false);
                        break;
                    case 131:
                    case 132:
                    case 134:
                    case 139:
                        if(mConnectCmdArray != null && mConnectCmdArray.size() > 0) {
                            mHandler.sendEmptyMessage(CONNECTION_HANDLER_DO_NEXT);
                        }
                        break;
                }
            }

            @Override
            public void pedoDataUpdate(PedoData pedodata, long Timestamp) {
                // Runs only in developer mode. The readings are packed into a Bundle carried as
                // msg.obj of listener event 6, under the keys step, run, walk, calorie, distance
                // and time.
                if(Defines.DEVELOPER_MODE) {
                    SLog.p(TAG, "pedoDataUpdate : step = " + pedodata.getStep()
                            + "   run = " + pedodata.getRunStep()
                            + "   walk = " + pedodata.getWalkStep()
                            + "   calorie = " + pedodata.getCalorie()
                            + "   distance = " + pedodata.getDistance());

                    Bundle bundle = new Bundle(); //put the sensor values here
                    bundle.putInt("step", pedodata.getStep());
                    bundle.putInt("run", pedodata.getRunStep());
                    bundle.putInt("walk", pedodata.getWalkStep());
                    bundle.putFloat("calorie", pedodata.getCalorie());
                    bundle.putFloat("distance", pedodata.getDistance());
                    bundle.putLong("time", Timestamp);

                    Message msg = new Message();
                    msg.obj = bundle;

                    mEventHandlerManager.invokeSelfListener(6, msg);
                }
            }

            @Override
            public void updateCharmStatus(String status) {
                // Each status reply updates mDeviceStatus and then rebuilds the setup queue from
                // scratch, so a second reply during setup restarts the sequence.
                if(mDeviceStatus == null) {
                    mDeviceStatus = new CharmDeviceStatus(status);
                } else {
                    mDeviceStatus.setStringValue(status);
                }

                startConnectionCmdSequence();
            }

            @Override
            public void gestureDeteced(int type) {
                SLog.p(TAG, "gestureDeteced  type = " + type);
            }

            @Override
            public void syncCompleted(ArrayList<PedoData> pedoDatas, long timeStamp) {
                SLog.p(TAG, "syncCompleted");

                // In developer mode all records are summed into one PedoData and sent through
                // pedoDataUpdate as a live reading; an empty list gives all zeros.
                if(Defines.DEVELOPER_MODE) {
                    PedoData data = new PedoData();

                    int syncStep = 0;
                    int syncRun = 0;
                    int syncWalk = 0;
                    float syncCalorie = 0;
                    float syncDistance = 0;

                    for(int index=0; index<pedoDatas.size(); index++) {
                        syncStep = syncStep + pedoDatas.get(index).getStep();
                        syncRun = syncRun + pedoDatas.get(index).getRunStep();
                        syncWalk = syncWalk + pedoDatas.get(index).getWalkStep();
                        syncCalorie = syncCalorie + pedoDatas.get(index).getCalorie();
                        syncDistance = syncDistance + pedoDatas.get(index).getDistance();
                    }

                    SLog.p(TAG, "syncCompleted step = " + syncStep
                            + "  calorie = " + syncCalorie
                            + "  distance = " + syncDistance);

                    data.setStep(syncStep);
                    data.setRunStep(syncRun);
                    data.setWalkStep(syncWalk);
                    data.setCalorie(syncCalorie);
                    data.setDistance(syncDistance);

                    pedoDataUpdate(data, timeStamp);
                }

                // HealthCallback listeners receive the full record list whether or not developer
                // mode is on.
                notifySyncCompleted(pedoDatas, timeStamp);
            }

            @Override
            public void response(int code) {
                // Every response code falls into the empty default case, so this callback has no
                // effect.
                switch ( code ) {
                    default:
                }
            }
        });
    }

    /**
     * Refreshes the installed-app list first, so listeners that receive event 1 already see the
     * updated list. The second argument is 0 for an install and 1 for a removal.
     */
    public void notifyPackageUpdated(String packageName, boolean isInstalled) {
        SLog.p(TAG, "notifyPackageUpdated - " + packageName + " , " + isInstalled);

        updateInstalledAppList();

        // Only this package name updates the cached installed flag that isSHealthInstalled
        // returns.
        if(packageName.equals("com.sec.android.app.shealth")) {
            mApplicationManager.setIsSHealthInstalled(isInstalled);
        }

        if(isInstalled) {
            mEventHandlerManager.invokeSelfListener(1, 0, 0, 0, packageName);
        } else {
            mEventHandlerManager.invokeSelfListener(1, 1, 0, 0, packageName);
        }
    }

    public void addEventHandlerToManager(BaseEventHandler handler, IBaseEventListener listener) {
        mEventHandlerManager.add(handler, listener);
    }

    public void removeEventHandlerToManager(BaseEventHandler handler) {
        mEventHandlerManager.remove(handler);
    }

    public EventHandlerManager getEventHandlerManager() {
        return mEventHandlerManager;
    }

    /**
     * Clears the live readings and the pending setup steps so that nothing from the old connection
     * carries into the next one.
     */
    private void initDeviceLiveParameter() {
        deviceConnection = -1;
        batteryLevel = -1;
        deviceVersion = null;
        mConnectCmdArray.clear();
    }

    /**
     * Caches BluetoothManager after the first lookup. Returns true only when the manager and
     * adapter both exist and the adapter is enabled.
     */
    public boolean bluetoothInitialize() {
        SLog.p(TAG, "bluetoothInitialize");
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        if (mBluetoothManager == null) {
            SLog.c(TAG, "[bluetoothInitialize] Unable to initialize FotaBluetoothManager.");
            return false;
        }

        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            SLog.c(TAG, "[bluetoothInitialize] Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Asks for the adapter to be turned on only when it exists and is off, and registers the
     * scanner only in that case. It returns true even when there is no adapter.
     */
    public boolean bluetootEnable(boolean startScan) {
        SLog.p(TAG, "bluetootEnable");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter != null && !adapter.isEnabled()) {
            SLog.d(TAG, "bluetootEnable on");
            adapter.enable();
            if(startScan) {
                initBleScanner();
            }
        }

        return true;
    }

    @Override
    public void registerCallback(HealthCallback cb) {
        SLog.p(TAG, "Register callback from HealthManager");

        if(mCallbackList==null) {
            mCallbackList = new ArrayList<>();
        }
        mCallbackList.add(cb);
    }

    @Override
    public void unregisterCallback(HealthCallback cb) {
        SLog.p(TAG, "Unregister callback from HealthManager");
        if(mCallbackList!=null) {
            mCallbackList.remove(cb);
        }
    }

    /**
     * Nothing is sent when the address is null. The listener count is read once before the loop.
     */
    private void notifyConnectionStatusChanged(int connectionStatus, String devAddress) {
        if(mCallbackList!=null) {
            if(devAddress!=null) {
                int count = mCallbackList.size();
                SLog.p(TAG, "notifyFirstConnected with " + devAddress + " to " + count);
                for(int i=0; i<count; i++) {
                    mCallbackList.get(i).connectionStatusChagned(connectionStatus, devAddress);
                }
            } else {
                SLog.p(TAG, "Address is null");
            }
        } else {
            SLog.p(TAG, "mCallbackList is null");
        }
    }

    /**
     * Called only from movePreConnectionToAfterConnection, once a device has been adopted as the
     * saved one.
     */
    private void notifyFirstConnected(String devAddress) {
        if(mCallbackList!=null) {
            int count = mCallbackList.size();
            SLog.p(TAG, "notifyFirstConnected with " + devAddress + " to " + count);
            for(int i=0; i<count; i++) {
                mCallbackList.get(i).firstConnected(devAddress);
            }
        } else {
            SLog.p(TAG, "mCallbackList is null");
        }
    }

    private void notifySyncCompleted(ArrayList<PedoData> pedoDatas, long timeStamp) {
        if(mCallbackList!=null) {
            int count = mCallbackList.size();
            SLog.p(TAG, "notifySyncCompleted to " + count);
            for(int i=0; i<count; i++) {
                mCallbackList.get(i).syncCompleted(pedoDatas, timeStamp);
            }
        } else {
            SLog.p(TAG, "mCallbackList is null");
        }
    }

    /**
     * With a null device this clears myDevice and returns false. Otherwise it sets state 5 and
     * sends the event before connecting, and it calls connect a second time if the first call
     * returns false. The result is whether the connect request was accepted, not whether the link
     * is up.
     */
    @Override
    public boolean connectDevice(BluetoothDevice device) {
        boolean result = false;

        if (device != null) {
            SLog.p(TAG, "connectDevice(BluetoothDevice device)  device = " + device.getAddress() + "  " + device.getName());

            // A new explicit connect clears the user-disconnect flag, so scan matches and
            // reconnects work again.
            disconnectByUser = false;

            if (!bluetoothInitialize()) {
                return result;
            }

            if(mSppManager == null) {
                initSppManager();
            }

            if (deviceConnection != 5) {
                deviceConnection = 5;
                mEventHandlerManager.invokeSelfListener(2, 0, deviceConnection);
            }

            this.myDevice = device;

            // Start of the interval that the finish step logs as the connection time.
            startTime = System.currentTimeMillis();
            result = mSppManager.connect(this.myDevice.getAddress(), isSamsungDevice());

            if (!result) {
                result = mSppManager.connect(this.myDevice.getAddress(), isSamsungDevice());
            }
        } else {

            this.myDevice = null;

            SLog.p(TAG, "connectDevice(BluetoothDevice device)  device = null");
        }

        return result;
    }

    /**
     * Reconnects to the saved device while the state is still 0, then re-arms the same 35 s timer,
     * so attempts repeat until the link comes up.
     */
    private boolean connectNonSamsungDevice() {
        boolean result = false;

        // Reads the saved address; the reconnect timer is armed only when an address is saved.
        String savedNoneSamsumgAddress = SharedPreferencesUtil.loadDeviceAddress(mContext);
        BluetoothDevice nonSamsungDevice = mBluetoothManager.getAdapter().getRemoteDevice(savedNoneSamsumgAddress);

        if(nonSamsungDevice != null) {
            SLog.p(TAG, "connectNonSamsungDevice  device = " + nonSamsungDevice.getAddress() + "  " + nonSamsungDevice.getName());

            if (!bluetoothInitialize()) {
                return result;
            }

            if(mSppManager == null) {
                initSppManager();
            }

            // Nothing is done unless the state is 0. If an attempt left the state at 5 or 1, no
            // new timer is posted and the retry chain stops there.
            if (deviceConnection == 0) {

                mHandler.removeMessages(CONNECTION_HANDLER_NON_SAMSUNG_DEVICE_RECONNECT);

                result = mSppManager.connect(nonSamsungDevice.getAddress(), isSamsungDevice());

                if (!result) {
                    result = mSppManager.connect(nonSamsungDevice.getAddress(), isSamsungDevice());
                }

                mHandler.sendEmptyMessageDelayed(CONNECTION_HANDLER_NON_SAMSUNG_DEVICE_RECONNECT, 35000L);
            }

        } else {
            SLog.c(TAG, "connectNonSamsungDevice device = null");
        }

        return result;
    }

    /**
     * Returns false without doing anything when fine location is denied on API 23+ or when the
     * saved address is the literal "NULL". Otherwise it returns true, even when the state is not 0
     * or 4 and no scan starts. For example, in state 2 it only clears the pending fail message and
     * returns true.
     */
    @Override
    public boolean connectDevice() {
        boolean result = false;
        String savedLastAddress = SharedPreferencesUtil.loadDeviceAddress(mContext);

        SLog.d(TAG, "connectDevice()  -  " + savedLastAddress + "   deviceConnection = " + deviceConnection);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                SLog.c(TAG, "Manifest.permission.ACCESS_FINE_LOCATION is not allowed");
                return result;
            }
        }

        if(savedLastAddress.equalsIgnoreCase("NULL")) {
            return result;
        }

        // Cancels a pending fail message from disconnectDevice so it cannot reset the state to 0
        // after this new attempt begins.
        mHandler.removeMessages(CONNECTION_HANDLER_CONNECTION_FAIL);

        disconnectByUser = false;

        if (deviceConnection == 0 || deviceConnection == 4) {
            if (!bluetoothInitialize()) {
                return result;
            }

            if (deviceConnection != 5) {
                deviceConnection = 5;
                mEventHandlerManager.invokeSelfListener(2, 0, deviceConnection);
            }

            // Clears earlier scan results and sets the flag so that the scanner callback connects
            // when it finds the saved address.
            initBleScanner();
            mBleScanner.clearScanList();
            mUseScannerToConnect = 1;
            mBleScanner.startBleScan(false);
        }

        result = true;

        return result;
    }

    /**
     * Safe to call more than once; the scanner is fetched and the callback registered only on the
     * first call.
     */
    private void initBleScanner() {
        if (mBleScanner != null) {
            return;
        }

        SLog.p(TAG, "initBleScanner()");
        mBleScanner = SCharmBleScanner.getInstance(mContext);
        mBleScanner.registerCallback(bleScannerCallback);
    }

    @Override
    public void deInitBleScanner() {
        // Unregisters and drops the scanner; the next initBleScanner fetches it again.
        SLog.p(TAG, "deInitBleScanner()");
        if (mBleScanner == null) {
            return;
        }
        mBleScanner.unregisterCallback(bleScannerCallback);
        mBleScanner = null;
    }

    /**
     * Turns scanner results and adapter state changes into connect and disconnect calls on this
     * manager.
     */
    ISCharmBleScanner.Callback bleScannerCallback = new ISCharmBleScanner.Callback() {

        @Override
        public List<BluetoothDevice> scanListUpdate(BluetoothDevice mDevice) {

            SLog.p(TAG, "scanListUpdate  add address = " + mDevice.getAddress());

            if (isDisconnectedByUser()) {
                return null;
            }

            String deviceAddress = SharedPreferencesUtil.loadDeviceAddress(mContext);

            if(mDevice.getAddress().equals(deviceAddress)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        SLog.p(TAG, "scanListUpdate : deviceConnection = " + deviceConnection + "   step = " + mUseScannerToConnect);

                        if (mUseScannerToConnect == 1) {
                            connectDevice(mDevice);
                            mUseScannerToConnect = 0;
                        }

                        mBleScanner.stopBleScan();
                    }
                });
            }

            return null;
        }

        @Override
        public void scanFinished() {
            SLog.p(TAG, "scanFinished : step = " + mUseScannerToConnect);

            if (mUseScannerToConnect == 1) {
                String address = SharedPreferencesUtil.loadDeviceAddress(mContext);
                BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
                BluetoothDevice findDevice = bluetoothAdapter.getRemoteDevice(address);
                if ( findDevice != null ) {
                    connectDevice(findDevice);
                }
            }

        }

        @Override
        public void bluetoothOff() {
            SLog.p(TAG, "bluetoothOff");

            if (isDisconnectedByUser()) {
                disconnectDevice(true);
            } else {
                disconnectDevice(false);
            }
        }

        @Override
        public void bluetoothOn() {
            SLog.p(TAG, "bluetoothOn");
            connectDevice();
        }

        @Override
        public void locationOff() {

        }
    };

    /**
     * Sends a fixed LED pattern through setNotification; the values are passed through to the link
     * unchanged.
     */
    private void setConnectedNotification() {
        SLog.p(TAG, "setConnectedNotification");
        LedData ledData = new LedData();
        ledData.setPriority(1);
        ledData.setTime(1);
        ledData.setRepeat(1);
        int[] intervals = {1,0,1,0,1,0};
        ledData.setPattern(intervals);
        setNotification(ledData);
    }

    @Override
    public int getConnectionStatus() {
        SLog.p(TAG, "getConnectionStatus  -  " + deviceConnection);
        return deviceConnection;
    }

    @Override
    public void set_FOTA_Step(int fotaStep) {
        SLog.p(TAG, "set_FOTA_Step  -  " + fotaStep);
        this.mFotaStep = fotaStep;
    }

    @Override
    public int get_FOTA_Step() {
        return mFotaStep;
    }

    @Override
    public boolean isDisconnectedByUser() {
        SLog.p(TAG, "isDisconnectedByUser disconnectByUser = " + disconnectByUser);
        return disconnectByUser;
    }

    @Override
    public void disconnectDevice(boolean disconnectByuser) {
        SLog.d(TAG, "disconnectDevice isByUser = " + disconnectByuser);
        mUseScannerToConnect = 0; // reset autoConnection Step

        if (mSppManager != null) {
            disconnectByUser = disconnectByuser; // remember whether the user asked for it
            mSppManager.disconnect();
            mHandler.sendEmptyMessageDelayed(CONNECTION_HANDLER_CONNECTION_FAIL, 1000L);

            if (mBleScanner != null) {
                mBleScanner.stopBleScan();
            }
        } else {
            SLog.c(TAG, "mSppManager == null");
        }

    }

    @Override
    public void closeBleGATT() {
        SLog.d(TAG, "closeBleGATT ");
        if (mSppManager != null) {
            mSppManager.close();
            mSppManager = null;
        } else {
            SLog.c(TAG, "mSppManager == null");
        }

        mUseScannerToConnect = 0;
        deviceConnection = 0;
        mEventHandlerManager.invokeSelfListener(2, 0, deviceConnection);
    }

    @Override
    public void movePreConnectionToAfterConnection() {
        SLog.d(TAG, "movePreConnectionToAfterConnection  isPreConnection = " + isPreConnection);

        if (isPreConnection && mSppManager != null) {
            if (Defines.DEVELOPER_MODE && Defines.SECURITY_OPTION_ENABLE) {
                unregisterDevice();
            }

            if(myDevice != null && myDevice.getAddress() != null && myDevice.getName() != null) {
                registerDevice(myDevice.getAddress(), myDevice.getName());
            } else {
                myDevice = mSppManager.getMyDevice();
                if( myDevice != null ) {
                    registerDevice(myDevice.getAddress(), myDevice.getName());
                    SLog.d(TAG, "movePreConnectionToAfterConnection  myDevice.getAddress() = " + myDevice.getAddress() + "  myDevice.getName() = " + myDevice.getName());
                } else {
                    SLog.c(TAG, "movePreConnectionToAfterConnection  myDevice null");
                }
            }

            initBleScanner();
            requestDeviceStatus();
            notifyFirstConnected(mSppManager.getDeviceAddress());
        }
    }

    @Override
    public boolean isSamsungDevice() {
        String brand = Build.BRAND.toLowerCase(Locale.getDefault());
        String manufacture = Build.MANUFACTURER.toLowerCase(Locale.getDefault());

        SLog.p(TAG, "isSamsungDevice() :: Brand is " + brand + ", manufacture is " + manufacture);

        return (brand.equals("samsung") || (!brand.equals("google") && manufacture.equals("samsung"))) ? true : false;
    }

    @Override
    public void setUserProfile(int height, int weight, int gender) {
        SLog.p(TAG, "setUserProfile");
        SharedPreferencesUtil.saveProfile(mContext, height, weight, gender);

        if (mSppManager != null) {
            mSppManager.setUserProfile(height, weight, gender);
        } else {
            SLog.p(TAG, "mSppManager == null");
        }
    }

    @Override
    public void stopPedometer() {
        SLog.d(TAG, "stopPedometer");
        if (mSppManager != null) {
            mSppManager.setUserProfile(0, 0, 0);
        } else {
            SLog.p(TAG, "mSppManager == null");
        }
    }

    @Override
    public void setTime() {
        SLog.p(TAG, "setTime");
        if (mSppManager != null) {
            mSppManager.setTime();
        } else {
            SLog.p(TAG, "mSppManager == null");
        }
    }

    @Override
    public void requestDeviceStatus() {
        SLog.p(TAG, "requestDeviceStatus");
        if (mSppManager != null) {
            mSppManager.requestCharmStatusInfo();
        } else {
            SLog.p(TAG, "mSppManager == null");
        }
    }

    @Override
    public void requestCharmDebugInfo() {
        SLog.p(TAG, "requestCharmDebugInfo");
        if (mSppManager != null) {
            mSppManager.requestCharmResetInfo();
        } else {
            SLog.p(TAG, "mSppManager == null");
        }
    }

    @Override
    public void requestSync() {
        SLog.d(TAG, "requestSync - mFotaStep = " + mFotaStep);

        if(mFotaStep <= 2) {
            if (mSppManager != null) {
                mSppManager.startSync();
            } else {
                SLog.p(TAG, "mSppManager == null");
            }
        }
    }

    @Override
    public void requestBatteryInfo() {
        SLog.p(TAG, "requestBatteryInfo");
        if (mSppManager != null) {
            mSppManager.requestBatteryInfo();
        } else {
            SLog.p(TAG, "mSppManager == null");
        }
    }

    @Override
    public void registerDevice(String deviceAddress, String deviceName) {
        SLog.p(TAG, "registerDevice   address = " + deviceAddress + "    deviceName = " + deviceName);

        SharedPreferencesUtil.saveDeviceName(mContext, deviceName);
        SharedPreferencesUtil.saveDeviceAddr(mContext, deviceAddress);
    }

    @Override
    public void unregisterDevice() {
        if (Defines.DEVELOPER_MODE) {
            String deviceName = SharedPreferencesUtil.loadDeviceName(mContext);
            String deviceAddress = SharedPreferencesUtil.loadDeviceAddress(mContext);

            SLog.p(TAG, "unregisterDevice   deviceAddress = " + deviceAddress + "    deviceName = " + deviceName);

            BluetoothAdapter mBluetoothAdapterTemp = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapterTemp != null) {
                Set<BluetoothDevice> bondedDevices = mBluetoothAdapterTemp.getBondedDevices();
                if (bondedDevices != null) {
                    mSCharmManager.getMyDevice();
                    if (bondedDevices.size() > 0) {
                        for (BluetoothDevice bd : bondedDevices) {
                            SLog.p(TAG, "bonded  " + bd.getName() + "  " + bd.getAddress());
                            if (deviceAddress.equalsIgnoreCase(bd.getAddress())) {
                                unpairDevice(bd);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setNotification(LedData ledData) {
        SLog.p(TAG, "setNotification");
        if (mSppManager != null) {
            mSppManager.setLed(ledData);
        } else {
            SLog.p(TAG, "mSppManager == null");
        }
    }

    /**
     * For cancel to find the alarm, the PendingIntent must match the scheduled one on action,
     * receiver class and request code 0. FLAG_CANCEL_CURRENT replaces any matching intent before
     * the alarm is cancelled.
     */
    public void cancelAlarmManager() {
        SLog.p(TAG, "cancelAlarmManager()");

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent("NOTI.SET.ALARM.INTENT").setClass(mContext, NotiTimerReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        am.cancel(sender);
    }

    @Override
    public BluetoothDevice getMyDevice() {
        return myDevice;
    }

    @Override
    public int getBatteryStatus() {
        return batteryLevel;
    }

    @Override
    public String getBatteryADCStatus() {
        return batteryADCLevel;
    }

    @Override
    public void sendCMD(String input) {
        if(Defines.DEVELOPER_MODE) {
            SLog.p(TAG, "sendCMD");
            if (mSppManager != null) {
                mSppManager.sendCMD(input);
            } else {
                SLog.p(TAG, "mSppManager == null");
            }
        }
    }

    @Override
    public boolean sendReboot() {
        SLog.p(TAG, "sendReboot");
        if (mSppManager != null) {
            return mSppManager.reboot();
        } else {
            SLog.p(TAG, "mSppManager == null");
            return false;
        }
    }

    @Override
    public void requestVersionInfo() {
        SLog.p(TAG, "requestVersionInfo");
        if (mSppManager != null) {
            mSppManager.requestVersionInfo();
        } else {
            SLog.p(TAG, "mSppManager == null");
        }

    }

    @Override
    public String getDeviceVersionInfo() {
        SLog.p(TAG, "getDeviceVersionInfo = " + deviceVersion + "  HW version = " + deviceHWVersion);
        return deviceVersion;
    }

    @Override
    public void requestGeneralCMD(int type, int value) {
        SLog.p(TAG, "requestGeneralCMD   type= " + type + "  value = " + value);

        if (mSppManager != null) {
            mSppManager.requestGeneral(type, value);
        } else {
            SLog.p(TAG, "mSppManager == null");
        }
    }

    @Override
    public void requestOperationCMD(int type) {
        SLog.p(TAG, "requestVersionInfo type = " + type);

        if (mSppManager != null) {
            switch(type) {
                case 3:
                    mSppManager.requestOperationSensorRawData();
                    break;
                case 2:
                    mSppManager.requestOperationBDAddress();
                    break;
                case 1:
                    mSppManager.requestOperationFWVersionInfo();
                    break;
                case 4:
                    mSppManager.requestOperationRSSI();
                    break;
                default:
            }
        } else {
            SLog.p(TAG, "mSppManager == null");
        }
    }

    /**
     * The first 6 characters are the software version and the rest is the hardware version. For
     * example, "C15B07H1" gives "C15B07" and "H1". A string of 6 characters or fewer becomes the
     * software version and leaves the hardware version as it was.
     */
    private void setDeviceVersionInfo(String version) {
        SLog.p(TAG, "setDeviceVersionInfo = " + version);
        if(version.length() > 6) {
            deviceVersion = version.substring(0, 6);
            deviceHWVersion = version.substring(6, version.length());
        } else {
            deviceVersion = version;
        }
    }

    @Override
    public String getLocale(String current) {
        String result = null;

        if(current.equals(managerLocale)) {
            result = managerLocale;
        } else {
            result = managerLocale;
            managerLocale = Locale.getDefault().getLanguage();
        }

        return result;
    }

    @Override
    public void updateInstalledAppList() {
        mApplicationManager.updateAppList();
    }

    @Override
    public ArrayList<AppInfo> getInstalledAppList() {
        return mApplicationManager.getInstalledAppList();
    }

    @Override
    public String getAppStorePackageName() {
        return mApplicationManager.getAppStorePackageName();
    }

    @Override
    public ComponentName getSHealthComponent() {
        return mApplicationManager.getSHealthComponentName();
    }

    @Override
    public String getDeviceName() {
        return mContext.getResources().getString(R.string.samsung_charm);
    }

    /**
     * Posts for any level of 10 or below under the fixed id 10005, so repeated readings replace a
     * single notification. The close button and dismissing the notification both send the "close"
     * action to SCharmService.
     */
    public void checkAndShowLowBatteryNotification(int batteryLevel) {
        SLog.p(TAG, "checkAndShowLowBatteryNotification batteryLevel = " + batteryLevel);
        if (batteryLevel <= 10) {
            RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), R.layout.low_battery_notification);
            String message = String.format(mContext.getResources().getString(R.string.Notification_low_battery_body), mContext.getResources().getString(R.string.samsung_charm), batteryLevel, mContext.getResources().getString(R.string.samsung_charm));

            remoteView.setImageViewResource(R.id.low_batt_icon, R.drawable.stat_notify_slowcharging);
            remoteView.setTextViewText(R.id.low_batt_title, mContext.getString(R.string.samsung_charm));
            remoteView.setTextViewText(R.id.low_batt_body, message);

            Intent close = new Intent(mContext, SCharmService.class);
            close.setAction("close");
            PendingIntent deleteIntent = PendingIntent.getService(
                    mContext, 0, close, PendingIntent.FLAG_IMMUTABLE);
            remoteView.setOnClickPendingIntent(R.id.low_batt_close, deleteIntent);

            Notification.Builder builder = new Notification.Builder(mContext).setAutoCancel(false).setPriority(Notification.PRIORITY_MAX)
                    .setContentTitle(mContext.getString(R.string.samsung_charm)).setStyle(new Notification.BigTextStyle().bigText(message)).setSmallIcon(R.drawable.stat_notify_slowcharging)
                    .setDefaults(Notification.DEFAULT_ALL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(CHANNEL_ID);
            }

            Notification notification = null;
            // From API 21 the custom layout is used as the heads-up view, and the delete intent is
            // set on both the builder and the built notification.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setDeleteIntent(deleteIntent);
                notification = builder.build();
                notification.headsUpContentView = remoteView;
                notification.deleteIntent = deleteIntent;
            } else {
                notification = builder.build();
            }

            mNotificationManager.notify(10005, notification);
        }
    }

    /**
     * Posts only when no firmware-update step is set, no pre-connection is pending, and a setup
     * sequence has finished since the last disconnect. State 2 gives an ongoing connected
     * notification, state 0 gives a dismissible disconnected one that vibrates unless the ringer
     * is silent, and any other state posts nothing.
     */
    public void notifyConnection() {
        SLog.p(TAG, "notifyConnection   mFotaStep = " + mFotaStep + "   isPreConnection = " + isPreConnection);

        if (mFotaStep <= 0 && !isPreConnection && isLastConnected ) {

            AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            PackageManager pm = mContext.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(mContext.getPackageName());
            intent.setAction("com.samsung.android.app.scharm.ACTION_START_CHARMY_FROM_NOTI");
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            String title = mContext.getString(R.string.samsung_charm);
            String ticker = null;
            String contentText = null;
            Notification.Builder builder = new Notification.Builder(mContext.getApplicationContext())
                    .setContentIntent(pendingIntent).setContentInfo("").setAutoCancel(false);

            // cancelAll also removes the low-battery notification; the finish step posts it again
            // after calling this method.
            if (deviceConnection == 2) {

                if(mNotificationManager != null) {
                    mNotificationManager.cancelAll();
                }

                mNotificationID = 10007;
                ticker = String.format(mContext.getResources().getString(R.string.ticker_connected), mContext.getResources().getString(R.string.samsung_charm));
                contentText = String.format(mContext.getResources().getString(R.string.ticker_connected), mContext.getResources().getString(R.string.samsung_charm));
                builder.setContentTitle(title).setTicker(ticker).setContentText(contentText).setPriority(Notification.PRIORITY_DEFAULT).setSmallIcon(R.drawable.notify_connected);
                builder.setOngoing(true);

            } else if (deviceConnection == 0) {

                if(mNotificationManager != null) {
                    mNotificationManager.cancelAll();
                }

                mNotificationID = 10006;
                ticker = String.format(mContext.getResources().getString(R.string.ticker_disconnected), mContext.getResources().getString(R.string.samsung_charm));
                contentText = String.format(mContext.getResources().getString(R.string.ticker_disconnected), mContext.getResources().getString(R.string.samsung_charm));
                SLog.p(TAG, "****** getRingMode : " + audio.getRingerMode());

                if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                    builder.setContentTitle(title).setTicker(ticker).setContentText(contentText).setPriority(Notification.PRIORITY_DEFAULT)
                            .setSmallIcon(R.drawable.notify_disconnected).setVibrate(new long[]{0, 100});
                } else {
                    builder.setContentTitle(title).setTicker(ticker).setContentText(contentText).setPriority(Notification.PRIORITY_DEFAULT)
                            .setSmallIcon(R.drawable.notify_disconnected);
                }
                builder.setOngoing(false);

            } else {
                SLog.p(TAG, "notifyConnection deviceConnection = " + deviceConnection);
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder.setShowWhen(false);
            } else {
                builder.setShowWhen(false).setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            // On API 26 and later both states use id 10008, so the connected and disconnected
            // notifications replace each other instead of stacking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(CHANNEL_ID);
                mNotificationID = 10008;
            }

            mNotification = builder.build();

            if(mNotificationManager != null) {
                mNotificationManager.notify(mNotificationID, mNotification);
            }
        }

    }

    @Override
    public boolean isOnFirstConnectionStatus() {
        return mConnectCmdArray != null && mConnectCmdArray.size() > 0;
    }

    /**
     * Builds the queue in this fixed order: error data if the status reports an error reset; reset
     * profile and set time for a pre-connection; battery info when the status battery is 0; the
     * profile when battery is not low and a height is saved; version info when the status has
     * none; and always finish. For example, a saved device with battery 80, height 170 and a known
     * version gives [SET_PROFILE, FINISH].
     */
    private void startConnectionCmdSequence() {
        SLog.p(TAG, "startConnectionCmdSequence");

        mConnectCmdArray.clear();
        int height = SharedPreferencesUtil.loadProfileHeight(mContext, 0);
        int battLevel = mDeviceStatus.getBatteryLevel();

        if (mDeviceStatus.ismErrorReset()) {
            SLog.c(TAG, "startConnectionCmdSequence - ismErrorReset!!");
            mConnectCmdArray.add(CONNECTION_HANDLER_GET_ERROR_DATA);
            SLog.p(TAG, "startConnectionCmdSequence - add CONNECTION_HANDLER_GET_ERROR_DATA");
        }

        if (mDeviceStatus.isTAReset()) {
            SLog.c(TAG, "TA reset enabled !!!!!");
        }

        if (isPreConnection) {
            isPreConnection = false;
            mConnectCmdArray.add(CONNECTION_HANDLER_RESET_PROFOLE);
            SLog.p(TAG, "startConnectionCmdSequence - add CONNECTION_HANDLER_RESET_PROFOLE");
            mConnectCmdArray.add(CONNECTION_HANDLER_SET_TIME);
            SLog.p(TAG, "startConnectionCmdSequence - add CONNECTION_HANDLER_SET_TIME");
        }

        if ( battLevel == 0 ) {
            mConnectCmdArray.add(CONNECTION_HANDLER_GET_BATTERY_INFO);
            SLog.p(TAG, "startConnectionCmdSequence - add CONNECTION_HANDLER_GET_BATTERY_INFO");
        } else {
            // A non-zero battery from the status is used directly and broadcast, so no separate
            // battery request is needed.
            batteryLevel = mDeviceStatus.getBatteryLevel();
            mEventHandlerManager.invokeSelfListener(3, 0, batteryLevel);
        }

        if(!mDeviceStatus.isLowBattery()) {
            if (height > 0) {
                SLog.p(TAG, "startConnectionCmdSequence - add CONNECTION_HANDLER_SET_PROFILE");
                mConnectCmdArray.add(CONNECTION_HANDLER_SET_PROFILE);
            }
        } else {
            // With low battery the profile step is left out here; response 130 later posts it and
            // clears the flag.
            mSppManager.setSyncTimeByLowBatt(true);
        }

        if (mDeviceStatus.getVersion() == null) {
            mConnectCmdArray.add(CONNECTION_HANDLER_GET_VERSION_INFO);
            SLog.p(TAG, "startConnectionCmdSequence - add CONNECTION_HANDLER_GET_VERSION_INFO");
        } else {
            deviceVersion = mDeviceStatus.getVersion();
        }

        mConnectCmdArray.add(CONNECTION_HANDLER_FINISH);
        SLog.p(TAG, "startConnectionCmdSequence - add CONNECTION_HANDLER_FINISH");

        callNextConnectionCmd();
    }

    /**
     * Takes the head of the queue and posts it after 1000 ms. Only finish runs without a response;
     * every other step moves the queue on when responseCallabck gets an advancing code. For
     * example, with [SET_PROFILE, FINISH], the profile is sent after 1 s, and an advancing reply
     * posts finish 1 s later.
     */
    private void callNextConnectionCmd() {
        if(mConnectCmdArray != null && mConnectCmdArray.size() > 0) {
            SLog.p(TAG, "callNextConnectionCmd !!");
            Integer nextCmd = mConnectCmdArray.poll();
            if ( nextCmd != null ) {
                mHandler.sendEmptyMessageDelayed(nextCmd, 1000L);
            }
        }
    }

    @Override
    public String getFOTAFileInfo(boolean isSameVersion) {
        SLog.p(TAG, "getFOTAFileInfo - isUpgrade = " + isSameVersion);

        AssetManager assetManager = mContext.getAssets();
        String selectFileName = null;

        try {
            String[] files = assetManager.list("");
            ArrayList<String> fileList = new ArrayList<>();

            for(int i=0; i<files.length; i++) {
                SLog.p(TAG, "Asset List " + i + "  = " + files[i].toString());
                if(files[i].toString().contains("EI-AN920")) {
                    fileList.add(files[i].toString());
                }
            }

            for(int i=0; i<fileList.size(); i++) {
                SLog.p(TAG, "Asset fileName = " + fileList.get(i));
                if(fileList.get(i).length() < 6) {
                    fileList.remove(i);
                }
            }

            if(fileList.isEmpty()) {
                SLog.c(TAG, "OTA file error !! ");
                return null;
            }

            if(fileList.size() == 1) {
                selectFileName = fileList.get(0);
            } else if(fileList.size() ==  2) {

                // Version is the 6 characters before the 4-character extension.
                String verison1 = fileList.get(0).substring(fileList.get(0).length()-6-4,
                        fileList.get(0).length()-4).toUpperCase();

                String verison2 = fileList.get(1).substring(fileList.get(1).length()-6-4,
                        fileList.get(1).length()-4).toUpperCase();

                selectFileName = fileList.get(0);
                if(isSameVersion) {
                    if(verison2.compareTo(verison1) > 0) {
                        selectFileName = fileList.get(1);
                    }
                } else {
                    if(verison2.compareTo(verison1) < 0) {
                        selectFileName = fileList.get(1);
                    }
                }
            } else {
                SLog.c(TAG, "OTA file error !! file size = " + fileList.size());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        SLog.d(TAG, "selectFileName = " + selectFileName);

        return selectFileName;
    }

    /**
     * Uses the no-argument Handler constructor, so messages run on the looper of the thread that
     * ran init. Each setup step is one message code here.
     */
    private class ManagerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            SLog.p(TAG, "mMainHandler  msg.what = " + msg.what);

            switch (msg.what) {
                case CONNECTION_HANDLER_CONNECTED_LED :
                    setConnectedNotification();
                    break;
                case CONNECTION_HANDLER_SET_TIME :
                    setTime();
                    break;
                case CONNECTION_HANDLER_SET_PROFILE :
                    int height = SharedPreferencesUtil.loadProfileHeight(mContext, 0);
                    int weight = SharedPreferencesUtil.loadProfileWeight(mContext, 0);
                    int gender = SharedPreferencesUtil.loadProfileGender(mContext, 0);
                    setUserProfile(height, weight, gender);
                    break;
                case CONNECTION_HANDLER_REQUEST_SYNC :
                    requestSync();
                    break;
                case CONNECTION_HANDLER_GET_ERROR_DATA :
                    requestCharmDebugInfo();
                    break;
                case CONNECTION_HANDLER_GET_BATTERY_INFO :
                    requestBatteryInfo();
                    break;
                case CONNECTION_HANDLER_RESET_PROFOLE :
                    stopPedometer();
                    break;
                case CONNECTION_HANDLER_GET_VERSION_INFO :
                    requestVersionInfo();
                    break;
                case CONNECTION_HANDLER_FINISH :

                    SLog.p(TAG, "mMainHandler  CONNECTION_HANDLER_FINISH ");
                    // Clears the queue first, so isOnFirstConnectionStatus turns false before
                    // listeners are told the state is 2.
                    mConnectCmdArray.clear();
                    requestGeneralCMD(2, 0);

                    if(mSppManager != null) {
                        // Passes the status report's sync-fail flag to the pedometer data check.
                        mSppManager.checkPedoData(mDeviceStatus.isSyncFail());
                    }
                    deviceConnection = 2;
                    mEventHandlerManager.invokeSelfListener(2, 0, deviceConnection);
                    if(myDevice != null) {
                        notifyConnectionStatusChanged(deviceConnection, myDevice.getAddress());
                    }

                    // Must be set before notifyConnection, or the connected notification would not
                    // be posted.
                    isLastConnected = true;
                    notifyConnection();

                    // Skipped when the status battery was 0, because the queued battery request
                    // reports through batteryStatusChagned, which does its own low-battery check.
                    if (!(mDeviceStatus.getBatteryLevel() == 0)) {
                        checkAndShowLowBatteryNotification(batteryLevel);
                    }

                    // Ends the interval started in connectDevice(device).
                    endTime = System.currentTimeMillis();

                    SLog.p(TAG, "Connection Time = " + (endTime - startTime));

                    break;
                case CONNECTION_HANDLER_CONNECTION_FAIL :
                    // Posted by disconnectDevice, so the state reaches 0 even when the link never
                    // reports the disconnect.
                    deviceConnection = 0;
                    mEventHandlerManager.invokeSelfListener(2, 0, deviceConnection);
                    if(myDevice != null) {
                        notifyConnectionStatusChanged(deviceConnection, myDevice.getAddress());
                    }
                    break;
                case CONNECTION_HANDLER_DO_NEXT :
                    callNextConnectionCmd();
                    break;
                case CONNECTION_HANDLER_NON_SAMSUNG_DEVICE_RECONNECT :
                    // A user disconnect that happens while the 35 s timer is pending stops the
                    // reconnect chain.
                    if(!disconnectByUser) {
                        connectNonSamsungDevice();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    public void injectTestValue(byte[] testValue){
        // Developer-mode hook that passes raw bytes to the link manager as if the device had sent
        // them.
        if(Defines.DEVELOPER_MODE) {
            mSppManager.injectData(testValue);
        }
    }

    public void resetTimeSlot(int mTime) {
        // Developer-mode hook that passes the time value to the link manager unchanged.
        if(Defines.DEVELOPER_MODE) {
            mSppManager.resetTimeSlot(mTime);
        }
    }

    @Override
    public void setApkVersion() {
        SLog.p(TAG, "setVersion()");

        String version = getApkVersion();

        if (version != null) {
            SharedPreferencesUtil.saveApplicationVersion(mContext, version);
        }else{
            SLog.c(TAG, "Get version name error");
        }
    }

    private String getApkVersion(){
        // Returns "" instead of throwing when the package name cannot be resolved.
        SLog.p(TAG, "getVersion()");
        String version = "";
        try {
            PackageInfo i = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            version = i.versionName;
            SLog.d(TAG, "Get apk version : " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public boolean isUpdated() {

        String preVersion = SharedPreferencesUtil.loadApplicationVersion(mContext);
        String curVersion = getApkVersion();

        return !preVersion.equals(curVersion);
    }

    @Override
    public String getEulaMessage() {

        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry().toLowerCase();
        SLog.p(TAG, "language code : " + language + "_" + country);
        String assetFileName = "eula/" + language + "_" + country + "/eula.txt";
        int size = 0;
        byte[] buffer = null;

        try {
            InputStream is = mContext.getAssets().open(assetFileName);
            // available() sets the buffer size and one read() fills it; the number of bytes read
            // decides below whether the file text is used.
            size = is.available();
            buffer = new byte[size];
            size = is.read(buffer);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();

            assetFileName = "eula/" + language + "/eula.txt";

            try {
                InputStream is = mContext.getAssets().open(assetFileName);
                size = is.available();
                buffer = new byte[size];
                size = is.read(buffer);
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();

                assetFileName = "eula/en/eula.txt";

                try {
                    InputStream is = mContext.getAssets().open(assetFileName);
                    size = is.available();
                    buffer = new byte[size];
                    size = is.read(buffer);
                    is.close();
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }

        String msg = null;

        if (size > 0) {
            msg = new String(buffer);
        } else {
            msg = mContext.getResources().getString(R.string.terms_and_conditions);
        }

        return msg;
    }

    @Override
    public String[] getDeniedPermissionList() {

        String[] result = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SLog.p(TAG, "getDeniedPermissionList()");
            ArrayList<String> permissionList = new ArrayList<>();
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionList.add(Manifest.permission.READ_PHONE_STATE);

            List<String> deniedList = new ArrayList<>();
            for ( int i = 0 ; i < permissionList.size() ; i++ ) {
                String permission = permissionList.get(i);
                int ret = mContext.checkSelfPermission(permission);
                if ( ret != PackageManager.PERMISSION_GRANTED ) {
                    deniedList.add(permission);
                }
            }
            result = new String[deniedList.size()];
            deniedList.toArray(result);
            for ( String denied : result ) {
                SLog.c(TAG, "Denied permission : " + denied);
            }
        }
        return result;
    }

    /**
     * Returns the last total parsed in dataChanged under the test flag, or 0 if none was parsed.
     */
    public int getAllStep() {
        return allStep;
    }

    @Override
    public String getModelName() {
        return "EI-AN920";
    }

}
