/*
 * Handler that turns package messages into listener calls: msg.what 0 means a package was added
 * and 1 that one was removed, with msg.obj.toString() as the name. For those two values msg.obj
 * must be non-null. Other what values reach only the base handler. With no listener set, each
 * message is logged and dropped.
 */
package com.samsung.android.app.scharm.eventhandler;

import android.os.Message;

import com.samsung.android.app.scharm.debug.SLog;

public class PackageManagerEventHandler extends BaseEventHandler {

	public interface PackageManagerEventListener extends IBaseEventListener {
		void onPackageAdded(String packageName);

		void onPackageRemoved(String packageName);
	}

	private final String TAG = "PackageManagerEventHandler";

	private static final int MSG_PACKAGE_ADDED = 0;
	private static final int MSG_PACKAGE_REMOVED = 1;

	private PackageManagerEventListener mListener;

	private PackageManagerEventHandler() {
		mId = EventHandlerId.EVENT_ID_PACKAGE_MANAGER;
	}

	public PackageManagerEventHandler(String tag) {
		mId = EventHandlerId.EVENT_ID_PACKAGE_MANAGER;
		super.setTag(tag);
	}

	/**
	 * Overrides the base setListener even without the annotation; a listener of any other type
	 * throws ClassCastException.
	 */
	public void setListener(IBaseEventListener listener) {
		mListener = (PackageManagerEventListener) listener;
	}

	@Override
	public void handleMessage(Message msg) {
		if (mListener != null) {
			switch (msg.what) {
			case MSG_PACKAGE_ADDED:
				mListener.onPackageAdded(msg.obj.toString());
				break;
			case MSG_PACKAGE_REMOVED:
				mListener.onPackageRemoved(msg.obj.toString());
				break;
			}
			super.handleMessage(msg);
		} else {
			SLog.c(TAG, "mListener is null");
		}
	}
}
