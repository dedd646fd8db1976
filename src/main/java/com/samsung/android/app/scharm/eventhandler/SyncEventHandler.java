/*
 * Handler that passes msg.obj to its listener as a sync flag. Unboxing the cast Boolean throws
 * NullPointerException for a null obj, and a non-Boolean obj throws ClassCastException. With no
 * listener set, each message is logged and dropped.
 */
package com.samsung.android.app.scharm.eventhandler;

import android.os.Message;

import com.samsung.android.app.scharm.debug.SLog;

public class SyncEventHandler extends BaseEventHandler {

	public interface SyncEventListener extends IBaseEventListener {
		void onSyncStatusChanged(boolean synced);
	}

	private final String TAG = "SyncEventHandler";

	private SyncEventListener mListener;

	private SyncEventHandler() {
		mId = EventHandlerId.EVENT_ID_SYNC;
	}

	public SyncEventHandler(String tag) {
		mId = EventHandlerId.EVENT_ID_SYNC;
		super.setTag(tag);
	}

	@Override
	public void setListener(IBaseEventListener listener) {
		mListener = (SyncEventListener) listener;
	}

	@Override
	public void handleMessage(Message msg) {
		if (mListener != null) {
			mListener.onSyncStatusChanged((Boolean) msg.obj);
			super.handleMessage(msg);
		} else {
			SLog.c(TAG, "mListener is null");
		}
	}

}
