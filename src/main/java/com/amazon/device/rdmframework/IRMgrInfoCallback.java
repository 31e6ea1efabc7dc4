/*
 * Carries action results and errors back to a client over Binder, each as an action name string
 * plus an optional device. A sending process gets a Proxy from Stub.asInterface, and each call
 * writes the token, the action string, a null flag and the device fields, then waits for the
 * reply. Stub.onTransact in the client reads them back in that order and calls the subclass's
 * method.
 */
package com.amazon.device.rdmframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback a client registers with IRemoteManager to receive action results and errors.
 *
 * @hide
 */
public interface IRMgrInfoCallback extends IInterface {
    /** Device may be null (e.g. for RESET_CONNECTION). */
    public void onActionResult(java.lang.String action, RemoteDeviceInfo device) throws RemoteException;

    /** Device may be null. */
    public void onActionError(java.lang.String action, RemoteDeviceInfo device) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    static abstract public class Stub extends Binder implements IRMgrInfoCallback
    {
        /**
         * Must match on both ends, since enforceInterface compares the incoming token against it.
         */
        private static final java.lang.String DESCRIPTOR = "com.amazon.device.rdmframework.IRMgrInfoCallback";
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Attaching under the descriptor means a sender in the same process gets this object
            // from asInterface and calls it without parceling.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an IRMgrInfoCallback interface,
         * generating a proxy if needed.
         */
        public static IRMgrInfoCallback asInterface(android.os.IBinder obj)
        {
            // A null binder gives null, a binder from this process gives the local object, and any
            // other gets a Proxy.
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IRMgrInfoCallback))) {
                return ((IRMgrInfoCallback)iin);
            }
            return new IRMgrInfoCallback.Stub.Proxy(obj);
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
                case TRANSACTION_onActionResult:
                {
                    // Throws SecurityException when the leading token is not this interface's,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The action string comes before the device's null flag, mirroring the proxy's
                    // write order; a null string round-trips as null.
                    java.lang.String action = data.readString();
                    // A 0 flag means the proxy sent a null device.
                    RemoteDeviceInfo device;
                    if ((0!=data.readInt())) {
                        device = RemoteDeviceInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        device = null;
                    }
                    this.onActionResult(action, device);
                    // The empty exception header lets the sender's readException return normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onActionError:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String action = data.readString();
                    RemoteDeviceInfo device;
                    if ((0!=data.readInt())) {
                        device = RemoteDeviceInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        device = null;
                    }
                    this.onActionError(action, device);
                    reply.writeNoException();
                    return true;
                }
            }
            // Other codes are left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }


        /**
         * Used by the process reporting results; it holds only the client's binder.
         */
        private static class Proxy implements IRMgrInfoCallback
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

            public void onActionResult(String action, RemoteDeviceInfo device) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written before the device; swapping the two on one side only would make the
                    // reader take string data as the device flag.
                    _data.writeString(action);
                    // Non-null flag first, then the device fields.
                    if ((device!=null)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // Synchronous: the sender waits until the client's method has run.
                    mRemote.transact(Stub.TRANSACTION_onActionResult, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    // Pooled parcels are recycled in finally whether or not the call throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onActionError(String action, RemoteDeviceInfo device) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(action);
                    if ((device!=null)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onActionError, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * With FIRST_CALL_TRANSACTION equal to 1, onActionResult is sent as code 1 and
         * onActionError as code 2.
         */
        static final int TRANSACTION_onActionResult = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onActionError = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
