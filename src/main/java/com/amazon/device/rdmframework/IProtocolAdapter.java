/*
 * Lets one process drive a protocol adapter in another over Binder: register an event callback,
 * request an action for a device, and reset the connection. Stub.asInterface gives callers either
 * the local object or a Proxy. Proxy methods parcel their arguments under a fixed transaction code
 * and block for the reply, and Stub.onTransact unparcels them in the same order and calls the
 * implementation. The callback travels as a binder reference, so the adapter can later call back
 * into the registering process through IPAEventCallback.
 */
package com.amazon.device.rdmframework;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface a protocol adapter service exposes to RDM. Results come back through the registered
 * IPAEventCallback.
 *
 * @hide
 */
public interface IProtocolAdapter extends IInterface {
    /**
     * The callback is sent as a binder reference, not copied, so the adapter can call its methods
     * after this call returns; a null callback arrives as null.
     */
    public void registerEventCallback(IPAEventCallback callback) throws RemoteException;

    /** Returns false when the adapter cannot handle the request. */
    public boolean requestAction(Intent action, RemoteDeviceData remoteDevice) throws RemoteException;

    /**
     * reason is sent as a plain string and may be null.
     */
    public void resetConnection(java.lang.String reason) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    static abstract public class Stub extends Binder implements IProtocolAdapter
    {
        private static final java.lang.String DESCRIPTOR = "com.amazon.device.rdmframework.IProtocolAdapter";
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registering under the descriptor lets same-process callers get this object from
            // asInterface and skip parceling altogether.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an IProtocolAdapter interface,
         * generating a proxy if needed.
         */
        public static IProtocolAdapter asInterface(android.os.IBinder obj)
        {
            // Returns null for a null binder, the local object when the binder is in this process,
            // or else a Proxy that parcels every call.
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IProtocolAdapter))) {
                return ((IProtocolAdapter)iin);
            }
            return new IProtocolAdapter.Stub.Proxy(obj);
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
                    // readStrongBinder returns the sender's callback binder; asInterface then
                    // yields the callback object itself if it is local, a Proxy if it came from
                    // another process, and null if none was sent.
                    IPAEventCallback callback = IPAEventCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerEventCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestAction:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Each argument is preceded by a non-null flag; 0 means null.
                    Intent action;
                    if ((0!=data.readInt())) {
                        action = Intent.CREATOR.createFromParcel(data);
                    }
                    else {
                        action = null;
                    }
                    RemoteDeviceData remoteDevice;
                    if ((0!=data.readInt())) {
                        remoteDevice = RemoteDeviceData.CREATOR.createFromParcel(data);
                    }
                    else {
                        remoteDevice = null;
                    }
                    boolean result = this.requestAction(action, remoteDevice);
                    reply.writeNoException();
                    // The result follows the no-exception header because the proxy reads the
                    // header first and then this int; true is written as 1 and false as 0.
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_resetConnection:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // A null reason round-trips as null.
                    java.lang.String reason = data.readString();
                    this.resetConnection(reason);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }


        private static class Proxy implements IProtocolAdapter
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

            public void registerEventCallback(IPAEventCallback callback) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder; otherwise its binder is sent,
                    // which for a Stub in this process is the Stub itself.
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_registerEventCallback, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean requestAction(Intent action, RemoteDeviceData remoteDevice) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((action!=null)) {
                        _data.writeInt(1);
                        action.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    if ((remoteDevice!=null)) {
                        _data.writeInt(1);
                        remoteDevice.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // Flag 0 makes this a two-way call, so the thread blocks until the adapter has
                    // returned.
                    mRemote.transact(Stub.TRANSACTION_requestAction, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException has confirmed no remote exception; any
                    // non-zero int counts as true.
                    _result = (0!=_reply.readInt());
                }
                finally {
                    // Pooled parcels are recycled in finally even when the call throws; _result is
                    // returned only if no exception escaped.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void resetConnection(String reason) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(reason);
                    mRemote.transact(Stub.TRANSACTION_resetConnection, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * Codes are FIRST_CALL_TRANSACTION (1) plus the method's index, so requestAction is 2 and
         * resetConnection is 3; both sides must agree on this numbering.
         */
        static final int TRANSACTION_registerEventCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_requestAction = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_resetConnection = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
