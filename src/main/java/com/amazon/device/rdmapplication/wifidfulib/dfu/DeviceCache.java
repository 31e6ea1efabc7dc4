/*
 * Keeps one shared, lazily created map from a device address to the serial number, firmware
 * version, battery level and type last reported for it. Callers get the single instance through
 * getInstance, write with either put, read with get and drop an entry with invalidateCache. Every
 * method that touches the map is synchronized on the instance, so the five-argument put can call
 * put and get without another thread interleaving.
 */
package com.amazon.device.rdmapplication.wifidfulib.dfu;

import java.util.HashMap;

public class DeviceCache {
    private static DeviceCache instance = null;
    private HashMap<String, Device> mDevices;

    private DeviceCache() {
        mDevices = new HashMap<String, Device>();
    }

    /**
     * Synchronized on the class, so two first callers cannot each create a cache.
     */
    public static synchronized DeviceCache getInstance() {
        if (instance == null) {
            instance = new DeviceCache();
        }

        return instance;
    }

    public synchronized void put(String address, String serial, int version, int level) {
        // An existing entry is updated in place, which keeps its mDeviceType because this overload
        // never writes it; a new Device starts with type 0.
        Device device = get(address);

        if (device == null) {
            device = new Device();
        }

        device.mSerialNumber = serial;
        device.mFirmwareVersion = version;
        device.mBatteryLevel = level;
        device.mAddress = address;

        mDevices.put(address, device);
    }

    public synchronized void put(String address, String serial, int version, int level, int deviceType) {
        // The call above always leaves an entry for address, so the get below returns it and not
        // null.
        put(address, serial, version, level);
        Device device = get(address);
        device.mDeviceType = deviceType;
    }

    public synchronized Device get(String address) {
        return mDevices.get(address);
    }

    public synchronized void invalidateCache(String address) {
        // A null address leaves the map unchanged.
        if (address != null) {
            mDevices.remove(address);
        }
    }

    /**
     * Inner class whose fields are written directly by the cache's put methods; get hands out the
     * stored object itself, so setAddress changes the cached entry.
     */
    public class Device {
        private int mFirmwareVersion;
        private int mBatteryLevel;
        private String mSerialNumber;
        private String mAddress;
        private int mDeviceType;

        public int getFirmwareVersion() {
            return mFirmwareVersion;
        }

        public int getBatteryLevel() {
            return mBatteryLevel;
        }

        public String getSerialNumber() {
            return mSerialNumber;
        }

        public String getAddress() {
            return mAddress;
        }

        public void setAddress(String address) {
            mAddress = address;
        }

       public int getDeviceType() {
           return mDeviceType;
       }
    }
}
