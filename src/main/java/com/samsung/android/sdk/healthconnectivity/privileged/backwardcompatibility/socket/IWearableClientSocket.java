package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.socket;

/**
 * Client end of a wearable communication socket. Status values: 187000 connected, 187001
 * closed, 187002 connecting.
 */
public interface IWearableClientSocket {
    int open();

    int sendData(byte[] data);

    void close();

    int getSocketType();

    int getSocketId();

    long getNonce();

    /**
     * Returns one of the status values listed above.
     */
    int getSocketStatus();
}
