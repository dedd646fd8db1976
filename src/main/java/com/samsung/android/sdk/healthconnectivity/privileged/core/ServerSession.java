/*
 * Runs the server end of a two-pipe link to a client library session, framing, compressing and
 * Base64-encoding outbound payloads and turning inbound frames into listener callbacks. The
 * constructor builds both pipes, keeps one end of each and gives the other ends to a
 * ClientSession. It then starts a TransferThread whose Looper drives a SessionHandler that
 * performs the writes. The handler's ReadTask blocks on the input pipe and posts each decoded
 * frame back to the handler as a Message keyed by its command. A delayed message 104 acts as an
 * inactivity timer, re-armed on each send and each received frame, and destroy() is the shared
 * teardown.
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

import com.samsung.android.sdk.healthconnectivity.HealthConnectivitySession;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerSession implements Parcelable {

    /**
     * Receives a client's capability JSON on the transfer thread, when a frame with command 203 is
     * handled.
     */
    public interface CapabilityListener {
        void onReceived(String clientId, JSONObject capability);
    }

    /**
     * Receives JSON parsed from frames with commands 401 to 404, on the transfer thread; the
     * constructor requires it only for the wearable device category.
     */
    public interface MessageListener {
        void onReceived(JSONObject message);
    }


    private HealthConnectivitySession.SessionListener sessionListener = null;
    private CapabilityListener capabilityListener = null;
    private MessageListener messageListener = null;

    private ParcelFileDescriptor readDescriptor;
    private ParcelFileDescriptor writeDescriptor;

    private InputStream inputStream;
    private OutputStream outputStream;

    private TransferThread transferThread = null;

    /**
     * Single-thread executor that hosts the TransferThread and so the session's Looper; destroy()
     * shuts it down with shutdownNow.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private int clientLibVersion = -1;
    private HealthConnectivitySession.SessionCategory clientSessionCategory;
    private ClientSession clientSession;
    private String clientId;
    /**
     * Changed only through setSessionStatus; it starts at 203, which the status log lines label
     * disconnected.
     */
    private int sessionStatus = 203;
    private String logPrefix;

    public static final Parcelable.Creator<ServerSession> CREATOR = new Parcelable.Creator<ServerSession>() {
        public ServerSession createFromParcel(Parcel in) {
            return new ServerSession(in);
        }

        public ServerSession[] newArray(int size) {
            return new ServerSession[size];
        }
    };


    /**
     * Validates arguments, creates the pipes and starts the transfer thread. Any exception after
     * validation is printed and rethrown as IllegalStateException, so callers only have to handle
     * two exception types. Message 101 is queued before the thread has necessarily built its
     * handler, so it can land in the pending list and be flushed once run() creates the handler.
     */
    public ServerSession(String clientId, HealthConnectivitySession.SessionListener sessionListener,
                         CapabilityListener capabilityListener, MessageListener messageListener, int sessionId,
                         int clientLibVersion, HealthConnectivitySession.SessionCategory sessionCategory, String clientPackageName)
            throws IllegalArgumentException, IllegalStateException {
        if (clientId == null || sessionListener == null || capabilityListener == null || sessionCategory == null) {
            throw new IllegalArgumentException("parameter is null.");
        }
        // The wearable category delivers messages 401 to 404 to messageListener, so it must be
        // present there; other categories may pass null.
        if (HealthConnectivitySession.SessionCategory.WEARABLE_DEVICE == sessionCategory && messageListener == null) {
            throw new IllegalArgumentException("messageListener is null.");
        }

        this.sessionListener = sessionListener;
        this.capabilityListener = capabilityListener;
        this.messageListener = messageListener;
        this.clientLibVersion = clientLibVersion;
        this.clientSessionCategory = sessionCategory;

        logPrefix = "[" + clientPackageName + " / " + clientId + "] ServerSession(" + sessionId + ") >> ";

        Log.d("[HealthConnectivity]", logPrefix + "ServerSession(), [HealthConnectivity] server version : 139, client version : " + clientLibVersion);

        this.clientId = clientId;

        try {
            // createPipe returns {read end, write end}. The server keeps the write end of the
            // first pipe and the read end of the second, and the client gets the opposite ends, so
            // each pipe carries data one way only.
            ParcelFileDescriptor[] serverToClientPipe = ParcelFileDescriptor.createPipe();
            ParcelFileDescriptor[] clientToServerPipe = ParcelFileDescriptor.createPipe();

            ParcelFileDescriptor clientReadDescriptor = serverToClientPipe[0];
            writeDescriptor = serverToClientPipe[1];
            readDescriptor = clientToServerPipe[0];
            ParcelFileDescriptor clientWriteDescriptor = clientToServerPipe[1];

            // Auto-close streams close their descriptor when closed, so closing these streams
            // (directly or through the Data streams wrapping them) also releases readDescriptor
            // and writeDescriptor.
            inputStream = new ParcelFileDescriptor.AutoCloseInputStream(readDescriptor);
            outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(writeDescriptor);

            transferThread = new TransferThread(this);
            executor.execute(transferThread);

            // Message 101 makes the handler start ReadTask, so reading begins as soon as the
            // looper dispatches its first message.
            Message message = new Message();
            message.what = 101;
            transferThread.enqueueMessage(message);

            // If run() has not yet built the handler, this only logs a warning; run() arms the
            // timer itself after flushing pending messages.
            transferThread.updateTimer();

            // The client end receives the other two pipe ends and the value 139, which
            // getServerLibVersion and the constructor log report as the server version.
            clientSession = new ClientSession(clientId, clientReadDescriptor, clientWriteDescriptor, sessionId, 139);

        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("exception create server session.");
        }
    }

    public String getClientId() {
        return this.clientId;
    }

    public int getClientLibVersion() {
        return this.clientLibVersion;
    }

    public HealthConnectivitySession.SessionCategory getClientSessionCategory() {
        return this.clientSessionCategory;
    }

    public void setSessionStatus(int status) {
        sessionStatus = status;
        Log.d("[HealthConnectivity]", logPrefix + "[SESSION STATUS] 201(connected), 202(connecting), 203(disconnected), client ID : " + clientId + ", set status : " + sessionStatus);
    }

    public int getSessionStatus() {
        Log.d("[HealthConnectivity]", logPrefix + "[SESSION STATUS] 201(connected), 202(connecting), 203(disconnected), client ID : " + clientId + ", get status : " + sessionStatus);
        return sessionStatus;
    }


    /**
     * Checked by ReadTask's loop on the read thread and set once by destroy() to end that loop.
     */
    private boolean stopped = false;
    /**
     * Lets destroy() run its teardown once, even when the handler, the read task and a failed
     * write each reach it.
     */
    private volatile boolean destroyed = false;

    /**
     * Sets stopped before closing anything so the read loop condition ends it. It quits the looper
     * and closes the handler's streams before the session's own streams. Each step sits in its own
     * try block, so a failure in one step still lets the later closes run. It does not call
     * sessionListener; sessionDisconnect does that before calling it.
     */
    private void destroy() {
        if(destroyed) {
            Log.d("[HealthConnectivity]", logPrefix + "onDestroy() server session, client ID : " + clientId + " >>> destroyed");
            return;
        }
        Log.d("[HealthConnectivity]", logPrefix + "onDestroy() server session, client ID : " + clientId);
        destroyed = true;
        stopped = true;

        try {
            if (transferThread != null) {
                transferThread.destroyLooper();
            }
            executor.shutdownNow();
        } catch (Exception e) {
            Log.e("[HealthConnectivity]", logPrefix + "onDestroy() exception 1, " + e.toString());
        }

        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e("[HealthConnectivity]", logPrefix + "onDestroy() exception 2, " + e.toString());
        }

        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
            Log.e("[HealthConnectivity]", logPrefix + "onDestroy() exception 3, " + e.toString());
        }
    }

    // notifies the listener of the disconnection, then releases the session
    private void sessionDisconnect() {
        Log.d("[HealthConnectivity]", logPrefix + "sessionDisconnect() server session, client ID : " + clientId);
        if (sessionListener != null) {
            sessionListener.onDisConnected(clientId);
        } else {
            Log.e("[HealthConnectivity]", logPrefix + "sessionDisconnect(), session listener is null, client ID : " + clientId);
        }
        destroy();
    }

    /**
     * The client end built by the constructor; it is not set on instances rebuilt from a Parcel.
     */
    public ClientSession getClientSession() {
        return clientSession;
    }

    public int getServerLibVersion() {
        return 139;
    }


    /**
     * Only queues the payload; the handler thread later compresses, encodes and writes it. Only
     * commands whose handler case writes data (201, 202, 301 and 451 to 454) reach the pipe. Each
     * call also restarts the 30-second inactivity timer, and synchronized keeps the enqueue and
     * the timer reset of one call together.
     */
    public synchronized void sendData(int what, byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("parameter is null.");
        }

        Message message = new Message();
        message.what = what;
        message.obj = data;

        transferThread.enqueueMessage(message);

        transferThread.updateTimer();
    }


    /**
     * Message 106 destroys the session on the handler thread without calling onDisConnected,
     * unlike the 103 and timeout paths.
     */
    public synchronized void closeSession() {
        Message message = new Message();
        message.what = 106;
        transferThread.enqueueMessage(message);
    }


    /**
     * Writes the server's own read and write descriptors, in that order; the Parcel constructor
     * reads them back in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFileDescriptor(readDescriptor.getFileDescriptor());
        dest.writeFileDescriptor(writeDescriptor.getFileDescriptor());
    }

    @Override
    public int describeContents() {
        return 0;
    }




    /**
     * Restores only the two descriptors; listeners, streams, the transfer thread and the client
     * session stay unset on this instance.
     */
    public ServerSession(Parcel in) {
        readDescriptor = in.readFileDescriptor();
        writeDescriptor = in.readFileDescriptor();
    }


    /**
     * Hosts the session's Looper and owns the handler. Messages sent before the handler exists are
     * buffered in pendingMessages under the lock, so callers need not wait for run() to start.
     */
    private static final class TransferThread extends Thread {
        /**
         * Static, so every TransferThread in the process shares one lock, serialising handler
         * creation and enqueueing across all sessions.
         */
        private static final Object lock = new Object();

        private SessionHandler handler = null;
        private volatile Looper looper = null;

        private List<Message> pendingMessages = new ArrayList<>();

        private final ServerSession session;
        private String logPrefix;


        TransferThread(ServerSession server) {
            super("[HealthConnectivity] Server TransferThread, ID : " + server.clientId);
            this.session = server;
            this.logPrefix = session.logPrefix;
        }


        @Override
        public final void run() {
            Log.d("[HealthConnectivity]", logPrefix + "[THREAD | RUN]");
            // The looper must be prepared on this thread before a handler can be built on it.
            Looper.prepare();
            looper = Looper.myLooper();
            synchronized (lock) {
                // the handler is created only once; messages queued before that are delivered now
                if (handler == null) {
                    try {
                        // If the handler cannot be built, the executor is shut down and handler
                        // stays null, so enqueueMessage keeps buffering.
                        handler = new SessionHandler(session, looper);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        session.executor.shutdownNow();
                    }
                    if (!pendingMessages.isEmpty()) {
                        // Java monitors are reentrant, so calling enqueueMessage while holding the
                        // lock does not block. With the handler set, buffered messages are sent in
                        // the order they were queued.
                        for(Message m : pendingMessages) {
                            enqueueMessage(m);
                        }
                        pendingMessages.clear();
                        // Arms the timer that the constructor's earlier updateTimer call could not
                        // arm while handler was null.
                        updateTimer();
                    }
                }
            }
            // Dispatches messages to the handler until destroyLooper quits the looper.
            Looper.loop();
            Log.d("[HealthConnectivity]", session.logPrefix + "[THREAD | STOP]");
        }


        /**
         * The null check and the buffering or sending happen under the same lock as handler
         * creation in run(), so a message cannot slip in between and be lost.
         */
        final void enqueueMessage(Message message) {
            synchronized (lock) {
                if (handler == null) {
                    pendingMessages.add(message);
                } else {
                    handler.sendMessage(message);
                }
            }
        }


        /**
         * Removes any pending 104 and posts a new one 30000 ms ahead, so the timeout fires only
         * after 30 seconds with no send and no received frame. Example: a send at t=0 and a
         * received frame at t=20 s move the timeout to t=50 s.
         */
        final void updateTimer() {
            if (handler == null) {
                Log.w("[HealthConnectivity]", logPrefix + "Handler is null. Timer is not update.");
                return;
            }
            try {
                handler.removeMessages(104);
                Message msg = handler.obtainMessage(104);
                handler.sendMessageDelayed(msg, 30000L);
                Log.d("[HealthConnectivity]", logPrefix + "Timer is updated, client ID : " + session.clientId);

            } catch (Exception e) {
                Log.e("[HealthConnectivity]", logPrefix + "updateTimer() exception : " + e.toString());
            }
        }

        /**
         * Quits the looper, then closes the handler's Data streams, which also closes the session
         * pipe streams they wrap, and interrupts the read executor. handler is cleared last, so a
         * later updateTimer only logs.
         */
        final void destroyLooper() {
            try {
                if (looper != null) {
                    looper.quit();
                    looper = null;
                }
            } catch (Exception e) {
                Log.e("[HealthConnectivity]", session.logPrefix + "destroyLooper() exception 1 : " + e.toString());
            }
            if (handler != null) {
                try {
                    if (handler.dataOutput != null) {
                        handler.dataOutput.close();
                    }
                } catch (Exception e) {
                    Log.e("[HealthConnectivity]", session.logPrefix + "destroyLooper() exception 2 : " + e.toString());
                }
                try {
                    if (handler.dataInput != null) {
                        handler.dataInput.close();
                    }
                } catch (Exception e) {
                    Log.e("[HealthConnectivity]", session.logPrefix + "destroyLooper() exception 3 : " + e.toString());
                }
                try {
                    handler.readExecutor.shutdownNow();
                } catch (Exception e) {
                    Log.e("[HealthConnectivity]", session.logPrefix + "destroyLooper() exception 4 : " + e.toString());
                }
                handler = null;
            }
        }
    }


    /**
     * Runs on the transfer thread. Except for the session-closed echo that ReadTask writes from
     * its own thread, every frame and marker goes out through this handler, so frames queued by
     * different callers are written one after another.
     */
    private static final class SessionHandler extends Handler {
        private final WeakReference<ServerSession> sessionRef;
        private ServerSession session;
        private String logPrefix;

        /**
         * Separate single-thread executor for ReadTask, so blocking reads never stall the looper
         * thread.
         */
        ExecutorService readExecutor = Executors.newSingleThreadExecutor();
        DataInputStream dataInput;
        DataOutputStream dataOutput;

        /**
         * Wraps the session's pipe streams in Data streams for the UTF markers. Any exception
         * becomes IllegalStateException, which run() catches.
         */
        SessionHandler(ServerSession session, Looper looper) {
            super(looper);
            try {
                sessionRef = new WeakReference<>(session);
                this.session = sessionRef.get();
                this.logPrefix = this.session.logPrefix;
                dataInput = new DataInputStream(this.session.inputStream);
                dataOutput = new DataOutputStream(this.session.outputStream);

            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalStateException("exception create server session.");
            }
        }


        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Re-reads the weak reference on every message and drops the message if the session
            // has been collected.
            session = sessionRef.get();
            if (session == null) {
                Log.e("[HealthConnectivity]", logPrefix + "[HANDLE | ERROR] mServerSession is null");
                return;
            }

            Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | START], msg.what : " + msg.what);

            switch (msg.what) {
                // First message after construction; starts the blocking reader once per session.
                case 101: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | INIT] server session init complete.");

                    readExecutor.execute(new ReadTask());
                    break;
                }

                // Whether it arrives as a received frame or a queued message, 102 reports the
                // connection to sessionListener.
                case 102: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | INIT] client session init complete.");

                    session.sessionListener.onConnected(session.clientId);
                    break;
                }

                case 103: {
                    Log.w("[HealthConnectivity]", logPrefix + "[HANDLE | FINISH] server session was closed.");

                    session.sessionDisconnect();

                    break;
                }

                // Writes the timeout marker to the peer before notifying the listener and
                // destroying the session.
                case 104: {
                    Log.w("[HealthConnectivity]", logPrefix + "[HANDLE | TIME_OUT]");

                    sendFinishData("[SAMSUNG_HEALTH_WEARABLE] TIME_OUT");

                    session.sessionDisconnect();

                    break;
                }

                // Only logs; the timer itself is reset by updateTimer, not by this case.
                case 105: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | UPDATE_TIMER] timer was updated.");
                    break;
                }

                case 106: {
                    Log.w("[HealthConnectivity]", logPrefix + "[HANDLE | FINISH] server session was closed(self).");

                    session.destroy();

                    break;
                }

                // Commands 201, 202, 301 and 451 to 454 carry byte[] payloads from the public
                // sendData and are written to the pipe as frames.
                case 201: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | CAPABILITY] request shealth capability");

                    sendData(msg.what, (byte[]) msg.obj);

                    break;
                }

                case 202: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | CAPABILITY] response shealth capability");

                    sendData(msg.what, (byte[]) msg.obj);

                    break;
                }

                // Commands 203 and 401 to 404 carry String payloads decoded by ReadTask and are
                // parsed as JSON; a parse failure is logged and the session keeps running.
                case 203: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | CAPABILITY] request received client capability");

                    String jsonData = (String) msg.obj;
                    if (jsonData != null) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(jsonData);
                            session.capabilityListener.onReceived(session.clientId, jsonObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("[HealthConnectivity]", logPrefix + "receivedCapability(), JSONException.");
                        }
                    } else {
                        Log.e("[HealthConnectivity]", logPrefix + "received capability is null.");
                    }

                    break;
                }

                case 301: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | DEVICE] request from samsung health");

                    sendData(msg.what, (byte[]) msg.obj);

                    break;
                }

                case 401: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | MESSAGE] request client");

                    receiveWearableMessage((String) msg.obj);

                    break;
                }

                case 402: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | MESSAGE] request only client");

                    receiveWearableMessage((String) msg.obj);

                    break;
                }

                case 403: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | MESSAGE] response client");

                    receiveWearableMessage((String) msg.obj);

                    break;
                }

                case 404: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | MESSAGE] error client");

                    receiveWearableMessage((String) msg.obj);

                    break;
                }

                case 451: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | MESSAGE] request server");

                    sendData(msg.what, (byte[]) msg.obj);

                    break;
                }

                case 452: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | MESSAGE] request only server");

                    sendData(msg.what, (byte[]) msg.obj);

                    break;
                }

                case 453: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | MESSAGE] response server");

                    sendData(msg.what, (byte[]) msg.obj);

                    break;
                }

                case 454: {
                    Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | MESSAGE] error server");

                    sendData(msg.what, (byte[]) msg.obj);

                    break;
                }

                // Unknown commands are logged and ignored; the session stays open.
                default: {
                    Log.w("[HealthConnectivity]", logPrefix + "[HANDLE | ERROR] not support message : " + msg.what);
                    break;
                }
            }

            Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | FINISH], msg.what : " + msg.what);
        }

        /**
         * A null message, malformed JSON or a missing listener is logged and the message is
         * dropped.
         */
        private void receiveWearableMessage(String receivedMessage) {
            if (receivedMessage != null) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(receivedMessage);
                    if (session.messageListener != null) {
                        session.messageListener.onReceived(jsonObject);
                        Log.d("[HealthConnectivity]", logPrefix + "receivedWearableMessage(), onResult");
                    } else {
                        Log.e("[HealthConnectivity]", logPrefix + "mServerSession.mMessageListener is null.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("[HealthConnectivity]", logPrefix + "receivedWearableMessage(), JSONException.");
                }
            } else {
                Log.e("[HealthConnectivity]", logPrefix + "receivedWearableMessage is null.");
            }
        }

        /**
         * Frame layout: start marker; command, Base64 length and chunk count, each as a writeUTF
         * string; the raw Base64 bytes in 65535-byte chunks; finish marker. loopCount is
         * size/65535 + 1, and the last chunk takes whatever is left. For example, 70000 bytes
         * gives two chunks of 65535 and 4465, exactly 65535 gives a full chunk then an empty one,
         * and 0 gives one empty chunk. ReadTask checks the same formula.
         */
        private void sendData(int command, byte[] data) {
            byte[] compData = HealthConnectivityUtil.compress(data);
            byte[] baseData = Base64.encode(compData, Base64.NO_WRAP);
            int size = baseData.length;
            int loopCount = size / 65535 + 1;
            Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | SEND DATA] command : " + command + ", data size : " + size + ", chunk size : " + loopCount);
            try {
                dataOutput.writeUTF("[SAMSUNG_HEALTH_WEARABLE] SEND DATA START");
                dataOutput.writeUTF(String.valueOf(command));
                dataOutput.writeUTF(String.valueOf(size));
                dataOutput.writeUTF(String.valueOf(loopCount));

                int offset = 0;
                for (int i = 0; i < loopCount; i++) {
                    if (i == loopCount - 1) {
                        dataOutput.write(baseData, offset, size - offset);
                    } else {
                        dataOutput.write(baseData, offset, 65535);
                        offset += 65535;
                    }
                }
                dataOutput.writeUTF("[SAMSUNG_HEALTH_WEARABLE] SEND DATA FINISH");
                dataOutput.flush();

                Log.d("[HealthConnectivity]", logPrefix + "[HANDLE | SEND DATA] complete, command : " + command);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("[HealthConnectivity]", logPrefix + "[HANDLE | ERROR] sendData exception : " + e.toString());
                try {
                    dataOutput.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                session.destroy();
            }
        }

        /**
         * Writes a bare control marker with no frame around it; the reading side matches such
         * markers against the first string of each read.
         */
        private void sendFinishData(String finishData) {
            Log.d("[HealthConnectivity]", logPrefix + "sendFinishData()");
            try {
                dataOutput.writeUTF(finishData);
                dataOutput.flush();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("[HealthConnectivity]", logPrefix + "sendFinishData(), exception : " + e.toString());
                try {
                    dataOutput.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                session.destroy();
            }
        }

        private final class ReadTask implements Runnable {
            private SessionHandler handler;

            private ReadTask() {
                handler = SessionHandler.this;
            }

            @Override
            public final void run() {
                try {
                    Thread.currentThread().setName(handler.logPrefix);

                    // Each pass reads one leading UTF string. A string that matches none of the
                    // three markers is skipped, and the loop reads the next one.
                    while (!handler.session.stopped) {
                        String receivedStart = handler.dataInput.readUTF();
                        Log.d("[HealthConnectivity]", handler.logPrefix + "receive data : " + receivedStart);

                        if ("[SAMSUNG_HEALTH_WEARABLE] SEND DATA START".equals(receivedStart)) {
                            int command = Integer.parseInt(handler.dataInput.readUTF());
                            int size = Integer.parseInt(handler.dataInput.readUTF());
                            int loopCount = Integer.parseInt(handler.dataInput.readUTF());
                            Log.d("[HealthConnectivity]", handler.logPrefix + "receive data command : " + command + ", data size : " + size + ", chunk size : " + loopCount);

                            // Rejects a negative size or a chunk count that disagrees with the
                            // size (for example size 70000 with chunk count 1) before reading the
                            // body. The exception ends the loop and destroys the session.
                            if (size < 0 || loopCount != size / 65535 + 1) {
                                throw new IOException("invalid data header, size : " + size + ", chunk size : " + loopCount);
                            }

                            // The initial capacity is capped at one chunk, so the declared size
                            // does not reserve memory up front; readFully blocks until each chunk
                            // is complete.
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 65535));
                            byte[] chunk = new byte[65535];
                            int remaining = size;
                            for (int i = 0; i < loopCount; i++) {
                                int length = Math.min(remaining, 65535);
                                handler.dataInput.readFully(chunk, 0, length);
                                buffer.write(chunk, 0, length);
                                remaining -= length;
                            }
                            byte[] baseData = buffer.toByteArray();
                            byte[] compData = Base64.decode(baseData, Base64.NO_WRAP);
                            String receivedMessage = HealthConnectivityUtil.decompress(compData);
                            Log.d("[HealthConnectivity]", handler.logPrefix + "receive data size : " + receivedMessage.length());

                            // The finish marker is read and logged, not compared with the expected
                            // text.
                            String receivedFinish = handler.dataInput.readUTF();
                            Log.d("[HealthConnectivity]", handler.logPrefix + "receive data finish : " + receivedFinish);

                            Message message = new Message();
                            message.what = command;
                            message.obj = receivedMessage;

                            // Hands the decoded text to the handler thread, so listeners run
                            // there, and resets the timer because the peer is active.
                            handler.session.transferThread.enqueueMessage(message);
                            handler.session.transferThread.updateTimer();

                        } else if ("[SAMSUNG_HEALTH_WEARABLE] TIME_OUT".equals(receivedStart)) {
                            // Stops reading without destroying the session here; the finally block
                            // still closes the input stream.
                            Log.d("[HealthConnectivity]", handler.logPrefix + "TIME_OUT, SESSION_CLOSED");
                            break;
                        } else if ("[SAMSUNG_HEALTH_WEARABLE] SESSION CLOSED".equals(receivedStart)) {
                            Log.d("[HealthConnectivity]", handler.logPrefix + "SESSION_CLOSED");
                            // Echoes the session-closed marker back to the peer directly from this
                            // read thread, then stops reading.
                            handler.session.transferThread.handler.sendFinishData("[SAMSUNG_HEALTH_WEARABLE] SESSION CLOSED");
                            break;
                        }
                    }

                } catch (Exception e) {
                    // Any read, parse or decode failure destroys the session; the destroyed flag
                    // keeps this from repeating a teardown already under way.
                    e.printStackTrace();
                    Log.e("[HealthConnectivity]", handler.logPrefix + "ReadTask exception : " + e.toString());

                    handler.session.destroy();

                } finally {
                    try {
                        // Runs on every exit path, so the input stream is closed whether the loop
                        // ended by marker, by stop flag or by exception.
                        if (handler.dataInput != null) {
                            handler.dataInput.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Log.w("[HealthConnectivity]", handler.logPrefix + "run stop");
            }

        }
    }
}
