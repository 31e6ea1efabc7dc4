/*
 * Holds the details of one protocol adapter service: package, service name, key, the actions it
 * handles, and per action the remote devices (PID and VID pairs) it serves. Setters fill the
 * fields one at a time, addRemoteDevice builds the per-action lists, and compareRemote checks an
 * incoming RemoteDeviceData against the list for one action.
 */
package com.amazon.device.rdmapplication;

import android.util.Log;

import com.amazon.device.rdmframework.RemoteDeviceData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProtocolAdapterInfo {
    private static final String TAG = "RDM/ProtocolAdapterInfo";

    private List<String> mActions = new ArrayList<String>();
    private String mPackageName;
    private String mApiKey;
    private String mServiceName;
    /**
     * Keyed by action string; each list keeps devices in insertion order and may hold duplicates,
     * since addRemoteDevice never checks for them.
     */
    private Map<String, List<RemoteDeviceIdentifier>> mActionRemoteDeviceMap =
            new HashMap<String, List<RemoteDeviceIdentifier>>();
    private List<Integer> mRemotePIDList = new ArrayList<Integer>();

    /**
     * Appends without a duplicate check, so adding the same action twice lists it twice in
     * getActions.
     */
    public void addActions(String action) {
        mActions.add(action);
    }

    public void addApiKey(String apikey) {
        mApiKey = apikey;
    }

    public void addServiceName(String name) {
        mServiceName = name;
    }

    public void addPackageName(String pckageName) {
        mPackageName = pckageName;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getServicePackage() {
        return mPackageName;
    }

    public void addRemoteDevice(String action, RemoteDeviceIdentifier remoteDeviceIdentifier) {
        Log.d(TAG,
                "addRemoteDevice.." + "action:[" + action + "]," + " PID:["
                        + remoteDeviceIdentifier.getPid() + "]," + "VID:["
                        + remoteDeviceIdentifier.getVid() + "]");
        // The first device for an action creates its list; the Arrays.asList result is copied into
        // an ArrayList because that view is fixed-size and a later add on it would fail.
        List<RemoteDeviceIdentifier> remoteDeviceList = mActionRemoteDeviceMap.get(action);
        if (remoteDeviceList != null) {
            remoteDeviceList.add(remoteDeviceIdentifier);
        }
        else {
            mActionRemoteDeviceMap.put(action, new ArrayList<RemoteDeviceIdentifier>(Arrays.asList(remoteDeviceIdentifier)));
        }

    }

    public List<String> getActions() {
        return mActions;
    }

    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Returns null for an action that never had a device added.
     */
    public List<RemoteDeviceIdentifier> getRemoteDeviceIdentifier(String action) {
        return mActionRemoteDeviceMap.get(action);
    }

    public boolean compareRemote(String action, RemoteDeviceData remoteDevice) {
        boolean itemFound = false;
        Log.d(TAG,
                "compareRemote.." + "action:[" + action + "]," + " remote pid:["
                        + remoteDevice.getDevicePid() + "]");
        List<RemoteDeviceIdentifier> remoteDeviceList = mActionRemoteDeviceMap.get(action);
        // A match needs both PID and VID equal, so a device with PID 0x0412 but a different VID is
        // not found; an action with no list returns false at once.
        if (remoteDeviceList != null && remoteDeviceList.size() > 0) {
            for (RemoteDeviceIdentifier remote : remoteDeviceList) {
                if ((remote.getPid() == remoteDevice.getDevicePid())
                        && (remote.getVid() == remoteDevice.getDeviceVid())) {
                    Log.d(TAG, "compareRemote.." + "PID found");
                    itemFound = true;
                    break;
                }
            }
        } else {
            Log.e(TAG, "compareRemote.." + "empty list");
            return itemFound;
        }
        if (!itemFound) {
            Log.e(TAG, "compareRemote.." + "PID not found");
        }
        return itemFound;
    }

}
