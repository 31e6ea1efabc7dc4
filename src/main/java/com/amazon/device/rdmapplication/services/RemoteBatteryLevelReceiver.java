/*
 * Turns two vendor Bluetooth input-profile broadcasts about a remote's battery into work for
 * RdmService. A battery-report-found broadcast opens an HID host profile proxy and asks it for the
 * device's battery level. A battery-level-update broadcast that carries a usable level is
 * forwarded to RdmService together with the device MAC. Both paths need the device extra.
 */
package com.amazon.device.rdmapplication.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RemoteBatteryLevelReceiver extends BroadcastReceiver {

    private static final String TAG = RemoteBatteryLevelReceiver.class.getSimpleName();

    /**
     * Profile id passed to getProfileProxy; it picks which profile proxy the listener is handed.
     */
    private static final int HID_HOST = 4;

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Checked before the action, so neither broadcast is acted on without a device.
        if (device == null) {
            Log.e(TAG, "Battery level can't be updated for an invalid device");
        } else if ("amazon.bluetooth.input.profile.action.BATTERY_REPORT_FOUND".equals(action)) {
            Log.d(TAG, "Bluetooth Battery Report Found");
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            // The proxy arrives asynchronously in onServiceConnected, where it is cast to
            // BluetoothInputDevice before the battery level is requested.
            ba.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    ((BluetoothInputDevice)proxy).getBatteryLevel(device);
                    // Closed right after the single request so the proxy isn't held open.
                    ba.closeProfileProxy(profile, proxy);
                }
                @Override
                public void onServiceDisconnected(int profile) { };
            }, HID_HOST);

        } else if ("amazon.bluetooth.input.profile.action.BATTERY_LEVEL_UPDATE".equals(action)) {
            Log.d(TAG, "BluetoothInputDevice.ACTION_BATTERY_LEVEL_UPDATE received");
            if (!intent.hasExtra(
                    "amazon.bluetooth.BluetoothInputDevice.extra.BATTERY_LEVEL")) {
                Log.e(TAG, "Battery level can't be updated for Bluetooth Input device");
            } else {
                int batteryLevel = intent.getIntExtra(
                        "amazon.bluetooth.BluetoothInputDevice.extra.BATTERY_LEVEL",
                        RdmService.INVALID_BATTERY_LEVEL);
                // A missing or sentinel level is dropped here, so RdmService only receives real
                // readings under the "mac" and "battery" extras.
                if (batteryLevel != RdmService.INVALID_BATTERY_LEVEL) {
                    String mac = device.getAddress();
                    Intent i = new Intent(context, RdmService.class);
                    i.setAction("com.amazon.device.action.BATTERY_LEVEL");
                    i.putExtra("mac", mac);
                    i.putExtra("battery", batteryLevel);
                    context.startService(i);
                }
            }
        }
    }
}
