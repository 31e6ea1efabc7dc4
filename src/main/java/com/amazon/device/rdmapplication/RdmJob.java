package com.amazon.device.rdmapplication;

import android.content.Intent;

import com.amazon.device.rdmframework.RemoteDeviceData;

/**
 * This is Job class. It pairs the requesting action with the remote device it concerns.
 */
public class RdmJob {
    private Intent mAction;
    private RemoteDeviceData mRemoteDevice;
    /**
     * Stays null until setProtocolAdapter is called.
     */
    private ProtocolAdapterInfo mProtocolAdapter;

    /**
     * Constructor of RdmJob.
     */
    public RdmJob(Intent action, RemoteDeviceData remoteDevice) {
        this.mAction = action;
        this.mRemoteDevice = remoteDevice;
    }

    /**
     * Sets the protocolAdapter responsible for serving current job
     */
    public void setProtocolAdapter(ProtocolAdapterInfo protocolAdapter) {
        this.mProtocolAdapter = protocolAdapter;
    }

    /**
     * Gets the protocolAdapter responsible for serving current job
     */
    public ProtocolAdapterInfo getProtocolAdapter() {
        return mProtocolAdapter;
    }

    /**
     * Gets the remoteDevice served by current job
     */
    public RemoteDeviceData getRemoteDevice() {
        return mRemoteDevice;
    }

    /**
     * Gets the action that initiated the current job
     */
    public Intent getAction() {
        return mAction;
    }

    /**
     * Matches only when the intent action string and the device address both equal this job's; a
     * null action or device never matches.
     */
    public boolean compareJob(String action, RemoteDeviceData remoteDevice) {
        boolean jobFound= false;
        if (action != null && remoteDevice != null) {
            if (action.equals(mAction.getAction()) && remoteDevice.getAddress().equals(mRemoteDevice.getAddress())) {
                jobFound = true;
            }
        }
        return jobFound;
    }
}
