package com.samsung.android.app.scharm.health.debug;

import android.os.Handler;
import android.os.Message;

/**
 * SHealth Debug Base event handler
 */
public class DebugBaseEventHandler extends Handler {
    // event id
    int mId = DebugEventId.EVENT_ID_S_HEALTH_NONE;
    // listener
    IDebugEventListener mListener = null;

    /**
     * Id
     * @return
     */
    public int getId() {
        return mId;
    }

    /**
     * Subclasses override this to cast the listener to their own interface; a listener of the
     * wrong type throws ClassCastException there.
     */
    public void setListener(IDebugEventListener listener) {
        mListener = listener;
    }

    /**
     * Handling of the message function
     * @param msg
     */
    @Override
    public void handleMessage(Message msg) {
        // Base handling does nothing beyond Handler's default, so a handler without an override
        // ignores messages.
        super.handleMessage(msg);
    }
}
