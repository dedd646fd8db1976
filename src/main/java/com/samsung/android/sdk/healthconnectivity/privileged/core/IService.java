/*
 * Carries the client's requests to the wearable service across processes. Each Proxy method writes
 * the interface token and its arguments into a Parcel, sends them under a numbered transaction and
 * reads the result from the reply. On the service side, a Stub subclass implements the methods,
 * and onTransact reads the arguments in the same order and writes results back. Listener arguments
 * travel as binders and are turned back into callback proxies, so the service can call the client
 * later. Argument order and transaction numbers must match in Proxy and onTransact, or calls reach
 * the wrong method or misread fields.
 */
package com.samsung.android.sdk.healthconnectivity.privileged.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the health app's wearable service, written as aidl would generate it (no
 * .aidl file exists).
 */
public interface IService extends IInterface {

    boolean getOobeState() throws RemoteException;

    boolean isValidCaller() throws RemoteException;

    String setDeviceStatus(String json) throws RemoteException;

    List<String> getDeviceList(String optionName) throws RemoteException;

    List<String> getNodeMonitorInternalList(int select, int category) throws RemoteException;

    void registerNodeStatusListener(String uuid, CallbackNodeStatusListener listener) throws RemoteException;

    void unRegisterNodeStatusListener(String uuid) throws RemoteException;

    void registerConnectionListener(String uuid, CallbackConnectionListener listener) throws RemoteException;

    void unRegisterConnectionListener(String uuid) throws RemoteException;

    /**
     * Returns null when the service gives no session; the reply carries a 1 or 0 marker before the
     * parcelable to tell the two cases apart.
     */
    ClientSession openSession(int libVersion, String libUuid, String clientId, String category, CallbackSessionListener listener) throws RemoteException;

    void closeSession(String clientId, String category) throws RemoteException;

    abstract class Stub extends Binder implements IService {
        private static final String DESCRIPTOR = "com.samsung.android.sdk.healthconnectivity.privileged.core.IService";

        /**
         * Numbers run one after another from FIRST_CALL_TRANSACTION (1) in declaration order, so
         * getOobeState is 1 and closeSession is 11. The range check in onTransact depends on this,
         * and a new call must take the next number on both sides.
         */
        static final int TRANSACTION_getOobeState = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isValidCaller = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setDeviceStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getDeviceList = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getNodeMonitorInternalList = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_registerNodeStatusListener = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_unRegisterNodeStatusListener = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_registerConnectionListener = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_unRegisterConnectionListener = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_openSession = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_closeSession = IBinder.FIRST_CALL_TRANSACTION + 10;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local implementation for a binder in this process,
         * and otherwise a Proxy that sends each call through transact.
         */
        public static IService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IService) {
                return (IService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so asInterface in this process returns it directly.
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the range, such as 12 or 0, go to Binder's default handling before any
            // token is read.
            if (code < TRANSACTION_getOobeState || code > TRANSACTION_closeSession) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the token written by the caller differs from
            // DESCRIPTOR, so no method runs for a mismatched interface.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getOobeState:
                    boolean oobe = getOobeState();
                    // The no-exception header must come before the result, because the proxy's
                    // readException consumes it before reading the value. Booleans go as 1 or 0,
                    // and the proxy treats any nonzero int as true.
                    reply.writeNoException();
                    reply.writeInt(oobe ? 1 : 0);
                    return true;
                case TRANSACTION_isValidCaller:
                    boolean valid = isValidCaller();
                    reply.writeNoException();
                    reply.writeInt(valid ? 1 : 0);
                    return true;
                case TRANSACTION_setDeviceStatus:
                    String status = setDeviceStatus(data.readString());
                    reply.writeNoException();
                    reply.writeString(status);
                    return true;
                case TRANSACTION_getDeviceList:
                    List<String> devices = getDeviceList(data.readString());
                    reply.writeNoException();
                    reply.writeStringList(devices);
                    return true;
                case TRANSACTION_getNodeMonitorInternalList:
                    // Reads select before category, matching the order in which the proxy writes
                    // them; swapping the two reads would pass each value as the other.
                    int select = data.readInt();
                    List<String> nodes = getNodeMonitorInternalList(select, data.readInt());
                    reply.writeNoException();
                    reply.writeStringList(nodes);
                    return true;
                case TRANSACTION_registerNodeStatusListener:
                    String nodeUuid = data.readString();
                    // The listener arrives as a raw binder and is wrapped by the callback's
                    // asInterface; a null binder yields a null listener.
                    registerNodeStatusListener(nodeUuid, CallbackNodeStatusListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unRegisterNodeStatusListener:
                    unRegisterNodeStatusListener(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerConnectionListener:
                    String connectionUuid = data.readString();
                    registerConnectionListener(connectionUuid, CallbackConnectionListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unRegisterConnectionListener:
                    unRegisterConnectionListener(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_openSession:
                    int libVersion = data.readInt();
                    String libUuid = data.readString();
                    String clientId = data.readString();
                    String category = data.readString();
                    // The session listener is the last argument on the wire, after the version,
                    // uuid, client id and category.
                    ClientSession session = openSession(libVersion, libUuid, clientId, category,
                            CallbackSessionListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // Writes 1 followed by the session, or just 0, so the proxy knows whether a
                    // ClientSession follows.
                    if (session != null) {
                        reply.writeInt(1);
                        // The return-value flag tells the parcelable that it is being written as a
                        // method result.
                        session.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_closeSession:
                    String closeId = data.readString();
                    // closeId is read into a local first, so the client id is taken before the
                    // category, in the proxy's write order.
                    closeSession(closeId, data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Runs in the calling process and holds the remote binder; every method makes a
         * synchronous transact with flags 0, so it blocks until the service replies.
         */
        private static class Proxy implements IService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends data and returns the reply positioned after its exception header. Data is
             * always recycled here, but the reply is recycled here only on failure, so a caller
             * that gets a reply must recycle it after reading.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            /**
             * Every request starts with the interface token, which onTransact checks before
             * reading any argument.
             */
            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public boolean getOobeState() throws RemoteException {
                Parcel reply = call(TRANSACTION_getOobeState, obtain());
                // Any nonzero int reads as true, mirroring the 1 or 0 that the stub writes.
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public boolean isValidCaller() throws RemoteException {
                Parcel reply = call(TRANSACTION_isValidCaller, obtain());
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public String setDeviceStatus(String json) throws RemoteException {
                Parcel data = obtain();
                data.writeString(json);
                Parcel reply = call(TRANSACTION_setDeviceStatus, data);
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public List<String> getDeviceList(String optionName) throws RemoteException {
                Parcel data = obtain();
                data.writeString(optionName);
                Parcel reply = call(TRANSACTION_getDeviceList, data);
                // Rebuilds the list that the stub wrote with writeStringList; a null list written
                // there comes back as null.
                List<String> result = reply.createStringArrayList();
                reply.recycle();
                return result;
            }

            @Override
            public List<String> getNodeMonitorInternalList(int select, int category) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(select);
                data.writeInt(category);
                Parcel reply = call(TRANSACTION_getNodeMonitorInternalList, data);
                List<String> result = reply.createStringArrayList();
                reply.recycle();
                return result;
            }

            @Override
            public void registerNodeStatusListener(String uuid, CallbackNodeStatusListener listener) throws RemoteException {
                Parcel data = obtain();
                data.writeString(uuid);
                // A null listener is sent as a null binder, which reaches the service as a null
                // callback.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                // Void calls still wait for the reply so that remote exceptions surface, then
                // recycle it at once.
                call(TRANSACTION_registerNodeStatusListener, data).recycle();
            }

            @Override
            public void unRegisterNodeStatusListener(String uuid) throws RemoteException {
                Parcel data = obtain();
                data.writeString(uuid);
                call(TRANSACTION_unRegisterNodeStatusListener, data).recycle();
            }

            @Override
            public void registerConnectionListener(String uuid, CallbackConnectionListener listener) throws RemoteException {
                Parcel data = obtain();
                data.writeString(uuid);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_registerConnectionListener, data).recycle();
            }

            @Override
            public void unRegisterConnectionListener(String uuid) throws RemoteException {
                Parcel data = obtain();
                data.writeString(uuid);
                call(TRANSACTION_unRegisterConnectionListener, data).recycle();
            }

            @Override
            public ClientSession openSession(int libVersion, String libUuid, String clientId, String category, CallbackSessionListener listener) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(libVersion);
                data.writeString(libUuid);
                data.writeString(clientId);
                data.writeString(category);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                Parcel reply = call(TRANSACTION_openSession, data);
                // Reads the 1 or 0 marker first; only after a 1 does a ClientSession follow, to be
                // rebuilt by its CREATOR.
                ClientSession result = reply.readInt() != 0 ? ClientSession.CREATOR.createFromParcel(reply) : null;
                reply.recycle();
                return result;
            }

            @Override
            public void closeSession(String clientId, String category) throws RemoteException {
                Parcel data = obtain();
                data.writeString(clientId);
                data.writeString(category);
                call(TRANSACTION_closeSession, data).recycle();
            }
        }
    }
}
