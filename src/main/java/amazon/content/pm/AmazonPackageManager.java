/*
 * Declares an abstract PackageManager subclass that adds string feature-name constants, a set of
 * single-bit package flags and a list of allowed metadata keys. It also declares abstract
 * operations that attach, strip or read back flags and key/value metadata on packages, plus
 * per-user variants of package queries. A concrete subclass supplies every operation. The class
 * holds no state of its own, and its one non-abstract method only throws. VALID_METADATA_KEYS
 * lists the one metadata key the class defines.
 */
package amazon.content.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AmazonPackageManager extends PackageManager {
    @FireOsSdk
    public static final String FEATURE_AV_INPUT = "com.amazon.hardware.av_input";

    @FireOsSdk
    public static final String FEATURE_BLE_PARALLEL_SCAN_ADVERTISEMENT = "com.amazon.ble.parallel_scan_and_advertisement";

    public static final String FEATURE_DEVICE_CONTROL = "amazon.software.device_control";

    @FireOsSdk
    public static final String FEATURE_FAR_FIELD_ENABLED = "com.amazon.far_field.enabled";

    @FireOsSdk
    public static final String FEATURE_FFS_ENABLED = "com.amazon.ffs.enabled";

    public static final String FEATURE_FIRETV_ETHERNET_BUILTIN = "com.amazon.firetv.ethernet.builtin";

    public static final String FEATURE_FIRETV_SHIP_WITH_ETHERNET_ADAPTER = "com.amazon.firetv.ship.with.ethernet_adapter";

    public static final String FEATURE_FIRETV_SHIP_WITH_HDMI_EXT = "com.amazon.firetv.ship.with.hdmi.ext";

    @FireOsSdk
    public static final String FEATURE_FIRE_TV = "amazon.hardware.fire_tv";

    @FireOsSdk
    public static final String FEATURE_LOW_POWER = "amazon.hardware.low_power";

    @FireOsSdk
    public static final String FEATURE_MAX_TCOMM_AVAILABILITY = "com.amazon.tcomm.max_availability";

    public static final String FEATURE_MULTIMODAL = "com.amazon.hardware.multimodal";

    @FireOsSdk
    public static final String FEATURE_NO_RTC = "amazon.hardware.no_rtc";

    @FireOsSdk
    public static final String FEATURE_OPTICAL_AUDIO = "com.amazon.hardware.optical_audio_output";

    @FireOsSdk
    public static final String FEATURE_SD_CARD_STORAGE = "com.amazon.hardware.sd_card_storage";

    @FireOsSdk
    public static final String FEATURE_TV_SCREEN = "com.amazon.hardware.tv_screen";

    @FireOsSdk
    public static final String FEATURE_UHD_CAPABLE = "amazon.hardware.uhd_capable";

    @FireOsSdk
    public static final String FEATURE_VOICE_DSP = "com.amazon.hardware.voicedsp";

    /**
     * Each FLAG_PACKAGE_ value is a distinct power of two (1, 2, 4, 8, 16), so several can be
     * combined into one int with bitwise OR and tested one at a time with AND.
     */
    @FireOsSdk
    public static final int FLAG_PACKAGE_AVL = 4;

    @FireOsSdk
    public static final int FLAG_PACKAGE_GAME = 2;

    @FireOsSdk
    public static final int FLAG_PACKAGE_INCOMPATIBLE = 1;

    @FireOsSdk
    public static final int FLAG_PACKAGE_LOCKDOWN_REDIRECT = 16;

    @FireOsSdk
    public static final int FLAG_PACKAGE_MANUAL_UPDATE = 8;

    @FireOsSdk
    public static final String KEY_METADATA_ASIN = "asin";

    /**
     * This is the union of all five package flag bits: 1 | 2 | 4 | 8 | 16 = 31, binary 11111. A
     * new flag bit would lie outside this mask unless the value is raised along with it.
     */
    public static final int VALID_FLAGS = 31;

    /**
     * Built once at class load from KEY_METADATA_ASIN alone, so the set holds exactly one key.
     */
    public static final Set<String> VALID_METADATA_KEYS = new HashSet<String>(Arrays.asList(KEY_METADATA_ASIN));

    @FireOsSdk
    public abstract void addAmazonFlagsForPackage(String packageName, int packageFlags);

    @FireOsSdk
    public abstract void addAmazonFlagsForPackages(String[] packageNames, int packageFlags);

    @FireOsSdk
    public abstract void addAmazonMetadataForPackage(String packageName, String metadataKey, String metadataValue);

    @FireOsSdk
    public abstract void addAmazonMetadataForPackage(String packageName, String[] metadataKeys, String[] metadataValues);

    @FireOsSdk
    public abstract void clearApplicationUserData(String packageName);

    @FireOsSdk
    public abstract int getAmazonFlagsForPackage(String packageName);

    @Deprecated
    public abstract String getEnhancedIconResourceName(String packageName);

    @Deprecated
    public abstract URI getEnhancedIconUri(String packageName);

    @Deprecated
    public abstract String getEnhancedLargeIconResourceName(String packageName);

    @Deprecated
    public abstract URI getEnhancedLargeIconUri(String packageName);

    @FireOsSdk
    public abstract Intent getLaunchIntentForPackageForUser(String packageName, int userId);

    /**
     * Declares the checked NameNotFoundException, so callers must handle a missing package as an
     * exception rather than a null return.
     */
    @FireOsSdk
    public abstract PackageInfo getPackageInfoForUser(String packageName, int flags, int userId) throws PackageManager.NameNotFoundException;

    /**
     * Returns nothing directly; the size result reaches the caller through the
     * AmazonPackageStatsCallback argument, whose method receives the stats and a success flag.
     */
    @FireOsSdk
    public abstract void getPackageSizeInfoAsUser(String packageName, int userId, AmazonPackageStatsCallback amazonPackageStatsCallback);

    @Override
    @FireOsSdk
    public abstract int getUidForSharedUser(String name) throws NameNotFoundException;

    @FireOsSdk
    public abstract boolean isFirstBoot();

    @Override
    @FireOsSdk
    public abstract List<ResolveInfo> queryIntentServicesAsUser(Intent intent, int flags, int userId);

    @FireOsSdk
    public abstract void removeAmazonFlagsForPackage(String packageName, int packageFlags);

    @FireOsSdk
    public abstract void removeAmazonFlagsForPackages(String[] packageNames, int packageFlags);

    @FireOsSdk
    public abstract void removeAmazonMetadataForPackage(String packageName, String metadataKey);

    @FireOsSdk
    public abstract void removeAmazonMetadataForPackage(String packageName, String[] metadataKeys);

    @FireOsSdk
    public abstract void setApplicationEnabledSetting(String packageName, int newState, int flags, int userId);

    @FireOsSdk
    public abstract void setComponentEnabledSetting(ComponentName componentName, int newState, int flags, int userId);

    /**
     * Unlike its neighbours this method has a body, so subclasses compile without overriding it.
     * Any call that reaches this base version throws UnsupportedOperationException instead of
     * returning a list.
     */
    @FireOsSdk
    public List<ApplicationInfo> getInstalledApplicationsForUser(int flags, int userId) {
        throw new UnsupportedOperationException("Must be overwritten by extending classes");
    }
}
