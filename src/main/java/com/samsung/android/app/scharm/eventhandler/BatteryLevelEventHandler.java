/*
 * Handler that passes msg.arg1 to its listener as a battery level. setListener casts, so a
 * listener of any other type throws ClassCastException. With no listener set, each message is
 * logged and dropped.
 */
package com.samsung.android.app.scharm.eventhandler;

import android.os.Message;

import com.samsung.android.app.scharm.debug.SLog;

public class BatteryLevelEventHandler extends BaseEventHandler {

	public interface BatteryLevelEventListener extends IBaseEventListener {
		void onBatteryLevelChanged(int level);
	}

	/**
	 * Hides the base TAG: log lines use this fixed name, while getTag returns the tag passed to
	 * the constructor.
	 */
	private final String TAG = "BatteryLevelEventHandler";

	private BatteryLevelEventListener mListener;

	private BatteryLevelEventHandler() {
		mId = EventHandlerId.EVENT_ID_BATTERY;
	}

	public BatteryLevelEventHandler(String tag) {
		mId = EventHandlerId.EVENT_ID_BATTERY;
		super.setTag(tag);
	}

	@Override
	public void setListener(IBaseEventListener listener) {
		mListener = (BatteryLevelEventListener) listener;
	}

	@Override
	public void handleMessage(Message msg) {
		if (mListener != null) {
			mListener.onBatteryLevelChanged(msg.arg1);
			super.handleMessage(msg);
		} else {
			SLog.c(TAG, "mListener is null");
		}
	}

}
