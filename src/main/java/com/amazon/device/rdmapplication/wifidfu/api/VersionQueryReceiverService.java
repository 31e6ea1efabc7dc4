/*
 * Answers a device info query for one MAC address by opening a DFU connection, reading the
 * software version, serial number and battery level, and broadcasting them as one reply. Each
 * query intent runs on the IntentService worker thread: onHandleIntent loads device types for the
 * passed RemoteDevice, then returnDeviceInfo builds and sends the reply bundle. Values read live
 * are stored in DeviceCache, and when the device cannot be acquired the cached entry answers
 * instead. The mDfu field holds the connection for the current query, so the screen-off receiver
 * can release it early.
 */
package com.amazon.device.rdmapplication.wifidfu.api;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.amazon.connectivitymanager.RemoteDevice;
import com.amazon.device.rdmapplication.wifidfulib.Utils;
import com.amazon.device.rdmapplication.wifidfulib.dfu.DFU;
import com.amazon.device.rdmapplication.wifidfulib.dfu.DeviceCache;
import com.amazon.device.rdmapplication.wifidfulib.dfu.DeviceType;
import com.amazon.device.rdmapplication.wifidfulib.dfu.ProgressLogger;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuException;

/**
 * Intent service that answers device info queries. It responds to a query by reading info
 * from the device and then broadcasting it back.
 */
public class VersionQueryReceiverService extends IntentService implements ProgressLogger.EventListener {

    private static final String TAG = "dfu.receiver";

    /**
     * Action of the broadcast that carries the query response.
     */
    protected static final String ACTION_DFU_QUERY_INFO = "com.amazon.device.bluetoothdfu.action.DFU_QUERY_INFO";

	/**
	 * Extra keys used both to read the query intent (mac) and to build the reply bundle; receivers
	 * of ACTION_DFU_QUERY_INFO read these same names.
	 */
	private static final String PARAM_MAC = "mac";
    private static final String REMOTE_DEVICE = "remote_device";																			
	private static final String PARAM_DSN = "dsn";
	private static final String PARAM_VERSION = "version";
	private static final String PARAM_BATTERY = "battery";
	private static final String PARAM_DEVICE_TYPE = "device_type";
	
	/**
	 * Version-text prefixes tested with startsWith in returnDeviceInfo, in branch order, so the
	 * first matching branch decides; several constants share the value "525" and all of them lead
	 * to the same grouped branch.
	 */
	private static final String VERSION_STRING_PRE_SALT = "521";
    private static final String VERSION_STRING_PRE_SNOW = "522";
	private static final String VERSION_STRING_PRE_0x0411 = "523";
	private static final String VERSION_STRING_PRE_0x0413 = "525";
	private static final String VERSION_STRING_PRE_GADGET = "GA";
	private static final String VERSION_STRING_PRE_0x0419 = "3";
	private static final String VERSION_STRING_PRE_0x0420 = "525";
    private static final String VERSION_STRING_PRE_0x041C = "525";
	private static final String VERSION_STRING_PRE_0x041E = "525";
    private static final String VERSION_STRING_PRE_0x0421 = "528";
    private static final int LOG_VERISON_CHECK_SNOW = 119; 
    
    private static final int MAX_LOG_LINE_LOOPS = 50;

	private DFU mDfu;
	
	public VersionQueryReceiverService() {
		super(TAG);
		// With redelivery, if the process dies before onHandleIntent returns, the system restarts
		// the service and hands the same query intent in again.
		setIntentRedelivery(true);
	}
	
    /**
     * Read device and return the data via a broadcast message. See {@link #returnDeviceInfo}
     * @param intent the query intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A fresh bundle per query, so no values carry over from one reply into the next.
        Bundle extras = new Bundle();
        RemoteDevice remoteDevice = (RemoteDevice) intent.getExtra(REMOTE_DEVICE);
        // Device types are loaded first because returnDeviceInfo maps the version text to a
        // DeviceType.
        DeviceType.loadDeviceTypes(this, remoteDevice);
        returnDeviceInfo(this, intent, extras);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the service's whole lifetime and paired with the unregister in onDestroy.
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mScreenOffReceiver);
    }

    // Releases dfu connection instance on SCREEN_OFF event
    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, separately from the worker thread doing the query, so it
            // may release mDfu while returnDeviceInfo is still using it.
            if ((intent != null) && (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))) {
                if (mDfu != null) {
                    Log.d(TAG, "Releasing dfu connection due to SCREEN_OFF event");
                    mDfu.release();
                }
            }
        }
    };

    /**
     * Acquire DFU access to the device and return the data via a broadcast message.
     * @param context the context to be used for the broadcast
     * @param intent the intent whose extras will parameterize the dfuqueryinfo
     * @param extras the bundle that will contain the response
     */
    private void returnDeviceInfo(Context context, Intent intent, Bundle extras) {
        // The MAC goes into the reply first, so even an error reply tells receivers which device
        // it concerns.
        String mac = intent.getStringExtra(PARAM_MAC);
        extras.putString(PARAM_MAC, mac);

        // Events from this logger come back to onEvent and onCompletion below, which ignore them.
        ProgressLogger logger = new ProgressLogger(this);

        // Cleared before acquiring, so a failed acquire leaves no instance from an earlier query
        // for the final release or the screen-off receiver.
        mDfu = null;
        try {
            mDfu = DFU.acquire(mac);
            if (mDfu != null) {
                mDfu.setContext(context);
                mDfu.setLogger(logger);
                // Context and logger are set before open, so the connection already has them when
                // it opens.
                mDfu.open();

                String versionStr = mDfu.getSoftwareVersion();
                // A null version aborts the query; the catch below turns the message into the
                // reply's error extra.
                if (versionStr == null) {
                    throw new DfuException("Error: could not read version");
                }
                mDfu.reportVersionCountMetric(versionStr, mac);

                // The DeviceType found from the version text and product id supplies the version
                // number in every branch, even where a branch then overrides the type id.
                DeviceType deviceType = DeviceType.getDeviceTypeFromVersionText(versionStr, mDfu.getPid());
                // The version prefix checks below are case sensitive.
                extras.putInt(PARAM_VERSION, deviceType.getVersionInt(versionStr));

                // For example "5221..." fails "521", matches "522" and is reported as TYPE_SNOW; a
                // string starting with "3" reaches the grouped branch and keeps deviceType.typeId.
                if (versionStr.startsWith("Thunder")) {
                    // This branch reads no serial number, so the reply carries a null DSN.
                    extras.putString(PARAM_DSN, null);
                    extras.putInt(PARAM_DEVICE_TYPE, DeviceType.THUNDER);
                } else if (versionStr.startsWith("gelato") || versionStr.startsWith("nefario") ) {
                    String sn = mDfu.getSerialNumber();
                    // This is the only branch where a missing serial fails the query; the other
                    // branches store a null DSN.
                    if (sn == null) {
                        throw new DfuException("Error: could not read serial");
                    }
                    extras.putString(PARAM_DSN, sn);
                    extras.putInt(PARAM_DEVICE_TYPE, deviceType.typeId);
                } else if (versionStr.startsWith(VERSION_STRING_PRE_SALT)) {
                    String sn = mDfu.getSerialNumber();
                    extras.putString(PARAM_DSN, sn);
                    extras.putInt(PARAM_DEVICE_TYPE, DeviceType.TYPE_SALT);
                } else if (versionStr.startsWith(VERSION_STRING_PRE_SNOW)) {
                    String sn = mDfu.getSerialNumber();
                    extras.putString(PARAM_DSN, sn);
                    extras.putInt(PARAM_DEVICE_TYPE, DeviceType.TYPE_SNOW);
                     if( LOG_VERISON_CHECK_SNOW <= deviceType.getVersionInt(versionStr)) {
                    }
                } else if ( versionStr.startsWith(VERSION_STRING_PRE_0x0411) ||
                            versionStr.startsWith(VERSION_STRING_PRE_0x0413) ||
                            versionStr.startsWith(VERSION_STRING_PRE_0x0419) ||
                            versionStr.startsWith(VERSION_STRING_PRE_0x0420) ||
                            versionStr.startsWith(VERSION_STRING_PRE_0x041C) ||
                            versionStr.startsWith(VERSION_STRING_PRE_0x041E) ||
                            versionStr.startsWith(VERSION_STRING_PRE_0x0421)) {
                    String sn = mDfu.getSerialNumber();
                    extras.putString(PARAM_DSN, sn);
                    extras.putInt(PARAM_DEVICE_TYPE, deviceType.typeId);
                } else if (versionStr.startsWith(VERSION_STRING_PRE_GADGET)){
                    String sn = mDfu.getSerialNumber();
                    extras.putString(PARAM_DSN, sn);
                    extras.putInt(PARAM_DEVICE_TYPE, deviceType.typeId); 
                } else {
                    // Version text that matches no prefix is reported as DeviceType.HURLEY,
                    // whatever deviceType was found.
                    String sn = mDfu.getSerialNumber();
                    extras.putString(PARAM_DSN, sn);
                    extras.putInt(PARAM_DEVICE_TYPE, DeviceType.HURLEY);
                }
                // Battery is read for every acquired device after the type branch.
                extras.putInt(PARAM_BATTERY, mDfu.getBatteryLevel());

                // Caching the live values lets a later query still answer when the device cannot
                // be acquired.
                DeviceCache.getInstance().put(mac, extras.getString(PARAM_DSN),
                                                extras.getInt(PARAM_VERSION),
                                                extras.getInt(PARAM_BATTERY),
                                                extras.getInt(PARAM_DEVICE_TYPE));
            } else {
                // device could not be acquired, try to return cached values
                DeviceCache.Device info = DeviceCache.getInstance().get(mac);
                // With neither a connection nor a cache entry, the reply carries only mac and
                // error.
                if (info == null) {
                    throw new DfuException("Device cannot be acquired and info is not in cache");
                }
                Log.d(TAG, "Device cannot be acquired. Returning cached values instead");
                // The cached path fills DSN, version and battery but not device type, so the reply
                // has no device_type key and the log below prints 0 for it.
                extras.putString(PARAM_DSN, info.getSerialNumber());
                extras.putInt(PARAM_VERSION, info.getFirmwareVersion());
                extras.putInt(PARAM_BATTERY, info.getBatteryLevel());
            }

            Log.d(TAG, String.format("Reply for mac %s with %s=%s, %s=%d, %s=%d, %s=%d",
                    Utils.maskMACAddress(mac),
                    PARAM_DSN, extras.getString(PARAM_DSN),
                    PARAM_VERSION, extras.getInt(PARAM_VERSION),
                    PARAM_BATTERY, extras.getInt(PARAM_BATTERY),
                    PARAM_DEVICE_TYPE, extras.getInt(PARAM_DEVICE_TYPE)));
        } catch (DfuException e) {
            Log.e(TAG, "Failed connecting to " + Utils.maskMACAddress(mac) + " with exception "
                    + e.getMessage());
            // Values put before the failure stay in the bundle; for example, when the serial read
            // fails on the gelato branch, the version is still in the reply.
            extras.putString("error", e.getMessage());
        }

        // The reply is broadcast on success and on failure alike; receivers tell them apart by the
        // error extra.
        Intent dfuIntent = new Intent(ACTION_DFU_QUERY_INFO);
        dfuIntent.putExtras(extras);
        sendBroadcast(dfuIntent);

        // Immediately release the dfu instance.
        if (mDfu != null) {
            // Released after the broadcast, so the connection is not held between queries.
            mDfu.release();
        }
    }

    @Override
    public void onEvent(ProgressLogger.Event event) {
        // No-op
    }

    @Override
    public void onCompletion(ProgressLogger.UpdateResult result, String firmwareVersion) {
        // No-op
    }

}
