/*
 * Runs one end of a two-way byte channel over a pair of parcelled file descriptors and passes
 * incoming frames to registered listeners. Unparcelling starts a looper on a single-thread
 * executor and queues an init message. Once the looper's handler exists, it opens data streams on
 * both descriptors, starts a reader task, reports the connection and sends the init code to the
 * peer. Outgoing payloads go through sendData to the looper, where they are compressed,
 * Base64-encoded and written in 65535-byte chunks between marker strings. The reader reverses this
 * and posts each decoded payload back to the looper under its command code. The session, looper
 * thread and reader share the streams and the stopped and destroyed flags, and onDestroy closes
 * them all, returning early on repeat calls.
 */
package com.samsung.android.sdk.healthconnectivity.privileged.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.samsung.android.sdk.healthconnectivity.HealthConnectivityCapability;
import com.samsung.android.sdk.healthconnectivity.HealthConnectivityDevice;
import com.samsung.android.sdk.healthconnectivity.HealthConnectivityMessage;
import com.samsung.android.sdk.healthconnectivity.HealthConnectivitySession;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable so the descriptor pair, client id and both version numbers can cross a Binder call;
 * the session id is not carried, and each unparcelled copy draws a fresh one.
 */
public class ClientSession implements Parcelable {
    /**
     * Inbound end of the channel; SessionHandler wraps it in an AutoCloseInputStream, so closing
     * that stream also closes this descriptor.
     */
    private ParcelFileDescriptor readDescriptor;
    private ParcelFileDescriptor writeDescriptor;
    private String clientId;
    private String sessionId;
    private int serverLibVersion;
    private int clientLibVersion;
    /**
     * Prepended to every log line; the Parcel constructor includes the session id in it, the
     * public constructor does not.
     */
    private String logPrefix;

    private HealthConnectivityCapability.CapabilityListener capabilityListener = null;
    private HealthConnectivityDevice.DeviceListener deviceListener = null;
    private HealthConnectivitySession.SessionListener sessionListener = null;
    private HealthConnectivityMessage.MessageListener messageListener = null;

    /**
     * Created by the first SessionHandler that finds them null and reused afterwards; onDestroy
     * closes them even when no handler was ever built.
     */
    private InputStream readStream;
    private OutputStream writeStream;
    private TransferThread transferThread = null;
    /**
     * Set by onDestroy; the reader loop checks it only between frames, so a read already blocked
     * ends through its stream failing, not through this flag.
     */
    private boolean stopped = false;

    public static final Creator<ClientSession> CREATOR = new Creator<ClientSession>() {
        @Override
        public ClientSession createFromParcel(Parcel in) {
            return new ClientSession(in);
        }

        @Override
        public ClientSession[] newArray(int size) {
            return new ClientSession[size];
        }
    };

    /**
     * Field order must mirror writeToParcel exactly: read descriptor, write descriptor, client id,
     * client version, server version.
     */
    protected ClientSession(Parcel in) {
        // Preset so that a read failing before the last int leaves -1 here rather than 0.
        serverLibVersion = -1;

        try {
            readDescriptor = in.readFileDescriptor();
            writeDescriptor = in.readFileDescriptor();
            clientId = in.readString();
            clientLibVersion = in.readInt();
            serverLibVersion = in.readInt();
            // The session id is drawn fresh on this side and is never read from the parcel.
            sessionId = HealthConnectivityUtil.generateRandomId();
            logPrefix = "[CID : " + clientId + ", SID : " + sessionId + "] ClientSession(" + clientLibVersion + ") >> ";
            Log.d(LibraryInformation.PREFIX_TAG, logPrefix + "readFromParcel(), [HealthConnectivity] server version : " + serverLibVersion + ", client version : " + getClientLibVersion());

        } catch (Exception e) {
            // A failed read is only logged; construction goes on and the thread still starts, and
            // a descriptor left null makes SessionHandler throw, leaving the handler unset.
            Log.e(LibraryInformation.PREFIX_TAG, logPrefix + "Exception : " + e.toString());
            e.printStackTrace();
        }

        // executor is already set here because field initializers run before the constructor body;
        // the thread's run loop then holds the executor's single worker until its looper quits.
        transferThread = new TransferThread(this);
        executor.execute(transferThread);
        // Code 102 is the init message; it waits in pendingMessages until run() has built the
        // handler.
        final Message msg = new Message();
        msg.what = 102;
        transferThread.postMessage(msg);

    }

    /**
     * Only the Parcel constructor starts the transfer thread; on this path transferThread and
     * sessionId stay null.
     */
    public ClientSession(final String clientID, ParcelFileDescriptor read, ParcelFileDescriptor write, int clientLibVersion, int serverLibVersion) throws IllegalArgumentException {
        this.clientLibVersion = clientLibVersion;
        this.serverLibVersion = serverLibVersion;
        logPrefix = "[" + clientID + "] ClientSession(" + this.clientLibVersion + ") >> ";
        Log.d(LibraryInformation.PREFIX_TAG, logPrefix + "ClientSession()");

        clientId = clientID;
        if (read == null) {
            throw new IllegalArgumentException("read is null");
        }
        if (write == null) {
            throw new IllegalArgumentException("write is null");
        }

        readDescriptor = read;
        writeDescriptor = write;
    }

    /**
     * TransferThread is passed here only as a Runnable, so its run executes on this executor's
     * worker and the name given to the Thread object is not applied to that worker.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because onDestroy is reached from the caller, the looper and the reader threads,
     * and each must see an earlier teardown.
     */
    private volatile boolean destroyed = false;

    /**
     * Tells the session listener that this session is gone, then tears the session down.
     */
    private void sessionDisconnect() {
        Log.d(LibraryInformation.PREFIX_TAG, logPrefix + "sessionDisconnect() client session, session ID : " + sessionId);
        // Reached from the looper for code 103 and from the reader thread for the peer's timeout
        // and close markers; the listener is told before teardown starts.
        if (sessionListener != null) {
            sessionListener.onDisConnected(sessionId);
        } else {
            Log.e(LibraryInformation.PREFIX_TAG, logPrefix + "sessionDisconnect(), session listener is null, session ID : " + sessionId);
        }
        onDestroy();
    }

    /**
     * Each close sits in its own try block so that one failure does not skip the remaining steps.
     */
    public void onDestroy() {
        // Repeat calls return here; the reader's catch block depends on this after its blocked
        // read fails because the streams were closed.
        if (destroyed) {
            Log.d(LibraryInformation.PREFIX_TAG, logPrefix + "onDestroy() client session, session ID : " + sessionId + " >>> destroyed");
            return;
        }

        Log.d(LibraryInformation.PREFIX_TAG, logPrefix + "onDestroy() client session, session ID : " + sessionId);
        destroyed = true;

        // Set before the streams are closed, so the reader loop does not begin another frame after
        // the current one.
        stopped = true;
        try {
            if (transferThread != null) {
                try {
                    if (transferThread.looper != null) {
                        // quit ends Looper.loop in run() and drops any messages still queued, so
                        // posted but unhandled sends are lost.
                        transferThread.looper.quit();
                        transferThread.looper = null;
                    }
                } catch (Exception e) {
                    Log.e(LibraryInformation.PREFIX_TAG, logPrefix + "destroyLooper() exception 1 : " + e.toString());
                }
                SessionHandler handler = transferThread.handler;
                if (handler != null) {
                    try {
                        if (handler.dataOutput != null) {
                            // Closing the DataOutputStream and DataInputStream also closes
                            // writeStream and readStream beneath them, so the later closes of
                            // those streams act on streams already closed.
                            handler.dataOutput.close();
                        }
                    } catch (Exception e) {
                        Log.e(LibraryInformation.PREFIX_TAG, logPrefix + "destroyLooper() exception 2 : " + e.toString());
                    }
                    try {
                        if (handler.dataInput != null) {
                            handler.dataInput.close();
                        }
                    } catch (Exception e) {
                        Log.e(LibraryInformation.PREFIX_TAG, logPrefix + "destroyLooper() exception 3 : " + e.toString());
                    }
                    try {
                        // shutdownNow stops the reader executor from taking new tasks and
                        // interrupts the running ReadTask.
                        handler.readExecutor.shutdownNow();
                    } catch (Exception e) {
                        Log.e(LibraryInformation.PREFIX_TAG, logPrefix + "destroyLooper() exception 4 : " + e.toString());
                    }
                    // With the handler gone, later postMessage calls only add to pendingMessages
                    // and reach no looper.
                    transferThread.handler = null;
                }
            }
            executor.shutdownNow();
        } catch (Exception e) {
            Log.e(LibraryInformation.PREFIX_TAG, logPrefix + "onDestroy() exception 1, " + e.toString());
        }

        try {
            // Still needed when SessionHandler failed partway, for example after opening
            // readStream but finding no write descriptor, since no handler then exists to close
            // it.
            if (readStream != null) {
                readStream.close();
            }
        } catch (Exception e) {
            Log.e(LibraryInformation.PREFIX_TAG, logPrefix + "onDestroy() exception 2, " + e.toString());
        }
        try {
            if (writeStream != null) {
                writeStream.close();
            }
        } catch (Exception e) {
            Log.e(LibraryInformation.PREFIX_TAG, logPrefix + "onDestroy() exception 3, " + e.toString());
        }
    }

    public String getClientId() {
        return clientId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getServerLibVersion() {
        return serverLibVersion;
    }

    /**
     * sessionReady becomes true once init (code 102) has run on the looper; connectedNotified
     * records whether init itself delivered onConnected.
     */
    private boolean sessionReady = false;
    private boolean connectedNotified = false;

    public void setCapabilityListener(HealthConnectivityCapability.CapabilityListener listener) {
        Log.d(LibraryInformation.PREFIX_TAG, logPrefix + "setCapabilityListener()");
        capabilityListener = listener;
    }

    public void setSessionListener(HealthConnectivitySession.SessionListener listener) {
        Log.d(LibraryInformation.PREFIX_TAG, logPrefix + "setSessionListener()");
        sessionListener = listener;
    }

    /**
     * Lets a listener set after init still get onConnected: it fires only once init has finished
     * and only if init found no listener, and sessionListener must be non-null by then.
     */
    public void notifySessionListener() {
        if (sessionReady) {
            if (!connectedNotified) {
                sessionListener.onConnected(sessionId);
                Log.d(LibraryInformation.PREFIX_TAG, logPrefix + "mNotiSessionListener is false, mSessionListener.onConnected()");
            }
        }
    }

    public void setDeviceListener(HealthConnectivityDevice.DeviceListener listener) {
        Log.d(LibraryInformation.PREFIX_TAG, logPrefix + "setDeviceListener()");
        deviceListener = listener;
    }

    public void setMessageListener(HealthConnectivityMessage.MessageListener listener) {
        Log.d(LibraryInformation.PREFIX_TAG, logPrefix + "setMessageListener()");
        messageListener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeFileDescriptor(readDescriptor.getFileDescriptor());
            dest.writeFileDescriptor(writeDescriptor.getFileDescriptor());
            dest.writeString(clientId);
            dest.writeInt(clientLibVersion);
            dest.writeInt(serverLibVersion);
            Log.d(LibraryInformation.PREFIX_TAG, logPrefix + "writeToParcel");

        } catch (Exception e) {
            Log.e(LibraryInformation.PREFIX_TAG, logPrefix + "Exception : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The obj must be a byte[], since the cases that forward to the peer (105, 203, 401 to 404)
     * cast it to one before sendCommand.
     */
    public synchronized void sendData(int command, byte[] data) {
        Message msg = new Message();
        msg.what = command;
        msg.obj = data;
        transferThread.postMessage(msg);
    }

    /**
     * Its run prepares a Looper on the executor's worker, builds the SessionHandler there, replays
     * queued messages and then loops.
     */
    private static final class TransferThread extends Thread {

        /**
         * Static, so postMessage in every session of the process serializes on this one monitor.
         */
        private static final Object LOCK = new Object();

        private final ClientSession session;
        /**
         * Volatile because onDestroy reads and quits it from threads other than the one running
         * the loop.
         */
        private volatile Looper looper = null;
        private SessionHandler handler;
        /**
         * Holds messages posted before the handler exists, in posting order; only touched under
         * LOCK.
         */
        private List<Message> pendingMessages = new ArrayList<>();
        private TransferThread(ClientSession session) {
            super(LibraryInformation.PREFIX_TAG + session.logPrefix + " Client TransferThread");
            this.session = session;
        }

        @Override
        public final void run() {
            Log.d(LibraryInformation.PREFIX_TAG, session.logPrefix + "[THREAD | RUN]");
            // Needed because Looper.myLooper returns null on a thread with no prepared looper.
            Looper.prepare();
            looper = Looper.myLooper();

            synchronized (LOCK) {
                // When SessionHandler throws, handler stays null and the pending messages stay
                // in pendingMessages instead of being sent. The looper still runs, with
                // nothing to handle.
                if (this.handler == null) {
                    try {
                        this.handler = new SessionHandler(session, looper);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        session.executor.shutdownNow();
                    }
                    // Replays in posting order; the handler is now set, so each postMessage goes
                    // straight to sendMessage, and re-entering LOCK is allowed because Java
                    // monitors are reentrant.
                    if (this.handler != null && !pendingMessages.isEmpty()) {
                        for (Message message : pendingMessages) {
                            postMessage(message);
                        }
                        pendingMessages.clear();
                    }
                }
            }

            // Blocks until onDestroy quits the looper.
            Looper.loop();
            Log.d(LibraryInformation.PREFIX_TAG, session.logPrefix + "[THREAD | STOP]");
        }

        /**
         * Callable from any thread: it queues while the handler is missing and sends otherwise,
         * under the same lock that run() uses, so no message falls between the two.
         */
        private void postMessage(Message message) {
            synchronized (LOCK) {
                if (this.handler == null) {
                    pendingMessages.add(message);
                } else {
                    this.handler.sendMessage(message);
                }
            }
        }
    }


    /**
     * Runs on the transfer looper and owns the data streams and the reader executor; outgoing
     * writes happen here, blocking reads happen in ReadTask.
     */
    private static final class SessionHandler extends Handler {
        /**
         * Single worker that hosts ReadTask, so blocking reads never stall the looper.
         */
        ExecutorService readExecutor = Executors.newSingleThreadExecutor();
        DataInputStream dataInput;
        DataOutputStream dataOutput;
        private final WeakReference<ClientSession> sessionRef;
        /**
         * Refreshed from sessionRef at the start of each handleMessage; the other methods use the
         * value last stored.
         */
        private ClientSession clientSession;

        /**
         * Every failure, including the explicit throws inside, is rethrown as
         * IllegalStateException, which TransferThread.run catches.
         */
        SessionHandler(ClientSession session, Looper looper) {
            super(looper);
            try {
                this.sessionRef = new WeakReference<>(session);
                clientSession = sessionRef.get();
                if (clientSession == null) {
                    throw new IllegalStateException("exception create client session. client session is null.");
                }

                InputStream tempInput = null;
                if (clientSession.readDescriptor == null) {
                    Log.e(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "mReadSide is null");
                } else {
                    if (clientSession.readStream == null) {
                        ParcelFileDescriptor.AutoCloseInputStream temp = new ParcelFileDescriptor.AutoCloseInputStream(clientSession.readDescriptor);
                        clientSession.readStream = temp;
                    }
                    tempInput = clientSession.readStream;
                }

                OutputStream tempOutput = null;
                // The write side is opened only when the read side succeeded, so a missing read
                // descriptor leaves writeStream untouched.
                if (tempInput != null) {
                    if (clientSession.writeDescriptor == null) {
                        Log.e(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "mWriteSide is null");
                    } else {
                        if (clientSession.writeStream == null) {
                            ParcelFileDescriptor.AutoCloseOutputStream temp = new ParcelFileDescriptor.AutoCloseOutputStream(clientSession.writeDescriptor);
                            clientSession.writeStream = temp;
                        }
                        tempOutput = clientSession.writeStream;
                    }
                }

                if (tempInput == null || tempOutput == null) {
                    throw new IllegalStateException("input/output stream is null.");
                }

                // Every writeUTF here must pair with a readUTF on the peer: each string goes as a
                // two-byte length followed by modified UTF-8.
                dataInput = new DataInputStream(clientSession.readStream);
                dataOutput = new DataOutputStream(clientSession.writeStream);

            } catch (Exception e) {
                Log.e(LibraryInformation.PREFIX_TAG, (clientSession != null ? clientSession.logPrefix : null) + e.toString());
                throw new IllegalStateException("exception create client session.");
            }
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            clientSession = sessionRef.get();
            if (clientSession == null) {
                Log.e(LibraryInformation.PREFIX_TAG, "[HANDLE | ERROR] mClientSession is null");
                return;
            }

            Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | START], msg.what : " + msg.what);

            switch (msg.what) {
                // session
                case 105:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | UPDATE_TIMER]");
                    sendCommand(msg.what, (byte[]) msg.obj);
                    break;

                case 102:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | INIT] client session init complete.");
                    // The reader starts before the connection is reported and before 102 goes to
                    // the peer, so the peer's reply can be read; sessionReady is set only after
                    // the listener call, so notifySessionListener called inside onConnected does
                    // not fire again.
                    readExecutor.execute(new ReadTask());
                    if (clientSession.sessionListener != null) {
                        clientSession.connectedNotified = true;
                        clientSession.sessionListener.onConnected(clientSession.sessionId);
                    } else {
                        Log.w(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | INIT] mClientSession.mSessionListener is null.");
                    }
                    clientSession.sessionReady = true;
                    // sendCommand always compresses and frames a payload, so init sends a fixed
                    // placeholder.
                    sendCommand(msg.what, "empty_data".getBytes());
                    break;

                case 103:
                    Log.w(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | FINISH] session was closed.");
                    // Writes the close marker as a bare string with no frame, which the peer's
                    // reader matches as the first string of its next read.
                    sendFinishData2("[SAMSUNG_HEALTH_WEARABLE] SESSION CLOSED");
                    clientSession.sessionDisconnect();
                    break;

                // device
                case 301:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | DEVICE] request from samsung health");
                    if (clientSession.deviceListener != null) {
                        clientSession.deviceListener.onRequested();
                    } else {
                        Log.w(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | MESSAGE] device listener is null.");
                    }
                    break;

                // capability
                case 201:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | CAPABILITY] request received shealth capability");
                    String receivedClientRequest = (String) msg.obj;
                    if (clientSession.capabilityListener != null) {
                        // The payload is the decoded String from ReadTask and is passed on as
                        // bytes in the platform default charset.
                        clientSession.capabilityListener.onReceived(receivedClientRequest.getBytes(), receivedClientRequest.length());
                    } else {
                        Log.e(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | ERROR] capability listener is null");
                    }
                    break;

                case 202:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | CAPABILITY] response received shealth capability");
                    String received = (String) msg.obj;
                    if (clientSession.capabilityListener != null) {
                        // Every response is reported with the SUCCESS ordinal; no other result
                        // code is derived here.
                        clientSession.capabilityListener.onResponsed(HealthConnectivityCapability.ResultCode.SUCCESS.ordinal(), received.getBytes(), received.length());
                    } else {
                        Log.e(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | ERROR] capability listener is null");
                    }
                    break;

                case 203:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | CAPABILITY] client request.");
                    sendCommand(msg.what, (byte[]) msg.obj);
                    break;

                // messaging
                case 401:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | MESSAGE] request client");
                    sendCommand(msg.what, (byte[]) msg.obj);
                    break;

                case 402:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | MESSAGE] request only client");
                    sendCommand(msg.what, (byte[]) msg.obj);
                    break;

                case 403:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | MESSAGE] response client");
                    sendCommand(msg.what, (byte[]) msg.obj);
                    break;

                case 404:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | MESSAGE] error client");
                    sendCommand(msg.what, (byte[]) msg.obj);
                    break;

                case 451:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | MESSAGE] request server");
                    String receivedServerRequest = (String) msg.obj;
                    // All four server-side codes take this same path, so the listener gets only
                    // the JSON payload, not the code that carried it.
                    receiveWearableMessage(receivedServerRequest);
                    break;

                case 452:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | MESSAGE] request only server");
                    String receivedServerRequestOnly = (String) msg.obj;
                    receiveWearableMessage(receivedServerRequestOnly);
                    break;

                case 453:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | MESSAGE] response server");
                    String receivedServerResponse = (String) msg.obj;
                    receiveWearableMessage(receivedServerResponse);
                    break;

                case 454:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | MESSAGE] error server");
                    String receivedServerError = (String) msg.obj;
                    receiveWearableMessage(receivedServerError);
                    break;

                default:
                    Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | ERROR] not support message : " + msg.what);
                    break;
            }
            Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | FINISH], msg.what : " + msg.what);
        }

        private final class ReadTask implements Runnable {
            private SessionHandler owner = SessionHandler.this;

            @Override
            public final void run() {
                try {
                    // Renames the reader executor's worker so its log lines identify the session.
                    Thread.currentThread().setName(owner.clientSession.logPrefix);
                    while (!owner.clientSession.stopped) {
                        // The first string of each frame selects the case; any other string is
                        // logged and skipped, and the next string read is treated as a new frame
                        // start.
                        String command_start = owner.dataInput.readUTF();
                        Log.d(LibraryInformation.PREFIX_TAG, owner.clientSession.logPrefix + "receive data : " + command_start);

                        if ("[SAMSUNG_HEALTH_WEARABLE] SEND DATA START".equals(command_start)) {
                            // Header fields arrive as decimal strings; a non-numeric one throws
                            // NumberFormatException, which ends the loop through the catch below.
                            int command = Integer.parseInt(owner.dataInput.readUTF());
                            int dataSize = Integer.parseInt(owner.dataInput.readUTF());
                            int chunkSize = Integer.parseInt(owner.dataInput.readUTF());
                            Log.d(LibraryInformation.PREFIX_TAG, owner.clientSession.logPrefix + "receive data command : " + command + ", data size : " + dataSize + ", chunk size : " + chunkSize);

                            // Must match the sender's formula: size 70000 gives 70000 / 65535 + 1
                            // = 2 chunks, and size 65535 also gives 2, the second of length 0;
                            // anything else throws and the session is destroyed.
                            if (dataSize < 0 || chunkSize != (dataSize / 65535) + 1) {
                                throw new IOException("invalid data header, data size : " + dataSize + ", chunk size : " + chunkSize);
                            }

                            ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
                            byte[] chunk = new byte[65535];
                            int remaining = dataSize;
                            for (int i = 0; i < chunkSize; i++) {
                                // With 70000 bytes the loop reads 65535 and then min(4465, 65535)
                                // = 4465, reusing one 65535-byte buffer.
                                int length = Math.min(remaining, 65535);
                                owner.dataInput.readFully(chunk, 0, length);
                                readBuffer.write(chunk, 0, length);
                                remaining -= length;
                            }
                            byte[] readData = readBuffer.toByteArray();
                            // Reverses sendCommand: Base64 first, then decompression, giving the
                            // String payload.
                            String resultData = HealthConnectivityUtil.decompress(Base64.decode(readData, Base64.NO_WRAP));
                            Log.d(LibraryInformation.PREFIX_TAG, owner.clientSession.logPrefix + "receive result data size : " + resultData.length());

                            // The finish marker is read to keep the stream aligned; its value is
                            // only logged.
                            String command_end = owner.dataInput.readUTF();
                            Log.d(LibraryInformation.PREFIX_TAG, owner.clientSession.logPrefix + "receive data finish : " + command_end);

                            final Message msg = new Message();
                            msg.what = command;
                            msg.obj = resultData;
                            // Posted back to the looper under the peer's command code, so the
                            // handler receives a String obj.
                            owner.clientSession.transferThread.postMessage(msg);

                        } else if ("[SAMSUNG_HEALTH_WEARABLE] TIME_OUT".equals(command_start)) {
                            Log.d(LibraryInformation.PREFIX_TAG, owner.clientSession.logPrefix + "TIME_OUT, SESSION_CLOSED");
                            // Called from the reader thread, so it writes to dataOutput at the
                            // same time the looper may be writing. The handler is read once:
                            // onDestroy may already have nulled it, and the listener below must
                            // still be told.
                            SessionHandler handler = owner.clientSession.transferThread.handler;
                            if (handler != null) {
                                handler.sendFinishData2("[SAMSUNG_HEALTH_WEARABLE] TIME_OUT");
                            }

                            owner.clientSession.sessionDisconnect();
                            break;
                        } else if ("[SAMSUNG_HEALTH_WEARABLE] SESSION CLOSED".equals(command_start)) {
                            Log.d(LibraryInformation.PREFIX_TAG, owner.clientSession.logPrefix + "SESSION_CLOSED");
                            // The peer closed first, so nothing is written back before
                            // disconnecting.
                            owner.clientSession.sessionDisconnect();
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(LibraryInformation.PREFIX_TAG, owner.clientSession.logPrefix + "ReadTask exception : " + e.toString());
                    owner.clientSession.onDestroy();
                } finally {
                    // Runs on every exit from the loop, whether by break or by exception.
                    if (owner.dataInput != null) {
                        try {
                            owner.dataInput.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.w(LibraryInformation.PREFIX_TAG, owner.clientSession.logPrefix + "run stop");
            }
        }

        /**
         * Parses the payload as JSON only to check it and passes on its re-serialized form, so the
         * listener gets JSONObject.toString output as UTF-8 bytes with the byte count; text that
         * is not a JSON object is logged and dropped.
         */
        private void receiveWearableMessage(String receivedWearableMessage) {
            if (receivedWearableMessage == null) {
                Log.e(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "receivedWearableMessage is null.");
                return;
            }

            if (clientSession.messageListener == null) {
                Log.e(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "message listener is null.");
                return;
            }

            JSONObject received;

            try {
                received = new JSONObject(receivedWearableMessage);
                byte[] result = received.toString().getBytes(StandardCharsets.UTF_8);
                clientSession.messageListener.onReceived(result, result.length);
                Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "receivedWearableMessage(), onResult");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "receivedWearableMessage(), JSONException.");
            }
        }

        /**
         * Compresses, Base64-encodes and writes one frame: start marker, command, size and chunk
         * count as strings, the bytes in chunks of at most 65535, then the finish marker. For
         * 150000 encoded bytes, 150000 / 65535 + 1 = 3 chunks of 65535, 65535 and 18930.
         */
        private void sendCommand(int command, byte[] data) {
            byte[] sendData = HealthConnectivityUtil.compress(data);
            sendData = Base64.encode(sendData, Base64.NO_WRAP);
            int sendDataSize = sendData.length;
            int chunkSize = (sendDataSize / 65535) + 1;

            Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | SEND DATA] command : " + command + ", data size : " + sendDataSize + ", chunk size : " + chunkSize);

            try {
                dataOutput.writeUTF("[SAMSUNG_HEALTH_WEARABLE] SEND DATA START");
                dataOutput.writeUTF(String.valueOf(command));
                dataOutput.writeUTF(String.valueOf(sendDataSize));
                dataOutput.writeUTF(String.valueOf(chunkSize));

                int sendDataOffset = 0;
                for (int i = 0; i < chunkSize; i++) {
                    // The last chunk takes whatever remains, which is 0 bytes when the size is an
                    // exact multiple of 65535, matching the reader's count.
                    if (i == chunkSize - 1) {
                        dataOutput.write(sendData, sendDataOffset, sendDataSize - sendDataOffset);
                    } else {
                        dataOutput.write(sendData, sendDataOffset, 65535);
                        sendDataOffset += 65535;
                    }
                }
                dataOutput.writeUTF("[SAMSUNG_HEALTH_WEARABLE] SEND DATA FINISH");
                dataOutput.flush();
                Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | SEND DATA] complete, command : " + command);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "[HANDLE | ERROR] sendData exception : " + e.toString());
                try {
                    dataOutput.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                clientSession.onDestroy();
            }
        }

        /**
         * Writes a single marker string with no frame around it; a failure causes the same
         * teardown as in sendCommand.
         */
        private void sendFinishData2(String command) {
            Log.d(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "sendFinishData()");

            try {
                dataOutput.writeUTF(command);
                dataOutput.flush();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LibraryInformation.PREFIX_TAG, clientSession.logPrefix + "sendFinishData(), exception : " + e.toString());
                try {
                    dataOutput.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                clientSession.onDestroy();
            }
        }
    }

    /**
     * Returns this library's build constant, not the clientLibVersion field read from the parcel.
     */
    public int getClientLibVersion() {
        return LibraryInformation.VERSION_PRIVATE;
    }


}
