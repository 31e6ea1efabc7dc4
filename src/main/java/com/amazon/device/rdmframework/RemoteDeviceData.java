package com.amazon.device.rdmframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies a remote device by address, PID and VID. Passed from clients to RDM and from RDM
 * to protocol adapters.
 *
 * @hide
 */
public class RemoteDeviceData implements Parcelable {
    private String mAddress;
    private int mPid;
    private int mVid;

    /**
     * Parcel order is address, pid, vid; the Parcel constructor reads in the same order.
     */
    public static final Parcelable.Creator<RemoteDeviceData> CREATOR = new Parcelable.Creator<RemoteDeviceData>() {
        public RemoteDeviceData createFromParcel(Parcel in) {
            return new RemoteDeviceData(in);
        }

        public RemoteDeviceData[] newArray(int size) {
            return new RemoteDeviceData[size];
        }
    };

    public RemoteDeviceData(String address, int pid, int vid) {
        this.mAddress = address;
        this.mPid = pid;
        this.mVid = vid;
    }

    private RemoteDeviceData(Parcel source) {
        this.mAddress = source.readString();
        this.mPid = source.readInt();
        this.mVid = source.readInt();
    }

    public String getAddress() {
        return mAddress;
    }

    public int getDevicePid() {
        return mPid;
    }

    public int getDeviceVid() {
        return mVid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAddress);
        dest.writeInt(mPid);
        dest.writeInt(mVid);
    }
}
