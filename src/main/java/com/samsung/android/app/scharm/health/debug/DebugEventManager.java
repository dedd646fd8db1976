/*
 * Keeps a lock-guarded list of debug handlers and routes messages to them by event id. add
 * attaches the listener and lists the handler, and remove drops it. Each invokeSelfListener
 * overload walks the list and sends a message to every handler whose getId matches. sendMessage
 * only queues the message, so listener callbacks run later on each handler's Looper thread, after
 * the lock is released.
 */
package com.samsung.android.app.scharm.health.debug;

import android.os.Message;

import com.samsung.android.app.scharm.debug.SLog;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DebugEventManager {
    private final String TAG = "DebugEventManager";

    /**
     * The list may hold the same handler more than once, since nothing checks for duplicates.
     */
    private final ArrayList<DebugBaseEventHandler> mEventHandlerList;
    private final Lock mLock = new ReentrantLock();

    public DebugEventManager() {
        mEventHandlerList = new ArrayList<DebugBaseEventHandler>();
    }

    public void add(DebugBaseEventHandler handler, IDebugEventListener listener) {
        mLock.lock();

        try {
            // setListener runs first, so a listener of the wrong type throws in the handler's cast
            // and the handler is never listed.
            handler.setListener(listener);
            mEventHandlerList.add(handler);
        } catch (Exception e) {
            SLog.c(TAG, "Error - Add Handler");
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    public void remove(DebugBaseEventHandler handler) {
        mLock.lock();

        try {
            // Removes the first entry equal to handler, and an absent handler leaves the list
            // unchanged.
            mEventHandlerList.remove(handler);
        } catch (Exception e) {
            SLog.c(TAG, "Error - Add Handler");
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Sends the caller's own Message object, with its fields as the caller set them.
     */
    public void invokeSelfListener(int event_id, Message msg) {
        mLock.lock();

        try {
            int size = mEventHandlerList.size();
            SLog.p(TAG, "invokeSelfListener");
            for (int i = 0; i < size; ++i) {
                DebugBaseEventHandler handler = mEventHandlerList.get(i);
                // Null entries and handlers with another id are skipped, so an id with no match
                // sends nothing.
                if (handler != null && handler.getId() == event_id) {
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            SLog.c(TAG, "Error - invokeSelfListener Handler");
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    public void invokeSelfListener(int event_id, int what) {
        mLock.lock();

        try {
            int size = mEventHandlerList.size();
            SLog.p(TAG, "invokeSelfListener");
            for (int i = 0; i < size; ++i) {
                DebugBaseEventHandler handler = mEventHandlerList.get(i);
                if (handler != null && handler.getId() == event_id) {
                    // A fresh Message for each matching handler carries what in arg1, leaving arg2
                    // at 0 and obj null.
                    Message msg = new Message();
                    msg.arg1 = what;
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            SLog.c(TAG, "Error - invokeSelfListener Handler");
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    public void invokeSelfListener(int event_id, int what, int arg1) {
        mLock.lock();

        try {
            int size = mEventHandlerList.size();
            SLog.p(TAG, "invokeSelfListener");
            for (int i = 0; i < size; ++i) {
                DebugBaseEventHandler handler = mEventHandlerList.get(i);
                if (handler != null && handler.getId() == event_id) {
                    Message msg = new Message();
                    // what goes to arg1 and arg1 goes to arg2, so for the big-data-sync handler
                    // invokeSelfListener(EVENT_ID_S_HEATLH_BIG_DATA_SYNC, 5, 4) yields
                    // onTerminatedProcedure(5, 4, null).
                    msg.arg1 = what;
                    msg.arg2 = arg1;
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            SLog.c(TAG, "Error - invokeSelfListener Handler");
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    public void invokeSelfListener(int event_id, int what, String msg) {
        mLock.lock();

        try {
            int size = mEventHandlerList.size();
            SLog.p(TAG, "invokeSelfListener");
            for (int i = 0; i < size; ++i) {
                DebugBaseEventHandler handler = mEventHandlerList.get(i);
                if (handler != null && handler.getId() == event_id) {
                    Message m = new Message();
                    m.arg1 = what;
                    // The string rides in obj, which the big-data-sync handler casts back to
                    // String, while arg2 stays 0.
                    m.obj = msg;
                    handler.sendMessage(m);
                }
            }
        } catch (Exception e) {
            SLog.c(TAG, "Error - invokeSelfListener Handler");
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }
}
