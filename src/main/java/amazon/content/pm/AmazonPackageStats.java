/*
 * Extends PackageStats with one extra long, securedSize, and carries it through parceling, the
 * copy constructor and toString. The extra field is written after the superclass fields in the
 * parcel, so reading and writing must keep the same order.
 */
package amazon.content.pm;

import android.content.pm.PackageStats;
import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

public class AmazonPackageStats extends PackageStats {
    /**
     * Rebuilds instances through the Parcel constructor, so securedSize is read back along with
     * the inherited sizes.
     */
    public static final Parcelable.Creator<AmazonPackageStats> CREATOR = new Parcelable.Creator<AmazonPackageStats>() {
        public AmazonPackageStats createFromParcel(Parcel in) {
            return new AmazonPackageStats(in);
        }

        public AmazonPackageStats[] newArray(int size) {
            return new AmazonPackageStats[size];
        }
    };
    @Deprecated
    @FireOsSdk
    public long securedSize;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AmazonPackageStats{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(' ');
        sb.append(this.packageName);
        // Zero sizes are left out. A stats object for package p with codeSize 10 and every other
        // size 0 prints as AmazonPackageStats{<hex identity hash> p code=10}.
        if (this.codeSize != 0) {
            sb.append(" code=");
            sb.append(this.codeSize);
        }
        if (this.dataSize != 0) {
            sb.append(" data=");
            sb.append(this.dataSize);
        }
        if (this.cacheSize != 0) {
            sb.append(" cache=");
            sb.append(this.cacheSize);
        }
        if (this.securedSize != 0) {
            sb.append(" secured=");
            sb.append(this.securedSize);
        }
        if (this.externalCodeSize != 0) {
            sb.append(" extCode=");
            sb.append(this.externalCodeSize);
        }
        if (this.externalDataSize != 0) {
            sb.append(" extData=");
            sb.append(this.externalDataSize);
        }
        if (this.externalCacheSize != 0) {
            sb.append(" extCache=");
            sb.append(this.externalCacheSize);
        }
        if (this.externalMediaSize != 0) {
            sb.append(" media=");
            sb.append(this.externalMediaSize);
        }
        if (this.externalObbSize != 0) {
            sb.append(" obb=");
            sb.append(this.externalObbSize);
        }
        sb.append("}");
        return sb.toString();
    }

    @Deprecated
    @FireOsSdk
    public AmazonPackageStats(String pkgName) {
        super(pkgName);
    }

    public AmazonPackageStats(String pkgName, int userId) {
        super(pkgName, userId);
    }

    @Deprecated
    @FireOsSdk
    public AmazonPackageStats(Parcel source) {
        super(source);
        // Read after super(source) because writeToParcel writes this long after the superclass
        // data. Changing the order on either side would make this read consume the wrong bytes.
        this.securedSize = source.readLong();
    }

    @Deprecated
    @FireOsSdk
    public AmazonPackageStats(AmazonPackageStats pStats) {
        super(pStats);
        // Copies the extra field here because the superclass copy constructor covers only its own
        // fields.
        this.securedSize = pStats.securedSize;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        super.writeToParcel(dest, parcelableFlags);
        dest.writeLong(this.securedSize);
    }
}
