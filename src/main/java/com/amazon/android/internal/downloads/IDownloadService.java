/*
 * Declares a binder interface for registering and unregistering download observers, for all
 * downloads or for a single download id, and for calling setBestEffortRsvp with a flag and a rate.
 * The Stub and Proxy classes follow the usual AIDL shape. A service subclasses Stub and implements
 * the five methods, while a client passes the IBinder it receives to Stub.asInterface and gets
 * back either the local object or a Proxy. Each Proxy method writes its arguments into a Parcel
 * under a transaction code, and Stub.onTransact reads them back in the same order before calling
 * the implementation. Both sides must agree on DESCRIPTOR, the codes and the argument order.
 */
package com.amazon.android.internal.downloads;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadService extends IInterface {
    void registerDownloadObserver(IDownloadObserverInternal obs, boolean reportProgress) throws RemoteException;

    void registerDownloadObserverForId(IDownloadObserverInternal obs, boolean reportProgress, long id) throws RemoteException;

    void setBestEffortRsvp(boolean bestEffort, long kbitsPerSecond) throws RemoteException;

    void unregisterDownloadObserver(IDownloadObserverInternal obs) throws RemoteException;

    void unregisterDownloadObserverForId(IDownloadObserverInternal obs, long id) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadService 
    {

        /**
         * Attaching itself under DESCRIPTOR lets queryLocalInterface find this object within the
         * same process, which is what allows asInterface to skip the Proxy.
         */
        public Stub()
        {
            /* Binder */
            this.attachInterface(this, DESCRIPTOR);
        }

        /* Cast an IBinder object into an com.amazon.android.internal.downloads.IDownloadService interface,
         * generating a proxy if needed.
         */
        public static IDownloadService asInterface(IBinder obj)
        {
            // A null binder gives a null interface rather than a Proxy.
            if (obj == null)
            {
                return null;
            }
            // An in-process binder returns the Stub itself, so calls run directly without
            // parceling; a remote binder yields null here and is wrapped in a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDownloadService)
            {
                return (IDownloadService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            // Every handled case checks the interface token first, reads arguments in exactly the
            // order the Proxy wrote them, calls the implementation, and writes a no-exception
            // header so the client's readException returns normally.
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerDownloadObserver:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // When the Proxy wrote a null binder, it reads back as null and asInterface
                    // turns it into a null observer.
                    IDownloadObserverInternal obs = IDownloadObserverInternal.Stub.asInterface(data.readStrongBinder());
                    // Booleans travel as ints: the Proxy writes 1 or 0, and any nonzero value
                    // reads back as true.
                    boolean reportProgress = (0 != data.readInt());
                    registerDownloadObserver(obs, reportProgress);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterDownloadObserver:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IDownloadObserverInternal obs = IDownloadObserverInternal.Stub.asInterface(data.readStrongBinder());
                    unregisterDownloadObserver(obs);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerDownloadObserverForId:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IDownloadObserverInternal obs = IDownloadObserverInternal.Stub.asInterface(data.readStrongBinder());
                    boolean reportProgress = (0 != data.readInt());
                    long id = data.readLong();
                    registerDownloadObserverForId(obs, reportProgress, id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterDownloadObserverForId:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IDownloadObserverInternal obs = IDownloadObserverInternal.Stub.asInterface(data.readStrongBinder());
                    long id = data.readLong();
                    unregisterDownloadObserverForId(obs, id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setBestEffortRsvp:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enable = (0 != data.readInt());
                    long rate = data.readLong();
                    setBestEffortRsvp(enable, rate);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed above fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation that forwards each call to a remote binder and blocks until
         * the reply arrives.
         */
        private static class Proxy implements IDownloadService {
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void registerDownloadObserver(IDownloadObserverInternal obs, boolean reportProgress) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in the finally block,
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((obs != null)) ? obs.asBinder() :  null));
                    _data.writeInt((reportProgress) ? 1 : 0);

                    // Flags 0 makes this a two-way call: the thread waits for the reply, and
                    // readException rethrows any exception the service wrote into it.
                    mRemote.transact(Stub.TRANSACTION_registerDownloadObserver, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterDownloadObserver(IDownloadObserverInternal obs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((obs != null)) ? obs.asBinder() :  null));

                    mRemote.transact(Stub.TRANSACTION_unregisterDownloadObserver, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerDownloadObserverForId(IDownloadObserverInternal obs, boolean reportProgress, long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((obs != null)) ? obs.asBinder() :  null));
                    _data.writeInt((reportProgress) ? 1 : 0);
                    // The id goes after the boolean to match the server's read order; for example,
                    // registerDownloadObserverForId(obs, true, 42) writes the token, the binder, 1
                    // and then 42, which the server reads back as true and id 42.
                    _data.writeLong(id);

                    mRemote.transact(Stub.TRANSACTION_registerDownloadObserverForId, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterDownloadObserverForId(IDownloadObserverInternal obs, long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((obs != null)) ? obs.asBinder() :  null));
                    _data.writeLong(id);

                    mRemote.transact(Stub.TRANSACTION_unregisterDownloadObserverForId, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setBestEffortRsvp(boolean enable, long rate) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The rate follows the flag as a long, matching the int-then-long reads in the
                    // setBestEffortRsvp case of onTransact.
                    _data.writeInt((enable) ? 1 : 0);
                    _data.writeLong(rate);

                    mRemote.transact(Stub.TRANSACTION_setBestEffortRsvp, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Binder of the remote service; asBinder returns it, so handing this Proxy on passes
             * along the original binder.
             */
            private IBinder mRemote;
        }

        /**
         * The binder's interface descriptor string. This name is a fully qualified Java-style name
         */
        private static final java.lang.String DESCRIPTOR = "com.amazon.android.internal.downloads.IDownloadService";

        /**
         * The codes run register, unregister, register-for-id, unregister-for-id and then
         * setBestEffortRsvp, which differs from the interface's declaration order; renumbering
         * breaks calls to or from peers built with the old values.
         */
        static final int TRANSACTION_registerDownloadObserver = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterDownloadObserver = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerDownloadObserverForId = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterDownloadObserverForId = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setBestEffortRsvp = IBinder.FIRST_CALL_TRANSACTION + 4;
    }
}
