/*
 * Keeps a lock-guarded list of BaseEventHandler objects, each carrying an integer id, and fans
 * events out to them. add attaches a listener to a handler before registering it, and remove
 * unregisters it. Each invokeSelfListener overload walks the list under the same ReentrantLock and
 * sends a newly built Message to every non-null handler whose id equals the given event id. The
 * shorter overloads fill missing ints with 0 and delegate, and every operation logs and swallows
 * exceptions and releases the lock in finally.
 */
package com.samsung.android.app.scharm.manager;

import android.os.Message;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.eventhandler.BaseEventHandler;
import com.samsung.android.app.scharm.eventhandler.IBaseEventListener;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EventHandlerManager {
    private final String TAG = "EventHandlerManager";
    /**
     * Guarded by mLock for every read and write; it can hold the same handler more than once,
     * since add does not check for duplicates.
     */
    private final ArrayList<BaseEventHandler> mEventHandlerList = new ArrayList<BaseEventHandler>();
    /**
     * Held while messages are sent, so add and remove on other threads wait until a dispatch pass
     * ends.
     */
    private final Lock mLock = new ReentrantLock();

    public EventHandlerManager() {
    }

    public void add(BaseEventHandler handler, IBaseEventListener listener) {
        mLock.lock();

        try {
            SLog.p(TAG, "Add handler - eventID : " + handler.getId() + " , tag : " + handler.getTag());
            // The listener is set before the handler becomes visible to dispatch.
            handler.setListener(listener);
            mEventHandlerList.add(handler);
        } catch (Exception e) {
            SLog.c(TAG, "Error - Add Handler");
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    public void remove(BaseEventHandler handler) {
        mLock.lock();

        try {
            SLog.p(TAG, "Remove handler - eventID : " + handler.getId() + " , tag : " + handler.getTag());
            // Removes only the first occurrence, so a handler added twice still receives events
            // through its remaining entry.
            mEventHandlerList.remove(handler);
        } catch (Exception e) {
            SLog.c(TAG, "Error - Remove Handler");
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    public void invokeSelfListener(int eventID, int message, String strData) {
        // Delegates with arg1 and arg2 set to 0, the string carried in obj.
        invokeSelfListener(eventID, message, 0, 0, strData);
    }

    public void invokeSelfListener(int eventID, int message) {
        // Delegates with both ints 0, so only what is set and obj stays null.
        invokeSelfListener(eventID, message, 0, 0);
    }

    public void invokeSelfListener(int eventID, int message, int arg1) {
        invokeSelfListener(eventID, message, arg1, 0);
    }

    public void invokeSelfListener(int eventID, int message, int arg1, int arg2) {
        mLock.lock();

        try {
            // Size is read once; holding the lock keeps other threads from changing the list
            // during the loop.
            int size = mEventHandlerList.size();
            int count = 0;
            SLog.p(TAG, "InvokeSelfListener ( " + eventID + " , " + message + " , " + arg1 + " , " + arg2 + ")" + size);
            StringBuilder listeners = new StringBuilder();
            for (int i = 0; i < size; i++) {
                BaseEventHandler handler = mEventHandlerList.get(i);
                // Matches by exact id: event id 5 reaches every registered handler whose id is 5
                // and no other.
                if (handler != null && handler.getId() == eventID) {
                    listeners.append(handler.getTag()).append(" , ");
                    count++;
                    // A new Message per handler, since one Message instance cannot be queued
                    // twice.
                    Message msg = new Message();
                    msg.what = message;
                    msg.arg1 = arg1;
                    msg.arg2 = arg2;
                    handler.sendMessage(msg);
                }
            }

            // A count of 0 means no handler is registered for the id; nothing else reports that to
            // the caller.
            SLog.p(TAG, "SendMessage to " + count + " receiver :: " + listeners.toString());
        } catch (Exception e) {
            // An exception thrown partway ends the pass, so handlers later in the list get
            // nothing.
            SLog.c(TAG, "Error - Invoke Self Listener");
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Each match gets its own copy of the Message, since a Message must not be queued twice.
     */
    public void invokeSelfListener(int eventID, Message msg) {
        mLock.lock();

        try {
            int size = mEventHandlerList.size();
            int count = 0;
            SLog.p(TAG, "InvokeSelfListener ( " + eventID + " ) - size : " + size);
            StringBuilder listeners = new StringBuilder();
            for (int i = 0; i < size; i++) {
                BaseEventHandler handler = mEventHandlerList.get(i);
                if (handler != null && handler.getId() == eventID) {
                    listeners.append(handler.getTag()).append(" , ");
                    count++;
                    // Message.obtain copies the caller's fields into a pooled Message; the
                    // caller's msg itself is never sent, so it stays the caller's to reuse or
                    // recycle.
                    handler.sendMessage(Message.obtain(msg));
                }
            }

            SLog.p(TAG, "SendMessage to " + count + " receiver :: " + listeners.toString());
        } catch (Exception e) {
            SLog.c(TAG, "Error - Invoke Self Listener");
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    public void invokeSelfListener(int eventID, int message, int arg1, int arg2, String strData) {
        mLock.lock();

        try {
            int size = mEventHandlerList.size();
            int count = 0;
            SLog.p(TAG, "InvokeSelfListener ( " + eventID + " , " + message + " , " + arg1 + " , " + arg2 + " , " + strData + " ) - size : " + size);
            StringBuilder listeners = new StringBuilder();
            for (int i = 0; i < size; i++) {
                BaseEventHandler handler = mEventHandlerList.get(i);
                if (handler != null && handler.getId() == eventID) {
                    listeners.append(handler.getTag()).append(" , ");
                    count++;
                    Message msg = new Message();
                    msg.what = message;
                    msg.arg1 = arg1;
                    msg.arg2 = arg2;
                    // The string travels in obj, typed as Object, so receivers cast it back.
                    msg.obj = strData;
                    handler.sendMessage(msg);
                }
            }

            SLog.p(TAG, "SendMessage to " + count + " receiver :: " + listeners.toString());
        } catch (Exception e) {
            SLog.c(TAG, "Error - Invoke Self Listener");
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    public void invokeSelfListener(int eventID, boolean bData) {
        mLock.lock();

        try {
            int size = mEventHandlerList.size();
            int count = 0;
            SLog.p(TAG, "InvokeSelfListener ( " + eventID + " , " + bData + " ) - size : " + size);
            StringBuilder listeners = new StringBuilder();
            for (int i = 0; i < size; i++) {
                BaseEventHandler handler = mEventHandlerList.get(i);
                if (handler != null && handler.getId() == eventID) {
                    listeners.append(handler.getTag()).append(" , ");
                    count++;
                    Message msg = new Message();
                    // The boolean is boxed into obj, and what, arg1 and arg2 stay 0.
                    msg.obj = bData;
                    handler.sendMessage(msg);
                }
            }

            SLog.p(TAG, "SendMessage to " + count + " receiver :: " + listeners.toString());
        } catch (Exception e) {
            SLog.c(TAG, "Error - Invoke Self Listener");
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }
}
