/*
 * Client end of a local-socket link: it connects by name, sends the nonce as its first bytes, and
 * then exchanges byte messages that each end with an END_OF_DATA marker. The public calls open,
 * sendData and close only post coded messages to a looper thread (SocketThread), whose
 * SocketHandler does the connecting, writing, reassembling and closing; results reach the caller
 * later through WearableDataListener callbacks. For socket type 2 a second looper thread
 * (ReadThread) blocks reading the socket and forwards each chunk back to the SocketHandler queue,
 * so all reassembly happens on one thread in arrival order. open must run before sendData. Failure
 * paths report an error code to the listener and then close.
 */
package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.socket;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class WearableCommClientSocket implements IWearableClientSocket {
    private static final String TAG = "socket2way";

    /**
     * Bundle key under which receiveDataOverReadSocket stores a received chunk and
     * ReceiveDataOverSocket reads it back.
     */
    private static final String RECEIVED_BYTE_DATA = "RECEIVED_BYTE_DATA";

    private LocalSocket mLocalClientSocket = null;
    private WearableDataListener mWearableDataListener = null;
    private SocketThread mSocketThread = null;
    private ReadThread mReadThread = null;
    private BufferedInputStream mLocalClientSocketInputStream = null;
    private BufferedOutputStream mLocalClientSocketOutputStream = null;
    /**
     * Read buffer of 65536 bytes, filled only by the read loop. Its whole length is decoded when
     * looking for CLOSE_CONNECTION, not just the bytes read, so the loop zeroes it after each
     * chunk; the socket thread's close sets it to null.
     */
    private byte[] mReceivedTempDataBuffer = new byte[65536];
    /**
     * Set by closeSocket before it posts the read thread's close message. The read loop tests it
     * between reads, because that close message cannot run while the loop is still inside the same
     * handler call.
     */
    private boolean mIsReadHandlerClosedCalled = false;

    private String mIpAddress = null;
    private int mSocketId = 0;
    private int mSocketType = 0;
    private long mNonce = 0;
    /**
     * Code of the last operation requested: 17400 after open, 17402 after sendData, 17406 once
     * connect has run and 17405 after close. Because it starts at 17405, closeSocket posts nothing
     * to threads that were never started.
     */
    private int mSocketInternalStatus = 17405;
    /**
     * Status returned by getSocketStatus: 187002 while opening, 187000 once the nonce has been
     * sent, and 187001 at first and after any close or failure.
     */
    private int mSocketStatus = 187001;
    /**
     * Received bytes that no END_OF_DATA marker has ended yet; null when nothing is pending. Only
     * SocketHandler reads or writes it, so it is touched on the socket thread alone.
     */
    private byte[] mCompleteDataBuffer = null;

    private String mSubTag;
    /**
     * The nonce modulo 1000000000, used as the socket id and in every log prefix.
     */
    private long mSocketNum = 0;

    /**
     * Connects to the fixed shared name with type 1, so no read thread is started and the socket
     * only sends.
     */
    @Deprecated
    public WearableCommClientSocket(WearableDataListener listener, long nonce) throws IllegalArgumentException {
        try {
            initialize(listener, "HEALTH_SERVICE_SOCKET", nonce, 1);
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Type 2 builds a per-connection name from the getMD5 result of the nonce's decimal text.
     * Every other type value uses the fixed shared name and, because it is not 2, gets no read
     * thread.
     */
    public WearableCommClientSocket(WearableDataListener listener, long nonce, int socketType) throws IllegalArgumentException {
        try {
            String tempSocketName = "";
            if (socketType == 2) {
                tempSocketName = "HEALTH_SERVICE_SOCKET_2WAY" + WearableCommUtil.getMD5(Long
                        .toString(nonce));
            } else {
                tempSocketName = "HEALTH_SERVICE_SOCKET";
            }
            initialize(listener, tempSocketName, nonce, socketType);
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Uses the given string directly as the local socket name and forces type 2, so a read thread
     * is started after connecting.
     */
    @Deprecated
    public WearableCommClientSocket(WearableDataListener listener, String ipAddress, long nonce) throws IllegalArgumentException {
        try {
            initialize(listener, ipAddress, nonce, 2);
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Only queues the connect. It returns the socket id at once, or Integer.MIN_VALUE if the
     * socket thread's handler did not appear in time. Whether the connection succeeded is reported
     * later through the listener.
     */
    @Override
    public int open() {
        Log.d(TAG, mSubTag + "open(). Socket id was created");

        mSocketInternalStatus = 17400;
        this.mSocketStatus = 187002;
        Message msg = new Message();
        msg.what = 17400;
        // Reset so the read loop of this session can run; closeSocket sets it to true.
        mIsReadHandlerClosedCalled = false;
        mSocketThread = new SocketThread(this);
        mSocketThread.start();
        long now = System.currentTimeMillis();
        // Spins until run() on the new thread has created its handler. Integer division makes the
        // limit two seconds: at 1999 ms, 1999 / 1000 = 1, which is not above 1, while at 2000 ms
        // the result is 2 and it gives up.
        while (mSocketThread.getSocketMsgHandler() == null) {
            if ((System.currentTimeMillis() - now) / 1000 > 1) {
                Log.e(TAG, "[CLIENT] Problem initializing the client socket!!");
                if (mWearableDataListener != null) {
                    // Reports code 51 and then runs closeSocket. No handler exists yet, so no
                    // close message is posted; only the status fields change.
                    connectionFailed(51, mSocketId);
                }
                return Integer.MIN_VALUE;
            }
        }
        // Code 17400 makes SocketHandler run initalize() on the socket thread.
        mSocketThread.getSocketMsgHandler().sendMessage(msg);

        return mSocketId;
    }

    /**
     * Queues the array itself, not a copy, for the socket thread, which writes it followed by
     * END_OF_DATA, so changes made to the array before that write are sent. Returns 52 without
     * queuing if open has not produced a handler. A return of 0 means queued, not written.
     */
    @Override
    public int sendData(byte[] data) {
        Log.d(TAG, mSubTag + "receive sendData event");
        mSocketInternalStatus = 17402;
        Message msg = new Message();
        msg.what = 17402;
        msg.obj = data;

        if (mSocketThread == null || mSocketThread.getSocketMsgHandler() == null) {
            Log.e(TAG, mSubTag + "socketThread(or MsgHandler) is null");
            return 52;
        }
        Log.d(TAG, mSubTag + "sendData " + msg.what);
        mSocketThread.getSocketMsgHandler().sendMessage(msg);
        return 0;
    }

    @Override
    public void close() {
        closeSocket(0);
    }

    /**
     * Posts code 17405, with errorCode in arg1, to each thread whose handler exists, then marks
     * the internal status 17405. That status check turns a second call into a no-op until open
     * runs again. mSocketStatus becomes 187001 at once, before either thread has closed anything.
     */
    private void closeSocket(int errorCode) {
        try {
            this.mSocketStatus = 187001;

            Log.d(TAG, mSubTag + "receive close event");
            if (mSocketThread != null && mSocketThread.getSocketMsgHandler() != null
                    && mSocketInternalStatus != 17405) {
                Message msg = new Message();
                msg.what = 17405;
                msg.arg1 = errorCode;
                mSocketThread.getSocketMsgHandler().sendMessage(msg);
                Log.d(TAG, mSubTag + "Send close message for socketThread");
            }

            if (mReadThread != null && mReadThread.getMsgHandler() != null
                    && mSocketInternalStatus != 17405) {
                Message msg = new Message();
                msg.what = 17405;
                msg.arg1 = errorCode;
                // Set before posting, so the read loop, which is still busy in its own handler
                // call, stops after its current read returns.
                mIsReadHandlerClosedCalled = true;
                mReadThread.getMsgHandler().sendMessage(msg);
                Log.d(TAG, mSubTag + "Send close message for readThread");
            }

            mSocketInternalStatus = 17405;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws IllegalArgumentException for a null listener before any field changes. The ipAddress
     * argument is the local socket name that initalize() connects to.
     */
    private void initialize(WearableDataListener listener, String ipAddress, long nonce, int socketType) throws IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        mWearableDataListener = listener;
        mIpAddress = ipAddress;
        mSocketType = socketType;
        mNonce = nonce;

        // Java's remainder keeps the sign and stays below 1000000000 in magnitude, so the int cast
        // below keeps the value. For example, nonce 12345678901 gives 345678901 and nonce -5 gives
        // -5.
        mSocketNum = mNonce % 1000000000L;
        try {
            mSocketId = (int) mSocketNum;
        } catch (Exception e) {
            e.printStackTrace();
            mSocketNum = WearableCommUtil.getNewSocketId();
            Log.d(TAG, "Socket Id generated");
        }
        // Prefix for all later log lines of this connection, for example "[CLIENT] 345678901 ".
        mSubTag = "[CLIENT] " + mSocketNum + " ";
        Log.d(TAG, mSubTag + "Tag information : [Socket name] (nonce % 1000000000)");
        Log.d(TAG, mSubTag + "Wearable_SOCKET_LIB_VERSION : 170614044");
    }

    /**
     * Runs on the socket thread during connect, for type 2 only. It starts the read thread, waits
     * up to two seconds for its handler, then posts code 17403 so the read handler enters its
     * blocking read loop. On timeout it reports code 50 and closes. The wait blocks the socket
     * thread, so the nonce is written only after this returns.
     */
    private void startReadThread() {
        Log.d(TAG, mSubTag + "startReadThread()");
        mReadThread = new ReadThread(this);
        mReadThread.start();
        long now = System.currentTimeMillis();
        while (mReadThread.getMsgHandler() == null) {
            if ((System.currentTimeMillis() - now) / 1000 > 1) {
                Log.e(TAG, mSubTag + "Problem initializing the client socket!!");
                if (mWearableDataListener != null) {
                    connectionFailed(50, mSocketId);
                }
                return;
            }
        }

        Message msg = new Message();
        msg.what = 17403;

        if (mReadThread == null || mReadThread.getMsgHandler() == null) {
            Log.e(TAG, mSubTag + "readThread is null ");

            if (mWearableDataListener != null) {
                connectionFailed(51, mSocketId);
            }
            return;
        }
        mReadThread.getMsgHandler().sendMessage(msg);
    }

    /**
     * Called on the read thread for each chunk. It hands the chunk to the socket thread as code
     * 17403, with the bytes in a Bundle and the size in arg1. Routing every chunk through that one
     * queue keeps the chunks in arrival order for reassembly. If the socket thread is gone the
     * chunk is dropped with a log entry. Always returns 0.
     */
    private int receiveDataOverReadSocket(byte[] data, int size) {
        Message msg = new Message();
        msg.arg1 = size;
        Bundle bundle = new Bundle();
        bundle.putByteArray(RECEIVED_BYTE_DATA, data);
        msg.setData(bundle);
        msg.what = 17403;
        Log.d(TAG, mSubTag
                + "sendMessage from receiveDataOverReadSocket msg.what : "
                + msg.what);
        if (mSocketThread != null
                && mSocketThread.getSocketMsgHandler() != null) {
            mSocketThread.getSocketMsgHandler().sendMessage(msg);
        } else {
            Log.e(TAG, mSubTag
                    + "error receiveDataOverReadSocket. mSocketThread : "
                    + mSocketThread);
        }
        return 0;
    }

    /**
     * Path for a close announced by the server or for end of stream. It calls the listener's
     * onSocketDisconnected with the code, then closes both threads with the same code.
     */
    private int receiveCloseSocketMessage(int errorCode) {
        if (mWearableDataListener != null) {
            Log.d(TAG, mSubTag
                    + "receiveCloseSocketMessage() onSocketDisconnected : "
                    + errorCode);
            mWearableDataListener.onSocketDisconnected(errorCode, mSocketId);
        } else {
            Log.e(TAG, mSubTag
                    + "receiveCloseSocketMessage()  mWearableDataListener is null ");
        }
        closeSocket(errorCode);
        return 0;
    }

    /**
     * Shared failure path: sets status 187001, reports errorCode through onConnectionFailed, then
     * runs closeSocket with the same code. Once the socket thread's close has run the listener is
     * null, so later failures reach no callback.
     */
    private void connectionFailed(int errorCode, int socketId) {
        this.mSocketStatus = 187001;
        if (mWearableDataListener != null) {
            mWearableDataListener.onConnectionFailed(errorCode, socketId);
        }
        closeSocket(errorCode);
    }

    /**
     * Looper thread that owns the connection. Its handler is created inside run(), so it stays
     * null until the thread is running, which is why callers poll getSocketMsgHandler().
     */
    public static class SocketThread extends Thread {
        private volatile Looper mSocketLooper = null;
        private SocketHandler mSocketHandler = null;
        private WearableCommClientSocket mSocket = null;

        public SocketThread(WearableCommClientSocket socket) {
            super("WearableClientSocket1");
            mSocket = socket;
            if (mSocket == null) {
                Log.e(TAG, "[CLIENT] SocketThread mSocket is null");
            }
        }

        public void run() {
            // Looper.prepare must come before the handler is created, because the handler's
            // no-argument constructor binds to the current thread's looper.
            Looper.prepare();
            // Returning here leaves the handler null, so open() times out and reports code 51.
            if (mSocket == null) {
                Log.e(TAG, "[CLIENT] SocketThread mSocket is null");
                return;
            }
            mSocketHandler = new SocketHandler(mSocket);
            mSocketLooper = Looper.myLooper();
            Log.d(TAG, mSocket.mSubTag + "[start] SocketThread." + "mSocketLooper : "
                    + mSocketLooper);
            // Handles messages until destroyLooper() quits the looper.
            Looper.loop();
            Log.d(TAG, mSocket.mSubTag + "[end] SocketThread run()");
        }

        /**
         * Called from SocketHandler.close on this same thread. quit() drops any messages still
         * queued, so loop() returns after the current one. Clearing the handler makes later
         * sendData calls return 52.
         */
        public void destroyLooper() {
            if (mSocketLooper != null) {
                mSocketLooper.quit();
                mSocketLooper = null;
            }
            if (mSocketHandler != null) {
                mSocketHandler = null;
            }
        }

        public Handler getSocketMsgHandler() {
            return mSocketHandler;
        }
    }

    /**
     * Looper thread for two-way sockets. Its main message runs the blocking read loop, and its
     * handler starts up the same way as SocketThread's.
     */
    public static class ReadThread extends Thread {
        private volatile Looper mSocketLooper = null;
        private ReadHandler mHandler = null;
        private WearableCommClientSocket mSocket = null;

        public ReadThread(WearableCommClientSocket socket) {
            super("WearableClientSocket2");
            mSocket = socket;
            if (mSocket == null) {
                Log.e(TAG, "[CLIENT] ReadThread mSocket is null");
                return;
            }
            Log.d(TAG, mSocket.mSubTag + "ClientReadThread");
        }

        public void run() {
            Looper.prepare();
            // Returning here leaves the handler null, so startReadThread times out and reports
            // code 50.
            if (mSocket == null) {
                Log.e(TAG, "[CLIENT] ReadThread mSocket is null");
                return;
            }
            mHandler = new ReadHandler(mSocket);
            mSocketLooper = Looper.myLooper();
            Log.d(TAG, mSocket.mSubTag + "[start] ReadThread.mSocketLooper : "
                    + mSocketLooper);
            Looper.loop();
            Log.d(TAG, mSocket.mSubTag + "[end] ClientReadThread run()");
        }

        /**
         * Called from readHandlerClose on this thread; quitting ends run() once that close message
         * returns.
         */
        public void destroyLooper() {
            if (mSocketLooper != null) {
                mSocketLooper.quit();
                mSocketLooper = null;
            }
            if (mHandler != null) {
                mHandler = null;
            }
        }

        public Handler getMsgHandler() {
            return mHandler;
        }
    }

    @Override
    public int getSocketType() {
        return mSocketType;
    }

    @Override
    public int getSocketId() {
        return mSocketId;
    }

    @Override
    public long getNonce() {
        return this.mNonce;
    }

    @Override
    public int getSocketStatus() {
        return mSocketStatus;
    }

    /**
     * Handles code 17403 (run the read loop) and 17405 (close the read side). mSocket is taken
     * from the weak reference once, at construction; if it was null then, each message is only
     * logged.
     */
    private static class ReadHandler extends Handler {
        private static final String Tag = "[ReadThread]";
        private final WeakReference<WearableCommClientSocket> mWeakRef;
        private WearableCommClientSocket mSocket = null;
        private String mSubTag;

        public ReadHandler(final WearableCommClientSocket socket) {
            super();
            mWeakRef = new WeakReference<WearableCommClientSocket>(socket);
            mSocket = mWeakRef.get();
            if (mSocket == null) {
                Log.e(TAG, "[CLIENT] ReadHandler mSocket is null");
                return;
            }
            mSubTag = mSocket.mSubTag;
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (mSocket == null) {
                Log.e(TAG, "[CLIENT] ReadHandler mSocket is null");
                return;
            }

            switch (msg.what) {
                case 17403:
                    // Does not return until the peer closes, a read fails, or
                    // mIsReadHandlerClosedCalled is set, so any other message on this queue waits
                    // behind it.
                    readHandlerReceiveDataOverSocket();
                    break;
                case 17405:
                    readHandlerClose();
                    break;
            }
        }

        /**
         * Reads chunks of at most 65536 bytes and forwards each one to the socket thread. It stops
         * on CLOSE_CONNECTION text or end of stream and reports that through
         * receiveCloseSocketMessage. Any exception reports code 53 and closes. Returns false on
         * failure or when a stream is missing, true otherwise.
         */
        private boolean readHandlerReceiveDataOverSocket() {
            String methodName = "readHandlerReceiveDataOverSocket()";
            byte[] receivedData;
            if (mSocket.mLocalClientSocket == null
                    || mSocket.mLocalClientSocketInputStream == null
                    || mSocket.mReceivedTempDataBuffer == null) {
                Log.e(TAG, mSubTag + Tag + "Check null is false. " + methodName);
                if (mSocket.mWearableDataListener != null) {
                    mSocket.connectionFailed(53,
                            mSocket.mSocketId);
                }
                return false;
            }

            try {
                // read data from server
                while (!mSocket.mIsReadHandlerClosedCalled) {
                    int readSize = mSocket.mLocalClientSocketInputStream
                            .read(mSocket.mReceivedTempDataBuffer);
                    Log.d(TAG, mSubTag + Tag + methodName + " readSize : "
                            + readSize);

                    // Decodes the whole buffer, so bytes past readSize must be zero; the fill
                    // after each chunk ensures that, so text left by a longer earlier chunk cannot
                    // match.
                    String receivedString = new String(
                            mSocket.mReceivedTempDataBuffer, "UTF-8");
                    if (receivedString.contains("CLOSE_CONNECTION") || readSize == -1) {
                        Log.d(TAG, mSubTag + Tag + methodName + " receive CLOSE_CONNECTION or null. readSize : " + readSize);
                        int errorCode = 0;
                        // End of stream maps to error code 1.
                        if (readSize == -1) {
                            Log.d(TAG, mSubTag + Tag + "readSize length is -1. ErrorCode : 1");
                            errorCode = 1;
                        } else {
                            // The code is the text between the marker and readSize. For a read of
                            // "CLOSE_CONNECTION7" with readSize 17, the marker starts at 0 and
                            // ends at 16, so substring(16, 17) is "7". Text that is not a number
                            // makes parseInt throw, and the general catch below reports that as
                            // 53.
                            String closeErrorCodeString = receivedString.substring(receivedString.indexOf("CLOSE_CONNECTION")+ "CLOSE_CONNECTION".length(), readSize);

                            //Old server code can't send error code, so closeErrorCodeString length is zero.
                            if (closeErrorCodeString.isEmpty()) {
                                Log.d(TAG, mSubTag + Tag + " Old(~150730) server. Server can't send ErrorCode. ErrorCode : 0");
                                errorCode = 0;
                            } else {
                                errorCode = Integer.parseInt(closeErrorCodeString);
                                Log.d(TAG, mSubTag + Tag + " Currently(150730~) server. Server can send ErrorCode. ErrorCode : " + errorCode);
                            }
                        }
                        mSocket.receiveCloseSocketMessage(errorCode);
                        return true;
                    }
                    // Copies only the bytes read, because the shared buffer is reused by the next
                    // read.
                    receivedData = new byte[readSize];
                    System.arraycopy(mSocket.mReceivedTempDataBuffer, 0, receivedData, 0, readSize);

                    Log.d(TAG, mSubTag + Tag + methodName + " wait");
                    mSocket.receiveDataOverReadSocket(receivedData, readSize);
                    Arrays.fill(mSocket.mReceivedTempDataBuffer, (byte) 0);
                }
            } catch (IOException e) {
                Log.e(TAG, mSubTag + Tag + "IOException ocurred while " + methodName);
                if (mSocket.mWearableDataListener != null) {
                    mSocket.connectionFailed(
                            53,
                            mSocket.mSocketId);
                }
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                Log.e(TAG, mSubTag + Tag + "Exception ocurred while "
                        + methodName);
                if (mSocket.mWearableDataListener != null) {
                    mSocket.connectionFailed(
                            53,
                            mSocket.mSocketId);
                }
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Runs on the read thread once the read loop has returned. It closes the output stream,
         * then the input stream, then the socket; each failure reports code 55 and the steps go
         * on. Finally it quits this thread's looper and clears mReadThread.
         */
        private boolean readHandlerClose() {
            String methodName = "readHandlerClose";
            Log.d(TAG, mSubTag + Tag + methodName);

            if (mSocket == null || mSocket.mReadThread == null) {
                Log.e(TAG, mSubTag + Tag + " socketClient.readThread is null");
                return true;
            }

            // Drops a queued read-loop start so the loop does not begin again after this close.
            if (mSocket.mReadThread.getMsgHandler() != null) {
                mSocket.mReadThread.getMsgHandler().removeMessages(17403);
            }

            try {
                if (mSocket.mLocalClientSocketOutputStream != null) {
                    mSocket.mLocalClientSocketOutputStream.close();
                }

                if (mSocket.mLocalClientSocketInputStream != null) {
                    mSocket.mLocalClientSocketInputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, mSubTag + Tag + "Exception ocurred while "
                        + methodName + "()");
                if (mSocket.mWearableDataListener != null) {
                    mSocket.connectionFailed(55,
                            mSocket.mSocketId);
                }
                e.printStackTrace();
            }

            try {
                if (mSocket.mLocalClientSocket != null) {
                    mSocket.mLocalClientSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, mSubTag + Tag + "Exception ocurred while "
                        + methodName + "()");
                if (mSocket.mWearableDataListener != null) {
                    mSocket.connectionFailed(55,
                            mSocket.mSocketId);
                }
                e.printStackTrace();
            }

            if (mSocket.mReadThread != null) {
                mSocket.mReadThread.destroyLooper();
                mSocket.mReadThread = null;
            } else {
                Log.e(TAG, mSubTag + Tag + " socketClient.readThread is null");
            }

            return true;
        }
    }

    /**
     * Runs every step that touches the connection on the socket thread, in queue order: 17400
     * connect, 17402 write one message, 17403 add a received chunk, 17404 write only the end
     * marker, 17405 close.
     */
    private static class SocketHandler extends Handler {
        private static final String Tag = "[SocketThread]";
        private final WeakReference<WearableCommClientSocket> mWeakRef;
        private WearableCommClientSocket mSocketClient = null;
        private String mSubTag;

        public SocketHandler(final WearableCommClientSocket socket) {
            super();
            mWeakRef = new WeakReference<WearableCommClientSocket>(socket);
            mSocketClient = mWeakRef.get();
            if (mSocketClient == null) {
                Log.e(TAG, "[CLIENT] SocketHandler mSocket is null");
                return;
            }
            mSubTag = mSocketClient.mSubTag;
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (mSocketClient == null) {
                Log.e(TAG, "[CLIENT] SocketHandler mSocket is null");
                return;
            }

            switch (msg.what) {
                case 17400:
                    initalize();
                    break;
                case 17402:
                    sendDataOverSocket(msg);
                    break;
                case 17403:
                    ReceiveDataOverSocket(msg);
                    break;
                case 17404:
                    finishSending();
                    break;
                case 17405:
                    close(msg.arg1);
                    break;
                default:
                    break;
            }
        }

        /**
         * Connects to the name in mIpAddress (the one-argument LocalSocketAddress uses the
         * abstract namespace) and sets a 65536-byte send buffer. It wraps both streams, then runs
         * connect() to start the read side and send the nonce. An IOException here reports code
         * 51. Always returns true.
         */
        private boolean initalize() {
            String method_name = "initalize()";

            try {
                mSocketClient.mLocalClientSocket = new LocalSocket();
                mSocketClient.mLocalClientSocket
                        .connect(new LocalSocketAddress(mSocketClient.mIpAddress));
                mSocketClient.mLocalClientSocket.setSendBufferSize(65536);
                mSocketClient.mLocalClientSocketOutputStream = new BufferedOutputStream(
                        mSocketClient.mLocalClientSocket.getOutputStream());
                mSocketClient.mLocalClientSocketInputStream = new BufferedInputStream(
                        mSocketClient.mLocalClientSocket.getInputStream());
                connect(mSocketClient.getNonce());
            } catch (IOException e) {
                Log.e(TAG, mSubTag + Tag + "Exception ocurred while " + method_name);
                if (mSocketClient.mWearableDataListener != null) {
                    mSocketClient.connectionFailed(51,
                            mSocketClient.mSocketId);
                }
                e.printStackTrace();
            }
            return true;
        }

        /**
         * For type 2 it starts the read thread first, so the read loop is already running when the
         * nonce goes out. It then writes the nonce as converted by longToByte and flushes it. This
         * first write is the only handshake; after it, status becomes 187000 and
         * onConnectionSuccess fires. Write failures report code 52.
         */
        private boolean connect(long nonce) {
            String method_name = "connect(Message msg)";
            Log.d(TAG, mSubTag + Tag + method_name);

            if (mSocketClient.mSocketType == 2) {
                Log.d(TAG, mSubTag + "SocketType is two way. start Thread");
                mSocketClient.startReadThread();
            } else {
                Log.d(TAG, mSubTag + "SocketType is one way");
            }

            mSocketClient.mSocketInternalStatus = 17406;

            if (mSocketClient.mLocalClientSocket != null) {
                try {
                    if (mSocketClient.mLocalClientSocketOutputStream != null) {
                        byte[] localData = WearableCommUtil.longToByte(nonce);

                        mSocketClient.mLocalClientSocketOutputStream
                                .write(localData);
                        mSocketClient.mLocalClientSocketOutputStream.flush();
                        Log.d(TAG, mSubTag + Tag
                                + "Certification DATA SENT FROM CLIENT SOCKET, size : "
                                + localData.length);

                        if (mSocketClient.mWearableDataListener != null) {
                            mSocketClient.mSocketStatus = 187000;
                            mSocketClient.mWearableDataListener.onConnectionSuccess(mSocketClient.mSocketId);
                        }
                    } else {
                        Log.e(TAG, mSubTag
                                + Tag
                                + "Exception ocurred while connect. mLocalClientSocketOutputStream is null");
                        if (mSocketClient.mWearableDataListener != null) {
                            mSocketClient.connectionFailed(
                                    52,
                                    mSocketClient.mSocketId);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, mSubTag + Tag + "Exception ocurred while "
                            + method_name);
                    if (mSocketClient.mWearableDataListener != null) {
                        mSocketClient.connectionFailed(
                                52,
                                mSocketClient.mSocketId);
                    }
                    e.printStackTrace();
                }
            }
            return true;
        }

        /**
         * Writes the queued array into the buffered stream, then finishSending() flushes it and
         * appends END_OF_DATA. Each sendData call therefore becomes one frame, so 5 payload bytes
         * go out as 16 bytes. A null array still gets the marker, which yields a frame with no
         * payload. Failures report code 52.
         */
        private boolean sendDataOverSocket(Message msg1) {
            String method_name = "sendDataOverSocket(Message msg)";
            Log.d(TAG, mSubTag + Tag + method_name);

            if (mSocketClient.mLocalClientSocket != null) {
                try {
                    if (mSocketClient.mLocalClientSocketOutputStream != null) {

                        byte[] byteArray = (byte[]) msg1.obj;
                        if (byteArray != null) {
                            Log.d(TAG, mSubTag + Tag + "sendDataOverSocket() sendSize : " + byteArray.length);
                            mSocketClient.mLocalClientSocketOutputStream.write(byteArray);
                        } else {
                            Log.e(TAG, mSubTag + Tag + "sendDataOverSocket() byteArray is null");
                        }
                    } else {
                        Log.e(TAG, mSubTag
                                + Tag
                                + "socketClient.localClientSocketOutputStreamis null");
                    }
                    // last_data
                    finishSending();

                } catch (IOException e) {
                    Log.e(TAG, mSubTag + Tag + " Exception ocurred while "
                            + method_name);
                    if (mSocketClient.mWearableDataListener != null) {
                        mSocketClient.connectionFailed(
                                52,
                                mSocketClient.mSocketId);
                    }
                    e.printStackTrace();
                }
            }
            return true;
        }

        /**
         * Plain left-to-right search that returns the first index where the whole marker matches.
         * It returns -1 when buffer is null or shorter than marker. For the buffer "abEND_OF_DATA"
         * it returns 2.
         */
        private static int indexOfEndMarker(byte[] buffer, byte[] marker) {
            for (int i = 0; buffer != null && i + marker.length <= buffer.length; i++) {
                int j = 0;
                while (j < marker.length && buffer[i + j] == marker[j]) {
                    j++;
                }
                if (j == marker.length) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Reassembles messages that are split by the 11-byte END_OF_DATA marker. Chunks are
         * appended to mCompleteDataBuffer, and each marker found anywhere in it ends one message.
         */
        private boolean ReceiveDataOverSocket(Message msg1) {
            String method_name = "ReceiveDataOverSocket(Message msg)";
            byte[] receivedData = null;

            Bundle bundleByteData = msg1.getData();
            // A message without the Bundle chunk is ignored, and the pending bytes stay as they
            // are.
            if (bundleByteData == null || bundleByteData.size() == 0) {
                Log.e(TAG, mSubTag + Tag + "bundleByteData is null ");
                return false;
            }

            receivedData = bundleByteData.getByteArray(RECEIVED_BYTE_DATA);
            if (receivedData == null || receivedData.length == 0) {
                Log.e(TAG, mSubTag + Tag + "receivedData is null ");
                return false;
            }

            int byteSize = receivedData.length;
            Log.d(TAG, mSubTag + Tag + "byteSize " + byteSize);

            // The first chunk starts the pending buffer; later chunks go behind the bytes already
            // pending, so 30 pending bytes plus a 20-byte chunk give 50.
            if (mSocketClient.mCompleteDataBuffer == null) {
                mSocketClient.mCompleteDataBuffer = new byte[byteSize];
                System.arraycopy(receivedData, 0,
                        mSocketClient.mCompleteDataBuffer, 0, byteSize);
            } else {
                byte[] tempData = new byte[mSocketClient.mCompleteDataBuffer.length
                        + byteSize];

                // copy mCompleteDataBuffer to temp
                System.arraycopy(mSocketClient.mCompleteDataBuffer, 0, tempData, 0,
                        mSocketClient.mCompleteDataBuffer.length);
                // copy receivedData to temp at the rear of mCompleteDataBuffer
                System.arraycopy(receivedData, 0, tempData,
                         mSocketClient.mCompleteDataBuffer.length, byteSize);

                mSocketClient.mCompleteDataBuffer = new byte[tempData.length];
                System.arraycopy(tempData, 0, mSocketClient.mCompleteDataBuffer, 0, tempData.length);
            }

            // Without an open socket the bytes stay pending and nothing is delivered.
            if (mSocketClient.mLocalClientSocket == null
                    || mSocketClient.mLocalClientSocketInputStream == null
                    || mSocketClient.mCompleteDataBuffer == null) {
                return true;
            }

            try {
                // arg1 is only logged here; the loop below recomputes currentDataSize from the
                // buffer.
                int currentDataSize = msg1.arg1;
                Log.d(TAG, mSubTag + Tag + "ReceiveDataOverSocket() currentDataSize : "
                        + currentDataSize);

                int copyLength = 0;
                // Each marker in the buffer closes the message before it. For example, with 100
                // bytes buffered and a 50-byte chunk that opens with the marker, copyLength is
                // 100. The 39 bytes after the marker are kept as the start of the next message.
                byte[] marker = "END_OF_DATA".getBytes("UTF-8");
                int markerIndex = indexOfEndMarker(mSocketClient.mCompleteDataBuffer, marker);
                // No complete message yet; the bytes wait for a later chunk.
                if (markerIndex < 0) {
                    if (mSocketClient.mWearableDataListener != null) {
                        Log.d(TAG, mSubTag + Tag + "ReceiveDataOverSocket() wait");
                    } else {
                        Log.d(TAG, mSubTag + Tag + "mWearableDataListener is null");
                    }
                    return true;
                }

                if (mSocketClient.mWearableDataListener != null) {
                    // Delivers every complete message in the buffer, in order, before returning,
                    // so a chunk holding two frames leads to two onDataReceived calls.
                    while (markerIndex >= 0 && mSocketClient.mWearableDataListener != null) {
                        copyLength = markerIndex;
                        // Count of bytes after the marker. For a 15-byte buffer "AAEND_OF_DATABB",
                        // markerIndex 2 gives copyLength 2, and 15 - 2 - 11 = 2 bytes, "BB", are
                        // carried over.
                        currentDataSize = mSocketClient.mCompleteDataBuffer.length
                                - markerIndex - marker.length;
                        byte[] tempData = new byte[copyLength];
                        System.arraycopy(mSocketClient.mCompleteDataBuffer, 0, tempData, 0,
                                copyLength);
                        Log.d(TAG, mSubTag + Tag + "ReceiveDataOverSocket() break. dataLength   : " + copyLength);

                        // Called on the socket thread, so a slow listener delays sends and chunks
                        // queued behind this message.
                        mSocketClient.mWearableDataListener.onDataReceived(tempData, copyLength, mSocketClient.mSocketId);
                        // The carry-over starts just past the marker. A marker at the very end
                        // leaves the buffer empty.
                        if (currentDataSize > 0) {
                            byte[] restData = new byte[currentDataSize];
                            System.arraycopy(mSocketClient.mCompleteDataBuffer, markerIndex + marker.length,
                                    restData, 0, currentDataSize);
                            mSocketClient.mCompleteDataBuffer = restData;
                            Log.d(TAG, mSubTag + Tag + "ReceiveDataOverSocket() copyLength  : " + currentDataSize);
                        } else {
                            mSocketClient.mCompleteDataBuffer = null;
                        }
                        markerIndex = indexOfEndMarker(mSocketClient.mCompleteDataBuffer, marker);
                    }
                } else {
                    Log.d(TAG, mSubTag + Tag + "mWearableDataListener is null");
                }
            } catch (IOException e) {
                Log.e(TAG, mSubTag + Tag + " Exception ocurred while " + method_name);
                if (mSocketClient.mWearableDataListener != null) {
                    mSocketClient.connectionFailed(53, mSocketClient.mSocketId);
                }
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Flushes any pending payload, then writes and flushes the 11-byte END_OF_DATA marker that
         * ends the frame. Code 17404 reaches it alone, which sends a frame with no payload. Does
         * nothing if the socket or output stream is missing; write failures report code 52.
         */
        private boolean finishSending() {
            String methodName = "finishSending()";

            if (mSocketClient.mLocalClientSocket != null) {
                if (mSocketClient.mLocalClientSocketOutputStream != null) {

                    try {
                        mSocketClient.mLocalClientSocketOutputStream.flush();
                        // last_data
                        mSocketClient.mLocalClientSocketOutputStream.write(
                                "END_OF_DATA".getBytes("UTF-8"));
                        mSocketClient.mLocalClientSocketOutputStream.flush();
                        Log.d(TAG, mSubTag + Tag + methodName);
                    } catch (IOException e) {
                        Log.e(TAG, mSubTag + Tag + " Exception ocurred while " + methodName);
                        if (mSocketClient.mWearableDataListener != null) {
                            mSocketClient.connectionFailed(52, mSocketClient.mSocketId);
                        }
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        /**
         * Socket-thread side of closeSocket. It drops queued messages, closes the output stream,
         * the input stream and the socket (each failure reports code 55 and the steps go on), and
         * quits the looper. It then clears the listener and both buffers, so no callback follows
         * this point.
         */
        private boolean close(int errorCode) {
            String method_name = "close()";
            Log.d(TAG, mSubTag + Tag + method_name);

            if (mSocketClient == null || mSocketClient.mSocketThread == null) {
                Log.e(TAG, mSubTag + Tag + " socketClient.socketThread is null");
                return true;
            }

            if (mSocketClient.mSocketThread.getSocketMsgHandler() != null) {
                // Removes messages still queued behind this one, so data that sendData queued
                // before the close is never written and pending chunks are never assembled.
                mSocketClient.mSocketThread.getSocketMsgHandler().removeMessages(17402);
                mSocketClient.mSocketThread.getSocketMsgHandler().removeMessages(17403);
            }

            try {
                if (mSocketClient.mLocalClientSocketOutputStream != null) {
                    mSocketClient.mLocalClientSocketOutputStream.close();
                }

                if (mSocketClient.mLocalClientSocketInputStream != null) {
                    mSocketClient.mLocalClientSocketInputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, mSubTag + Tag + " Exception ocurred while " + method_name);
                if (mSocketClient.mWearableDataListener != null) {
                    mSocketClient.connectionFailed(55,
                            mSocketClient.mSocketId);
                }
                e.printStackTrace();
            }

            try {
                if (mSocketClient.mLocalClientSocket != null) {
                    mSocketClient.mLocalClientSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, mSubTag + Tag + " Exception ocurred while " + method_name);
                if (mSocketClient.mWearableDataListener != null) {
                    mSocketClient.connectionFailed(55,
                            mSocketClient.mSocketId);
                }
                e.printStackTrace();
            }

            if (mSocketClient.mSocketThread != null) {
                mSocketClient.mSocketThread.destroyLooper();
                mSocketClient.mSocketThread = null;
            } else {
                Log.e(TAG, mSubTag + Tag + " socketClient.socketThread is null");
            }

            mSocketClient.mWearableDataListener = null;
            mSocketClient.mReceivedTempDataBuffer = null;
            mSocketClient.mCompleteDataBuffer = null;

            return true;
        }
    }
}
