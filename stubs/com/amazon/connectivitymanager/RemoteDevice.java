/*
 * Stand-in for the vendor connectivity manager's RemoteDevice (no registry serves it): a paired
 * device's address and its categories, carried in an Intent extra.
 */
package com.amazon.connectivitymanager;

import android.os.Parcel;
import android.os.Parcelable;

public class RemoteDevice implements Parcelable {
    private final String mAddress;
    private final int[] mCategory;

    public RemoteDevice(String address, int[] category) {
        mAddress = address;
        mCategory = category;
    }

    public String getAddress() {
        return mAddress;
    }

    public int[] getCategory() {
        return mCategory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAddress);
        dest.writeIntArray(mCategory);
    }

    public static final Creator<RemoteDevice> CREATOR = new Creator<RemoteDevice>() {
        @Override
        public RemoteDevice createFromParcel(Parcel in) {
            return new RemoteDevice(in.readString(), in.createIntArray());
        }

        @Override
        public RemoteDevice[] newArray(int size) {
            return new RemoteDevice[size];
        }
    };
}
