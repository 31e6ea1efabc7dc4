/*
 * Runs DFU tasks on the AsyncTask thread pool and tracks one DFUNode per device address in a
 * static map, so bound clients can add listeners, cancel, allow flashing or poll status by
 * address. Each node is its task's UI-thread listener: it fans events and completion out to its
 * own listeners, then removes itself from the map. Clients must call startTask before addListener
 * for an address, because calls for an unknown address do nothing.
 */
package com.amazon.device.rdmapplication.wifidfulib.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.amazon.device.rdmapplication.wifidfulib.Utils;
import com.amazon.device.rdmapplication.wifidfulib.dfu.ProgressLogger;
import com.amazon.device.rdmapplication.wifidfulib.tasks.DfuTask;
import com.amazon.device.rdmapplication.wifidfulib.tasks.DfuUpdateTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskRunnerService extends Service
{

    /**
     * Lifecycle of a node: PENDING until its first event, RUNNING after any event, FINISHED once
     * completion has been delivered.
     */
    public enum Status
    {
        PENDING,
        RUNNING,
        FINISHED
    }

    public class DFUBinder extends Binder
    {
        public TaskRunnerService getService()
        {
            return TaskRunnerService.this;
        }
    }

    private final IBinder mBinder = new DFUBinder();

    /**
     * Static, so the table outlives any one service instance; it is keyed by device address and
     * holds at most one node per address, because put replaces an older entry.
     */
    private static HashMap<String, DFUNode> sCurrentTasks = new HashMap<>();

    private class DFUNode implements ProgressLogger.EventListener
    {
        String                                          address;
        /**
         * Created lazily on the first addListener and set back to null by clear; copy-on-write, so
         * iteration in onEvent and onCompletion walks a snapshot even if listeners are added or
         * removed meanwhile.
         */
        CopyOnWriteArrayList<ProgressLogger.EventListener> listeners;

        TaskRunnerService.Status status = TaskRunnerService.Status.PENDING;
        DfuTask                  task;

        public DFUNode(String address)
        {
            this.address = address;
        }

        public void setTask(DfuTask task)
        {
            this.task = task;
        }

        public DfuTask getTask()
        {
            return task;
        }

        public TaskRunnerService.Status getStatus()
        {
            return status;
        }

        public void addListener(ProgressLogger.EventListener listener)
        {
            if (listeners == null)
            {
                listeners = new CopyOnWriteArrayList<>();
            }
            listeners.add(listener);
        }

        public void removeListener(ProgressLogger.EventListener listener)
        {
            if (listeners != null)
            {
                listeners.remove(listener);
            }
        }

        @Override
        public void onEvent(ProgressLogger.Event event)
        {
            Log.i("dfu.DFUNode", "onEvent:running:");
            // Any event, including the first, moves the node to RUNNING; there is no separate
            // start signal.
            status = TaskRunnerService.Status.RUNNING;
            if (listeners != null)
            {
                synchronized (listeners)
                {
                    Iterator<ProgressLogger.EventListener> iterator = listeners.iterator();
                    while (iterator.hasNext())
                    {
                        ProgressLogger.EventListener listener = iterator.next();
                        listener.onEvent(event);
                    }
                }
            }
        }

        @Override
        public void onCompletion(ProgressLogger.UpdateResult result, String errorMessage)
        {
            Log.i("dfu.DFUNode", "onCompletion: " + TaskRunnerService.Status.FINISHED);
            // Get ready to go away
            status = TaskRunnerService.Status.FINISHED;

            // Notify the activity (if any) that we're done.
            if (listeners != null)
            {
                for (ProgressLogger.EventListener listener : listeners)
                {
                    listener.onCompletion(result, errorMessage);
                }
            }

            // After clear() the address is gone from the table, so getStatus returns null rather
            // than FINISHED, unless a newer task for the address has replaced this node.
            clear();
        }

        private void clear()
        {
            this.listeners = null;
            this.task = null;

            // Now that we've closed up shop here, remove us from the list of current tasks.
            DFUNode node = TaskRunnerService.sCurrentTasks.get(address);
            // Keeps a newer node in place: if startTask ran again for this address, the map holds
            // the replacement, and only this node's own entry is removed.
            if (node == this)
            {
                TaskRunnerService.sCurrentTasks.remove(address);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks Android to recreate the service if its process is killed, but the
        // static task table starts empty in a new process.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    public void startTask(String address, DfuTask task)
    {
        Log.v(
              "TASKRUNNER",
              "TaskRunnerService startTask "
                      + Utils.maskMACAddress(address)
                      + " task="
                      + task);

        DFUNode node = new DFUNode(address);

        // The task holds this listener only through a WeakReference, so the map entry added below
        // is what keeps the node reachable until clear removes it.
        task.setUiThreadEventListener(node);
        node.setTask(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        sCurrentTasks.put(address, node);
    }

    public void addListener(String address, ProgressLogger.EventListener listener)
    {
        DFUNode node = sCurrentTasks.get(address);
        if (node != null)
        {
            // A listener added before startTask or after completion is dropped, because no node
            // exists for the address then.
            node.addListener(listener);
        }
    }

    public void removeListener(String address, ProgressLogger.EventListener listener)
    {
        DFUNode node = sCurrentTasks.get(address);
        if (node != null)
        {
            node.removeListener(listener);
        }
    }

    public void cancelTask(String address)
    {
        DFUNode node = sCurrentTasks.get(address);
        if (node != null && node.getTask() != null)
        {
            // cancel(true) interrupts the background thread, so DfuTask.sleep returns false, and
            // AsyncTask then delivers onCancelled instead of onPostExecute.
            node.getTask().cancel(true);
        }
    }

    public void setAllowFlash(String address, boolean allow)
    {
        DFUNode node = sCurrentTasks.get(address);
        if (node != null)
        {
            // Assumes the task started for this address is a DfuUpdateTask; with any other DfuTask
            // this cast throws ClassCastException.
            DfuUpdateTask task = (DfuUpdateTask) node.getTask();
            if (task != null)
            {
                task.setAllowFlash(allow);
            }
        }
    }

    public TaskRunnerService.Status getStatus(String address)
    {
        // Null means no task is tracked for the address: either none was started, or it has
        // completed and been removed.
        TaskRunnerService.Status resultStatus = null;
        DFUNode                  node         = sCurrentTasks.get(address);
        if (node != null)
        {
            resultStatus = node.getStatus();
        }

        return resultStatus;
    }

}
