/*
 * Stand-in for a protocol-adapter app (another app; no registry serves one): the IProtocolAdapter
 * binder it gives RDM. It serves a table of devices it is given and refuses requests for other
 * devices, keeps the IPAEventCallback RDM registers and answers each request through it from the
 * app's main thread. A START_DFU reads the firmware through the content URI it was granted and
 * takes available_version as the device's new firmware. Its capability JSON is the app's raw
 * resource (the test resource apk).
 */
package protocoladapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.amazon.device.rdmframework.IPAEventCallback;
import com.amazon.device.rdmframework.IProtocolAdapter;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubProtocolAdapter extends IProtocolAdapter.Stub {
    private static class Device {
        int firmwareVersion;
        String serial;
        int battery;
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Device> mDevices = new HashMap<>();
    private final List<Intent> mRequests = new ArrayList<>();
    private final List<String> mResets = new ArrayList<>();
    private volatile IPAEventCallback mCallback;

    public StubProtocolAdapter(Context context) {
        mContext = context;
    }

    public synchronized void addDevice(String address, int firmwareVersion, String serial, int battery) {
        Device device = new Device();
        device.firmwareVersion = firmwareVersion;
        device.serial = serial;
        device.battery = battery;
        mDevices.put(address, device);
    }

    /** The requests RDM sent, in order. */
    public synchronized List<Intent> getRequests() {
        return new ArrayList<>(mRequests);
    }

    /** The reasons of the resetConnection calls, in order. */
    public synchronized List<String> getResets() {
        return new ArrayList<>(mResets);
    }

    @Override
    public void registerEventCallback(IPAEventCallback callback) {
        mCallback = callback;
    }

    @Override
    public synchronized boolean requestAction(final Intent action, final RemoteDeviceData remoteDevice) {
        mRequests.add(action);
        if (!mDevices.containsKey(remoteDevice.getAddress())) {
            return false; // not a device this adapter serves
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    answer(action, remoteDevice);
                } catch (RemoteException e) {
                    // RDM is gone; nothing to answer to.
                }
            }
        });
        return true;
    }

    @Override
    public synchronized void resetConnection(String reason) {
        mResets.add(reason);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mCallback.onActionResponse(new Intent("RESET_CONNECTION"), null);
                } catch (RemoteException e) {
                    // RDM is gone; nothing to answer to.
                }
            }
        });
    }

    private void answer(Intent action, RemoteDeviceData remoteDevice) throws RemoteException {
        RemoteDeviceInfo info = new RemoteDeviceInfo(remoteDevice);
        Device device;
        synchronized (this) {
            device = mDevices.get(remoteDevice.getAddress());
        }
        String name = action.getAction();
        if ("START_DFU".equals(name) && !readFirmware(action)) {
            mCallback.onActionError(action, info);
            return;
        }
        if ("START_DFU".equals(name)) {
            device.firmwareVersion = action.getIntExtra("available_version", device.firmwareVersion);
        }
        info.setFirmwareVersion(device.firmwareVersion);
        info.setSerialNumber(device.serial);
        info.setBatteryLevel(device.battery);
        if ("GET_DEVICE_INFO".equals(name) || "REMOTE_LOGGING".equals(name) || "REMOTE_WIPE".equals(name)
                || "FACTORY_RESET".equals(name) || "unpair".equals(name)) {
            mCallback.onActionResponse(action, info);
        } else if ("START_DFU".equals(name)) {
            mCallback.onActionResponse(action, info);
            mCallback.onActionResponse(new Intent("GET_DEVICE_INFO").putExtra("dfu_updated", true), info);
        } else {
            mCallback.onActionError(action, info);
        }
    }

    private boolean readFirmware(Intent action) {
        if (action.getClipData() == null) {
            return false;
        }
        Uri uri = action.getClipData().getItemAt(0).getUri();
        try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
            return in != null && in.readAllBytes().length > 0;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }
}
