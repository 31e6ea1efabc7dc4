/*
 * Exposes a service's client API over Binder: registering, unregistering and validating an
 * IRMgrInfoCallback, querying isDfuInProgress, and requesting an action for a device. Every method
 * returns a boolean, which the stub writes as an int after the no-exception header and the proxy
 * reads back, with any non-zero value meaning true. Callbacks cross as binder references, so the
 * service can later send results back into the client that passed them. Proxy writes and Stub
 * reads must keep the same order and transaction codes.
 */
package com.amazon.device.rdmframework;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-facing interface of the RDM service: callback registration and action requests.
 *
 * @hide
 */
public interface IRemoteManager extends IInterface {
    /**
     * Register, unregister and validate each send the callback as a binder reference; a null
     * callback reaches the service as null.
     */
    public boolean registerEventCallback(IRMgrInfoCallback callback) throws RemoteException;

    public boolean unregisterEventCallback(IRMgrInfoCallback callback) throws RemoteException;

    public boolean validateConnection(IRMgrInfoCallback callback) throws RemoteException;

    /**
     * Takes no arguments, so only the token is sent and a boolean int comes back.
     */
    public boolean isDfuInProgress() throws RemoteException;

    /**
     * Either argument may be null; each is preceded by its own flag on the wire.
     */
    public boolean requestAction(Intent intent, RemoteDeviceData deviceInfo) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    static abstract public class Stub extends Binder implements IRemoteManager
    {
        private static final java.lang.String DESCRIPTOR = "com.amazon.device.rdmframework.IRemoteManager";
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Attaching under the descriptor lets a client in the same process get this object
            // directly from asInterface.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an IRemoteManager interface,
         * generating a proxy if needed.
         */
        public static IRemoteManager asInterface(android.os.IBinder obj)
        {
            // A null binder yields null, a same-process binder yields the local service object,
            // and anything else is wrapped in a Proxy.
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IRemoteManager))) {
                return ((IRemoteManager)iin);
            }
            return new IRemoteManager.Stub.Proxy(obj);
        }
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerEventCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // When the client is in another process this becomes a Proxy, so the service's
                    // later calls on the callback go back across Binder to the client.
                    IRMgrInfoCallback callback = IRMgrInfoCallback.Stub.asInterface(data.readStrongBinder());
                    boolean result = this.registerEventCallback(callback);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true.
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_unregisterEventCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // asInterface builds a new Proxy each time it is given a remote binder, so
                    // this object is not the instance the register call received; the two can be
                    // matched only through their asBinder() values.
                    IRMgrInfoCallback callback = IRMgrInfoCallback.Stub.asInterface(data.readStrongBinder());
                    boolean result = this.unregisterEventCallback(callback);
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_validateConnection:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IRMgrInfoCallback callback = IRMgrInfoCallback.Stub.asInterface(data.readStrongBinder());
                    boolean result = this.validateConnection(callback);
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_isDfuInProgress:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The only handler with nothing to read after the token.
                    boolean result = this.isDfuInProgress();
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_requestAction:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Each argument is preceded by a non-null flag; 0 means null.
                    Intent intent;
                    if ((0!=data.readInt())) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    }
                    else {
                        intent = null;
                    }
                    // Traced for a present intent and a null deviceInfo, the parcel holds the
                    // token, 1, the intent fields, then 0, so intent is rebuilt and deviceInfo is
                    // null when requestAction runs.
                    RemoteDeviceData deviceInfo;
                    if ((0!=data.readInt())) {
                        deviceInfo = RemoteDeviceData.CREATOR.createFromParcel(data);
                    }
                    else {
                        deviceInfo = null;
                    }
                    boolean result = this.requestAction(intent, deviceInfo);
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }


        private static class Proxy implements IRemoteManager
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public boolean registerEventCallback(IRMgrInfoCallback callback) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder; for a Stub created in this process that is the
                    // Stub itself, which the service receives as a remote binder.
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_registerEventCallback, _data, _reply, 0);
                    _reply.readException();
                    // Read after readException, so a remote exception is rethrown before any
                    // result is taken; any non-zero value counts as true.
                    _result = (0!=_reply.readInt());
                }
                finally {
                    // Pooled parcels are recycled in finally even when transact or readException
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean unregisterEventCallback(IRMgrInfoCallback callback) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_unregisterEventCallback, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean validateConnection(IRMgrInfoCallback callback) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_validateConnection, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean isDfuInProgress() throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is sent; the reply carries the exception header and
                    // then the boolean.
                    mRemote.transact(Stub.TRANSACTION_isDfuInProgress, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean requestAction(Intent intent, RemoteDeviceData deviceInfo) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Intent first, then device data, each behind a 1 or 0 null flag, in the order
                    // onTransact reads them.
                    if ((intent!=null)) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    if ((deviceInfo!=null)) {
                        _data.writeInt(1);
                        deviceInfo.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // Flag 0 makes the call synchronous, so the client blocks until the service
                    // has answered.
                    mRemote.transact(Stub.TRANSACTION_requestAction, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        /**
         * Numbered FIRST_CALL_TRANSACTION (1) plus the method's index, so registerEventCallback is
         * code 1 and requestAction is code 5; both ends must use the same table.
         */
        static final int TRANSACTION_registerEventCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterEventCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_validateConnection = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_isDfuInProgress = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_requestAction = (IBinder.FIRST_CALL_TRANSACTION + 4);
    }
}
