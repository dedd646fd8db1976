/*
 * Lets the service push device status strings into the client's process. On the service side a
 * Proxy writes the string into a Parcel and transacts. In the client, a Stub subclass reads the
 * string back in onTransact and calls onChanged. A received IBinder becomes the interface through
 * asInterface, which skips the Parcel path when the binder lives in the same process.
 */
package com.samsung.android.sdk.healthconnectivity.privileged.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback from the service with a device's status as JSON, written as aidl would generate
 * it.
 */
public interface CallbackConnectionListener extends IInterface {

    void onChanged(String deviceInfo) throws RemoteException;

    abstract class Stub extends Binder implements CallbackConnectionListener {
        /**
         * Must be the same string on both sides: the proxy writes it as the token, and
         * enforceInterface in onTransact throws SecurityException when it differs.
         */
        private static final String DESCRIPTOR = "com.samsung.android.sdk.healthconnectivity.privileged.core.CallbackConnectionListener";
        static final int TRANSACTION_onChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static CallbackConnectionListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder owned by this process returns the local object, so onChanged runs as a
            // plain call with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof CallbackConnectionListener) {
                return (CallbackConnectionListener) iin;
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
                // Answers the framework's interface query with the descriptor, without a token
                // check.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onChanged) {
                data.enforceInterface(DESCRIPTOR);
                onChanged(data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements CallbackConnectionListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onChanged(String deviceInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceInfo);
                    mRemote.transact(TRANSACTION_onChanged, data, reply, 0);
                    // Rethrows an exception that the stub side reported in the reply; on success
                    // it just consumes the header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
