/*
 * Runs DFU work as an AsyncTask: a subclass's run method does the device work on a background
 * thread under a full wake lock. Progress flows from onEvent through publishProgress to
 * onProgressUpdate on the UI thread, where it reaches a weakly held listener. The DfuException
 * returned by doInBackground, or null on success, becomes that listener's onCompletion code and
 * message. setUiThreadEventListener must be called before execution, because the UI-thread
 * callbacks dereference the reference it creates.
 */
package com.amazon.device.rdmapplication.wifidfulib.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.amazon.device.rdmapplication.wifidfulib.dfu.DFU;
import com.amazon.device.rdmapplication.wifidfulib.dfu.ProgressLogger;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuException;

import java.lang.ref.WeakReference;

public abstract class DfuTask extends AsyncTask<Void, ProgressLogger.Event, DfuException> implements
        ProgressLogger.EventListener
{
    private static final String                      TAG              = "dfu.task";
    protected Context mContext;
    private DFU mDfu;
    /**
     * Weak, so the task does not keep a closed activity alive; if the listener has been collected,
     * progress and completion are only logged.
     */
    private WeakReference<ProgressLogger.EventListener>
            mUiThreadEventListener;
    private boolean mEnableDebugLogs;

    @SuppressWarnings("unused")
    private float mProgress         = 0;

    public DfuTask(Context context, DFU dfu, boolean enableDebugLogs)
    {
        this.mContext = context;
        this.mDfu = dfu;
        if (mDfu != null)
        {
            mDfu.setContext(mContext);
        }
        mEnableDebugLogs = enableDebugLogs;
    }

    protected abstract void run(DFU dfu, ProgressLogger logger) throws DfuException;

    public void setUiThreadEventListener(ProgressLogger.EventListener listener)
    {
        Log.i(TAG, " setUiThreadEventListener = " + listener);

        mUiThreadEventListener = new WeakReference<>(listener);
    }

    @Override
    protected DfuException doInBackground(Void... voids)
    {
        Log.i(TAG, " doInBackground enters");

        // This task is passed as the logger's EventListener, which links run's progress to onEvent
        // below.
        ProgressLogger progressLogger = new ProgressLogger(this, mEnableDebugLogs);
        progressLogger.info("Start %s", getClass().getSimpleName());
        mDfu.setLogger(progressLogger);

        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

        @SuppressWarnings("deprecation")
        PowerManager.WakeLock wakeLock =
                powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                                         TAG);

        DfuException result = null;
        try
        {
            wakeLock.acquire();
            run(mDfu, progressLogger);
            // Reached only when run returns normally; a thrown exception skips it.
            mDfu.setLogger(null);
            progressLogger.info("End %s", getClass().getSimpleName());
        }

        catch (DfuException e)
        {
            progressLogger.error("Failure with error: " + e.getMessage());
            Log.e(TAG, "Failure with error: ", e);
            result = e;
        }
        catch (Throwable e)
        {
            progressLogger.error("Failure with unexpected exception: " + e.getMessage());
            Log.e(TAG, "Failure with unexpected exception", e);
            result = new DfuException("Failure with unexpected exception: " + e.getMessage());
        }

        // Reached on every path, because both catches swallow the exception, so the wake lock and
        // the DFU are released whether run succeeded or failed.
        wakeLock.release();
        mDfu.release();
        Log.i(TAG, " doInBackground ends");
        return result;
    }

    /** EventListener implementation */

    @Override
    public void onEvent(ProgressLogger.Event event)
    {
        // Runs on the background thread; publishProgress queues the event for onProgressUpdate on
        // the UI thread.
        publishProgress(event);
    }

    @Override
    public void onCompletion(ProgressLogger.UpdateResult result, String errorMessage)
    {
        if (result != ProgressLogger.UpdateResult.SUCCESS)
        {
            Log.w(TAG, "DFU reports the error " + result.toString());
        }
    }

    @Override
    protected void onProgressUpdate(ProgressLogger.Event... event)
    {
        ProgressLogger.EventListener activityListener = mUiThreadEventListener.get();
        if (activityListener != null)
        {
            // publishProgress is called with one event at a time, so only the first element is
            // needed.
            activityListener.onEvent(event[0]);
        }
        else if (Log.isLoggable(TAG, Log.DEBUG))
        {
            Log.d(TAG, "onPostExecute: BluetoothDFUActivity doesn't exist");
        }
    }

    @Override
    protected void onPostExecute(DfuException updateResult)
    {
        Log.i(TAG, " onPostExecute starts");
        ProgressLogger.EventListener activityListener = mUiThreadEventListener.get();
        if (activityListener != null)
        {
            Log.i(TAG, " onPostExecute onComplettion called");
            if (updateResult != null)
            {
                // The exception subclass picks the code through getCode; for example, a
                // DfuLinkLossException becomes ERROR_LINK_LOSS with the message The bluetooth link
                // was lost.
                activityListener.onCompletion(updateResult.getCode(), updateResult.getMessage());
            }
            else
            {
                activityListener.onCompletion(ProgressLogger.UpdateResult.SUCCESS, null);
            }
        }
        else
        {
            Log.e(TAG, " onPostExecute listener = null");
        }
    }

    @Override
    protected void onCancelled(DfuException result)
    {
        Log.i(TAG, " onCancelled starts");

        ProgressLogger.EventListener activityListener = mUiThreadEventListener.get();
        if (activityListener != null)
        {
            Log.i(TAG, " onCancelled onComplettion called");
            if (result != null)
            {
                activityListener.onCompletion(result.getCode(), result.getMessage());
            }
            else
            {
                activityListener.onCompletion(ProgressLogger.UpdateResult.SUCCESS, null);
            }
        }
        else
        {
            Log.e(TAG, " onCancelled listener = null");
        }
    }

    /** utility routines */

    protected boolean isEqual(byte[] array, byte[] other)
    {
        // Two null arrays also give false, so this cannot test two absent arrays for equality.
        if (array == null || other == null || array.length != other.length)
        {
            return false;
        }
        else
        {
            for (int i = 0; i < array.length; i++)
            {
                if (array[i] != other[i])
                {
                    return false;
                }
            }
            return true;
        }
    }

    public String toString(byte[] response)
    {
        if (response == null)
        {
            return null;
        }

        String result = "{";
        for (int i = 0; i < response.length; i++)
        {
            if (i > 0)
            {
                result += " ";
            }
            // %02X prints each byte as two uppercase hex digits and negative bytes as unsigned, so
            // {0x0A, -1} gives {0A FF}.
            result += String.format("%02X", response[i]);
        }

        result += "}";
        return result;
    }

    protected boolean sleep(int milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException e)
        {
            Log.wtf(TAG, "The thread was interrupted while waiting for the device to reconnect", e);
            // False tells the caller the wait was interrupted, as happens after cancelTask calls
            // cancel(true), so it can stop early.
            return false;
        }
        return true;
    }
}
