/*
 * Manages command traffic to a paired Bluetooth device over a serial-style connection. Public
 * request methods wrap a command id in a Message and add it to one of two queues. Outside a sync,
 * normal commands go through a retry thread; while isOnSyncing is set, sync commands go through a
 * sync thread. A Handler turns each head command into bytes through the parser and writes them to
 * the connection. Incoming frames are posted to that same Handler, parsed, and matched against the
 * active queue head to dequeue it, and the pedometer parser reports finished syncs back through a
 * listener. Requests are accepted only after the connection reports startCmd, which sets
 * isConnected and creates the retry thread.
 */
package com.samsung.android.app.scharm.scharm.sppmgr;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.app.scharm.connection.IConnection;
import com.samsung.android.app.scharm.db.DbAccessor;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.parser.IParser;
import com.samsung.android.app.scharm.scharm.connection.SCharmConnection;
import com.samsung.android.app.scharm.scharm.parser.SCharmParser;
import com.samsung.android.app.scharm.scharm.parser.SCharmPedometerParser;
import com.samsung.android.app.scharm.sppmgr.ISppManager;
import com.samsung.android.app.scharm.sppmgr.util.ConvertUtils;
import com.samsung.android.app.scharm.util.Defines;
import com.samsung.android.app.scharm.util.LedData;
import com.samsung.android.app.scharm.util.PedoData;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.app.scharm.view.activity.DialogActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Its state is shared between the connection callbacks, the CMDHandler looper and the two worker
 * threads. The flags isConnected and isOnSyncing decide which of them keeps running and which
 * queue a response is matched against.
 */
public class SCharmSppManager implements ISppManager {

    private final String TAG = "ScharmSppManager";

    private String deviceAddress = null;
    private String deviceName = null;

    private ISppManager.Callback mSppCallback;

    private IParser mParser;
    private Context mContext;

    /**
     * Static, so all instances share it; the constructor fetches it and close nulls it.
     */
    private static DbAccessor mDbAccessor;

    private int commandIndex = -1;

    /**
     * These are arg1 values that pick the CMDHandler branch, while Message.what carries the
     * command id. READ holds raw received bytes, ERROR a connection error code, SEND a queued
     * request, and DIRECT a developer hex string.
     */
    private final int READ_MESSAGE = 0x10;
    private final int ERROR_MESSAGE = 0x20;
    private final int SEND_MESSAGE = 0x30;
    private final int DIRECT_SEND_MESSAGE = 0x40;
    /**
     * Holds the latest string given to sendCMD; the handler reads this field when the delayed
     * message runs, not the value at call time.
     */
    private String SendDATA = null;

    /**
     * Set when a CRC check request arrives with arg1 equal to 4. While it is set, a successful CRC
     * result also updates the database time. It is cleared by connect, disconnect and each
     * REQUEST_SYNC send.
     */
    private boolean isEndSyncData = false;

    private SCharmPedometerParser mSCharmPedometerParser;

    private CMDHandler mCmdHandler;

    private RetryCmdThread mRetryCmdThread = null;

    /**
     * Static and concurrent, so it is shared across instances and threads. Only its head is ever
     * written; it stays there until checkAndRemoveQueue sees the matching response or a handler
     * branch polls it.
     */
    private static Queue<SendData> normalCmdQueue = new ConcurrentLinkedQueue<SendData>();

    private SyncThread mSyncThread = null;
    /**
     * Same pattern as the normal queue, but used only while isOnSyncing is true and retried by
     * SyncThread.
     */
    private static Queue<SendData> syncCmdQueue = new ConcurrentLinkedQueue<SendData>();

    private boolean isWaitingForUserSelection = false;
    /**
     * Routes responses and retries: while true, checkAndRemoveQueue works on syncCmdQueue and
     * RetryCmdThread pauses; while false, SyncThread's loop ends.
     */
    private boolean isOnSyncing = false;
    /**
     * Becomes true only through the startCmd callback, not through connect(). While it is false,
     * CMDHandler drops every message and sendCMDwithQueue rejects every request.
     */
    private boolean isConnected = false;

    /**
     * Developer flag. While set, a CRC result is not written to the device; the handler updates
     * the database time and feeds injectSyncComplete instead. It is cleared when a sync-complete
     * response is handled.
     */
    private boolean isInjectDataTest = false;

    /**
     * When set at the moment REQUEST_SYNC is sent, the sync start time is based on the saved last
     * sync time instead of now, and the parser is put into low-battery status.
     */
    private boolean isChangeSyncTimeByLowBatt = false;

    private IConnection mIConnection;

    /**
     * These run on whatever thread the connection uses. read and error only post to mCmdHandler,
     * so parsing and queue matching happen on the handler's looper.
     */
    private IConnection.Callback mConnectionCallback = new IConnection.Callback() {

        @Override
        public void read(byte[] data) {
            // Frames shorter than three bytes are dropped before the app callback or the handler
            // sees them.
            if (data.length < 3) {
                return;
            }
            SLog.p(TAG, "mConnectionCallback read !!");

            String dataString = ConvertUtils.byteArrayToHexString(data);
            // The app gets the raw hex of every frame that passes the length check, including
            // frames the parser later rejects.
            if (mSppCallback != null) mSppCallback.dataChanged(dataString);
            SLog.d(TAG, "read - " + dataString);

            Message msg = new Message();
            msg.arg1 = READ_MESSAGE;
            // The raw array is kept as obj because the RESPONSE_SYNC_DATA branch hands these
            // original bytes to the pedometer parser.
            msg.obj = data;
            mCmdHandler.sendMessage(msg);
        }

        @Override
        public void error(int value) {
            SLog.p(TAG, "mConnectionCallback error !!");
            Message msg = new Message();
            msg.arg1 = ERROR_MESSAGE;
            // The error code rides in arg2; CMDHandler only logs ERROR_MESSAGE.
            msg.arg2 = value;
            mCmdHandler.sendMessage(msg);
        }

        @Override
        public void startCmd(BluetoothDevice device) {
            SLog.p(TAG, "mConnectionCallback startCmd !!");
            // Creating the retry thread here is what lets sendCMDwithQueue accept requests, since
            // it needs both a non-null retry thread and isConnected. It also clears any leftover
            // normal commands.
            startRetryThread();
            isConnected = true;
            deviceName = device.getName();
            deviceAddress = device.getAddress();
            // The status values 2 (started) and 0 (disconnected) are passed to the app callback as
            // they are.
            if (mSppCallback != null) mSppCallback.connectionStatusChanged(2);
            mSCharmPedometerParser.setConnectStatus(true);
        }

        @Override
        public void disconnect() {
            SLog.p(TAG, "mConnectionCallback disconnect !!");
            isConnected = false;
            // Drops pending handler work, including delayed CRC results and direct sends, before
            // the queues are cleared below.
            mCmdHandler.removeCallbacksAndMessages(null);
            if (mSppCallback != null) mSppCallback.connectionStatusChanged(0);
            mSCharmPedometerParser.setConnectStatus(false);
            deInitThreadAll();
        }
    };

    /**
     * The step count last parsed from an RSSI response; it is handed to the pedometer parser as
     * the count before sync.
     */
    private int beforePedo = 0;
    /**
     * Developer step-test phase: 1 means a baseline read is expected, 2 means a comparison read
     * after sync complete. With any other value, RESPONSE_GENERAL does nothing.
     */
    private int checkPedoData = 0;
    /**
     * Holds the baseline total sent steps in phase 1, then the difference since the baseline in
     * phase 2.
     */
    private int checkPedoDataValue = 0;

    /**
     * The pedometer parser calls this when a sync's data is finished. Both branches queue
     * REQUEST_SYNC_COMPLETE on the sync queue, but the app's syncCompleted callback runs only when
     * a list is present.
     */
    private SCharmPedometerParser.SyncCompleteListener syncCompleteListener = new SCharmPedometerParser.SyncCompleteListener() {
        @Override
        public void onSyncCompleted(ArrayList<PedoData> completedPedoList, long syncCompleteTime) {
            if (completedPedoList == null) {
                SLog.c(TAG, "Receive Sync completed data - null !!");
                // Nothing was stored, but the sync still ends with the band.
                sendSyncComplete();
            } else {
                SLog.d(TAG,
                        "Receive Sync completed data - " + completedPedoList.size() + " , Sync completed time - " + syncCompleteTime);
                if (mSppCallback != null) mSppCallback.syncCompleted(completedPedoList, syncCompleteTime);

                SLog.p(TAG, "SYNC_DATA_SHORT_CRC_SUCCESS");
                sendSyncComplete();
            }
        }
    };

    /**
     * Retries the head of syncCmdQueue while isOnSyncing stays true. retryCnt is not cleared after
     * a resend, so once it passes TRY the head is resent on every 3 s tick until a response resets
     * it. More than 15 resends without a reset disconnect the link.
     */
    class SyncThread extends Thread implements Runnable {

        private boolean isRunning = false;
        private int time = 3000;
        private int retryCnt = 0;
        private int TRY = 4;
        private int endCnt = 0;

        public SyncThread() {
            isRunning = true;
        }

        public void setDelayTime(int newTime) {
            time = newTime;
        }

        /**
         * Called when a command becomes the only sync entry and whenever a response arrives during
         * sync, which restarts the idle wait: with TRY 4, the next resend comes on the sixth tick,
         * about 18 s later.
         */
        public void resetCnt() {
            retryCnt = 0;
            endCnt = 0;
        }

        /**
         * Sets retryCnt to 5, so the check 5 > 4 passes right after the current sleep and the head
         * is resent on the next tick; used after a failed write.
         */
        public void sendMessageASAP() {
            retryCnt = TRY + 1;
            endCnt = 0;
        }

        public void run() {
            super.run();
            // The loop ends when the shared flag is cleared: by a sync-complete response, by
            // disconnect, by deInitThreadAll, or by the empty-queue branch below.
            while (isOnSyncing) {
                SLog.p(TAG,
                        "<SyncThread> - thread count = " + retryCnt + "   syncCmdQueue.size = " + syncCmdQueue.size());

                try {
                    // An interrupt only logs and the loop goes on, so interrupting does not stop
                    // this thread.
                    sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // resend the head of the sync queue once the retry count runs out
                if (retryCnt++ > TRY) {
                    if (!syncCmdQueue.isEmpty()) {
                        SLog.p(TAG, "<SyncThread> - send cmd Message");
                        SendData temp = new SendData();
                        // peek, not poll: the head stays queued until a matching response removes
                        // it. A copy is sent because the Looper recycles each Message after
                        // dispatch, which would wipe the stored template.
                        temp = syncCmdQueue.peek();
                        if (temp != null) {
                            Message copyMSG = new Message();
                            copyMSG.copyFrom(temp.data);
                            mCmdHandler.sendMessage(copyMSG);
                        }
                        endCnt += 1;
                    } else {
                        retryCnt = 0;
                        endCnt = 0;
                        // An empty queue ends the sync only when the parser's step is 0 or 5; at
                        // any other step the thread keeps ticking and waiting.
                        int currentSyncStep = mSCharmPedometerParser.getmSyncStep();
                        if (currentSyncStep == 0 || currentSyncStep == 5) {
                            isOnSyncing = false;
                        }
                    }
                }

                // return leaves without the finish log, unlike the failure path below.
                if (!isConnected) {
                    SLog.p(TAG, "SyncThread -  Disconnected!! ");
                    return;
                }

                // After 16 resends with no response resetting the count, disconnect() asks the
                // connection to drop. Its disconnect callback then clears the queues and threads.
                if (endCnt > 15) {
                    SLog.c(TAG, "<SyncThread> - Connection failed");
                    disconnect();
                    break;
                }
            }

            SLog.p(TAG, "<SyncThread> - finish !!");
        }
    }

    /**
     * Retries the head of normalCmdQueue every 7 ticks of 1 s. retryCnt runs 0 to 5 failing the
     * check 'retryCnt++ > 5' and passes at 6, then is reset after each resend. While a sync runs
     * it neither resends nor counts toward failure.
     */
    class RetryCmdThread extends Thread implements Runnable {

        private boolean isRunning = false;
        private int time = 1000;
        private int retryCnt = 0;
        private int TRY = 5;
        private int endCnt = 0;

        public RetryCmdThread() {
            isRunning = true;
        }

        public void sendMessageASAP() {
            retryCnt = TRY + 1;
            endCnt = 0;
        }

        /**
         * After a response, a non-empty queue sets retryCnt to TRY (5): the next tick fails 5 > 5
         * and bumps it to 6, and the tick after that passes. The next waiting command is therefore
         * written about 2 s later. An empty queue sets the count back to 0.
         */
        public void resetCnt() {
            SLog.p(TAG, "resetCnt");
            if (!normalCmdQueue.isEmpty()) {
                retryCnt = TRY;
            } else {
                retryCnt = 0;
            }
            endCnt = 0;
        }

        /**
         * Sets an exact count; sendCMDwithQueue passes 0, so a command written directly gets a
         * full 7-tick wait before its first resend.
         */
        public void resetCnt(int setValue) {
            SLog.p(TAG, "resetCnt count = " + setValue);
            retryCnt = setValue;
            endCnt = 0;
        }

        /**
         * Flips the flag; deInitThreadAll calls it once on a running thread, turning true into
         * false, so the loop exits after its current sleep.
         */
        public void stopThread() {
            SLog.p(TAG, "stopThread");
            isRunning ^= true;
        }

        public void run() {
            super.run();

            while (isRunning) {
                if (!normalCmdQueue.isEmpty()) {
                    SLog.p(TAG, "<RetryCmdThread> - thread count = " + retryCnt
                            + "   normalCmdQueue.size = " + normalCmdQueue.size());
                }

                try {
                    sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // During a sync, normal commands stay queued untouched and endCnt is held at 0, so
                // a long sync cannot count as a connection failure here.
                if (!isOnSyncing) {
                    if (retryCnt++ > TRY) {
                        if (!normalCmdQueue.isEmpty()) {
                            SLog.p(TAG, "<RetryCmdThread> - send cmd Message");
                            SendData temp = new SendData();

                            // As in SyncThread, the head is peeked and a copy sent so the stored
                            // Message survives handler recycling.
                            temp = normalCmdQueue.peek();
                            if (temp != null) {
                                Message copyMSG = new Message();
                                copyMSG.copyFrom(temp.data);
                                mCmdHandler.sendMessage(copyMSG);
                            }
                            // Clearing retryCnt after each resend spaces resends 7 ticks apart;
                            // endCnt is cleared only when a response or an empty queue resets it.
                            retryCnt = 0;
                            endCnt += 1;
                        } else {
                            retryCnt = 0;
                            endCnt = 0;
                        }
                    }
                } else {
                    endCnt = 0;
                }

                if (!isConnected) {
                    SLog.p(TAG, "RetryCmdThread -  Disconnected!! ");
                    break;
                }

                // 16 unanswered resends, about 112 s at 7 s spacing, end the connection through
                // disconnect().
                if (endCnt > 15) {
                    SLog.c(TAG, "<RetryCmdThread> - Connection failed");
                    disconnect();
                    break;
                }
            }

            SLog.p(TAG, "<RetryCmdThread> - finish !!");
        }
    }

    /**
     * Pairs a stored template Message with its command id; tag is what the duplicate check and
     * checkAndRemoveQueue compare against.
     */
    public static class SendData {
        public Message data;
        public int tag;
    }

    @Override
    public void registerCallback(Callback cb) {
        SLog.p(TAG, "registerCallback");
        mSppCallback = cb;
    }

    @Override
    public void unregisterCallback() {
        SLog.p(TAG, "unregisterCallback");
        mSppCallback = null;
        mCmdHandler.removeCallbacksAndMessages(null);
        deInitThreadAll();
    }

    /**
     * Clears both static queues and ends any sync. SyncThread exits on its next loop check because
     * isOnSyncing is false; only its reference is dropped here. The retry thread is stopped before
     * its reference is released.
     */
    private void deInitThreadAll() {
        normalCmdQueue.clear();
        syncCmdQueue.clear();
        isOnSyncing = false;
        isChangeSyncTimeByLowBatt = false;
        if (mSCharmPedometerParser != null) mSCharmPedometerParser.setLowBattStatus(false);

        if (mRetryCmdThread != null) {
            mRetryCmdThread.stopThread();
            mRetryCmdThread = null;
        }

        if (mSyncThread != null) {
            mSyncThread = null;
        }
    }

    /**
     * The no-argument Handler constructor binds CMDHandler to the calling thread's Looper, so this
     * must run on a thread that has one. The static normal queue is cleared because another
     * instance may have left entries in it.
     */
    public SCharmSppManager(Context context) {
        mContext = context;
        mIConnection = new SCharmConnection(mContext);
        mIConnection.registerCallback(mConnectionCallback);
        mParser = new SCharmParser(mContext);
        mDbAccessor = DbAccessor.getInstance(mContext);
        mSCharmPedometerParser = SCharmPedometerParser.getInstance(syncCompleteListener);

        mCmdHandler = new CMDHandler();
        normalCmdQueue.clear();
        isOnSyncing = false;
    }

    @Override
    public boolean connect(String address, boolean secure) {
        SLog.p(TAG, "connect !!");
        deviceAddress = address;
        if (deviceAddress == null) {
            SLog.p(TAG, "unspecified address.");
            return false;
        }

        isOnSyncing = false;
        isEndSyncData = false;
        return mIConnection.connect(deviceAddress, secure);
    }

    @Override
    public void disconnect() {
        SLog.p(TAG, "disconnect !!");
        isConnected = false;
        isOnSyncing = false;
        isEndSyncData = false;
        isChangeSyncTimeByLowBatt = false;
        if (mSCharmPedometerParser != null) mSCharmPedometerParser.setLowBattStatus(false);
        mIConnection.disconnect();

    }

    @Override
    public void close() {
        SLog.p(TAG, "close !!");
        mIConnection.close();
        deInitThreadAll();
        mContext = null;
        mIConnection.unregister(mConnectionCallback);
        mIConnection = null;
        mParser = null;
        mDbAccessor = null;
        mSCharmPedometerParser.deInit();
        mCmdHandler.removeCallbacks(null);
        mCmdHandler = null;

    }

    @Override
    public boolean reboot() {
        // Delegates directly to the connection; no queueing or retry applies.
        return mIConnection.reboot();
    }

    @Override
    public String getDeviceName() {
        SLog.p(TAG, "getDeviceName = " + deviceName);
        return deviceName;
    }

    @Override
    public String getDeviceAddress() {
        // First holds the address passed to connect, then the device's own address once startCmd
        // runs.
        return deviceAddress;
    }

    @Override
    public BluetoothDevice getMyDevice() {
        return mIConnection.getDevice();
    }

    @Override
    public void sendCMD(String testCMD) {
        if (Defines.DEVELOPER_MODE) {
            Message msg = new Message();
            msg.arg1 = DIRECT_SEND_MESSAGE;
            SendDATA = testCMD;
            mCmdHandler.sendMessageDelayed(msg, 200);
        }
    }

    @Override
    public void injectData(byte[] testData) {
        if (Defines.DEVELOPER_MODE) {
            isInjectDataTest = true;
            isOnSyncing = true;
            Message msg = new Message();
            msg.arg1 = READ_MESSAGE;
            msg.obj = testData;
            mCmdHandler.sendMessage(msg);
        }
    }

    @Override
    public void resetTimeSlot(int minutes) {
        if (Defines.DEVELOPER_MODE) {
            if (mSCharmPedometerParser != null) {
                mSCharmPedometerParser.setDefaultTime(ConvertUtils.getTimeMinusNmins(minutes));
                mSCharmPedometerParser.initPedoDataList();
                mSCharmPedometerParser.setSyncStartTime(ConvertUtils.getNearTimeSlotTime(ConvertUtils.getCurrentGMTTimeMills()));
            }
        }
    }

    /**
     * Posts a fixed three-byte frame through the READ path as if it came from the device; it is
     * used in place of writing a CRC result during an injection test.
     */
    private void injectSyncComplete() {
        if (Defines.DEVELOPER_MODE) {
            Message msg = new Message();
            msg.arg1 = READ_MESSAGE;

            byte[] rawDataSet = {2, -126, 1};

            msg.obj = rawDataSet;
            mCmdHandler.sendMessage(msg);
        }
    }

    @Override
    public void setWaitForUser(boolean isWaiting) {
        isWaitingForUserSelection = isWaiting;
    }

    @Override
    public void requestCharmResetInfo() {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_RESET_INFO;
        sendCMDwithQueue(msg);
    }

    @Override
    public void requestGeneral(int ID, int service) {
        int[] vector = {ID, service};
        if (Defines.DEVELOPER_MODE) {
            if (Defines.STEP_ALL_TEST) {
                if (ID == 4) {
                    checkPedoData = 0;
                }
            }
        }
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_GENERAL;
        msg.obj = vector;
        sendCMDwithQueue(msg);
        SLog.p(TAG, "requestGeneral !!");
    }

    @Override
    public void requestCharmStatusInfo() {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_CHARM_STATUS_INFO;
        sendCMDwithQueue(msg);
    }

    @Override
    public void setUserProfile(int age, int height, int weight) {
        int[] vector = {age, height, weight, 0};
        mSCharmPedometerParser.setProfile(age, height, weight);
        if (Defines.DEVELOPER_MODE) {
            if (Defines.STEP_ALL_TEST) {
                if (age == 0) {
                    checkPedoData = 0;
                    checkPedoDataValue = 0;
                }
            }
        }
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_SET_PROFILE;
        msg.obj = vector;
        sendCMDwithQueue(msg);
    }

    @Override
    public void setLed(LedData data) {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_LED_ON;
        msg.obj = data;
        sendCMDwithQueue(msg);
    }

    @Override
    public void startSync() {
        if (!isOnSyncing && isConnected) {
            if (Defines.DEVELOPER_MODE) {
                // Developer variant: a reset-info request goes first, and the sync is started 13 s
                // later.
                if (Defines.GET_RESET_INFO_BEFORE_SYNC) {
                    requestCharmResetInfo();
                    Handler firstHandler = new Handler(Looper.getMainLooper());
                    firstHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sync2();
                        }
                    }, 13000);
                } else if (Defines.STEP_ALL_TEST) {
                    Handler firstHandler = new Handler(Looper.getMainLooper());
                    firstHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkPedoData = 1;
                            checkPedoDataValue = 0;
                            requestGeneral(4, 0);
                        }
                    }, 1500);
                    Handler nextHandler = new Handler(Looper.getMainLooper());
                    nextHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sync2();
                        }
                    }, 3500);
                } else {
                    requestOperationRSSI();
                    // Each retry queues another RSSI request, but the duplicate check drops it
                    // while the earlier one is still pending.
                    boolean isSending = mSCharmPedometerParser.isLastDataSending();
                    if (isSending) {
                        Handler firstHandler = new Handler(Looper.getMainLooper());
                        firstHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startSync();
                            }
                        }, 1000);
                    } else {
                        Handler firstHandler = new Handler(Looper.getMainLooper());
                        firstHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sync2();
                            }
                        }, 200);
                    }
                }
            } else {
                requestOperationRSSI();
                boolean isSending = mSCharmPedometerParser.isLastDataSending();
                if (isSending) {
                    Handler firstHandler = new Handler(Looper.getMainLooper());
                    firstHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startSync();
                        }
                    }, 1000);
                } else {
                    Handler firstHandler = new Handler(Looper.getMainLooper());
                    firstHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sync2();
                        }
                    }, 200);
                }
            }
        } else {
            SLog.p(TAG, "startSync - isOnSyncing !!");
        }
    }

    /**
     * If normal commands are pending or the parser is mid-step (not 0 or 5), a
     * REQUEST_WAITING_SYNC marker is queued behind them. When it reaches the head, the handler
     * polls it and calls doSyncNow, so the sync starts only after the earlier commands have
     * cleared.
     */
    public void sync2() {
        if (!normalCmdQueue.isEmpty() || (mSCharmPedometerParser.getmSyncStep() != 0 && mSCharmPedometerParser.getmSyncStep() != 5)) {
            Message msg = new Message();
            msg.arg1 = SEND_MESSAGE;
            msg.what = Defines.REQUEST_WAITING_SYNC;
            sendCMDwithQueue(msg);
        } else {
            doSyncNow();
        }
    }

    /**
     * isOnSyncing is set before the thread starts so its loop condition holds from the first
     * check. The thread is created before syncCMDwithQueue because that method returns without
     * queueing when mSyncThread is null.
     */
    public void doSyncNow() {
        SLog.p(TAG, "doSyncNow - isOnSyncing = " + isOnSyncing);
        if (!isOnSyncing) {
            isOnSyncing = true;
            Message msg = new Message();
            msg.arg1 = SEND_MESSAGE;
            msg.what = Defines.REQUEST_SYNC;
            if (mSppCallback != null) mSppCallback.syncStatusChanged(true);
            syncCmdQueue.clear();
            mSyncThread = new SyncThread();
            mSyncThread.start();
            SLog.p(TAG, "start SyncThread");
            syncCMDwithQueue(msg);
        }
    }

    @Override
    public void setSyncTimeByLowBatt(boolean setValue) {
        isChangeSyncTimeByLowBatt = setValue;
    }

    @Override
    public void setSound(int duration) {
    }

    @Override
    public void setTime() {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_SET_TIME;
        sendCMDwithQueue(msg);
    }

    @Override
    public void setTimeDetail() {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_SET_TIME_DETAIL;
        sendCMDwithQueue(msg);
    }

    @Override
    public void requestCurrentPedo() {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_CURRENT_PEDO;
        sendCMDwithQueue(msg);
    }

    @Override
    public void requestBatteryInfo() {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_BATTERY_INFO;
        sendCMDwithQueue(msg);
    }

    @Override
    public void requestVersionInfo() {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_FIRMWARE_VERSION_INFO;
        sendCMDwithQueue(msg);
    }

    @Override
    public void requestOperationFWVersionInfo() {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_OPERATION_FW_VERSION;
        sendCMDwithQueue(msg);
    }

    @Override
    public void requestOperationBDAddress() {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_OPERATION_BD_ADDRESS;
        sendCMDwithQueue(msg);
    }

    @Override
    public void requestOperationSensorRawData() {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_OPERATION_SENSOR_RAW_DATA;
        sendCMDwithQueue(msg);
    }

    @Override
    public void requestOperationRSSI() {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_OPERATION_RSSI;
        sendCMDwithQueue(msg);
    }

    /**
     * Uses the sync queue, so it is dropped without notice if the sync thread has already been
     * released.
     */
    private void sendSyncComplete() {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_SYNC_COMPLETE;
        syncCMDwithQueue(msg);
    }

    /**
     * Skips both queues, so it is never retried. arg2 carries 1 for success and 0 for failure to
     * the parser, and the 200 ms delay puts it behind anything already posted.
     */
    private void sendCRCResult(boolean isSuccess) {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.arg2 = isSuccess ? 1 : 0;
        msg.what = Defines.REQUEST_CRC_CHECK_RES;
        mCmdHandler.sendMessageDelayed(msg, 200);
    }

    /**
     * The acknowledgement for a gesture event; the handler polls it right after writing, so no
     * response is awaited.
     */
    private void sendRequestResponseGestureDection() {
        Message msg = new Message();
        msg.arg1 = SEND_MESSAGE;
        msg.what = Defines.REQUEST_RESPONSE_GESTURE_DETECTION;
        sendCMDwithQueue(msg);
    }

    /**
     * A copy is stored for resends. The caller's Message is posted directly only when it becomes
     * the sole entry, and the counters are reset then. A command queued behind another is written
     * by SyncThread after the head is removed: the reset count makes that resend come on the sixth
     * 3 s tick.
     */
    private void syncCMDwithQueue(Message msg) {
        if (mSyncThread == null) {
            return;
        }

        SendData temp;
        Message copyMSG = new Message();
        copyMSG.copyFrom(msg);

        temp = new SendData();
        temp.data = copyMSG;
        temp.tag = copyMSG.what;

        syncCmdQueue.add(temp);
        if (syncCmdQueue.size() == 1) {
            mSyncThread.resetCnt();
            mCmdHandler.sendMessage(msg);
        }
    }

    /**
     * Requests made before startCmd or after disconnect are dropped.
     */
    private void sendCMDwithQueue(Message msg) {
        if (mRetryCmdThread != null && isConnected) {

            // LED requests may be queued more than once; others are skipped if already pending
            if (!normalCmdQueue.isEmpty()) {
                if (msg.what != Defines.REQUEST_LED_ON) {
                    Iterator<SendData> it = normalCmdQueue.iterator();
                    while (it.hasNext()) {
                        SendData eachData = it.next();
                        if (eachData.tag == msg.what) {
                            SLog.d(TAG,
                                    "sendCMDwithQueue - remove duplicated request - already in the queue !!");
                            return;
                        }
                    }
                }
            }

            SendData temp;
            Message copyMSG = new Message();
            copyMSG.copyFrom(msg);

            temp = new SendData();
            temp.data = copyMSG;
            temp.tag = copyMSG.what;
            normalCmdQueue.add(temp);
            // Only a command that finds the queue empty is written now, and only outside a sync.
            // Later ones wait for the retry thread, which sends the next head about 2 s after a
            // response clears the current one.
            if (normalCmdQueue.size() == 1) {
                if (!isOnSyncing) {
                    mRetryCmdThread.resetCnt(0);
                    mCmdHandler.sendMessage(msg);
                }
            }
        } else {
            SLog.p(TAG, "sendCMDwithQueue  mRetryCmdThread == null !! ");
        }

    }

    @Override
    public void checkPedoData(boolean isStartCheck) {
        mSCharmPedometerParser.setSyncFailStatus(isStartCheck);
    }

    /**
     * Only the active queue's head is compared. A response id minus 0x80 must equal the stored
     * request id, so a request tagged 0x05 is cleared by a 0x85 response; a CRC result id is
     * compared as it is. Any parsed response resets the retry counters, even one that does not
     * match.
     */
    private void checkAndRemoveQueue(int msgWhat) {
        SLog.p(TAG, "checkAndRemoveQueue -  isOnSyncing = " + isOnSyncing);
        if (isOnSyncing) {
            if (syncCmdQueue.isEmpty()) {
                return;
            }

            SendData temp = syncCmdQueue.peek();
            if (temp == null) {
                return;
            }
            // The counters are reset before the comparison, so a non-matching frame still
            // postpones the next resend.
            mSyncThread.resetCnt();

            int saveTag = temp.tag;
            int convertCmd = 0;
            // responses carry the request id plus 0x80, except the CRC check result
            if (msgWhat == Defines.REQUEST_CRC_CHECK_RES) {
                convertCmd = msgWhat;
            } else {
                convertCmd = msgWhat - 0x80;
            }
            SLog.p(TAG, "checkAndRemoveQueue saveTag = " + saveTag + "   convertCmd = "
                    + convertCmd + "    msg.what = " + temp.data.what);
            if (saveTag == convertCmd) {
                syncCmdQueue.poll();
                mSyncThread.resetCnt();
            }
        } else {
            if (normalCmdQueue.isEmpty()) {
                return;
            }

            // Reset before the match here too, so an unrelated response delays the retry of the
            // waiting head.
            mRetryCmdThread.resetCnt();

            SendData temp = normalCmdQueue.peek();
            if (temp == null) {
                return;
            }

            int saveTag = temp.tag;
            int convertCmd = 0;
            if (msgWhat == Defines.REQUEST_CRC_CHECK_RES) {
                convertCmd = msgWhat;
            } else {
                convertCmd = msgWhat - 0x80;
            }
            SLog.p(TAG, "checkAndRemoveQueue temp.what = " + saveTag + "   convertCmd = "
                    + convertCmd + "    msg.what = " + temp.data.what);
            if (saveTag == convertCmd) {
                normalCmdQueue.poll();
                mRetryCmdThread.resetCnt();
            }
        }
    }

    /**
     * The normal queue is emptied first, so the new thread starts with nothing to retry.
     */
    private void startRetryThread() {
        SLog.p(TAG, "startRetryThread");
        normalCmdQueue.clear();
        mRetryCmdThread = new RetryCmdThread();
        mRetryCmdThread.start();
    }

    /**
     * Gives log names for command and response ids; an id outside these cases is logged as a
     * decimal number. Since switch labels must be distinct constants, the Defines ids listed here
     * cannot collide.
     */
    private String ConvertCommandToString(int command) {
        String result = "";

        switch (command) {
            case Defines.REQUEST_SYNC:
                result = "REQUEST_SYNC";
                break;
            case Defines.REQUEST_SYNC_COMPLETE:
                result = "REQUEST_SYNC_COMPLETE";
                break;
            case Defines.REQUEST_SET_TIME:
                result = "REQUEST_SET_TIME";
                break;
            case Defines.REQUEST_SET_PROFILE:
                result = "REQUEST_SET_PROFILE";
                break;
            case Defines.REQUEST_LED_ON:
                result = "REQUEST_LED_ON";
                break;
            case Defines.REQUEST_BATTERY_INFO:
                result = "REQUEST_BATTERY_INFO";
                break;
            case Defines.REQUEST_RESPONSE_GESTURE_DETECTION:
                result = "REQUEST_RESPONSE_GESTURE_DETECTION";
                break;
            case Defines.REQUEST_SET_TIME_DETAIL:
                result = "REQUEST_SET_TIME_DETAIL";
                break;
            case Defines.REQUEST_CRC_CHECK_RES:
                result = "REQUEST_CRC_CHECK_RES";
                break;
            case Defines.REQUEST_FIRMWARE_VERSION_INFO:
                result = "REQUEST_FIRMWARE_VERSION_INFO";
                break;
            case Defines.REQUEST_RESET_INFO:
                result = "REQUEST_RESET_INFO";
                break;
            case Defines.REQUEST_CHARM_STATUS_INFO:
                result = "REQUEST_CHARM_STATUS_INFO";
                break;
            case Defines.REQUEST_GENERAL:
                result = "REQUEST_GENERAL";
                break;
            case Defines.REQUEST_WAITING_SYNC:
                result = "REQUEST_WAITING_SYNC";
                break;
            case Defines.REQUEST_OPERATION_FW_VERSION:
                result = "REQUEST_OPERATION_FW_VERSION";
                break;
            case Defines.REQUEST_OPERATION_BD_ADDRESS:
                result = "REQUEST_OPERATION_BD_ADDRESS";
                break;
            case Defines.REQUEST_OPERATION_SENSOR_RAW_DATA:
                result = "REQUEST_OPERATION_SENSOR_RAW_DATA";
                break;
            case Defines.REQUEST_OPERATION_RSSI:
                result = "REQUEST_OPERATION_RSSI";
                break;
            case Defines.RESPONSE_SYNC_DATA:
                result = "RESPONSE_SYNC_DATA";
                break;
            case Defines.RESPONSE_SYNC_COMPLETE:
                result = "RESPONSE_SYNC_COMPLETE";
                break;
            case Defines.RESPONSE_SET_TIME:
                result = "RESPONSE_SET_TIME";
                break;
            case Defines.RESPONSE_SET_PROFILE:
                result = "RESPONSE_SET_PROFILE";
                break;
            case Defines.RESPONSE_LED_ON:
                result = "RESPONSE_LED_ON";
                break;
            case Defines.RESPONSE_BATTERY_INFO:
                result = "RESPONSE_BATTERY_INFO";
                break;
            case Defines.RESPONSE_GESTURE_DETECTION:
                result = "RESPONSE_GESTURE_DETECTION";
                break;
            case Defines.RESPONSE_CURRENT_PEDO:
                result = "RESPONSE_CURRENT_PEDO";
                break;
            case Defines.RESPONSE_CRC_CHECK_REQ:
                result = "RESPONSE_CRC_CHECK_REQ";
                break;
            case Defines.RESPONSE_FIRMWARE_VERSION_INFO:
                result = "RESPONSE_FIRMWARE_VERSION_INFO";
                break;
            case Defines.RESPONSE_RESET_INFO:
                result = "RESPONSE_RESET_INFO";
                break;
            case Defines.RESPONSE_CHARM_STATUS_INFO:
                result = "RESPONSE_CHARM_STATUS_INFO";
                break;
            case Defines.RESPONSE_GENERAL:
                result = "RESPONSE_GENERAL";
                break;
            case Defines.RESPONSE_OPERATION_FW_VERSION:
                result = "RESPONSE_OPERATION_FW_VERSION";
                break;
            case Defines.RESPONSE_OPERATION_BD_ADDRESS:
                result = "RESPONSE_OPERATION_BD_ADDRESS";
                break;
            case Defines.RESPONSE_OPERATION_SENSOR_RAW_DATA:
                result = "RESPONSE_OPERATION_SENSOR_RAW_DATA";
                break;
            case Defines.RESPONSE_OPERATION_RSSI:
                result = "RESPONSE_OPERATION_RSSI";
                break;
            case Defines.CONNECT_COMPLETED:
                result = "CONNECT_COMPLETED";
                break;
            default:
                result = Integer.toString(command);
                break;

        }

        return result;
    }

    /**
     * Every write to the device and every parse of received data run on this handler's single
     * looper thread, in posting order. arg1 picks the branch and what holds the command.
     */
    private class CMDHandler extends Handler {

        public void handleMessage(Message msg) {
            // A closed or disconnected manager ignores every message, including resends posted by
            // the worker threads.
            if (!isConnected || mParser == null || mContext == null || mIConnection == null) {
                SLog.c(TAG, "CMDHandler  Disconnected!! ");
                return;
            }

            boolean result = false;
            switch (msg.arg1) {
                case READ_MESSAGE: {
                    // The parser turns raw bytes into a Message whose what is the response id. obj
                    // carries the payload, usually a hex string, and arg1 is used by the CRC
                    // request branch.
                    Message mMSG = mParser.ParseCmdData((byte[]) msg.obj);
                    if (mMSG == null) {
                        SLog.c(TAG, "CMDHandler  READ_MESSAGE  mMSG == null");
                        return;
                    }
                    SLog.d(TAG, "READ - " + ConvertCommandToString(mMSG.what));
                    // The queue head is removed before the branch below runs, so commands it
                    // queues, such as the gesture ack or setTime, see the updated queue.
                    checkAndRemoveQueue(mMSG.what);
                    if (mSppCallback != null) mSppCallback.responseCallabck(mMSG.what);

                    switch (mMSG.what) {

                        case Defines.RESPONSE_SYNC_DATA: {
                            // The original bytes, not the parsed payload, go to the pedometer
                            // parser. Code 4099 sends a failure CRC result, 4098 updates the
                            // database time, and any other code does nothing here.
                            int resultCode = mSCharmPedometerParser.addByteData((byte[]) msg.obj);
                            if (resultCode == 4099) {
                                sendCRCResult(false);
                            } else if (resultCode == 4098) {
                                SLog.p(TAG, "SYNC_DATA_SHORT_CRC_SUCCESS");
                                mSCharmPedometerParser.updateTimeOfDB();
                            }
                            break;
                        }
                        case Defines.RESPONSE_GESTURE_DETECTION: {
                            // The payload is read as a hex number for the app, and the
                            // acknowledgement is queued.
                            if (mSppCallback != null) mSppCallback.gestureDeteced(Integer.parseInt((String) mMSG.obj, 16));
                            sendRequestResponseGestureDection();
                            break;
                        }
                        case Defines.RESPONSE_CRC_CHECK_REQ: {
                            // The parser checks the payload against the block number in arg1 and
                            // the outcome is written back. A block number of 4 marks the end of
                            // sync data, so a successful result then updates the database time.
                            result = mSCharmPedometerParser.checkCRCData((String) mMSG.obj, mMSG.arg1);
                            sendCRCResult(result);
                            if (mMSG.arg1 == 4) {
                                isEndSyncData = true;
                            }
                            break;
                        }

                        case Defines.RESPONSE_SET_TIME:
                            break;

                        case Defines.RESPONSE_BATTERY_INFO:
                            if (mSppCallback != null) {
                                String orgData = (String) mMSG.obj;
                                String batt = orgData;
                                String adc = "null";
                                // The first two hex digits are the battery level and the rest is
                                // passed on as text. For "5A0C3F", batt "5A" is 90 and adc is
                                // "0C3F". A payload of two characters or fewer is parsed whole,
                                // and adc stays "null".
                                if (orgData.length() > 2) {
                                    batt = orgData.substring(0, 2);
                                    adc = orgData.substring(2, orgData.length());
                                    SLog.p(TAG, "RESPONSE_BATTERY_INFO orgData = " + orgData + "  batt = " + batt + "  adc = " + adc);
                                }
                                mSppCallback.batteryStatusChagned(Integer.parseInt(batt, 16), adc);
                            }
                            break;
                        case Defines.RESPONSE_SET_PROFILE:
                            break;

                        case Defines.RESPONSE_LED_ON:
                            break;

                        case Defines.RESPONSE_CURRENT_PEDO:

                            break;

                        case Defines.RESPONSE_FIRMWARE_VERSION_INFO: {
                            if (mSppCallback != null) mSppCallback.versionInfo((String) mMSG.obj);
                            break;
                        }

                        case Defines.RESPONSE_SYNC_COMPLETE:
                            // Ends the sync: the flags are cleared, the sync queue is emptied and
                            // the thread reference dropped, and the thread's loop exits because
                            // isOnSyncing is false. Resetting the retry counter lets pending
                            // normal commands resume, and setTime then stamps the device.
                            if (mSppCallback != null) mSppCallback.syncStatusChanged(false);

                            isOnSyncing = false;
                            if (mSCharmPedometerParser != null)
                                mSCharmPedometerParser.setLowBattStatus(false);
                            if (mRetryCmdThread != null) mRetryCmdThread.resetCnt();
                            syncCmdQueue.clear();
                            mSyncThread = null;
                            isChangeSyncTimeByLowBatt = false;

                            SLog.p(TAG, "end SyncThread");
                            setTime();

                            if (Defines.DEVELOPER_MODE) {
                                if (isInjectDataTest) {
                                    isInjectDataTest = false;
                                }

                                if (Defines.STEP_ALL_TEST) {
                                    checkPedoData = 2;
                                    requestGeneral(4, 0);
                                }
                            }
                            break;

                        case Defines.RESPONSE_RESET_INFO:
                            SLog.c(TAG, "RESPONSE_RESET_INFO = " + (String) mMSG.obj);
                            // Restarts the retry wait for the normal queue after a reset-info
                            // reply.
                            mRetryCmdThread.resetCnt();
                            break;
                        case Defines.RESPONSE_CHARM_STATUS_INFO: {
                            if (mSppCallback != null) mSppCallback.updateCharmStatus((String) mMSG.obj);
                            break;
                        }
                        case Defines.RESPONSE_GENERAL: {
                            if (Defines.DEVELOPER_MODE) {
                                if (Defines.STEP_ALL_TEST) {
                                    String dataString = (String) mMSG.obj;
                                    SLog.p(TAG, "onReceiveData " + dataString);
                                    // Developer step test. The first two hex digits are the id;
                                    // for id 4 the next eight are total steps and the eight after
                                    // that total sent steps, so the payload must hold at least 18
                                    // digits. With a baseline of 1000 and a later value of 1250,
                                    // the difference is 250; if the parser computed 240, reset
                                    // info is requested and a dialog opens.
                                    int rID = Integer.parseInt(dataString.substring(0, 2), 16);
                                    SLog.p(TAG, "onReceiveData " + dataString + "   rID = " + rID);
                                    if (rID == 4) {
                                        int totalStep = Integer.parseInt(dataString.substring(2, 10), 16);
                                        int totalSentStep = Integer.parseInt(dataString.substring(10, 18), 16);
                                        int calPedo = 0;
                                        if (checkPedoData == 1) {
                                            checkPedoDataValue = totalSentStep;
                                        } else if (checkPedoData == 2) {
                                            checkPedoDataValue = totalSentStep - checkPedoDataValue;
                                            calPedo = mSCharmPedometerParser.getCalculatedPedo();
                                            if (checkPedoDataValue != calPedo) {
                                                requestCharmResetInfo();
                                                Intent resetIntent = new Intent(mContext.getApplicationContext(), DialogActivity.class);
                                                resetIntent.putExtra("Dialog", 15);
                                                resetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                mContext.getApplicationContext().startActivity(resetIntent);
                                            }
                                        }
                                        SLog.p(TAG, "dataChanged   totalStep = " + totalStep
                                                + "   totalSentStep = " + totalSentStep + "  checkPedoData = " + checkPedoData
                                                + "  checkPedoDataValue = " + checkPedoDataValue + "  calPedo = " + calPedo);
                                    }
                                }
                            }
                            break;
                        }
                        case Defines.RESPONSE_OPERATION_RSSI: {
                            String dataString = (String) mMSG.obj;
                            int length = dataString.length();
                            // A payload shorter than four characters returns without changing
                            // beforePedo. For a payload ending in "01F4", beforePedo is 500.
                            if (length < 4) {
                                return;
                            }
                            // the last four hex digits hold the step count before sync
                            String lastPedoString = dataString.substring(length - 4, length);
                            beforePedo = Integer.parseInt(lastPedoString, 16);
                            mSCharmPedometerParser.setBeforePedo(beforePedo);
                            SLog.p(TAG, "[PEDO]RESPONSE_OPERATION_RSSI pedo before sync beforePedo = " + beforePedo);
                            break;
                        }

                        default:
                            break;
                    }
                    break;

                }

                // Developer only: the hex string is written as a raw packet without the parser or
                // the queues. The layout is total length, command byte, then parameters; with two
                // parameter bytes the size is 4.
                case DIRECT_SEND_MESSAGE: {
                    if (Defines.DEVELOPER_MODE) {

                        SLog.p(TAG, "CMDHandler  DIRECT_SEND_MESSAGE   --   " + ConvertCommandToString(msg.what));
                        String dataS = SendDATA.substring(0, 2);
                        String paramS = SendDATA.substring(2, SendDATA.length());
                        dataS = SendDATA.substring(0, 2);
                        paramS = SendDATA.substring(2, SendDATA.length());
                        SLog.p(TAG, "CMDHandler  DIRECT_SEND_MESSAGE  cmdS = " + dataS + "    paramS = " + paramS);

                        byte cmdByte = ConvertUtils.hexStringToByte(dataS);
                        byte paramByte[] = ConvertUtils.hexStringToByteArray(paramS);
                        // packet layout: total length, command byte, parameters
                        int size = 2;
                        byte commandByte[];
                        if (paramByte != null) {
                            size += paramByte.length;
                        }

                        commandByte = new byte[size];
                        commandByte[0] = (byte) size;
                        commandByte[1] = cmdByte;
                        if (paramByte != null) {
                            System.arraycopy(paramByte, 0, commandByte, 2, paramByte.length);
                        }

                        mIConnection.write(commandByte);
                    }

                    break;
                }

                // Most branches write and leave the command at its queue head until a matching
                // response. The gesture ack, general request, waiting-sync marker and an
                // unpackable LED request are polled here instead. result stays false when no
                // buffer is built or the write fails, which triggers an early retry below.
                case SEND_MESSAGE: {

                    SLog.d(TAG, "SEND - " + ConvertCommandToString(msg.what));
                    switch (msg.what) {

                        case Defines.REQUEST_SYNC: {
                            // Starting a sync also resets the parser's data list from the saved
                            // last sync time. The start time is that saved time's nearest slot
                            // under low battery, otherwise the nearest slot to now.
                            isEndSyncData = false;
                            byte[] buff = mParser.getCmdToByte(msg.what);
                            if (buff != null) {
                                result = mIConnection.write(buff);
                                Long lastSyncTime = SharedPreferencesUtil.loadLastSyncTime(mContext);
                                mSCharmPedometerParser.initPedoDataList(lastSyncTime);
                                if (isChangeSyncTimeByLowBatt) {
                                    Long modifiedSyncTime = ConvertUtils.getNearTimeSlotTime(lastSyncTime);
                                    mSCharmPedometerParser.setSyncStartTime(modifiedSyncTime);
                                    mSCharmPedometerParser.setLowBattStatus(true);
                                } else {
                                    Long modifiedSyncTime = ConvertUtils.getNearTimeSlotTime(ConvertUtils.getCurrentGMTTimeMills());
                                    mSCharmPedometerParser.setSyncStartTime(modifiedSyncTime);
                                }
                            }
                            break;
                        }

                        case Defines.REQUEST_CRC_CHECK_RES: {
                            // In an injection test the result is not written. The database time is
                            // updated and a fixed frame is fed through the READ path, and return
                            // skips the retry check.
                            if (Defines.DEVELOPER_MODE) {
                                if (isInjectDataTest) {
                                    mSCharmPedometerParser.updateTimeOfDB();
                                    injectSyncComplete();
                                    return;
                                }
                            }
                            byte[] buff = mParser.getCmdToByte(msg.what, msg.arg2);
                            if (buff != null) {
                                result = mIConnection.write(buff);
                                SLog.p(TAG,
                                        "CMDHandler  REQUEST_CRC_CHECK_RES -- isEndSyncData = " + isEndSyncData
                                                + "   msg.arg2 = " + msg.arg2);
                                // The database time is updated only for a successful result on the
                                // final CRC block.
                                if (isEndSyncData && msg.arg2 == 1) {
                                    mSCharmPedometerParser.updateTimeOfDB();
                                }
                            }
                            break;

                        }

                        case Defines.REQUEST_CURRENT_PEDO: {
                            byte[] buff = mParser.getCmdToByte(msg.what);
                            if (buff != null) result = mIConnection.write(buff);
                            break;
                        }

                        case Defines.REQUEST_SYNC_COMPLETE:
                            // Always encoded with argument 1.
                            byte[] buff = mParser.getCmdToByte(msg.what, 1);
                            if (buff != null) result = mIConnection.write(buff);
                            break;
                        case Defines.REQUEST_WAITING_SYNC:
                            // The marker is the head when it is handled, so poll removes it before
                            // doSyncNow takes over.
                            normalCmdQueue.poll();
                            mRetryCmdThread.resetCnt();
                            doSyncNow();
                            break;
                        case Defines.REQUEST_SET_TIME: {
                            // The time is saved as the last sync time and the parser default even
                            // if no buffer is built.
                            Long setTime = ConvertUtils.getCurrentGMTTimeMills();
                            byte[] byteBuff = mParser.getCmdToByteForSetTime(msg.what, setTime);
                            SharedPreferencesUtil.saveLastSyncTime(mContext, setTime);
                            mSCharmPedometerParser.setDefaultTime(setTime);
                            if (byteBuff != null) result = mIConnection.write(byteBuff);
                            break;
                        }
                        case Defines.REQUEST_SET_TIME_DETAIL: {
                            byte[] byteBuff = mParser.getCmdToByte(msg.what, ConvertUtils.getCurrentTimeMillsToByteArray());
                            if (byteBuff != null) result = mIConnection.write(byteBuff);
                            break;
                        }
                        case Defines.REQUEST_LED_ON: {
                            // An LED request without LedData, or one the parser cannot pack, is
                            // removed from the head of the queue so it does not block later commands.
                            byte[] byteBuff = (msg.obj == null) ? null : mParser.getCmdToByteForLedOn(msg.what, msg.obj);
                            // Polling here keeps a bad LED request from sitting at the head and
                            // blocking every later command; return skips the retry path.
                            if (byteBuff == null) {
                                normalCmdQueue.poll();
                                mRetryCmdThread.resetCnt();
                                return;
                            }
                            result = mIConnection.write(byteBuff);
                            break;
                        }
                        case Defines.REQUEST_SET_PROFILE: {
                            byte[] byteBuff = mParser.getCmdToByteForUserProfile(msg.what, msg.obj);
                            if (byteBuff != null) result = mIConnection.write(byteBuff);
                            break;
                        }
                        case Defines.REQUEST_RESPONSE_GESTURE_DETECTION: {
                            // Polled right after writing, whether or not the write succeeded.
                            byte[] buff2 = mParser.getCmdToByte(msg.what);
                            if (buff2 != null) result = mIConnection.write(buff2);
                            normalCmdQueue.poll();
                            mRetryCmdThread.resetCnt();
                        }
                            break;

                        case Defines.REQUEST_BATTERY_INFO: {
                            byte[] byteBuff = mParser.getCmdToByte(msg.what);
                            if (byteBuff != null) result = mIConnection.write(byteBuff);
                            break;
                        }
                        case Defines.REQUEST_FIRMWARE_VERSION_INFO: {
                            byte[] byteBuff = mParser.getCmdToByte(msg.what);
                            if (byteBuff != null) result = mIConnection.write(byteBuff);
                            break;
                        }
                        case Defines.REQUEST_RESET_INFO: {
                            byte[] byteBuff = mParser.getCmdToByte(msg.what);
                            if (byteBuff != null) result = mIConnection.write(byteBuff);
                            break;
                        }
                        case Defines.REQUEST_CHARM_STATUS_INFO: {
                            byte[] byteBuff = mParser.getCmdToByte(msg.what);
                            if (byteBuff != null) result = mIConnection.write(byteBuff);
                            break;
                        }
                        case Defines.REQUEST_GENERAL: {
                            // The parser gets the whole Message, since the ID and service travel
                            // in obj.
                            byte[] byteBuff = mParser.getCmdToByteForGeneral(msg);
                            if (byteBuff != null) result = mIConnection.write(byteBuff);
                            normalCmdQueue.poll();
                            mRetryCmdThread.resetCnt();
                            break;
                        }
                        case Defines.REQUEST_OPERATION_FW_VERSION: {
                            byte[] byteBuff = mParser.getCmdToByte(msg.what);
                            if (byteBuff != null) result = mIConnection.write(byteBuff);
                            break;
                        }
                        case Defines.REQUEST_OPERATION_BD_ADDRESS: {
                            byte[] byteBuff = mParser.getCmdToByte(msg.what);
                            if (byteBuff != null) result = mIConnection.write(byteBuff);
                            break;
                        }
                        case Defines.REQUEST_OPERATION_SENSOR_RAW_DATA: {
                            byte[] byteBuff = mParser.getCmdToByte(msg.what);
                            if (byteBuff != null) result = mIConnection.write(byteBuff);
                            break;
                        }
                        case Defines.REQUEST_OPERATION_RSSI: {
                            byte[] byteBuff = mParser.getCmdToByte(msg.what);
                            if (byteBuff != null) result = mIConnection.write(byteBuff);
                            break;
                        }

                        default:
                            break;
                    }

                    // A failed write triggers an early resend from whichever thread owns the
                    // active queue, picked by isOnSyncing at this moment.
                    if (!result) {
                        SLog.p(TAG, "CMDHandler  writeResult is fail !!  DO Retry ASAP !! ");
                        if (isOnSyncing) {
                            if (mSyncThread != null) {
                                mSyncThread.sendMessageASAP();
                            }
                        } else {
                            if (mRetryCmdThread != null) {
                                mRetryCmdThread.sendMessageASAP();
                            }
                        }
                    }
                    break;

                }
                // Java matches case labels regardless of their order, so ERROR_MESSAGE below is
                // not caught here. An unknown arg1 removes the normal queue head and resets its
                // retry count.
                default:
                    SLog.p(TAG, "CMDHandler  - default - msg.arg1 = " + Integer.toHexString(msg.arg1) + "   msg.what = " + Integer.toHexString(msg.what));
                    normalCmdQueue.poll();
                    mRetryCmdThread.resetCnt();
                    break;

                case ERROR_MESSAGE: {
                    // A connection error is only logged; the queues and flags stay as they are.
                    SLog.p(TAG, "CMDHandler  - ERROR_MESSAGE - ");
                    break;
                }

            }
        }
    }

}
