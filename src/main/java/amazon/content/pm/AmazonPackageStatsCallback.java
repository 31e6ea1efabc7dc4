/*
 * Callback receiving a package's size statistics together with whether the query succeeded.
 */
package amazon.content.pm;

import android.content.pm.PackageStats;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

public interface AmazonPackageStatsCallback {
    @FireOsSdk
    void onGetStatsCompleted(PackageStats packageStats, boolean succeeded);
}
