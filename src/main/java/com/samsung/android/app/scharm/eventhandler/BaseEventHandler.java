/*
 * Handler base class that gives each event handler an id from EventHandlerId, a tag and a listener
 * slot; its handleMessage only defers to Handler.
 */
package com.samsung.android.app.scharm.eventhandler;

import android.os.Handler;
import android.os.Message;

public class BaseEventHandler extends Handler {
	
	/**
	 * Stays 0, equal to EVENT_ID_NONE, unless a subclass sets it.
	 */
	int mId = 0;
	
	String TAG;
	
	public int getId() {
		return mId;
	}

	public String getTag() {
		return TAG;
	}

	public void setTag(String tag) {
		this.TAG = tag;
	}

	IBaseEventListener mListener = null;
	
	public void setListener(IBaseEventListener listener) {
		this.mListener = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}
		
}
