/*
 * Drives the app's managed-package flow end to end under Robolectric. A ConfigHost provides the
 * application, a configuration service that accepts overwritten configurations and syncs, an https
 * server, and a downloads mock. Each test writes a package list into that service, boots the host,
 * then plays the platform's part: it answers install sessions from HostShadows, uninstall senders,
 * and the job scheduler. stored reads the app's per-package record from its data store. Recorded
 * metric events show which outcome the app reached for a package and version. Waits go through
 * TestUtil.waitFor because the app works on its own threads.
 */
package com.amazon.device.rdmapplication;

import static com.amazon.device.rdmapplication.ConfigHost.MPI_APP_ID;
import static com.amazon.device.rdmapplication.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import amazon.content.pm.AmazonPackageManager;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.amazon.android.metrics.KdmEvent;
import com.amazon.android.metrics.KdmRecorder;
import com.amazon.device.rdmapplication.data.RdmDataContractor;
import com.amazon.device.rdmapplication.mpi.RdmMpiObject;
import com.amazon.device.rdmapplication.mpi.scheduler.MpiInstallerJob;
import com.amazon.device.rdmapplication.mpi.scheduler.MpiResyncJob;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.AdditionalAnswers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadows.KeepingServiceManager.class, HostShadows.KeepingSession.class})
public class ManagedPackagesTest {
    private static final String PACKAGE = "com.example.managed";

    private ConfigHost host;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        host = new ConfigHost(60000);
        try (InputStream in = getClass().getResourceAsStream("/managed.apk")) {
            // Every configured URL in these tests serves these same APK bytes.
            apk = in.readAllBytes();
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    // One package entry in the configuration; callers add optional keys such as minVersion,
    // action, enabled or avlFlag with put.
    private static JSONObject entry(String packageName, int version, String url) throws Exception {
        return new JSONObject().put("packageName", packageName).put("version", version).put("url", url);
    }

    private void configure(JSONObject... entries) throws Exception {
        // Replaces the whole configuration for the package app id with an object holding the
        // packages array; with no entries the array is empty.
        host.arcus.overwriteConfiguration(MPI_APP_ID,
                new JSONObject().put("packages", new JSONArray(List.of(entries))).toString());
    }

    private RdmMpiObject stored(String packageName) {
        // Looks the record up by packageName; the result is null once the app has removed the
        // record, as after a successful install.
        return (RdmMpiObject) RdmDataContractor.getInstance(host.app).getObject("mpi_objects",
                new JSONObject(Map.of("packageName", packageName)));
    }

    /** The scheduler runs the job; the platform hands the service start it asks for to RdmService. */
    private void runJob(Class<? extends JobService> jobClass) {
        // onStartJob must return false, so the job finishes within the call and leaves nothing
        // pending with the scheduler.
        assertFalse(Robolectric.buildService(jobClass).create().get().onStartJob(mock(JobParameters.class)));
        host.startNext();
    }

    private HostShadows.KeepingSession committed(int count) {
        // Waits until at least count sessions have committed and returns the count-th one, so
        // committed(2) is the second commit whatever followed it.
        return waitFor(() -> HostShadows.KeepingSession.COMMITTED.size() >= count
                ? HostShadows.KeepingSession.COMMITTED.get(count - 1) : null);
    }

    private static long recorded(String source, String dimension) {
        // Counts events with the given source whose package dimension equals the value, for
        // example com.example.managed_3 for version 3.
        return KdmRecorder.getRecordedEvents().stream().filter(event -> event.getSource().equals(source)
                && dimension.equals(event.getDimensions().get("package"))).count();
    }

    @Test
    public void configuredPackageIsDownloadedAndInstalled() throws Exception {
        // The package is for builds from 12345 on; a build id has letters and dots around its number.
        ShadowBuild.setId("NS1234.5");
        configure(entry(PACKAGE, 3, host.server.serve("/managed.apk", apk)).put("minVersion", 12345));
        host.boot();

        HostShadows.KeepingSession session = committed(1);
        // The session received exactly the served bytes, so the download reached the installer
        // intact.
        assertArrayEquals(apk, session.getBytes());
        // Until the status arrives, the record still holds the path of the downloaded file.
        String downloaded = stored(PACKAGE).getFileUri();
        assertTrue(new File(downloaded).exists());

        session.report(PackageInstaller.STATUS_SUCCESS);
        waitFor(() -> recorded("installation_success", PACKAGE + "_3") > 0 ? true : null);
        // A successful install removes both the record and the downloaded file.
        assertNull(stored(PACKAGE));
        assertFalse(new File(downloaded).exists());
    }

    @Test
    public void storageFailureSchedulesTheInstallerJobWhichInstallsAgain() throws Exception {
        configure(entry(PACKAGE, 3, host.server.serve("/managed.apk", apk)));
        host.boot();

        committed(1).report(PackageInstaller.STATUS_FAILURE_STORAGE);
        JobScheduler scheduler = host.app.getSystemService(JobScheduler.class);
        // Returns once getPendingJob is non-null, that is, once the installer job has been
        // scheduled.
        waitFor(() -> scheduler.getPendingJob(RdmConstants.JOB_ID));

        runJob(MpiInstallerJob.class);
        HostShadows.KeepingSession again = committed(2);
        assertArrayEquals(apk, again.getBytes());
        // Still one request, so the second install reused the first download rather than fetching
        // again.
        assertEquals(1, host.server.requests("/managed.apk"));

        again.report(PackageInstaller.STATUS_SUCCESS);
        waitFor(() -> recorded("installation_success", PACKAGE + "_3") > 0 ? true : null);
        // The retry's success is recorded exactly once.
        assertEquals(1, recorded("installation_success", PACKAGE + "_3"));
    }

    @Test
    public void otherInstallFailuresAreRetriedUpToTheLimit() throws Exception {
        configure(entry(PACKAGE, 3, host.server.serve("/managed.apk", apk)));
        host.boot();
        JobScheduler scheduler = host.app.getSystemService(JobScheduler.class);
        // Attempts 1 to 9 each fail with a conflict, find a job scheduled and run it to get the
        // next commit; the tenth failure is the first that gets no retry.
        for (int attempt = 1; attempt < 10; attempt++) {
            committed(attempt).report(PackageInstaller.STATUS_FAILURE_CONFLICT);
            waitFor(() -> scheduler.getPendingJob(RdmConstants.JOB_ID));
            scheduler.cancel(RdmConstants.JOB_ID); // the platform drops a one-off job once it runs
            runJob(MpiInstallerJob.class);
        }
        committed(10).report(PackageInstaller.STATUS_FAILURE_CONFLICT);
        // At the limit the package is recorded as blocked, and no job is left pending.
        waitFor(() -> recorded("package_blocked", PACKAGE + "_3") > 0 ? true : null);
        assertNull(scheduler.getPendingJob(RdmConstants.JOB_ID));
    }

    @Test
    public void installedPackagesAreUninstalledOrSetToTheirStateWithoutDownload() throws Exception {
        // The platform's package manager is an AmazonPackageManager: one that hands the rest to Robolectric's.
        PackageManager platform = host.app.getPackageManager();
        // Taken from the real manager before the swap; the installer shadow found here is the one
        // whose uninstall senders the test reads.
        PackageInstaller installer = platform.getPackageInstaller();
        // Unstubbed calls go to Robolectric's manager, so installs and enabled settings still work
        // while the flag calls can be verified.
        AmazonPackageManager pm = mock(AmazonPackageManager.class, AdditionalAnswers.delegatesTo(platform));
        // delegatesTo calls the same method on the delegate, which need not have it, so both flag
        // methods are stubbed to do nothing.
        doNothing().when(pm).addAmazonFlagsForPackage(anyString(), anyInt());
        doNothing().when(pm).removeAmazonFlagsForPackage(anyString(), anyInt());
        // Replaces the base context's package manager field so the app's getPackageManager returns
        // the mock.
        ReflectionHelpers.setField(host.app.getBaseContext(), "mPackageManager", pm);
        // All three packages are installed at version 5.
        for (String name : new String[] {"com.example.old", "com.example.off", "com.example.avl"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.setVersionCode(5);
            shadowOf(platform).installPackage(info);
        }
        // old is to be uninstalled; off is configured at version 4, below its installed 5, with
        // enabled false and avlFlag true; avl matches its installed version 5 and has no avlFlag.
        configure(entry("com.example.old", 5, host.server.serve("/old.apk", apk)).put("action", "UNINSTALL"),
                entry("com.example.off", 4, host.server.serve("/off.apk", apk)).put("enabled", false)
                        .put("avlFlag", true),
                entry("com.example.avl", 5, host.server.serve("/avl.apk", apk)));
        host.boot();

        // Waits for the app's uninstall request, then answers it with success through the sender
        // the app passed.
        IntentSender status = waitFor(() -> shadowOf(installer).getLastUninstalledStatusReceiver("com.example.old"));
        status.sendIntent(host.app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_SUCCESS), null, null);
        // The app's per-package status receiver is unregistered once the result arrives.
        waitFor(() -> shadowOf(host.app).getRegisteredReceivers().stream().noneMatch(r -> r.intentFilter
                .hasAction("com.amazon.mpi.uninstaller.package_status.com.example.old")) ? true : null);

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                platform.getApplicationEnabledSetting("com.example.off"));
        // avlFlag true adds the flag; avl, which lacks the key, has it removed.
        verify(pm).addAmazonFlagsForPackage("com.example.off", AmazonPackageManager.FLAG_PACKAGE_AVL);
        verify(pm).removeAmazonFlagsForPackage("com.example.avl", AmazonPackageManager.FLAG_PACKAGE_AVL);
        // Nothing is kept in the store, and neither off nor avl is downloaded, because each is set
        // up from its installed version.
        assertTrue(RdmDataContractor.getInstance(host.app).getObjects("mpi_objects").isEmpty());
        assertEquals(0, host.server.requests("/off.apk") + host.server.requests("/avl.apk"));
    }

    @Test
    public void newerVersionReplacesTheCachedObjectAndRemovesItsDownload() throws Exception {
        // Holding the version 2 download keeps it in progress, so the record gets a real download
        // id for the replacement to remove.
        host.server.hold("/managed-2.apk");
        configure(entry(PACKAGE, 2, host.server.serve("/managed-2.apk", apk)));
        host.boot();
        // Skips an id of -1 and returns the first other download id the record holds.
        long downloadId = waitFor(() -> Optional.ofNullable(stored(PACKAGE)).map(RdmMpiObject::getDownloadId)
                .filter(id -> id != -1).orElse(null));

        // The configuration service's own periodic sync, past its minimum interval, brings version 3.
        configure(entry(PACKAGE, 3, host.server.serve("/managed.apk", apk)));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        host.arcus.sync();
        waitFor(() -> Optional.ofNullable(stored(PACKAGE)).filter(o -> o.getVersion() == 3).orElse(null));
        // The version 2 download is removed through the downloads mock; verify waits up to 10
        // seconds for the call.
        verify(host.downloads, timeout(10000)).remove(downloadId);
    }

    @Test
    public void failureWatchesTheNetworkResyncSyncsAgainAndThrottledSchedulesResync() throws Exception {
        host.boot(); // the service holds nothing for the package app id yet
        ShadowConnectivityManager connectivity = shadowOf(host.app.getSystemService(ConnectivityManager.class));
        // After boot finds nothing, one network callback is registered.
        waitFor(() -> connectivity.getNetworkCallbacks().size() == 1 ? true : null);

        // An empty package list now exists, so the resync job's sync succeeds and the app drops
        // its network callback.
        configure();
        runJob(MpiResyncJob.class);
        waitFor(() -> connectivity.getNetworkCallbacks().isEmpty() ? true : null);

        // A second resync straight after the first is throttled and schedules the delayed job
        // instead.
        runJob(MpiResyncJob.class);
        JobScheduler scheduler = host.app.getSystemService(JobScheduler.class);
        waitFor(() -> scheduler.getPendingJob(RdmConstants.JOB_ARCUS_DELAYED_ID));
    }
}
