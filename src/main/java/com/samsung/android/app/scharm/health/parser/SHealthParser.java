/*
 * Builds the JSON messages for a sync exchange with a wearable sync-manager peer, serializes them
 * with WearableMessageAssembler, and hands them either to SHealthSocket or to
 * HealthConnectivityMessage. It also turns incoming bytes into WearableMessage objects with
 * WearableMessageParser and passes the results to registered Callback objects. One lazily created
 * instance owns the assembler, the parser, the socket, the callback list and the send queue.
 * Inbound data arrives through the socket listener set up in the constructor, is split by header
 * message into a request handler and a response handler, and each handler branches on the action
 * name to call one private dispatcher per event. Most send and receive methods do their work on a
 * new Thread, so callbacks run off the caller's thread.
 */
package com.samsung.android.app.scharm.health.parser;

import android.content.Context;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.manager.HealthConnectivityManager;
import com.samsung.android.app.scharm.health.socket.SHealthSocket;
import com.samsung.android.app.scharm.health.structure.Profile;
import com.samsung.android.app.scharm.health.structure.wearablemessage.MessageInfo;
import com.samsung.android.app.scharm.health.structure.wearablemessage.PedometerInfo;
import com.samsung.android.app.scharm.health.structure.wearablemessage.WearableMessage;
import com.samsung.android.app.scharm.health.structure.wearablemessage.WearableMessageBody;
import com.samsung.android.app.scharm.health.structure.wearablemessage.WearableMessageHeader;
import com.samsung.android.app.scharm.health.util.ParsingException;
import com.samsung.android.app.scharm.health.util.WearableMessageAssembler;
import com.samsung.android.app.scharm.health.util.WearableMessageParser;
import com.samsung.android.sdk.healthconnectivity.HealthConnectivityMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that implements ISHealthParser. All of its fields are shared by the worker threads
 * that the send and receive methods start, so any change to them is seen by messages that are
 * still in flight.
 */
public class SHealthParser implements ISHealthParser {
    private final String TAG = "SHealthParser";

    /**
     * Action names written into message_info. The receive handlers compare incoming actions
     * against these, ignoring case, to choose a dispatcher.
     */
    private final String REQUEST_DATA = "REQUEST_DATA";
    private final String SYNC_DATA = "SYNC_DATA";
    private final String CHECK_STATUS = "CHECK_STATUS";

    /**
     * Header message kinds. Requests use REQUEST, replies use RESPONSE, and sendResponseForError
     * writes the literal ERROR in their place.
     */
    private final String REQUEST = "REQUEST";
    private final String RESPONSE = "RESPONSE";

    private final String TYPE = "DATA";

    /**
     * Body type names. Every outgoing request body is tagged SYNC_REQUEST, and every reply or
     * error body is tagged SYNC_RESPONSE.
     */
    private final String SYNC_REQUEST = "SYNC_REQUEST";
    private final String SYNC_RESPONSE = "SYNC_RESPONSE";

    /**
     * Assigned once, under the class lock in getInstance, and never reset. The Context passed on
     * the first call therefore stays in use for the life of the process.
     */
    private static SHealthParser mInstance;

    /**
     * Used to read this app's package name for pedometer records and for the sender field, and to
     * reach HealthConnectivityManager.
     */
    private Context mContext;
    /**
     * Shared by all sender threads. sendMessageSessionSyncData also makes a private assembler for
     * part of its work.
     */
    private WearableMessageAssembler mAssembler;
    private WearableMessageParser mParser;
    private SHealthSocket mSocket;

    /**
     * Filled by registerCallback and read by index by every on* dispatcher, usually from a worker
     * thread.
     */
    private List<Callback> mCallbackList;
    /**
     * Raw queue of byte[] payloads, guarded by mLock. Each sendData(byte[]) call adds one payload
     * and removes the oldest one, so the queue only holds payloads between those two steps.
     */
    private Queue mQueue = new LinkedList();
    private Lock mLock = new ReentrantLock();

    /**
     * Wraps the parser so that a ParsingException becomes a null return after its stack trace is
     * printed. Callers must therefore check for null instead of catching an exception.
     */
    public WearableMessage convertToWearableMessage(byte[] data) {
        WearableMessage result = null;
        try {
            result = this.mParser.convertToWearableMessage(data);
        } catch (ParsingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same null-on-failure wrapper as convertToWearableMessage, but it calls the parser's
     * convertToNewWearableMessage variant. The inbound socket path below does not use this
     * variant.
     */
    public WearableMessage convertToNewWearableMessage(byte[] data) {
        WearableMessage result = null;
        try {
            result = this.mParser.convertToNewWearableMessage(data);
        } catch (ParsingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lazy singleton guarded by the class monitor. The context argument matters only on the first
     * call; later calls return the existing instance whatever they pass, and the return outside
     * the block reads the field that was set inside it.
     */
    public static SHealthParser getInstance(Context context) {
        synchronized (SHealthParser.class) {
            if (mInstance == null) {
                mInstance = new SHealthParser(context);
            }
        }
        return mInstance;
    }

    /**
     * Creates the helpers first, so they exist before the socket can deliver data. It then
     * registers an anonymous listener with SHealthSocket, which from that point drives all inbound
     * traffic into this instance.
     */
    private SHealthParser(Context context) {
        this.mContext = context;
        this.mCallbackList = new ArrayList<>();
        this.mAssembler = new WearableMessageAssembler();
        this.mParser = new WearableMessageParser();
        this.mSocket = SHealthSocket.getInstance(this.mContext, new SHealthSocket.OnSocketListener() {
            // A failed socket send reaches every callback as onSendDataTimeout.
            // sendMessageSessionSyncData raises the same event when no device session id is
            // available.
            public void onSendDataFailed() {
                SLog.p("SHealthParser", "Time out");
                SHealthParser.this.onSendDataTimeout();
            }

            // Inbound path: the bytes are parsed, the receiver name is checked, and the header
            // message chooses the request or response handler. Those handlers start their own
            // threads, so this listener returns quickly.
            public void onDataReceived(byte[] data) {
                SLog.p("SHealthParser", "onDataReceived");
                try {
                    // A ParsingException thrown here goes to onDataParsingError with the action
                    // and sequence number the exception carries. That dispatch runs on the
                    // socket's callback thread, not on a worker thread.
                    WearableMessage wm = SHealthParser.this.mParser.convertToWearableMessage(data);
                    // A null result is dropped without notifying any callback.
                    if (wm == null) {
                        return;
                    }
                    WearableMessageHeader wmh = wm.getHeader();
                    // Only messages addressed to this sync-manager name go on. Anything else skips
                    // the branch and reaches the wrong-receiver line below.
                    if (wmh.getReceiver().equals("com.samsung.scharm.app.shealth.wearable.syncmanager")) {
                        long lastSyncTime = wm.getDeviceInfo().getLastSyncTime();
                        int sequenceNum = wmh.getSequence_num();
                        // A REQUEST passes message info, profile, sequence number and the peer's
                        // last sync time to receiveRequestFromSHealth. The raw bytes then go to
                        // onDebugProfileReceived on this thread, so the debug callback can run
                        // before the request callbacks do.
                        if (wmh.getMessage().equalsIgnoreCase("REQUEST")) {
                            SHealthParser.this.receiveRequestFromSHealth(wm.getMessageInfo(), wm.getProfileInfo(), sequenceNum, lastSyncTime);
                            SHealthParser.this.onDebugProfileReceived(data);
                            return;
                        } else if (wmh.getMessage().equalsIgnoreCase("RESPONSE")) {
                            SHealthParser.this.receiveResponseFromSHealth(wm.getMessageInfo());
                            return;
                        } else {
                            return;
                        }
                    }
                    SLog.c("SHealthParser", "Receiver is wrong");
                } catch (ParsingException e) {
                    SHealthParser.this.onDataParsingError(e.getAction(), e.getSequenceNumber());
                }
            }
        });
    }

    /**
     * Duplicates are not checked, so a callback registered twice is notified twice for every
     * event.
     */
    public void registerCallback(Callback callback) {
        if (this.mCallbackList != null) {
            this.mCallbackList.add(callback);
        }
    }

    /**
     * List.remove(Object) removes only the first matching entry. A callback that was registered
     * twice needs two calls to be removed completely.
     */
    public void unregisterCallback(Callback callback) {
        this.mCallbackList.remove(callback);
    }

    /**
     * Builds a CHECK_STATUS request with only message_info and device_info sections, then queues
     * it through sendData(byte[]). The throws clause is never reached from here: a JSONException
     * inside the thread goes to that thread's uncaught-exception handler as a ParsingException, so
     * the caller never sees it.
     */
    public void sendMessageForCheckStatus(final String _deviceName, final long _lastSyncTime, final int _sequenceNum) throws ParsingException {
        SLog.d(this.TAG, "sendMessageForCheckStatus");
        new Thread(new Runnable() {
            public void run() {
                JSONArray listJson;
                try {
                    ArrayList<JSONObject> jsonArrayList = new ArrayList<>();
                    // Message Info
                    JSONObject messageInfo = SHealthParser.this.mAssembler.getMessageInfoJSONObject("CHECK_STATUS");
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(messageInfo);
                    messageInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("message_info", listJson);
                    SLog.p(SHealthParser.this.TAG, "1) Message Info : " + messageInfo.toString());
                    jsonArrayList.add(messageInfo);
                    // Device Info
                    JSONObject deviceInfo =
                            SHealthParser.this.mAssembler.getDeviceInfoJSONObject(_deviceName, 0L, 0L, _lastSyncTime);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(deviceInfo);
                    deviceInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("device_info", listJson);
                    SLog.p(SHealthParser.this.TAG, "2) Device Info : " + deviceInfo.toString());
                    jsonArrayList.add(deviceInfo);
                    // Add all data to JSONArray
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(jsonArrayList);
                    SLog.p(SHealthParser.this.TAG, "3) Put all data to JSONARRAY : " + listJson.toString());
                    // CHECK_STATUS uses SYNC_REQUEST as the body type and REQUEST as the header
                    // message, like the other requests.
                    WearableMessageBody wmb = new WearableMessageBody(SHealthParser.this.SYNC_REQUEST, listJson);
                    // Merge all data
                    JSONObject jsonBody = SHealthParser.this.mAssembler.getBodyJSONObject(wmb);
                    SLog.p(SHealthParser.this.TAG, "4) Put wearable message to JSONObect : " + jsonBody.toString());
                    // Header
                    WearableMessageHeader wmh =
                            new WearableMessageHeader(SHealthParser.this.REQUEST, "com.samsung.scharm.app.shealth.wearable.syncmanager", "com.samsung.android.app.shealth.wearable.syncmanager",
                                    4.51, 10033, _sequenceNum, "DATA");
                    // The header JSON is built here only for the log string. The WearableMessage
                    // below takes the header object itself.
                    SLog.p(SHealthParser.this.TAG, "5) Header = " + SHealthParser.this.mAssembler.getHeaderJSONObject(wmh).toString());
                    WearableMessage wm = new WearableMessage(wmh, jsonBody);
                    // Create data for transmission
                    byte[] data = SHealthParser.this.mAssembler.getSerializationData(wm);
                    SLog.p(SHealthParser.this.TAG, "6) Make a data for send : " + wm.toString());
                    SHealthParser.this.sendData(data);
                } catch (JSONException e) {
                    // Failure path shared by most senders: a ParsingException with the action and
                    // sequence number is passed to the thread's uncaught-exception handler. If
                    // that handler is the default one, it can end the process.
                    Thread t = Thread.currentThread();
                    t.getUncaughtExceptionHandler().uncaughtException(t, new ParsingException(SHealthParser.this.CHECK_STATUS, _sequenceNum));
                }
            }
        }).start();
    }

    /**
     * Same pipeline as sendMessageForCheckStatus, with the action REQUEST_DATA. The device section
     * carries zero start and end times and the caller's last sync time.
     */
    public void sendMessageForRequestData(final String _deviceName, final long _lastSyncTime, final int _sequenceNum) throws ParsingException {
        SLog.d(this.TAG, "sendMessageForRequestData");
        new Thread(new Runnable() {
            public void run() {
                JSONArray listJson;
                try {
                    ArrayList<JSONObject> jsonArrayList = new ArrayList<>();
                    // Message Info
                    JSONObject messageInfo = SHealthParser.this.mAssembler.getMessageInfoJSONObject(SHealthParser.this.REQUEST_DATA);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(messageInfo);
                    messageInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("message_info", listJson);
                    SLog.d(SHealthParser.this.TAG, "1) Message Info : " + messageInfo.toString());
                    jsonArrayList.add(messageInfo);
                    // Device Info
                    JSONObject deviceInfo =  SHealthParser.this.mAssembler.getDeviceInfoJSONObject(_deviceName, 0L, 0L, _lastSyncTime);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(deviceInfo);
                    deviceInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("device_info", listJson);
                    SLog.d(SHealthParser.this.TAG, "2) Device Info : " + deviceInfo.toString());
                    jsonArrayList.add(deviceInfo);
                    // Add all data to JSONArray
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(jsonArrayList);
                    SLog.d(SHealthParser.this.TAG, "3) Put all data to JSONARRAY : " + listJson.toString());
                    WearableMessageBody wmb = new WearableMessageBody(SHealthParser.this.SYNC_REQUEST, listJson);
                    // Merge all data
                    JSONObject jsonBody = SHealthParser.this.mAssembler.getBodyJSONObject(wmb);
                    SLog.d(SHealthParser.this.TAG, "4) Wearable message to JSONObect : " + jsonBody.toString());
                    // Header
                    WearableMessageHeader wmh =
                            new WearableMessageHeader(SHealthParser.this.REQUEST, "com.samsung.scharm.app.shealth.wearable.syncmanager", "com.samsung.android.app.shealth.wearable.syncmanager",
                                    4.51, 10033, _sequenceNum, "DATA");
                    SLog.d(SHealthParser.this.TAG, "5) Header = " + SHealthParser.this.mAssembler.getHeaderJSONObject(wmh).toString());
                    WearableMessage wm = new WearableMessage(wmh, jsonBody);
                    // Create data for transmission
                    byte[] data = SHealthParser.this.mAssembler.getSerializationData(wm);
                    SHealthParser.this.sendData(data);
                } catch (JSONException e) {
                    Thread t = Thread.currentThread();
                    t.getUncaughtExceptionHandler().uncaughtException(t, new ParsingException(SHealthParser.this.REQUEST_DATA, _sequenceNum));
                }
            }
        }).start();
    }

    /**
     * Builds a SYNC_DATA body from body units, compresses it, and sends it with
     * HealthConnectivityMessage.requestMessage rather than through the socket queue. The session
     * id, sequence number and nodes come from HealthConnectivityManager at send time.
     */
    public void sendMessageSessionSyncData(final String _deviceName, final long _lastSyncTime, final int _sequenceNumber, final ArrayList<PedometerInfo> _infos) throws ParsingException {
        SLog.d(this.TAG, "sendMessageSessionSyncData");
        // Callbacks hear onInsertDataFinished on the caller's thread before any message is built,
        // even if building fails later.
        onInsertDataFinished();
        new Thread(new Runnable() {
            public void run() {
                try {
                    long _startTime = 0;
                    long _endTime = 0;
                    JSONArray array = new JSONArray();
                    // This local assembler shadows the field for message info, body units, device
                    // info and compression. The pedometer entries below still go through the
                    // shared SHealthParser.this.mAssembler.
                    WearableMessageAssembler mAssembler = new WearableMessageAssembler();
                    // Message Info
                    JSONObject messageInfo = mAssembler.getMessageInfoJSONObject(SHealthParser.this.SYNC_DATA);
                    JSONObject bodyUnits = mAssembler.getBodyUnitJSONObject("message_info", messageInfo);
                    SLog.d(SHealthParser.this.TAG, "[sendMessageSessionSyncData] 1) Message Info : " + bodyUnits.toString());
                    array.put(bodyUnits);
                    // Device Info and get start, end time
                    if ((_infos != null) && (_infos.size() > 0)) {
                        int idx = _infos.size() - 1;
                        _startTime = _infos.get(0).getStartTime();
                        _endTime = _infos.get(idx).getEndTime();
                    }
                    // This overload takes extra values and a trailing flag that the four-argument
                    // form used elsewhere does not take. Its start and end come from the records,
                    // not from the caller.
                    JSONObject devices = mAssembler.getDeviceInfoJSONObject(_deviceName,
                            10033, 4.51, _startTime, _endTime, _lastSyncTime, true);
                    JSONObject bodyUnits2 = mAssembler.getBodyUnitJSONObject("device_info", devices);
                    SLog.d(SHealthParser.this.TAG, "[sendMessageSessionSyncData] 2) Device Info : " + bodyUnits2.toString());
                    array.put(bodyUnits2);
                    // Pedometer info(s)
                    if (_infos != null) {
                        ArrayList<JSONObject> jsonArrayList = new ArrayList<>();
                        int listSize = _infos.size();
                        for (int i = 0; i < listSize; i++) {
                            // Each record is converted together with this app's package name.
                            // Records stay in list order, and the second loop copies them into the
                            // array in that same order.
                            jsonArrayList.add(SHealthParser.this.mAssembler.getPedometerInfoJSONObject(_infos.get(i), mContext.getPackageName()));
                        }
                        JSONArray stepCount = new JSONArray();
                        for (int i = 0; i < listSize; i++) {
                            stepCount.put(jsonArrayList.get(i));
                            SLog.d(SHealthParser.this.TAG, "[sendMessageSessionSyncData] 3-" +
                                    (i + 1) + ") Pedometer info(s) : " + jsonArrayList.get(i).toString());
                        }
                        array.put(SHealthParser.this.mAssembler.putJSONArrayToObjcet("com.samsung.shealth.tracker.pedometer_step_count", stepCount));
                    } else {
                        SLog.d(SHealthParser.this.TAG, "[sendMessageSessionSyncData] 3) No data for sync, pedometer data is empty");
                    }

                    // The session id is looked up only after the body is built. A null id ends the
                    // thread with no message built; the callbacks hear of it as a send timeout.
                    String deviceSessionId = HealthConnectivityManager.getInstance(mContext).getDeviceSessionId();
                    if (deviceSessionId == null) {
                        SHealthParser.this.onSendDataTimeout();
                        return;
                    }

                    // The sequence number sent comes from HealthConnectivityManager. The
                    // _sequenceNumber argument is used only in the ParsingException in the catch
                    // block.
                    SLog.d(SHealthParser.this.TAG, "[sendMessageSessionSyncData] "
                            + " messageType : " + "DATA"
                            + ", sequenceNumber : " + HealthConnectivityManager.getInstance(mContext).getSequeneNumber()
                            + ", sender : " + "com.samsung.scharm.app.shealth.wearable.syncmanager"
                            + ", receiver : " + "com.samsung.android.app.shealth.wearable.syncmanager"
                            + ", sourceNode : " + HealthConnectivityManager.getInstance(mContext).getDestinationNode()
                            + ", destinationNode : " + HealthConnectivityManager.getInstance(mContext).getSourceNote()
                            + ", version : " + 5.03);

                    SLog.d(SHealthParser.this.TAG, "[sendMessageSessionSyncData] "
                            + "body: " + array.toString());

                    // The whole body array is compressed into one String. That String is the
                    // payload given to requestMessage.
                    String data = mAssembler.getBodyCompress(array);
                    // requestMessage is called inside the log expression, so the send happens
                    // here. Its result is only recorded, never checked, and no callback hears of a
                    // failure.
                    SLog.d(SHealthParser.this.TAG, "[sendMessageSessionSyncData] result : "
                            + HealthConnectivityMessage.requestMessage(deviceSessionId,
                                HealthConnectivityManager.getInstance(mContext).getSequeneNumber(),
                                "com.samsung.scharm.app.shealth.wearable.syncmanager",
                                "com.samsung.android.app.shealth.wearable.syncmanager",
                                HealthConnectivityManager.getInstance(mContext).getDestinationNode(),
                                HealthConnectivityManager.getInstance(mContext).getSourceNote(),
                                5.03, "DATA", data));

                } catch (JSONException e) {
                    Thread t = Thread.currentThread();
                    t.getUncaughtExceptionHandler().uncaughtException(t, new ParsingException(SHealthParser.this.SYNC_DATA, _sequenceNumber));
                }
            }
        }).start();
    }

    /**
     * Builds the SYNC_DATA request in the wrapped-section format with an optional pedometer
     * section, serializes it to bytes, and queues it for the socket. The caller's sequence number
     * goes into the header.
     */
    public void sendMessageForSyncData(final String _deviceName, final long _lastSyncTime, final int _sequenceNumber, final ArrayList<PedometerInfo> _infos) throws ParsingException {
        SLog.d(this.TAG, "sendMessageForSyncData");
        // As in the other sync senders, onInsertDataFinished fires synchronously before the worker
        // thread starts.
        onInsertDataFinished();
        new Thread(new Runnable() {
            public void run() {
                JSONArray listJson;
                try {
                    ArrayList<JSONObject> jsonArrayList = new ArrayList<>();
                    // Message Info
                    JSONObject messageInfo = SHealthParser.this.mAssembler.getMessageInfoJSONObject(SHealthParser.this.SYNC_DATA);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(messageInfo);
                    messageInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("message_info", listJson);
                    SLog.d(SHealthParser.this.TAG, "1) Message Info : " + messageInfo.toString());
                    jsonArrayList.add(messageInfo);
                    // Device info and start, end time
                    long _startTime = 0;
                    long _endTime = 0;
                    // Start is the first record's start and end is the last record's end. A null
                    // or empty list sends 0 for both.
                    if ((_infos != null) && (_infos.size() > 0)) {
                        int idx = _infos.size() - 1;
                        _startTime = _infos.get(0).getStartTime();
                        _endTime = _infos.get(idx).getEndTime();
                    }
                    JSONObject deviceInfo =
                            SHealthParser.this.mAssembler.getDeviceInfoJSONObject(_deviceName, _startTime, _endTime, _lastSyncTime);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(deviceInfo);
                    deviceInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("device_info", listJson);
                    SLog.d(SHealthParser.this.TAG, "2) Device Info : " + deviceInfo.toString());
                    jsonArrayList.add(deviceInfo);
                    // pedometer info(s)
                    if (_infos != null) {
                        ArrayList<JSONObject> infoList = new ArrayList<>();
                        int num = _infos.size();
                        for (int i = 0; i < num; i++) {
                            // Conversion uses this app's package name for every record, and the
                            // order of the input list is kept.
                            infoList.add(SHealthParser.this.mAssembler.getPedometerInfoJSONObject(_infos.get(i), mContext.getPackageName()));
                        }
                        JSONArray stepCount = new JSONArray();
                        for (int i = 0; i < num; i++) {
                            stepCount.put(infoList.get(i));
                            SLog.d(SHealthParser.this.TAG, "3-" + (i + 1) + ") Pedometer info(s) : " + infoList.get(i).toString());
                        }
                        jsonArrayList.add(SHealthParser.this.mAssembler.putJSONArrayToObjcet("com.samsung.shealth.tracker.pedometer_step_count", stepCount));
                    } else {
                        SLog.d(SHealthParser.this.TAG, "3) No data for sync, pedometer data is empty");
                    }
                    // Add all data to JSONArray
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(jsonArrayList);
                    SLog.d(SHealthParser.this.TAG, "4) Put all data to JSONARRAY : " + listJson.toString());
                    WearableMessageBody wmb = new WearableMessageBody(SHealthParser.this.SYNC_REQUEST, listJson);
                    // Make a JSONObject
                    JSONObject jsonBody = SHealthParser.this.mAssembler.getBodyJSONObject(wmb);
                    SLog.d(SHealthParser.this.TAG, "5) Wearable message to JSONObect : " + jsonBody.toString());
                    // Header
                    WearableMessageHeader wmh =
                            new WearableMessageHeader(SHealthParser.this.REQUEST, "com.samsung.scharm.app.shealth.wearable.syncmanager", "com.samsung.android.app.shealth.wearable.syncmanager",
                                    4.51, 10033, _sequenceNumber, "DATA");
                    SLog.d(SHealthParser.this.TAG, "6) Header = " + SHealthParser.this.mAssembler.getHeaderJSONObject(wmh).toString());
                    // Make wearable message
                    WearableMessage wm = new WearableMessage(wmh, jsonBody);
                    byte[] result = SHealthParser.this.mAssembler.getSerializationData(wm);
                    // Sent through the queued byte path, so a socket failure reaches callbacks
                    // through onSendDataFailed as a timeout.
                    SHealthParser.this.sendData(result);
                } catch (JSONException e) {
                    Thread t = Thread.currentThread();
                    t.getUncaughtExceptionHandler().uncaughtException(t, new ParsingException(SHealthParser.this.SYNC_DATA, _sequenceNumber));
                }
            }
        }).start();
    }

    /**
     * GZIP-compresses the string's bytes in the platform default charset. An IOException during
     * writing is caught and turns into a null return, so callers must handle null as well as the
     * declared exception. An empty string still produces a complete gzip stream of header and
     * trailer, not an empty array.
     */
    public byte[] compressStringToByte(String str) throws IOException {
        // The buffer's initial size is only a sizing hint. ByteArrayOutputStream grows as needed,
        // so the compressed size may be larger or smaller than the string.
        ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes());
            // close must come before toByteArray because it finishes the deflater and writes the
            // gzip trailer. Reading the bytes earlier would give a truncated stream.
            gzip.close();
            byte[] result = out.toByteArray();
            out.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replies to a CHECK_STATUS request with the caller's result string. The header is RESPONSE
     * and the body type is SYNC_RESPONSE. No ParsingException is declared, but JSON failures still
     * go to the thread's uncaught-exception handler.
     */
    public void sendResponseForCheckStatus(final String _deviceName, final long _lastSyncTime, final int _sequenceNumber, final String _result) {
        SLog.d(this.TAG, "sendResponseForCheckStatus");
        new Thread(new Runnable() {
            public void run() {
                JSONArray listJson;
                try {
                    ArrayList<JSONObject> jsonArrayList = new ArrayList<>();
                    // Message info
                    JSONObject messageInfo = SHealthParser.this.mAssembler.getMessageInfoJSONObject("CHECK_STATUS", _result);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(messageInfo);
                    messageInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("message_info", listJson);
                    SLog.d(SHealthParser.this.TAG, "1) Message Info : " + messageInfo.toString());
                    jsonArrayList.add(messageInfo);
                    // Device info
                    JSONObject deviceInfo =
                            SHealthParser.this.mAssembler.getDeviceInfoJSONObject(_deviceName, 0L, 0L, _lastSyncTime);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(deviceInfo);
                    deviceInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("device_info", listJson);
                    SLog.d(SHealthParser.this.TAG, "2) Device Info : " + deviceInfo.toString());
                    jsonArrayList.add(deviceInfo);
                    // Add all data to JSONArray
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(jsonArrayList);
                    SLog.d(SHealthParser.this.TAG, "3) Put all data to JSONARRAY : " + listJson.toString());
                    WearableMessageBody wmb = new WearableMessageBody(SHealthParser.this.SYNC_RESPONSE, listJson);
                    // Merge all data
                    JSONObject jsonBody = SHealthParser.this.mAssembler.getBodyJSONObject(wmb);
                    SLog.d(SHealthParser.this.TAG, "4) Wearable message to JSONObect : " + jsonBody.toString());
                    // Header
                    WearableMessageHeader wmh =
                            new WearableMessageHeader(SHealthParser.this.RESPONSE, "com.samsung.scharm.app.shealth.wearable.syncmanager", "com.samsung.android.app.shealth.wearable.syncmanager",
                                    4.51, 10033, _sequenceNumber, "DATA");
                    SLog.d(SHealthParser.this.TAG, "5) Header = " + SHealthParser.this.mAssembler.getHeaderJSONObject(wmh).toString());
                    // Make wearable message
                    WearableMessage wm = new WearableMessage(wmh, jsonBody);
                    byte[] result = SHealthParser.this.mAssembler.getSerializationData(wm);
                    SHealthParser.this.sendData(result);
                } catch (JSONException e) {
                    Thread t = Thread.currentThread();
                    t.getUncaughtExceptionHandler().uncaughtException(t, new ParsingException(SHealthParser.this.CHECK_STATUS, _sequenceNumber));
                }
            }
        }).start();
    }

    /**
     * Replies to REQUEST_DATA with the given result. Times in the device section are zero, and the
     * reply goes through the queued byte path.
     */
    public void sendResponseForRequestData(final String _deviceName, final long _lastSyncTime, final int _sequenceNumber, final String _result) throws ParsingException {
        SLog.d(this.TAG, "sendResponseForRequestData");
        new Thread(new Runnable() {
            public void run() {
                JSONArray listJson;
                try {
                    ArrayList<JSONObject> jsonArrayList = new ArrayList<>();
                    // Message info
                    JSONObject messageInfo = SHealthParser.this.mAssembler.getMessageInfoJSONObject(SHealthParser.this.REQUEST_DATA, _result);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(messageInfo);
                    messageInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("message_info", listJson);
                    SLog.d(SHealthParser.this.TAG, "1) Message Info : " + messageInfo.toString());
                    jsonArrayList.add(messageInfo);
                    // Device info
                    JSONObject deviceInfo =
                            SHealthParser.this.mAssembler.getDeviceInfoJSONObject(_deviceName, 0L, 0L, _lastSyncTime);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(deviceInfo);
                    deviceInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("device_info", listJson);
                    SLog.d(SHealthParser.this.TAG, "2) Device Info : " + deviceInfo.toString());
                    jsonArrayList.add(deviceInfo);
                    // Put all data to JSONArray
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(jsonArrayList);
                    SLog.d(SHealthParser.this.TAG, "3) Put all data to JSONARRAY : " + listJson.toString());
                    WearableMessageBody wmb = new WearableMessageBody(SHealthParser.this.SYNC_RESPONSE, listJson);
                    // Merge all data
                    JSONObject jsonBody = SHealthParser.this.mAssembler.getBodyJSONObject(wmb);
                    SLog.d(SHealthParser.this.TAG, "4) Wearable message to JSONObect : " + jsonBody.toString());
                    // Header
                    WearableMessageHeader wmh =
                            new WearableMessageHeader(SHealthParser.this.RESPONSE, "com.samsung.scharm.app.shealth.wearable.syncmanager", "com.samsung.android.app.shealth.wearable.syncmanager",
                                    4.51, 10033, _sequenceNumber, "DATA");
                    SLog.d(SHealthParser.this.TAG, "5) Header = " + SHealthParser.this.mAssembler.getHeaderJSONObject(wmh).toString());
                    WearableMessage wm = new WearableMessage(wmh, jsonBody);
                    // Create data for sending
                    byte[] result = SHealthParser.this.mAssembler.getSerializationData(wm);
                    SHealthParser.this.sendData(result);
                } catch (JSONException e) {
                    Thread t = Thread.currentThread();
                    t.getUncaughtExceptionHandler().uncaughtException(t, new ParsingException(SHealthParser.this.REQUEST_DATA, _sequenceNumber));
                }
            }
        }).start();
    }

    /**
     * Replies to SYNC_DATA with the result and a caller-supplied time range, instead of one
     * derived from records. The reply is queued as bytes for the socket.
     */
    public void sendResponseForSyncData(final String _deviceName, final long _lastSyncTime, final int _sequenceNumber, final String _result, final long _startTime, final long _endTime) throws ParsingException {
        SLog.d(this.TAG, "sendResponseForSyncData() - " + _sequenceNumber);
        new Thread(new Runnable() {
            public void run() {
                JSONArray listJson;
                try {
                    ArrayList<JSONObject> jsonArrayList = new ArrayList<>();
                    // Message info
                    JSONObject messageInfo = SHealthParser.this.mAssembler.getMessageInfoJSONObject("SYNC_DATA", _result);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(messageInfo);
                    messageInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("message_info", listJson);
                    SLog.d(SHealthParser.this.TAG, "1) Message info = " + messageInfo.toString());
                    jsonArrayList.add(messageInfo);
                    // Device info
                    JSONObject deviceInfo =
                            SHealthParser.this.mAssembler.getDeviceInfoJSONObject(_deviceName, _startTime, _endTime, _lastSyncTime);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(deviceInfo);
                    deviceInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("device_info", listJson);
                    SLog.d(SHealthParser.this.TAG, "2) Device info = " + deviceInfo.toString());
                    jsonArrayList.add(deviceInfo);
                    // Add all data to JSONArray
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(jsonArrayList);
                    SLog.d(SHealthParser.this.TAG, "3) Put all data to JSONARRAY : " + listJson.toString());
                    WearableMessageBody wmb = new WearableMessageBody(SHealthParser.this.SYNC_RESPONSE, listJson);
                    // Merge all data
                    JSONObject jsonBody = SHealthParser.this.mAssembler.getBodyJSONObject(wmb);
                    SLog.d(SHealthParser.this.TAG, "4) Put wearable message to JSONObect : " + jsonBody.toString());
                    // Header
                    WearableMessageHeader wmh =
                            new WearableMessageHeader(SHealthParser.this.RESPONSE, "com.samsung.scharm.app.shealth.wearable.syncmanager", "com.samsung.android.app.shealth.wearable.syncmanager",
                                    4.51, 10033, _sequenceNumber, "DATA");
                    SLog.d(SHealthParser.this.TAG, "5) Header = " + SHealthParser.this.mAssembler.getHeaderJSONObject(wmh).toString());
                    WearableMessage wm = new WearableMessage(wmh, jsonBody);
                    // Create data for sending
                    byte[] result = SHealthParser.this.mAssembler.getSerializationData(wm);
                    SHealthParser.this.sendData(result);
                } catch (JSONException e) {
                    Thread t = Thread.currentThread();
                    t.getUncaughtExceptionHandler().uncaughtException(t, new ParsingException(SHealthParser.this.SYNC_DATA, _sequenceNumber));
                }
            }
        }).start();
    }

    /**
     * Same SYNC_DATA reply as the six-argument overload, but it is serialized to a String and sent
     * synchronously with HealthConnectivityMessage.responseMessage using the nodes the caller
     * gives. The socket and its queue are not used.
     */
    public void sendResponseForSyncData(final String _deviceName, final long _lastSyncTime, final int _sequenceNumber, final String _result, final long _startTime, final long _endTime, final String source_node, final String destination_node) throws ParsingException {
        SLog.d(this.TAG, "sendResponseForSyncData() 2222222 - " + _sequenceNumber);
        new Thread(new Runnable() {
            public void run() {
                JSONArray listJson;
                try {
                    ArrayList<JSONObject> jsonArrayList = new ArrayList<>();
                    // Message info
                    JSONObject messageInfo = SHealthParser.this.mAssembler.getMessageInfoJSONObject("SYNC_DATA", _result);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(messageInfo);
                    messageInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("message_info", listJson);
                    SLog.d(SHealthParser.this.TAG, "1) Message info = " + messageInfo.toString());
                    jsonArrayList.add(messageInfo);
                    // Device info
                    JSONObject deviceInfo =
                            SHealthParser.this.mAssembler.getDeviceInfoJSONObject(_deviceName, _startTime, _endTime, _lastSyncTime);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(deviceInfo);
                    deviceInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("device_info", listJson);
                    SLog.d(SHealthParser.this.TAG, "2) Device info = " + deviceInfo.toString());
                    jsonArrayList.add(deviceInfo);
                    // Put all data to JSONArray
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(jsonArrayList);
                    SLog.d(SHealthParser.this.TAG, "3) Put all data to JSONARRAY : " + listJson.toString());
                    WearableMessageBody wmb = new WearableMessageBody(SHealthParser.this.SYNC_RESPONSE, listJson);
                    // Merge all data
                    JSONObject jsonBody = SHealthParser.this.mAssembler.getBodyJSONObject(wmb);
                    SLog.d(SHealthParser.this.TAG, "4) Put wearable message to JSONObect : " + jsonBody.toString());
                    // Header
                    WearableMessageHeader wmh =
                            new WearableMessageHeader(SHealthParser.this.RESPONSE, "com.samsung.scharm.app.shealth.wearable.syncmanager", "com.samsung.android.app.shealth.wearable.syncmanager",
                                    4.51, 10033, _sequenceNumber, "DATA");
                    SLog.d(SHealthParser.this.TAG, "5) Header = " + SHealthParser.this.mAssembler.getHeaderJSONObject(wmh).toString());
                    WearableMessage wm = new WearableMessage(wmh, jsonBody);
                    // Create data for sending
                    String result = SHealthParser.this.mAssembler.getSerializationStringData(wm);
                    SHealthParser.this.sendData(result, _sequenceNumber, source_node, destination_node);
                } catch (JSONException e) {
                    Thread t = Thread.currentThread();
                    t.getUncaughtExceptionHandler().uncaughtException(t, new ParsingException(SHealthParser.this.SYNC_DATA, _sequenceNumber));
                }
            }
        }).start();
    }

    /**
     * Sends an ERROR message that echoes the failed action and its result. The body is still typed
     * SYNC_RESPONSE. Unlike the other senders, a JSONException here only prints its stack trace,
     * so no handler or callback is notified.
     */
    public void sendResponseForError(final String _deviceName, final long _lastSyncTime, final String _action, final String _result, final int _sequenceNumber) {
        SLog.d(this.TAG, "sendResponseForError() - " + _sequenceNumber);
        new Thread(new Runnable() {
            public void run() {
                JSONArray listJson;
                try {
                    ArrayList<JSONObject> jsonArrayList = new ArrayList<>();
                    // Message info
                    JSONObject messageInfo = SHealthParser.this.mAssembler.getMessageInfoJSONObject(_action, _result);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(messageInfo);
                    messageInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("message_info", listJson);
                    SLog.d(SHealthParser.this.TAG, "1) Message info = " + messageInfo.toString());
                    jsonArrayList.add(messageInfo);
                    // Device info
                    JSONObject deviceInfo =
                            SHealthParser.this.mAssembler.getDeviceInfoJSONObject(_deviceName, 0L, 0L, _lastSyncTime);
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(deviceInfo);
                    deviceInfo = SHealthParser.this.mAssembler.putJSONArrayToObjcet("device_info", listJson);
                    SLog.d(SHealthParser.this.TAG, "2) Device info = " + deviceInfo.toString());
                    jsonArrayList.add(deviceInfo);
                    // Add all data to JSONArray
                    listJson = SHealthParser.this.mAssembler.putJSONObjectToArray(jsonArrayList);
                    SLog.d(SHealthParser.this.TAG, "3) Put all data to JSONARRAY : " + listJson.toString());
                    WearableMessageBody wmb = new WearableMessageBody(SHealthParser.this.SYNC_RESPONSE, listJson);
                    // Merge all data
                    JSONObject jsonBody = SHealthParser.this.mAssembler.getBodyJSONObject(wmb);
                    SLog.d(SHealthParser.this.TAG, "4) Put wearable message to JSONObect : " + jsonBody.toString());
                    // Header
                    WearableMessageHeader wmh =
                            new WearableMessageHeader("ERROR", "com.samsung.scharm.app.shealth.wearable.syncmanager", "com.samsung.android.app.shealth.wearable.syncmanager",
                                    4.51, 10033, _sequenceNumber, "DATA");
                    SLog.d(SHealthParser.this.TAG, "5) Header = " + SHealthParser.this.mAssembler.getHeaderJSONObject(wmh).toString());
                    WearableMessage wm = new WearableMessage(wmh, jsonBody);
                    // Create data for sending
                    byte[] data = SHealthParser.this.mAssembler.getSerializationData(wm);
                    SLog.d(SHealthParser.this.TAG, "6) Convert data to byte[] and put to JSONObject");
                    SHealthParser.this.sendData(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on its own thread and maps a request's action to one dispatcher. Matching ignores case,
     * so sync_data matches SYNC_DATA. An unrecognized action reaches no callback.
     */
    public void receiveRequestFromSHealth(final MessageInfo _messageInfo, final Profile _profile, final int _sequenceNumber, final long _lastSyncTimeBySHealth) {
        SLog.p(this.TAG, "Receive request message from S Health");
        new Thread(new Runnable() {
            public void run() {
                // Missing message info ends the thread before any callback is called.
                if (_messageInfo == null) {
                    SLog.c(SHealthParser.this.TAG, "Message info are null");
                    return;
                }
                String action = _messageInfo.getAction();
                SLog.p(SHealthParser.this.TAG, "action is " + action);
                // If action is SYNC_DATA, onSyncDataReceived method are called.
                if (action.equalsIgnoreCase(SHealthParser.this.SYNC_DATA)) {
                    if (_profile != null) {
                        SHealthParser.this.onSyncDataReceived(_profile, _sequenceNumber, 0L, 0L);
                        return;
                    }
                    SLog.c(SHealthParser.this.TAG, "profile data is null");
                    SHealthParser.this.onSyncDataReceived(null, _sequenceNumber, 0L, 0L);
                    // If action is REQUEST_DATA, onRequestDataReceived method are called.
                } else if (action.equalsIgnoreCase(SHealthParser.this.REQUEST_DATA)) {
                    // The last sync time passed here is the one read from the peer's device info
                    // in onDataReceived.
                    SHealthParser.this.onRequestDataReceived(_sequenceNumber, _lastSyncTimeBySHealth);
                    // If action is CHECK_STATUS, onCheckStatusReceived method are called.
                } else if (action.equalsIgnoreCase(SHealthParser.this.CHECK_STATUS)) {
                    SHealthParser.this.onCheckStatusReceived(_sequenceNumber);
                }
            }
        }).start();
    }

    /**
     * Runs on its own thread and sorts a reply by action and result. Only a result equal to
     * SUCCESS, ignoring case, counts as success. Any other result for a known action goes to
     * onErrorReceived, and an unknown action reaches no callback.
     */
    public void receiveResponseFromSHealth(final MessageInfo _messageInfo) {
        SLog.d(this.TAG, "Receive response message from S Health");
        new Thread(new Runnable() {
            public void run() {
                if (_messageInfo == null) {
                    SLog.c(SHealthParser.this.TAG, "Message info are null");
                    return;
                }
                String action = _messageInfo.getAction();
                // The result and the detailed result are read before branching, so onErrorReceived
                // gets both values unchanged, including a null detailed result.
                String result = _messageInfo.getResult();
                String detailedResult = _messageInfo.getDetailedResult();
                SLog.d(SHealthParser.this.TAG, "action is " + action + " , result is " + result + ", detailed result is " + detailedResult);
                // If action is SYNC_DATA, result is SUCCESS, onSyncSuccessResponseReceived method are called.
                if (action.equalsIgnoreCase(SHealthParser.this.SYNC_DATA)) {
                    // For SYNC_DATA, SUCCESS calls onSyncSuccessResponseReceived. For example, a
                    // result of FAIL calls onErrorReceived(SYNC_DATA, FAIL, detail).
                    if (result.equalsIgnoreCase("SUCCESS")) {
                        SHealthParser.this.onSyncSuccessResponseReceived();
                    } else {
                        SHealthParser.this.onErrorReceived(action, result, detailedResult);
                    }
                    // If action is REQUEST_DATA, result is SUCCESS, onDataResponseReceived method are called.
                } else if (action.equalsIgnoreCase(SHealthParser.this.REQUEST_DATA)) {
                    if (result.equalsIgnoreCase("SUCCESS")) {
                        SHealthParser.this.onDataResponseReceived();
                    } else {
                        SHealthParser.this.onErrorReceived(action, result, detailedResult);
                    }
                    // If action is CHECK_STATUS, result is SUCCESS, onCheckStatusResponseReceived method are called.
                } else if (action.equalsIgnoreCase(SHealthParser.this.CHECK_STATUS)) {
                    if (result.equalsIgnoreCase("SUCCESS")) {
                        SHealthParser.this.onCheckStatusResponseReceived();
                    } else {
                        SHealthParser.this.onErrorReceived(action, result, detailedResult);
                    }
                }
            }
        }).start();
    }

    /**
     * Adds the payload to the queue, then in a separate locked step removes and sends the oldest
     * one. Because the lock is released between the two steps, a concurrent call can run in
     * between, and the payload one call sends may have been queued by another.
     */
    public void sendData(byte[] data) {
        SLog.p(this.TAG, "sendData");
        mLock.lock();
        try {
            SLog.p(this.TAG, "Add to queue data");
            this.mQueue.offer(data);
        } catch (Exception e) {
            SLog.c(this.TAG, "Error - push data to queue");
        } finally {
            mLock.unlock();
        }
        mLock.lock();
        try {
            if (!this.mQueue.isEmpty()) {
                SLog.p(this.TAG, "Send data to socket");
                // The queue is declared raw, so a cast back to byte[] is needed. Any exception
                // from the socket is caught, and the payload already polled is not put back.
                this.mSocket.sendData((byte[])this.mQueue.poll());
            }
        } catch (Exception e2) {
            SLog.c(this.TAG, "Error to send data");
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Sends a serialized String straight through HealthConnectivityMessage.responseMessage on the
     * calling thread, with no queue or lock. The session id is looked up on every call, and the
     * sender field is this app's package name rather than the fixed name used in headers.
     */
    public void sendData(String data, int sequenceNumber, String sourceNode, String destinationNode) {
        SLog.d(TAG, "send data to shealth");
        String deviceSessionId = HealthConnectivityManager.getInstance(mContext).getDeviceSessionId();
        boolean result = HealthConnectivityMessage.responseMessage(deviceSessionId, sequenceNumber,
                mContext.getPackageName(), "com.samsung.android.app.shealth.wearable.syncmanager", sourceNode, destinationNode, 5.03, "DATA", data);
        // The boolean result is only recorded. No callback is told whether the send succeeded.
        SLog.d(TAG, "[sendMessage]  result: " + result + "device session  : "
                + deviceSessionId + " number : " + sequenceNumber);
    }

    /**
     * The message carries the given records and their time range.
     */
    public void sendFakeDataToShealth(final String _deviceName, final long _lastSyncTime, final int _sequenceNumber,
                            final ArrayList<PedometerInfo> _infos, final String sourceNode, final String destinationNode) {
        // Builds the same SYNC_DATA request as sendMessageForSyncData, but serializes it to a
        // String and sends it with sendData(String, int, String, String) to the given nodes.
        // onInsertDataFinished fires first, on the caller's thread.
        SLog.d(this.TAG, "sendFakeDataToShealth");
        onInsertDataFinished();
        new Thread(new Runnable() {
            public void run() {
                try {
                    ArrayList<JSONObject> jsonArrayList = new ArrayList<>();
                    JSONArray jsonArray;
                    // Message info
                    JSONObject messageInfo = mAssembler.getMessageInfoJSONObject(SYNC_DATA);
                    jsonArray = mAssembler.putJSONObjectToArray(messageInfo);
                    messageInfo = mAssembler.putJSONArrayToObjcet("message_info", jsonArray);
                    SLog.d(TAG, "1) Message Info : " + messageInfo.toString());
                    jsonArrayList.add(messageInfo);
                    // Device info and start, end time
                    long _startTime = 0;
                    long _endTime = 0;
                    // The range comes from the first record's start and the last record's end. A
                    // null or empty list gives 0 for both.
                    if ((_infos != null) && (_infos.size() > 0)) {
                        int idx = _infos.size() - 1;
                        _startTime = _infos.get(0).getStartTime();
                        _endTime = _infos.get(idx).getEndTime();
                    }

                    JSONObject deviceInfo =
                            mAssembler.getDeviceInfoJSONObject(_deviceName, _startTime, _endTime, _lastSyncTime);
                    jsonArray = mAssembler.putJSONObjectToArray(deviceInfo);
                    deviceInfo = mAssembler.putJSONArrayToObjcet("device_info", jsonArray);
                    SLog.d(TAG, "2) Device Info : " + deviceInfo.toString());
                    jsonArrayList.add(deviceInfo);

                    JSONArray pedoStepCountJArray = new JSONArray();
                    // Because the null check is in the loop condition, a null list still produces
                    // a pedometer section with an empty array. sendMessageForSyncData omits the
                    // section in that case.
                    for (int i = 0; _infos != null && i < _infos.size(); i++) {
                        pedoStepCountJArray.put(mAssembler.getPedometerInfoJSONObject(_infos.get(i), mContext.getPackageName()));
                    }
                    JSONObject pedoStepCountJObj = mAssembler.putJSONArrayToObjcet("com.samsung.shealth.tracker.pedometer_step_count", pedoStepCountJArray);
                    jsonArrayList.add(pedoStepCountJObj);
                    // The loop reads entries back from the JSON array, so it runs zero times when
                    // there are no records.
                    for (int i = 0; i < pedoStepCountJArray.length(); i++) {
                        SLog.d(TAG, "3-" + (i + 1) + ") Pedometer info(s) : " + pedoStepCountJArray.get(i).toString());
                    }

                    // Add all data to JSONArray
                    JSONArray listJson = mAssembler.putJSONObjectToArray(jsonArrayList);
                    SLog.d(TAG, "4) Put all data to JSONARRAY : " + listJson.toString());

                    // Create wearable message body
                    WearableMessageBody wmb = new WearableMessageBody(SYNC_REQUEST, listJson);
                    // Make a JSONObject
                    JSONObject jsonBody = mAssembler.getBodyJSONObject(wmb);
                    SLog.d(TAG, "5) Wearable message to JSONObect : " + jsonBody.toString());

                    // Header
                    WearableMessageHeader wmh =
                            new WearableMessageHeader(REQUEST, "com.samsung.scharm.app.shealth.wearable.syncmanager", "com.samsung.android.app.shealth.wearable.syncmanager",
                                    4.51, 10033, _sequenceNumber, "DATA");
                    SLog.d(TAG, "6) Header = " + mAssembler.getHeaderJSONObject(wmh).toString());
                    // Make wearable message
                    WearableMessage wm = new WearableMessage(wmh, jsonBody);
                    String result = mAssembler.getSerializationStringData(wm);

                    // This call runs on the worker thread, so the send and its result stay off the
                    // caller's thread.
                    sendData(result, _sequenceNumber, sourceNode, destinationNode);
                } catch (JSONException e) {
                    Thread t = Thread.currentThread();
                    t.getUncaughtExceptionHandler().uncaughtException(t, new ParsingException(SYNC_DATA, _sequenceNumber));
                }
            }
        }).start();
    }

    private JSONArray createFakePedoData() {
        JSONArray pedoInfoArray = new JSONArray();
        JSONObject pedoInfo = null;
        String pedoStr = "{\"datauuid\":\"3e5c9ef8-4c20-44e6-97d8-d738c6a51ff8\",\"create_time\":0," +
            "\"update_time\":1551075631401,\"start_time\":0,\"end_time\":0," +
            "\"time_offset\":32400000,\"count\":50,\"run_step\":50,\"walk_step\":0," +
            "\"distance\":27.826658248901367,\"calorie\":2.411812663078308,\"version_code\":3}";
        try {
            pedoInfo = new JSONObject(pedoStr);
            pedoInfoArray.put(pedoInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pedoInfoArray;
    }

    /**
     * Called from receiveRequestFromSHealth for CHECK_STATUS. Like every dispatcher here, it reads
     * the list size once and then calls each callback in registration order on the current thread.
     */
    private void onCheckStatusReceived(int sequenceNumber) {
        if (this.mCallbackList != null) {
            int size = this.mCallbackList.size();
            for (int i = 0; i < size; i++) {
                this.mCallbackList.get(i).onCheckStatusReceived(sequenceNumber);
            }
            return;
        }
        SLog.c(this.TAG, "mCallbacklist is null");
    }

    /**
     * Called for REQUEST_DATA. The peer's last sync time is passed on unchanged, so callbacks can
     * choose which records to send back.
     */
    private void onRequestDataReceived(int sequenceNumber, long lastSyncTimeBySHealth) {
        if (this.mCallbackList != null) {
            int size = this.mCallbackList.size();
            for (int i = 0; i < size; i++) {
                this.mCallbackList.get(i).onRequestDataReceived(sequenceNumber, lastSyncTimeBySHealth);
            }
            return;
        }
        SLog.c(this.TAG, "mCallbacklist is null");
    }

    /**
     * Called for SYNC_DATA requests. From the shown caller, startTime and endTime are always 0 and
     * profile may be null.
     */
    private void onSyncDataReceived(Profile profile, int sequenceNumber, long startTime, long endTime) {
        if (this.mCallbackList != null) {
            int size = this.mCallbackList.size();
            for (int i = 0; i < size; i++) {
                this.mCallbackList.get(i).onSyncDataReceived(profile, sequenceNumber, startTime, endTime);
            }
            return;
        }
        SLog.c(this.TAG, "mCallbacklist is null");
    }

    /**
     * Called only when a CHECK_STATUS reply has the result SUCCESS, ignoring case.
     */
    private void onCheckStatusResponseReceived() {
        if (this.mCallbackList != null) {
            int size = this.mCallbackList.size();
            for (int i = 0; i < size; i++) {
                this.mCallbackList.get(i).onCheckStatusResponseReceived();
            }
            return;
        }
        SLog.c(this.TAG, "mCallbacklist is null");
    }

    /**
     * Public, so code outside this class can also raise the sync-success event. Inside it, the
     * caller is receiveResponseFromSHealth for a SYNC_DATA reply marked SUCCESS.
     */
    public void onSyncSuccessResponseReceived() {
        if (this.mCallbackList != null) {
            int size = this.mCallbackList.size();
            for (int i = 0; i < size; i++) {
                this.mCallbackList.get(i).onSyncSuccessResponseReceived();
            }
            return;
        }
        SLog.c(this.TAG, "mCallbacklist is null");
    }

    /**
     * Called only for a REQUEST_DATA reply whose result is SUCCESS.
     */
    private void onDataResponseReceived() {
        if (this.mCallbackList != null) {
            int size = this.mCallbackList.size();
            for (int i = 0; i < size; i++) {
                this.mCallbackList.get(i).onDataResponseReceived();
            }
            return;
        }
        SLog.c(this.TAG, "mCallbacklist is null");
    }

    /**
     * Receives every non-SUCCESS reply to one of the three known actions, with the action, the
     * result and the detailed result unchanged.
     */
    private void onErrorReceived(String action, String result, String detailedResult) {
        if (this.mCallbackList != null) {
            int size = this.mCallbackList.size();
            for (int i = 0; i < size; i++) {
                this.mCallbackList.get(i).onErrorReceived(action, result, detailedResult);
            }
            return;
        }
        SLog.c(this.TAG, "mCallbacklist is null");
    }

    /**
     * Called on the socket's callback thread when parsing inbound bytes fails. The action and
     * sequence number come from the ParsingException.
     */
    private void onDataParsingError(String action, int sequenceNumber) {
        if (this.mCallbackList != null) {
            int size = this.mCallbackList.size();
            for (int i = 0; i < size; i++) {
                this.mCallbackList.get(i).onDataParsingError(action, sequenceNumber);
            }
            return;
        }
        SLog.c(this.TAG, "mCallbacklist is null");
    }

    /**
     * Public and called with the raw bytes of every REQUEST addressed to this sync manager, after
     * the request handler's thread has been started.
     */
    public void onDebugProfileReceived(byte[] data) {
        if (this.mCallbackList != null) {
            int size = this.mCallbackList.size();
            for (int i = 0; i < size; i++) {
                this.mCallbackList.get(i).onDebugProfileReceived(data);
            }
            return;
        }
        SLog.c(this.TAG, "mCallbacklist is null");
    }

    /**
     * Reached when the socket reports a failed send, and when sendMessageSessionSyncData finds no
     * device session id. Callbacks cannot tell these two causes apart.
     */
    private void onSendDataTimeout() {
        if (this.mCallbackList != null) {
            int size = this.mCallbackList.size();
            for (int i = 0; i < size; i++) {
                this.mCallbackList.get(i).onSendDataTimeout();
            }
            return;
        }
        SLog.c(this.TAG, "mCallbacklist is null");
    }

    /**
     * Called synchronously at the start of sendMessageSessionSyncData, sendMessageForSyncData and
     * sendFakeDataToShealth, before their threads build anything.
     */
    private void onInsertDataFinished() {
        if (this.mCallbackList != null) {
            int size = this.mCallbackList.size();
            for (int i = 0; i < size; i++) {
                this.mCallbackList.get(i).onInsertDataFinished();
            }
            return;
        }
        SLog.c(this.TAG, "mCallbacklist is null");
    }

    public void sendMessageForError(String _deviceName, long _lastSyncTime, String _action, String _result, int _sequenceNumber) {
    }
}
