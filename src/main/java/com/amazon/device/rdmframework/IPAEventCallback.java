/*
 * Defines a callback that reports device information, battery level, log data, new device types
 * and action outcomes, and carries calls to it between processes over Binder. A caller holding a
 * remote IBinder gets a Proxy from Stub.asInterface. Each Proxy method writes the interface token
 * and its arguments into a Parcel, sends it under a method-specific transaction code and blocks
 * for the reply. In the receiving process Stub.onTransact checks the token, reads the arguments
 * back in the same order and calls the concrete subclass. Proxy writes and Stub reads must keep
 * the same order and codes, or arguments are misread.
 */
package com.amazon.device.rdmframework;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback RDM registers with a protocol adapter to receive device events and action results.
 *
 * @hide
 */
public interface IPAEventCallback extends IInterface {
    /**
     * Any object argument of these methods can arrive as null, because the proxy writes a 0 flag
     * for a null value and the stub turns that flag back into null instead of rejecting it.
     */
    public void onDeviceInfoReceived(RemoteDeviceInfo deviceInfo) throws RemoteException;

    /**
     * Takes the same argument type as onDeviceInfoReceived and is parcelled the same way; only the
     * transaction code tells the two apart.
     */
    public void onDeviceBatteryLevelReceived(RemoteDeviceInfo deviceInfo) throws RemoteException;

    /**
     * A null loggingMsg survives the trip: writeByteArray records a length of -1 for it and
     * createByteArray returns null for that length.
     */
    public void onDeviceLoggingRead(RemoteDeviceInfo deviceInfo, byte[] loggingMsg) throws RemoteException;

    public void onNewDeviceTypes(java.lang.String[] deviceTypes) throws RemoteException;

    /**
     * The Intent and the device each carry their own null flag, so either may be null
     * independently of the other.
     */
    public void onActionResponse(Intent action, RemoteDeviceInfo deviceInfo) throws RemoteException;

    public void onActionError(Intent intent, RemoteDeviceInfo deviceInfo) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    static abstract public class Stub extends Binder implements IPAEventCallback
    {
        /**
         * Written as the first item of every call and checked by enforceInterface, and also the
         * key attachInterface registers this object under; both ends must use exactly this string.
         */
        private static final java.lang.String DESCRIPTOR = "com.amazon.device.rdmframework.IPAEventCallback";
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registering the descriptor lets queryLocalInterface return this object, so callers
            // in the same process invoke it directly with no parceling.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an IPAEventCallback interface,
         * generating a proxy if needed.
         */
        public static IPAEventCallback asInterface(android.os.IBinder obj)
        {
            // A null binder yields null rather than a proxy.
            if ((obj==null)) {
                return null;
            }
            // Non-null only when the binder lives in this process and was attached under this same
            // descriptor.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IPAEventCallback))) {
                return ((IPAEventCallback)iin);
            }
            // Otherwise the binder belongs to another process, and a new Proxy is built on each
            // call to parcel every method invocation.
            return new IPAEventCallback.Stub.Proxy(obj);
        }
        public android.os.IBinder asBinder()
        {
            // A local stub is its own binder, so handing it to another process passes a reference
            // that calls back into this object.
            return this;
        }

        /**
         * Runs on a Binder thread of the receiving process for each incoming call; returning true
         * tells Binder the code was handled and the reply is complete.
         */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                // Answers a query for the implemented interface name; no token check is done for
                // this code.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onDeviceInfoReceived:
                {
                    // Throws SecurityException when the parcel does not start with this
                    // interface's token, so a call meant for another interface is not misread as
                    // this one.
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 flag means the proxy sent null.
                    RemoteDeviceInfo deviceInfo;
                    if ((0!=data.readInt())) {
                        deviceInfo = RemoteDeviceInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        deviceInfo = null;
                    }
                    this.onDeviceInfoReceived(deviceInfo);
                    // Writes an empty exception header, which the proxy's readException consumes
                    // before returning normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDeviceBatteryLevelReceived:
                {
                    data.enforceInterface(DESCRIPTOR);
                    RemoteDeviceInfo deviceInfo;
                    if ((0!=data.readInt())) {
                        deviceInfo = RemoteDeviceInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        deviceInfo = null;
                    }
                    this.onDeviceBatteryLevelReceived(deviceInfo);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDeviceLoggingRead:
                {
                    data.enforceInterface(DESCRIPTOR);
                    RemoteDeviceInfo deviceInfo;
                    if ((0!=data.readInt())) {
                        deviceInfo = RemoteDeviceInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        deviceInfo = null;
                    }
                    // The byte array is read after the device because the proxy writes it after
                    // the device; changing the order on one side only would shift every later
                    // read.
                    byte[] loggingMsg = data.createByteArray();
                    this.onDeviceLoggingRead(deviceInfo, loggingMsg);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNewDeviceTypes:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the whole array in one step; its element count comes from the parcel
                    // itself.
                    java.lang.String[] deviceTypes = data.createStringArray();
                    this.onNewDeviceTypes(deviceTypes);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onActionResponse:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Traced for a null action and a present device, the parcel holds the token,
                    // then 0, then 1 and the device fields: the first flag read gives a null
                    // action and the second triggers createFromParcel.
                    Intent action;
                    if ((0!=data.readInt())) {
                        action = Intent.CREATOR.createFromParcel(data);
                    }
                    else {
                        action = null;
                    }
                    RemoteDeviceInfo deviceInfo;
                    if ((0!=data.readInt())) {
                        deviceInfo = RemoteDeviceInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        deviceInfo = null;
                    }
                    this.onActionResponse(action, deviceInfo);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onActionError:
                {
                    data.enforceInterface(DESCRIPTOR);
                    Intent intent;
                    if ((0!=data.readInt())) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    }
                    else {
                        intent = null;
                    }
                    RemoteDeviceInfo deviceInfo;
                    if ((0!=data.readInt())) {
                        deviceInfo = RemoteDeviceInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        deviceInfo = null;
                    }
                    // Same layout as onActionResponse, Intent first then device; only the
                    // transaction code selects the error method.
                    this.onActionError(intent, deviceInfo);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling, which covers the framework's own
            // codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }


        private static class Proxy implements IPAEventCallback
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            public android.os.IBinder asBinder()
            {
                // Returns the remote binder rather than this proxy, so passing the callback on
                // forwards a reference to the original object.
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void onDeviceInfoReceived(RemoteDeviceInfo deviceInfo) throws RemoteException
            {
                // Parcels come from a shared pool and must go back through recycle; the finally
                // block does that even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Non-null flag first, then the object's fields.
                    if ((deviceInfo!=null)) {
                        _data.writeInt(1);
                        deviceInfo.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // Flag 0 makes the call synchronous: this thread waits until the receiving
                    // process has run the method and written the reply.
                    mRemote.transact(Stub.TRANSACTION_onDeviceInfoReceived, _data, _reply, 0);
                    // Rethrows any exception the receiving side recorded in the reply; with none,
                    // it only consumes the header.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onDeviceBatteryLevelReceived(RemoteDeviceInfo deviceInfo) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((deviceInfo!=null)) {
                        _data.writeInt(1);
                        deviceInfo.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onDeviceBatteryLevelReceived, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onDeviceLoggingRead(RemoteDeviceInfo deviceInfo, byte[] loggingMsg) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((deviceInfo!=null)) {
                        _data.writeInt(1);
                        deviceInfo.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // Written after the device so that the stub, which reads the device first,
                    // finds the array next.
                    _data.writeByteArray(loggingMsg);
                    mRemote.transact(Stub.TRANSACTION_onDeviceLoggingRead, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onNewDeviceTypes(String[] deviceTypes) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(deviceTypes);
                    mRemote.transact(Stub.TRANSACTION_onNewDeviceTypes, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onActionResponse(Intent action, RemoteDeviceInfo deviceInfo) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The action Intent is flattened first and the device second, the order in
                    // which the TRANSACTION_onActionResponse case reads them.
                    if ((action!=null)) {
                        _data.writeInt(1);
                        action.writeToParcel(_data, 0);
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
                    mRemote.transact(Stub.TRANSACTION_onActionResponse, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onActionError(Intent intent, RemoteDeviceInfo deviceInfo) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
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
         * Each code is FIRST_CALL_TRANSACTION, which is 1, plus the method's index, so
         * onDeviceInfoReceived is 1 and onActionError is 6. Both ends dispatch on these numbers,
         * so reordering or inserting a method changes the codes of those after it.
         */
        static final int TRANSACTION_onDeviceInfoReceived = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDeviceBatteryLevelReceived = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onDeviceLoggingRead = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onNewDeviceTypes = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onActionResponse = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onActionError = (IBinder.FIRST_CALL_TRANSACTION + 5);
    }
}
