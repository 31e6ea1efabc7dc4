/*
 * Builds and owns the content managers: an RdmMpiManager that is created only when an app id is
 * found, and an RdmDeviceManager that is always created. Each app id comes from a system property,
 * with a string resource as fallback. Calls from RdmContentManager are passed on to these
 * managers. getDownloadTask maps a download id back to its stored record and task type, checking
 * the mpi_objects store before dfu_objects. RdmArcusCallback is the interface the sync handlers
 * call with fetched configuration.
 */
package com.amazon.device.rdmapplication.managers.contentmanager;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import com.amazon.device.rdmapplication.R;
import com.amazon.device.rdmapplication.data.RdmDataContractor;
import com.amazon.device.rdmapplication.data.RdmObject;
import com.amazon.device.rdmapplication.managers.contentmanager.device.RdmDeviceManager;
import com.amazon.device.rdmapplication.managers.contentmanager.mpi.RdmMpiManager;
import com.amazon.device.rdmapplication.managers.downloadmanager.RdmDownloadManager;
import com.amazon.device.rdmapplication.managers.downloadmanager.tasks.DownloadTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RdmContentManagerHelper {

    private static final String TAG = RdmContentManagerHelper.class.getName();

    private Context mContext = null;

    private RdmMpiManager mRdmMpiManager = null;
    private RdmDeviceManager mDeviceManager = null;
    private RdmDownloadManager mDownloadManager;
    private RdmDataContractor mRdmDataContractor = null;
    private RdmContentManager mContentManager = null;

    public interface RdmArcusCallback {
        void sync(String response, boolean isModified);
    }

    public RdmContentManagerHelper(Context context, RdmDownloadManager downloadManager,
            RdmContentManager callback) {
        mContext = context;
        mDownloadManager = downloadManager;
        mContentManager = callback;
        // The contractor and download manager are set before the managers are built with this
        // helper, so both are already assigned when the managers receive it.
        mRdmDataContractor = RdmDataContractor.getInstance(context);
        // A non-empty property overrides the resource; an empty value falls back to
        // R.string.mpi_service_arcus_app_id.
        String arcus_app_id = SystemProperties.get("persist.sys.mpi.arcus_app_id", "");
        if (arcus_app_id == null || arcus_app_id.length() == 0) {
            arcus_app_id = mContext.getResources().getString(R.string.mpi_service_arcus_app_id);
        }

        Log.d(TAG, "arcus app id is: " + arcus_app_id);

        // With no id found the MPI manager stays null, and each MPI call below checks for that.
        if (arcus_app_id != null && arcus_app_id.length() > 0) {
            mRdmMpiManager = new RdmMpiManager(mContext, this, arcus_app_id);
        }

        String device_arcus_app_id = SystemProperties.get("persist.sys.device.arcus_app_id", "");
        if (device_arcus_app_id == null || device_arcus_app_id.length() == 0) {
            device_arcus_app_id =
                    mContext.getResources().getString(R.string.device_service_arcus_app_id);
        }

        Log.d(TAG, "device arcus app id is: " + device_arcus_app_id);

        // Built unconditionally; getVersion, getFirmware, getDownloadTask and cleanup call it
        // without a null check.
        mDeviceManager = new RdmDeviceManager(mContext, this,
                device_arcus_app_id);
    }

    public void startManager() {
        if (mRdmMpiManager != null) {
            mRdmMpiManager.start();
        }
    }

    /**
     * Returns null when no stored record has this download id or the criteria cannot be built.
     * When both stores match, the MPI record is used.
     */
    public DownloadTask getDownloadTask(long downloadId) {
        DownloadTask task = null;
        JSONObject selection_criteria = new JSONObject();
        try {
            selection_criteria.put("downloadId", downloadId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e.fillInStackTrace());
            return task;
        }

        RdmObject tmp = null;

        if (mRdmMpiManager != null) {
            tmp = mRdmDataContractor.getObject("mpi_objects", selection_criteria);
            if (tmp != null) {
                Log.d(TAG, " found mpi object for downloadId");
                task = new DownloadTask(tmp);
                task.setType(mRdmMpiManager.getMpiTaskType(tmp));
                return task;
            }
        }

        // Reached when there is no MPI manager or no MPI record matched.
        tmp = mRdmDataContractor.getObject("dfu_objects", selection_criteria);
        if (tmp != null) {
            Log.d(TAG, " found dfu object for downloadId");
            task = new DownloadTask(tmp);
            task.setType(mDeviceManager.getDfuTaskType(tmp));
        }

        return task;
    }

    public void installPackages() {
        if (mRdmMpiManager != null) {
            mRdmMpiManager.installPackages();
        }
    }

    public RdmDownloadManager getRdmDownloadManager() {
        return mDownloadManager;
    }

    public int getVersion(JSONObject jsonObject) {
        return mDeviceManager.getVersion(jsonObject);
    }

    public String getFirmware(JSONObject jsonObject) {
        return mDeviceManager.getFirmware(jsonObject);
    }

    /**
     * The MPI manager, when present, is cleaned up before the device manager.
     */
    public void cleanup() {
        if (mRdmMpiManager != null) {
            mRdmMpiManager.cleanup();
        }

        mDeviceManager.cleanup();
    }
}
