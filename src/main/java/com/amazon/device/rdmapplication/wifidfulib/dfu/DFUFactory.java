package com.amazon.device.rdmapplication.wifidfulib.dfu;

import android.bluetooth.BluetoothDevice;

import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuException;

/**
 * Creates DFU instances for Bluetooth and Wi-Fi devices.
 */
public class DFUFactory {

    public static DFU getDFUInstance(BluetoothDevice device) throws DfuException {
        return DeviceType.getType(device).getDFUInstance(device.getAddress());
    }

    /**
     * DFU.create passes its MAC address here; the int is resolved through
     * DeviceType.getWifiType.
     */
    public static DFU getDFUInstance(int deviceType, String macAddress) throws DfuException {
        return DeviceType.getWifiType(deviceType).getDFUInstance(macAddress);
    }


}
