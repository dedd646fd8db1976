package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage;

/**
 * The listener where the result is returned
 */
public interface IResultLibListener {

    /**
     * Called when the requested JSON message arrives. This method should be
     * implemented to inform about the result. Parsing and processing user
     * messages is done using users own logic.
     *
     * @param wearableMessageLibHeader contains the parsed values of the received
     * message
     */
    @Deprecated
    void onResult(WearableMessageLibHeader wearableMessageLibHeader);

}
