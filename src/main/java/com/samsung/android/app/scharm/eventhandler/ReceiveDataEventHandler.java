/*
 * Handler that delivers received data to its listener through one of two overloads, chosen by
 * msg.obj. When obj is null, the int overload gets msg.arg1 as a category. Otherwise the String
 * overload gets obj.toString(); the cast applies to that result, so any object type is accepted.
 * With no listener set, each message is logged and dropped.
 */
package com.samsung.android.app.scharm.eventhandler;

import android.os.Message;

import com.samsung.android.app.scharm.debug.SLog;

public class ReceiveDataEventHandler extends BaseEventHandler {

	public interface ReceiveDataEventListener extends IBaseEventListener {
		void onReceiveData(String data);
		void onReceiveData(int category);
	}

	private final String TAG = "ReceiveDataEventHandler";

	private ReceiveDataEventListener mListener;

	private ReceiveDataEventHandler() {
		mId = EventHandlerId.EVENT_ID_RECEIVE_DATA;
	}

	public ReceiveDataEventHandler(String tag) {
		mId = EventHandlerId.EVENT_ID_RECEIVE_DATA;
		super.setTag(tag);
	}

	@Override
	public void setListener(IBaseEventListener listener) {
		mListener = (ReceiveDataEventListener) listener;
	}

	@Override
	public void handleMessage(Message msg) {
		if (mListener != null) {
			if(msg.obj==null){
				mListener.onReceiveData(msg.arg1);;
			}else{
				mListener.onReceiveData((String)(msg.obj).toString());
			}
			super.handleMessage(msg);
		} else {
			SLog.c(TAG, "mListener is null");
		}
	}

}
