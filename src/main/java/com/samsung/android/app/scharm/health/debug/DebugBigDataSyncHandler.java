/*
 * Receives big-data-sync debug messages under EVENT_ID_S_HEATLH_BIG_DATA_SYNC and turns each one
 * into an onTerminatedProcedure callback, unpacking the Message fields into typed arguments.
 */
package com.samsung.android.app.scharm.health.debug;

import android.os.Message;

import com.samsung.android.app.scharm.debug.SLog;

public class DebugBigDataSyncHandler extends DebugBaseEventHandler {

    private DebugBigDataSyncListener mListener;

    public interface DebugBigDataSyncListener extends IDebugEventListener {
        void onTerminatedProcedure(int currentState, int requestedMessage, String msg);
    }

    public DebugBigDataSyncHandler() {
        mId = DebugEventId.EVENT_ID_S_HEATLH_BIG_DATA_SYNC;
    }

    @Override
    public void setListener(IDebugEventListener listener) {
        // The cast throws ClassCastException for any other listener type, which
        // DebugEventManager.add catches before the handler is listed.
        mListener = (DebugBigDataSyncListener) listener;
    }

    /**
     * Handling of the message function
     * @param msg
     */
    @Override
    public void handleMessage(Message msg) {
        if (mListener != null) {
            // arg1, arg2 and obj map to the three arguments in that order, so obj must be a String
            // or null.
            mListener.onTerminatedProcedure(msg.arg1, msg.arg2, (String) msg.obj);
        } else {
            SLog.p("DebugDbReaderHandler", "mListener is null");
        }

        super.handleMessage(msg);
    }
}
