package com.amazon.arcus;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * A small JobService whose only job is to trigger the sync command.
 */
public class ArcusJobScheduler extends JobService {
    private static final String TAG = "ArcusJobScheduler";

    private static ComponentName sArcusJobSchedulerComponentName = new ComponentName(
            "amazon.fireos", ArcusJobScheduler.class.getName());

    /**
     * Schedule a job with the custom period provided.
     * @param context the context used to reach the job scheduler
     * @param period the given period in millisecond
     */
    public static void scheduleCustomPeriodic(Context context, long period)
    {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id is fixed, so scheduling again replaces the earlier job and its period instead
        // of adding a second job.
        JobInfo job = new JobInfo.Builder(10495, sArcusJobSchedulerComponentName)
                .setPeriodic(period)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        js.schedule(job);
    }

    /**
     * The handler runs on the looper of the thread that creates the service, so sync runs there
     * and not in onStartJob.
     */
    private Handler mJobHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            ArcusFwkManager mArcusFwkManager = (ArcusFwkManager) getSystemService(ArcusFwkManager.SERVICE_NAME);
            if (mArcusFwkManager != null)
                mArcusFwkManager.sync();

            // Passing false means a finished or failed sync waits for the next period instead of
            // being retried early.
            jobFinished((JobParameters) msg.obj, false);
            return true;
        }
    });

    @Override
    public boolean onStartJob(JobParameters params) {
        mJobHandler.sendMessage(Message.obtain(mJobHandler, 1, params));
        // Returning true keeps the job open until jobFinished is called from the handler.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Drops a sync that was queued but has not run yet.
        mJobHandler.removeMessages(1);
        return false;
    }
}
