package com.amazon.device.rdmapplication.mpi.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.amazon.device.rdmapplication.services.RdmService;

/**
 * This class is invoked by the Android job scheduler to trigger the MPI
 * re-sync action in RdmService.
 */
public class MpiResyncJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Intent mpiIntent = new Intent(getApplicationContext(), RdmService.class);
        mpiIntent.setAction("com.amazon.device.mpi.resync");
        getApplicationContext().startService(mpiIntent);
        // Return false as the work is handed to RdmService and nothing
        // keeps running in this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to retry when stopped; the re-sync request was
        // already handed to RdmService in onStartJob.
        return false;
    }
}
