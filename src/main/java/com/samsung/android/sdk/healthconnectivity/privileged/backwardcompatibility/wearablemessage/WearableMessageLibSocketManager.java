package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage;

import android.util.Log;

import com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.socket.IWearableClientSocket;
import com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.socket.WearableCommClientSocket;
import com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.socket.WearableDataListener;

import java.nio.charset.StandardCharsets;

/**
 * Keeps the library's socket to the health app. The socket is opened with the nonce the health
 * app gave (WearableMessageLibVariables); data waits until the socket connects, and every reply
 * goes to WearableMessageLibManager.onResult. Without a nonce, one is requested and the send is
 * reported as a socket failure.
 */
public class WearableMessageLibSocketManager implements WearableDataListener {
    private static final String TAG = "WMLibSocketManager";
    private static WearableMessageLibSocketManager mSocketManager;

    private IWearableClientSocket mSocket = null;
    private byte[] mPendingData = null;

    private WearableMessageLibSocketManager() {
    }

    public static synchronized WearableMessageLibSocketManager getInstance() {
        if (mSocketManager == null) {
            mSocketManager = new WearableMessageLibSocketManager();
        }
        return mSocketManager;
    }

    /**
     * Sends data on the socket, opening it first when it is not connected.
     */
    public synchronized void wearableSocketInit(byte[] data) {
        // Data still waiting from an earlier call is reported as a socket failure before it is
        // replaced, so the earlier caller still gets a result.
        failPendingData();
        mPendingData = data;
        // The data is sent at once only in status 187000. With no socket or any other status it
        // goes through initializeSocket and is sent from onConnectionSuccess.
        if (mSocket != null && mSocket.getSocketStatus() == 187000) {
            sendPendingData();
        } else {
            initializeSocket();
        }
    }

    /**
     * Opens the socket with the stored nonce if it is not open yet.
     */
    public synchronized void initializeSocket() {
        long nonce = WearableMessageLibVariables.getNonceNumber();
        // Zero means no nonce has been given yet. The pending data is failed, not kept, so the
        // caller has to send again once the nonce arrives.
        if (nonce == 0) {
            Log.d(TAG, " nonce is empty, request nonce");
            WearableMessageLibBroadcastManager.getInstance().requestNonce();
            failPendingData();
            return;
        }
        // A socket opened with the current nonce is reused unless its status is 187001. A changed
        // nonce always opens a new socket.
        if (mSocket != null && mSocket.getNonce() == nonce && mSocket.getSocketStatus() != 187001) {
            return;
        }
        try {
            mSocket = new WearableCommClientSocket(this, nonce, 2);
            mSocket.open();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, " socket open exception : " + e.toString());
            mSocket = null;
            failPendingData();
        }
    }

    private void sendPendingData() {
        if (mPendingData != null && mSocket != null) {
            mSocket.sendData(mPendingData);
            // Cleared after sending, so a later failPendingData does not report data that already
            // went out.
            mPendingData = null;
        }
    }

    private void failPendingData() {
        if (mPendingData != null) {
            // Cleared before the callback, so a call back into this manager on the same thread
            // finds nothing pending.
            mPendingData = null;
            WearableMessageLibManager.getInstance().onResultInternalError(WearableMessageLibConstants.EXCEPTION.EXCEPTION_SOCKET_FAIL);
        }
    }

    @Override
    public synchronized void onConnectionSuccess(int socketId) {
        Log.d(TAG, " onConnectionSuccess : " + socketId);
        sendPendingData();
    }

    @Override
    public synchronized void onConnectionFailed(int errorCode, int socketId) {
        Log.d(TAG, " onConnectionFailed : " + errorCode + ", " + socketId);
        mSocket = null;
        failPendingData();
    }

    @Override
    public synchronized void onSocketDisconnected(int errorCode, int socketId) {
        Log.d(TAG, " onSocketDisconnected : " + errorCode + ", " + socketId);
        // Pending data is kept. It goes out on the next connection, or it is failed by the next
        // send or by a failed connection.
        mSocket = null;
    }

    @Override
    public void onDataReceived(byte[] data, int length, int socketId) {
        // Bytes past length are ignored, and the rest is decoded as UTF-8.
        WearableMessageLibManager.getInstance().onResult(new String(data, 0, length, StandardCharsets.UTF_8));
    }
}
