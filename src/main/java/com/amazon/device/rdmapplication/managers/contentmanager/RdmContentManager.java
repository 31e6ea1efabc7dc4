/*
 * Acts as the service-facing layer over RdmContentManagerHelper. init must run before any other
 * method, since it creates the helper that those methods call. The service passes a
 * ContentReadyInterface callback, and here only cleanup invokes it, after the helper's own
 * cleanup. The two lookup methods turn a connected device's pid and vid into JSON criteria and ask
 * the helper for the firmware version or firmware URI. They return -1 or null when the device is
 * null or either id is negative.
 */
package com.amazon.device.rdmapplication.managers.contentmanager;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.amazon.device.rdmapplication.managers.downloadmanager.RdmDownloadManager;
import com.amazon.device.rdmapplication.managers.downloadmanager.tasks.DownloadTask;
import com.amazon.device.rdmframework.RemoteDeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class RdmContentManager {
    private static final String TAG = "RdmContentManager";

    private Context mContext;
    private RdmDownloadManager mDownloadManager;
    private ContentReadyInterface mServiceCallback;
    private RdmContentManagerHelper mContentManagerHelper;

    /**
     * Callbacks from the content layer to the owning service.
     */
    public interface ContentReadyInterface {
        void onContentUpdated();

        void onContentAvailable();

        void onCleanup();
    }

    /**
     * Construction does not create the helper; init must follow before start, lookups or cleanup.
     */
    public RdmContentManager(Context context) {
        mContext = context;
    }

    public void init(RdmDownloadManager manager, ContentReadyInterface callback) {
        mDownloadManager = manager;
        mServiceCallback = callback;
        mContentManagerHelper = new RdmContentManagerHelper(mContext, manager, this);
    }

    public DownloadTask getDownloadTask(long id) {
        return mContentManagerHelper.getDownloadTask(id);
    }

    public void start() {
        mContentManagerHelper.startManager();
    }

    public void installPackages() {
        mContentManagerHelper.installPackages();
    }

    /**
     * Resync repeats start; no state is reset first.
     */
    public void resync() {
        start();
    }

    public int getAvailableVersion(RemoteDeviceInfo deviceInfo) {
        int version = -1;
        if (deviceInfo != null) {
            int pid = deviceInfo.getRemoteData().getDevicePid();
            int vid = deviceInfo.getRemoteData().getDeviceVid();
            // Only negative ids are rejected, so 0 is accepted as a pid or vid.
            if (pid >= 0 && vid >= 0) {
                JSONObject jsonObject = new JSONObject();

                try {
                    // Uses the same "pid" and "vid" keys as the selection criteria built by
                    // RdmDfuObject.
                    jsonObject.put("pid", pid);
                    jsonObject.put("vid", vid);
                } catch (JSONException ex) {
                    Log.e(TAG, String.format("exception in creating json matcher object" +
                            " with pid: %s, vid: %d", pid, vid));
                }
                version = mContentManagerHelper.getVersion(jsonObject);
            } else {
                Log.e(TAG, "invalid pid or vid encountered: " + pid + " & " + vid);
            }
        }
        return version;
    }

    public Uri getFirmwareUri(RemoteDeviceInfo deviceInfo) {
        Uri uri = null;
        if (deviceInfo != null){
            int pid = deviceInfo.getRemoteData().getDevicePid();
            int vid = deviceInfo.getRemoteData().getDeviceVid();
            if (pid >= 0 && vid >= 0) {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("pid", pid);
                    jsonObject.put("vid", vid);
                } catch (JSONException ex) {
                    Log.e(TAG, String.format("exception in creating json matcher object" +
                            " with pid: %s, vid: %d", pid, vid));
                }
                String firmware = mContentManagerHelper.getFirmware(jsonObject);
                // A null firmware string leaves the result null instead of parsing it.
                if (firmware != null) {
                    uri = Uri.parse(mContentManagerHelper.getFirmware(jsonObject));
                }
            } else {
                Log.e(TAG, "invalid pid or vid encountered: " + pid + " & " + vid);
            }
        }

        return uri;
    }

    /**
     * The helper's managers are cleaned up before the service is notified.
     */
    public void cleanup() {
        mContentManagerHelper.cleanup();
        mServiceCallback.onCleanup();
    }
}
