/*
 * Lets the service tell a client process when a session for a client id starts or ends, using one
 * binder that carries two calls. On the service side a Proxy writes the token and the id, then
 * transacts with one of two codes. The client's Stub subclass checks the token in onTransact,
 * reads the id and dispatches on the code to onConnected or onDisConnected. asInterface returns
 * the local object when the binder is in-process, and otherwise a Proxy.
 */
package com.samsung.android.sdk.healthconnectivity.privileged.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback from the service when a session of a client id (package name or device id)
 * connects or disconnects, written as aidl would generate it.
 */
public interface CallbackSessionListener extends IInterface {

    void onConnected(String clientId) throws RemoteException;

    void onDisConnected(String clientId) throws RemoteException;

    abstract class Stub extends Binder implements CallbackSessionListener {
        private static final String DESCRIPTOR = "com.samsung.android.sdk.healthconnectivity.privileged.core.CallbackSessionListener";
        static final int TRANSACTION_onConnected = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * onConnected is FIRST_CALL_TRANSACTION (1) and onDisConnected is 2; these codes alone
         * choose the method, since both calls carry the same single string.
         */
        static final int TRANSACTION_onDisConnected = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static CallbackSessionListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof CallbackSessionListener) {
                return (CallbackSessionListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Both codes share one read path because their payload is identical; only the dispatch
            // below differs.
            if (code == TRANSACTION_onConnected || code == TRANSACTION_onDisConnected) {
                data.enforceInterface(DESCRIPTOR);
                String clientId = data.readString();
                if (code == TRANSACTION_onConnected) {
                    onConnected(clientId);
                } else {
                    onDisConnected(clientId);
                }
                reply.writeNoException();
                return true;
            }
            // Any other code, such as 3, goes to Binder's default handling without the token
            // check.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements CallbackSessionListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onConnected(String clientId) throws RemoteException {
                call(TRANSACTION_onConnected, clientId);
            }

            @Override
            public void onDisConnected(String clientId) throws RemoteException {
                call(TRANSACTION_onDisConnected, clientId);
            }

            /**
             * Shared by both calls: writes the token and then the id, waits for the reply and
             * rethrows a remote exception. Both parcels are recycled even when transact or
             * readException throws.
             */
            private void call(int code, String clientId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(clientId);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
