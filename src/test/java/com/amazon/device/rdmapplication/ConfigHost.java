package com.amazon.device.rdmapplication;

import static org.mockito.Mockito.spy;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.HandlerThread;
import android.support.v4.content.FileProvider;

import com.amazon.android.app.AmazonDownloadManager;
import com.amazon.android.metrics.KdmRecorder;
import com.amazon.android.server.arcusservice.ArcusService;
import com.amazon.device.rdmapplication.data.RdmDataContractor;
import com.amazon.device.rdmapplication.receivers.BootReceiver;
import com.amazon.device.rdmapplication.services.RdmService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/**
 * The host's part for RdmService's work with the configuration service: that service (registered
 * as the platform does), the "amazon_download" service and an https server for the downloads.
 */
public final class ConfigHost implements AutoCloseable {
    public static final String MPI_APP_ID = "rdm_mpi";
    public static final String DEVICE_APP_ID = "rdm_device";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ArcusService arcus;
    /** A spy, so that a test can check what the app asked of it. */
    public final AmazonDownloadManager downloads = spy(new AmazonDownloadManager());
    public final LocalHttpsServer server = new LocalHttpsServer();
    private ServiceController<RdmService> mService;
    private int mStartId;

    public ConfigHost(long minSyncIntervalMs) throws Exception {
        newProcess();
        HostShadows.KeepingSession.reset();
        arcus = new ArcusService(app, minSyncIntervalMs);
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("amazon_download", downloads);
    }

    /** Delivers BOOT_COMPLETED; the platform creates and starts the RdmService asked for. */
    public void boot() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        mService = Robolectric.buildService(RdmService.class).create();
        startNext();
    }

    /** Hands the last service start that the app asked for to RdmService. */
    public void startNext() {
        mService.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++mStartId);
    }

    /** Each test is a new process: no data store singleton, no FileProvider roots of another data dir, no metrics. */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(RdmDataContractor.class, "mRdmDataContractor", null);
        ReflectionHelpers.<List<?>>getStaticField(KdmRecorder.class, "sRecorded").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Ends the test as a process ends: the app's handler threads finish what they were given first. */
    @Override
    public void close() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && ((HandlerThread) thread).getLooper() != null) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        server.close();
        newProcess();
    }
}
