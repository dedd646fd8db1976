/*
 * Runs a firmware update of a paired Bluetooth device from a full-screen activity, stepping
 * through the stages kept in mFOTA_STEP and mirrored into SCharmManager. onCreate optionally
 * requests a sync, loads the firmware file and prepares its blocks in the background, and arms a
 * 60 second timeout; sync and pedometer-stop replies then move mHandler through its messages until
 * a separate update GATT connection is opened by FotaDeviceConnectTask. initMainScreen, called
 * from outside once that link is usable, sets step 5, and HANDLE_START_UPDATE begins the transfer
 * by broadcasting to the activity's own receiver, which hands each step to
 * FotaBluetoothManager.processStep. Progress arrives through setCurrentProgress, and every failure
 * path goes through onError to an error dialog whose result ends the activity. onDestroy undoes
 * the handlers, receivers and notification, and may reconnect the main link.
 */
package com.samsung.android.app.scharm.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.eventhandler.ConnectionEventHandler;
import com.samsung.android.app.scharm.eventhandler.ReceiveDataEventHandler;
import com.samsung.android.app.scharm.fota.FotaBluetoothGattReceiver;
import com.samsung.android.app.scharm.fota.async.FotaDeviceConnectTask;
import com.samsung.android.app.scharm.fota.bluetooth.FotaBluetoothGattSingleton;
import com.samsung.android.app.scharm.fota.bluetooth.FotaBluetoothManager;
import com.samsung.android.app.scharm.fota.bluetooth.FotaManager;
import com.samsung.android.app.scharm.fota.data.FotaFile;
import com.samsung.android.app.scharm.fota.data.FotaStatics;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class FotaActivity extends Activity {

    static final String TAG = "FotaActivity";

    /**
     * Id of the one ongoing notification: posted in createNotification, refreshed by
     * setCurrentProgress and cancelled in onDestroy.
     */
    static final int NOTI_ID = 10003;

    private SCharmManager mSCharmManager = null;

    private ReceiveDataEventHandler mReceiveDataEventHandler;

    private BroadcastReceiver bluetoothGattReceiver;
    private BroadcastReceiver progressUpdateReceiver;
    public FotaBluetoothManager fotaBluetoothManager;
    private BroadcastReceiver connectionStateReceiver;

    private FotaDeviceConnectTask fotaConnectTask;
    private int memoryType;

    private NotificationManager mNotificationManager;
    private Notification.Builder mBuilder;

    private AlertDialog mFwUpdateDlg;
    private ProgressBar mFwUpdateProgress;
    private TextView mFwUpdateProgressLevel;
    private TextView mFwUpdateByteLevel;

    /**
     * Passed to getFOTAFileInfo to choose the bundled asset when no "select" path is given; read
     * from the "upgrade" extra, true when absent.
     */
    private boolean isUpgrade = true;
    /**
     * Last percentage shown; -1 means none yet, so a first report of 0 is not dropped as a repeat.
     */
    private int progressCnt = -1;

    /**
     * mHandler message codes. Code 4, the timeout or connection failure, is used as a bare number
     * and is distinct from these four.
     */
    private final int HANDLE_UPDATE_SYNC_FIRST = 147;
    private final int HANDLE_UPDATE_PEDOMETER_STOP = 148;
    private final int HANDLE_CONNECT_DEVICE = 149;
    private final int HANDLE_START_UPDATE = 150;

    private ProgressDialog connectingDialog;
    /**
     * Set from outside through setReconnect; when true, a drop of the update link starts a fresh
     * connect task instead of ending the update.
     */
    private boolean isReconnect = false;
    /**
     * Set only by onError. It stops HANDLE_UPDATE_PEDOMETER_STOP from going on and keeps the
     * connection listener from opening a second error dialog.
     */
    private boolean isError = false;
    /**
     * True between MakeFileTask finishing and HANDLE_START_UPDATE consuming it, so the transfer
     * can start only once.
     */
    private boolean isFileReady = false;

    /**
     * Stage reached: 1 created, 2 syncing, 3 pedometer stop requested, 4 opening the update link,
     * 5 transferring. SCharmManager holds 0 when no update runs, which onBackPressed checks.
     */
    private int mFOTA_STEP = 0;

    String CHANNEL_ID = "charm_channel";

    private ConnectionEventHandler mConnectionEventHandler = null;
    private ConnectionEventHandler.ConnectionEventListener mConnectionEventListener = null;

    private int retryCnt = 0;

    /**
     * Created during construction on the UI thread, so these steps run there one at a time.
     * Several paths post the same codes; the step and flag checks make repeats harmless.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SLog.p(TAG, "handleMessage what = " + msg.what);

            switch (msg.what) {
                case HANDLE_UPDATE_SYNC_FIRST: {
                    // The pedometer stop is only requested here; the move to step 4 happens when
                    // the data listener sees status 132 while the step is 3.
                    mFOTA_STEP = 3;

                    if (mSCharmManager != null) {
                        mSCharmManager.set_FOTA_Step(mFOTA_STEP);
                        mSCharmManager.stopPedometer();
                    }
                }
                break;

                case HANDLE_UPDATE_PEDOMETER_STOP: {

                    // Cancels the 60 second timeout armed in onCreate, which covered sync and
                    // pedometer stop; HANDLE_CONNECT_DEVICE arms its own shorter one.
                    mHandler.removeMessages(4);
                    if (isError == true) {
                        return;
                    }

                    mFOTA_STEP = 4;

                    if (mSCharmManager != null) {
                        mSCharmManager.set_FOTA_Step(mFOTA_STEP);
                    }

                    // Below Lollipop, drop the existing connection first and connect later
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (mSCharmManager != null) {
                            mSCharmManager.disconnectDevice(false);
                        }

                        // The 3 second delay gives the dropped main link time to close before the
                        // update link is opened.
                        mHandler.sendEmptyMessageDelayed(HANDLE_CONNECT_DEVICE, 3000);
                    } else {
                        // Connects at once, with the same 10 second timeout as below Lollipop.
                        mHandler.sendEmptyMessage(HANDLE_CONNECT_DEVICE);
                    }
                }
                break;

                case HANDLE_CONNECT_DEVICE: {
                    // Armed before connecting. connectionStateChanged removes it on either connect
                    // or disconnect, so only silence for 10 seconds reaches onError.
                    mHandler.sendEmptyMessageDelayed(4, 10 * 1000);
                    // A task is executed at most once. A second HANDLE_CONNECT_DEVICE does not
                    // rerun it, and retries build a new task in runFotaConnectTask.
                    if (!fotaConnectTask.isUsedTask()) {
                        fotaConnectTask.execute();
                    }
                }
                break;

                case HANDLE_START_UPDATE: {
                    // This message is sent both after the file is prepared and from
                    // initMainScreen(). The transfer starts once, when the step has reached 5 and
                    // the file is cut into blocks, whichever comes last.
                    if (mFOTA_STEP != 5 || !isFileReady) {
                        return;
                    }
                    isFileReady = false;

                    startUpdate();
                }
                break;

                // Timeout or connection failure
                case 4:
                    if (connectingDialog != null && connectingDialog.isShowing()) {
                        connectingDialog.dismiss();
                    }
                    onError();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Canceled stays the result unless setSuccess is called, so closing by any other path
        // reports failure to the caller.
        setResult(RESULT_CANCELED);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on for the whole transfer.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        mSCharmManager = SCharmManager.getInstance(this);
        if (mSCharmManager == null) {
            onError();
            return;
        }
        // Marks an update as running right away, before the device extra is checked, so
        // onBackPressed refuses to close from here on.
        mSCharmManager.set_FOTA_Step(1);

        setContentView(R.layout.fota_activity_main);

        Bundle extras = getIntent().getExtras();

        BluetoothDevice myDevice;
        if (extras != null) {
            myDevice = (BluetoothDevice) extras.get("device");
        } else {
            myDevice = null;
        }

        if (myDevice == null) {
            SLog.p(TAG, "myDevice == null !!");
            finish();
            return;
        }

        mFOTA_STEP = 1;

        // Reached only with a non-null device, which implies extras is non-null.
        isUpgrade = extras.getBoolean("upgrade", true);

        SLog.p(TAG, "myDevice = " + myDevice.getAddress() + "   " + myDevice.getName() + "   isUpgrade = " + isUpgrade);

        fotaBluetoothManager = new FotaManager(this);
        fotaBluetoothManager.setDevice(myDevice);

        // DeviceConnectionEventHandler 만들기..
        mConnectionEventHandler = new ConnectionEventHandler("FotaActivity");

        // create ConnectionEventListener
        mConnectionEventListener = new ConnectionEventHandler.ConnectionEventListener() {

            @Override
            public void onConnectionStatusChanged(int status) {
                SLog.p(TAG, "Event Handler - OnStatusChanged  status = " + status + "   mFOTA_STEP = " + mFOTA_STEP);

                // Status 0 means the main link dropped. In steps 1 to 3 that is an error. Step 4
                // is not checked, since below Lollipop the link is dropped on purpose there. In
                // step 5 it is expected only after the reboot signal.
                if (status == 0) {

                    if (mFOTA_STEP <= 3 && !isError) {
                        onError();
                    }

                    if (mFOTA_STEP == 5) {
                        if (fotaBluetoothManager.isSendRebootSignal() == false) {
                            if (isError == false) {
                                onError();
                            }
                        }
                    }
                }
            }
        };

        // add mConnectionEventHandler
        mSCharmManager.addEventHandlerToManager(mConnectionEventHandler, mConnectionEventListener);

        // The notification is posted before any connection work, so onDestroy can cancel it on
        // every path that gets past the early return.
        createNotification();
        progressCnt = -1;

        // ReceiveDataEventHandler 만들기..
        mReceiveDataEventHandler = new ReceiveDataEventHandler("FotaActivity");

        // create ReceiveDataEventListener
        ReceiveDataEventHandler.ReceiveDataEventListener mReceiveDataEventListener = new ReceiveDataEventHandler.ReceiveDataEventListener() {

            @Override
            public void onReceiveData(String userActionData) {
                SLog.p(TAG, "OnReceiveData  data = " + userActionData);
            }

            @Override
            public void onReceiveData(int status) {
                SLog.p(TAG, "OnReceiveData  cmd = " + status + "   mFOTA_STEP = " + mFOTA_STEP);

                // Each reply moves the flow on only in the step that waits for it. For example,
                // 130 while syncing at step 2 posts HANDLE_UPDATE_SYNC_FIRST, and a late 130 at
                // step 4 is ignored.
                if (status == 132) {
                    if (mFOTA_STEP == 3) {
                        mHandler.sendEmptyMessage(HANDLE_UPDATE_PEDOMETER_STOP);
                    }
                } else if (status == 130) {
                    if (mFOTA_STEP == 2) {
                        mHandler.sendEmptyMessage(HANDLE_UPDATE_SYNC_FIRST);
                    }
                }
            }
        };

        // add mReceiveDataEventHandler
        mSCharmManager.addEventHandlerToManager(mReceiveDataEventHandler, mReceiveDataEventListener);

        connectingDialog = new ProgressDialog(this);
        connectingDialog.setMessage(getString(R.string.connecting));
        connectingDialog.setCanceledOnTouchOutside(false); // 바깥 영역 터치시 dismiss를 할지 여부
        connectingDialog.setCancelable(false);
        // Not cancelable by the user. It is dismissed by showFwProgress when progress 0 arrives,
        // or by onError and the timeout path.
        connectingDialog.show();

        //연결 시간제한 1분..
        mHandler.sendEmptyMessageDelayed(4, 60 * 1000);

        // A stored profile height above 0 means there is data to sync first. Otherwise the flow
        // goes straight to stopping the pedometer.
        if (SharedPreferencesUtil.loadProfileHeight(this, 0) > 0) {
            //싱크 Start..
            mFOTA_STEP = 2;
            if (mSCharmManager != null) {
                mSCharmManager.set_FOTA_Step(mFOTA_STEP);
                mSCharmManager.requestSync();
            }
        } else {
            // No height data: skip the sync
            mHandler.sendEmptyMessage(HANDLE_UPDATE_SYNC_FIRST);
        }

        // Receives the "BluetoothGattUpdate" actions, including the one startUpdate sends, and
        // passes each to the manager's step machine.
        bluetoothGattReceiver = new FotaBluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                SLog.p(TAG, "bluetoothGattReceiver");
                fotaBluetoothManager.processStep(intent);
            }
        };

        progressUpdateReceiver = new FotaBluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                SLog.p(TAG, "progressUpdateReceiver");

                // The extra key is read as spelled, "progess"; the value is only logged, and the
                // shown progress comes through setCurrentProgress.
                int progress = intent.getIntExtra("progess", 0);
                SLog.p(TAG, "progressUpdateReceiver progress = " + progress);
            }
        };

        connectionStateReceiver = new FotaBluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                SLog.p(TAG, "connectionStateReceiver");
                int state = intent.getIntExtra("state", 0);
                // A missing "state" extra reads as 0, which equals
                // BluetoothProfile.STATE_DISCONNECTED and is handled as a drop.
                connectionStateChanged(state);
            }
        };

        // Registered before the file is loaded, so a file error that returns early still leaves
        // them registered for onDestroy to remove.
        registerAppReceiver(bluetoothGattReceiver, "BluetoothGattUpdate");
        registerAppReceiver(progressUpdateReceiver, "ProgressUpdate");
        registerAppReceiver(connectionStateReceiver, "ConnectionState");

        // The task publishes the connected GATT through onProgressUpdate into
        // FotaBluetoothGattSingleton, where initMainScreenItems and connectionStateChanged read
        // it.
        fotaConnectTask = new FotaDeviceConnectTask(this, fotaBluetoothManager.getDevice()) {
            @Override
            protected void onProgressUpdate(BluetoothGatt... values) {
                FotaBluetoothGattSingleton.setGatt(values[0]);
            }
        };

        // A non-null "select" extra is a file path chosen by the caller and takes the place of the
        // bundled asset.
        String select = extras.getString("select", null);

        SLog.p(TAG, "initMainScreen  selectedFileName = " + select);

        if (select == null) {

            // The asset name comes from the manager, depending on isUpgrade. A failure to open or
            // parse it goes to onError and skips block preparation.
            String filename = mSCharmManager.getFOTAFileInfo(isUpgrade);
            SLog.p(TAG, "initMainScreen  fileName = " + filename + "   isUpgrade = " + isUpgrade);

            AssetManager am = getAssets();

            InputStream imgStream;
            try {
                imgStream = am.open(filename);
                fotaBluetoothManager.setFotaFile(FotaFile.getByFileName(imgStream));
            } catch (IOException e) {
                SLog.c(TAG, "initMainScreen error read fota file !!!!");
                e.printStackTrace();
                onError();
                return;
            }

        } else {
            try {
                FileInputStream fis = new FileInputStream(new File(select));
                fotaBluetoothManager.setFotaFile(FotaFile.getByFileName(fis));
            } catch (IOException e) {
                SLog.c(TAG, "initMainScreen error read fota select file !!!!");
                e.printStackTrace();
                onError();
                return;
            }
        }

        // Memory type 3 is set on the manager before the blocks are made; makeChuckBlock runs only
        // when a file was loaded.
        setMemoryType(3);
        makeChuckBlock();

        // Published for getInstance() only once set up, and cleared in onDestroy().
        instance = this;
    }

    /**
     * On Tiramisu and later, the receiver is registered as not exported, so only this app's
     * broadcasts, such as the one from startUpdate, reach it.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Posts an ongoing notification with no progress bar; setCurrentProgress later adds one. The
     * channel id is set only on O and later, where the builder requires one.
     */
    private void createNotification() {
        SLog.p(TAG, "createNotification");

        mNotificationManager = mSCharmManager.getNotification();
        String notiTitle = String.format(getResources().getString(R.string.fota_noti_title), getResources().getString(R.string.samsung_charm));
        String notiText = String.format(getResources().getString(R.string.dialog_updateFW_progress_body), getResources().getString(R.string.samsung_charm));
        mBuilder = new Notification.Builder(this);

        mBuilder.setContentTitle(notiTitle).setContentText(notiText).setSmallIcon(R.drawable.quickpanel_ic_sc_update)
                // Removes the progress bar
                .setProgress(0, 0, false).setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(CHANNEL_ID);
        }

        mNotificationManager.notify(NOTI_ID, mBuilder.build());
    }

    /**
     * Replaces the connecting dialog, and any earlier update dialog, with a non-cancelable
     * progress dialog scaled 0 to 100.
     */
    private void showFwProgress() {
        SLog.p(TAG, "showFwProgress");

        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View updateView = inflater.inflate(R.layout.dialog_fota, null);

        builder.setView(updateView).setCancelable(false);

        mFwUpdateProgress = (ProgressBar) updateView.findViewById(R.id.firmware_progress);
        mFwUpdateProgress.setProgress(0);
        mFwUpdateProgress.setMax(100);

        mFwUpdateProgressLevel = (TextView) updateView.findViewById(R.id.progress_count_txt);
        mFwUpdateByteLevel = (TextView) updateView.findViewById(R.id.progress_byte_txt);

        if (mFwUpdateDlg != null) {
            mFwUpdateDlg.dismiss();
            mFwUpdateDlg = null;
        }

        TextView title = (TextView) updateView.findViewById(R.id.dialog_title);
        TextView body = (TextView) updateView.findViewById(R.id.dialog_body);

        title.setText(String.format(getResources().getString(R.string.fota_noti_title), getResources().getString(R.string.samsung_charm)));
        body.setText(String.format(getResources().getString(R.string.dialog_updateFW_progress_body), getResources().getString(R.string.samsung_charm)));

        mFwUpdateDlg = builder.create();
        mFwUpdateDlg.show();
    }

    /**
     * The same percentage reported again is ignored, so the UI and notification refresh only when
     * the percent changes. progress 0 opens the dialog, on the UI thread like the updates.
     */
    public void setCurrentProgress(final int progress, final int current, final int max) {
        // Runs on the caller's thread before posting, so a repeated value costs no UI work.
        if (progressCnt == progress)
            return;

        progressCnt = progress;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress == 0) {
                    showFwProgress();
                }

                if (mFwUpdateDlg != null) {
                    mFwUpdateProgress.setProgress(progress);
                    mFwUpdateProgressLevel.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(progress) + " %");
                    // Treats current and max as counts of 240-byte blocks, the size MakeFileTask
                    // sets. For example, max 500 gives 500*240/1024 = 117 KB, with the remainder
                    // dropped.
                    int byteMax = (max * 240) / 1024;
                    int byteCur = (current * 240) / 1024;
                    mFwUpdateByteLevel.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(byteCur) + "KB/" + NumberFormat.getNumberInstance(Locale.getDefault()).format(byteMax) + "KB");
                }

                // The notification is rebuilt only on multiples of 5, so 37 updates just the
                // dialog and 40 also updates the notification.
                if (progress > 0 && progress % 5 == 0) {
                    mBuilder.setProgress(100, progress, false);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mBuilder.setChannelId(CHANNEL_ID);
                    }
                    mNotificationManager.notify(NOTI_ID, mBuilder.build());
                }
            }
        });
    }


    /**
     * Set at the end of a complete onCreate and cleared in onDestroy only if it still points here.
     * It stays null when onCreate returns early.
     */
    static FotaActivity instance;

    public static FotaActivity getInstance() {
        return instance;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SLog.p(TAG, "onConfigurationChanged");
    }

    /**
     * Turns the result that the caller receives on finish into RESULT_OK.
     */
    public void setSuccess() {
        setResult(RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        SLog.p(TAG, "ondestroy");

        // A newer instance may already have replaced this one, so the field is cleared only if it
        // is still this activity.
        if (instance == this) {
            instance = null;
        }

        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }

        // onCreate stopped early, nothing else was set up
        if (fotaBluetoothManager == null) {
            if (mSCharmManager != null) {
                mSCharmManager.set_FOTA_Step(0);
            }
            super.onDestroy();
            return;
        }

        // After the reboot signal the device drops the link itself. Before it, both the update
        // GATT and a still-connected main link (status 2) are closed here.
        if (fotaBluetoothManager.isSendRebootSignal() == false) {
            fotaBluetoothManager.disconnect();

            if (mSCharmManager.getConnectionStatus() == 2) {
                mSCharmManager.disconnectDevice(false);
            }
        }

        // Removes pending timeouts and steps so none of them fires on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);

        mSCharmManager.removeEventHandlerToManager(mConnectionEventHandler);

        mNotificationManager.cancel(NOTI_ID);

        mSCharmManager.set_FOTA_Step(0);

        mSCharmManager.removeEventHandlerToManager(mReceiveDataEventHandler);

        // Each call can throw if a receiver was never registered. A throw skips the remaining
        // unregister calls but not the rest of onDestroy.
        try {
            unregisterReceiver(bluetoothGattReceiver);
            unregisterReceiver(progressUpdateReceiver);
            unregisterReceiver(connectionStateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Below Lollipop, the main link is restored only after a reboot. On later versions, it is
        // restored whenever isSamsungDevice is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (fotaBluetoothManager.isSendRebootSignal() == true) {
                mSCharmManager.connectDevice();
            }
        } else {
            // Sammsung 디바이스가 아닌 경우는 재연결..
            if (mSCharmManager.isSamsungDevice() == false) {
                mSCharmManager.connectDevice();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the manager reports an update stage. Step 0 is set only on an
        // update-link drop or in onDestroy.
        if (mSCharmManager.get_FOTA_Step() == 0) {
            SLog.p(TAG, "onBackPressed()");
            finish();
            super.onBackPressed();
        }
    }

    /**
     * Meant to be called once the update GATT is connected and its services are known, since
     * initMainScreenItems reads them from the singleton at once.
     */
    public void initMainScreen() {
        SLog.p(TAG, "initMainScreen");

        initMainScreenItems();

        if (mSCharmManager == null) {
            onError();
            return;
        }

        // Step 5 and the delayed HANDLE_START_UPDATE together with isFileReady make the start wait
        // for whichever of file preparation and connection finishes last.
        mFOTA_STEP = 5;
        mSCharmManager.set_FOTA_Step(mFOTA_STEP);
        mHandler.sendEmptyMessageDelayed(HANDLE_START_UPDATE, 100);
    }

    private void initMainScreenItems() {

        // Collects the four device-information characteristics into the manager's read queue and
        // keeps the memory-info characteristic aside for the transfer.
        List<BluetoothGattService> services = FotaBluetoothGattSingleton.getGatt().getServices();

        SLog.d(TAG, "initMainScreenItems services = " + services.size());
        for (BluetoothGattService gattService : services) {
            List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                if (gattCharacteristic.getUuid().equals(FotaStatics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
                    fotaBluetoothManager.characteristicsQueue.add(gattCharacteristic);
                } else if (gattCharacteristic.getUuid().equals(FotaStatics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
                    fotaBluetoothManager.characteristicsQueue.add(gattCharacteristic);
                } else if (gattCharacteristic.getUuid().equals(FotaStatics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
                    fotaBluetoothManager.characteristicsQueue.add(gattCharacteristic);
                } else if (gattCharacteristic.getUuid().equals(FotaStatics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
                    fotaBluetoothManager.characteristicsQueue.add(gattCharacteristic);
                } else if (gattCharacteristic.getUuid().equals(FotaStatics.SPOTA_MEM_INFO_UUID)) {
                    FotaBluetoothGattSingleton.setSpotaMemInfoCharacteristic(gattCharacteristic);
                }
            }
        }

        // Starts reading the queued characteristics one by one; the manager goes on from there.
        fotaBluetoothManager.readNextCharacteristic();
    }

    private void makeChuckBlock() {
        SLog.p(TAG, "makeChuckBlock  fotaBluetoothManager.type = " + fotaBluetoothManager.type + "  memoryType = " + memoryType);
        new MakeFileTask().execute();
    }

    private class MakeFileTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Block cutting can take time for a large image, so it runs off the UI thread, and the
            // handler is told only in onPostExecute.
            fotaBluetoothManager.getFotaFile().setFileBlockSize(240);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            isFileReady = true;
            mHandler.sendEmptyMessageDelayed(HANDLE_START_UPDATE, 100);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Starts step 1 of the manager's step machine by looping a broadcast back through
     * bluetoothGattReceiver into processStep.
     */
    public void startUpdate() {
        SLog.p(TAG, "startUpdate !!");
        Intent intent = new Intent();
        intent.setAction("BluetoothGattUpdate");
        intent.putExtra("step", 1);
        sendBroadcast(intent);
    }

    /**
     * Kept both here, for logging, and in the manager, which uses it for the transfer.
     */
    private void setMemoryType(int myMemoryType) {
        SLog.p(TAG, "setMemoryType  memoryType = " + myMemoryType);
        memoryType = myMemoryType;
        fotaBluetoothManager.setMemoryType(memoryType);
    }

    /**
     * Cancels the current task and builds a new one for the same device, since a used task is not
     * run again.
     */
    private void runFotaConnectTask() {
        SLog.p(TAG, "runFotaConnectTask");

        fotaConnectTask.cancel();
        fotaConnectTask = null;

        if (fotaBluetoothManager != null && fotaBluetoothManager.getDevice() != null) {
            fotaConnectTask = new FotaDeviceConnectTask(this, fotaBluetoothManager.getDevice()) {
                @Override
                protected void onProgressUpdate(BluetoothGatt... values) {
                    FotaBluetoothGattSingleton.setGatt(values[0]);
                }
            };

            fotaConnectTask.execute();
        }
    }

    private void connectionStateChanged(int connectionState) {
        SLog.p(TAG, "connectionStateChanged  connectionState = " + connectionState);
        // Any pending timeout is dropped first so that it cannot raise a second error on top of
        // this handling.
        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            mHandler.removeMessages(4);
            if (isReconnect == true) {
                runFotaConnectTask();
                return;
            } else if (FotaBluetoothGattSingleton.getGatt() != null) {
                FotaBluetoothGattSingleton.getGatt().close();
            }

            if (mFwUpdateDlg != null && mFwUpdateDlg.isShowing()) {
                mFwUpdateDlg.dismiss();
                mFwUpdateDlg = null;
            }

            mSCharmManager.set_FOTA_Step(0);

            // A drop with no reboot signal and no error already known to the manager goes to
            // onError through message 4. After a reboot signal, or when the manager has an error,
            // the activity just finishes.
            if (fotaBluetoothManager.isSendRebootSignal() == false && fotaBluetoothManager.getError() == false) {
                mHandler.sendEmptyMessage(4);
            } else {
                finish();
            }
        } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            // A successful connect clears the reconnect request, so a later drop is handled as
            // final.
            mHandler.removeMessages(4);
            isReconnect = false;
        }
    }

    public void log(String msg) {
        SLog.p(TAG, "log = " + msg);
    }

    public void setReconnect(boolean reconnect) {
        SLog.p(TAG, "setReconnect  = " + reconnect);
        isReconnect = reconnect;
    }

    /**
     * Closes both dialogs and reports failure through the error dialog. The activity stays open
     * until that dialog returns under request 5.
     */
    public void onError() {
        SLog.p(TAG, "onError  handle...");

        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }

        if (mFwUpdateDlg != null && mFwUpdateDlg.isShowing()) {
            mFwUpdateDlg.dismiss();
            mFwUpdateDlg = null;
        }

        isError = true;

        setResult(RESULT_CANCELED);

        showErrorDialog();
    }

    private void showErrorDialog() {
        // Request code 5 matches the error branch of onActivityResult.
        Intent intMain = new Intent(this, DialogActivity.class);
        intMain.putExtra("Dialog", 5);
        intMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intMain.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intMain, 5);
    }

    private void showReconnectDialog() {
        // Request code 1 is answered in onActivityResult: OK retries the update link, and Canceled
        // restores the main link and finishes.
        Intent intMain = new Intent(this, DialogActivity.class);
        intMain.putExtra("Dialog", 1);
        intMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intMain.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intMain, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SLog.p(TAG, "onActivityResult  requestCode = " + requestCode + "  resultCode = " + resultCode);
        // Request 5 is the error dialog, and its close always ends the activity. If the main link
        // is already down (status 0), the update GATT is closed here in case the disconnect did
        // not close it.
        if (requestCode == 5) {
            if (fotaConnectTask != null) {
                fotaConnectTask.cancel();
            }

            fotaConnectTask = null;

            if (mSCharmManager.getConnectionStatus() == 0) {
                //기존거 disconnect 단계에서 호출 안된경우 close..
                fotaBluetoothManager.disconnect();
            }

            finish();

        } else if (requestCode == 1) {
            // Results other than OK or Canceled leave the activity open with nothing retried.
            if (resultCode == Activity.RESULT_OK) {
                // 재연결 버튼클릭시..
                runFotaConnectTask();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (fotaConnectTask != null) {
                    fotaConnectTask.cancel();
                }

                fotaConnectTask = null;

                mSCharmManager.connectDevice();
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
