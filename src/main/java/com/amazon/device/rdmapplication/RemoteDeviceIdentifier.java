/*
 * Immutable value holding a device's PID, VID and optional type string, read back through getters.
 */
package com.amazon.device.rdmapplication;

public class RemoteDeviceIdentifier {
    private int mPID;
    private int mVID;
    private String mDeviceType;

    public RemoteDeviceIdentifier(int pid,int vid) {
        // The two-argument form leaves the device type null.
        this(pid,vid,null);
    }

    public RemoteDeviceIdentifier(int pid,int vid,String deviceType) {
       this.mPID=pid;
       this.mVID=vid;
       this.mDeviceType=deviceType;
    }

    public int getPid() {
        return mPID;
    }

    public int getVid() {
        return mVID;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

}
