/*
 * Runs the listening end of an Android local-socket link: it creates a named LocalServerSocket,
 * accepts one client, checks that the client's first bytes carry the expected nonce, then
 * exchanges byte blocks ended by an END_OF_DATA marker and reports results through
 * WearableDataListener callbacks. open() and sendData() only post Message codes to
 * ServerSocketHandler, which accepts, checks the nonce, writes, reassembles and tears down on its
 * own looper thread; close() also releases and closes the server socket directly before posting.
 * ServerReadHandler runs a blocking read loop on a second looper thread and hands chunks back to
 * the socket thread, so both threads share the outer object's streams, buffers and flags. Calls go
 * open(), which starts the reader once accept() returns, then sendData(), then close(); a Timer
 * reports failure on the main looper if no client connects within TIME_OUT.
 */
package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.socket;

import android.net.LocalServerSocket;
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * The status getters return plain fields written from several threads; mSocketStatus becomes
 * 187002 on open, 187000 once the nonce matches and 187001 on close or any failure.
 */
public class WearableCommServerSocket implements IWearableServerSocket {
    private static final String TAG = "socket2way";
    private static final String RECEIVED_BYTE_DATA = "RECEIVED_BYTE_DATA";
    /**
     * Length in bytes of the nonce prefix that listenConnect cuts from the first received chunk
     * before passing it to WearableCommUtil.byteToLong.
     */
    private static final int NONCE_LENGTH = 8;
    /**
     * Milliseconds MyTimerTask waits for accept() to return before timeOut() reports code 51.
     */
    private static final int TIME_OUT = 60000;

    private LocalSocket mLocalClientSocket = null;
    private WearableDataListener mWearableDataListener = null;
    private ServerSocketThread mServerSocketThread = null;
    private ServerReadThread mServerReadThread = null;
    private LocalServerSocket mLocalServerSocket;
    private BufferedInputStream mLocalClientSocketInputStream = null;
    private BufferedOutputStream mLocalClientSocketOutputStream = null;
    /**
     * Bytes received since the last END_OF_DATA marker; grown on every chunk and replaced by the
     * leftover tail, or null, once a block is delivered.
     */
    private byte[] mCompleteDataBuffer = null;
    /**
     * Scratch buffer for each blocking read, so one read yields at most 65536 bytes; it is
     * zero-filled after each chunk and set to null by close.
     */
    private byte[] mReceivedTempDataBuffer = new byte[65536];
    /**
     * True while the socket thread may be blocked in accept(), telling close() it must connect a
     * throwaway client to release it.
     */
    private boolean mAcceptWaiting = false;
    /**
     * Set when that throwaway client connected; while true, listener callbacks and chunk
     * forwarding are suppressed.
     */
    private boolean mIsDummyClient = false;
    /**
     * Set by close() before posting to the read thread, so the read loop stops and does not report
     * a second disconnect.
     */
    private boolean mIsReadHandlerClosedCalled = false;
    /**
     * Only after the nonce matched does ReceiveDataOverSocket accept chunks; earlier ones are
     * dropped.
     */
    private boolean mIsNonceVerified = false;
    private String mSubTag;

    /**
     * Message code of the step last requested; 17401 marks that the next chunk read is the nonce
     * chunk.
     */
    private int mSocketInternalStatus = 17405;
    private String mIpAddress = null;
    private int mSocketId = 0;
    private int mSocketType = 0;
    private long mNonce = 0;
    private int mSocketStatus = 187001;


    @Deprecated
    public WearableCommServerSocket(WearableDataListener wearableDataListener, long nonce) throws IllegalArgumentException {
        try {
            initialize(wearableDataListener, "HEALTH_SERVICE_SOCKET", nonce, 1);
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Type 2 gets a name built from the fixed prefix and WearableCommUtil.getMD5 of the nonce's
     * decimal string, so the name depends on the nonce; any other type uses the fixed name.
     */
    public WearableCommServerSocket(WearableDataListener wearableDataListener, long nonce, int socketType) throws IllegalArgumentException {
        try {
            final String ipAddress;
            if (socketType == 2) {
                ipAddress = "HEALTH_SERVICE_SOCKET_2WAY" + WearableCommUtil.getMD5(Long.toString(nonce));
            } else {
                ipAddress = "HEALTH_SERVICE_SOCKET";
            }

            initialize(wearableDataListener, ipAddress, nonce, socketType);
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    @Deprecated
    public WearableCommServerSocket(WearableDataListener wearableDataListener, String ipAddress, long nonce) throws IllegalArgumentException {
        try {
            initialize(wearableDataListener, ipAddress, nonce, 2);
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Rejects a null listener with IllegalArgumentException; every constructor calls this, so a
     * new object starts with a listener.
     */
    private void initialize(WearableDataListener wearableDataListener, String ipAddress, long nonce, int socketType) throws IllegalArgumentException {
        if (wearableDataListener == null) {
            throw new IllegalArgumentException();
        }

        mWearableDataListener = wearableDataListener;
        mIpAddress = ipAddress;
        mSocketType = socketType;
        mNonce = nonce;

        // The socket id is the nonce's remainder by one billion, which always fits in an int:
        // nonce 12345678901 gives 345678901, and a negative nonce keeps its sign, -5 giving -5.
        long socketIdCandidate = nonce % 1000000000;
        int originSocketId = (int)socketIdCandidate;
        try {
            mSocketId = originSocketId;
        } catch (Exception e) {
            e.printStackTrace();
            socketIdCandidate = WearableCommUtil.getNewSocketId();
            Log.d(TAG, "Socket Id generated");
        }

        // Log prefix shared by both threads; the handlers copy it when they are constructed.
        mSubTag = "[SERVER] " + socketIdCandidate + " ";

        Log.d(TAG, mSubTag + "Tag information : [Socket name] (nonce % 1000000000) (Socket id)");
        Log.d(TAG, mSubTag + "Wearable_SOCKET_LIB_VERSION : 170614044");
    }

    @Override
    public int open() {
        Log.d(TAG, mSubTag + "open(). Socket id was created");

        mSocketStatus = 187002;
        mSocketInternalStatus = 17400;
        Message message = new Message();
        message.what = 17400;

        // Reset so state left by an earlier close or dummy connection does not carry into this
        // connection.
        mIsReadHandlerClosedCalled = false;
        mIsDummyClient = false;
        mIsNonceVerified = false;
        mServerSocketThread = new ServerSocketThread(this);
        mServerSocketThread.start();

        long startTime = System.currentTimeMillis();

        // Wait for the socket thread to create its handler
        while (mServerSocketThread.getServerSocketMsgHandler() == null) {
            long endTime = System.currentTimeMillis();
            // Integer division makes the loop give up only at 2000 ms or more: 1999 ms gives 1,
            // which is not above 1.
            if ((endTime - startTime) / 1000 > 1) {
                Log.e(TAG, mSubTag + " Problem initializing the server socket!!");
                if (mWearableDataListener != null) {
                    connectionFailed(51, mSocketId);
                }
                return Integer.MIN_VALUE;
            }
        }
        // 17400 makes the socket thread run initalize(), which blocks that thread in accept();
        // anything else queued to it waits until a client connects or accept fails.
        mServerSocketThread.getServerSocketMsgHandler().sendMessage(message);

        return mSocketId;
    }

    @Override
    public int sendData(byte[] data) {
        mSocketInternalStatus = 17402;

        Message message = new Message();
        message.what = 17402;
        message.obj = data;
        if (this.mServerSocketThread == null || this.mServerSocketThread.getServerSocketMsgHandler() == null) {
            Log.e(TAG, mSubTag + " sendData() error");
            return 52;
        }

        this.mServerSocketThread.getServerSocketMsgHandler().sendMessage(message);

        return 0;
    }

    /**
     * Runs on the socket thread from initalize after accept. Setting 17401 before starting the
     * reader routes the first chunk it forwards to listenConnect for the nonce check.
     */
    public void listenToConnect() {
        mSocketInternalStatus = 17401;
        startReadThread();
    }

    @Override
    public void close(int reason) {
        mSocketStatus = 187001;

        try {
            if (mLocalServerSocket != null) {
                if (mAcceptWaiting) {
                    // Connect a throwaway client so the pending accept() returns
                    Log.d(TAG, mSubTag + "acceptWaiting is true");
                    LocalSocket tempSocket = new LocalSocket();
                    LocalSocketAddress lsa = new LocalSocketAddress(mIpAddress);
                    tempSocket.connect(lsa);
                    // Suppresses listener callbacks and reading for the connection that accept()
                    // returns with.
                    mIsDummyClient = true;
                    tempSocket.close();
                }

                Log.d(TAG, mSubTag + "mLocalServerSocket.Close");
                mLocalServerSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mServerSocketThread != null && mServerSocketThread.getServerSocketMsgHandler() != null) {
            Message closeMessage = new Message();
            closeMessage.what = 17405;
            closeMessage.arg1 = reason;
            mServerSocketThread.getServerSocketMsgHandler().sendMessage(closeMessage);
            Log.d(TAG, mSubTag + "Send message for socketThread");
        }

        if (mServerReadThread != null && mServerReadThread.getServerReadMsgHandler() != null) {
            Message readHandlerCloseMessage = new Message();
            readHandlerCloseMessage.what = 17405;
            readHandlerCloseMessage.arg1 = reason;
            // Set before posting because the read thread is normally inside its blocking loop; the
            // 17405 message is handled only after that loop ends.
            mIsReadHandlerClosedCalled = true;
            mServerReadThread.getServerReadMsgHandler().sendMessage(readHandlerCloseMessage);
            Log.d(TAG, mSubTag + "Send message for readThread");
        }

        mSocketInternalStatus = 17405;
    }


    /**
     * Starts the read thread, waits for its handler the same way open() does, returns 1 after
     * reporting code 50 on timeout, else posts 17403 to start the read loop and returns 0.
     */
    private int startReadThread() {
        mServerReadThread = new ServerReadThread(this);
        mServerReadThread.start();

        long startTime = System.currentTimeMillis();

        while (mServerReadThread.getServerReadMsgHandler() == null) {
            long endTime = System.currentTimeMillis();
            if ((endTime - startTime) / 1000 > 1) {
                Log.e(TAG, mSubTag + "Problem initializing the server socket!!");
                if (mWearableDataListener != null) {
                    connectionFailed(50, mSocketId);
                }

                return 1;
            }
        }

        Log.d(TAG, mSubTag + "startReadThread()");

        Message message = new Message();
        message.what = 17403;

        if (mServerReadThread != null && mServerReadThread.getServerReadMsgHandler() != null) {
            mServerReadThread.getServerReadMsgHandler().sendMessage(message);
        }

        return 0;
    }

    /**
     * Called on the read thread per chunk; packs the bytes into a Bundle with their length in arg1
     * and posts them to the socket thread, so all parsing happens there in read order.
     */
    private int receiveDataOverReadSocket(byte[] data, int set) {
        Message message = new Message();
        message.arg1 = set;
        Bundle bundleData = new Bundle();
        bundleData.putByteArray(RECEIVED_BYTE_DATA, data);
        message.setData(bundleData);

        // The first chunk after connecting carries the nonce
        if (mSocketInternalStatus == 17401) {
            message.what = 17401;
            mSocketInternalStatus = 17403;
        } else {
            message.what = 17403;
        }

        if (mServerSocketThread != null && mServerSocketThread.getServerSocketMsgHandler() != null) {
            mServerSocketThread.getServerSocketMsgHandler().sendMessage(message);
        }

        return 0;
    }

    /**
     * Used when the read loop sees end of stream without close() having been requested; reports
     * the disconnect unless the connection was the throwaway one.
     */
    private int receiveCloseSocketMessage(int reason) {
        mSocketStatus = 187001;
        if (mWearableDataListener != null && !mIsDummyClient) {
            mWearableDataListener.onSocketDisconnected(reason, mSocketId);
        } else {
            Log.e(TAG, mSubTag + "receiveCloseSocketMessage()  mWearableDataListener is null ");
        }
        return 0;
    }

    /**
     * Sets status 187001 before checking the listener, so the status changes even when the
     * callback is suppressed.
     */
    private void connectionFailed(int reason, int socketId) {
        mSocketStatus = 187001;

        if (mWearableDataListener != null && !mIsDummyClient) {
            mWearableDataListener.onConnectionFailed(reason, socketId);
        }
    }

    /**
     * Runs on the main looper through TimerHandler and returns true whether or not a failure was
     * reported.
     */
    private boolean timeOut() {
        if (mWearableDataListener != null && !mIsDummyClient) {
            Log.w(TAG, mSubTag + "Time out at connecting.");
            connectionFailed(51, mSocketId);
        }

        return true;
    }

    /**
     * Runs on the Timer's own thread, so it only builds a handler on the given looper and posts an
     * empty message, moving timeOut() onto that looper. The socket is read from the weak reference
     * once, in the constructor, and kept in mSocket.
     */
    private static class MyTimerTask extends TimerTask {
        private WeakReference<WearableCommServerSocket> mWeakRef;
        private WearableCommServerSocket mSocket;
        private Looper mLooper;
        private Handler mHandler = null;

        public MyTimerTask(WearableCommServerSocket socket, Looper looper) {
            mWeakRef = new WeakReference<WearableCommServerSocket>(socket);
            mLooper = looper;
            mSocket = mWeakRef.get();

            if (mSocket == null) {
                Log.e(TAG, "[SERVER] MyTimerTask mSocket is null");
            }
        }

        @Override
        public void run() {
            if (mSocket == null) {
                Log.e(TAG, "[SERVER] MyTimerTask mSocket is null");
                return;
            }

            if (mLooper == null) {
                Log.e(TAG, "[SERVER] MyTimerTask mLooper is null");
                return;
            }

            mHandler = new TimerHandler(mSocket, mLooper);
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Calls timeOut() for any message it receives; the constructor resolves the socket once, as
     * MyTimerTask does.
     */
    private static class TimerHandler extends Handler {
        private WeakReference<WearableCommServerSocket> mWeakRef;
        private WearableCommServerSocket mSocket = null;

        public TimerHandler(WearableCommServerSocket socket, Looper looper) {
            super(looper);
            mWeakRef = new WeakReference<WearableCommServerSocket>(socket);
            mSocket = mWeakRef.get();

            if (mSocket == null) {
                Log.e(TAG, "[SERVER] TimerHandler mSocket is null");
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (mSocket == null) {
                Log.e(TAG, "[SERVER] TimerHandler.handleMessage mSocket is null");
                return;
            }
            mSocket.timeOut();
        }
    }

    @Override
    public int getSocketType() {
        return mSocketType;
    }

    /**
     * Changes only the value listenConnect compares against; the socket name and id were fixed in
     * initialize.
     */
    public void setNonce(long nonce) {
        this.mNonce = nonce;
    }

    @Override
    public long getNonce() {
        return mNonce;
    }

    @Override
    public int getSocketStatus() {
        return mSocketStatus;
    }

    @Override
    public int getSocketId() {
        return mSocketId;
    }

    /**
     * Looper thread owning ServerSocketHandler; the handler is created in run(), so
     * getServerSocketMsgHandler returns null until then, which open() polls for.
     */
    public static class ServerSocketThread extends Thread {
        private volatile Looper mServerSocketLooper = null;
        private ServerSocketHandler mSocketHandler = null;
        private WearableCommServerSocket mSocket = null;

        public ServerSocketThread(WearableCommServerSocket socket) {
            super("WearableServerSocket1");

            this.mSocket = socket;
            if (mSocket == null) {
                Log.e(TAG, "[SERVER] SocketThread mSocket is null");
            }
        }

        @Override
        public void run() {
            // The handler's no-argument constructor binds to this thread's looper, so prepare must
            // come first.
            Looper.prepare();

            if (mSocket == null) {
                Log.e(TAG, "[SERVER] SocketThread mSocket is null");
                return;
            }
            mSocketHandler = new ServerSocketHandler(mSocket);
            mServerSocketLooper = Looper.myLooper();

            Log.d(TAG, mSocket.mSubTag + " SocketThread.mSocketLooper : " + mServerSocketLooper);
            Looper.loop();
        }

        /**
         * Called from the socket thread's own close handling; quit lets the current message
         * finish, then loop() returns, the thread ends, and messages still queued are dropped.
         */
        public void destroyLooper() {
            if (mServerSocketLooper != null) {
                mServerSocketLooper.quit();
                mServerSocketLooper = null;
            }

            if (mSocketHandler != null) {
                mSocketHandler = null;
            }
        }

        public Handler getServerSocketMsgHandler() {
            return mSocketHandler;
        }
    }

    /**
     * Same pattern for the reader; its 17403 message keeps the thread busy in a blocking read loop
     * until the stream ends, fails or a close is requested.
     */
    public static class ServerReadThread extends Thread {
        private volatile Looper mServerSocketLooper = null;
        private ServerReadHandler mSocketHandler = null;
        private WearableCommServerSocket mSocket = null;

        public ServerReadThread(WearableCommServerSocket socket) {
            super("WearableServerSocket2");

            this.mSocket = socket;
            if (mSocket == null) {
                Log.e(TAG, "[SERVER] SocketThread mSocket is null");
            }
        }

        @Override
        public void run() {
            Looper.prepare();

            if (mSocket == null) {
                Log.e(TAG, "[SERVER] ReadThread mSocket is null");
                return;
            }

            mSocketHandler = new ServerReadHandler(mSocket);

            mServerSocketLooper = Looper.myLooper();
            Log.d(TAG, mSocket.mSubTag + "[start] ReadThread.mSocketLooper : " + mServerSocketLooper);
            Looper.loop();
            // Reached after readHandlerClose quits the looper.
            Log.d(TAG, mSocket.mSubTag + "[end] ServerReadThread run()");
        }

        public void destroyLooper() {
            if (mServerSocketLooper != null) {
                mServerSocketLooper.quit();
                mServerSocketLooper = null;
            }

            if (mSocketHandler != null) {
                mSocketHandler = null;
            }
        }

        public Handler getServerReadMsgHandler() {
            return mSocketHandler;
        }
    }

    /**
     * Serialises all work on the connected socket on one thread: accept, nonce check, writes,
     * reassembly of received chunks and teardown. Codes outside the switch are ignored.
     */
    private static class ServerSocketHandler extends Handler {
        private static final String Tag = "[SocketThread]";
        private final WeakReference<WearableCommServerSocket> mWeakRef;
        private WearableCommServerSocket mSocketServer;
        private String mSubTag;

        public ServerSocketHandler(WearableCommServerSocket socket) {
            mWeakRef = new WeakReference<WearableCommServerSocket>(socket);
            mSocketServer = mWeakRef.get();

            if (mSocketServer == null) {
                Log.e(TAG, "[ServerSocketHandler] ServerSocketHandler mSocket is null");
                return;
            }

            mSubTag = mSocketServer.mSubTag;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (mSocketServer == null) {
                Log.e(TAG, "[ServerSocketHandler] ServerSocketHandler mSocket is null");
                return;
            }

            switch (msg.what) {
                case 17400: {
                    initalize();
                    break;
                }
                case 17401: {
                    listenConnect(msg);
                    break;
                }
                case 17402: {
                    sendDataOverSocket(msg);
                    break;
                }
                case 17403: {
                    ReceiveDataOverSocket(msg);
                    break;
                }
                case 17404: {
                    finishSending();
                    break;
                }
                case 17405: {
                    close(msg.arg1);
                    break;
                }
            }
        }

        /**
         * Creates the listening socket under mIpAddress, arms the timeout timer, blocks in
         * accept(), then sets up buffered streams and starts the reader. Any exception reports
         * code 51 unless the connection is the dummy one.
         */
        private boolean initalize() {
            try {
                mSocketServer.mLocalServerSocket = new LocalServerSocket(mSocketServer.mIpAddress);
                mSocketServer.mAcceptWaiting = true;
                Log.d(TAG, mSubTag + Tag + "accept start");
                Timer timer = new Timer();

                // The Timer fires after TIME_OUT ms unless cancelled once accept() returns; its
                // callback is moved onto the main looper.
                timer.schedule(new MyTimerTask(mSocketServer, Looper.getMainLooper()), TIME_OUT);
                mSocketServer.mLocalClientSocket = mSocketServer.mLocalServerSocket.accept();
                timer.cancel();
                Log.d(TAG, mSubTag + Tag + "accept end");

                final int bufferSizeUseForIR = 65536;
                // Matches the 65536-byte read buffer.
                mSocketServer.mLocalClientSocket.setReceiveBufferSize(bufferSizeUseForIR);
                mSocketServer.mLocalClientSocketOutputStream =
                        new BufferedOutputStream(mSocketServer.mLocalClientSocket.getOutputStream());

                // No input stream is made for a dummy client, so the reader started next fails its
                // null check and, seeing the dummy flag, reports nothing.
                if (mSocketServer.mWearableDataListener != null && !mSocketServer.mIsDummyClient) {
                    mSocketServer.mLocalClientSocketInputStream =
                            new BufferedInputStream(mSocketServer.mLocalClientSocket.getInputStream());
                }

                mSocketServer.listenToConnect();

            } catch (Exception e) {
                Log.e(TAG, mSubTag + Tag + "Exception ocurred while initalize()");
                if (mSocketServer.mWearableDataListener != null && !mSocketServer.mIsDummyClient) {
                    mSocketServer.connectionFailed(51, mSocketServer.mSocketId);
                }

                e.printStackTrace();
            }

            // Cleared on success and on failure so a later close() does not connect another
            // throwaway client.
            mSocketServer.mAcceptWaiting = false;
            return true;
        }

        /**
         * Handles the first chunk: reports code 54 if the client socket, input stream or data is
         * missing, or if the nonce differs; on a match it marks the nonce verified, sets status
         * 187000 and calls onConnectionSuccess.
         */
        private boolean listenConnect(Message msg) {
            byte[] nonceFromConnected = null;
            Bundle bundleByteData = msg.getData();
            byte[] receivedData = bundleByteData.getByteArray(RECEIVED_BYTE_DATA);

            if (mSocketServer.mLocalClientSocket == null ||
                    mSocketServer.mLocalClientSocketInputStream == null ||
                    receivedData == null) {
                Log.e(TAG, mSubTag + Tag + "Check null is false in listenConnect(Message msg). ");
                if (mSocketServer.mWearableDataListener != null && !mSocketServer.mIsDummyClient) {
                    mSocketServer.connectionFailed(54, mSocketServer.mSocketId);
                }
                return false;
            }

            try {
                if (mSocketServer.mWearableDataListener != null && !mSocketServer.mIsDummyClient) {
                    byte[] tempList = null;
                    int tempListLength = 0;
                    // Data may follow the nonce in the same chunk; pass it on as received data
                    if (receivedData.length > NONCE_LENGTH) {
                        // Example: a 20-byte chunk splits into 8 nonce bytes and a 12-byte tail; a
                        // chunk of 8 bytes or fewer goes whole to byteToLong.
                        nonceFromConnected = new byte[NONCE_LENGTH];
                        System.arraycopy(receivedData, 0, nonceFromConnected, 0, NONCE_LENGTH);
                        tempListLength = receivedData.length - NONCE_LENGTH;
                        tempList = new byte[tempListLength];
                        System.arraycopy(receivedData, NONCE_LENGTH, tempList, 0, tempListLength);
                    } else {
                        nonceFromConnected = receivedData;
                    }

                    long receivedNonce = WearableCommUtil.byteToLong(nonceFromConnected);
                    if (receivedNonce == mSocketServer.mNonce) {
                        Log.d(TAG, mSubTag + Tag + "Nonce is right nonce. " + "Nonce : " + mSocketServer.mNonce);
                        mSocketServer.mIsNonceVerified = true;
                        if (tempList != null) {
                            Log.d(TAG, mSubTag + Tag + "Data received with nonce. " + "delete nonce and retry dataReceive. " + tempListLength);
                            // The tail goes to the front of the queue so it is parsed before any
                            // later chunk; it still runs only after this method returns, so
                            // onConnectionSuccess comes before its delivery.
                            sendFirstData(tempList, tempListLength);
                        }
                        mSocketServer.mSocketStatus = 187000;
                        mSocketServer.mWearableDataListener.onConnectionSuccess(mSocketServer.mSocketId);
                    } else {
                        Log.e(TAG, mSubTag + Tag + "Nonce is invalid nonce. Disconnect socket. "
                                + "receivedNonce : " + receivedNonce);
                        // Leaving the flag false makes ReceiveDataOverSocket drop every later
                        // chunk.
                        mSocketServer.mIsNonceVerified = false;

                        mSocketServer.connectionFailed(54, mSocketServer.mSocketId);
                    }
                } else {
                    Log.e(TAG, mSubTag + Tag + "mSocketServer.mWearableDataListener is null : "
                            + mSocketServer.mWearableDataListener);
                }
            } catch (Exception e) {
                Log.e(TAG, mSubTag + Tag + "Exception ocurred while listenConnect(Message msg)!!");
                if (mSocketServer.mWearableDataListener != null && !mSocketServer.mIsDummyClient) {
                    mSocketServer.connectionFailed(54, mSocketServer.mSocketId);
                }
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * arg1 carries the tail's length, which ReceiveDataOverSocket uses as the size of the
         * newest chunk.
         */
        private int sendFirstData(byte[] data, int set) {
            Message message = new Message();
            message.arg1 = set;
            Bundle bundleData = new Bundle();
            bundleData.putByteArray(RECEIVED_BYTE_DATA, data);
            message.setData(bundleData);
            message.what = 17403;

            Log.d(TAG, mSubTag + Tag + "sendFirstData msg.what : " + message.what);
            if (mSocketServer.mServerSocketThread != null && mSocketServer.mServerSocketThread.getServerSocketMsgHandler() != null) {
                mSocketServer.mServerSocketThread.getServerSocketMsgHandler().sendMessageAtFrontOfQueue(message);
            }

            return 0;
        }

        /**
         * Does nothing before a client has connected. Flushes earlier buffered bytes, writes the
         * payload, then finishSending appends and flushes END_OF_DATA; a null payload still gets a
         * marker. An IOException reports code 52.
         */
        private boolean sendDataOverSocket(Message msg) {
            if (mSocketServer.mLocalClientSocket == null) {
                return true;
            }

            try {
                if (mSocketServer.mLocalClientSocketOutputStream == null) {
                    Log.e(TAG, mSubTag + Tag + "socketServer.localClientSocketOutputStream is null");
                } else {
                    byte[] byteArray = (byte[]) msg.obj;
                    if (byteArray != null) {
                        mSocketServer.mLocalClientSocketOutputStream.flush();
                        {
                            Log.d(TAG, mSubTag + Tag + "sendDataOverSocket() sendSize : " + byteArray.length);
                        }
                        mSocketServer.mLocalClientSocketOutputStream.write(byteArray);
                    } else {
                        Log.e(TAG, mSubTag + Tag + "sendDataOverSocket() byteArray is null");
                    }
                }

                finishSending();
            } catch (IOException e) {
                Log.e(TAG, mSubTag + Tag + "Exception ocurred while sendDataOverSocket(Message msg)");
                if (mSocketServer.mWearableDataListener != null) {
                    mSocketServer.connectionFailed(52, mSocketServer.mSocketId);
                }
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Appends the chunk to mCompleteDataBuffer and delivers everything before an END_OF_DATA
         * marker through onDataReceived. The marker is recognised only as the first 11 bytes of
         * the newest chunk or the last 11 bytes of the buffer; otherwise the method returns true
         * and waits for more.
         */
        private boolean ReceiveDataOverSocket(Message msg) {
            if (!mSocketServer.mIsNonceVerified) {
                Log.e(TAG, mSubTag + Tag + "Nonce is not verified. Data is dropped.");
                return false;
            }

            Bundle bundleByteData = msg.getData();
            if (bundleByteData == null || bundleByteData.size() == 0) {
                Log.e(TAG, mSubTag + Tag + "bundleByteData is null ");
                return false;
            }

            byte[] receivedData = bundleByteData.getByteArray(RECEIVED_BYTE_DATA);
            if (receivedData == null || receivedData.length == 0) {
                Log.e(TAG, mSubTag + Tag + "receivedData is null ");
                return false;
            }

            int receivedDataSize = receivedData.length;
            if (mSocketServer.mCompleteDataBuffer == null) {
                mSocketServer.mCompleteDataBuffer = new byte[receivedDataSize];
                System.arraycopy(receivedData, 0, mSocketServer.mCompleteDataBuffer, 0, receivedDataSize);

            } else {
                // Appending allocates a larger array holding old and new bytes, which is then
                // copied once more into the field.
                byte[] newByte = new byte[mSocketServer.mCompleteDataBuffer.length + receivedDataSize];
                System.arraycopy(mSocketServer.mCompleteDataBuffer, 0, newByte, 0, mSocketServer.mCompleteDataBuffer.length);
                System.arraycopy(receivedData, 0, newByte, mSocketServer.mCompleteDataBuffer.length, receivedDataSize);

                mSocketServer.mCompleteDataBuffer = new byte[newByte.length];
                System.arraycopy(newByte, 0, mSocketServer.mCompleteDataBuffer, 0, newByte.length);
            }

            if (mSocketServer.mLocalClientSocket == null ||
                    mSocketServer.mLocalClientSocketInputStream == null ||
                    mSocketServer.mCompleteDataBuffer == null) {
                Log.e(TAG, mSubTag + Tag + "Check null is false. ReceiveDataOverSocket()");
                if (mSocketServer.mWearableDataListener != null && !mSocketServer.mIsDummyClient) {
                    mSocketServer.connectionFailed(53, mSocketServer.mSocketId);
                }
                return false;
            }

            try {
                int currentDataSize = msg.arg1;
                Log.d(TAG, mSubTag + Tag + "ReceiveDataOverSocket() currentDataSize : " + currentDataSize);
                // Look for the "END_OF_DATA" marker (11 bytes) at the start of this chunk or the end of the buffer
                byte[] startOfDataBytes = new byte[11];
                byte[] endOfDataBytes = new byte[11];
                // A chunk shorter than 11 bytes leaves zero padding, so the start test cannot
                // match; the end test still can, because it reads from the whole buffer.
                System.arraycopy(receivedData, 0, startOfDataBytes, 0, Math.min(11, receivedData.length));
                int endCopyLength = Math.min(11, mSocketServer.mCompleteDataBuffer.length);
                System.arraycopy(mSocketServer.mCompleteDataBuffer, mSocketServer.mCompleteDataBuffer.length - endCopyLength, endOfDataBytes, 0, endCopyLength);

                String startOfData = new String(startOfDataBytes, "UTF-8");
                String endOfData = new String(endOfDataBytes, "UTF-8");
                int copyLength = 0;
                int dataLength = 0;

                Log.d(TAG, mSubTag + Tag + "ReceiveDataOverSocket() start : " + startOfData
                        + ", end : " + endOfData);

                // Example: 100 buffered bytes plus a 20-byte chunk starting with the marker gives
                // a 120-byte buffer; dataLength 120-20=100 bytes are delivered and copyLength
                // 20-11=9 bytes after the marker start the next buffer.
                if ("END_OF_DATA".equals(startOfData)) {
                    dataLength = mSocketServer.mCompleteDataBuffer.length - currentDataSize;
                    copyLength = currentDataSize - 11;
                } else if ("END_OF_DATA".equals(endOfData)) {
                    // Example: a 111-byte buffer ending with the marker delivers its first 100
                    // bytes and clears the buffer; a buffer holding only the marker delivers an
                    // empty array.
                    dataLength = mSocketServer.mCompleteDataBuffer.length - 11;
                } else {
                    if (mSocketServer.mWearableDataListener == null || mSocketServer.mIsDummyClient) {
                        Log.d(TAG, mSubTag + Tag + "mWearableDataListener is null");
                    } else {
                        Log.d(TAG, mSubTag + Tag + "ReceiveDataOverSocket() wait");
                    }
                    return true;
                }

                // With no listener or a dummy client the buffer is kept as it is, marker included.
                if (mSocketServer.mWearableDataListener != null && !mSocketServer.mIsDummyClient) {
                    byte[] realData = new byte[dataLength];
                    System.arraycopy(mSocketServer.mCompleteDataBuffer, 0, realData, 0, dataLength);
                    Log.d(TAG, mSubTag + Tag + "ReceiveDataOverSocket() break. " + "dataLength   : " + dataLength);
                    mSocketServer.mWearableDataListener.onDataReceived(realData, dataLength, mSocketServer.mSocketId);

                    // Bytes after a leading marker are kept, but a marker inside them is not
                    // looked for until another chunk arrives.
                    if (copyLength > 0) {
                        mSocketServer.mCompleteDataBuffer = new byte[copyLength];
                        System.arraycopy(receivedData, 11, mSocketServer.mCompleteDataBuffer, 0, copyLength);
                        Log.d(TAG, mSubTag + Tag + "ReceiveDataOverSocket() copyLength  : " + copyLength);
                    } else {
                        mSocketServer.mCompleteDataBuffer = null;
                    }
                } else {
                    Log.d(TAG, mSubTag + Tag + "mWearableDataListener is null");
                }

            } catch (IOException e) {
                Log.e(TAG, mSubTag + Tag + "IOException ocurred while ReceiveDataOverSocket(Message msg)");
                if (mSocketServer.mWearableDataListener != null && !mSocketServer.mIsDummyClient) {
                    mSocketServer.connectionFailed(53, mSocketServer.mSocketId);
                }
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                Log.e(TAG, mSubTag + Tag + "Exception ocurred while ReceiveDataOverSocket(Message msg)");
                if (mSocketServer.mWearableDataListener != null && !mSocketServer.mIsDummyClient) {
                    mSocketServer.connectionFailed(53, mSocketServer.mSocketId);
                }
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Ends a block by writing the 11 bytes of END_OF_DATA and flushing; failure reports code
         * 52.
         */
        private boolean finishSending() {
            if (mSocketServer.mLocalClientSocket != null && mSocketServer.mLocalClientSocketOutputStream != null) {
                try {
                    mSocketServer.mLocalClientSocketOutputStream.write("END_OF_DATA".getBytes("UTF-8"));
                    mSocketServer.mLocalClientSocketOutputStream.flush();
                    Log.d(TAG, mSubTag + Tag + "FINISH_SENDING");
                } catch (IOException e) {
                    Log.e(TAG, mSubTag + Tag + "Exception ocurred while finishSending()");
                    if (mSocketServer.mWearableDataListener != null) {
                        mSocketServer.connectionFailed(52, mSocketServer.mSocketId);
                    }
                    e.printStackTrace();
                }
            }

            return true;
        }

        /**
         * Sends CLOSE_CONNECTION followed by the decimal reason, with no marker: reason 3 sends
         * CLOSE_CONNECTION3. Skipped when no client connected, there is no output stream, or the
         * status is still 17400.
         */
        private boolean closeSending(int reason) {
            if (mSocketServer.mLocalClientSocket == null ||
                    mSocketServer.mLocalClientSocketOutputStream == null ||
                    mSocketServer.mSocketInternalStatus == 17400) {
                Log.e(TAG, mSubTag + Tag + "check is null. " +
                        "socketServer.mLocalClientSocket : " + mSocketServer.mLocalClientSocket +
                        ", socketServer.localClientSocketOutputStream : " + mSocketServer.mLocalClientSocketOutputStream +
                        ",  socketServer.socketStatus : " + mSocketServer.mSocketInternalStatus);
                return true;
            }

            try {
                String msg = "CLOSE_CONNECTION" + String.valueOf(reason);
                mSocketServer.mLocalClientSocketOutputStream.write(msg.getBytes("UTF-8"));
                mSocketServer.mLocalClientSocketOutputStream.flush();
                Log.d(TAG, mSubTag + Tag + "closeSending() : " + msg + ", ErrorCode : " + reason);
            } catch (IOException e) {
                Log.e(TAG, mSubTag + Tag + "Exception ocurred while closeSending()");
                if (mSocketServer.mWearableDataListener != null) {
                    mSocketServer.connectionFailed(52, mSocketServer.mSocketId);
                }
            }

            return true;
        }

        /**
         * Runs on the socket thread for 17405; only type 2 sockets send the close notice. Teardown
         * runs only while mServerSocketThread is set, and it is cleared below, so a second close
         * message skips teardown.
         */
        private boolean close(int reason) {
            if (mSocketServer.mSocketType == 2) {
                Log.d(TAG, mSubTag + Tag + "Socket is two way. call closeSending method.");
                closeSending(reason);
            } else {
                Log.d(TAG, mSubTag + Tag + "Socket is one way. don't call closeSending method.");
            }

            if (mSocketServer.mServerSocketThread != null) {
                if (mSocketServer.mServerSocketThread.getServerSocketMsgHandler() != null) {
                    // Pending sends and unparsed chunks are removed, so data queued before close
                    // is neither written nor delivered.
                    mSocketServer.mServerSocketThread.getServerSocketMsgHandler().removeMessages(17402);
                    mSocketServer.mServerSocketThread.getServerSocketMsgHandler().removeMessages(17403);
                }

                try {
                    // Stream failures here and below report code 55 but do not stop the rest of
                    // the teardown.
                    if (mSocketServer.mLocalClientSocketOutputStream != null) {
                        mSocketServer.mLocalClientSocketOutputStream.close();
                    }
                    if (mSocketServer.mLocalClientSocketInputStream != null) {
                        Log.d(TAG, mSubTag + Tag + "localClientSocketInputStream.close called");
                        mSocketServer.mLocalClientSocketInputStream.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, mSubTag + Tag + "Exception ocurred while close()");
                    if (mSocketServer.mWearableDataListener != null) {
                        mSocketServer.connectionFailed(55, mSocketServer.mSocketId);
                    }
                    e.printStackTrace();
                }

                try {
                    if (mSocketServer.mLocalServerSocket != null) {
                        mSocketServer.mLocalServerSocket.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, mSubTag + Tag + "Exception ocurred while close()");
                    if (mSocketServer.mWearableDataListener != null) {
                        mSocketServer.connectionFailed(55, mSocketServer.mSocketId);
                    }
                    e.printStackTrace();
                }

                if (mSocketServer.mServerSocketThread != null) {
                    // Quits this thread's own looper; the remaining lines still run because quit
                    // takes effect only after this message returns.
                    mSocketServer.mServerSocketThread.destroyLooper();
                    mSocketServer.mServerSocketThread = null;
                }

                if (mSocketServer.mWearableDataListener != null && !mSocketServer.mIsDummyClient) {
                    Log.d(TAG, mSubTag + Tag + "receiveCloseSocketMessage()  ");
                    // The listener is told of the disconnect here and then cleared, so later
                    // failure paths on either thread report nothing.
                    mSocketServer.mWearableDataListener.onSocketDisconnected(reason, mSocketServer.mSocketId);
                } else {
                    Log.e(TAG, mSubTag + Tag + "receiveCloseSocketMessage()  mWearableDataListener is null ");
                }

                mSocketServer.mWearableDataListener = null;
                mSocketServer.mIsDummyClient = false;
                // Buffers are dropped, so a block half received at close is discarded.
                mSocketServer.mReceivedTempDataBuffer = null;
                mSocketServer.mCompleteDataBuffer = null;
            }
            return true;
        }
    }

    /**
     * Performs blocking reads on the read thread; 17403 enters the loop and 17405 tears the thread
     * down, but only after the loop has exited, since both run on the same thread.
     */
    private static class ServerReadHandler extends Handler {
        private static final String Tag = "[ReadThread]";
        private WearableCommServerSocket mSocketServer;
        private final WeakReference<WearableCommServerSocket> mWeakRef;
        private String mSubTag;

        public ServerReadHandler(WearableCommServerSocket socket) {
            mWeakRef = new WeakReference<WearableCommServerSocket>(socket);
            mSocketServer = mWeakRef.get();

            if (mSocketServer == null) {
                Log.e(TAG, "[SERVER] ServerReadHandler mSocket is null");
                return;
            }

            mSubTag = mSocketServer.mSubTag;
        }

        @Override
        public void handleMessage(Message msg) {

            if (mSocketServer == null) {
                Log.e(TAG, "[SERVER] ServerReadHandler mSocket is null");
                return;
            }

            super.handleMessage(msg);
            switch (msg.what) {
                case 17403:
                    readHandlerReceiveDataOverSocket();
                    break;

                case 17405:
                    readHandlerClose();
                    break;

                default:
                    break;
            }
        }

        /**
         * Returns false after reporting code 53 when a stream or buffer is missing or a read
         * throws; returns true after end of stream or a requested close.
         */
        private boolean readHandlerReceiveDataOverSocket() {
            if (mSocketServer.mLocalClientSocket == null
                    || mSocketServer.mLocalClientSocketInputStream == null
                    || mSocketServer.mReceivedTempDataBuffer == null) {
                Log.e(TAG, mSubTag + Tag + "Check null is false. readHandlerReceiveDataOverSocket()");
                if (mSocketServer.mWearableDataListener != null && !mSocketServer.mIsDummyClient) {
                    mSocketServer.connectionFailed(53, mSocketServer.mSocketId);
                }
                return false;
            }

            try {
                // Blocking read loop; each chunk is forwarded to the socket thread
                while (!mSocketServer.mIsReadHandlerClosedCalled) {
                    // read returns -1 at end of stream; a socket error throws instead and is
                    // reported as code 53.
                    int readSize = mSocketServer.mLocalClientSocketInputStream.read(mSocketServer.mReceivedTempDataBuffer);
                    Log.d(TAG, mSubTag + Tag + "readHandlerReceiveDataOverSocket() readSize : " + readSize);

                    if (readSize <= 0) {
                        Log.d(TAG, mSubTag + Tag + "ReceiveCloseSocketMessage called" + readSize);
                        // The client ended the stream; as on the client side, that reports code 1.
                        if (!mSocketServer.mIsReadHandlerClosedCalled) {
                            mSocketServer.receiveCloseSocketMessage(1);
                        }
                        break;
                    }

                    // An exact-size copy is forwarded because the shared buffer is overwritten by
                    // the next read.
                    byte[] tempList = new byte[readSize];
                    System.arraycopy(mSocketServer.mReceivedTempDataBuffer, 0, tempList, 0, readSize);

                    // Chunks from a dummy client are read and discarded.
                    if (!mSocketServer.mIsDummyClient) {
                        Log.d(TAG, mSubTag + Tag + "readHandlerReceiveDataOverSocket() wait");
                        mSocketServer.receiveDataOverReadSocket(tempList, readSize);
                    }

                    Arrays.fill(mSocketServer.mReceivedTempDataBuffer, (byte) 0);
                }
            } catch (IOException e) {
                Log.e(TAG, mSubTag + Tag + "IOException ocurred while readHandlerReceiveDataOverSocket(");
                if ((mSocketServer.mWearableDataListener != null) && !mSocketServer.mIsDummyClient) {
                    mSocketServer.connectionFailed(53, mSocketServer.mSocketId);
                }

                e.printStackTrace();
                return false;
            } catch (Exception e) {
                Log.e(TAG, mSubTag + Tag + "Exception ocurred while readHandlerReceiveDataOverSocket(");
                if (mSocketServer.mWearableDataListener != null && !mSocketServer.mIsDummyClient) {
                    mSocketServer.connectionFailed(53, mSocketServer.mSocketId);
                }

                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Runs on the read thread itself; quitting its looper ends run() once this message
         * returns. Pending 17403 messages are removed first so no new read loop starts.
         */
        private boolean readHandlerClose() {
            try {
                Log.d(TAG, mSubTag + Tag + "readHandlerClose");

                if (mSocketServer.mServerReadThread != null) {
                    if (mSocketServer.mServerReadThread.getServerReadMsgHandler() != null) {
                        mSocketServer.mServerReadThread.getServerReadMsgHandler().removeMessages(17403);
                    }
                    mSocketServer.mServerReadThread.destroyLooper();
                    mSocketServer.mServerReadThread = null;
                    mSocketServer.mIsDummyClient = false;
                }
            } catch (Exception e) {
                Log.e(TAG, mSubTag + "Exception ocurred while readHandlerClose()");
                if (mSocketServer.mWearableDataListener != null) {
                    mSocketServer.connectionFailed(55, mSocketServer.mSocketId);
                }
                e.printStackTrace();
            }
            return true;
        }
    }
}
