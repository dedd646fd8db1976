package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.socket;

/**
 * Server end of a wearable communication socket. Status values: 187000 connected, 187001
 * closed, 187002 connecting.
 */
public interface IWearableServerSocket {
    int open();

    int sendData(byte[] data);

    /**
     * Unlike the client end, close takes a reason.
     */
    void close(int reason);

    int getSocketType();

    int getSocketId();

    long getNonce();

    int getSocketStatus();
}
