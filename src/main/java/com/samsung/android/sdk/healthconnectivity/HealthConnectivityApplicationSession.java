/*
 * Manages wearable-manager sessions with a remote health service through one singleton, and routes
 * their connect and disconnect events to the caller's SessionListener. openSession checks its
 * arguments and the caller, then startSession either reuses a session already held for the package
 * or asks IService for a new ClientSession. For a new session it stores the caller's listener
 * under the session ID and installs the singleton's own listeners on it. Events arrive by two
 * paths: a service callback keyed by package name, and the session's own listener keyed by session
 * ID. Both paths end in onConnected or onDisConnected, which look up the stored listener, and a
 * disconnect also removes the session's map entries. The static entry points synchronize on the
 * class.
 */
package com.samsung.android.sdk.healthconnectivity;

import android.os.RemoteException;
import android.util.Log;

import com.samsung.android.sdk.healthconnectivity.HealthConnectivityCapability.CapabilityListener;
import com.samsung.android.sdk.healthconnectivity.HealthConnectivityDevice.DeviceListener;
import com.samsung.android.sdk.healthconnectivity.HealthConnectivityMessage.MessageListener;
import com.samsung.android.sdk.healthconnectivity.privileged.core.CallbackSessionListener;
import com.samsung.android.sdk.healthconnectivity.privileged.core.ClientSession;
import com.samsung.android.sdk.healthconnectivity.privileged.core.IService;

import java.util.Iterator;
import java.util.Map;

public class HealthConnectivityApplicationSession extends HealthConnectivitySession {
    /**
     * Created eagerly when the class loads, so the constructor's listeners exist before any static
     * call uses them.
     */
    static HealthConnectivityApplicationSession instance = new HealthConnectivityApplicationSession();

    private CallbackSessionListener callbackListener;
    private SessionListener sessionListener;

    private HealthConnectivityApplicationSession() {
        super("HealthConnectivityApplicationSession");
        // The service callback reports a package name, which is mapped back to a session ID
        // through the inherited getSessionId.
        final HealthConnectivityApplicationSession self = this;
        // Binder stub handed to IService.openSession in startSession, so the remote service calls
        // into this process through it.
        this.callbackListener = new CallbackSessionListener.Stub() {
            @Override
            public final void onConnected(String packageName) throws RemoteException {
                String sessionId = self.getSessionId(packageName);
                // An unknown package is only logged, and no listener is called.
                if (sessionId != null) {
                    HealthConnectivityApplicationSession.instance.onConnected(sessionId, "[callback]");
                    return;
                }
                Log.e("[HealthConnectivity]", "HealthConnectivityApplicationSession >> mCallbackSessionListener onConnected(), but sessionId is null, package name : " + packageName);
            }

            @Override
            public final void onDisConnected(String packageName) throws RemoteException {
                String sessionId = self.getSessionId(packageName);
                if (sessionId != null) {
                    ClientSession clientSession = self.getSession(sessionId);
                    if (clientSession != null) {
                        // The client session is destroyed first; onDisConnected below then
                        // notifies the listener and drops both map entries.
                        clientSession.onDestroy();
                    }

                    HealthConnectivityApplicationSession.instance.onDisConnected(sessionId, "[callback]");
                    return;
                }
                Log.e("[HealthConnectivity]", "HealthConnectivityApplicationSession >> mCallbackSessionListener onDisConnected(), but sessionId is null, package name : " + packageName);
            }
        };

        // Installed on every new ClientSession in place of the caller's listener, which is reached
        // later through the session-ID map; the tag "[self]" marks this path in the log.
        this.sessionListener = new SessionListener() {
            @Override
            public final void onConnected(String sessionId) {
                HealthConnectivityApplicationSession.instance.onConnected(sessionId,"[self]");
            }

            @Override
            public final void onDisConnected(String sessionId) {
                HealthConnectivityApplicationSession.instance.onDisConnected(sessionId, "[self]");
            }
        };


    }

    protected static HealthConnectivityApplicationSession getInstance() {
        return instance;
    }

    /**
     * Runs for each session still in the map: destroys it and reports a disconnect tagged
     * "[service disconnect]".
     */
    protected void serviceDisconnected() {
        Iterator localIterator = this.mClientSessionMap.entrySet().iterator();
        while (localIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) localIterator.next();
            Log.d("[HealthConnectivity]", "HealthConnectivityApplicationSession >>  serviceDisconnected value=" + entry.getValue());
            ClientSession clientSession = getSession((String) entry.getKey());
            if (clientSession != null) {
                clientSession.onDestroy();
            }
            onDisConnected((String) entry.getKey(), "[service disconnect]");
        }
    }

    @Override
    protected void onConnected(String sessionId, String msg) {
        Log.d("[HealthConnectivity]", "HealthConnectivityApplicationSession >> " + msg + " session onConnected(), session ID : " + sessionId);
        // When no listener is stored for the ID, nothing is notified and the maps are left
        // unchanged.
        SessionListener listener = getSessionListener(sessionId);
        if (listener != null) {
            listener.onConnected(sessionId);
        } else {
            Log.d("[HealthConnectivity]", "HealthConnectivityApplicationSession >> session listener is null.");
        }
    }

    @Override
    protected void onDisConnected(String sessionId, String msg) {
        Log.d("[HealthConnectivity]", "HealthConnectivityApplicationSession >> " + msg + " session onDisConnected(), session ID : " + sessionId);
        SessionListener listener = getSessionListener(sessionId);

        if (listener != null) {
            listener.onDisConnected(sessionId);
            // Entries are removed only after the listener has been told, and only when a listener
            // was found.
            removeSessionListener(sessionId);
            removeSession(sessionId);
        } else {
            Log.d("[HealthConnectivity]", "HealthConnectivityApplicationSession >> session listener is null.");
        }
    }

    @Override
    protected boolean sendData(String sessionId, int messageId, byte[] data) {
        return super.sendData(sessionId, messageId, data);
    }

    @Override
    protected boolean isSessionId(String sessionId) {
        return super.isSessionId(sessionId);
    }

    /**
     * Every overload applies the same checks: a null package name or any null required listener
     * throws IllegalArgumentException, and a failed caller check throws RemoteException. Otherwise
     * it returns startSession's result. This overload passes null device and message listeners.
     */
    @Deprecated
    public static synchronized boolean openSession(String packageName, SessionListener sessionListener, CapabilityListener capabilityListener) throws RemoteException, IllegalArgumentException, IllegalStateException {
        boolean result;
        Log.d("[HealthConnectivity]", "HealthConnectivityApplicationSession >> openSession(session, capability)");
        if (packageName == null)
            throw new IllegalArgumentException("packageName is null.");

        if (capabilityListener == null || sessionListener == null) {
            throw new IllegalArgumentException("listener is null.");
        }

        if (HealthConnectivityConnection.isValidCaller()) {
            result = startSession(packageName, sessionListener, capabilityListener, null, null);
        } else {
            throw new RemoteException("invalid caller");
        }
        return result;
    }

    /**
     * Requires a device listener; the message listener is passed as null.
     */
    @Deprecated
    public static synchronized boolean openSession(String packageName, SessionListener sessionListener, CapabilityListener capabilityListener, DeviceListener deviceListener) throws RemoteException, IllegalArgumentException, IllegalStateException {
        boolean result;
        Log.d("[HealthConnectivity]", "HealthConnectivityApplicationSession >> openSession(session, capability, device)");
        if (packageName == null) {
            throw new IllegalArgumentException("packageName is null.");
        }

        if (capabilityListener == null || sessionListener == null || deviceListener == null) {
            throw new IllegalArgumentException("listener is null.");
        }
        if (HealthConnectivityConnection.isValidCaller()) {
            result = startSession(packageName, sessionListener, capabilityListener, deviceListener, null);
        } else {
            throw new RemoteException("invalid caller");
        }
        return result;
    }

    /**
     * Requires a message listener; the device listener is passed as null.
     */
    public static synchronized boolean openSession(String packageName, SessionListener sessionListener, CapabilityListener capabilityListener, MessageListener messageListener)
            throws RemoteException, IllegalArgumentException, IllegalStateException {
        boolean result;
        Log.d("[HealthConnectivity]", "HealthConnectivityApplicationSession >> openSession(session, capability)");
        if (packageName == null)
            throw new IllegalArgumentException("packageName is null.");

        if (capabilityListener == null || sessionListener == null || messageListener == null) {
            throw new IllegalArgumentException("listener is null.");
        }

        if (HealthConnectivityConnection.isValidCaller()) {
            result = startSession(packageName, sessionListener, capabilityListener, null, messageListener);
        } else {
            throw new RemoteException("invalid caller");
        }
        return result;
    }

    /**
     * Requires all four listeners.
     */
    public static synchronized boolean openSession(String packageName, SessionListener sessionListener, CapabilityListener capabilityListener, DeviceListener deviceListener, MessageListener messageListener)
            throws RemoteException, IllegalArgumentException, IllegalStateException {
        boolean result;
        Log.d("[HealthConnectivity]", "HealthConnectivityApplicationSession >> openSession(session, capability, device)");
        if (packageName == null) {
            throw new IllegalArgumentException("packageName is null.");
        }

        if (capabilityListener == null || sessionListener == null|| deviceListener == null || messageListener == null) {
            throw new IllegalArgumentException("listener is null.");
        }
        if (HealthConnectivityConnection.isValidCaller()) {
            result = startSession(packageName, sessionListener, capabilityListener, deviceListener, messageListener);
        } else {
            throw new RemoteException("invalid caller");
        }
        return result;
    }

    /**
     * Returns false when there is no service interface or when the service returns a null session.
     * Returns true when an existing session is reused or a new one is registered.
     */
    private static boolean startSession(String packageName, SessionListener sessionListener, CapabilityListener capabilityListener, DeviceListener deviceListener, MessageListener messageListener)
            throws RemoteException, IllegalArgumentException {
        IService iService = HealthConnectivityConnection.getInstance().getInterface();
        String libraryUuid = HealthConnectivityConnection.getInstance().mLibraryUuid;

        if (iService == null) {
            Log.e("[HealthConnectivity]", "HealthConnectivityApplicationSession >> interface is null");
            return false;
        }

        // Only one session per package is tracked, so a second open for the same package takes the
        // reuse path.
        ClientSession existClientSession = instance.getClientSession(packageName);

        if (existClientSession != null) {
            Log.w("[HealthConnectivity]", "HealthConnectivityApplicationSession >> " + "Client session already exist, package name : " + packageName);

            SessionListener existSessionListener = HealthConnectivityApplicationSession.getInstance().getSessionListener(existClientSession.getSessionId());
            // On reuse, the listeners passed in are not installed: the stored listener is told it
            // is connected again, after a message 105 is sent on the existing session.
            if (existSessionListener != null) {
                // 105: timer update message
                instance.sendData(existClientSession.getSessionId(), 105, "Timer update".getBytes());
                existSessionListener.onConnected(existClientSession.getSessionId());
                return true;
            } else {
                // A session without a stored listener is closed, and the code falls through to
                // open a fresh one.
                closeSession(packageName);
                Log.w("[HealthConnectivity]", "HealthConnectivityApplicationSession >> session listener was not found.");
            }
        }

        ClientSession newClientSession;
        try {
            // 139: library version reported to the service
            newClientSession = iService.openSession(139, libraryUuid, packageName, HealthConnectivitySession.SessionCategory.WEARABLE_MANAGER.name(), instance.callbackListener);
        } catch (RemoteException e) {
            // Rethrown as a new RemoteException that carries only the original's text, without
            // chaining the cause.
            throw new RemoteException(e.toString());
        }

        if (newClientSession == null) {
            Log.e("[HealthConnectivity]", "HealthConnectivityApplicationSession >> Response success from samsung health. but Session is null.");
            return false;
        }

        // The listener is stored before notifySessionListener runs, so onConnected can find it by
        // session ID if that call reports a connection.
        instance.putSessionListener(newClientSession.getSessionId(), sessionListener);
        newClientSession.setSessionListener(instance.sessionListener);
        newClientSession.setCapabilityListener(capabilityListener);
        newClientSession.setDeviceListener(deviceListener);
        newClientSession.setMessageListener(messageListener);
        instance.putSession(newClientSession.getSessionId(), newClientSession);
        newClientSession.notifySessionListener();
        // The server library version reported by the new session is passed on to the caller check.
        HealthConnectivityConnection.getInstance().requestCallerCheck(newClientSession.getServerLibVersion());
        return true;
    }

    /**
     * Does nothing beyond a warning when no session exists for the package. Otherwise it sends
     * message 103, asks the service to close the session, and then drops the local entries.
     */
    public static synchronized void closeSession(String packageName) throws RemoteException {
        Log.d("[HealthConnectivity]", "HealthConnectivityApplicationSession >> closeSession(), package name : " + packageName);
        ClientSession session = instance.getClientSession(packageName);
        if (session == null) {
            Log.w("[HealthConnectivity]",  "HealthConnectivityApplicationSession >> closeSession(), ClientSession is null, package name : " + packageName);
            return;
        }

        String sessionId = session.getSessionId();
        // 103: session closed message
        instance.sendData(sessionId, 103, "[SAMSUNG_HEALTH_WEARABLE] SESSION CLOSED".getBytes());

        try {
            IService iService = HealthConnectivityConnection.getInstance().getInterface();
            if (iService != null) {
                iService.closeSession(packageName, HealthConnectivitySession.SessionCategory.WEARABLE_MANAGER.name());
            } else {
                Log.w("[HealthConnectivity]", "HealthConnectivityApplicationSession >> closeSession(), iService is null, package name : " + packageName);
            }
        } catch (RemoteException e) {
            throw new RemoteException(e.toString());
        }

        // Local entries are removed even when the service interface was null, but not when the
        // remote call threw.
        instance.removeSession(sessionId);
        instance.removeSessionListener(sessionId);
    }
}
