/*
 * Schedules the periodic job and checks its JobInfo, then runs the job against a configuration
 * service holding two registered ids. An id with a stored configuration is expected to produce a
 * sync broadcast. An id registered without one is expected to produce a failure broadcast, and
 * both should arrive in registration order. Finally the job must report itself finished.
 */
package com.amazon.arcus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.android.server.arcusservice.ArcusService;
import com.amazon.device.rdmapplication.HostShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadows.KeepingServiceManager.class)
public class ArcusJobSchedulerTest {

    @Test
    public void periodicJobMakesTheConfigurationServiceSyncEveryRegisteredId() {
        Application app = RuntimeEnvironment.getApplication();
        // 3600000 ms is one hour; the assertions below expect exactly this interval on a periodic
        // job.
        ArcusJobScheduler.scheduleCustomPeriodic(app, 3600000);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(10495);
        assertTrue(job.isPeriodic());
        assertEquals(3600000, job.getIntervalMillis());
        assertEquals(ArcusJobScheduler.class.getName(), job.getService().getClassName());

        // The platform hands out the client; the service it reaches registers itself later.
        ArcusFwkManager client = new ArcusFwkManager();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("arcusservice", client);
        // The second argument is the minimum sync interval, as ConfigHost passes it, and 0 here.
        new ArcusService(app, 0);
        client.register("rdm_mpi");
        // Only rdm_mpi gets a configuration; rdm_device stays without one, which is the case the
        // failure broadcast covers.
        client.overwriteConfiguration("rdm_mpi", "{\"packages\":[]}");
        client.register("rdm_device");
        List<String> heard = new ArrayList<>();
        // The filter holds just the two expected actions, so the list equality below checks their
        // order and that neither repeats.
        IntentFilter filter = new IntentFilter("amazon.arcus.sync.rdm_mpi");
        filter.addAction("amazon.arcus.sync.failure.rdm_device");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);

        ArcusJobScheduler scheduler = Robolectric.buildService(ArcusJobScheduler.class).create().get();
        // Under the JobService contract, true means the job goes on after this call returns, so
        // the main looper is idled next to run the posted work and deliver the broadcasts.
        assertTrue(scheduler.onStartJob(mock(JobParameters.class)));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("amazon.arcus.sync.rdm_mpi", "amazon.arcus.sync.failure.rdm_device"), heard);
        // The job is expected to call jobFinished itself once the syncs are done.
        assertTrue(((ShadowJobService) Shadow.extract(scheduler)).getIsJobFinished());
    }
}
