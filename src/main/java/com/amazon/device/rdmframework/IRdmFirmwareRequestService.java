/*
 * Binder IPC contract with one call that takes two ints and returns a URI string. Stub is the
 * service side: a subclass supplies getRdmFirmwareUri, and onTransact unpacks the request and
 * writes the reply. Proxy is the client side: it packs the same two ints, transacts, and reads the
 * string back. asInterface returns the local object when the binder is in the same process and
 * otherwise wraps it in a Proxy.
 */
package com.amazon.device.rdmframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * An interface class for getting firmwareRequest on RDM.
 *
 * @hide
 */
public interface IRdmFirmwareRequestService extends IInterface {
    public java.lang.String getRdmFirmwareUri(int pid, int vid) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    static abstract public class Stub extends Binder implements IRdmFirmwareRequestService
    {
        /**
         * Written by the Proxy and checked by enforceInterface, so both sides must hold the same
         * string.
         */
        private static final java.lang.String DESCRIPTOR = "com.amazon.device.rdmframework.IRdmFirmwareRequestService";
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an IRdmFirmwareRequestService interface,
         * generating a proxy if needed.
         */
        public static IRdmFirmwareRequestService asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the binder's own process, queryLocalInterface returns the stub itself, so calls
            // skip parceling.
            if (((iin!=null)&&(iin instanceof IRdmFirmwareRequestService))) {
                return ((IRdmFirmwareRequestService)iin);
            }
            return new IRdmFirmwareRequestService.Stub.Proxy(obj);
        }
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                // Answers a request for the interface descriptor.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getRdmFirmwareUri:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order the Proxy writes them, pid then vid.
                    int pid = data.readInt();
                    int vid = data.readInt();
                    String uri = this.getRdmFirmwareUri(pid,vid);
                    // The success marker must come before the result, because the Proxy calls
                    // readException first.
                    reply.writeNoException();
                    reply.writeString(uri);
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }


        private static class Proxy implements IRdmFirmwareRequestService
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

            public String getRdmFirmwareUri(int pid, int vid) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pid);
                    _data.writeInt(vid);
                    mRemote.transact(Stub.TRANSACTION_getRdmFirmwareUri, _data, _reply, 0);
                    // Rethrows any exception the remote side reported, before the result is read.
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    // Done in finally so both parcels go back to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        /**
         * Code shared by the Proxy and onTransact to identify this call.
         */
        static final int TRANSACTION_getRdmFirmwareUri = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
