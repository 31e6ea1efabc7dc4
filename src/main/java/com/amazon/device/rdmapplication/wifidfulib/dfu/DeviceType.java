/*
 * Describes each firmware target that can be updated: its image type, the regexes that identify it
 * and extract its version, timing, vendor and product IDs, block size, and the DFU class to build
 * for it. Two instances are listed in sDeviceTypeList, and static lookups choose one from a
 * version string, from a Bluetooth device's VID and PID, or from a device name. getDFUInstance
 * then creates that type's DFU by reflection. A separate synchronized map from MAC address to type
 * bit, filled only by loadDeviceTypes, backs isWifiDevice and getDeviceType, so loadDeviceTypes
 * must have run for an address before getDeviceType accepts it.
 */
package com.amazon.device.rdmapplication.wifidfulib.dfu;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.connectivitymanager.RemoteDevice;
import com.amazon.device.rdmapplication.wifidfulib.Ble.BleDFUConfig;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuException;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuUnsupportedDeviceException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains the List of Device types for which we provide OTA Support.
 * Provides factory methods to determine whether the device type is Ble / Wifi.
 */
public class DeviceType {
    private static final String TAG = "dfu.api";
    /**
     * Each type id is a distinct single bit and is compared with ==; ASPEN, at 1 << 31, is the
     * sign bit and so is negative.
     */
    public static final int TYPE_GELATO = 1 << 4;
    public static final int TYPE_NEFARIO = 1 << 5;
    public static final int TYPE_SCONE = 1 << 6;
    public static final int TYPE_SALT = 1 << 7;
    public static final int TYPE_SNOW = 1 << 8;
    public static final int TYPE_0x0411 = 1 << 9;
    public static final int TYPE_0x0413 = 1 << 11;
    public static final int TYPE_GADGET = 1 << 10;
    public static final int TYPE_0x0419 = 1 << 12;
    public static final int TYPE_0x041C = 1 << 13;
    public static final int TYPE_0x041E = 1 << 14;
    public static final int TYPE_0x0420 = 1 << 15;
    public static final int TYPE_0x0421 = 1 << 16;
    public static final int TYPE_0x0425 = 1 << 17;
    public static final int HURLEY = 1;
    public static final int THUNDER = 2;
    public static final int INIGO = 1 << 3;
    public static final int ASPEN = 1 << 31;

    public static final int AMAZON_VID = 6473; // Amazon.com VID (Vendor ID)
    public static final int AMAZON_LE_VID = 369; // Amazon.com Ble VID (Vendor ID)

    /**
     * Decimal forms of the hex in the names; for example, 0x0411 is 4 * 256 + 17 = 1041.
     */
    public static final int PID_0x0411 = 1041;
    public static final int PID_0x0413 = 1043;
    public static final int GADGET_01_PID = 2112;
    public static final int GADGET_02_PID = 1045;
    public static final int PID_0x0419 = 1049;
    public static final int PID_0x041C = 1052;
    public static final int PID_0x041E = 1054;
    public static final int PID_0x0420 = 1056;
    public static final int PID_0x0421 = 1057;
    public static final int PID_0x0421_MIN_VERSION_FOR_DYNAMIC_DATA_BLOCK_SIZE = 22;
    /**
     * 0x600 is 1536.
     */
    public static final int PID_0x0421_DYNAMIC_DATA_BLOCK_SIZE = 0x600;
    public static final int PID_0x0425 = 1061;
    public static final int MIN_VERSION_NOT_SET_FOR_DYNAMIC_DATA_BLOCK_SIZE = -1;

    public static final int SNOW_PID = 1040;
    public static final int SALT_PID = 1039;
    public static final int SCONE_PID = 1029;
    public static final int HURLEY_PID = 1025;
    public static final int THUNDER_PID = 1026;
    public static final int INIGO_PID = 1028;
    public static final int GELATO_PID = 1031;
    public static final int NEFARIO_PID = 1030;

    /**
     * A name key ending in this character matches any device name that starts with the rest of the
     * key.
     */
    private static final char WILDCARD_CHAR = '*';

    public String imageType;
    public String regExpIdentifyDevice;
    public String regExpRetrieveVersion;
    public boolean hasAudience;
    public byte[] imageSignature;
    public byte imageId;
    public int sectorSize;
    public float millisecondPerByteWritten;
    public float millisecondPerByteFlashed;
    public long millisecondToBoot;
    public int typeId;
    public int vid;
    public int pid;
    public int otaDynamicBlockSize;
    public boolean isLargeDataBlockSizeEnabled;
    /*
     * Set to MIN_VERSION_NOT_SET_FOR_DYNAMIC_DATA_BLOCK_SIZE (-1) when the
     * block size is not programmed dynamically
     */
    public int minFwVersionForDynamicBlockSize;
    private Class dfuClass;

    /**
     * Both listed types use zero timings, a zero image id and signature, the LE vendor ID,
     * WifiDFU, the default block size and no minimum version. They differ in image type, regexes,
     * type id and pid. Group 1 of each regex captures the digits that getVersionInt parses.
     */
    public static final DeviceType DEVICE_TYPE_GELATO = new DeviceType("OZ20A", "gelato_(\\d+)", "gelato_(\\d+)", 0, 0f, 0f, 0, false, (byte) 0x00, new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}, DeviceType.TYPE_GELATO, DeviceType.AMAZON_LE_VID, DeviceType.GELATO_PID, WifiDFU.class, BleDFUConfig.OTA_DATA_BLOCK_DATA_SIZE, DeviceType.MIN_VERSION_NOT_SET_FOR_DYNAMIC_DATA_BLOCK_SIZE, false);
    public static final DeviceType DEVICE_TYPE_NEFARIO = new DeviceType("SAMD", "nefario_(\\d+)", "nefario_(\\d+)", 0, 0f, 0f, 0, false, (byte) 0x00, new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}, DeviceType.TYPE_NEFARIO, DeviceType.AMAZON_LE_VID, DeviceType.NEFARIO_PID, WifiDFU.class, BleDFUConfig.OTA_DATA_BLOCK_DATA_SIZE, DeviceType.MIN_VERSION_NOT_SET_FOR_DYNAMIC_DATA_BLOCK_SIZE, false);

    /**
     * List order decides ties, since lookups return the first match. Arrays.asList gives a
     * fixed-size list: entries can be replaced but not added or removed.
     */
    public static List<DeviceType> sDeviceTypeList = Arrays.asList(DEVICE_TYPE_GELATO , DEVICE_TYPE_NEFARIO);
    /**
     * Keys are matched case-insensitively by getType(String); because HashMap order is
     * unspecified, which key wins when several match is not fixed.
     */
    private static final Map<String, DeviceType> NAME_TO_TYPE_MAP = new HashMap<String, DeviceType>();

    public DeviceType(String imageType, String regExpIdentifyDevice, String regexRetrievalVersion,
                      int sectorSize, float millisecondPerByteWritten, float millisecondPerByteFlashed,
                      long millisecondToBoot, boolean hasAudience,
                      byte imageId,
                      byte[] imageSignature, int typeId, int vid, int pid, Class dfuClass, int otaDynamicBlockSize, int minFwVersionForDynamicBlockSize, boolean isLargeDataBlockSizeEnabled) {
        this.imageType = imageType;
        this.sectorSize = sectorSize;

        this.regExpIdentifyDevice = regExpIdentifyDevice;
        this.regExpRetrieveVersion = regexRetrievalVersion;
        this.hasAudience = hasAudience;
        this.imageSignature = imageSignature;
        this.imageId = imageId;
        this.millisecondPerByteWritten = millisecondPerByteWritten;
        this.millisecondPerByteFlashed = millisecondPerByteFlashed;
        this.millisecondToBoot = millisecondToBoot;

        this.typeId = typeId;
        this.vid = vid;
        this.pid = pid;
        this.dfuClass = dfuClass;
        this.otaDynamicBlockSize = otaDynamicBlockSize;
        this.minFwVersionForDynamicBlockSize = minFwVersionForDynamicBlockSize;
        this.isLargeDataBlockSizeEnabled = isLargeDataBlockSizeEnabled;
    }

    /**
     * dfuClass must declare a constructor taking one String. Any reflective failure, including an
     * exception thrown by that constructor, is reported as DfuUnsupportedDeviceException.
     */
    public DFU getDFUInstance(String deviceKey) throws DfuException {
        Class[] cArg = new Class[1];
        cArg[0] = String.class;

        try {
            Constructor constructor = dfuClass.getDeclaredConstructor(cArg);
            Object [] args = new Object[1];
            args[0] = deviceKey;

            return (DFU) constructor.newInstance(args);
        } catch (Exception e) {
            throw new DfuUnsupportedDeviceException();
        }
    }

    /**
     * find searches anywhere in the text, so "fw gelato_123 rc" with "gelato_(\\d+)" yields 123.
     * Digits too long for an int make parseInt throw NumberFormatException rather than
     * DfuException.
     */
    public int getVersionInt(String version) throws DfuException {
        Pattern pattern = Pattern.compile(regExpRetrieveVersion);
        Matcher matcher = pattern.matcher(version);
        if (!matcher.find()) {
            throw new DfuException("Failed to retrieve version from '" + version + "' using regexp " + regExpRetrieveVersion);
        }

        String buildString = matcher.group(1);
        return Integer.parseInt(buildString);
    }

    /**
     * A deviceType of 0 accepts any pid; otherwise the type's pid must equal it. For example,
     * "nefario_5" with 0 skips the gelato type and returns DEVICE_TYPE_NEFARIO. A null or empty
     * string goes straight to the exception.
     */
    public static DeviceType getDeviceTypeFromVersionText(String versionString, int deviceType) throws DfuException {

        if (!TextUtils.isEmpty(versionString)) {
            for (DeviceType type : sDeviceTypeList) {
                if ((deviceType == 0 || deviceType == type.pid) && hasMatch(versionString, type.regExpIdentifyDevice)) {
                    Log.i(TAG, "device type matched is " + type.imageType);
                    return type;
                }
            }
        }
        throw new DfuException("Device returned an unrecognized version string " + versionString);
    }

    private static final Method sGetVid;
    private static final Method sGetPid;

    static {
        // The methods are looked up by reflection, so the class still loads if BluetoothDevice
        // lacks them. If either is missing, sGetPid ends up null; whenever it is non-null, both
        // lookups succeeded.
        Method gVid = null;
        Method gPid = null;
        try {
            gVid = BluetoothDevice.class.getMethod("getVid");
            gPid = BluetoothDevice.class.getMethod("getPid");
        } catch (NoSuchMethodException e) {
            gVid = null;
        }

        sGetVid = gVid;
        sGetPid = gPid;
    }

    public static DeviceType getType(BluetoothDevice device) throws DfuException {
        if (device == null) {
            throw new DfuException("Bluetooth device is null");
        }
        // vid and pid stay 0 when the methods are unavailable or the call fails. No listed pid is
        // 0, so the loop then finds nothing and lookup falls back to the name.
        int vid = 0;
        int pid = 0;

        try {
            if (sGetPid != null) {
                vid = (Integer) sGetVid.invoke(device);
                pid = (Integer) sGetPid.invoke(device);
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception invoking getVid and getPid methods");
        }

        Log.d(TAG, "Support both AMAZON_VID && AMAZON_LE_VID for ble remote.");
        for (DeviceType type : sDeviceTypeList) {
            // A type matches when pid equals its pid and either vid equals its vid, or vid is one
            // of the two vendor IDs and pid is PID_0x0411. For example, vid 369 with pid 1030
            // returns DEVICE_TYPE_NEFARIO.
            if ((vid == type.vid || ((vid == DeviceType.AMAZON_VID || vid == DeviceType.AMAZON_LE_VID) && pid == DeviceType.PID_0x0411)) && pid == type.pid) {
                return type;
            }
        }

        // When no type matches the VID / PID, fall back to the device name
        return getType(device.getName());
    }

    /**
     * Maps a type bit to its instance; any other value, 0 included, returns null, so callers must
     * check.
     */
    public static DeviceType getWifiType(int nType) {
        if (nType == TYPE_GELATO) {
            // This is a Gelato Device
            return DEVICE_TYPE_GELATO;
        } else if (nType == TYPE_NEFARIO) {
            // This is a Nefario Device
            return DEVICE_TYPE_NEFARIO;
        }
        else
            return null;
    }
    /**
     * @param deviceName the name of of the device
     * @return the device type if known
     * @throws DfuException if the name is null or matches no known type
     */
    public static DeviceType getType(String deviceName) throws DfuException {
        // The name is lower-cased and each key is lower-cased, so matching ignores case; a null
        // name fails the same way as no match.
        String arg = deviceName;
        if (arg != null) {
            arg = arg.toLowerCase();
            for (Map.Entry<String, DeviceType> deviceTypeTuple : NAME_TO_TYPE_MAP.entrySet()) {
                String key = deviceTypeTuple.getKey().toLowerCase();
                final int lastIdx = key.length() - 1;
                final char lastChar = key.charAt(lastIdx);

                boolean found;
                // For example, key "Abc*" matches "abcdef" through the prefix "abc", while key
                // "Abc" matches only "abc".
                if (lastChar == WILDCARD_CHAR) {
                    found = arg.startsWith(key.substring(0, lastIdx)); //remove the *
                } else {
                    found = arg.equals(key);
                }
                if (found) {
                    return deviceTypeTuple.getValue();
                }
            }
        }
        throw new DfuUnsupportedDeviceException();
    }

    public static int getPid(DeviceType type) {
        return type.pid;
    }

    /**
     * Set of string methods
     */
    private static Boolean hasMatch(String image, String pattern) {
        Pattern pattern_ = Pattern.compile(pattern);
        Matcher matcher = pattern_.matcher(image);
        return matcher.find();
    }

    /*
     * WiFi Code
     */
    static private HashMap<String, Integer> mapDeviceMapType = new HashMap<String, Integer>();

    /**
     * An unknown address gives false. loadDeviceTypes stores only TYPE_GELATO or TYPE_NEFARIO, so
     * any stored address gives true.
     */
    public static synchronized boolean isWifiDevice(String macAddress) throws DfuException {
        if (!mapDeviceMapType.containsKey(macAddress)) {
            return false;
        } else {
            int nType = mapDeviceMapType.get(macAddress);
            // If we knew this was a wifi-device
            if (nType == DeviceType.TYPE_GELATO || nType == DeviceType.TYPE_NEFARIO) {
                return true;
            }
        }

        return false;
    }

    /**
     * Throws for an address never loaded instead of returning a default.
     */
    public static synchronized int getDeviceType(String macAddress) throws DfuException {
        if (!mapDeviceMapType.containsKey(macAddress)) {
            throw new DfuException("macAddress is not in the map:"+ macAddress);
        } else {
            return mapDeviceMapType.get(macAddress);
        }
    }

    /**
     * If any category entry is 3 and the address is non-null, stores TYPE_NEFARIO and returns at
     * once; otherwise stores TYPE_GELATO, overwriting any earlier entry for that address. For
     * example, categories {1, 3} give TYPE_NEFARIO and {1, 2} give TYPE_GELATO. With a null
     * address the loop never matches, so TYPE_GELATO is stored under a null key. A null
     * remoteDevice leaves the map unchanged. In every case the live map is returned, not a copy.
     */
    public static synchronized HashMap<String, Integer> loadDeviceTypes(Context context, RemoteDevice remoteDevice) {
            // Map every Mac Address here with the Device Type
            if (remoteDevice != null) {
                boolean isNefario = false;
            for (int i = 0; i < remoteDevice.getCategory().length; i++) {
                // Category 3 marks a Nefario device
                if (remoteDevice.getCategory()[i] == 3 && remoteDevice.getAddress() != null) {
                    mapDeviceMapType.put(remoteDevice.getAddress(), DeviceType.TYPE_NEFARIO);
                    isNefario = true;
                    Log.i(TAG, "isnefario");
                    return mapDeviceMapType;
                }
            }
            if (!isNefario) {
                    Log.i(TAG, "not nefario");
                mapDeviceMapType.put(remoteDevice.getAddress(), DeviceType.TYPE_GELATO);
            }
                return mapDeviceMapType;
            } else
            {
                return mapDeviceMapType;
            }

    }
}
