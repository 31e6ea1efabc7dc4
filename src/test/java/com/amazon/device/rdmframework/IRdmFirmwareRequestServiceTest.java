package com.amazon.device.rdmframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IRdmFirmwareRequestServiceTest {

    /** The implementation a caller hands in: it answers from the pid and vid it is asked for. */
    private final IRdmFirmwareRequestService.Stub mService = new IRdmFirmwareRequestService.Stub() {
        @Override
        public String getRdmFirmwareUri(int pid, int vid) {
            return "content://com.amazon.rdm.fileprovider/device/" + pid + "_" + vid;
        }
    };

    @Test
    public void getRdmFirmwareUriCrossesTheProxyAndStub() throws RemoteException {
        // A binder from another process answers no local interface, so asInterface builds a Proxy.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return mService.onTransact(code, data, reply, flags);
            }
        };
        IRdmFirmwareRequestService proxy = IRdmFirmwareRequestService.Stub.asInterface(remote);
        assertNotSame(mService, proxy);

        assertEquals("content://com.amazon.rdm.fileprovider/device/1042_369", proxy.getRdmFirmwareUri(1042, 369));
        assertSame(mService, IRdmFirmwareRequestService.Stub.asInterface(mService));
    }
}
