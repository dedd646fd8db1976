/*
 * Forwards database debug messages, routed by EVENT_ID_S_HEALTH_DB, to a DebugDbReaderListener as
 * the whole Message, or logs when no listener is set.
 */
package com.samsung.android.app.scharm.health.debug;

import android.os.Message;

import com.samsung.android.app.scharm.debug.SLog;

public class DebugDbReaderHandler extends DebugBaseEventHandler {

    private DebugDbReaderListener mListener;

    public interface DebugDbReaderListener extends IDebugEventListener{
        void onDbRead(Message msg);
    }

    public DebugDbReaderHandler() {
        mId = DebugEventId.EVENT_ID_S_HEALTH_DB;
    }

    @Override
    public void setListener(IDebugEventListener listener) {
        // The listener is stored in this class's own mListener field, which hides the base field,
        // and a listener of another type throws ClassCastException here.
        mListener = (DebugDbReaderListener) listener;
    }

    /**
     * Handling of the message function
     * @param msg
     */
    @Override
    public void handleMessage(Message msg) {
        if (mListener != null) {
            mListener.onDbRead(msg);
        } else {
            SLog.p("DebugDbReaderHandler", "mListener is null");
        }

        super.handleMessage(msg);
    }
}
