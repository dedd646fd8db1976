/*
 * Handler that forwards each whole Message to its listener without reading any field. The Looper
 * recycles the Message once handleMessage returns, so its fields can be relied on only during the
 * callback. setListener casts, so a listener of any other type throws ClassCastException.
 */
package com.samsung.android.app.scharm.eventhandler;

import android.os.Message;

import com.samsung.android.app.scharm.debug.SLog;

public class ReceivePedoStreamDataEventHandler extends BaseEventHandler {
	
	public interface ReceivePedoStreamDataEventListener extends IBaseEventListener {
		void onReceiveData(Message msg);
	}
	
	private final String TAG = "ReceivePedoStreamDataEventHandler";

	private ReceivePedoStreamDataEventListener mListener;

	private ReceivePedoStreamDataEventHandler() {
		mId = EventHandlerId.EVENT_ID_RECEIVE_STREAM_DATA;
	}

	public ReceivePedoStreamDataEventHandler(String tag) {
		mId = EventHandlerId.EVENT_ID_RECEIVE_STREAM_DATA;
		super.setTag(tag);
	}

	@Override
	public void setListener(IBaseEventListener listener) {
		mListener = (ReceivePedoStreamDataEventListener) listener;
	}

	@Override
	public void handleMessage(Message msg) {
		if (mListener != null) {
			mListener.onReceiveData(msg);
			super.handleMessage(msg);
		} else {
			SLog.c(TAG, "mListener is null");
		}
	}

}
