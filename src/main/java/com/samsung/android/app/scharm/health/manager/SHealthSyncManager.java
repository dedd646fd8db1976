/*
 * Bridges a wearable pedometer and a phone health app: it takes sync results from SCharmManager,
 * stores them through SHealthDbAccessor, and sends them to the app as messages built by
 * SHealthParser. A sync starts from a connection event or an incoming data request, and both paths
 * end in startSync, which asks SCharmManager for data. syncCompleted then queues the batch and
 * drains the queue on worker threads, which write the rows and call sendSyncData. The parser
 * callback answers the app's status, request and sync messages. On a sync success reply it
 * persists mSyncCompletedTime as the last sync time that bounds the next sendSyncData query;
 * mSequenceNumber is shared by all these paths, and mQueue is guarded by mLock.
 */
package com.samsung.android.app.scharm.health.manager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.database.SHealthDbAccessor;
import com.samsung.android.app.scharm.health.database.SHealthSharedpreferences;
import com.samsung.android.app.scharm.health.parser.ISHealthParser;
import com.samsung.android.app.scharm.health.parser.SHealthParser;
import com.samsung.android.app.scharm.health.provider.SHealthProvider;
import com.samsung.android.app.scharm.health.receiver.SHealthReceiver;
import com.samsung.android.app.scharm.health.structure.Pedometer;
import com.samsung.android.app.scharm.health.structure.Profile;
import com.samsung.android.app.scharm.health.structure.wearablemessage.PedometerInfo;
import com.samsung.android.app.scharm.health.util.CapabilityAssembler;
import com.samsung.android.app.scharm.health.util.ParsingException;
import com.samsung.android.app.scharm.health.util.SHealthConverter;
import com.samsung.android.app.scharm.manager.ISCharmManager;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.util.PedoData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manager class for S Health contents service
 * 
 * Description<br> Inserting data to DB directly, push data to S Health
 */
public class SHealthSyncManager {
    private final String TAG = "SHealthSyncManager";

    /**
     * Extra key under which the assembled capability data string is attached to capability
     * broadcasts.
     */
    private final String KEY_CAPABILITY_INFO = "CAPABILITY_INFO";
    private String MODEL_NAME;
    private String DEVICE_NAME;
    private Context mContext;
    private SHealthDbAccessor mAccessor;
    private SHealthParser mParser;
    private SCharmManager mSCharmManager;
    private SHealthReceiver mDataReceiver;
    private SHealthReceiver mEventReceiver;
    private SHealthProvider mProvider;
    /**
     * Guards mQueue; it is held by pushData, by pollData and across the whole drain loop in
     * syncCompleted.
     */
    private final Lock mLock = new ReentrantLock();
    /**
     * True while syncCompleted is draining the queue; a callback arriving then only queues its
     * batch and returns.
     */
    private boolean isSaveData = false;
    /**
     * FIFO of batches, each an ArrayList<PedoData> copy, waiting to be written to the database.
     */
    private Queue mQueue = new LinkedList();
    /**
     * Sequence number put on the next sync data message. requestData adds 1, onRequestDataReceived
     * sets it to the incoming number plus 1, and each finished sync exchange sets it back to 1.
     */
    private int mSequenceNumber = 1;
    /**
     * Set by firstConnected, or by init after an app update. The next connected status then does
     * the capability exchange and sets the default profile instead of sending a plain data
     * request, and clears the flag.
     */
    private boolean isFirstConnected = false;
    /**
     * Time of the latest completed wearable sync. It is written to preferences only when the app
     * confirms the sync; until then sendSyncData keeps querying from the earlier stored time.
     */
    private long mSyncCompletedTime;
    /**
     * Time carried by the app's last data request; in this class it is only logged.
     */
    private long mLastSyncTimeBySHealth;
    /**
     * Set by startSync; tells sendSyncData whether an empty result must still be answered with an
     * empty sync message.
     */
    private boolean isRequestedFromSHealth = false;

    /**
     * Receives wearable events from SCharmManager; registered at the end of init and removed in
     * deinit.
     */
    private ISCharmManager.HealthCallback mHealthCallback =
        new ISCharmManager.HealthCallback() {

            @Override
            public void syncCompleted(ArrayList<PedoData> mList, final long time) {
                SLog.d(TAG, "Receive sync completed data from SCharmManager, data count is "
                    + mList.size());
                // Works on a copy, so the removals below do not change the caller's list.
                ArrayList<PedoData> infos = new ArrayList<PedoData>();
                infos.addAll(mList);

                int listSize = infos.size();
                for (int i = 0; i < listSize; i++) {
                    // Removing an item shifts later items down, so listSize and i are both
                    // decremented to recheck index i. Example: [zero, zero, 5 steps] removes the
                    // first item at i=0, rechecks i=0 and removes the second, then keeps the
                    // 5-step record.
                    if ((infos.get(i).getStep() == 0) && (infos.get(i).getDistance() == 0.0f)
                        && (infos.get(i).getCalorie() == 0.0f)) {
                        SLog.d(TAG, "Step, distance, calorie are 0");
                        infos.remove(i);
                        listSize--;
                        i--;
                    }
                }

                mSyncCompletedTime = time;

                if (infos.size() > 0) {
                    pushData(infos); // Push data to send to S Health

                    // Another drain is already running. This batch is in the queue already, so
                    // returning here avoids starting a second drain loop.
                    if (isSaveData) {
                        SLog.p(TAG, "S Health manager save before data");
                        return;
                    }

                    SLog.p(TAG, "Start save data");
                    isSaveData = true;
                    // pollData locks mLock again inside this loop; ReentrantLock lets the owning
                    // thread take the lock again without blocking.
                    mLock.lock();
                    // Call runnable for multi thread
                    while (!mQueue.isEmpty()) {
                        SLog.p(TAG, "Queue is not empty");
                        final ArrayList<PedoData> receivedData = pollData();
                        if (receivedData != null) {
                            final int receivedSize = receivedData.size();
                            // Each batch is written on its own thread, so database writes leave
                            // the calling thread. Every batch drained in this call is stored with
                            // this call's time, and each thread then sends all rows newer than the
                            // stored last sync time.
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < receivedSize; i++) {
                                        SLog.p(TAG , "Create a new pedomater data " + i + " , " + receivedSize + " , " + receivedData.size());
                                        PedoData info = receivedData.get(i);
                                        Pedometer data =
                                            new Pedometer(info.getTime(), info.getStep(), info
                                                .getRunStep(), info.getWalkStep(), info.getCalorie(),
                                                info.getDistance());
                                        mAccessor.AddPedometer(data, time);
                                    }
                                    sendSyncData(false); // send S Charm data to S Health
                                                         // application
                                }
                            };

                            new Thread(runnable).start();
                        } else {
                            SLog.c(TAG, "receivedData is null");
                        }
                    }
                    mLock.unlock();
                    isSaveData = false;
                } else {
                    // Nothing is left to store; sendSyncData(true) sends an empty sync message
                    // only if the app requested this sync.
                    sendSyncData(true);
                }
            }

            @Override
            public void syncFailed(int reason) {
                SLog.d(TAG, "Sync Failed - " + reason);
            }

            @Override
            public void connectionStatusChagned(int status, String address) {
                SLog.d(TAG, "onConnectionStatusChanged - " + status + " , " + address + " , "
                    + isFirstConnected);
                switch (status) {
                case 2: // connected
                    mProvider.updateConnectionStatus(true, address);
                    if (isFirstConnected) {
                        sendRequestCapabilityExchange(address);
                        setDefaultUserProfile();
                    } else {
                        requestData();
                    }
                    startSync(false);
                    // Cleared after use, so only the connection right after firstConnected, or
                    // after an update seen in init, does the capability exchange.
                    isFirstConnected = false;
                    break;

                case 0: // disconnected
                    mProvider.updateConnectionStatus(false, address);
                    break;
                }
            }

            @Override
            public void firstConnected(String address) {
                SLog.d(TAG, "First connect with " + address);
                isFirstConnected = true;
            }
        };

    /**
     * Handles messages that the parser decodes from the health app; registered in init and removed
     * in deinit.
     */
    private ISHealthParser.Callback mParserCallback = new ISHealthParser.Callback() {
        @Override
        public void onSendDataTimeout() {
            // Do nothing
        }

        @Override
        public void onDataResponseReceived() {
            SLog.p(TAG, "Recevie response of request data");
        }

        @Override
        public void onCheckStatusReceived(int sequenceNumber) {
            SLog.p(TAG, "onCheckStatusReceived");
            int connectionStatus = SCharmManager.getInstance(mContext).getConnectionStatus();
            if (connectionStatus == 2) {
                mParser.sendResponseForCheckStatus(DEVICE_NAME,
                    SHealthSharedpreferences.loadLastSyncTime(mContext), sequenceNumber,
                    "SUCCESS");
            } else {
                mParser.sendResponseForCheckStatus(DEVICE_NAME,
                    SHealthSharedpreferences.loadLastSyncTime(mContext), sequenceNumber,
                    "UNKNOWN_ERROR");
            }
        }

        @Override
        public void onCheckStatusResponseReceived() {
            // Do nothing
        }

        @Override
        public void onRequestDataReceived(int sequenceNumber, long time) {
            // send the response message of request data
            SLog.d(TAG, "onRequestDataReceived " + time);
            try {
                mParser.sendResponseForRequestData(DEVICE_NAME,
                    SHealthSharedpreferences.loadLastSyncTime(mContext), sequenceNumber,
                    "SUCCESS");

            } catch (ParsingException pe) {
                // On a parsing failure the reply is an error carrying the failed action and the
                // request's own sequence number.
                mParser.sendResponseForError(DEVICE_NAME,
                    SHealthSharedpreferences.loadLastSyncTime(mContext), pe.getAction(),
                    "UNKNOWN_ERROR", sequenceNumber);
            }

            startSync(true);
            mLastSyncTimeBySHealth = time;
            mSequenceNumber = sequenceNumber + 1;
        }

        @Override
        public void onSyncDataReceived(Profile info, int sequenceNumber, long pedometerStartTime,
            long pedometerFlushTime) {
            if (info != null) {
                SLog.p(TAG, "onSyncDataReceived\t" + info);
                int gender = info.getGender();
                int height = info.getHeight();
                int weight = info.getWeight();
                if (gender >= 0 && height >= 0 && weight >= 0) {
                    setUserProfile(height, weight, gender);
                }
            }

            try {
                mParser.sendResponseForSyncData(DEVICE_NAME,
                    SHealthSharedpreferences.loadLastSyncTime(mContext), sequenceNumber,
                    "SUCCESS", pedometerStartTime, pedometerFlushTime);
            } catch (ParsingException pe) {
                // Unlike the request path, this error message uses the sequence number carried by
                // the exception.
                mParser
                    .sendMessageForError(DEVICE_NAME,
                        SHealthSharedpreferences.loadLastSyncTime(mContext), pe.getAction(),
                        "UNKNOWN_ERROR", pe.getSequenceNumber());
            }

            // The app's sync data closes the exchange, so the counter restarts at 1.
            mSequenceNumber = 1;
        }

        @Override
        public void onSyncSuccessResponseReceived() {
            SLog.d(TAG, "Receive sync success response, save Last Sync Time : " + mSyncCompletedTime);
            SHealthSharedpreferences.saveLastSyncTime(mContext, mSyncCompletedTime);
            mSequenceNumber = 1;
        }

        @Override
        public void onErrorReceived(String action, String error, String detail) {
            SLog.d(TAG, "Receive error code");
            if (error.equalsIgnoreCase("OOBE_ERROR")) {
                // Reapplies the profile loaded from preferences to the wearable and saves it
                // again; the loaders get 181, 72 and 0 as their second argument.
                setUserProfile(
                    SHealthSharedpreferences.loadProfileHeight(mContext,
                        181),
                    SHealthSharedpreferences.loadProfileWeight(mContext,
                        72),
                    SHealthSharedpreferences.loadProfileGender(mContext,
                        0));
            } else if (error.equalsIgnoreCase("CAPABILITY_ERROR")) {
                // Restarts the capability exchange, using the address of the device SCharmManager
                // currently holds.
                sendRequestCapabilityExchange(SCharmManager.getInstance(mContext).getMyDevice()
                    .getAddress());
            } else if (error.equalsIgnoreCase("VALIDATION_ERROR")) {
                SLog.p(TAG, "Validation error received ");
                if (detail != null) {
                    // detail holds UUIDs separated by '#'. StringTokenizer skips empty tokens, so
                    // "a##b" yields a and b.
                    StringTokenizer st = new StringTokenizer(detail, "#");
                    ArrayList<String> uuidList = new ArrayList<String>();

                    while (st.hasMoreTokens()) {
                        String uuid = st.nextToken();
                        uuidList.add(uuid);
                        SLog.p(TAG, "Received list of UUID for invalidate data - " + uuid);
                    }
                } else {
                    SLog.c(TAG, "Detailed result is null");
                }

            } else {
                SLog.c(TAG, "Error received - " + error);
            }
        }

        @Override
        public void onDataParsingError(String action, int sequenceNumber) {
            // Replies PARSING_ERROR for the action that could not be parsed, echoing its sequence
            // number.
            mParser.sendResponseForError(DEVICE_NAME,
                SHealthSharedpreferences.loadLastSyncTime(mContext), action,
                "PARSING_ERROR", sequenceNumber);
        }

        @Override
        public void onDebugProfileReceived(byte[] profile) {
            SLog.p(TAG, "onDebugProfileReceived");
        }

        @Override
        public void onInsertDataFinished() {
            // Do nothing
        }
    };

    /**
     * Singleton constructor
     * 
     * @param context
     *            Context object
     */
    private SHealthSyncManager(Context context) {
        // Stores the context and runs init; callers reach this only through getInstance.
        this.mContext = context;
        init();
    }

    /**
     * Singleton create instance
     * 
     * @param context
     */
    private static SHealthSyncManager mInstance;

    /**
     * Creates the instance once under the class lock; the context from the first call is kept and
     * later contexts are ignored. deinit clears the instance, so the next call builds and
     * registers everything again.
     */
    public static SHealthSyncManager getInstance(Context context) {
        synchronized (SHealthSyncManager.class) {
            if (mInstance == null) {
                mInstance = new SHealthSyncManager(context);
            }
        }

        return mInstance;
    }

    /**
     * Initialize instances for S Health connectivity
     */
    private void init() {
        // Registers the receivers, caches the device names and sets the provider's connection
        // state. Only then does it register the parser and wearable callbacks, so those callbacks
        // find all fields set.
        SLog.d(TAG, "Init SHealthSyncManager");
        mDataReceiver = new SHealthReceiver();
        IntentFilter filter = new IntentFilter();
        filter
            .addAction("com.samsung.android.app.shealth.REQUEST_CAPABILITY");
        filter
            .addAction("com.samsung.android.app.shealth.RESPONSE_CAPABILITY");
        filter.addAction("com.samsung.android.shealth.REMOTE_RESP_NONCE");
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Registered on the application context, so the receiver is not tied to the lifetime of
        // the passed context.
        mContext.getApplicationContext().registerReceiver(mDataReceiver, filter);

        mEventReceiver = new SHealthReceiver();
        IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction("android.intent.action.PACKAGE_DATA_CLEARED");
        // The package-data-cleared broadcast carries a package: URI, and Android matches it only
        // against filters that declare that data scheme.
        eventFilter.addDataScheme("package");
        mContext.getApplicationContext().registerReceiver(mEventReceiver, eventFilter);

        mSCharmManager = SCharmManager.getInstance(mContext);
        MODEL_NAME = mSCharmManager.getModelName();
        DEVICE_NAME = mSCharmManager.getDeviceName();
        mAccessor = SHealthDbAccessor.getInstance(mContext);
        mProvider = new SHealthProvider(mContext, MODEL_NAME, DEVICE_NAME);

        // Already connected: start the capability exchange now. After an app update, also push the
        // default profile and record the new version.
        if (mSCharmManager.getConnectionStatus() == 2) {
            String address = mSCharmManager.getMyDevice().getAddress();
            SLog.d(TAG, "Samsung Smart Charm is already connected with " + address);
            mProvider.updateConnectionStatus(true, address);
            sendRequestCapabilityExchange(mSCharmManager.getMyDevice().getAddress());
            if (mSCharmManager.isUpdated()) {
                setDefaultUserProfile();
                mSCharmManager.setApkVersion();
            }
        } else {
            SLog.d(TAG, "Samsung Smart Charm is not connected ");
            mProvider.updateConnectionStatus(false, "");
            // Not connected: after an update, defer the setup by marking the next connection as
            // the first one.
            if (mSCharmManager.isUpdated()) {
                isFirstConnected = true;
                mSCharmManager.setApkVersion();
            }
        }

        mParser = SHealthParser.getInstance(mContext);
        mParser.registerCallback(mParserCallback);
        mSCharmManager.registerCallback(mHealthCallback);
    }

    /**
     * Deinitialize
     */
    public void deinit() {
        SLog.d(TAG, "deinit SHealthSyncManager");
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is printed and teardown continues.
        try {
            mContext.getApplicationContext().unregisterReceiver(mDataReceiver);
            mContext.getApplicationContext().unregisterReceiver(mEventReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (mSCharmManager != null) {
            // resetUserProfile sends zeros to the wearable but stores 181, 72 and 0 in
            // preferences.
            resetUserProfile();
            mSCharmManager.unregisterCallback(mHealthCallback);
        }
        mParser.unregisterCallback(mParserCallback);
        // Clears the database through the accessor with 0L, then drops the singleton so
        // getInstance creates a new one.
        mAccessor.resetDataBase(0L);
        mInstance = null;
    }

    /**
     * Send the intent or operation request capability exchange
     * 
     * @param address
     *            Address of wearable device
     */
    private void sendRequestCapabilityExchange(String address) {
        // Broadcasts the capability request to the single package set with setPackage, attaching
        // the assembled capability data as a string extra.
        SLog.d(TAG, "sendRequestCapabilityExchange()");

        CapabilityAssembler assember = new CapabilityAssembler();
        Intent intent =
            new Intent(
                "com.samsung.wearable.app.shealth.REQUEST_CAPABILITY");
        intent.putExtra(KEY_CAPABILITY_INFO,
            assember
                .getCapabilityData(
                    "com.samsung.wearable.app.shealth.REQUEST_CAPABILITY",
                    MODEL_NAME, DEVICE_NAME, address).toString());
        intent.setPackage("com.sec.android.app.shealth");
        mContext.sendBroadcast(intent);
    }

    /**
     * Send the intent or operation response capability exchange and notify that wearable device is
     * ready for
     * data communication operation
     */
    public void sendResponseCapabilityExchange() {
        // Works like the request, but uses the response action and the address of the device
        // SCharmManager currently holds, which marks the wearable as ready for data exchange.
        SLog.d(TAG, "sendResponseCapabilityExchange()");

        CapabilityAssembler assembler = new CapabilityAssembler();
        Intent intent =
            new Intent(
                "com.samsung.wearable.app.shealth.RESPONSE_CAPABILITY");
        String address = mSCharmManager.getMyDevice().getAddress();
        intent.putExtra(KEY_CAPABILITY_INFO,
            assembler
                .getCapabilityData(
                    "com.samsung.wearable.app.shealth.RESPONSE_CAPABILITY",
                    MODEL_NAME, DEVICE_NAME, address).toString());
        intent.setPackage("com.sec.android.app.shealth");

        mContext.sendBroadcast(intent);
    }

    /**
     * Read data from DB
     * 
     * @return ArrayList of PedometerInfo
     */
    public ArrayList<PedometerInfo> readData() {
        // Returns every stored pedometer record, without the last-sync-time bound that
        // sendSyncData uses.
        SLog.p(TAG, "readData");
        return mAccessor.getPedometerInfo();
    }

    /**
     * Send Pedometer information to S Health application
     * 
     * @param isEmpty
     *            If true and no data is stored, send empty sync data operation
     */
    private void sendSyncData(boolean isEmpty) {
        // Sends the rows stored after the last confirmed sync time. It takes the empty branch only
        // when isEmpty is true and no rows exist; with isEmpty false the list is sent as it is.
        // Either way, the sequence restarts at 1.
        SLog.d(TAG, "sendSyncData() - pedometer data isEmpty ? " + isEmpty	+ " , requested from S Health ? "
            + isRequestedFromSHealth);

        long lastTime = SHealthSharedpreferences.loadLastSyncTime(mContext);
        SLog.d(TAG, "Last Sync time by Charm Manager : " + lastTime + " , by S Health : "
            + mLastSyncTimeBySHealth);
        ArrayList<PedometerInfo> mList = mAccessor.getPedometerInfo(lastTime);

        if (isEmpty && (mList == null || mList.size() < 1)) {
            // An empty sync message, with a null list, is sent only in answer to an app request;
            // otherwise nothing is sent.
            if (isRequestedFromSHealth) {
                // send empty message
                try {
                    mParser.sendMessageForSyncData(DEVICE_NAME, lastTime, mSequenceNumber, null);
                } catch (ParsingException pe) {
                    mParser
                        .sendMessageForError(DEVICE_NAME, lastTime, pe.getAction(),
                            "UNKNOWN_ERROR", pe.getSequenceNumber());
                }
            } else {
                SLog.c(TAG, "There is no data for sync");
            }
        } else {
            SLog.d(TAG,
                "send Sync Data : " + lastTime + " , " + SHealthConverter.TimeToFormat(lastTime));
            try {
                mParser.sendMessageForSyncData(DEVICE_NAME, lastTime, mSequenceNumber, mList);
            } catch (ParsingException pe) {
                mParser
                    .sendMessageForError(DEVICE_NAME, lastTime, pe.getAction(),
                        "UNKNOWN_ERROR", pe.getSequenceNumber());
            }
        }

        mSequenceNumber = 1;
    }

    private void sendCheckStatus() {
        // Sends a status check with the fixed sequence number 1 and the stored last sync time; a
        // ParsingException becomes an error message instead.
        try {
            mParser.sendMessageForCheckStatus(DEVICE_NAME,
                SHealthSharedpreferences.loadLastSyncTime(mContext), 1);
        } catch (ParsingException pe) {
            mParser.sendMessageForError(DEVICE_NAME,
                SHealthSharedpreferences.loadLastSyncTime(mContext), pe.getAction(),
                "UNKNOWN_ERROR", pe.getSequenceNumber());
        }
    }

    /**
     * Send message to S Health to request data
     */
    private void requestData() {
        // The request always goes out with sequence 1, while mSequenceNumber is advanced so a
        // following sync data message uses the next number; for example, 1 becomes 2.
        try {
            mParser.sendMessageForRequestData(DEVICE_NAME,
                SHealthSharedpreferences.loadLastSyncTime(mContext), 1);
        } catch (ParsingException pe) {
            mParser.sendMessageForError(DEVICE_NAME,
                SHealthSharedpreferences.loadLastSyncTime(mContext), pe.getAction(),
                "UNKNOWN_ERROR", pe.getSequenceNumber());
        }

        mSequenceNumber += 1;
    }

    /**
     * Request data from S Health after the capability exchange response
     */
    public void receiveResponseCapabilityExchange() {
        // The capability exchange has finished, so the next step is a data request.
        SLog.d(TAG, "receiveResponseCapabilityExchange()");

        requestData();
    }

    public void startSync(boolean isRequestedFromSHealth) {
        SLog.d(TAG, "Start Sync!!");
        // The flag is stored before requestSync, because sendSyncData reads it when the sync
        // result comes back through syncCompleted.
        this.isRequestedFromSHealth = isRequestedFromSHealth;
        mSCharmManager.requestSync();
    }

    private void pushData(ArrayList<PedoData> list) {
        // Queues a copy of the batch under mLock; the queue is recreated first if it is null.
        SLog.p(TAG, "Push data to queue");
        ArrayList<PedoData> mList = new ArrayList<PedoData>();
        mList.addAll(list);

        mLock.lock();
        try {
            if (mQueue == null)
                mQueue = new LinkedList();

            mQueue.offer(mList);
        } catch (Exception e) {
            SLog.c(TAG, "Error - push data to queue");
        } finally {
            mLock.unlock();
        }
    }

    private ArrayList<PedoData> pollData() {
        // Removes the oldest batch under mLock; returns null when the queue is empty or the poll
        // throws.
        SLog.p(TAG, "Poll data from queue");
        ArrayList<PedoData> mList = null;

        mLock.lock();
        try {
            Object obj = mQueue.poll();
            if (obj != null) {
                mList = (ArrayList<PedoData>)obj;
            }
        } catch (Exception e) {
            SLog.c(TAG, "Error - Poll data from queue");
        } finally {
            mLock.unlock();
        }

        return mList;
    }

    public void setDefaultUserProfile() {
        // Passes 181 as height, 72 as weight and 0 as gender.
        setUserProfile(181, 72, 0);
    }
	
    private void setUserProfile(int height, int weight, int gender) {
        // Applies the profile to the wearable through SCharmManager and persists it, so OOBE_ERROR
        // recovery can load it again.
        SLog.d(TAG, "setUserProfile - " + height + " , " + weight + " , " + gender);
        mSCharmManager.setUserProfile(height, weight, gender);
        SHealthSharedpreferences.saveProfile(mContext, height, weight, gender);
    }
    
    private void resetUserProfile() {
        // Sets the wearable's profile to zeros, while the stored profile goes back to the default
        // values.
        mSCharmManager.setUserProfile(0, 0, 0);
        SHealthSharedpreferences.saveProfile(mContext, 181, 72, 0);
    }

}
