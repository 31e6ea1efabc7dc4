/*
 * Handles Bluetooth input connection-state broadcasts on an IntentService worker thread.
 * getDeviceInfo pulls the BluetoothDevice from the intent, resolves its DeviceType and returns
 * both with the MAC in a map keyed "mac" and "devicetype", which onHandleIntent unpacks and passes
 * to handleActionRemoteConn. The nested UpdateManager keeps one MAC with an image and a device
 * version, and it starts SilentDFUService when the image is newer.
 */
package com.amazon.device.rdmapplication.wifidfu.api;

import android.app.IntentService;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.ConditionVariable;
import android.util.Log;

import com.amazon.device.rdmapplication.wifidfu.service.SilentDFUService;
import com.amazon.device.rdmapplication.wifidfulib.dfu.DeviceType;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuException;

import java.util.HashMap;

/**
 * <p>
 * This service handles the BT input connection state change intent.
 * <br>
 * It resolves the MAC address and device type of the connected device.
 */
public class RemoteConnectedHandlerService extends IntentService {
    private static final String TAG = "dfu.RemConnectedHandler";

    private static final String ACTION_BT_CONNECT_CHANGE = "android.bluetooth.input.profile" +
            ".action.CONNECTION_STATE_CHANGED";

    private UpdateManager updateMgr = new UpdateManager();

    /**
     * The name given to IntentService labels its worker thread.
     */
    public RemoteConnectedHandlerService() {
        super("RemoteConnectedHandlerService");
    }

    /**
     * prepare must be called before updateIfNeeded: it sets the MAC that updateIfNeeded locks on
     * and resets both versions to -1, meaning unknown.
     */
    public class UpdateManager {
        String strMac;
        int versionImage = -1;
        int versionDevice = -1;

        void prepare(String mac) {
            strMac = mac;
            versionImage = -1;
            versionDevice = -1;
        }

        boolean updateIfNeeded() {
            // Locks on the MAC string object, so callers holding the same String instance are
            // serialized against this check.
            synchronized (strMac) { //lock ... for update query reponders
                // An update starts only when both versions are known and the image is newer: image
                // 5 over device 3 starts SilentDFUService, while 3 over 3 or any -1 returns false.
                if (versionImage > 0 && versionDevice > 0 && versionImage>versionDevice) {
                    Intent i = new Intent("com.amazon.device.bluetoothdfu.action.SILENT_DFU");
                    i.setClass( getApplicationContext(), SilentDFUService.class);
                    // SilentDFUService gets the MAC under "address" and a fixed value under
                    // "type".
                    i.putExtra("address", strMac);
                    i.putExtra("type", 64);
                    Log.v(TAG, "updateIfNeeded start silentDFU");
                    startService(i);
                    return true;
                }
                Log.v(TAG, "updateIfNeeded false -- No update needed!");
                return false;
            }
        }
    }

    BroadcastReceiver dfuQueryReceiver = null;

    /**
     * Resolves the connected device from the intent and hands it on.
     * @param intent Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        DeviceType deviceType = null;
        HashMap<String,Object> hb = null;
        String macAddress = null;

        if (intent != null) {
            hb = getDeviceInfo(intent);
            // A null map means no device or no resolvable type, and the intent is dropped.
            if (hb != null) {
                deviceType = (DeviceType) (hb.get("devicetype"));
                macAddress = (String) (hb.get("mac"));
                handleActionRemoteConn(deviceType, macAddress);
            }
        }
    }

    private HashMap<String,Object> getDeviceInfo(Intent intent)
    {
        InputManager im  = (InputManager)getApplicationContext().getSystemService(Context
                .INPUT_SERVICE);
        int[] IDs = im.getInputDeviceIds();
        for (int i = 0; IDs != null && i < IDs.length; i++) {
            im.getInputDevice(IDs[i]);
        }

        DeviceType deviceType = null;
        HashMap<String,Object> hb = new HashMap<>();
        String action = intent.getAction();
        // For any other action the map stays empty, so onHandleIntent passes a null type and a
        // null MAC on.
        if (ACTION_BT_CONNECT_CHANGE.equals(action)) {
            Log.v(TAG," getDeviceInfo BluetoothDevice");
            BluetoothDevice bluetoothDevice = null;
            bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (bluetoothDevice == null) {
                Log.e(TAG, "Unhandled non-device intent: " + action);
                return null;
            }
            try {
                // A DfuException here ends handling of this intent with null.
                deviceType = DeviceType.getType(bluetoothDevice);
            } catch (DfuException e) {
                Log.e(TAG,"device type DfuException");
                return null;
            }

            hb.put("mac", bluetoothDevice.getAddress());
            hb.put("devicetype", deviceType);
            Log.v(TAG," getDeviceInfo BluetoothDevice mac="+bluetoothDevice.getAddress()+
                    " name="+bluetoothDevice.getName()+" type="+deviceType.imageType);
        }
        return hb;
    }

    private void handleActionRemoteConn(DeviceType deviceType, String macAddress) {

        ConditionVariable openCondition = new ConditionVariable(false);
    }
}
