/*
 * Runs a full DFU update for one device under a process-wide lock, reporting start, success or
 * failure through metrics and broadcasts around dfu.startDFU. Flashing can be gated:
 * setAllowFlash(true) releases a one-shot latch that other code obtains through
 * getAllowFlashLatch.
 */
package com.amazon.device.rdmapplication.wifidfulib.tasks;

import android.content.Context;
import android.util.Log;

import com.amazon.device.rdmapplication.wifidfulib.dfu.DFU;
import com.amazon.device.rdmapplication.wifidfulib.dfu.FirmwareImage;
import com.amazon.device.rdmapplication.wifidfulib.dfu.ProgressLogger;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuException;

import java.util.concurrent.CountDownLatch;

public class DfuUpdateTask extends DfuTask
{
    /**
     * Static, so run calls from all DfuUpdateTask instances take turns; a second device's update
     * waits until the first finishes.
     */
    private static Object lockOnStartDFU = new Object();

    public FirmwareImage mMcuFirmwareImage = null;

    public boolean mBroadcastCompletion = true;
    public boolean mVerifyImageSignature = true;
    private boolean mAllowFlash = true;
    // Latch counted down once flashing is allowed
    final CountDownLatch mAllowFlashLatch = new CountDownLatch(1);

    /** mMcuFirmwareImage is NOT set by this constructor */
    public DfuUpdateTask(Context context,
            DFU dfu)
    {
        super(context, dfu, false);
    }

    public DfuUpdateTask(Context context,
            DFU dfu,
            FirmwareImage mcuFirmwareImage,
            boolean verifyImageSignature)
    {
        // This constructor turns debug logging on and completion broadcasting off; the
        // two-argument constructor does the reverse.
        super(context, dfu, true);

        mMcuFirmwareImage = mcuFirmwareImage;
        mVerifyImageSignature = verifyImageSignature;
        mBroadcastCompletion = false;
    }

    @Override
    protected void run(final DFU dfu, ProgressLogger logger) throws DfuException
    {
        Log.d("DfuUpdateTask", " run Synchronized ...");
        synchronized (lockOnStartDFU)
        {
            Log.d("DfuUpdateTask", "start DFU=" + dfu);
            boolean success = false;
            try
            {
                dfu.setMetricsEvent(DFU.METRICS_START, null, null);

                dfu.sendDfuUpdateTaskStarted(dfu.getDeviceMac());

                // startDFU receives this task, which gives the update access to getAllowFlash and
                // the latch.
                dfu.startDFU(this, logger);

                dfu.setMetricsEvent(DFU.METRICS_COUNTER, "DFU.DfuUpdateTask.succeeded", "1");
                dfu.sendDfuUpdateTaskCompleted(dfu.getDeviceMac(),
                        BroadcastUtils.DFU_SUCCESS);
                // Set only after the success broadcast, so if startDFU or any earlier step throws,
                // the finally block records failure while the exception still propagates to
                // doInBackground.
                success = true;
            }
            finally
            {
                if (!success)
                {
                    dfu.setMetricsEvent(DFU.METRICS_COUNTER, "DFU.DfuUpdateTask.failed", "1");
                    dfu.sendDfuUpdateTaskCompleted(dfu.getDeviceMac(),
                                                   BroadcastUtils.DFU_FAILURE);
                }
                // Once the try is entered, METRICS_END is sent on every path, pairing with
                // METRICS_START above.
                dfu.setMetricsEvent(DFU.METRICS_END, null, null);
            }
            Log.d("DfuUpdateTask", "start DFU finished");
        }
    }

    public boolean getAllowFlash()
    {
        return mAllowFlash;
    }

    public CountDownLatch getAllowFlashLatch()
    {
        return mAllowFlashLatch;
    }

    /**
     * The latch can open only once: a later setAllowFlash(false) changes the flag but cannot
     * re-block waiters. Until a true call, the latch stays closed, even though mAllowFlash starts
     * true.
     */
    public synchronized void setAllowFlash(boolean allowFlash)
    {
        mAllowFlash = allowFlash;

        // count down the latch as well if the flash is allowed
        if (mAllowFlashLatch != null && allowFlash)
            mAllowFlashLatch.countDown();
    }
}
