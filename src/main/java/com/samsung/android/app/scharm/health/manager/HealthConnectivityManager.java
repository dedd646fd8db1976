/*
 * Bridges the paired Bluetooth device to a peer application through the health connectivity SDK,
 * and answers the same request/response protocol when it reaches the parser's callback. When the
 * device connects, init registers a broadcast receiver and connects the SDK service. Service
 * connection opens a manager session; its capability exchange reports the device as registered and
 * connected and then opens a device session. Wearable messages on those sessions are decoded into
 * request or response bodies: REQUEST_DATA and SYNC_DATA requests get JSON replies and start a
 * device sync, and a sync-success response stores the last sync time. Pedometer batches from the
 * device manager are filtered, queued under a lock, written to the local database on worker
 * threads and sent on as sync data, while session ids, the sequence number and the node values are
 * shared state that deInit clears on disconnect.
 */
package com.samsung.android.app.scharm.health.manager;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.database.SHealthDbAccessor;
import com.samsung.android.app.scharm.health.database.SHealthSharedpreferences;
import com.samsung.android.app.scharm.health.parser.ISHealthParser;
import com.samsung.android.app.scharm.health.parser.SHealthParser;
import com.samsung.android.app.scharm.health.provider.SHealthProvider;
import com.samsung.android.app.scharm.health.receiver.HealthConnectivityReceiver;
import com.samsung.android.app.scharm.health.structure.Pedometer;
import com.samsung.android.app.scharm.health.structure.Profile;
import com.samsung.android.app.scharm.health.structure.wearablemessage.MessageInfo;
import com.samsung.android.app.scharm.health.structure.wearablemessage.PedometerInfo;
import com.samsung.android.app.scharm.health.structure.wearablemessage.WearableMessageBody;
import com.samsung.android.app.scharm.health.util.CapabilityAssembler;
import com.samsung.android.app.scharm.health.util.ParsingException;
import com.samsung.android.app.scharm.health.util.SHealthConverter;
import com.samsung.android.app.scharm.health.util.SHealthDefines;
import com.samsung.android.app.scharm.health.util.WearableMessageAssembler;
import com.samsung.android.app.scharm.manager.ISCharmManager;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.util.PedoData;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.sdk.healthconnectivity.HealthConnectivityApplicationSession;
import com.samsung.android.sdk.healthconnectivity.HealthConnectivityCapability;
import com.samsung.android.sdk.healthconnectivity.HealthConnectivityConnection;
import com.samsung.android.sdk.healthconnectivity.HealthConnectivityDevice;
import com.samsung.android.sdk.healthconnectivity.HealthConnectivityDeviceSession;
import com.samsung.android.sdk.healthconnectivity.HealthConnectivityMessage;
import com.samsung.android.sdk.healthconnectivity.HealthConnectivitySession;
import com.samsung.android.sdk.healthconnectivity.object.HealthDevice;
import com.samsung.android.sdk.healthconnectivity.object.WearableMessage;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as one instance in mInstance; getInstance creates it lazily with the first caller's
 * context, and contexts passed on later calls are not used.
 */
public class HealthConnectivityManager {


    private static HealthConnectivityManager mInstance = null;

    /**
     * Id of the application-level session opened by openManagerSession. It is null until
     * mManagerSessionListener reports onConnected, and it is reset to null on that session's
     * disconnect and in deInit. The capability exchange methods reopen the session while it is
     * null.
     */
    private String mManagerSessionId;
    private static final String TAG = "HealthConnectivityManager";
    private HealthConnectivityReceiver mReceiver;
    private SCharmManager mSCharmManager;
    private Context mContext;
    /**
     * Set from the device name in init and exposed by getDeviceType; it stays null until init has
     * run.
     */
    private String deviceType;
    private SHealthDbAccessor mAccessor;
    private SHealthProvider mProvider;
    private SHealthParser mParser;
    /**
     * Time to store as the last sync once a sync-success response arrives; written by the device
     * manager's syncCompleted callback and by a REQUEST_DATA body's device_info.
     */
    private long mSyncCompletedTime;
    /**
     * Last sync time the peer reported in a REQUEST_DATA request; passed along when pedometer info
     * is answered to a pushed profile, otherwise only logged.
     */
    private long mLastSyncTimeBySHealth;
    /**
     * State of the SDK service binding, not of Bluetooth: DISCONNECT at start and after deInit,
     * CONNECTING while connectService is pending, CONNECTED once the service listener fires.
     */
    private SHealthDefines.HealthConnectionStatus mConnectionState = SHealthDefines.HealthConnectionStatus.DISCONNECT;
    /**
     * Node values copied from the destination_node and source_node fields of the last wearable
     * message that parsed as JSON. Replies built in this class read them back through
     * getDestinationNode and getSourceNote, and they keep their old values when a message fails to
     * parse.
     */
    String destinationNode = "";
    String sourceNote = "";

    /**
     * The callback is registered last. The already-connected path runs init(), so the receiver is
     * registered and a later disconnect tears the bridge down.
     */
    public HealthConnectivityManager(Context context) {
        // The dependencies are fetched before the connection check, because init and
        // setDefaultUserProfile below go through mSCharmManager and setUserProfile.
        mContext = context;
        mSCharmManager = SCharmManager.getInstance(mContext);
        mAccessor = SHealthDbAccessor.getInstance(mContext);
        mProvider = new SHealthProvider(mContext, mSCharmManager.getModelName(), mSCharmManager.getDeviceName());
        mParser = SHealthParser.getInstance(mContext);
        mParser.registerCallback(mParserCallback);

        // With the device already connected, the provider gets the address and the bridge starts
        // at once, and after an app update the default profile is applied right away rather than
        // on a first connection.
        if (mSCharmManager.getConnectionStatus() == BluetoothProfile.STATE_CONNECTED) {
            String macAddress = mSCharmManager.getMyDevice().getAddress();
            SLog.d(TAG, "Samsung Smart Charm is already connected with " + macAddress);
            mProvider.updateConnectionStatus(true, macAddress);
            init();
            if (mSCharmManager.isUpdated()) {
                setDefaultUserProfile();
                mSCharmManager.setApkVersion();
            }

        } else {
            SLog.d(TAG, "Samsung Smart Charm is not connected ");
            mProvider.updateConnectionStatus(false, "");

            // When not connected, an update only sets isFirstConnected, so the STATE_CONNECTED
            // case in mHealthCallback applies the default profile on the next connection.
            if (mSCharmManager.isUpdated()) {
                isFirstConnected = true;
                mSCharmManager.setApkVersion();
            }

        }

        mSCharmManager.registerCallback(mHealthCallback);

    }

    public String getDestinationNode() {
        return destinationNode;
    }

    public void setDestinationNode(String destinationNode) {
        this.destinationNode = destinationNode;
    }

    public String getSourceNote() {
        return sourceNote;
    }

    public void setSourceNote(String sourceNote) {
        this.sourceNote = sourceNote;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * The class lock makes concurrent first calls build only one instance; later callers get that
     * same object whatever context they pass.
     */
    public static HealthConnectivityManager getInstance(Context context) {
        synchronized (SHealthSyncManager.class) {
            if (mInstance == null) {
                mInstance = new HealthConnectivityManager(context);
            }
        }
        return mInstance;
    }

    /**
     * First link of the startup chain: connectService in connectHealthConnectivityService leads
     * here, and onConnected marks the binding CONNECTED and opens the manager session.
     * onDisConnected only logs, so the state and the session ids are cleared only by deInit.
     */
    private HealthConnectivityConnection.ServiceConnectionListener mServiceConnectionListener =
            new HealthConnectivityConnection.ServiceConnectionListener() {
                @Override
                public void onConnected() {
                    SLog.d(TAG, "[ServiceConnectionListener] onConnected");
                    setConnectionState(SHealthDefines.HealthConnectionStatus.CONNECTED);
                    openManagerSession();
                }

                @Override
                public void onDisConnected() {
                    SLog.d(TAG, "[ServiceConnectionListener] onDisConnected");
                }
            };

    /**
     * Id of the per-device session opened by openDeviceSession; it is null until
     * mDeviceSessionListener reports onConnected. Device capability messages use it, and so do the
     * DATA replies built in dataRequestActionSyncData and dataRequestActionRequestData.
     */
    private String mDeviceSessionId;

    public String getDeviceSessionId() {
        return mDeviceSessionId;
    }

    /**
     * The id is stored before the capability request because sendRequestDeviceCapabilityExchange
     * reopens the session when the id is null. The request goes out only while the shared
     * preference asks for a device capability exchange.
     */
    private HealthConnectivitySession.SessionListener mDeviceSessionListener =
            new HealthConnectivitySession.SessionListener() {
                @Override
                public void onConnected(String sessionId) {
                    SLog.d(TAG, "[DeviceSessionListener] onConnected: " + sessionId);
                    setDeviceSessionId(sessionId);
                    if (SharedPreferencesUtil.getNeedToHealthDeviceCapaExchange(mContext) == true) {
                        sendRequestDeviceCapabilityExchange();
                    }
                }

                @Override
                public void onDisConnected(String sessionId) {
                    SLog.d(TAG, "[DeviceSessionListener] onDisConnected: " + sessionId);
                    if (getDeviceSessionId() != null) {
                        setDeviceSessionId(null);
                    }
                }
            };

    private void setDeviceSessionId(String sessionId) {
        SLog.d(TAG, "[setDeviceSessionId] id: " + sessionId);
        mDeviceSessionId = sessionId;
    }

    /**
     * When the peer sends a device capability request, a response carrying this device's name and
     * address goes back on the device session; responses to requests sent from here are only
     * logged.
     */
    private HealthConnectivityCapability.CapabilityListener mDeviceCapabilityListener =
            new HealthConnectivityCapability.CapabilityListener() {
                @Override
                public void onReceived(byte[] data, int requestId) {
                    SLog.d(TAG, "[DeviceCapabilityListener] onReceived: " + new WearableMessage(data).getMessage());
                    sendResponseDeviceCapabilityExchange();
                }

                @Override
                public void onResponsed(int requestId, byte[] data, int resultCode) {
                    SLog.d(TAG, "[DeviceCapabilityListener] onResponsed:" +requestId);
                }
            };

    /**
     * Set by firstConnected, or by an app update while disconnected; the next STATE_CONNECTED
     * applies the default profile and then clears it.
     */
    private boolean isFirstConnected = false;
    /**
     * On connect the manager capability request is always sent, whereas the device session first
     * checks a preference flag. The id is stored first because the request method reopens the
     * session when the id is null.
     */
    private HealthConnectivitySession.SessionListener mManagerSessionListener =
            new HealthConnectivitySession.SessionListener() {
                @Override
                public void onConnected(String sessionId) {
                    SLog.d(TAG, "[ManagerSessionListener] onConnected: " + sessionId);
                    setManagerSessionId(sessionId);
                    SLog.d(TAG, "[ManagerSessionListener] getNeedToHealthManagerCapaExchange");
                    sendRequestManagerCapabilityExchange();
                }

                @Override
                public void onDisConnected(String sessionId) {
                    SLog.d(TAG, "[ManagerSessionListener] onDisConnected: " + sessionId);
                    if (getManagerSessionId() != null) {
                        setManagerSessionId(null);
                    }
                }
            };

    /**
     * Answers a peer capability request with this package's manager capability. A response to the
     * request sent from here completes the handshake: the preference flag is cleared and
     * CompleteOpenManagerSession reports the device and opens the device session.
     */
    private HealthConnectivityCapability.CapabilityListener mManagerCapabilityListener =
            new HealthConnectivityCapability.CapabilityListener() {
                @Override
                public void onReceived(byte[] data, int requestId) {
                    SLog.d(TAG, "[ManagerCapabilityListener] onReceived: " + new WearableMessage(data).getMessage());
                    sendResponseManagerCapabilityExchange();
                }

                @Override
                public void onResponsed(int requestId, byte[] data, int resultCode) {
                    SLog.d(TAG, "[ManagerCapabilityListener] onResponsed:" +requestId);
                    SharedPreferencesUtil.setNeedToHealthManagerCapaExchange(mContext, false);
                    CompleteOpenManagerSession();
                }
            };

    /**
     * Does nothing while no paired device is known. With a manager session it sends a
     * REQUEST_CAPABILITY JSON built from this package name, encoded in the platform default
     * charset. Without a session it opens one, and that session's onConnected calls back here.
     */
    public void sendRequestManagerCapabilityExchange(){
        if (mSCharmManager.getMyDevice() != null) {
            if (getManagerSessionId() != null) {
                CapabilityAssembler capabilityAssembler = new CapabilityAssembler();
                JSONObject data = capabilityAssembler.getManagerCapabilityData(
                        "com.samsung.shealth.REQUEST_CAPABILITY", mContext.getPackageName());
                SLog.d(TAG, "[sendRequestManagerCapabilityExchange] ManagerCapability Exchange Data: " + data.toString());
                boolean requestId = HealthConnectivityCapability.request(getManagerSessionId(),
                        data.toString().getBytes(Charset.defaultCharset()));
                SLog.d(TAG, "[sendRequestManagerCapabilityExchange] result: " + requestId);
            } else {
                SLog.d(TAG, "[sendRequestManagerCapabilityExchange] Session is null.");
                openManagerSession();
            }
        }
    }
    /**
     * Sends the same JSON shape as the request but with RESPONSE_CAPABILITY, through
     * HealthConnectivityCapability.response. It does not check for a paired device before building
     * the data.
     */
    private void sendResponseManagerCapabilityExchange() {
        SLog.d(TAG, "[sendResponseManagerCapabilityExchange] sessionId: " + getManagerSessionId());
        if (getManagerSessionId() != null) {
            CapabilityAssembler capabilityAssembler = new CapabilityAssembler();
            JSONObject data = capabilityAssembler.getManagerCapabilityData(
                    "com.samsung.shealth.RESPONSE_CAPABILITY", mContext.getPackageName());
            SLog.d(TAG, "[sendResponseManagerCapabilityExchange] ManagerCapability Exchange Data: " + data.toString());
            boolean requestId = HealthConnectivityCapability.response(getManagerSessionId(),
                    data.toString().getBytes(Charset.defaultCharset()));
            SLog.d(TAG, "[sendResponseManagerCapabilityExchange] result: " + requestId);
        }else{
            SLog.d(TAG, "[sendResponseManagerCapabilityExchange] Session is null.");
            openManagerSession();
        }
    }

    /**
     * Builds the device capability from the paired device's name and address. With no device
     * session it opens one instead, and the session listener sends the request once connected if
     * the preference flag is set.
     */
    private void sendRequestDeviceCapabilityExchange(){
        SLog.d(TAG, "[sendRequestDeviceCapabilityExchange] sessionId: " + getDeviceSessionId());
        if (getDeviceSessionId() != null) {
            CapabilityAssembler capabilityAssembler = new CapabilityAssembler();
            JSONObject data = capabilityAssembler.getDeviceCapabilityData(
                    "com.samsung.shealth.REQUEST_CAPABILITY", mSCharmManager.getMyDevice().getName(),
                    mSCharmManager.getMyDevice().getAddress());
            SLog.d(TAG, "[sendRequestDeviceCapabilityExchange] DeviceCapability Exchange Data: " + data.toString());
            boolean requestId = HealthConnectivityCapability.request(getDeviceSessionId(),
                    data.toString().getBytes(Charset.defaultCharset()));
            SLog.d(TAG, "[sendRequestDeviceCapabilityExchange] result: " + requestId);
        } else {
            SLog.d(TAG, "[sendRequestDeviceCapabilityExchange] Session is null.");
            openDeviceSession();
        }
    }

    /**
     * Answers a peer device capability request on the device session. When no session is stored it
     * only opens one, and this particular request then gets no response.
     */
    private void sendResponseDeviceCapabilityExchange() {
        SLog.d(TAG, "[sendResponseDeviceCapabilityExchange] sessionId: " + getDeviceSessionId());
        if (getDeviceSessionId() != null) {
            CapabilityAssembler capabilityAssembler = new CapabilityAssembler();
            JSONObject data = capabilityAssembler.getDeviceCapabilityData(
                    "com.samsung.shealth.RESPONSE_CAPABILITY", mSCharmManager.getMyDevice().getName(),
                    mSCharmManager.getMyDevice().getAddress());
            SLog.d(TAG, "[sendResponseDeviceCapabilityExchange] DeviceCapability Exchange Data: " + data.toString());
            boolean requestId = HealthConnectivityCapability.response(getDeviceSessionId(),
                    data.toString().getBytes(Charset.defaultCharset()));
            SLog.d(TAG, "[sendResponseDeviceCapabilityExchange] result: " + requestId);
        }else{
            SLog.d(TAG, "[sendResponseDeviceCapabilityExchange] Session is null.");
            openDeviceSession();
        }
    }

    /**
     * Opens the per-device session keyed by the paired device's address and attaches the device
     * session, device capability and message listeners. A NullPointerException, such as when no
     * device is paired, is caught and logged in the same way as a RemoteException.
     */
    private void openDeviceSession() {
        try {
            boolean token = HealthConnectivityDeviceSession.openSession(
                    mSCharmManager.getMyDevice().getAddress(),
                    mDeviceSessionListener,
                    mDeviceCapabilityListener,
                    mMessageListener);
            SLog.d(TAG, "[openDeviceSession] result: " + token);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            SLog.d(TAG, "[openDeviceSession] Session open failed.");
        }

    }

    /**
     * Called by the SDK when it asks for this device's state; it answers by reporting the device
     * as registered and connected.
     */
    private HealthConnectivityDevice.DeviceListener mDeviceListener =
            new HealthConnectivityDevice.DeviceListener() {
                @Override
                public void onRequested() {
                    setDeviceStatus(SHealthDefines.DeviceConnectionStatus.CONNECTED.getValue());
                }
            };

    /**
     * Masks the last two characters of a Bluetooth address for logging. The 17-character colon
     * form AA:BB:CC:DD:EE:FF keeps its first 15 characters and becomes AA:BB:CC:DD:EE:XX, and the
     * 12-character bare form AABBCCDDEEFF becomes AABBCCDDEEXX. Other lengths are returned
     * unchanged, and null gives an empty string.
     */
    public static String hideBtAddress(String address) {
        if (address == null) {
            return "";
        }
        if (address.length() == 17) {
            address = address.substring(0, 15) + "XX";
        } else if (address.length() == 12) {
            address = address.substring(0, 10) + "XX";

        }
        return address;
    }

    /**
     * Reports the paired device to the SDK in two calls. The first registers it as REGISTERED
     * under this package and the device name; the second sets the given connection status with no
     * suspended mode. It returns early when no device is paired, and if the first call throws, the
     * second is skipped and the exception is printed.
     */
    private void setDeviceStatus(int connectionStatus) {
        if (mSCharmManager.getMyDevice() == null) {
            return;
        }
        SLog.d(TAG, "[setDeviceStatus] DeviceAddress: " + hideBtAddress(mSCharmManager.getMyDevice().getAddress()) + ", DeviceStatus: " + connectionStatus);
        try {
            Object requestId = HealthConnectivityDevice.setRegisterStatus(
                    mSCharmManager.getMyDevice().getAddress(),
                    mContext.getPackageName(),
                    mSCharmManager.getMyDevice().getName(),
                    SHealthDefines.BTDeviceRegisterStatus.REGISTERED.getValue());
            SLog.d(TAG, "[setDeviceStatus] setRegisterStatus result: " + requestId.toString());

            requestId = HealthConnectivityDevice.setConnectionStatus(
                    mSCharmManager.getMyDevice().getAddress(),
                    mContext.getPackageName(),
                    connectionStatus,
                    SHealthDefines.DeviceSuspendedMode.NONE.getValue());
            SLog.d(TAG, "[setDeviceStatus] setConnectionStatus result: " + requestId.toString());

        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Last step of the manager handshake. The device is reported connected before the device
     * session is opened, and an existing device session is kept rather than reopened.
     */
    private void CompleteOpenManagerSession() {
        setDeviceStatus(SHealthDefines.DeviceConnectionStatus.CONNECTED.getValue());
        if (getDeviceSessionId() == null) {
            openDeviceSession();
        }
    }

    private void onDataParsingError(String action, int sequenceNumber) {
        SLog.d(TAG, "onDataParsingError");
    }

    /**
     * Handles the response on a new thread, comparing action and result case-insensitively. Only a
     * successful SYNC_DATA changes state: mSyncCompletedTime becomes the stored last sync time,
     * the sequence number returns to 1 and the parser's listeners are told; other actions only
     * log.
     */
    public void receiveResponseFromSHealth(final MessageInfo _messageInfo) {
        SLog.d(TAG, "Receive response message from S Health");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (_messageInfo == null) {
                    SLog.c(TAG, "Message info are null");
                } else {

                    String actionString = _messageInfo.getAction();
                    String result = _messageInfo.getResult();
                    SLog.d(TAG, "action is " + actionString + " , " + "result is " + result + ", detailed result is " + _messageInfo.getDetailedResult());

                    if (actionString.equalsIgnoreCase("SYNC_DATA")) {
                        if (result.equalsIgnoreCase("SUCCESS")) {
                            SLog.d(TAG, "Receive sync success response, save Last Sync Time : " + mSyncCompletedTime);
                            SHealthSharedpreferences.saveLastSyncTime(mContext, mSyncCompletedTime);
                            mSequenceNumber = 1;
                            // As on the socket path, the parser's listeners hear of the success
                            // (the debug screen's sync dialog finishes on it).
                            mParser.onSyncSuccessResponseReceived();
                        }
                    } else if (actionString.equalsIgnoreCase("REQUEST_DATA")) {
                        if (result.equalsIgnoreCase("SUCCESS")) {
                            SLog.p(TAG, "Recevie response of request data");
                        }
                    } else if (actionString.equalsIgnoreCase("CHECK_STATUS")) {
                        if (result.equalsIgnoreCase("SUCCESS")) {

                        }
                    }
                }

            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Handles a request on a new thread. SYNC_DATA with a profile is answered with database
     * pedometer info through the parser on the given node pair; without a profile it gets SUCCESS
     * with zero data time and interval. REQUEST_DATA is answered and starts a device sync. Parser
     * failures are sent back as UNKNOWN_ERROR.
     */
    public void receiveRequestFromSHealth(final MessageInfo _messageInfo, final Profile _profile, final int _sequenceNumber, final long _lastSyncTimeBySHealth, final String sourceNode, final String destinationNode) {
        SLog.p(TAG, "Receive request message from S Health");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (_messageInfo == null) {
                    SLog.c(TAG, "Message info are null");
                } else {

                    String action = _messageInfo.getAction();
                    SLog.p(TAG, "action is " + action);

                    // In the sync branch, profile values are applied only if all are non-negative.
                    // The pedometer data is then sent with mLastSyncTimeBySHealth and the request's
                    // _sequenceNumber.
                    if (action.equalsIgnoreCase("SYNC_DATA")) {
                        if (_profile != null) {
                            if (_profile != null) {
                                SLog.p(TAG, "onSyncDataReceived" + "\t" + _profile);
                                int gender = _profile.getGender();
                                int height = _profile.getHeight();
                                int weight = _profile.getWeight();

                                if (gender >= 0 && height >= 0 && weight >= 0) {
                                    setUserProfile(height, weight, gender);
                                }
                            }

                            mParser.sendFakeDataToShealth(mSCharmManager.getDeviceName(), mLastSyncTimeBySHealth, _sequenceNumber, mAccessor.getPedometerInfo(), sourceNode, destinationNode);
                            mSequenceNumber = 1;
                        } else {
                            SLog.c(TAG, "profile data is null");

                            try {
                                mParser.sendResponseForSyncData(mSCharmManager.getDeviceName(), SHealthSharedpreferences.loadLastSyncTime(mContext), _sequenceNumber, "SUCCESS", 0L, 0L);
                            } catch (ParsingException e) {
                                mParser.sendMessageForError(mSCharmManager.getDeviceName(), SHealthSharedpreferences.loadLastSyncTime(mContext), e.getAction(), "UNKNOWN_ERROR", e.getSequenceNumber());
                            }
                            mSequenceNumber = 1;
                        }
                    } else if (action.equalsIgnoreCase("REQUEST_DATA")) {

                        SLog.d(TAG, "onRequestDataReceived " + _lastSyncTimeBySHealth);
                        try {
                            mParser.sendResponseForRequestData(mSCharmManager.getDeviceName(), SHealthSharedpreferences.loadLastSyncTime(mContext), _sequenceNumber, "SUCCESS");
                        } catch (ParsingException e) {
                            mParser.sendResponseForError(mSCharmManager.getDeviceName(), SHealthSharedpreferences.loadLastSyncTime(mContext), e.getAction(), "UNKNOWN_ERROR", _sequenceNumber);
                        }
                        // startSync(true) marks the next sendSyncData as peer-requested, so a
                        // parser failure on an empty result is sent back as an error message
                        // instead of only being printed.
                        startSync(true);

                        // The peer's time is stored after the sync request, in the same order as
                        // onRequestDataReceived.
                        mLastSyncTimeBySHealth = _lastSyncTimeBySHealth;

                    } else if (action.equalsIgnoreCase("CHECK_STATUS")) {
                    }
                }

            }
        };

        Thread thread = new Thread(runnable);
        thread.start();


    }


    public String getManagerSessionId() {
        return mManagerSessionId;
    }

    private void setManagerSessionId(String sessionId) {
        SLog.d(TAG, "[setManagerSessionId] id: " + sessionId);
        mManagerSessionId = sessionId;
    }

    /**
     * Entry point for wearable messages on both sessions. The raw bytes are read twice: as a
     * WearableMessage for type, message and body, and as JSON for sequence_num, destination_node
     * and source_node. The JSON values are stored before dispatch, so the replies built later
     * reuse them.
     */
    private HealthConnectivityMessage.MessageListener mMessageListener =
            new HealthConnectivityMessage.MessageListener() {
                @Override
                public void onReceived(byte[] message, int requestId) {
                    SLog.d(TAG, "[mMessageListener] onReceived");
                    WearableMessage wearableMessage = new WearableMessage(message);
                    // These locals shadow the node fields. The local sourceNote hides the field,
                    // hence the qualified write below; the local destinationNote has a different
                    // name from destinationNode, so the unqualified destinationNode write goes to
                    // the field.
                    String destinationNote = wearableMessage.getReceiver();
                    String sourceNote = wearableMessage.getSender();
                    SLog.p(TAG, "[mMessageListener] result: " + wearableMessage.toString());

                    SLog.d(TAG, "[mMessageListener] Type: " + wearableMessage.getType() + ", Message: " + wearableMessage.getMessage() + ", Sender: " + sourceNote + ", Receiver: " + destinationNote + "  message : " + wearableMessage.toString());
                    try {
                        // Fields are set in order, so a failure part way keeps what was already
                        // read. A message with sequence_num but no destination_node updates only
                        // the sequence number, and a message that is not JSON leaves all three as
                        // they were. Dispatch still follows either way.
                        JSONObject messageJSONObject = new JSONObject(new String(message, "UTF-8"));
                        mSequenceNumber = messageJSONObject.getInt("sequence_num");
                        destinationNode = messageJSONObject.getString("destination_node");
                        HealthConnectivityManager.this.sourceNote = messageJSONObject.getString("source_node");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Only DATA messages are handled. MESSAGE and any other type are ignored, and
                    // a null type skips dispatch.
                    if (wearableMessage.getType() != null) {
                        switch (wearableMessage.getType()) {
                            case "DATA":
                                handleReceiveDataType(wearableMessage);
                                // As on the socket path, a request also reaches the parser's
                                // debug profile listeners (the debug screen's profile panel).
                                if ("REQUEST".equalsIgnoreCase(wearableMessage.getMessage())) {
                                    mParser.onDebugProfileReceived(message);
                                }
                                break;
                            case "MESSAGE":

                                break;
                        }
                    }
                }
            };

    /**
     * Decodes the body with WearableMessageAssembler and routes it by message name to the request
     * or response handler; ERROR and unknown names are dropped. A ParsingException is printed and
     * then handled as a null body.
     */
    private void handleReceiveDataType(WearableMessage wearableMessage) {
        SLog.d(TAG, "[handleReceiveDataType] message: " + wearableMessage.getMessage());
        WearableMessageBody wearableMessageBody = null;

        WearableMessageAssembler wearableMessageAssembler = new WearableMessageAssembler();
        try {
            wearableMessageBody = wearableMessageAssembler.convertToWearableMessageBody(wearableMessage.getBody());
        } catch (ParsingException e) {
            e.printStackTrace();
        }
        // A null body is logged and the message dropped.
        if (wearableMessageBody == null) {
            SLog.d(TAG, "[handleReceiveDataType] body is null.");
            return;
        }

        switch (wearableMessage.getMessage()) {
            case "REQUEST":
                receiveRequestMessage(wearableMessageBody);
                break;
            case "RESPONSE":
                receiveResponseMessage(wearableMessageBody);
                break;
            case "ERROR":
                break;
        }
    }

    /**
     * Only a result exactly equal to SUCCESS (case-sensitive here) passes. Of the actions, only
     * SYNC_DATA leads anywhere, to receiveResponseFromSHealth; CHECK_STATUS and REQUEST_DATA
     * responses are accepted and ignored.
     */
    private void receiveResponseMessage(WearableMessageBody wearableMessageBody) {
        MessageInfo messageInfo = wearableMessageBody.getMessageInfo();
        SLog.d(TAG, "[receiveResponseMessage] action:" + messageInfo.getAction() + "result: " + messageInfo.getResult());
        if (messageInfo.getResult().equals("SUCCESS") == false) {
            return;
        }

        switch (messageInfo.getAction()) {
            case "CHECK_STATUS":
                break;
            case "REQUEST_DATA":
                break;
            case "SYNC_DATA":
                receiveResponseFromSHealth(messageInfo);
                break;
        }
    }

    /**
     * REQUEST_DATA saves the peer's last sync time from device_info before replying, and the
     * reply's device_info reads it back from preferences, so it echoes the same value. A request
     * carrying time T is stored as T and answered with T, and the sync started afterwards reads
     * database entries from T.
     */
    private void receiveRequestMessage(WearableMessageBody wearableMessageBody) {
        SLog.d(TAG, "[receiveRequestMessage]");
        switch (wearableMessageBody.getMessageInfo().getAction()) {
            case "REQUEST_DATA":
                mSyncCompletedTime = wearableMessageBody.getDeviceInfo().getLastSyncTime();
                SHealthSharedpreferences.saveLastSyncTime(mContext, mSyncCompletedTime);
                dataRequestActionRequestData();
                break;
            // A SYNC_DATA request without a profile gets a direct SUCCESS body. With a pushed
            // profile, the stored destination node is passed as the reply's source and the stored
            // source node as its destination, so the reply is addressed to the sender, and
            // mSequenceNumber comes from the same message.
            case "SYNC_DATA":
                if (wearableMessageBody.getProfileInfo() == null) {
                    dataRequestActionSyncData();
                    break;
                }
                // A pushed profile goes on to receiveRequestFromSHealth.
                receiveRequestFromSHealth(wearableMessageBody.getMessageInfo(), wearableMessageBody.getProfileInfo(), mSequenceNumber,
                        wearableMessageBody.getDeviceInfo().getLastSyncTime(), destinationNode, sourceNote);
                break;
            default:
                break;
        }
    }

    private final String REQUEST = "REQUEST";

    private final String RESPONSE = "RESPONSE";

    /**
     * Action names written into the message_info unit of the replies built below.
     */
    private final String REQUEST_DATA = "REQUEST_DATA";

    private final String SYNC_DATA = "SYNC_DATA";

    private final String CHECK_STATUS = "CHECK_STATUS";

    /**
     * Answers a SYNC_DATA request that carried no profile. The body is a two-unit JSON array:
     * message_info with SYNC_DATA and SUCCESS, and device_info with the device name, the fixed
     * numbers shown, two zero times and the stored last sync time. The body is compressed by
     * getBodyCompress and sent as a DATA response on the device session.
     */
    private void dataRequestActionSyncData() {
        SLog.d(TAG, "[dataRequestActionSyncData]");
        JSONArray jsonArray = new JSONArray();
        WearableMessageAssembler wearableMessageAssembler = new WearableMessageAssembler();

        jsonArray.put(wearableMessageAssembler.getBodyUnitJSONObject(
                "message_info",
                wearableMessageAssembler.getMessageInfoJSONObject(SYNC_DATA, "SUCCESS")));
        jsonArray.put(wearableMessageAssembler.getBodyUnitJSONObject(
                "device_info",
                wearableMessageAssembler.getDeviceInfoJSONObject(mSCharmManager.getDeviceName(), 10033, 4.51,
                        0L, 0L, SHealthSharedpreferences.loadLastSyncTime(mContext),
                        true)));
        SLog.d(TAG, "[dataRequestActionSyncData] Sync Json Data: " + jsonArray.toString());

        String compressString = wearableMessageAssembler.getBodyCompress(jsonArray);
        // The sender and receiver package ids are fixed. The node pair and sequence number come
        // from the last parsed incoming message and are read through the singleton.
        boolean requestId = HealthConnectivityMessage.responseMessage(getDeviceSessionId(),
                getSequeneNumber(),
                "com.samsung.scharm.app.shealth.wearable.syncmanager",
                "com.samsung.android.app.shealth.wearable.syncmanager",
                getInstance(mContext).getDestinationNode(),
                getInstance(mContext).getSourceNote(),
                5.03,
                "DATA",
                compressString);
        SLog.d(TAG, "[dataRequestActionSyncData] result: " + requestId);
    }

    /**
     * Builds and sends the same two-unit body as dataRequestActionSyncData but with REQUEST_DATA
     * in message_info. It then asks the device for a sync with startSync(true), so the pedometer
     * data follows as a separate sync message from sendSyncData.
     */
    private void dataRequestActionRequestData() {
        SLog.d(TAG, "[dataRequestActionRequestData]");
        JSONArray jsonArray = new JSONArray();
        WearableMessageAssembler wearableMessageAssembler = new WearableMessageAssembler();
        jsonArray.put(wearableMessageAssembler.getBodyUnitJSONObject(
                "message_info",
                wearableMessageAssembler.getMessageInfoJSONObject(REQUEST_DATA, "SUCCESS")));
        jsonArray.put(wearableMessageAssembler.getBodyUnitJSONObject(
                "device_info",
                wearableMessageAssembler.getDeviceInfoJSONObject(mSCharmManager.getDeviceName(), 10033, 4.51,
                        0L, 0L, SHealthSharedpreferences.loadLastSyncTime(mContext),
                        true)));

        SLog.d(TAG, "[dataRequestActionRequestData] Sync Json Data: " + jsonArray.toString());
        String compressString = wearableMessageAssembler.getBodyCompress(jsonArray);
        boolean requestId = HealthConnectivityMessage.responseMessage(getDeviceSessionId(),
                getInstance(mContext).getSequeneNumber(),
                "com.samsung.scharm.app.shealth.wearable.syncmanager",
                "com.samsung.android.app.shealth.wearable.syncmanager",
                getInstance(mContext).getDestinationNode(),
                getInstance(mContext).getSourceNote(),
                5.03,
                "DATA",
                compressString);
        SLog.d(TAG, "[dataRequestActionRequestData] result: " + requestId);
        startSync(true);
    }

    /**
     * Sequence number of the exchange in progress. It is taken from sequence_num of each incoming
     * message, used in replies and sync messages, and reset to 1 when a sync exchange finishes or
     * sync data has been sent.
     */
    private int mSequenceNumber = 1;

    public int getSequeneNumber(){
        return mSequenceNumber;
    }

    /**
     * Sends a sync message with no pedometer list at the stored last sync time. A parser failure
     * is reported as UNKNOWN_ERROR with the exception's action and sequence number.
     */
    private void sendResponseSyncData() {
        SLog.d(TAG, "sendResponseSyncData");
        long mLastSyncTime = SHealthSharedpreferences.loadLastSyncTime(mContext);

        try {
            SLog.d(TAG, "sendMessageForSyncData");
            mParser.sendMessageSessionSyncData(mSCharmManager.getDeviceName(), mLastSyncTime, mSequenceNumber, null);

        } catch (ParsingException e) {
            e.printStackTrace();
            mParser.sendMessageForError(mSCharmManager.getDeviceName(), mLastSyncTime, e.getAction(), "UNKNOWN_ERROR", e.getSequenceNumber());
        }
    }

    /**
     * Opens the application-level session for this package only while no id is stored. The
     * listeners passed here also receive the SDK's device request and the wearable messages. The
     * id itself is stored later, by mManagerSessionListener.
     */
    public void openManagerSession() {
        if (getManagerSessionId() == null) {
            try {
                boolean token = HealthConnectivityApplicationSession.openSession(mContext.getPackageName(),
                        mManagerSessionListener,
                        mManagerCapabilityListener,
                        mDeviceListener,
                        mMessageListener);
                SLog.d(TAG, "[openManagerSession] result: " + token);
            } catch (RemoteException e) {
                e.printStackTrace();
                SLog.d(TAG, "[openManagerSession] Session open failed.");
            }
        } else {
            SLog.d(TAG, "Manager session is already opened");
        }
        // Session open => setDeviceStatus() => openDeviceSession()
    }


    /**
     * Only logs connection changes, using the device's model name.
     */
    private HealthConnectivityDevice.ConnectionListener mConnectionListener =
            new HealthConnectivityDevice.ConnectionListener() {
                @Override
                public void onChanged(HealthDevice device, int isHealthusive, int connectionState, int suspendedStatus) {
                    SLog.d(TAG, "[ConnectionListener] " + device.getModelName() + (connectionState == 2 ? " connected." : " disconnected."));
                }
            };

    private void setRegisterListener() {
        try {
            HealthConnectivityDevice.setListener(mConnectionListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * True between init and deInit. deInit checks it so that the receiver is unregistered only
     * after it was registered; Android throws IllegalArgumentException when unregistering a
     * receiver that is not registered.
     */
    boolean mIsInit = false;

    /**
     * Registers a new HealthConnectivityReceiver on the application context for the SDK's
     * open-session and manager-capability broadcasts, then starts the service connection that
     * drives the session chain.
     */
    private void init() {
        SLog.d(TAG, "[init]");
        deviceType = mSCharmManager.getDeviceName();
        mReceiver = new HealthConnectivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.android.sdk.healthconnectivity.REQUEST_OPEN_SESSION");
        filter.addAction("com.samsung.android.sdk.healthconnectivity.REQUEST_MANAGER_CAPABILITY");
        mContext.getApplicationContext().registerReceiver(mReceiver, filter);


        connectHealthConnectivityService();
        mIsInit = true;
    }

    /**
     * Tears down in order: the receiver, both session ids, a DISCONNECTED status report for the
     * paired device, the service binding, then the local state. Clearing the ids makes the next
     * connection open both sessions again rather than reuse the old ids.
     */
    public void deInit() {
        if (mIsInit) {
            mContext.getApplicationContext().unregisterReceiver(mReceiver);
            setDeviceSessionId(null);
            setManagerSessionId(null);
            setDeviceStatus(SHealthDefines.DeviceConnectionStatus.DISCONNECTED.getValue());
            HealthConnectivityConnection.disconnectService(mServiceConnectionListener);
            setConnectionState(SHealthDefines.HealthConnectionStatus.DISCONNECT);
            mIsInit = false;
        }
    }

    /**
     * Applies fixed values as height 181, weight 72 and gender 0. The same numbers are the
     * fallbacks when the stored profile is reloaded on an OOBE_ERROR.
     */
    public void setDefaultUserProfile() {
        int height = 181;
        int weight = 72;
        int gender = 0;

        setUserProfile(height, weight, gender);
    }

    /**
     * Sends the profile to the device through the device manager and saves it in preferences, so
     * the device and the stored copy hold the same values.
     */
    private void setUserProfile(int height, int weight, int gender) {
        SLog.d(TAG, "setUserProfile - " + height + " , " + weight + " , " + gender);
        mSCharmManager.setUserProfile(height, weight, gender);
        SHealthSharedpreferences.saveProfile(mContext, height, weight, gender);
    }

    /**
     * Handles the same protocol when it arrives through the parser rather than as a wearable
     * message. Replies go back through the parser with the stored last sync time.
     */
    private ISHealthParser.Callback mParserCallback = new ISHealthParser.Callback() {
        @Override
        public void onCheckStatusReceived(int sequenceNumber) {

            SLog.p(TAG, "onCheckStatusReceived");
            if (SCharmManager.getInstance(mContext).getConnectionStatus() == BluetoothProfile.STATE_CONNECTED) {
                mParser.sendResponseForCheckStatus(mSCharmManager.getDeviceName(), SHealthSharedpreferences.loadLastSyncTime(mContext), sequenceNumber, "SUCCESS");
            } else {
                mParser.sendResponseForCheckStatus(mSCharmManager.getDeviceName(), SHealthSharedpreferences.loadLastSyncTime(mContext), sequenceNumber, "UNKNOWN_ERROR");

            }
        }


        @Override
        public void onRequestDataReceived(int sequenceNumber, long lastSyncTime) {

            SLog.d(TAG, "onRequestDataReceived " + lastSyncTime);
            try {
                mParser.sendResponseForRequestData(mSCharmManager.getDeviceName(), SHealthSharedpreferences.loadLastSyncTime(mContext), sequenceNumber, "SUCCESS");
            } catch (ParsingException e) {
                mParser.sendResponseForError(mSCharmManager.getDeviceName(), SHealthSharedpreferences.loadLastSyncTime(mContext), e.getAction(), "UNKNOWN_ERROR", sequenceNumber);
            }

            startSync(true);

            mLastSyncTimeBySHealth = lastSyncTime;

        }

        @Override
        public void onSyncDataReceived(Profile profile, int sequenceNumber, long dataTime, long dataInterval) {

            if (profile != null) {
                SLog.p(TAG, "onSyncDataReceived" + "\t" + profile);
                int gender = profile.getGender();
                int height = profile.getHeight();
                int weight = profile.getWeight();

                if (gender >= 0 && height >= 0 && weight >= 0) {
                    setUserProfile(height, weight, gender);
                }
            }

            try {
                mParser.sendResponseForSyncData(mSCharmManager.getDeviceName(), SHealthSharedpreferences.loadLastSyncTime(mContext), sequenceNumber, "SUCCESS", dataTime, dataInterval);

            } catch (ParsingException e) {
                mParser.sendMessageForError(mSCharmManager.getDeviceName(), SHealthSharedpreferences.loadLastSyncTime(mContext), e.getAction(), "UNKNOWN_ERROR", e.getSequenceNumber());
            }
            mSequenceNumber = 1;
        }

        @Override
        public void onSendDataTimeout() {

        }

        @Override
        public void onInsertDataFinished() {


        }

        @Override
        public void onSyncSuccessResponseReceived() {
            SLog.d(TAG, "Receive sync success response, save Last Sync Time : " + mSyncCompletedTime);
            SHealthSharedpreferences.saveLastSyncTime(mContext, mSyncCompletedTime);
            mSequenceNumber = 1;
        }

        @Override
        public void onCheckStatusResponseReceived() {
        }

        @Override
        public void onDataResponseReceived() {
            SLog.p(TAG, "Recevie response of request data");
        }

        @Override
        public void onErrorReceived(String action, String errorType, String detailedResult) {
            SLog.d(TAG, "Receive error code");
            if (errorType.equalsIgnoreCase("OOBE_ERROR")) {
                setUserProfile(SHealthSharedpreferences.loadProfileHeight(mContext, 181), SHealthSharedpreferences.loadProfileWeight(mContext, 72), SHealthSharedpreferences.loadProfileGender(mContext, 0));
            } else if (errorType.equalsIgnoreCase("CAPABILITY_ERROR")) {
                // Capability exchange
                sendRequestDeviceCapabilityExchange();
            } else if (errorType.equalsIgnoreCase("VALIDATION_ERROR")) {

                SLog.p(TAG, "Validation error received ");
                StringTokenizer stringTokenizer;
                ArrayList<String> uuidArray;
                String uuidString;
                if (detailedResult != null) {
                    stringTokenizer = new StringTokenizer(detailedResult, "#");
                    uuidArray = new ArrayList<>();
                    while (stringTokenizer.hasMoreTokens()) {
                        uuidString = stringTokenizer.nextToken();
                        uuidArray.add(uuidString);
                        SLog.p(TAG, "Received list of UUID for invalidate data - " + uuidString);
                    }
                } else {
                    SLog.c(TAG, "Detailed result is null");

                }

            } else {
                SLog.c(TAG, "Error received - " + errorType);
            }
        }

        @Override
        public void onDataParsingError(String action, int sequenceNumber) {
            mParser.sendResponseForError(mSCharmManager.getDeviceName(), SHealthSharedpreferences.loadLastSyncTime(mContext), action, "PARSING_ERROR", sequenceNumber);

        }

        @Override
        public void onDebugProfileReceived(byte[] data) {
            SLog.p(TAG, "onDebugProfileReceived");
        }
    };

    /**
     * connectService is called unless the service is already connected; the state is CONNECTING
     * until the service listener sets CONNECTED.
     */
    private void connectHealthConnectivityService() {
        if (getConnectionState() != SHealthDefines.HealthConnectionStatus.CONNECTED) {
            setConnectionState(SHealthDefines.HealthConnectionStatus.CONNECTING);
            HealthConnectivityConnection.connectService(mContext, mServiceConnectionListener);
        } else {
            SLog.d(TAG, "[connectHealthConnectivityService] service is already connected.");
        }
    }

    private void setConnectionState(SHealthDefines.HealthConnectionStatus state) {
        SLog.d(TAG, "[setConnectionState] state: " + state.toString());
        mConnectionState = state;
    }

    private SHealthDefines.HealthConnectionStatus getConnectionState() {
        return mConnectionState;
    }

    /**
     * mLock guards mQueue, a first-in first-out queue of pedometer batches. It must be reentrant:
     * syncCompleted holds it while draining and calls pollData, which locks it again on the same
     * thread, and a non-reentrant lock would deadlock there.
     */
    private final Lock mLock = new ReentrantLock();
    private Queue mQueue = new LinkedList();


    /**
     * Records whether the coming sync answers a peer request and asks the device manager for a
     * sync. The data arrives later through mHealthCallback.syncCompleted, and sendSyncData reads
     * the flag then.
     */
    public void startSync(boolean isRequestedFromSHealth) {
        SLog.d(TAG, "[startSync] Start Sync!!");
        this.isRequestedFromSHealth = isRequestedFromSHealth;
        mSCharmManager.requestSync();
    }

    /**
     * Removes and returns the oldest batch, or null when the queue is empty. Any exception while
     * polling is logged and also yields null.
     */
    private ArrayList<PedoData> pollData() {
        SLog.p(TAG, "Poll data from queue");

        ArrayList<PedoData> data = null;
        mLock.lock();
        try {
            Object object = mQueue.poll();
            if (object != null) {
                data = (ArrayList<PedoData>) object;
            }
        } catch (Exception e) {
            SLog.c(TAG, "Error - Poll data from queue");
        } finally {
            mLock.unlock();
        }

        return data;
    }

    /**
     * True while syncCompleted drains the queue; a call that arrives while it is set only queues
     * its batch and does not start a second drain.
     */
    private boolean isSaveData = false;


    /**
     * Set by startSync; decides how sendSyncData handles a parser failure when there is nothing to
     * send.
     */
    private boolean isRequestedFromSHealth = false;

    /**
     * Reads database pedometer entries since the stored last sync time and sends them as a sync
     * message. With dataIsEmpty and no stored entries, a message without a list is sent in both
     * cases, and isRequestedFromSHealth only decides whether a parser failure becomes an error
     * message or is printed.
     */
    private void sendSyncData(boolean dataIsEmpty) {

        SLog.d(TAG, "sendSyncData() - pedometer data isEmpty ? " + dataIsEmpty + " , requested from S Health ? " + isRequestedFromSHealth);

        long mLastSyncTime = SHealthSharedpreferences.loadLastSyncTime(mContext);
        SLog.d(TAG, "Last Sync time by Charm Manager : " + mLastSyncTime + " , by S Health : " + mLastSyncTimeBySHealth);
        ArrayList<PedometerInfo> dataList = mAccessor.getPedometerInfo(mLastSyncTime);

        // For example, dataIsEmpty true with a null or empty list takes the no-data branch, while
        // dataIsEmpty false with an empty list goes to the else branch and sends that empty list.
        if (dataIsEmpty && (dataList == null || dataList.size() < 1)) {

            if (isRequestedFromSHealth) {
                try {
                    mParser.sendMessageSessionSyncData(mSCharmManager.getDeviceName(), mLastSyncTime, mSequenceNumber, null);

                } catch (ParsingException e) {
                    mParser.sendMessageForError(mSCharmManager.getDeviceName(), mLastSyncTime, e.getAction(), "UNKNOWN_ERROR", e.getSequenceNumber());
                }
            } else {
                SLog.c(TAG, "There is no data for sync");
                try {
                    mParser.sendMessageSessionSyncData(mSCharmManager.getDeviceName(), mLastSyncTime, mSequenceNumber, null);

                } catch (ParsingException e) {
                    e.printStackTrace();
                }
            }

        } else {
            SLog.d(TAG, "send Sync Data : " + mLastSyncTime + " , " + SHealthConverter.TimeToFormat(mLastSyncTime));
            try {
                mParser.sendMessageSessionSyncData(mSCharmManager.getDeviceName(), mLastSyncTime, mSequenceNumber, dataList);

            } catch (ParsingException e) {
                mParser.sendMessageForError(mSCharmManager.getDeviceName(), mLastSyncTime, e.getAction(), "UNKNOWN_ERROR", e.getSequenceNumber());
            }

        }
        // The reset runs after every path, so the next exchange starts again at 1 unless an
        // incoming message sets a new number.
        mSequenceNumber = 1;
    }

    /**
     * Device manager events drive the bridge: sync results feed the queue and the database, and
     * Bluetooth connection changes start or tear down the session chain.
     */
    private ISCharmManager.HealthCallback mHealthCallback = new ISCharmManager.HealthCallback() {
        @Override
        public void syncCompleted(ArrayList<PedoData> pedoDataList, final long syncCompletedTime) {
            SLog.d(TAG, "Receive sync completed data from SCharmManager, data count is " + pedoDataList.size());
            ArrayList<PedoData> pedoDatas = new ArrayList<>();
            pedoDatas.addAll(pedoDataList);

            /**
             * Remove empty pedometer data
             */

            int count = pedoDatas.size();

            // Entries with zero step, distance and calorie are removed in place, and i and count
            // step back after each removal so the element shifted into slot i is checked too. For
            // [empty, empty, 5 steps], index 0 is removed twice, the 5-step entry is kept and
            // count ends at 1.
            for (int i = 0; i < count; i++) {

                if (pedoDatas.get(i).getStep() == 0 && pedoDatas.get(i).getDistance() == 0 && pedoDatas.get(i).getCalorie() == 0) {
                    SLog.d(TAG, "Step, distance, calorie are 0");
                    pedoDatas.remove(i);
                    i--;
                    count--;
                }
            }

            // Stored before the drain, so a later sync-success response saves this time as the
            // last sync.
            mSyncCompletedTime = syncCompletedTime;

            /**
             * Insert Pedometer Data to Local S Health DB
             */
            if (pedoDatas.size() > 0) {

                pushData(pedoDatas);

                if (isSaveData) {
                    SLog.p(TAG, "S Health manager save before data");
                } else {
                    SLog.p(TAG, "Start save data");
                    isSaveData = true;

                    // The lock is held for the whole drain, so no batch can be pushed between the
                    // empty check and the poll; pollData takes it again reentrantly.
                    mLock.lock();

                    try {
                    while (!mQueue.isEmpty()) {
                        SLog.p(TAG, "Queue is not empty");
                        final ArrayList<PedoData> receivedData = pollData();

                        if (receivedData != null) {
                            final int size = receivedData.size();
                            // Each batch gets its own thread, so the database writes and sync
                            // sends of several batches may overlap and finish in any order.
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < size; i++) {
                                        SLog.p(TAG, "Create a new pedomater data " + i + " , " + size + " , " + receivedData.size());
                                        PedoData pedoData = receivedData.get(i);
                                        Pedometer pedometer = new Pedometer(pedoData.getTime(), pedoData.getStep(), pedoData.getRunStep(), pedoData.getWalkStep(), pedoData.getCalorie(), pedoData.getDistance());
                                        mAccessor.AddPedometer(pedometer, syncCompletedTime);
                                    }
                                    // Sent only after every entry of this batch has been written.
                                    sendSyncData(false);
                                }
                            };

                            Thread thread = new Thread(runnable);
                            thread.start();
                        } else {
                            SLog.c(TAG, "receivedData is null");
                        }
                    }

                    // The lock is released in finally, so an exception thrown inside the drain
                    // loop does not leave the lock held and isSaveData stuck at true.
                    } finally {
                    mLock.unlock();
                    isSaveData = false;
                    }
                }
            } else {
                // With no non-empty entries, sendSyncData(true) still answers from whatever the
                // database holds since the last sync time.
                sendSyncData(true);
            }
        }

        @Override
        public void syncFailed(int errorCode) {
            SLog.d(TAG, "Sync Failed - " + errorCode);
        }

        @Override
        public void connectionStatusChagned(int connectionStatus, String address) {

            SLog.d(TAG, "onConnectionStatusChanged - " + connectionStatus + " , " + address + " , " + isFirstConnected);

            switch (connectionStatus) {
                case BluetoothProfile.STATE_CONNECTED:

                    mProvider.updateConnectionStatus(true, address);
                    init();
                    if (isFirstConnected) {
                        setDefaultUserProfile();
                    }
                    startSync(false);
                    isFirstConnected = false;
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    mProvider.updateConnectionStatus(false, address);
                    deInit();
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
     * Queues a copy of the batch under mLock, so later changes to the caller's list do not reach
     * the queued one. The queue is recreated if it is null, and failures are logged.
     */
    private void pushData(final ArrayList<PedoData> pedoDatas) {
        SLog.p(TAG, "Push data to queue");

        ArrayList<PedoData> datas = new ArrayList<>();
        datas.addAll(pedoDatas);

        mLock.lock();
        try {
            if (mQueue == null) {
                mQueue = new LinkedList();
            }

            mQueue.offer(datas);
        } catch (Exception e) {
            SLog.c(TAG, "Error - push data to queue");
        } finally {
            mLock.unlock();
        }
    }
}
