/*
 * Carries one remote device's reported state across a Parcel by wrapping a RemoteDeviceData with a
 * serial number, two firmware version numbers and a battery level. The public constructor takes
 * only the device data, and the setters fill in the rest. Fields never set keep Java defaults: a
 * null serial number and 0 for each int. writeToParcel and the private Parcel constructor must
 * agree on one layout: an int flag for the nested data, then that data's own fields, then serial,
 * firmware version, available version and battery level.
 */
package com.amazon.device.rdmframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State reported for one remote device: its identifying data plus serial number, firmware
 * version, available firmware version and battery level. Numbers left unset are 0.
 *
 * @hide
 */
public class RemoteDeviceInfo implements Parcelable {
    /**
     * May be null; the Parcel layout records this with a leading 0 flag instead of the nested
     * fields.
     */
    private RemoteDeviceData mRemoteData;
    private String mSerialNumber;
    private int mFirmwareVersion;
    private int mAvailableVersion;
    private int mBatteryLevel;

    /**
     * Parcel order is the remote data (null flag, then its fields), serial number, firmware
     * version, available version, battery level.
     */
    public static final Parcelable.Creator<RemoteDeviceInfo> CREATOR = new Parcelable.Creator<RemoteDeviceInfo>() {
        public RemoteDeviceInfo createFromParcel(Parcel in) {
            return new RemoteDeviceInfo(in);
        }

        public RemoteDeviceInfo[] newArray(int size) {
            return new RemoteDeviceInfo[size];
        }
    };

    public RemoteDeviceInfo(RemoteDeviceData remoteData) {
        this.mRemoteData = remoteData;
    }

    /**
     * Reads in exactly the order writeToParcel writes, because a Parcel has no field names and one
     * misplaced read would shift every later value.
     */
    private RemoteDeviceInfo(Parcel source) {
        // A 0 flag means the writer held null data and wrote no nested fields, so mRemoteData
        // stays null. Any other value means address, pid and vid follow inline, and the nested
        // CREATOR consumes them.
        if (0 != source.readInt()) {
            this.mRemoteData = RemoteDeviceData.CREATOR.createFromParcel(source);
        }
        this.mSerialNumber = source.readString();
        this.mFirmwareVersion = source.readInt();
        this.mAvailableVersion = source.readInt();
        this.mBatteryLevel = source.readInt();
    }

    public RemoteDeviceData getRemoteData() {
        return mRemoteData;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    public int getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.mFirmwareVersion = firmwareVersion;
    }

    public void setAvailableVersion(int availableVersion) {
        this.mAvailableVersion = availableVersion;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.mBatteryLevel = batteryLevel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Example: with null data the parcel holds 0 and then the serial number; with data it
        // holds 1, address, pid, vid and then the serial number.
        if (mRemoteData != null) {
            dest.writeInt(1);
            mRemoteData.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeString(mSerialNumber);
        dest.writeInt(mFirmwareVersion);
        dest.writeInt(mAvailableVersion);
        dest.writeInt(mBatteryLevel);
    }
}
