package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.socket;

/**
 * Events of a wearable communication socket, each with the id of the socket.
 */
public interface WearableDataListener {
    void onConnectionSuccess(int socketId);

    void onConnectionFailed(int errorCode, int socketId);

    void onSocketDisconnected(int errorCode, int socketId);

    /**
     * Only the first length bytes of data are read as the message.
     */
    void onDataReceived(byte[] data, int length, int socketId);
}
