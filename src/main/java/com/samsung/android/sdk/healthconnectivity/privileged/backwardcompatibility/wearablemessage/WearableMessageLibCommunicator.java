package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage;

import android.util.Log;

import com.google.gson.Gson;
import com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage.WearableMessageLibConstants.SyncLog;

import java.nio.charset.StandardCharsets;

/**
 * This class is communicator between Wearable device and S-Health.
 */
class WearableMessageLibCommunicator {

    private static final String TAG = "WearableMessageLibCommunicator";
    private static WearableMessageLibCommunicator mCommunicator;

    private WearableMessageLibCommunicator() {

    }

    /**
     * To get the instance of the class.
     */
    public static WearableMessageLibCommunicator getInstance() {
        // Lazy creation without synchronization, like the other singletons in this package.
        if (mCommunicator == null) {
            mCommunicator = new WearableMessageLibCommunicator();
        }
        return mCommunicator;
    }

    /**
     * This method sends data to S Health app through the {@link WearableMessageLibHeader}.
     */
    public void sendData(WearableMessageLibHeader wearableMessagelibHeader) {
        Log.d(TAG, SyncLog.MSG_FLOW + " sendData");
        // The header is serialized with Gson field names, then encoded as UTF-8 bytes for the
        // socket.
        String json = new Gson().toJson(wearableMessagelibHeader);
        byte[] encodedString = json.getBytes(StandardCharsets.UTF_8);
        // Each send goes through wearableSocketInit with the encoded payload.
        WearableMessageLibSocketManager.getInstance().wearableSocketInit(encodedString);
    }

    /**
     * This method initializes the socket used to receive messages.
     */
    public void registeredListener() {
        // Must run before replies can reach WearableMessageLibManager.onResult.
        WearableMessageLibSocketManager.getInstance().initializeSocket();
    }
}
