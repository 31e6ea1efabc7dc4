package com.amazon.device.rdmapplication.managers.remoteinfomanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Caches remote controller details keyed by MAC address, both in memory and as Gson JSON strings
 * in a private shared preferences file. Loading and all writes run on one handler thread in the
 * order they are posted.
 */
public final class RemoteInfoManager {
    private Context mContext;
    // map to hold remote devices configuration
    private Map<String, RemoteController> mRemoteDeviceMap;

    // sharedpref string
    private static final String REMOTE_CONTROLLER_INFO_FILE = "remote_controller_info";
    // constants to be used for map key names
    private static final String DSN = "dsn";
    // mac address as name of remote device
    private static final String ADDRESS = "macaddress";

    private static final String FIRMWARE_VERSION = "firmware";

    private static final String LOG_TIME = "logtime";

    private String TAG = "Rdm/RemoteInfoManager";

    private HandlerThread       mHandlerThread = null;
    // handler used throughout this manager
    private Handler             mHandler;

    /**
     * Constructor used to create an instance of RemoteInfoManager.
     *
     * @param context {@link Context} Application context.
     */
    public RemoteInfoManager(Context context) {
        mContext = context;

        // in-memory cache of remote devices keyed by mac address
        mRemoteDeviceMap = Collections.synchronizedMap(new HashMap<String, RemoteController>());
        // create a handlerthread for handling all events
        mHandlerThread = new HandlerThread("RdmArcusHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // run initialization of this manager in threaded environment
        initialize();
    }

    /**
     * Method added to initialize this Manager.
     */
    private void initialize() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPref = mContext
                        .getSharedPreferences(REMOTE_CONTROLLER_INFO_FILE,
								Context.MODE_PRIVATE);
                if (sharedPref == null) {
                    Log.e(TAG, "Shared pref error");
                    return;
                }

                // Each stored value is read back through toString and parsed as RemoteController
                // JSON. The preference key becomes the map key.
                Map<String, ?> keys = sharedPref.getAll();
                Gson gson = new Gson();

                // populate the map from the stored entries
                for (Entry<String, ?> entry : keys.entrySet()) {
                    Log.d("map values: ", entry.getKey() + ": "
                            + entry.getValue().toString());
                    String info = entry.getValue().toString();

                    RemoteController rc = gson.fromJson(info, RemoteController.class);
                    mRemoteDeviceMap.put(entry.getKey(), rc);
                }
            }
        });
    }

    /**
     * Method call to get remote device details for a particular remote device.
     *
     * @param macAddress Mac address of the Amazon remote.
     * @return {@link RemoteController} Remote device details corresponding to the Amazon remote.
     */
    public RemoteController getRemoteDeviceInfo(String macAddress) {
        RemoteController rc = null;
        // An empty map returns null, the same result as an unknown address.
        if (mRemoteDeviceMap != null && mRemoteDeviceMap.size() > 0) {
            Log.d(TAG, "Sending remote info object");
            rc = mRemoteDeviceMap.get(macAddress);
        } else {
            Log.d(TAG, "Remote device info not there");
        }
        return rc;
    }

    /**
     * Method call used to delete a particular remote device details from the saved Device list of
     * this device.
     *
     * @param macAddress Mac address of the Amazon remote.
     */
    public void deleteRemoteDeviceInfo(final String macAddress) {
        Log.d(TAG, "Remove local copy of remote device");

        // Posted even while the map is empty, so that a delete right after construction runs
        // after the load task has filled it.
        if (mRemoteDeviceMap != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Deleting remote info object");

                    SharedPreferences sharedPref = mContext
                            .getSharedPreferences(REMOTE_CONTROLLER_INFO_FILE,
									Context.MODE_PRIVATE);
                    Editor editor = sharedPref.edit();
                    editor.remove(macAddress);
                    // commit writes synchronously on the handler thread, so the stored entry is
                    // gone before the map entry is removed.
                    editor.commit();

                    mRemoteDeviceMap.remove(macAddress);
                }
            });

        } else {
            Log.d(TAG, "Remote device info not there");
        }
    }

    /**
     * Method call used to update the FW version in the saved remote device details.
     * @param newVersion Updated FW version.
     * @param macAddress Address of the remote controller.
     * @return true/false based on the status of updating process
     */
    public boolean updateRemoteVersion(final int newVersion, final String macAddress) {
        // Always returns true, even for an unknown address. That outcome is only logged.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Updating remote device version: " + newVersion);
                // This edits the cached object in place. The map already holds the new version
                // before the put below.
                RemoteController remoteInfo = getRemoteDeviceInfo(macAddress);
                if (remoteInfo == null) {
                    Log.e(TAG, "Remote device info not there");
                    return;
                }
                remoteInfo.firmwareVersion = newVersion;
                SharedPreferences sharedPref = mContext
                        .getSharedPreferences(REMOTE_CONTROLLER_INFO_FILE,
								Context.MODE_PRIVATE);
                Gson gson = new Gson();
                String jsonInString = gson.toJson(remoteInfo);
                Editor editor = sharedPref.edit();
                editor.putString(macAddress, jsonInString);
                editor.commit();

                mRemoteDeviceMap.put(macAddress, remoteInfo);
            }
        });
        return true;
    }

    /**
     * Updates the remote controller with information.
     *
     * @param rc {@link RemoteController} Remote contorller object which contains necessary details to be updated
     * @return true/false based on status of the updating process.
     */
    public boolean updateRemoteDeviceInfo(final RemoteController rc) {
        // Always returns true. A null rc or a null macAddress is only rejected later, on the
        // handler thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (rc == null || rc.macAddress == null) {
                    Log.e(TAG, "Can't update invalid remote controller information");
                    return;
                }
                RemoteController cacheCopy = getRemoteDeviceInfo(rc.macAddress);
                // Update only if new value is available
                if ((rc.serialNumber == null || rc.serialNumber.isEmpty()) && cacheCopy != null) {
                    rc.serialNumber = cacheCopy.serialNumber;
                }
                if ((rc.firmwareVersion == 0) && cacheCopy != null) {
                    rc.firmwareVersion = cacheCopy.firmwareVersion;
                }
                if (rc.logTime == 0 && cacheCopy != null) {
                    rc.logTime = cacheCopy.logTime;
                }
                if (rc.batteryLevel <= 0 && cacheCopy != null && cacheCopy.batteryLevel > 0) {
                    rc.batteryLevel = cacheCopy.batteryLevel;
                }
                Log.d(TAG, "Updating remote controller info : " + String.valueOf(rc));
                Gson gson = new Gson();
                String jsonInString = gson.toJson(rc);

                SharedPreferences sharedPref = mContext
                        .getSharedPreferences(REMOTE_CONTROLLER_INFO_FILE,
								Context.MODE_PRIVATE);

                Editor editor = sharedPref.edit();
                editor.putString(rc.macAddress, jsonInString);
                editor.commit();

                // The caller's rc object itself is what gets cached, including the merged fields.
                mRemoteDeviceMap.put(rc.macAddress, rc);

            }
        });
        return true;
    }
}
