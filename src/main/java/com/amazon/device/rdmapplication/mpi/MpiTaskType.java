package com.amazon.device.rdmapplication.mpi;

import amazon.content.pm.AmazonPackageManager;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.amazon.device.rdmapplication.RdmConstants;
import com.amazon.device.rdmapplication.data.RdmDataContractor;
import com.amazon.device.rdmapplication.data.RdmObject;
import com.amazon.device.rdmapplication.managers.contentmanager.mpi.RdmMpiManager;
import com.amazon.device.rdmapplication.managers.downloadmanager.tasks.TaskType;
import com.amazon.device.rdmapplication.metrics.MetricUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Manages the download, installation, state and uninstallation of an MPI package.
 */
public class MpiTaskType implements TaskType {

    private static final String TAG = "RdmMpiTaskType";

    private static final boolean USER_BUILD;

    static {
        USER_BUILD = "user".equalsIgnoreCase(Build.TYPE);
    }

    private static final String PACKAGE_INSTALL_INTENT = "com.amazon.mpi.installer.package_status.";
    private static final String PACKAGE_UNINSTALL_INTENT = "com.amazon.mpi.uninstaller.package_status.";

    private Context mContext;
    private RdmMpiObject mRdmMpiObject;
    private RdmMpiManager mRdmMpiManager;
    private RdmDataContractor mRdmDataContractor;
    private String mPackageName;

    public MpiTaskType(Context context, RdmObject rdmObject, RdmMpiManager mpiManager) {
        mContext = context;
        mRdmMpiObject = (RdmMpiObject) rdmObject;
        mRdmMpiManager = mpiManager;
        mRdmDataContractor =  RdmDataContractor.getInstance(context);
        mPackageName = mRdmMpiObject.getPackageName();
    }

    /**
     * Validates the downloaded package and installs it through the package installer
     */
    public void execute() {
        String fileUri = mRdmMpiObject.getFileUri();
        if (fileUri == null || fileUri.length() == 0) {
            // ignore further action
            Log.e(TAG, "invalid fileUri");
            return;
        }

        if (!USER_BUILD) {
            Log.d(TAG, "is upgrading package? " + isUpgradingPackage(mPackageName));
        }
        // check if we are upgrading the package and it is in the foreground
        // lets skip the packager manager to set it up for a job scheduler later
        if (isUpgradingPackage(mPackageName) && isPackageForeground()) {
            if (!USER_BUILD) {
                Log.i(TAG, String.format("installation held off %s till the next screen off", mPackageName));
                Log.i(TAG, "triggering the job scheduler");
            }
            mRdmMpiManager.setupInstaller();
            // next steps should be handled by the job scheduler and onReceive
            return;
        }

        PackageManager pm = mContext.getPackageManager();

        PackageInfo packageInfo = pm.getPackageArchiveInfo(fileUri, 0);
        if (packageInfo == null) {
            Log.e(TAG, "unable to extract package information for " + mRdmMpiObject);
            // stale file please remove
            mRdmMpiManager.clearFile(fileUri);
            mRdmMpiObject.setFileUri(null);
            // increment the retry count
            int retryAttempts = mRdmMpiObject.getRetry();
            retryAttempts++;
            mRdmMpiObject.setRetry(retryAttempts);
            mRdmDataContractor.update(mRdmMpiObject);
            MetricUtility.recordEvent("parse_fail", mPackageName + "_" + mRdmMpiObject.getVersion());
            if (retryAttempts >= RdmConstants.MAX_RETRY_COUNT) {
                Log.i(TAG, "exceeded attempts to download; will try to download and parse " + mPackageName +
                        " in next app start");
                MetricUtility.recordEvent("package_blocked", mPackageName + "_" + mRdmMpiObject.getVersion());
                return;
            }
            // attempt to retry downloading the corrupted/stale file one more time..
            mRdmMpiManager.queueDownloadTask(mRdmMpiObject);
            return;
        }

        if (!mPackageName.equalsIgnoreCase(packageInfo.packageName)) {
            Log.e(TAG, "cannot install the package, expecting " + mPackageName + " found " + packageInfo.packageName);
            mRdmMpiManager.clearFile(mRdmMpiObject.getFileUri());
            MetricUtility.recordEvent("package_blocked", mPackageName + "_" + mRdmMpiObject.getVersion());
            mRdmDataContractor.delete(mRdmMpiObject);
            return;
        }

        // make sure no newer version is cached
        if (!assertVersionFromCache()) {
            Log.e(TAG, "package has a new updated version " + mPackageName);
            MetricUtility.recordEvent("package_blocked", mPackageName + "_" + mRdmMpiObject.getVersion());
            mRdmMpiManager.clearFile(mRdmMpiObject.getFileUri());
            return;
        }

        // lets make sure that we cross check against the manifest version
        if (mRdmMpiObject.getVersion() != packageInfo.versionCode) {
            Log.e(TAG, "version mismatch occured for " + mPackageName +
                    " expecting version " + mRdmMpiObject.getVersion() +
                    " but found " + packageInfo.versionCode + " in manifest "
            );
            mRdmMpiManager.clearFile(mRdmMpiObject.getFileUri());
            MetricUtility.recordEvent("package_blocked", mPackageName + "_" + mRdmMpiObject.getVersion());
            mRdmDataContractor.delete(mRdmMpiObject);
            return;
        }

        if (!assertVersionFromPackages(mPackageName, packageInfo.versionCode)) {
            Log.e(TAG, "incoming package must has higher version that the existing package");
            mRdmMpiManager.clearFile(mRdmMpiObject.getFileUri());
            MetricUtility.recordEvent("package_blocked", mPackageName + "_" + mRdmMpiObject.getVersion());
            mRdmDataContractor.delete(mRdmMpiObject);
            return;
        }
        Log.d(TAG, "delegating " + mPackageName + " installation to package manager");
        PackageInstaller packageInstaller;
        PackageInstaller.SessionParams sessionParams;

        int pFlags = PackageManager.INSTALL_REPLACE_EXISTING;

        if (!USER_BUILD) {
            pFlags |= PackageManager.INSTALL_ALLOW_TEST;
        }

        File inputFile = new File(fileUri);

        try {
            packageInstaller = pm.getPackageInstaller();
            sessionParams = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
            );

            // let's inform the platform that is a replace install only
            sessionParams.installFlags = pFlags;
            try (InputStream inputStream = new FileInputStream(inputFile)) {
                sessionParams.setAppPackageName(packageInfo.packageName);
                int sessionId = packageInstaller.createSession(sessionParams);
                try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                    try (OutputStream out = session.openWrite("MPI-Install", 0, inputFile.length())) {
                        byte[] buffer = new byte[4096];
                        int c;
                        while ((c = inputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, c);
                        }
                        session.fsync(out);
                    }
                    Intent intent = new Intent();
                    intent.setAction(PACKAGE_INSTALL_INTENT + mPackageName);
                    mContext.registerReceiver(mInstallPackageReceiver, new IntentFilter(PACKAGE_INSTALL_INTENT + mPackageName));
                    PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                    session.commit(sender.getIntentSender());
                }
            }
        }  catch (IOException i) {
            Log.e(TAG, "error in installing the application");
            i.printStackTrace();
        }
    }

    /**
     * Stores the downloaded file if its version is not older than the cached one. Only the upgrades are
     * allowed
     * @param newFileUri the path of the downloaded file
     * @return {@code true} if updates are allowed, {@code false} for roll back
     */
    public boolean onDownloadSuccess(String newFileUri) {
        // lets get the version information and persist the file locally and enqueue the
        // install intent
        mRdmMpiObject.setFileUri(newFileUri);
        // clear the download id irrespective of what happens from here on
        mRdmMpiObject.setDownloadId(RdmConstants.INVALID_DOWNLOAD_ID);

        boolean status = false;

        if (assertVersionFromCache()) {
            mRdmDataContractor.update(mRdmMpiObject);
            status = true;
        } else {
            Log.w(TAG, "found an updated version, removing stale file for " + mRdmMpiObject);
            // stale file please remove
            mRdmMpiManager.clearFile(newFileUri);
        }
        return status;
    }

    /**
     * Once the download fails, the download id is cleared and another
     * download attempt is queued until the retry limit is exceeded.
     */
    public void onDownloadFailure() {
        Log.e(TAG, "download failed for " + mRdmMpiObject);
        int attempts = mRdmMpiObject.getRetry();
        // clear the download id and increment count
        attempts++;
        mRdmMpiObject.setRetry(attempts);
        mRdmMpiObject.setDownloadId(RdmConstants.INVALID_DOWNLOAD_ID);
        mRdmDataContractor.update(mRdmMpiObject);
        if (attempts <= RdmConstants.MAX_RETRY_COUNT) {
            mRdmMpiManager.queueDownloadTask(mRdmMpiObject);
        } else {
            // show metric to indicate that download failed after all attempts
            MetricUtility.recordEvent("package_blocked", mRdmMpiObject.getNameObject().getNameString() +
                    "_" + mRdmMpiObject.getVersion());
        }
    }

    /**
     * check if the currently running process is in foreground
     * @return true if a foreground process matches the package name, false otherwise
     */
    private boolean isPackageForeground() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
        if (pids != null) {
            if (!USER_BUILD) {
                Log.i(TAG, "Running app processes: " + Arrays.toString(pids.toArray()));
            }
            // look for the process that is running in foreground
            for (ActivityManager.RunningAppProcessInfo info : pids) {
                // is this processName(RDM) or the package name that is currently available?
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        mPackageName.equalsIgnoreCase(info.processName)) {
                    Log.i(TAG, String.format("package %s is in foreground: will install through scheduler later", mPackageName));
                        return true;
                }
            }
            Log.i(TAG, String.format("package %s is not in foreground", mPackageName));
        }
        return false;
    }

    private boolean isUpgradingPackage(String pkgName){
        boolean packageManagerRecognized = false;
        PackageManager pm = mContext.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            if(info !=null)
                packageManagerRecognized = true;

        } catch(PackageManager.NameNotFoundException e){
            Log.d(TAG, "package manager couldn't find package: " + e.getMessage());
        }

        return packageManagerRecognized;
    }

    private boolean assertVersionFromCache() {
        RdmObject rdmObject = mRdmDataContractor.getObject(mRdmMpiObject.getSharedPref(),
                mRdmMpiObject.getNameObject().getSelectionCriteria());
        boolean upgradability = false;
        if (rdmObject != null) {
            upgradability = mRdmMpiObject.getVersion() >= rdmObject.getVersion();
        }
        return upgradability;
    }

    /**
     * Asserts if the existing package has a higher version that the incoming one
     * @param packageName
     * @param incomingPackageVersion
     * @return {@code true} if the incoming package has a higher version,
     *         {@code false} otherwise
     */
    private boolean assertVersionFromPackages(String packageName, int incomingPackageVersion) {
        PackageManager pm = mContext.getPackageManager();
        boolean savePackageFile = true;
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(packageName, 0);
            if (info != null) {
                Log.d (TAG, "existing version " + info.versionCode +
                        " <  incoming version " + incomingPackageVersion);
                savePackageFile = info.versionCode < incomingPackageVersion;
            }
        } catch(PackageManager.NameNotFoundException e){
            Log.d(TAG, "package manager couldn't find package: " + e.getMessage());
        }
        return savePackageFile;
    }

    public void onInstallationComplete () {
        Log.d(TAG, "installation completed for package " + mRdmMpiObject.getName().getNameString());
        mRdmMpiManager.clearFile(mRdmMpiObject.getFileUri());
        mRdmDataContractor.delete(mRdmMpiObject);
    }

    public void enableAvlFlags() {
        // this is a privileged flag to be toggled
        AmazonPackageManager pm = (AmazonPackageManager) mContext.getPackageManager();
        if (mRdmMpiObject.getAvlFlag()) {
            Log.d(TAG, "enabling avl for package: " + mPackageName);
            pm.addAmazonFlagsForPackage(mPackageName, AmazonPackageManager.FLAG_PACKAGE_AVL);
        } else {
            Log.d(TAG, "disabling avl for package: " + mPackageName);
            pm.removeAmazonFlagsForPackage(mPackageName, AmazonPackageManager.FLAG_PACKAGE_AVL);
        }
    }

    public void onInstallationFail() {
        // handle the failure for re-trying the task again
        Log.d(TAG, "installation failed for package: " + mPackageName);
        // setup the job by requesting installation in job scheduler
        Log.d(TAG, "lets schedule a job to install this package again!");
        mRdmMpiManager.setupInstaller();
    }

    public void onUninstallationComplete () {
        Log.d(TAG, "uninstallation completed for package " + mRdmMpiObject.getName().getNameString());
        mRdmMpiManager.clearFile(mRdmMpiObject.getFileUri());
        mRdmDataContractor.delete(mRdmMpiObject);
    }

    BroadcastReceiver mInstallPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Mpi/InstallReceiver", "Received callback from PackageManager intent action: " + intent.getAction());

            int returnCode = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            Log.i("Mpi/InstallReceiver", "packageName: " + packageName + " returnCode: " + returnCode);

            switch (returnCode) {
                case PackageInstaller.STATUS_FAILURE:
                    Log.e(TAG, "installation failed with invalid uri: [" + mRdmMpiObject + "]");
                    MetricUtility.recordEvent("installation_fail", mPackageName + "_" + mRdmMpiObject.getVersion() + "_" + returnCode);
                    break;
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    Log.e(TAG, "installation failed with insufficient storage: [" + mRdmMpiObject + "]");
                    MetricUtility.recordEvent("installation_fail", mPackageName + "_" + mRdmMpiObject.getVersion() + "_" + returnCode);
                    // mark this installation failure and retry it later
                    onInstallationFail();
                    break;
                case PackageInstaller.STATUS_SUCCESS:
                    MetricUtility.recordEvent("installation_success", mPackageName + "_" + mRdmMpiObject.getVersion());
                    onInstallationComplete();
                    break;
                default:
                    Log.e(TAG, "installation failed for: [" + mRdmMpiObject + "]  reason: " + returnCode);
                    MetricUtility.recordEvent("installation_fail", mPackageName + "_" + mRdmMpiObject.getVersion() + "_" + returnCode);
                    int attempts = mRdmMpiObject.getRetry();
                    // increment the retry count
                    attempts++;
                    mRdmMpiObject.setRetry(attempts);
                    mRdmDataContractor.update(mRdmMpiObject);
                    if (attempts < RdmConstants.MAX_RETRY_COUNT) {
                        onInstallationFail();
                    }
                    break;
            }
            // add a hard limit on the number of retries!
            if (mRdmMpiObject.getRetry() >= RdmConstants.MAX_RETRY_COUNT) {
                mRdmMpiManager.clearFile(mRdmMpiObject.getFileUri());
                MetricUtility.recordEvent("package_blocked", mPackageName + "_" + mRdmMpiObject.getVersion());
            }
            mContext.unregisterReceiver(mInstallPackageReceiver);
        }
    };

    public void processPackageState() {
        // process the state of the package: enable or disable
        Log.d(TAG, "processing package state for: " + mPackageName);
        int packageStateToBeSet = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        if (!mRdmMpiObject.getPackageState()) {
            packageStateToBeSet = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        // get the existing state of the package before applying the new state
        PackageManager pm = mContext.getPackageManager();
        try {
            int oldState = pm.getApplicationEnabledSetting(mPackageName);
            if (oldState != packageStateToBeSet) {
                Log.v(TAG, String.format("changing state for package: %s from old state %d to new state %d", mPackageName, oldState, packageStateToBeSet));
                pm.setApplicationEnabledSetting(mPackageName, packageStateToBeSet, 0);
                // recording the metric for the package state change
                MetricUtility.recordEvent("package_state_changed", mPackageName + "_" + mRdmMpiObject.getVersion() + "_" + packageStateToBeSet);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void processPackageAction() {
        // process package action: install, uninstall, update
        Log.d(TAG, "processing package action for: " + mPackageName);
        // installation is handled in execute
        // this field is to clearly indicate if we are performing an uninstallation
        if (mRdmMpiObject.getAction().equals("UNINSTALL")) {
            PackageManager pm = mContext.getPackageManager();
            PackageInstaller packageInstaller = pm.getPackageInstaller();
            Intent intent = new Intent();
            intent.setAction(PACKAGE_UNINSTALL_INTENT + mPackageName);
            mContext.registerReceiver(mUninstallPackageReceiver, new IntentFilter(PACKAGE_UNINSTALL_INTENT + mPackageName));
            PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            try {
                packageInstaller.uninstall(mPackageName, sender.getIntentSender());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage(), e);
                mContext.unregisterReceiver(mUninstallPackageReceiver);
            }
        }
    }

    BroadcastReceiver mUninstallPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Mpi/UnInstallReceiver", "Received callback from PackageManager intent action: " + intent.getAction());

            int returnCode = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            Log.i("Mpi/UnInstallReceiver", "packageName: " + packageName + " returnCode: " + returnCode);

            switch (returnCode) {
                case PackageInstaller.STATUS_SUCCESS:
                    onUninstallationComplete();
                    break;
                default:
                    Log.e(TAG, "Uninstallation failed for: [" + mRdmMpiObject + "]  reason: " + returnCode);
                    // the table entry and files are kept
                    break;
            }
            mContext.unregisterReceiver(mUninstallPackageReceiver);
        }
    };
}
