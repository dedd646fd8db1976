/*
 * Passes profile debug messages, routed by EVENT_ID_S_HEATLH_PROFILE, to a
 * DebugProfileReceiveListener as the whole Message.
 */
package com.samsung.android.app.scharm.health.debug;

import android.os.Message;

import com.samsung.android.app.scharm.debug.SLog;

/**
 * Handles the SHealth profile debug events
 */
public class DebugProfileReceiveHandler extends DebugBaseEventHandler {

    private DebugProfileReceiveListener mListener;

    public interface DebugProfileReceiveListener extends IDebugEventListener {
        void onProfileReceived(Message msg);
    }

    public DebugProfileReceiveHandler() {
        mId = DebugEventId.EVENT_ID_S_HEATLH_PROFILE;
    }

    @Override
    public void setListener(IDebugEventListener listener) {
        // A listener not implementing DebugProfileReceiveListener throws ClassCastException, which
        // DebugEventManager.add catches before listing the handler.
        mListener = (DebugProfileReceiveListener) listener;
    }

    /**
     * Handling of the message function
     * @param msg
     */
    @Override
    public void handleMessage(Message msg) {
        if (mListener != null) {
            mListener.onProfileReceived(msg);
        } else {
            SLog.p("DebugProfileReceiveHandler", "mListener is null");
            // Unlike the sibling handlers, this one returns before super.handleMessage when no
            // listener is set, and the base method there only defers to Handler's default.
            return;
        }

        super.handleMessage(msg);
    }
}
