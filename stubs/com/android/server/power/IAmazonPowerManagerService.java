/*
 * Stand-in for the vendor power manager's binder interface (no registry serves it). Only the
 * call the app makes is declared; on this host no service is registered under
 * "amazonpowermanagerservice", so asInterface(null) gives null.
 */
package com.android.server.power;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAmazonPowerManagerService extends IInterface {
    boolean hasFullWakeLock(IBinder powerManager) throws RemoteException;

    abstract class Stub extends Binder implements IAmazonPowerManagerService {
        private static final String DESCRIPTOR = "com.android.server.power.IAmazonPowerManagerService";
        static final int TRANSACTION_hasFullWakeLock = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAmazonPowerManagerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAmazonPowerManagerService) {
                return (IAmazonPowerManagerService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_hasFullWakeLock) {
                data.enforceInterface(DESCRIPTOR);
                boolean result = hasFullWakeLock(data.readStrongBinder());
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAmazonPowerManagerService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean hasFullWakeLock(IBinder powerManager) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(powerManager);
                    mRemote.transact(TRANSACTION_hasFullWakeLock, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
