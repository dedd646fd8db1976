/*
 * Keeps one process-wide connection to a remote service and passes its connect and disconnect
 * events to registered listeners. Public calls only post messages to a handler on the main looper,
 * so listener registration, binding through ServiceBinder, the delayed status check and the
 * timeout all run in order on that thread. Binding is started by a registration, retried by a
 * check 3 seconds later if no connect callback has arrived, and treated as failed by a timeout 3
 * seconds after that. A failure resets state, tells the device and session singletons, and
 * notifies and clears every listener. The status code, the flags and the IService reference are
 * shared between these steps.
 */
package com.samsung.android.sdk.healthconnectivity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.android.sdk.healthconnectivity.privileged.core.IService;
import com.samsung.android.sdk.healthconnectivity.privileged.core.ServiceBinder;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HealthConnectivityConnection {



    /**
     * Listeners are stored under their toString(), so two listeners with the same string replace
     * each other.
     */
    public interface ServiceConnectionListener {
        void onConnected();

        void onDisConnected();
    }

    /**
     * The only instance; the static API and every handler case work on it.
     */
    static HealthConnectivityConnection sharedInstance = new HealthConnectivityConnection();
    /**
     * Cached result of the service's getOobeState(); once it is true, isOobeCompleted stops asking
     * the service.
     */
    static boolean oobeCompleted = false;
    /**
     * Starts true and is changed only by requestCallerCheck, and only when the version passed is
     * 130 or higher.
     */
    private static boolean callerValid = true;

    ServiceBinder serviceBinder = new ServiceBinder();

    IService service = null;
    boolean connected = false;
    boolean connecting = false;
    /**
     * While true, connect and disconnect events reach listeners. It is cleared after the first
     * connect dispatch and set again by initialize and by the disconnect case, so a repeated
     * service connect is not announced twice.
     */
    boolean pendingNotify = true;
    /**
     * Set true by a service connect and read by the 3-second status check, which rebinds only
     * while it is still false.
     */
    boolean connectionRetry = false;

    /**
     * A fresh random UUID is generated on each service connect.
     */
    protected String mLibraryUuid = null;

    // 101: connected, 102: connecting, 103: disconnected
    int connectionStatus = 103;

    /**
     * Keyed by listener.toString(); a concurrent map, so dispatch can iterate while
     * disconnectService removes entries from another thread.
     */
    private Map<String, ServiceConnectionListener> connectionListeners = new ConcurrentHashMap<String, ServiceConnectionListener>();

    /**
     * Guards connectionStatus and service together in getInterface and in the connect callback.
     */
    final Object statusLock = new Object();
    /**
     * Bound to the main looper, so every handler case runs on the main thread, one message at a
     * time.
     */
    Handler eventHandler = new ConnectionHandler(this, Looper.getMainLooper());
    /**
     * Set from the first connectService call and kept for every later bind and status check.
     */
    private Context appContext = null;

    private HealthConnectivityConnection() {
        Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> HealthConnectivityConnection() \nLibrary version : 139, release data : 2018_01_29");
    }

    protected static HealthConnectivityConnection getInstance() {
        return sharedInstance;
    }

    /**
     * Returns the current IService even when the status is not 101, only logging a warning; before
     * the first connect this is null.
     */
    protected IService getInterface() {
        synchronized (statusLock) {
            if (connectionStatus != 101) {
                Log.w("[HealthConnectivity]", "HealthConnectivityConnection >>  getInterface(), mConnectionStatus" +
                        "(101:connected, 102:connecting, 103:disconnected = " + connectionStatus);
            }

            return service;
        }
    }

    /**
     * Calls onConnected for 101 or onDisConnected for 103 on each listener, and does nothing for
     * other codes or when pendingNotify is false. An exception from one listener is logged and
     * does not stop the others.
     */
    private void dispatchServiceConnectionStatus(int errorCode) {
        if (pendingNotify) {
            Set<Entry<String, ServiceConnectionListener>> entrySet = connectionListeners.entrySet();
            Iterator<Entry<String, ServiceConnectionListener>> iterator = entrySet.iterator();

            while (iterator.hasNext()) {
                Entry<String, ServiceConnectionListener> entry = iterator.next();
                Log.d("[HealthConnectivity]", "HealthConnectivityConnection >>  sendServiceConnectionStatus value=" + entry.getValue());

                if (errorCode == 101) {
                    try {
                        entry.getValue().onConnected();
                    } catch (Exception e) {
                        Log.e("[HealthConnectivity]", "HealthConnectivityConnection >> Exception : " + e.toString());
                        e.printStackTrace();
                    }
                } else if (errorCode == 103) {
                    try {
                        entry.getValue().onDisConnected();
                    } catch (Exception e) {
                        Log.e("[HealthConnectivity]", "HealthConnectivityConnection >> Exception : " + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public enum ConnectionResult {
        SUCCESS, NOT_INSTALLED
    }

    /**
     * Returns NOT_INSTALLED without registering anything when the package in
     * SAMSUNG_HEALTH_PKG_NAME is absent. Otherwise the listener is registered later on the main
     * thread, so SUCCESS means only that the request was queued, not that the service is
     * connected. A null context or listener throws IllegalArgumentException.
     */
    public static synchronized ConnectionResult connectService(Context context, ServiceConnectionListener serviceConnectionListener) throws IllegalArgumentException {
        if (context == null || serviceConnectionListener == null) {
            throw new IllegalArgumentException("parameters is null.");
        }

        boolean isInstalled = isShealthInstalled2(context);

        if (!isInstalled) {
            return ConnectionResult.NOT_INSTALLED;
        } else {
            // Only the first context is kept, and it is the application context rather than the
            // caller's, so a passed-in activity is not held.
            if (sharedInstance.appContext == null) {
                sharedInstance.appContext = context.getApplicationContext();
            } else {
                Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> already set context.");
            }

            Message message = sharedInstance.eventHandler.obtainMessage(ConnectionHandler.REGISTER_CONNECTIVITY_SERVICE_CONNECT_STATUS_LISTENER, serviceConnectionListener);
            sharedInstance.eventHandler.sendMessage(message);
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Treats the package as installed when the package manager can return its info;
     * NameNotFoundException is the only outcome mapped to false.
     */
    private static boolean isShealthInstalled2(Context context) {
        try {
            context.getPackageManager().getApplicationInfo(HealthConnectivityConstants.SAMSUNG_HEALTH_PKG_NAME, PackageManager.GET_META_DATA);
            Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> isShealthInstalled(), true");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> isShealthInstalled(), false");
            return false;
        }
    }

    /**
     * Removes the listener by its toString() key. When the last listener is gone, it drops the
     * device listeners and unbinds. A null listener is only logged.
     */
    public static synchronized void disconnectService(ServiceConnectionListener listener) {
        if (listener == null) {
            Log.w("[HealthConnectivity]", "HealthConnectivityConnection >> listener is null");
        } else {
            Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> disconnectService(), unRegisterServicConnectListener : " + listener);
            sharedInstance.connectionListeners.remove(listener.toString());
            if (sharedInstance.connectionListeners.size() == 0) {
                HealthConnectivityDevice.getInstance().unRegisterConnectionListener();
                HealthConnectivityDevice.getInstance().unRegisterNodeStatusListener();
                sharedInstance.serviceBinder.unBindService();
            }
        }
    }

    /**
     * Reports the last caller check result, which is true until a check says otherwise.
     */
    protected static boolean isValidCaller() {
        if (!callerValid) {
            Log.e("[HealthConnectivity]", "HealthConnectivityConnection >> caller is invalid");
        }

        return callerValid;
    }

    /**
     * Asks the service only while the cached state is false. A false answer is asked for again on
     * the next call, and a true answer is final. On a RemoteException the cached value is returned
     * unchanged.
     */
    protected static boolean isOobeCompleted() {
        if (!oobeCompleted) {
            try {
                // Needs a connected service, because service is set only by the connect callback.
                oobeCompleted = getInstance().service.getOobeState();
            } catch (RemoteException e) {
                Log.e("[HealthConnectivity]", "HealthConnectivityConnection >> Exception : " + e.toString());
                e.printStackTrace();
            }
            Log.w("[HealthConnectivity]", "HealthConnectivityConnection >> isOobeCompleted(), mOobeState(false[NEEDED]) : " +
                    oobeCompleted);
        }

        return oobeCompleted;
    }

    /**
     * Versions below 130 skip the remote check and keep the previous result; a RemoteException
     * also leaves it unchanged.
     */
    protected void requestCallerCheck(int version) {
        if (version < 130) {
            Log.w("[HealthConnectivity]", "HealthConnectivityConnection >> Not support caller check!");
            return;
        }

        try {
            callerValid = service.isValidCaller();
        } catch (RemoteException e) {
            Log.e("[HealthConnectivity]", "HealthConnectivityConnection >> Exception : " + e.toString());
            e.printStackTrace();
        }

        Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> requestCallerCheck(), mIsValidCaller : " + callerValid);
    }

    /**
     * If already connected, it cancels any pending status check and timeout and returns true.
     * Otherwise it sets the status to 102, resets the flags and returns what
     * registerAndBindService reports, which callers store as the connecting flag.
     */
    private static boolean initialize(final HealthConnectivityConnection sdk, Context context) {
        if (sdk.connectionStatus == 101) {
            sdk.eventHandler.removeMessages(ConnectionHandler.REGISTER_CHECK_CONNECTION_STATUS);
            sdk.eventHandler.removeMessages(ConnectionHandler.REGISTER_CHECK_CONNECTION_TIMEOUT);
            Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> initialize(), connection status already connected.");
            return true;
        }

        Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> initialize()");

        sdk.connectionStatus = 102;
        sdk.connected = false;
        sdk.connecting = false;
        sdk.pendingNotify = true;

        // The callbacks below run later, when ServiceBinder reports a change in the binding.
        return sdk.serviceBinder.registerAndBindService(context, new ServiceBinder.ServiceConnectionStatusListener() {
            @Override
            public final void onConnected() {
                Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> onConnected");
                // A connect makes the pending retry check and timeout unnecessary, so both are
                // cancelled first.
                sdk.eventHandler.removeMessages(ConnectionHandler.REGISTER_CHECK_CONNECTION_STATUS);
                sdk.eventHandler.removeMessages(ConnectionHandler.REGISTER_CHECK_CONNECTION_TIMEOUT);
                sdk.connected = true;
                // Tells a status check that is still queued not to rebind.
                sdk.connectionRetry = true;
                sdk.mLibraryUuid = UUID.randomUUID().toString();

                // Status and service are updated in one locked block, because getInterface reads
                // them under the same lock.
                synchronized (sdk.statusLock) {
                    sdk.connectionStatus = 101;

                    if (sdk.serviceBinder == null) {
                        Log.e("[HealthConnectivity]", "HealthConnectivityConnection >> mBinder is null");
                        return;
                    }
                    sdk.service = sdk.serviceBinder.getInterface();
                }

                try {
                    // Refreshes the cached state on every connect; a RemoteException leaves the
                    // previous value.
                    oobeCompleted = sdk.service.getOobeState();
                    Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> mOobeState : " + oobeCompleted);
                } catch (RemoteException e) {
                    Log.e("[HealthConnectivity]", "HealthConnectivityConnection >> Exception : " + e.toString());
                    e.printStackTrace();
                }

                // Listeners are notified before pendingNotify is cleared, so only the first
                // connect after an initialize or disconnect is announced.
                sdk.dispatchServiceConnectionStatus(101);
                sdk.pendingNotify = false;
            }

            @Override
            public final void onDisConnected() {
                Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> onDisConnected");
                sdk.connected = false;
                sdk.connecting = false;
                sdk.connectionRetry = false;
                // Cleanup and listener notification are posted to the handler instead of run here,
                // so they happen on the main thread.
                Message message = sharedInstance.eventHandler.obtainMessage(ConnectionHandler.REGISTER_CONNECTIVITY_SERVICE_DISCONNECT_STATUS_LISTENER);
                sharedInstance.eventHandler.sendMessage(message);
            }
        });
    }

    /**
     * Message codes 500 to 503 select register, disconnect, status check and timeout.
     */
    private static final class ConnectionHandler extends Handler {
        static final int REGISTER_CONNECTIVITY_SERVICE_CONNECT_STATUS_LISTENER = 500;
        static final int REGISTER_CONNECTIVITY_SERVICE_DISCONNECT_STATUS_LISTENER = 501;
        static final int REGISTER_CHECK_CONNECTION_STATUS = 502;
        static final int REGISTER_CHECK_CONNECTION_TIMEOUT = 503;
        private HealthConnectivityConnection currentConnection;
        /**
         * A weak reference, so the handler does not keep the connection alive; the cases
         * themselves use sharedInstance.
         */
        private final WeakReference<HealthConnectivityConnection> connectionRef;

        ConnectionHandler(HealthConnectivityConnection connection, Looper looper) {
            super(looper);
            connectionRef = new WeakReference<HealthConnectivityConnection>(connection);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            currentConnection = this.connectionRef.get();
            if (currentConnection == null) {
                Log.e("[HealthConnectivity]", "HealthConnectivityConnection >> mConnection is null");
            } else {
                switch (message.what) {
                    case ConnectionHandler.REGISTER_CONNECTIVITY_SERVICE_CONNECT_STATUS_LISTENER: {
                        ServiceConnectionListener serviceConnectionListener= (ServiceConnectionListener) message.obj;
                        Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> connectService(), start.");

                        // Binds only when neither connected nor already binding, then arms the
                        // status check 3000 ms later. A second registration during binding just
                        // joins the listener map.
                        if (!sharedInstance.connected && !sharedInstance.connecting) {
                            sharedInstance.connecting = initialize(sharedInstance, sharedInstance.appContext);
                            // Cleared so the delayed check rebinds unless a connect arrives first.
                            sharedInstance.connectionRetry = false;

                            sharedInstance.eventHandler.removeMessages(REGISTER_CHECK_CONNECTION_STATUS);
                            Message msg = sharedInstance.eventHandler.obtainMessage(REGISTER_CHECK_CONNECTION_STATUS);
                            sharedInstance.eventHandler.sendMessageDelayed(msg, 3000);
                        }

                        Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> registerServicConnectListener : " + serviceConnectionListener.toString());

                        // A listener that joins after the connection is up gets onConnected at
                        // once, because the connect dispatch has already happened. While
                        // connecting or disconnected, it waits for the next dispatch.
                        switch (sharedInstance.connectionStatus) {
                            case 102: {
                                Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> Service is connecting ... ");
                                break;
                            }
                            case 101: {
                                Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> Service already connected. send onConnected()");

                                try {
                                    serviceConnectionListener.onConnected();
                                } catch (Exception e) {
                                    Log.e("[HealthConnectivity]", "HealthConnectivityConnection >> Exception : " + e.toString());
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case 103: {
                                Log.w("[HealthConnectivity]", "HealthConnectivityConnection >> Service is disconnected.");
                                break;
                            }
                        }

                        // The key is toString(), so registering the same listener again replaces
                        // its entry instead of adding a duplicate.
                        sharedInstance.connectionListeners.put(serviceConnectionListener.toString(), serviceConnectionListener);
                        Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> connectService(), end.");
                        break;
                    }
                    case REGISTER_CONNECTIVITY_SERVICE_DISCONNECT_STATUS_LISTENER: {
                        Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> serviceDisconnected(), start.");
                        // Marks the connection disconnected and re-enables notification, so the
                        // 103 dispatch below reaches listeners.
                        sharedInstance.connectionStatus = 103;
                        sharedInstance.pendingNotify = true;

                        HealthConnectivityDevice.getInstance().unRegisterConnectionListener();
                        HealthConnectivityDevice.getInstance().unRegisterNodeStatusListener();
                        HealthConnectivityDeviceSession.getInstance().serviceDisconnected();
                        HealthConnectivityApplicationSession.getInstance().serviceDisconnected();

                        sharedInstance.dispatchServiceConnectionStatus(103);
                        // All listeners are dropped after being told, so each caller must call
                        // connectService again to reconnect.
                        sharedInstance.connectionListeners.clear();
                        Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> serviceDisconnected(), end.");
                        break;
                    }
                    case REGISTER_CHECK_CONNECTION_STATUS: {
                        Context context = sharedInstance.appContext;

                        if (context == null) {
                            Log.e("[HealthConnectivity]", "HealthConnectivityConnection >> checkConnectionStatus(), context is null.");
                        } else {
                            Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> checkConnectionStatus(), mConnectionRetry : " +
                                    sharedInstance.connectionRetry + "");
                            // Example: binding starts at t=0 and no connect arrives by t=3000 ms,
                            // so connectionRetry is still false. The check rebinds and arms the
                            // timeout for t=6000 ms.
                            if (!sharedInstance.connectionRetry) {
                                sharedInstance.connecting = initialize(sharedInstance, context);

                                sharedInstance.eventHandler.removeMessages(REGISTER_CHECK_CONNECTION_TIMEOUT);
                                Message msg = sharedInstance.eventHandler.obtainMessage(REGISTER_CHECK_CONNECTION_TIMEOUT);
                                sharedInstance.eventHandler.sendMessageDelayed(msg, 3000);
                            }
                        }
                        break;
                    }
                    case REGISTER_CHECK_CONNECTION_TIMEOUT: {
                        Log.d("[HealthConnectivity]", "HealthConnectivityConnection >> connectionTimeOut(), connection status(101:connected, 102" +
                                ":connecting, 103:disconnected : " + sharedInstance.connectionStatus);
                        // Still not connected 3000 ms after the retry, so the flags are reset and
                        // the disconnect case is posted, which tells and clears every listener.
                        if (sharedInstance.connectionStatus != 101) {
                            sharedInstance.connected = false;
                            sharedInstance.connecting = false;
                            sharedInstance.connectionRetry = false;
                            Message msg = sharedInstance.eventHandler.obtainMessage(REGISTER_CONNECTIVITY_SERVICE_DISCONNECT_STATUS_LISTENER);
                            sharedInstance.eventHandler.sendMessage(msg);
                        }
                        break;
                    }
                    default: {
                        // Codes other than 500 to 503 are only logged.
                        Log.w("[HealthConnectivity]", "HealthConnectivityConnection >> not support message : " + message.what);
                        break;
                    }
                }

            }
        }
    }


}
