/*
 * Stand-in for the binder interface of the vendor's remote configuration service, registered
 * with ServiceManager as "arcusservice" (no registry serves it). Only the calls that
 * ArcusFwkManager makes are declared.
 */
package com.amazon.android.server.arcusservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls travel as transactions numbered upward from FIRST_CALL_TRANSACTION in declaration order.
 * Each request parcel holds the interface token, then the app id (sync sends none), then the
 * call's own arguments, and onTransact reads them back in that same order. asInterface returns the
 * service itself when the binder is in this process; otherwise it wraps the binder in a Proxy,
 * which recycles each request parcel and rethrows any exception carried in the reply. Only
 * openConfiguration sends a value back, and booleans travel as an int, 1 or 0.
 */
public interface IArcusService extends IInterface {
    void register(String appId) throws RemoteException;

    void syncId(String appId) throws RemoteException;

    void sync() throws RemoteException;

    String openConfiguration(String appId) throws RemoteException;

    void overwriteConfiguration(String appId, String configuration) throws RemoteException;

    void addAttributeString(String appId, String attr, String value) throws RemoteException;

    void addAttributeInt(String appId, String attr, int value) throws RemoteException;

    void addAttributeLong(String appId, String attr, long value) throws RemoteException;

    void addAttributeBoolean(String appId, String attr, boolean value) throws RemoteException;

    void addAttributeDouble(String appId, String attr, double value) throws RemoteException;

    abstract class Stub extends Binder implements IArcusService {
        private static final String DESCRIPTOR = "com.amazon.android.server.arcusservice.IArcusService";
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_syncId = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sync = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_openConfiguration = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_overwriteConfiguration = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_addAttributeString = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_addAttributeInt = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_addAttributeLong = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_addAttributeBoolean = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_addAttributeDouble = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IArcusService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IArcusService) {
                return (IArcusService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < TRANSACTION_register || code > TRANSACTION_addAttributeDouble) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            String appId = code == TRANSACTION_sync ? null : data.readString();
            String result = null;
            switch (code) {
                case TRANSACTION_register: register(appId); break;
                case TRANSACTION_syncId: syncId(appId); break;
                case TRANSACTION_sync: sync(); break;
                case TRANSACTION_openConfiguration: result = openConfiguration(appId); break;
                case TRANSACTION_overwriteConfiguration: overwriteConfiguration(appId, data.readString()); break;
                case TRANSACTION_addAttributeString: addAttributeString(appId, data.readString(), data.readString()); break;
                case TRANSACTION_addAttributeInt: addAttributeInt(appId, data.readString(), data.readInt()); break;
                case TRANSACTION_addAttributeLong: addAttributeLong(appId, data.readString(), data.readLong()); break;
                case TRANSACTION_addAttributeBoolean: addAttributeBoolean(appId, data.readString(), data.readInt() != 0); break;
                default: addAttributeDouble(appId, data.readString(), data.readDouble()); break;
            }
            reply.writeNoException();
            if (code == TRANSACTION_openConfiguration) {
                reply.writeString(result);
            }
            return true;
        }

        private static class Proxy implements IArcusService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends one call; the arguments are written by the caller after the token. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private Parcel start(String appId) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                if (appId != null) {
                    data.writeString(appId);
                }
                return data;
            }

            private void send(int code, Parcel data) throws RemoteException {
                call(code, data).recycle();
            }

            @Override
            public void register(String appId) throws RemoteException {
                send(TRANSACTION_register, start(appId));
            }

            @Override
            public void syncId(String appId) throws RemoteException {
                send(TRANSACTION_syncId, start(appId));
            }

            @Override
            public void sync() throws RemoteException {
                send(TRANSACTION_sync, start(null));
            }

            @Override
            public String openConfiguration(String appId) throws RemoteException {
                Parcel reply = call(TRANSACTION_openConfiguration, start(appId));
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void overwriteConfiguration(String appId, String configuration) throws RemoteException {
                Parcel data = start(appId);
                data.writeString(configuration);
                send(TRANSACTION_overwriteConfiguration, data);
            }

            @Override
            public void addAttributeString(String appId, String attr, String value) throws RemoteException {
                Parcel data = start(appId);
                data.writeString(attr);
                data.writeString(value);
                send(TRANSACTION_addAttributeString, data);
            }

            @Override
            public void addAttributeInt(String appId, String attr, int value) throws RemoteException {
                Parcel data = start(appId);
                data.writeString(attr);
                data.writeInt(value);
                send(TRANSACTION_addAttributeInt, data);
            }

            @Override
            public void addAttributeLong(String appId, String attr, long value) throws RemoteException {
                Parcel data = start(appId);
                data.writeString(attr);
                data.writeLong(value);
                send(TRANSACTION_addAttributeLong, data);
            }

            @Override
            public void addAttributeBoolean(String appId, String attr, boolean value) throws RemoteException {
                Parcel data = start(appId);
                data.writeString(attr);
                data.writeInt(value ? 1 : 0);
                send(TRANSACTION_addAttributeBoolean, data);
            }

            @Override
            public void addAttributeDouble(String appId, String attr, double value) throws RemoteException {
                Parcel data = start(appId);
                data.writeString(attr);
                data.writeDouble(value);
                send(TRANSACTION_addAttributeDouble, data);
            }
        }
    }
}
