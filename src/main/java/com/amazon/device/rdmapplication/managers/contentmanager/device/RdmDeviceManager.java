/*
 * Keeps device firmware (DFU) records in the data store in line with a JSON "devices"
 * configuration, and makes sure each record ends up with a binary. The configuration comes from a
 * bundled raw resource and, when an Arcus app id is given, from Arcus syncs. The constructor
 * starts a dedicated handler thread, and every configuration load and persist is posted to it, so
 * those steps run one at a time in post order. persistConfiguration inserts newer entries and
 * calls checkBinaryFile, which runs a DFU task, queues a download, or copies a raw resource into
 * files/device. A shared-preference flag records whether stored records still need a binary check
 * at the next init.
 */
package com.amazon.device.rdmapplication.managers.contentmanager.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.rdmapplication.R;
import com.amazon.device.rdmapplication.RdmConstants;
import com.amazon.device.rdmapplication.data.RdmDataContractor;
import com.amazon.device.rdmapplication.data.RdmObject;
import com.amazon.device.rdmapplication.data.RdmObjectFactory;
import com.amazon.device.rdmapplication.device.DfuTaskType;
import com.amazon.device.rdmapplication.device.RdmDfuObject;
import com.amazon.device.rdmapplication.managers.arcusmanager.RdmArcusManager;
import com.amazon.device.rdmapplication.managers.contentmanager.RdmContentManagerHelper;
import com.amazon.device.rdmapplication.managers.downloadmanager.RdmDownloadManager;
import com.amazon.device.rdmapplication.managers.downloadmanager.tasks.TaskType;
import com.amazon.device.rdmapplication.utils.JSONUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RdmDeviceManager {

    private static final String TAG = RdmDeviceManager.class.getName();
    /**
     * Returned by getVersion when no record matches the name object.
     */
    private static final int INVALID_VERSION = -1;
    /**
     * Preference key that defaults to true when absent. It is set to true after each Arcus sync
     * and cleared by init only when no check started any work.
     */
    private static final String CHECK_DFU_DATA_OBJECTS  = "checkDfuDataObjects";
    /**
     * Gates logging of full configuration content and stored objects, which happens only on
     * non-user builds.
     */
    private static final boolean USER_BUILD = "user".equalsIgnoreCase(Build.TYPE);
    private static final String charSet = "UTF-8";

    private Context mContext = null;
    private HandlerThread mHandlerThread = null;
    private SharedPreferences mSharedPref = null;
    private Handler mHandler = null;

    private RdmDataContractor mRdmDataContractor = null;
    private RdmContentManagerHelper mRdmContentManagerHelper;
    protected RdmArcusManager mArcusManager;
    private BroadcastReceiver mSyncModReceiver;
    private BroadcastReceiver mSyncUnmodReceiver;
    private BroadcastReceiver mSyncThrottleReceiver;
    /**
     * Root for copied asset binaries; binaryPath rejects any name that resolves outside it.
     */
    private String mBinaryFolder;

    public RdmDeviceManager(Context context, RdmContentManagerHelper rdmContentManagerHelper, String arcusAppId) {
        mContext = context;
        mRdmContentManagerHelper = rdmContentManagerHelper;
        mRdmDataContractor = RdmDataContractor.getInstance(context);
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mBinaryFolder = mContext.getFilesDir()+"/device";

        mHandlerThread = new HandlerThread("RdmDeviceHandlerThread");
        mHandlerThread.start();
        // The handler is bound to the background looper, so posted tasks never run on the caller's
        // thread.
        mHandler = new Handler(mHandlerThread.getLooper());

        if (!TextUtils.isEmpty(arcusAppId)) {
            // The modified flag is ignored; any non-empty content is persisted, and empty content
            // is only logged.
            mArcusManager = new RdmArcusManager(context, arcusAppId, RdmConstants.ArcusFlags.DEVICES, new RdmContentManagerHelper.RdmArcusCallback() {
                @Override
                public void sync(String content, boolean modified) {
                    if (!TextUtils.isEmpty(content))
                        syncDevices(content);
                    else
                        Log.w(TAG, "empty arcus config received");
                }
            });
            // Receivers exist only when Arcus is used, which is why cleanup unregisters them only
            // when mArcusManager is non-null.
            registerArcusBroadcastReceivers(arcusAppId);
            mArcusManager.syncApp();
        } else
            Log.w(TAG, "arcus app for dfu is not set. will be using static asset files");

        // Posted once mArcusManager is set, which the posted task reads.
        init();
    }

    /**
     * Persisting runs on the handler thread. Setting the flag afterwards makes the next init
     * recheck every stored object, even if an earlier init had cleared it.
     */
    private void syncDevices(final String content) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!USER_BUILD)
                    Log.i(TAG, "received arcus sync request: "+content);
                persistConfiguration(content);
                mSharedPref.edit().putBoolean(CHECK_DFU_DATA_OBJECTS, true).commit();
            }
        });
    }

    public void init() {
        // The flag is read on the calling thread when init is called, not when the posted task
        // runs.
        final boolean mustCheckDB = mSharedPref.getBoolean(CHECK_DFU_DATA_OBJECTS, true);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The list is fetched before the bundled configuration is applied, so the loop
                // covers records as they stood before this load. Records inserted by
                // copyFromJsonConfig are already checked inside persistConfiguration.
                List<RdmObject> dfuObjects = mRdmDataContractor.getObjects("dfu_objects");
                if (!USER_BUILD)
                    if (dfuObjects != null)
                        Log.i(TAG, Arrays.toString(dfuObjects.toArray()));

                Log.d(TAG, "Initializing device firmwares");
                copyFromJsonConfig();

                boolean triggered = false;
                // The stored-object recheck only happens with Arcus configured. Without it, the
                // flag is always cleared here.
                if (mustCheckDB && mArcusManager != null) {
                    int n = dfuObjects.size();
                    for (int i = 0; i < n; i++) {
                        RdmDfuObject rdmObject = (RdmDfuObject) dfuObjects.get(i);
                        if (rdmObject != null)
                            if (checkBinaryFile(rdmObject))
                                triggered = true;
                    }
                }

                // If any object started a task, a download or an asset copy, the flag stays set,
                // so the next init checks again.
                if (!triggered)
                    mSharedPref.edit().putBoolean(CHECK_DFU_DATA_OBJECTS, false).commit();
            }
        });
    }

    /**
     * Listens for three actions of the form "amazon.arcus.sync[.unmod|.throttled].<appId>".
     * Modified and unmodified syncs are forwarded to initiateArcusSync with the matching flag,
     * while a throttled response is only logged. Without a scheduler handler, onReceive runs on
     * the main thread.
     */
    private void registerArcusBroadcastReceivers(String arcusAppId)
    {
        mSyncModReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "received arcus modified sync request");
                mArcusManager.initiateArcusSync(RdmArcusManager.SYNC_FLAG_MODIFIED);
            }
        };

        mSyncUnmodReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "received arcus un-modified sync request");
                mArcusManager.initiateArcusSync(RdmArcusManager.SYNC_FLAG_UNMODIFIED);
            }
        };

        mSyncThrottleReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "received arcus throttled response");
            }
        };

        String mArcusSyncConfig = "amazon.arcus.sync." + arcusAppId;
        String mArcusSyncConfigUnmod = "amazon.arcus.sync.unmod." + arcusAppId;
        String mArcusSyncConfigThrottled= "amazon.arcus.sync.throttled." + arcusAppId;

        mContext.registerReceiver(mSyncModReceiver, new IntentFilter(mArcusSyncConfig));
        mContext.registerReceiver(mSyncUnmodReceiver, new IntentFilter(mArcusSyncConfigUnmod));
        mContext.registerReceiver(mSyncThrottleReceiver, new IntentFilter(mArcusSyncConfigThrottled));
    }

    /**
     * Reads the whole resource in one read sized by available(). A size of 0 leaves content null,
     * so nothing is persisted. On an IOException it returns without persisting anything.
     */
    private void copyFromJsonConfig() {
        InputStream is = mContext.getResources().openRawResource(R.raw.dfu_config);
        String content = null;
        if (is != null) {
            // The resource form of try closes the stream on every path, including the early
            // return.
            try (is) {
                int size = is.available();
                if (size > 0) {
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    content = new String(buffer, charSet);
                }
            } catch (IOException e1) {
                Log.e(TAG, "IOException in reading dfu configuration ", e1.fillInStackTrace());
                return;
            }
        }

        if (content != null)
            persistConfiguration(content);
        else
            Log.w(TAG, "empty device file encountered; dfu is not supported on this device");
    }

    /**
     * Applies each entry of the "devices" array. A missing or empty array rejects the whole
     * configuration. Entries whose version is not above the stored one keep the stored record; a
     * higher version replaces it. Example: stored version 3, incoming 3 keeps the record, while
     * incoming 4 clears the old binary, deletes the record, inserts the new one and checks its
     * binary.
     */
    private void persistConfiguration(String content) {
        JSONArray array = JSONUtils.getJSONArray(content, "devices");
        if (array == null || array.length() == 0) {
            Log.e(TAG, "invalid configuration encountered: "+content);
            return;
        }

        int n = array.length();
        for(int i = 0; i < n; i++) {
            JSONObject obj = JSONUtils.getJSONObjectFromArray(array, i);
            if (obj == null)
                continue;

            // Array items that are not objects, or that the factory cannot build, are skipped
            // without stopping the loop.
            RdmObject rdmObject = RdmObjectFactory.getInstance(obj);
            if (rdmObject == null)
                continue;

            Log.d(TAG, "processing dfuObject: "+rdmObject);

            JSONObject nameObj = rdmObject.getNameObject().getSelectionCriteria();
            // Records are matched by the name object's selection criteria, the same key
            // getFirmware and getVersion use.
            RdmDfuObject existing  = (RdmDfuObject) mRdmDataContractor.getObject("dfu_objects", nameObj);
            if (existing != null && rdmObject.getVersion() <= existing.getVersion()) {
                Log.i(TAG, "no need to upgrade the dfu: " + rdmObject);
                // Try to find binary file for the object
                if(existing.getBinaryUri() == null)
                    checkBinaryFile(existing);
            }
            else {
                if (existing != null &&
                        (rdmObject.getVersion() > existing.getVersion() ||
                        (!TextUtils.isEmpty(rdmObject.getUrl()) && !rdmObject.getUrl().equalsIgnoreCase(existing.getUrl())))) {
                    // Forced upgrade to a higher or different version
                    clearBinary(existing);
                    mRdmDataContractor.delete(existing);
                }

                mRdmDataContractor.insert(rdmObject);
                checkBinaryFile((RdmDfuObject) rdmObject);
            }
        }
    }

    /**
     * Removes everything tied to a record before it is deleted. This covers the copied asset in
     * the device folder (only when a binary URI was recorded), the file at its file URI, and its
     * download manager entry.
     */
    private void clearBinary(RdmDfuObject obj) {

        // Delete binary file in the device folder
        if(obj.getBinaryUri() != null) {
            String filename = obj.getFileName();
            String path = binaryPath(filename);
            clearFile(path);
        }
        // Delete file referenced by the file uri
        clearFile(obj.getFileUri());
        // Cleanup download manager
        getDownloadMgr().resetDownload(obj.getDownloadId());
    }

    /**
     * A null path or a missing file is a no-op; the result of delete is not checked.
     */
    public void clearFile(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
                Log.v(TAG, "deleted downloaded file at path " + path);
            }
        }
    }

    /**
     * Canonicalising both paths resolves ".." and symbolic links before the prefix test. The name
     * must land strictly inside the folder, so the folder itself or a sibling such as "device2" is
     * rejected. Example: "../x.bin" resolves to files/x.bin, which fails the test, so null is
     * returned.
     */
    private String binaryPath(String name) {
        if (name == null)
            return null;
        try {
            File base = new File(mBinaryFolder).getCanonicalFile();
            File file = new File(base, name).getCanonicalFile();
            if (file.getPath().startsWith(base.getPath() + File.separator))
                return file.getPath();
        } catch (IOException e) {
            Log.e(TAG, "unable to resolve binary path for : " + name, e);
            return null;
        }
        Log.w(TAG, "binary file name outside device folder: " + name);
        return null;
    }

    private boolean checkBinaryFile(RdmDfuObject rdmObject) {
        Log.d(TAG, "checking for binary file: "+rdmObject);

        // Work happens only for records with no binary yet. A file URI takes priority over a URL,
        // which takes priority over a bundled file name. The result tells init whether work was
        // started: true when a task ran, a download was queued or an asset was copied.
        if (rdmObject.getBinaryUri() == null) {
            if (rdmObject.getFileUri() != null) {
                TaskType taskType = getDfuTaskType(rdmObject);
                taskType.execute();
                return true;
            } else if (rdmObject.getUrl() != null) {
                queueDownloadTask(rdmObject);
                return true;
            } else if (rdmObject.getFileName() != null) {
                // Unlike the other two branches, the asset copy runs synchronously, and a failed
                // copy falls through to false.
                Uri assetUri = moveAsset(rdmObject.getFileName());
                if (assetUri != null) {
                    rdmObject.setBinaryUri(assetUri.toString());
                    mRdmDataContractor.update(rdmObject);
                    return true;
                }
            }
        }

        return false;
    }

    public void queueDownloadTask(RdmDfuObject dfuObject){
        getDownloadMgr().addToQueue(dfuObject);
    }

    /**
     * Each call builds a new task bound to this manager.
     */
    public TaskType getDfuTaskType(RdmObject obj) {
        return new DfuTaskType(mContext, obj, this);
    }

    /**
     * The raw resource name is the file name up to its first dot, while the copy keeps the full
     * name. For example, "abc.bin" reads resource "abc" and writes files/device/abc.bin. A missing
     * resource gives identifier 0, whose NotFoundException is caught. Any failure returns null and
     * replaces any earlier file.
     */
    private Uri moveAsset(String name) {
        Log.d(TAG, "asset request for : "+name);
        String devName = name.split("\\.")[0];
        Log.d(TAG, "asset request for : "+devName);

        OutputStream fos = null;
        Uri assetUri = null;

        int assetResId = mContext.getResources().getIdentifier(devName, "raw", mContext.getPackageName());
        try (InputStream is = mContext.getResources().openRawResource(assetResId)) {
            File dir = new File(mBinaryFolder);
            dir.mkdirs();
            String assetPath = binaryPath(name);
            if (assetPath == null)
                throw new IOException("invalid asset name: " + name);
            File assetFile = new File(assetPath);
            if (assetFile.exists())
                assetFile.delete();
            assetFile.createNewFile();

            fos = new FileOutputStream(assetFile);
            byte[] buffer = new byte[1024];
            int len;

            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            fos.close();
            // assetUri is set only after the copy has finished and the stream is closed. The
            // authority must match a FileProvider declared for the app, otherwise getUriForFile
            // throws.
            assetUri = FileProvider.getUriForFile(mContext, "com.amazon.rdm.fileprovider", assetFile);

        } catch (IOException | Resources.NotFoundException e) {
            Log.e(TAG, "unable to move asset for device : "+devName, e.fillInStackTrace());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return assetUri;
    }

    /**
     * quitSafely lets tasks already due finish before the looper stops. Tasks posted after this
     * are not run.
     */
    public void cleanup() {
        if (mArcusManager != null) {
            mContext.unregisterReceiver(mSyncModReceiver);
            mContext.unregisterReceiver(mSyncUnmodReceiver);
            mContext.unregisterReceiver(mSyncThrottleReceiver);
            mArcusManager.cleanup();
        }
        mHandlerThread.quitSafely();
    }

    /**
     * Reads the store on the caller's thread. It returns null both when no record matches and when
     * the record has no binary yet.
     */
    public String getFirmware(JSONObject nameObject) {
        RdmDfuObject obj = (RdmDfuObject) mRdmDataContractor.getObject("dfu_objects", nameObject);
        if (obj == null)
            return null;
        return obj.getBinaryUri();
    }

    public int getVersion(JSONObject nameObject) {
        RdmObject obj = mRdmDataContractor.getObject("dfu_objects", nameObject);
        if (obj == null)
            return INVALID_VERSION;
        return obj.getVersion();
    }

    /**
     * The download manager is looked up from the helper on every call rather than cached.
     */
    private RdmDownloadManager getDownloadMgr()
    {
        return mRdmContentManagerHelper.getRdmDownloadManager();
    }
}
