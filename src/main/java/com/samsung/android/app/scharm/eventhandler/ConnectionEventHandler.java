/*
 * Handler that passes msg.arg1 to its listener as a connection status. Its own mListener hides the
 * base field, and setListener casts, so a listener of any other type throws ClassCastException.
 * With no listener set, each message is logged and dropped.
 */
package com.samsung.android.app.scharm.eventhandler;

import android.os.Message;

import com.samsung.android.app.scharm.debug.SLog;

public class ConnectionEventHandler extends BaseEventHandler {

	public interface ConnectionEventListener extends IBaseEventListener {
		void onConnectionStatusChanged(int status);
	}

	private final String TAG = "ConnectionEventHandler";

	private ConnectionEventListener mListener;

	private ConnectionEventHandler() {
		mId = EventHandlerId.EVENT_ID_CONNECTION;
	}

	public ConnectionEventHandler(String tag) {
		mId = EventHandlerId.EVENT_ID_CONNECTION;
		super.setTag(tag);
	}

	@Override
	public void setListener(IBaseEventListener listener) {
		mListener = (ConnectionEventListener) listener;
	}

	@Override
	public void handleMessage(Message msg) {
		if (mListener != null) {
			mListener.onConnectionStatusChanged(msg.arg1);
			super.handleMessage(msg);
		} else {
			SLog.c(TAG, "mListener is null");
		}
	}

}
