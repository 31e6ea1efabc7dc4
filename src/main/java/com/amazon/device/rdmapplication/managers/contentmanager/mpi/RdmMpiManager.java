/*
 * Keeps a local table of packages ("mpi_objects") in step with a JSON package list delivered
 * through RdmArcusManager, then downloads and installs the listed packages. Each config that
 * reaches the callback is posted to one background HandlerThread. There, syncMpi reads the
 * "packages" array and decides, entry by entry, whether to hand the package to MpiTaskType, skip
 * it, or store it and queue a download. start() syncs right away when online, unless a throttled
 * resync job is pending, and otherwise registers a network callback that syncs once a validated
 * network appears. Four broadcast receivers react to modified, unmodified, throttled and failed
 * sync results by switching between that callback, a delayed JobScheduler resync and cancelling
 * that job. setupInstaller schedules an idle-time installer job, installPackages runs tasks for
 * stored objects that already have a file, and cleanup unregisters everything and stops the
 * thread.
 */
package com.amazon.device.rdmapplication.managers.contentmanager.mpi;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.device.rdmapplication.RdmConstants;
import com.amazon.device.rdmapplication.data.RdmDataContractor;
import com.amazon.device.rdmapplication.data.RdmObject;
import com.amazon.device.rdmapplication.data.RdmObjectFactory;
import com.amazon.device.rdmapplication.managers.arcusmanager.RdmArcusManager;
import com.amazon.device.rdmapplication.managers.contentmanager.RdmContentManagerHelper;
import com.amazon.device.rdmapplication.managers.downloadmanager.RdmDownloadManager;
import com.amazon.device.rdmapplication.managers.downloadmanager.tasks.DownloadTask;
import com.amazon.device.rdmapplication.mpi.MpiTaskType;
import com.amazon.device.rdmapplication.mpi.RdmMpiObject;
import com.amazon.device.rdmapplication.mpi.scheduler.MpiInstallerJob;
import com.amazon.device.rdmapplication.mpi.scheduler.MpiResyncJob;
import com.amazon.device.rdmapplication.utils.JSONUtils;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contains applications metadata which is populated from arcus
 * configuration file. It has methods for installing, checking installation
 * status etc.
 */
public final class RdmMpiManager {
    private static final String TAG = "RdmMpiManager";
    /**
     * Preference key that asks for the stored objects to be rescanned. It reads as true when
     * absent, syncMpi sets it to true after every parsed config, and start sets it to false when
     * its scan finds nothing to process.
     */
    private static final String CHECK_MPI_DATA_OBJECTS = "checkMpiDataObjects";
    private static final String PACKAGES = "packages";
    /**
     * True on any build type other than "user" (for example "userdebug"); only gates the banner
     * and per-package logs in installPackages.
     */
    private static final boolean DEBUG = !"user".equalsIgnoreCase(Build.TYPE);
    /**
     * Static, so it is shared by every instance; it stays -1 until getDeviceBuildId parses
     * Build.ID, and each constructor overwrites it.
     */
    private static long mDeviceBuildId = -1l;
    private Context mContext;
    private RdmContentManagerHelper mRdmContentManagerHelper;
    /**
     * Single worker thread: runnables posted to mPackageHandler run one at a time in post order,
     * so syncMpi, the scan in start and installPackages never overlap each other.
     */
    private HandlerThread mPackageHandlerThread = null;
    private Handler mPackageHandler;
    private BroadcastReceiver mSyncModReceiver;
    private BroadcastReceiver mSyncUnmodReceiver;
    private BroadcastReceiver mSyncThrottleReceiver;
    private BroadcastReceiver mSyncFailureReceiver;
    /**
     * Pending job ids are looked up through this scheduler in isJobScheduled, so it must be set
     * before any sync or start call.
     */
    private JobScheduler mJobScheduler = null;
    /**
     * This field and mRdmNetworkMonitor are set and cleared together; both non-null means a
     * network callback is currently registered.
     */
    private ConnectivityManager mConnectivityManager = null;
    private RdmNetworkMonitor mRdmNetworkMonitor = null;

    /**
     * RdmArcusManager object to fetch the arcus configuration file.
     */
    protected RdmArcusManager mArcusManager;
    private RdmDataContractor mRdmDataContractor;
    /**
     * 1000 * 60 * 16 = 960000 ms, so a throttled resync waits at least 16 minutes.
     */
    private static final int ARCUS_SYNC_DELAY = 1000 * 60 * 16;

    /**
     * Constructor: Initialise the RdmMpiManager and listen to arcus
     * intent for application updates from Arcus.
     *
     * @param context Content context used by the RdmMpiManager to interact
     *     with installer and other services.
     */
    public RdmMpiManager(Context context,
                         RdmContentManagerHelper rdmContentManagerHelper,
                         final String arcusAppId) {
        mContext = context;
        mRdmContentManagerHelper = rdmContentManagerHelper;
        mRdmDataContractor = RdmDataContractor.getInstance(context);

        // The thread must be started before getLooper is called, and the handler must exist before
        // the callback below can post to it.
        mPackageHandlerThread = new HandlerThread("RdmMpiManager");
        mPackageHandlerThread.start();
        mPackageHandler = new Handler(mPackageHandlerThread.getLooper());
        mJobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Fills the static build id used by isDeviceCompatible when configs arrive.
        mDeviceBuildId = getDeviceBuildId();
        mArcusManager = new RdmArcusManager(context, arcusAppId,
                RdmConstants.ArcusFlags.MPI, new RdmContentManagerHelper.RdmArcusCallback() {
            @Override
            public void sync(final String config, final boolean modified) {
                // Null or empty configs stop here, so syncMpi does not run and the rescan flag is
                // left unchanged.
                if (config == null || config.length() == 0) {
                    Log.w(TAG, "null arcus config received");
                    return;
                }

                Log.i(TAG, "received arcus config");
                Log.d(TAG, config);
                // Parsing and database work run on the worker thread, not on the thread that
                // delivered the config.
                mPackageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        syncMpi(config, modified);
                    }
                });
            }
        });

        // Registered last, once mArcusManager exists, because every receiver calls into it.
        registerArcusBroadcastReceivers(arcusAppId);
    }

    /**
     * start the MpiManager.
     */
    public void start() {
        // check connectivity before arcus sync
        if (isConnectedToInternet()) {
            // A pending JOB_ARCUS_DELAYED_ID job means an earlier sync was throttled; syncing now
            // would skip that wait, so the job is left to trigger the resync.
            if (!isJobScheduled(RdmConstants.JOB_ARCUS_DELAYED_ID)) {
                Log.d(TAG, "throttle job was not scheduled, safe to sync");
                mArcusManager.syncApp();
            } else {
                Log.d(TAG, "throttle job is scheduled, skip resync");
            }
        } else {
            // register network change
            registerNetworkChange();
        }


        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to true, so the first start after install scans the table.
        boolean mustCheckDB = sharedPref.getBoolean(CHECK_MPI_DATA_OBJECTS, true);
        if (mustCheckDB) {
            mPackageHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Walked from the last element down to index 0 by the post-decrement loop
                    // below.
                    List<RdmObject> rdmList =
                            mRdmDataContractor.getObjects("mpi_objects");
                    int length = rdmList.size();

                    boolean processed = false;
                    while (length-- > 0) {
                        RdmMpiObject mpiObject =
                                (RdmMpiObject) rdmList.get(length);

                        // Packages already installed at the requested version or newer have their
                        // row deleted instead of being processed.
                        if (!isMatchDownloadCriteria(mpiObject)) {
                            mRdmDataContractor.delete(mpiObject);
                        } else {
                            Log.d(TAG, "processing " + mpiObject.getPackageName());
                            // Each start resets the retry count of every record it keeps.
                            mpiObject.setRetry(0);
                            mRdmDataContractor.update(mpiObject);

                            long id = mpiObject.getDownloadId();
                            // No file yet: any earlier download id is reset and cleared before a
                            // fresh download is queued. With a file present, the task type is run
                            // directly instead.
                            if (mpiObject.getFileUri() == null) {
                                if (id != RdmConstants.INVALID_DOWNLOAD_ID) {
                                    getDownloadMgr().resetDownload(id);
                                    mpiObject.setDownloadId(RdmConstants.INVALID_DOWNLOAD_ID);
                                    mRdmDataContractor.update(mpiObject);
                                }
                                // THIS MUST BE A NEW DOWNLOAD
                                queueDownloadTask(mpiObject);
                            } else {
                                getMpiTaskType(mpiObject).execute();
                            }
                            // Set when at least one record is kept, which decides between clearing
                            // the flag and scheduling the installer.
                            processed = true;
                        }
                    }

                    // When nothing was kept (empty table or every row deleted), later starts skip
                    // the scan until syncMpi sets the flag again; otherwise the idle installer job
                    // is scheduled.
                    if (!processed) {
                        sharedPref.edit().putBoolean(CHECK_MPI_DATA_OBJECTS, false).commit();
                    } else {
                        setupInstaller();
                    }
                }
            });
        }
    }

    /**
     * Check if device is connected to the internet.
     * @return true if device is connected to the internet
     */
    private boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline; isConnectedOrConnecting also counts a network
        // that is still connecting as online.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = false;
        if (activeNetwork != null) {
            isConnected = activeNetwork.isConnectedOrConnecting();
        }
        Log.i(TAG, "isConnectedToInternet:" + isConnected);
        return isConnected;
    }

    /**
     * register arcus broadcast receivers.
     * @param arcusAppId arcus app id for the MPI
     */
    private void registerArcusBroadcastReceivers(String arcusAppId) {
        // Modified and unmodified results differ only in the flag passed to initiateArcusSync.
        // Both stop watching the network and drop any pending delayed resync.
        mSyncModReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "received arcus modified sync request");
                mArcusManager.initiateArcusSync(RdmArcusManager.SYNC_FLAG_MODIFIED);
                unregisterNetworkChange();
                cancelResyncJob();
            }
        };

        mSyncUnmodReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Log.i(TAG, "received arcus un-modified sync request");
                mArcusManager.initiateArcusSync(RdmArcusManager.SYNC_FLAG_UNMODIFIED);
                unregisterNetworkChange();
                cancelResyncJob();
            }
        };

        // A throttled result stops the network callback, so a network change cannot sync early,
        // and schedules the delayed resync job instead.
        mSyncThrottleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "received arcus throttled response");

                unregisterNetworkChange();
                registerDelayedSync();
            }
        };

        // A failed result watches the network, so onAvailable or onCapabilitiesChanged retries
        // once a validated network appears, and it drops any pending delayed resync.
        mSyncFailureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "received arcus failed response");

                registerNetworkChange();
                cancelResyncJob();
            }
        };

        // register for sync message types
        final String mArcusSyncConfig = "amazon.arcus.sync." + arcusAppId;
        // Each action is suffixed with arcusAppId, so instances with different ids only receive
        // their own results.
        final String mArcusSyncConfigUnmod = "amazon.arcus.sync.unmod." + arcusAppId;
        final String mArcusSyncConfigThrottled = "amazon.arcus.sync.throttled." + arcusAppId;
        final String mArcusSyncConfigFailure = "amazon.arcus.sync.failure." + arcusAppId;

        mContext.registerReceiver(mSyncModReceiver, new IntentFilter(mArcusSyncConfig));
        mContext.registerReceiver(mSyncUnmodReceiver, new IntentFilter(mArcusSyncConfigUnmod));
        mContext.registerReceiver(mSyncThrottleReceiver, new IntentFilter(mArcusSyncConfigThrottled));
        mContext.registerReceiver(mSyncFailureReceiver, new IntentFilter(mArcusSyncConfigFailure));
    }

    /**
     * cancel any existing resync jobs that are scheduled.
     */
    private void cancelResyncJob() {
        // Cancels only when the job is pending, so calling it when nothing is scheduled just logs.
        if (isJobScheduled(RdmConstants.JOB_ARCUS_DELAYED_ID)) {
            Log.d(TAG, "cancelling existing job");
            mJobScheduler.cancel(RdmConstants.JOB_ARCUS_DELAYED_ID);
        }
    }

    /**
     * register a delayed resync when arcus throttles a resync.
     */
    private void registerDelayedSync() {
        Log.d(TAG, "registering for delayed sync");
        ComponentName serviceName = new ComponentName(mContext, MpiResyncJob.class);
        // Reuses JOB_ARCUS_DELAYED_ID, so scheduling again replaces a pending job with that id
        // instead of adding a second one; start and cancelResyncJob look it up by that id.
        JobInfo scheduleJob = new JobInfo.
                Builder(RdmConstants.JOB_ARCUS_DELAYED_ID, serviceName).
                setMinimumLatency(ARCUS_SYNC_DELAY).
                setRequiresDeviceIdle(false).
                build();
        mJobScheduler.schedule(scheduleJob);
    }

    /**
     * register network change events.
     */
    private void registerNetworkChange() {
        // Guard against registering a second callback while one is active.
        if (mConnectivityManager != null && mRdmNetworkMonitor != null) {
            // already registered
            Log.d(TAG, "already registered for network events");
        } else {
            mConnectivityManager = (ConnectivityManager)
                    mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // An unrestricted request; the monitor itself filters for validated networks.
            NetworkRequest request = new NetworkRequest.Builder().build();
            mRdmNetworkMonitor = new RdmNetworkMonitor();
            mConnectivityManager.registerNetworkCallback(request, mRdmNetworkMonitor);
            Log.v(TAG, "registered for network change events");
        }
    }

    /**
     * unregister any network change events.
     */
    private void unregisterNetworkChange() {
        if (mConnectivityManager != null && mRdmNetworkMonitor != null) {
            Log.v(TAG, "disconnected network change receiver");
            // Both fields are nulled after unregistering, so the next registerNetworkChange
            // registers a fresh monitor.
            mConnectivityManager.unregisterNetworkCallback(mRdmNetworkMonitor);
            mRdmNetworkMonitor = null;
            mConnectivityManager = null;
        }
    }

    /**
     * setup an installer for the RdmMpiManager.
     *
     */
    public void setupInstaller() {
        // Scheduled only once under JOB_ID; the job waits until the device is idle.
        if (!isJobScheduled(RdmConstants.JOB_ID)) {
            ComponentName serviceName =
                    new ComponentName(mContext, MpiInstallerJob.class);
            JobInfo scheduleJob = new JobInfo.
                    Builder(RdmConstants.JOB_ID, serviceName).
                    setRequiresDeviceIdle(true).
                    build();
            mJobScheduler.schedule(scheduleJob);
        } else {
            Log.d(TAG, "job already scheduled");
        }
    }

    /**
     * check if a job is scheduled.
     * @param jobId job id for which to check if it is scheduled
     * @return true if the job is scheduled, false otherwise
     */
    private boolean isJobScheduled(int jobId) {
        // Linear scan of this app's pending jobs; returns true on the first id match.
        for (JobInfo job : mJobScheduler.getAllPendingJobs()) {
            if (job.getId() == jobId) {
                return true;
            }
        }
        Log.d(TAG, "job doesn't exist! job id = " + jobId);
        return false;
    }

    /**
     * fetch RdmMpiObjects from the RDM DB and complete the installation process.
     */
    public void installPackages() {
        mPackageHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, after any syncMpi or scan runnable that was posted
                // earlier.
                List<RdmObject> rdmList =
                        mRdmDataContractor.getObjects("mpi_objects");
                int length = rdmList.size();
                if (length == 0) {
                    Log.i(TAG, "nothing to install");
                    return;
                }

                if (DEBUG) {
                    Log.i(TAG, "=================== @@@@@@@@@@@@@@@@ ===================");
                }
                Log.i(TAG, "number of apps in the queue: " + length);

                while (length-- > 0) {
                    RdmMpiObject mpiObject =
                            (RdmMpiObject) rdmList.get(length);
                    // Only records with a downloaded file are installed; the others are left for
                    // their download to complete.
                    if (mpiObject.getFileUri() != null) {
                        if (DEBUG) {
                            Log.i(TAG, "installing application: " +
                                    mpiObject.getPackageName());
                        }

                        // Each install is wrapped in a DownloadTask that carries a fresh
                        // MpiTaskType for the object.
                        DownloadTask task = new DownloadTask(mpiObject);
                        task.setType(getMpiTaskType(mpiObject));
                        task.execute();
                    }
                }
                if (DEBUG) {
                    Log.i(TAG, "=================== @@@@@@@@@@@@@@@@ ===================");
                }
            }
        });
    }

    /**
     * get MPI task type to determine actions.
     *
     * @param rdmObject to find actions for
     * @return MpiTaskType
     */
    public MpiTaskType getMpiTaskType(RdmObject rdmObject) {
        // A new MpiTaskType is built on every call, holding this manager so the task can call back
        // into it.
        return new MpiTaskType(mContext, rdmObject, this);
    }

    /**
     * get Rdm download manager.
     * @return RdmDownloadManager
     */
    private RdmDownloadManager getDownloadMgr() {
        return mRdmContentManagerHelper.getRdmDownloadManager();
    }

    /**
     * Synchronize the list of applications currently managed by
     * the RdmMpiManager internally with the list received from
     * Arcus. Will sync packages only if not already present
     * inside the internal data-objects cache.
     *
     * @param config list of applications updated from arcus
     */
    public void syncMpi(String config, boolean modified) {
        // Expects a top-level "packages" array, e.g. {"packages":[{...},{...}]}. A missing or
        // empty array returns before the rescan flag is set.
        JSONArray jsonList = JSONUtils.getJSONArray(config, PACKAGES);

        if (jsonList == null || jsonList.length() == 0)
        {
            Log.e(TAG, "invalid json array encountered cannot proceed");
            return;
        }

        int length = jsonList.length();
        Log.v(TAG, "incoming config file json objects length " + length);

        // Walks entries from the last index to 0; entries that cannot be read or turned into
        // objects are skipped without stopping the loop.
        while (length-- > 0) {
            JSONObject jsonObject = JSONUtils.getJSONObjectFromArray(jsonList, length);
            if (jsonObject == null) {
                Log.e(TAG, "unable to fetch json object from " +
                        jsonList + " at index " + length);
                continue;
            }

            Log.d(TAG, jsonObject.toString() + " index : " + length);
            RdmMpiObject rdmMpiObject =
                    (RdmMpiObject) RdmObjectFactory.getInstance(jsonObject);
            if (rdmMpiObject == null) {
                Log.e(TAG, "object cannot be created from json " + jsonObject.toString());
                continue;
            }

            // Only the exact action "INSTALL" goes down the install path; any other action goes to
            // processPackageAction.
            if (shouldInstallPackage(rdmMpiObject)) {
                // Installed version already high enough: the AVL flags are enabled and the package
                // state is processed, with no download.
                if (!isMatchDownloadCriteria(rdmMpiObject)) {
                    Log.i(TAG, "download is not required for package: " + rdmMpiObject.getPackageName());
                    MpiTaskType task = getMpiTaskType(rdmMpiObject);
                    task.enableAvlFlags();
                    task.processPackageState();
                } else if (isDeviceCompatible(rdmMpiObject)) {
                    // Get package selector
                    JSONObject packageSelector = rdmMpiObject.getPackageSelection();

                    // look up object in cache
                    RdmObject cacheObject =
                            mRdmDataContractor.getObject("mpi_objects", packageSelector);
                    if(cacheObject != null) {
                        // Example: cached version 5 and incoming 5 skips the entry; incoming 6
                        // replaces the cached record.
                        if (cacheObject.getVersion() >= rdmMpiObject.getVersion()) {
                            // package already exists in database, skip it
                            Log.v(TAG, "package exists; not adding");
                            continue;
                        }

                        // Need to install "newer" version of package.
                        // Clear out downloaded file (if present)
                        // remove from database, and add new one
                        clearFile(cacheObject.getFileUri());

                        long id = cacheObject.getDownloadId();
                        getDownloadMgr().resetDownload(id);
                        mRdmDataContractor.delete(cacheObject);

                        Log.v(TAG, "replacing stale package with new one");
                    }
                    Log.i(TAG, "downloading package: " + rdmMpiObject.getPackageName());

                    // Inserted before queueing, so the download manager works with an object that
                    // already has a stored row.
                    mRdmDataContractor.insert(rdmMpiObject);
                    queueDownloadTask(rdmMpiObject);
                } else {
                    // The build id falls outside the package's min and max range, so nothing is
                    // stored or queued.
                    Log.i(TAG, "Device is not compatible with the application : " + mDeviceBuildId);
                }
            } else {
                Log.i(TAG, "Install is not required for package: " + rdmMpiObject.getPackageName());
                MpiTaskType task = getMpiTaskType(rdmMpiObject);
                task.processPackageAction();
            }
        }

        if(modified) {
            Log.d(TAG, "received updated arcus configuration");
        }

        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        // Set after every parsed config, so the next start rescans the table and resumes
        // unfinished work.
        sharedPref.edit().putBoolean(CHECK_MPI_DATA_OBJECTS, true).commit();
    }

    public void clearFile(String fileName) {
        // A null path is ignored and the file is deleted only if it exists.
        if (fileName != null) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
                Log.v(TAG, "deleted downloaded file at path " + fileName);
            }
        }
    }

    /**
     * Cleanup: unregisters the arcus broadcast receivers and the network callback, and ends the
     * handler threads.
     */
    public void cleanup() {
        // Receivers are unregistered only when mArcusManager exists, the same object the
        // constructor set up just before registering them.
        if (mArcusManager != null) {
            mContext.unregisterReceiver(mSyncModReceiver);
            mContext.unregisterReceiver(mSyncUnmodReceiver);
            mContext.unregisterReceiver(mSyncThrottleReceiver);
            mContext.unregisterReceiver(mSyncFailureReceiver);
            mArcusManager.cleanup();
        }
        unregisterNetworkChange();
        // quitSafely lets runnables already queued finish; posts made after the looper stops are
        // not run.
        mPackageHandlerThread.quitSafely();
    }

    /**
     * Adds the application meta-data to the download queue.
     *
     * @param mpiObject that contains application meta-data
     */
    public void queueDownloadTask(RdmMpiObject mpiObject) {
        getDownloadMgr().addToQueue(mpiObject);
    }

    private long getDeviceBuildId() {
        long id = -1;
        String buildId = Build.ID;
        try {
            // Every non-digit is removed before parsing in base 10, e.g. "AB12.34C" becomes 1234.
            // If parsing fails, including more digits than a long holds, the method returns -1.
            id =  Long.parseLong(buildId.replaceAll("[^\\d]", ""), 10);
            mDeviceBuildId = id;
        } catch (NumberFormatException e) {
            Log.i(TAG, "Exception while fetching the current Device build" + e);
        }
        return id;
    }

    /**
     * Returns true when the package is not installed or its installed versionCode is lower than
     * the requested version. Example: installed 10 and requested 12 gives true; installed 12 and
     * requested 12 gives false.
     */
    private boolean isMatchDownloadCriteria(RdmObject rdmObject) {
        boolean shouldDownloadFile = true;
        String appName = rdmObject.getName().getNameString();
        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo cacheObj;
        try {
            // The object's name string is used as the package name for this lookup; flags 0
            // requests no extra info.
            cacheObj = pm.getApplicationInfo(appName, 0);
        } catch(PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "name not found " + ex.getMessage());
            // Not installed, so the download is needed and true is returned.
            return shouldDownloadFile;
        }

        if (cacheObj != null) {
            Log.i(TAG, "comparing " + cacheObj.packageName +
                    " version " + cacheObj.versionCode +
                    " < " + rdmObject.getVersion());
            // check version code
            if (cacheObj.versionCode >= rdmObject.getVersion()) {
                // no need to download file
                shouldDownloadFile = false;
            }
        } else {
            Log.d(TAG, "packageManager couldn't get the application; " +
                    "let's install " + appName);
        }

        return shouldDownloadFile;
    }

    private boolean isDeviceCompatible(RdmObject cacheObject) {
        boolean isCompatible = false;
        long minVersion = cacheObject.getMinVersion();
        long maxVersion = cacheObject.getMaxVersion();
        Log.i(TAG, "ACF application minVersion " + minVersion +
                " maxVersion " + maxVersion + " Current Device Build Id" + mDeviceBuildId);
        // Both ends are inclusive: with min 100 and max 200, builds 100, 150 and 200 match, but
        // 201 does not. A build id of -1 matches only a range whose min is -1 or lower.
        if (mDeviceBuildId >= minVersion && mDeviceBuildId <= maxVersion) {
            isCompatible = true;
        }
        return isCompatible;
    }

    private boolean shouldInstallPackage(RdmMpiObject rdmObject) {
        boolean shouldInstall = false;
        String action = rdmObject.getAction();
        Log.i(TAG, "ACF Application action: " + action);
        // Case-sensitive, so "install" in lower case is treated as a non-install action.
        if (action.equals("INSTALL")) {
            shouldInstall = true;
        }
        return shouldInstall;
    }

    /**
     * Registered by registerNetworkChange and unregistered once a sync result arrives. Both
     * callbacks call syncApp whenever the network reports VALIDATED, so one network can trigger
     * more than one sync.
     */
    private class RdmNetworkMonitor extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            Log.i(TAG, "Network connection available");
            // onAvailable does not receive capabilities, so it asks ConnectivityManager for them;
            // a null result means no sync.
            NetworkCapabilities cm = ((ConnectivityManager) mContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE)).getNetworkCapabilities(network);
            if (cm != null) {
                boolean isConnected = cm.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                Log.i(TAG, "is connected to valid network? " + isConnected);
                if (isConnected) {
                    mArcusManager.syncApp();
                }
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network,
                                          NetworkCapabilities cm) {
            Log.i(TAG, "Network capabilities changed");
            // Here the capabilities are passed in, and the same VALIDATED check decides whether to
            // sync.
            if (cm != null) {
                boolean isConnected = cm.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                Log.i(TAG, "is connected to valid network? " + isConnected);
                if (isConnected) {
                    mArcusManager.syncApp();
                }
            }
        }
    }
}
