package com.amazon.device.rdmapplication.wifidfulib.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.Priority;
import com.amazon.device.rdmapplication.wifidfulib.Utils;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuException;
import com.amazon.device.rdmapplication.wifidfulib.tasks.BroadcastUtils;
import com.amazon.device.rdmapplication.wifidfulib.tasks.DfuUpdateTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Generic interface used to define DFU update targets. The DFU interface acts as the entry/exit point for initiating a
 * DFU update. DFU objects are not thread safe. The multi-threaded usage is not supported and will result in undefined
 * operation.
 */
public abstract class DFU {

    protected static final int MIN_BATTERY_LEVEL = 15;

    /**
     * Action codes for setMetricsEvent. Any other value is handled like METRICS_OTHERS.
     */
    public static final int METRICS_START = 0;
    public static final int METRICS_END = 1;
    public static final int METRICS_COUNTER = 2;
    public static final int METRICS_OTHERS = 3;
    public static final int METRICS_RECORD = 4;

    /**
     * mPid keeps this value when the constructor skips the paired-device lookup.
     */
    public static final int INVALID_PID = 0;

    private static final String TAG = "dfu.api";

    protected ProgressLogger mLogger = null;

    protected Context mContext = null;

    protected BluetoothDevice mDevice;
    protected int mPid = INVALID_PID;

    /**
     * Kept even when no device lookup is done. reportVersionCountMetric only accepts a MAC equal
     * to this value.
     */
    protected String strMacAdddress = null;

    private MetricEvent mMetricEvent = null;

    private MetricsFactory metricsFactory = null;

    /**
     * Construct a DFU passing the target device's MAC address and a boolean indicating whether check is required.
     * 
     * @param macAddress
     *            MAC addresses of the target device.
     * @param checkRequired
     *            indicates whether the device must be looked up in the list of paired devices
     * @throws DfuException
     *             exception thrown when update fails.
     */
    protected DFU(String macAddress, boolean checkRequired) throws DfuException {
        // With checkRequired false, mDevice stays null and mPid stays INVALID_PID, so
        // getDeviceString and getDeviceMac return "".
        strMacAdddress = macAddress;
        if (checkRequired) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            BluetoothDevice otaDevice = null;
            for (BluetoothDevice device : pairedDevices) {
                // The match is exact and case-sensitive against getAddress(), so macAddress must
                // use the same format.
                if (device.getAddress().contentEquals(macAddress)) {
                    otaDevice = device;
                    break;
                }
            }
            if (otaDevice == null) {
                throw new DfuException("Cannot find device " + Utils.maskMACAddress(macAddress) + " in the list of paired devices");
            } else {
                mDevice = otaDevice;
                mPid = DeviceType.getPid(DeviceType.getType(mDevice));
            }

        }
    }
    
    /**
     * Returns the remote device's status. Default implementation returns null.
     * 
     * @return resulting byte[] containing the result of read operation or null, default implementation
     * @throws DfuException exception thrown when update fails.
     */
    public byte[] getDeviceStatus() throws DfuException {
        return null;
    }
    
    /**
     * Attempts to create a DFU for the device.
     * 
     * @param macAddress
     *            The MAC address of the target device
     * @return BLE or Wifi DFU class for the provided MAC address, or null if the device is already in use
     * @throws DfuException
     *             exception thrown when update fails.
     */
    public static synchronized DFU acquire(String macAddress) throws DfuException {
        // The class lock guards sDevicesInUse. After a successful create the address stays in the
        // set, so a second acquire returns null until it is removed.
        if (sDevicesInUse.contains(macAddress)) {
            // The device is already open. Fail fast.
            return null;
        }

        return create(macAddress);
    }

    /**
     * Private and called only from the synchronized acquire, so the class lock is already held.
     */
    private static DFU create(String macAddress) throws DfuException {
        // Add the device before the call to create to protect against re-entrancy.
        sDevicesInUse.add(macAddress);

        Log.d(TAG, "Acquiring connection to " + Utils.maskMACAddress(macAddress));

        DFU createdDFU;
        try {
            // Wi-Fi devices are built from their device type. All others must be bonded Bluetooth
            // devices, and getBluetoothDevice throws otherwise.
            if (DeviceType.isWifiDevice(macAddress)) {
                createdDFU = DFUFactory.getDFUInstance(DeviceType.getDeviceType(macAddress), macAddress);
            } else {
                // The device should be added to the list of paired devices. If not - raise the exception.
                createdDFU = DFUFactory.getDFUInstance(getBluetoothDevice(macAddress));
            }

        } catch (DfuException e) {
            // Undo the reservation so a later acquire for this address can try again.
            sDevicesInUse.remove(macAddress);
            throw e;
        }
        return createdDFU;
    }

    /**
     * Attempts to create a DFU for the device.
     * 
     * @param macAddress
     *            The MAC address of the target device
     * @param type
     *            The device type of the device
     * @return BLE or Wifi DFU class for the provided MAC address, or null if the device is already in use
     * @throws DfuException
     *             exception thrown when update fails.
     */
    public static synchronized DFU acquire(String macAddress, int type) throws DfuException {
        if (sDevicesInUse.contains(macAddress)) {
            // The device is already open. Fail fast.
            return null;
        }

        return create(macAddress, type);
    }

    /**
     * The type goes straight to the factory, which resolves it through DeviceType.getWifiType.
     */
    private static DFU create(String macAddress, int type) throws DfuException {
        // Add the device before the call to create to protect against re-entrancy.
        sDevicesInUse.add(macAddress);

        Log.d(TAG, "Acquiring connection to " + Utils.maskMACAddress(macAddress));

        DFU createdDFU;
        try {
            createdDFU = DFUFactory.getDFUInstance(type, macAddress);
        } catch (DfuException e) {
            sDevicesInUse.remove(macAddress);
            throw e;
        }
        return createdDFU;
    }

    /**
     * Construct a DFU passing the target device's MAC address.
     * 
     * @param macAddress
     *            MAC addresses of the target device.
     * @throws DfuException
     *             exception thrown when update fails.
     */
    protected DFU(String macAddress) throws DfuException {
        this(macAddress, true);
    }

    /**
     * Keyed by the exact address string, so the same address in a different case is a different
     * key.
     */
    protected static HashSet<String> sDevicesInUse = new HashSet<String>();

    /**
     * Called to open the DFU connection for a device. Calls to this method must be matched with a call to
     * {@link #close()}. Not calling {@link #close()} for each call to {@link #open()} may result in undefined
     * behavior.
     */
    public abstract void open() throws DfuException;

    /**
     * Release the DFU connection for a device. This call indicates that the caller is done with this connection. The
     * connection may or may not actually close as a result of this call. The use of this method is to allow clients
     * to lazily close connections as needed. Use {@link #close()} for a blocking call that ensures the connection is
     * closed.
     */
    public abstract boolean release();

    /**
     * Called to release the DFU connection for a device. Calls to this method should be matched with a previous call
     * to {@link #open()}. For every call to {@link #open()} a call to {@link #close()} should be made. Not calling this
     * method for each call to {@link #open()} may result in undefined behavior.
     */
    public abstract void close() throws DfuException;

    /**
     * Check to see if the device is currently connected to the remote device.
     * 
     * @return whether or not the DFU transport is connected. True if connected, false otherwise.
     */
    public abstract boolean isConnected();

    /**
     * Performs a factory reset on the device.
     */
    public abstract void factoryReset() throws DfuException;

    /**
     * Perform a device firmware update on the target device.
     * 
     * @param task
     *            defines which file type to upload
     * @param logger
     *            to get feed back (can be null)
     * @throws DfuException
     */
    public abstract void startDFU(DfuUpdateTask task, ProgressLogger logger) throws DfuException;

    /**
     * Get the target device's serial number.
     * 
     * @return The current serial number of the target.
     * @throws DfuException
     */
    public abstract String getSerialNumber() throws DfuException;

    /**
     * Get the target device's software version.
     * 
     * @return The current software version of the target.
     * @throws DfuException
     */
    public abstract String getSoftwareVersion() throws DfuException;

    /**
     * Gets the current battery level from the device. The range of the value is between 0 and 100 inclusive.
     * @return the current device's battery level from the device
     */
    public abstract int getBatteryLevel() throws DfuException;

    /**
     * This method provides the device type.
     * @return the device type
     */
    public int getPid() {
        return mPid;
    }

    /**
     * Runs once per instance while mMetricEvent is null. If the factory is null, mMetricEvent
     * stays null and every setMetricsEvent call is a no-op. Any failure is logged, so setContext
     * never throws because of metrics.
     */
    private void createMetricsEvent() {
        if (mMetricEvent == null) {
            try {
                String myVersionName = "n/a";
                metricsFactory = AndroidMetricsFactoryImpl.getInstance(mContext);
                if (metricsFactory == null) {
                    Log.e(TAG, "cannot create metricsFactory");
                } else {
                    mMetricEvent = metricsFactory.createConcurrentMetricEvent(
                            "BluetoothDFU", "DfuUpdateTask");
                    Log.v(TAG, "createMetricsEvent:" + "BluetoothDFU" + " : "
                            + "DfuUpdateTask");
                }
                PackageManager pm = mContext.getPackageManager();
                String packageName = mContext.getPackageName();
                try {
                    myVersionName = pm.getPackageInfo(packageName, 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                setMetricsEvent(METRICS_OTHERS, "dfu.build.myVersionName", "" + myVersionName);
                setMetricsEvent(METRICS_OTHERS, "dfu.mac", Utils.maskMACAddress(strMacAdddress));
            } catch (Exception e) {
                Log.e(TAG, " createMetricsEvent exception " + e.toString());
            }
        }
    }

    /**
     * Report device firmware version counter metrics
     * upon device connected
     * @param version device firmware version, for example "5.6.1.1_user_rc362141_716"
     * @param macIn   device mac address
     */
    public void reportVersionCountMetric(String version, String macIn) {
        // All exceptions are swallowed; version reporting never disturbs the caller.
        try {
            reportVersionCountMetricImp(version, macIn);
        } catch (Exception e) {
            Log.e(TAG, " reportVersionCountMetric " + e.toString());
        }

    }

    /**
     * Requires setContext to have created a metric event, and macIn must equal the constructor
     * address exactly. Each device reports once per version change. For "AA:BB:CC:DD:EE:FF" the
     * saved key is "current_version_in_metric_AABBCCDDEEFF". Going from saved "v1" to "v2" counts
     * dfu.vc_current_v2 and dfu.vc_old_v1 once each. A first report counts only the current
     * version, and a repeated version counts nothing.
     */
    private void reportVersionCountMetricImp(String version, String macIn) {
        if ((mContext == null) || (mMetricEvent == null) ||
                (version == null) || (macIn == null)) {
            Log.e(TAG, " reportVersionCount error null");
            return;
        }

        if ((strMacAdddress == null) || !strMacAdddress.equals(macIn)) {
            Log.e(TAG, " reportVersionCount error on " + macIn);
            return;
        }
        String mac = macIn.replace(":", "");
        Log.v(TAG, "reportVersionCountMetricImp  " + version);

        SharedPreferences pref = mContext.getSharedPreferences("deviceFirmwareVersionReported", Context.MODE_PRIVATE);
        if (pref == null) {
            Log.e(TAG, " reportVersionCountMetric error null pref");
            return;
        }

        String keyMacVersion = "current_version_in_metric" + '_' + mac;
        String strSavedVersion = pref.getString(keyMacVersion, null);
        if ((strSavedVersion != null) && strSavedVersion.equals(version)) {
            Log.v(TAG, " reportVersionCountMetric not to report metrics version");
            return;
        }

        /* add current version counter */
        String strCurVersion = "dfu.vc_current" + '_' + version;
        setMetricsEvent(METRICS_COUNTER, strCurVersion, "1");
        Log.i(TAG, " reportVersionCountMetric  counted " + strCurVersion);

        /* send old version counter */
        if (strSavedVersion != null) {
            /* has an old saved version, add old version counter */
            String strGoneVersion = "dfu.vc_old" + '_' + strSavedVersion;
            setMetricsEvent(METRICS_COUNTER, strGoneVersion, "1");
            Log.i(TAG, " reportVersionCountMetric  counted " + strGoneVersion);
        }

        /* write the current counted version */
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(keyMacVersion, version);
        // apply writes asynchronously; the record below does not wait for it.
        editor.apply();
        Log.i(TAG, " reportVersionCountMetric  saved count version " + version);

        /* send out the above counters, a typical record looks like:
         * dfu.vc_current_5.6.1.1_user_rc362141_716 1 P 1 C
         * dfu.vc_old_5.6.1.1_user_rc362140_715 1 P 1 C
         */
        setMetricsEvent(METRICS_RECORD, null, null);
    }

    /**
     * Sets the metrics event.
     * @param action Action that you want to take. Can be:
     *                METRICS_START, METRICS_END, METRICS_COUNTER, METRICS_OTHERS, METRICS_RECORD
     * @param key The key, if needed (else null). Used to identify the counter.
     * @param value The value, if needed (else null). Used as increment value for counters
     */
    public void setMetricsEvent(int action, String key, String value) {
        // Does nothing until a metric event exists. All exceptions are logged, including a
        // non-numeric counter value rejected by Integer.valueOf.
        try {
            if (mMetricEvent != null) {
                switch (action) {
                case METRICS_START:
                    mMetricEvent.startTimer("DfuUpdateTime");
                    // Adding the counter at 0 before incrementing ensures it exists, so each start
                    // adds exactly 1.
                    mMetricEvent.addCounter("DFU.DfuUpdateTask", 0);
                    mMetricEvent.incrementCounter("DFU.DfuUpdateTask", 1);
                    break;
                case METRICS_END:
                    mMetricEvent.stopTimer("DfuUpdateTime");
                    metricsFactory.record(mMetricEvent, Priority.HIGH);
                    break;
                case METRICS_COUNTER:
                    // A null increment is skipped without logging.
                    if (value != null) {
                        mMetricEvent.incrementCounter(key, Integer.valueOf(value));
                    }
                    break;
                case METRICS_RECORD:
                    metricsFactory.record(mMetricEvent, Priority.HIGH);
                    break;
                case METRICS_OTHERS:
                default:
                    if ((key != null) && (value != null)) {
                        mMetricEvent.addString(key, value);
                    } else {
                        Log.e(TAG, "setMetricsEvent invalid input");
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setMetricsEvent exception: " + e.toString());
        }

    }

    /**
     * Set the context environment for the DFU
     * @param context is the context that will determine metrics persistence
     */
    public void setContext(Context context) {
        // Only the first successful call creates the metric event. Later calls change the context
        // used for preferences and broadcasts, not the event.
        mContext = context;
        createMetricsEvent();
    }

    /**
     * Set the logger that will publish progress updates back to the client
     * @param logger A class that will actually broadcast the logging information if interested
     */
    public void setLogger(ProgressLogger logger) {
        mLogger = logger;
    }

    /**
     * Representation of the DFU Target.
     * 
     * @return device name and MAC address string.
     */
    public String getDeviceString() {
        String dStr = "";
        if (mDevice != null) {
            dStr = mDevice.getName() + " (mac=" + Utils.maskMACAddress(mDevice.getAddress()) + ")";
        }
        return dStr;
    }

    /**
     * Getter for DFU target MAC address.
     * 
     * @return MAC address string.
     */
    public String getDeviceMac() {
        String mac = "";
        if (mDevice != null) {
            mac = mDevice.getAddress();
        }
        return mac;
    }

    /**
     * Retrieve a map of all bonded Bluetooth devices on this phone.
     * 
     * @return a map of key strings, which are the names of the devices followed by their MAC addresses, mapped to a
     *         BluetoothDevice. The BluetoothDevice can be used to control that device.
     */
    public static HashMap<String, BluetoothDevice> getSupportedDevices() {
        HashMap<String, BluetoothDevice> deviceMap = new HashMap<String, BluetoothDevice>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // Java string concatenation turns a null name into "null". Keys stay unique
                // because each bonded address is unique.
                String dName = device.getName() + "(" + device.getAddress() + ")";
                Log.v(TAG, "Found Bluetooth device " + device.getName() + "(" + Utils.maskMACAddress(device.getAddress()) + ")");
                deviceMap.put(dName, device);
            }
        }

        return deviceMap;
    }

    /**
     * Never returns null. Throws DfuException when the address is not bonded, using the same exact
     * match as the constructor.
     */
    public static BluetoothDevice getBluetoothDevice(String macAddress) throws DfuException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        BluetoothDevice device = null;
        for (BluetoothDevice d : pairedDevices) {
            if (d.getAddress().contentEquals(macAddress)) {
                device = d;
                break;
            }
        }

        if (device == null) {
            throw new DfuException("Cannot find device " + Utils.maskMACAddress(macAddress) + " in the list of paired devices");
        }
        return device;
    }

    /**
     * Without a context the broadcast is skipped and only an error is logged.
     */
    public void sendDfuUpdateTaskStarted(String transport) {
        if (mContext == null) {
            Log.e(TAG, "sendDfuUpateTaskStarted called with null context");
        } else {
            BroadcastUtils.sendDfuUpdateTaskStarted(mContext, transport);
        }
    }

    public void sendDfuUpdateTaskCompleted(String transport, String encodedResult) {
        if (mContext == null) {
            Log.e(TAG, "sendDfuUpdateTaskCompleted called with null context");
        } else {
            BroadcastUtils.sendDfuUpdateTaskCompleted(mContext, transport, encodedResult);
        }
    }
}
