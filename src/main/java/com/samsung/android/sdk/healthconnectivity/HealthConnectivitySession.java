package com.samsung.android.sdk.healthconnectivity;

import android.util.Log;

import com.samsung.android.sdk.healthconnectivity.privileged.core.ClientSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the application and device sessions. It keeps the open client sessions and the
 * caller's session listeners, both keyed by session id. Both maps are concurrent, because binder
 * and session threads read them and serviceDisconnected removes entries while iterating.
 */
public abstract class HealthConnectivitySession {

    /**
     * Reports the opening and closing of a session by its session id.
     */
    public interface SessionListener {
        void onConnected(String sessionId);

        void onDisConnected(String sessionId);
    }

    /**
     * The kind of session; its name is sent to the service when a session is opened or closed.
     */
    public enum SessionCategory {
        WEARABLE_MANAGER,
        WEARABLE_DEVICE
    }

    protected Map<String, ClientSession> mClientSessionMap = new ConcurrentHashMap<>();
    private Map<String, SessionListener> mSessionListenerMap = new ConcurrentHashMap<>();
    private String tag;

    protected HealthConnectivitySession(String tag) {
        this.tag = tag;
    }

    protected abstract void onConnected(String sessionId, String msg);

    protected abstract void onDisConnected(String sessionId, String msg);

    /**
     * Maps a client id (package name or device id) to the id of its session, or null.
     */
    protected String getSessionId(String clientId) {
        ClientSession clientSession = getClientSession(clientId);
        return clientSession != null ? clientSession.getSessionId() : null;
    }

    protected ClientSession getSession(String sessionId) {
        // ConcurrentHashMap.get throws on a null key, so null must be caught here.
        if (sessionId == null) {
            return null;
        }
        return mClientSessionMap.get(sessionId);
    }

    /**
     * Finds the session opened for a client id (package name or device id).
     */
    protected ClientSession getClientSession(String clientId) {
        if (clientId == null) {
            return null;
        }
        // Linear scan that returns the first match. If two sessions share a client id, the
        // unspecified map order decides which one is returned.
        for (ClientSession clientSession : mClientSessionMap.values()) {
            if (clientId.equals(clientSession.getClientId())) {
                return clientSession;
            }
        }
        return null;
    }

    protected SessionListener getSessionListener(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        return mSessionListenerMap.get(sessionId);
    }

    protected void putSessionListener(String sessionId, SessionListener listener) {
        // ConcurrentHashMap rejects a null key or value with NullPointerException.
        mSessionListenerMap.put(sessionId, listener);
    }

    protected void removeSessionListener(String sessionId) {
        // A null id throws NullPointerException here as well.
        mSessionListenerMap.remove(sessionId);
    }

    protected void putSession(String sessionId, ClientSession clientSession) {
        // A second put with the same id replaces the earlier session.
        mClientSessionMap.put(sessionId, clientSession);
    }

    protected void removeSession(String sessionId) {
        mClientSessionMap.remove(sessionId);
    }

    /**
     * Sends one frame on the session; false when no session has this id.
     */
    protected boolean sendData(String sessionId, int type, byte[] data) {
        ClientSession clientSession = getSession(sessionId);
        if (clientSession == null) {
            Log.e("[HealthConnectivity]", tag + " >> sendData(), session is not found, session ID : " + sessionId);
            return false;
        }
        // true means only that a session was found and the frame was handed to it. It does not
        // mean the frame was delivered.
        clientSession.sendData(type, data);
        return true;
    }

    protected boolean isSessionId(String sessionId) {
        // Checked for null first, because containsKey(null) throws on a ConcurrentHashMap.
        return sessionId != null && mClientSessionMap.containsKey(sessionId);
    }
}
