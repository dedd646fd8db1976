/*
 * Binds to the wearable health service through an intent with a fixed action and target package,
 * and relays the connection callbacks to a ServiceConnectionStatusListener. The bound IService is
 * held in a static field, so every ServiceBinder in the process shares it.
 */
package com.samsung.android.sdk.healthconnectivity.privileged.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class ServiceBinder {
    public static final String ACTION_WEARABLE_SERVICE = "com.samsung.android.sdk.healthconnectivity.IWearableHealth";

    /**
     * Shared by all instances; set in onServiceConnected and cleared on disconnect or on unbind.
     */
    private static IService service;

    private ServiceConnectionStatusListener listener;
    private boolean bound = false;
    private Context context;

    public interface ServiceConnectionStatusListener {
        void onConnected();
        void onDisConnected();
    }

    /**
     * Callbacks arrive on the main thread and call the listener stored by the last
     * registerAndBindService on this instance.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            service = IService.Stub.asInterface(binder);
            Log.d("[HealthConnectivity]", "ServiceBinder >> onServiceConnected.");
            listener.onConnected();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Log.d("[HealthConnectivity]", "ServiceBinder >> onServiceDisconnected.");
            // The system keeps the binding on disconnect, so bound stays set for unBindService.
            service = null;
            listener.onDisConnected();
        }
    };

    public ServiceBinder() {
        Log.d("[HealthConnectivity]", "ServiceBinder >> ServiceBinder()");
    }


    /**
     * Registers the listener and binds the wearable health service.
     */
    public boolean registerAndBindService(Context context, ServiceConnectionStatusListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        this.context = context;
        this.listener = listener;

        // When any instance already holds the service, this returns true without binding and
        // leaves bound false, so unBindService on this instance does nothing.
        if (service != null) {
            Log.d("[HealthConnectivity]", "ServiceBinder >> registerAndBindService() mInterface already set.");
            return true;
        } else {
            Log.d("[HealthConnectivity]", "ServiceBinder >> registerAndBindService() bind service.");
            bound = false;
            Intent intent = new Intent(ACTION_WEARABLE_SERVICE);
            intent.setPackage("com.sec.android.app.shealth");
            // True only means the bind request was accepted; the IService arrives later in
            // onServiceConnected.
            if (this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                bound = true;
            } else {
                Log.e("[HealthConnectivity]", "ServiceBinder >> bindService fail.");
            }
            Log.d("[HealthConnectivity]", "ServiceBinder >> bindService : " + bound);
        }
        return bound;
    }

    public void unBindService() {
        // Unbinds only when this instance's own bind succeeded, and then clears the shared service
        // for every instance.
        if (context != null && bound) {
            Log.d("[HealthConnectivity]", "ServiceBinder >> unBindService()");
            try {
                context.unbindService(serviceConnection);
                bound = false;
                service = null;
            } catch (Exception e) {
                Log.e("[HealthConnectivity]", "ServiceBinder >> Exception : " + e.toString());
            }
        } else {
            Log.w("[HealthConnectivity]", "ServiceBinder >> unBindService : context is null.");
        }
    }


    public IService getInterface() {
        return service;
    }

}
