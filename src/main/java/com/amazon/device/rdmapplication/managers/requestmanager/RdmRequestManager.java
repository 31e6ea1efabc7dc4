/*
 * Routes remote-device requests to locally registered protocol adapters and decides when a silent
 * firmware update (DFU) may start. Adapters register through initializeProtocolAdapter, whose JSON
 * capability resource fills two maps: one from action to package names, and one from package name
 * to adapter info with the devices each action supports. handleRequest and handleRequestComplete
 * post work onto one handler thread. There, checkAndHandleRequest picks the first matching
 * adapter, may answer GET_DEVICE_INFO from the RemoteInfoManager cache or chain a START_DFU, and
 * hands an RdmJob to the RequestReadyInterface callback. One in-flight DFU is tracked by
 * mPendingDFUTask and mPendingDFUTaskPaService, which caller threads also read and clear directly.
 * init must run before any posted request executes, because those paths call the content manager,
 * the remote info manager and the callback.
 */
package com.amazon.device.rdmapplication.managers.requestmanager;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemProperties;
import android.util.Log;

import com.amazon.device.rdmapplication.ProtocolAdapterInfo;
import com.amazon.device.rdmapplication.RdmJob;
import com.amazon.device.rdmapplication.RemoteDeviceIdentifier;
import com.amazon.device.rdmapplication.managers.contentmanager.RdmContentManager;
import com.amazon.device.rdmapplication.managers.remoteinfomanager.RemoteController;
import com.amazon.device.rdmapplication.managers.remoteinfomanager.RemoteInfoManager;
import com.amazon.device.rdmapplication.utils.Utils;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles interaction with the local Protocol Adapters. It dispatches
 * remote device actions and firmware update requests to the Protocol Adapter
 * registered for them.
 *
 */
public class RdmRequestManager {

    private static final String TAG = "RdmRequestManager";

    /**
     * Read through SystemProperties: the DFU key is honoured only on builds whose tags lack
     * "release", while the logging key is checked on every request to drop REMOTE_LOGGING.
     */
    private static final String SYS_PROPERTY_DISABLED_SILENT_DFU = "persist.sys.rdm.DISABLE_DFU";
    private static final String SYS_PROPERTY_DISABLED_LOGGING = "persist.sys.rdm.DISABLE_LOGGING";
    private static final String HANDLER_THREAD_NAME = "RDMServRequestHandler";

    /**
     * Maps each action string to the package names of the adapters that declare it, in
     * registration order; getProtocolAdapter walks this list and takes the first adapter that
     * matches the remote. Both maps are changed only inside runnables posted to mHandler.
     */
    private ConcurrentHashMap<String, List<String>> mActionPAPackageMap;
    /**
     * Maps a package name, taken from the bundle's RDM_SERVICE_PACKAGE_NAME, to its parsed adapter
     * info; an entry appears only after its whole capability JSON has parsed.
     */
    private ConcurrentHashMap<String, ProtocolAdapterInfo> mPackagePAMap;

    private Context mContext;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private RemoteInfoManager mRemoteInfoMgr;
    private RdmContentManager mContentMgr;
    private RequestReadyInterface mServiceCallback;
    /**
     * Together with mPendingDFUTaskPaService, marks the single DFU in flight and the service that
     * owns it. It is set by initiateDFUTask or when a START_DFU job is built. It is cleared by
     * handleResetConnection, by handlePAError for the owning service, and when a START_DFU or
     * dfu_updated completion arrives.
     */
    private AtomicBoolean mPendingDFUTask;
    private String mPendingDFUTaskPaService;
    /**
     * True on builds whose tags lack "release"; this allows downgrade_dfu requests and enables the
     * property that disables silent DFU.
     */
    private boolean mAllowDfuDowngrade = false;

    /**
     * Class Constructor.
     *
     * @param context the context used for package and system access.
     */
    public RdmRequestManager(Context context) {
        mContext = context;
        mActionPAPackageMap = new ConcurrentHashMap<String, List<String>>();
        mPackagePAMap = new ConcurrentHashMap<String, ProtocolAdapterInfo>();
        // Every posted request, completion, registration and cleanup runs in order on this one
        // thread, so map updates never interleave with lookups.
        mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mPendingDFUTask = new AtomicBoolean(false);
        mAllowDfuDowngrade = !(Build.TAGS.contains("release"));
    }

    /**
     * Initialize the Request Manager with the reference to the Content manager and handler
     *
     * @param contentMgr
     * @param remoteInfoMgr
     * @param serviceCallback
     */
    public void init(RdmContentManager contentMgr, RemoteInfoManager remoteInfoMgr, RequestReadyInterface serviceCallback) {
        // Must be called before the first posted request runs, because the handler-thread paths
        // call these three objects directly.
        mContentMgr = contentMgr;
        mRemoteInfoMgr = remoteInfoMgr;
        mServiceCallback = serviceCallback;
    }


    /**
     * Only forwards to the callback's onCleanup; the maps and DFU flags are left as they are.
     */
    public void cleanup() {
        if (mServiceCallback != null) {
            mServiceCallback.onCleanup();
        }
    }

    /**
     * Returns at once; the request is resolved later on the handler thread, with version and
     * battery level passed as 0, meaning unknown.
     */
    public void handleRequest(final Intent intent, final RemoteDeviceData data) {
        Log.d(TAG, "handleRequest..." + "action[" + intent + "]");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkAndHandleRequest(intent, data);
            }
        });
    }

    /**
     * Queued behind any work already posted, so a completion is processed after the requests
     * handed in before it.
     */
    public void handleRequestComplete(final Intent intent, final RemoteDeviceInfo remote, final boolean error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkAndHandleRequestComplete(intent, remote, error);
            }
        });
    }

    /**
     * Runs on the caller's thread rather than the handler, so the DFU slot is already free for any
     * check made after this returns.
     */
    public void handleResetConnection() {
        // clear the pending DFU task
        mPendingDFUTask.set(false);
        mPendingDFUTaskPaService = null;
    }


    /**
     * The bundle is parsed on the handler thread, so requests posted after this call see the
     * adapter once its capabilities have parsed.
     */
    public void initializeProtocolAdapter(final String packageName, final Bundle bundle) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "initializeProtocolAdapter for package:" + packageName);
                handleProtocolAdapterInit(packageName, bundle);
            }
        });
    }

    /**
     * Frees the DFU slot only when the failed adapter's service is the one that claimed it; a
     * failure in any other adapter leaves a running DFU marked. Runs on the caller's thread.
     */
    public void handlePAError(final ProtocolAdapterInfo pa) {
        if ((pa != null) && (pa.getPackageName() != null)) {
            Log.i(TAG, "Handling crashed PA Service.." + "mPendingDFUTaskPaService:" + mPendingDFUTaskPaService + ",pa.getServiceName():" + pa.getServiceName() + ",mPendingDFUTask.get():" + mPendingDFUTask.get());
            if (mPendingDFUTask.get()) {
                if (pa.getServiceName().equals(mPendingDFUTaskPaService)) {
                    Log.i(TAG, "Reset pending DFU task");
                    mPendingDFUTask.set(false);
                    mPendingDFUTaskPaService = null;
                }
            }
        } else {
            Log.e(TAG, "Error in handling PA crash");
        }
    }

    /**
     * Claims the DFU slot for pa's service and returns true, or returns true without change when
     * that same service already holds the slot. Returns false when another service holds it, or
     * when pa or its package name is null. Example: the slot is held by service A; A asks again
     * and gets true; B asks and gets false.
     */
    public synchronized boolean initiateDFUTask(final ProtocolAdapterInfo pa) {
        boolean dfuInitiated = false;
        if ((pa != null) && (pa.getPackageName() != null)) {
            // Check if a DFU handle is being handled
            if (mPendingDFUTask.get()) {
                // Identify if the DFU task request matches the initial DFU task
                // requested PA.
                // If this is the case, inform the PA of the pending task, otherwise
                // reject the request
                if (pa.getServiceName().equals(mPendingDFUTaskPaService)) {
                    Log.i(TAG, "DFU task already updated for the task");
                    dfuInitiated = true;
                } else {
                    Log.i(TAG, "DFU task already in progress");
                }
            } else {
                Log.i(TAG, "initiateDFUTask.." + "mPendingDFUTaskPaService:" + mPendingDFUTaskPaService + ",pa.getServiceName():" + pa.getServiceName() + ",mPendingDFUTask.get():" + mPendingDFUTask.get());
                mPendingDFUTask.set(true);
                mPendingDFUTaskPaService = pa.getServiceName();
                dfuInitiated = true;
            }
        } else {
            Log.e(TAG, "Error in initiateDFUTask");
        }

        return dfuInitiated;
    }

    /**
     * Unregisters an adapter on the handler thread. Its entry is removed from the package map
     * first, then its package name is taken out of the list for every action it declared. Null or
     * empty names are logged and ignored.
     */
    public void cleanupPackage(final String packageName) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "cleanupPackage for package:" + packageName);
                if ((packageName != null) && (packageName.length() > 0)) {
                    ProtocolAdapterInfo pa = mPackagePAMap.remove(packageName);

                    if (pa != null) {
                        List<String> actions = pa.getActions();
                        List<String> packages;
                        for (String action : actions) {
                            packages = mActionPAPackageMap.get(action);
                            Log.d(TAG, "package removed " + "packageName:[" + packageName + "]");
                            packages.remove(packageName);
                        }
                    }
                } else {
                    Log.e(TAG, "Invalid package name");
                }
            }
        });

    }

    /**
     * Reads the flag without locking, so the answer can change right after it is returned.
     */
    public boolean isDfuInSession() {
        return mPendingDFUTask.get();
    }

    /**
     * Reads the capability resource referenced by the bundle entry as a string.
     *
     * @param packageName package owning the resource
     * @param bundle      metadata bundle holding the resource id
     * @param type        key of the resource id in the bundle
     * @return the resource content, or null if it can't be read
     */
    private String readPACapabilityFromBundle(String packageName, Bundle bundle, String type) {
        String jsonString = null;

        Log.d(TAG, "readPACapabilityFromBundle");

        if (bundle == null) {
            Log.e(TAG, "Null bundle");
        } else {
            // A missing key yields 0, which the check below rejects along with negative ids.
            int resourceId = bundle.getInt(type, 0);

            if (resourceId <= 0) {
                Log.e(TAG, "Invalid PA capability");
            } else {
                // The resource is looked up in servicePackage's resources, which may differ from
                // the package name stored inside the bundle.
                InputStream is = readRawResource(mContext.getPackageManager(), packageName, resourceId);
                try {
                    jsonString = readStream(is);
                } catch (IOException e) {
                    Log.e(TAG, "cannot deserialize device capability", e);
                }
            }
        }

        return jsonString;
    }

    /**
     * Returns null when id is 0, the package is not installed, or no resources come back; the
     * caller passes that null to readStream, which returns null for it.
     */
    private InputStream readRawResource(PackageManager packageManager, String packageName, int id) {

        InputStream rawResourceInputStream = null;

        Log.d(TAG, "readRawResource");

        if (id == 0) {
            Log.e(TAG, "Invalid id for resource");
        } else {
            Resources resources = null;

            try {
                resources = packageManager.getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "not able to find the resource for " + packageName, e);
                return rawResourceInputStream;
            }

            if (resources == null) {
                Log.e(TAG, "no resource found at " + packageName);
            } else {
                rawResourceInputStream = resources.openRawResource(id);
            }
        }

        return rawResourceInputStream;
    }

    /**
     * Returns null for a null stream; otherwise returns the whole content with line terminators
     * removed. Closing the reader in try-with-resources also closes the stream. Bytes are decoded
     * with the platform default charset.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        String returnString = null;

        Log.d(TAG, "readStream");

        if (inputStream != null) {
            StringBuilder sb = new StringBuilder();

            try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                // Lines are joined with no separator, so a capability spread over several lines
                // comes back as one line; JSON parsing still works because line breaks between
                // tokens carry no meaning.
                for (String line = br.readLine(); line != null; line = br.readLine()) sb.append(line);
            }

            returnString = sb.toString();
        }

        return returnString;
    }

    /**
     * Registers a Protocol Adapter and the actions and devices it declares.
     *
     * @param servicePackage package holding the capability resource
     * @param bundle         Protocol Adapter metadata
     */
    private void handleProtocolAdapterInit(String servicePackage, Bundle bundle) {
        if (bundle == null) {
            Log.e(TAG, "Invalid Protocol Adapter data");
        } else {
            Log.d(TAG, "handleProtocolAdapterInit.." + "servicePackage:" + servicePackage);
            // read the package name and service name
            String packageName = bundle.getString("RDM_SERVICE_PACKAGE_NAME");
            // These two strings identify the adapter: the package name becomes the key in both
            // maps, and the service name is what the DFU slot records.
            String serviceName = bundle.getString("RDM_SERVICE_NAME");


            // Check for package and service name.
            if ((packageName != null) && (serviceName != null)) {
                ProtocolAdapterInfo pa = new ProtocolAdapterInfo();
                pa.addPackageName(packageName);
                pa.addServiceName(serviceName);

                // Reads the raw resource whose id is stored under RDM_PA_CAPABILITIES; a null or
                // empty result drops the registration.
                String fullConfig = readPACapabilityFromBundle(servicePackage,
                        bundle, "RDM_PA_CAPABILITIES");
                // read service capability from the bundle.
                if ((fullConfig != null) && (fullConfig.length() > 0)) {
                    try {
                        // The expected shape is an object whose actions array holds objects, each
                        // with an action string and an optional devices array of objects with
                        // integer pid and vid.
                        JSONObject jsonObject = new JSONObject(fullConfig);
                        // A missing "actions" key, or a malformed action or device, throws
                        // JSONException; the catch below then returns before the protocol adapter
                        // is stored.
                        JSONArray jsonActions = (JSONArray) jsonObject.get("actions");

                        // An empty actions array rejects the adapter before any map is changed.
                        if ((jsonActions == null) || (jsonActions.length() <= 0)) {
                            Log.e(TAG, "No actions supported for this Protocol Adapter");
                            return;
                        }

                        // Each action is added to mActionPAPackageMap as soon as it is parsed,
                        // before pa reaches mPackagePAMap; getProtocolAdapter skips any name that
                        // has no package entry.
                        for (int i = 0; i < jsonActions.length(); i++) {
                            JSONObject jsonAction = (JSONObject) jsonActions.get(i);
                            String actionStr = jsonAction.getString("action");
                            pa.addActions(actionStr);
                            if (mActionPAPackageMap.containsKey(actionStr)) {
                                // add current packages
                                List<String> packages = mActionPAPackageMap.get(actionStr);
                                // ConcurrentHashMap holds no null values, so this branch runs only
                                // if the key was removed between containsKey and get.
                                if (packages == null) {
                                    mActionPAPackageMap.put(actionStr,
                                            new ArrayList<String>(Arrays.asList(packageName)));
                                    Log.d(TAG, "Action1 :[" + actionStr + "] added for package " + "name:[" + packageName + "]");
                                } else {
                                    packages.add(packageName);
                                    Log.d(TAG, "Action3 :[" + actionStr + "] added for package " + "name:[" + packageName + "]");
                                }
                            } else {
                                mActionPAPackageMap.put(actionStr,
                                        new ArrayList<String>(Arrays.asList(packageName)));
                                Log.d(TAG, "Action2 :[" + actionStr + "] added for package " + "name:[" + packageName + "]");
                            }

                            // Devices are recorded per action, so the same pid and vid pair can be
                            // listed under several actions.
                            if (jsonAction.has("devices")) {
                                JSONArray jsonDevices = jsonAction.getJSONArray("devices");
                                if ((jsonDevices != null) && (jsonDevices.length() > 0)) {
                                    for (int j = 0; j < jsonDevices.length(); j++) {
                                        JSONObject jsonDevice = (JSONObject) jsonDevices.get(j);
                                        int pid = jsonDevice.getInt("pid");
                                        int vid = jsonDevice.getInt("vid");
                                        // The identifier is built with pid first, then vid;
                                        // compareRemote in getProtocolAdapter later tests a remote
                                        // against these per-action entries.
                                        RemoteDeviceIdentifier rd = new RemoteDeviceIdentifier(pid, vid);
                                        pa.addRemoteDevice(actionStr, rd);
                                        Log.d(TAG, "Category added:" + jsonDevices.get(j));
                                    }
                                }
                            }

                        }
                        Log.d(TAG, "Actions: " + jsonActions.length());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    Log.d(TAG, "Adding PA to packagePAmAP for packageName:" + packageName + ",pa:[" + pa + "]");
                    // Reached only when every action and device has parsed; registering the same
                    // package again replaces the earlier info in this map.
                    mPackagePAMap.put(packageName, pa);
                } else {
                    Log.e(TAG, "Invalid PA capability config");
                }
            } else {
                Log.e(TAG, "Invalid Protocol Adapter");
            }
        }
    }

    /**
     * Handles a protocol adapter's reply on the handler thread. It releases the DFU slot when the
     * reply concerns a DFU. For a successful GET_DEVICE_INFO, it caches the remote's details and
     * then either chains a silent DFU or returns the info to the client. Replies for other actions
     * produce no callback.
     */
    private void checkAndHandleRequestComplete(Intent intent, RemoteDeviceInfo deviceInfo, boolean error) {

        Log.i(TAG, "checkAndHandleRequestComplete and deviceInfo: " + deviceInfo + ", error:" + error);

        if ((intent == null) || (intent.getAction() == null)) {
            Log.e(TAG, "Invalid Request complete received");
        } else {
            String action = intent.getAction();

            if (action == null) {
                Log.e(TAG, "Request complete returned with invalid intent action");
            } else {
                // If the action was to start a DFU, ensure the
                // pending task flags are cleared.
                boolean isDFUUpdated = intent.getBooleanExtra("dfu_updated", false);

                Log.d(TAG, "checkAndHandleRequestComplete.." + "action:" + action + ",isDFUUpdated:" + isDFUUpdated);

                // The slot is released before the error check, so a failed START_DFU also frees
                // it.
                if (isDFUUpdated || "START_DFU".equals(action)) {
                    Log.d(TAG, "Cleaning up pending tasks");
                    mPendingDFUTask.set(false);
                    mPendingDFUTaskPaService = null;
                }

                if (!error && deviceInfo != null && deviceInfo.getRemoteData() != null) {

                    Log.i(TAG, "device firmware version: " + deviceInfo.getFirmwareVersion() + " & available version " + mContentMgr.getAvailableVersion(deviceInfo) + ", dfuUdpated:" + isDFUUpdated);

                    RemoteDeviceData data = deviceInfo.getRemoteData();

                    // if GET_DEVICE_INFO, store data locally
                    if ("GET_DEVICE_INFO".equals(action)) {
                        // Updating in memory (if present) or creating a new structure
                        RemoteController rc = new RemoteController();
                        rc.macAddress = data.getAddress();
                        rc.serialNumber = deviceInfo.getSerialNumber();
                        rc.firmwareVersion = deviceInfo.getFirmwareVersion();
                        rc.batteryLevel = deviceInfo.getBatteryLevel();
                        // The cache is updated before the DFU decision, so later GET_DEVICE_INFO
                        // requests for this MAC address can be answered from it.
                        mRemoteInfoMgr.updateRemoteDeviceInfo(rc);

                        boolean disabledSilentDFU = false;
                        // Callers opt out of the chained update by setting SHOULD_START_DFU to
                        // false; when the extra is absent it defaults to true.
                        boolean shouldStartDFU = intent.getBooleanExtra("SHOULD_START_DFU", true);

                        if (!Build.TAGS.contains("release")) {
                            // Only non-release builds honour the property disabling silent DFU
                            disabledSilentDFU = SystemProperties.getBoolean(SYS_PROPERTY_DISABLED_SILENT_DFU, false);
                            Log.d(TAG, "checkAndHandleRequestComplete.." + "isNewFirmwareAvailable(deviceInfo, rc.firmwareVersion) :" + isNewFirmwareAvailable(deviceInfo, rc.firmwareVersion) + "isHostDfuReady() :" + isHostDfuReady() + "disabledSilentDFU:" + disabledSilentDFU + "mPendingDFUTask.get():" + mPendingDFUTask.get() + "isMediaPlaying(mContext): " + Utils.isMediaPlaying(mContext) + "shouldStartDFU: " + shouldStartDFU);
                        }

                        // Start a DFU if newer firmware is available, otherwise send back remote info
                        Log.d(TAG, "Sending local remote info to be sent back to client : " + rc);
                        // All six conditions must hold to start a DFU: the caller allows it, newer
                        // firmware exists, setup and DCS are done, the property does not disable
                        // it, no DFU is pending, and no media is playing. Example: reported
                        // version 10, available version 12, everything else clear, so START_DFU is
                        // posted instead of returning the info.
                        if (shouldStartDFU && isNewFirmwareAvailable(deviceInfo, rc.firmwareVersion) && isHostDfuReady() &&
                                !disabledSilentDFU && !mPendingDFUTask.get() && !Utils.isMediaPlaying(mContext))
                        {
                            Log.d(TAG, "Check and Start DFUs");
                            final Intent newIntent = new Intent();
                            newIntent.setAction("START_DFU");

                            // Posting runs the DFU request after the current work, through the
                            // same checks as an external START_DFU, with the reported firmware
                            // version and battery level as inputs.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkAndHandleRequest(newIntent, deviceInfo.getRemoteData(), rc.firmwareVersion, deviceInfo.getBatteryLevel());
                                }
                            });
                        } else {
                            Log.d(TAG, "Sending remote info back to client");
                            // The client gets the info only when no DFU is chained.
                            mServiceCallback.onRemoteInfoReady(deviceInfo);
                        }
                    }
                } else {
                    // Errors, or a missing device info or remote data, end here with a log line
                    // and no callback.
                    Log.e(TAG, "Can't handle complete requests");
                }
            }
        }
    }

    /**
     * Returns the first registered adapter for the action whose compareRemote accepts the remote,
     * or null when the action is unknown or no adapter matches.
     */
    private ProtocolAdapterInfo getProtocolAdapter(String action, RemoteDeviceData remote) {
        Log.d(TAG, "getProtocolAdapter action:[" + action + "]" + " for remote device: [" + remote + "]");
        List<String> packages = mActionPAPackageMap.get(action);
        ProtocolAdapterInfo pa = null;

        if (packages != null) {
            for (String packageName : packages) {
                pa = mPackagePAMap.get(packageName);
                Log.d(TAG, "getProtocolAdapter.." + "packageName:[" + packageName + "]");
                // A package name with no adapter entry is logged and skipped; the search
                // continues.
                if ((pa != null) && (pa.compareRemote(action, remote))) {
                    Log.e(TAG, "Protocol adapter exist to handle action:[" + action + "]" + " for remote device: [" + remote + "]");
                    return pa;
                } else if (pa == null) {
                    Log.e(TAG, "getProtocolAdapter.." + "Protocol Adapter do not exist for [" + remote + "]");
                }
            }

            Log.e(TAG, "Protocol Adapter do not exist to handle action:[" + action + "]" + " for remote device: [" + remote + "]");
        } else {
            Log.e(TAG, "getProtocolAdapter packages do not exist");
        }
        return null;
    }

    /**
     * Plain requests pass 0 for both values: version 0 counts as unknown in
     * isNewFirmwareAvailable, and battery 0 skips the low-battery check.
     */
    private void checkAndHandleRequest(Intent intent, RemoteDeviceData remote) {
        checkAndHandleRequest(intent, remote, 0, 0);
    }

    /**
     * Resolves one request on the handler thread. It finds the adapter, gives GET_DEVICE_INFO,
     * START_DFU, unpair and REMOTE_WIPE special handling, and otherwise wraps the intent in an
     * RdmJob for onRequestReady. Each rejection goes to onRequestError, except a null intent, a
     * dropped REMOTE_LOGGING and a duplicate START_DFU, which are only logged.
     */
    private void checkAndHandleRequest(final Intent intent,
                                       final RemoteDeviceData remote,
                                       final int currentVersion, final int batteryLevel) {
        if (intent == null) {
            Log.e(TAG, "Invalid Request received");
        } else if ((SystemProperties.getBoolean(SYS_PROPERTY_DISABLED_LOGGING, false) ||
                mPendingDFUTask.get()) &&
                intent.getAction().equals("REMOTE_LOGGING")) {
            // Reached for REMOTE_LOGGING while the logging property is set or any DFU is pending;
            // the request is dropped.
            Log.d(TAG, "Do not handle Remote logging when disabled logging " +
                    " flag is enabled");
        } else {
            Log.d(TAG, "checkAndHandleRequest.." + "remote device:[" + remote + "], " + "action:[" + intent.getAction() + "]");
            String macAddress = remote.getAddress();
            String action = intent.getAction();
            // Built from the request's remote data; it is passed to onRequestError or
            // onRemoteInfoReady, not into the job.
            final RemoteDeviceInfo deviceInfo = new RemoteDeviceInfo(remote);

            ProtocolAdapterInfo pa = getProtocolAdapter(action, remote);

            // check if protocol adapter is available.
            if (pa == null) {
                Log.e(TAG, "Protocol Adapter do not exist for action:" + intent.getAction() + ", for device:" + remote);
                mServiceCallback.onRequestError(action, deviceInfo);
            } else {

                String packageName = pa.getPackageName();

                if ((packageName != null) && (packageName.length() > 0)) {
                    // The available version comes from the content manager; the firmware version
                    // set here is the caller's currentVersion, which is 0 for plain requests.
                    final int availableVersion = mContentMgr.getAvailableVersion(deviceInfo);
                    Log.d(TAG, "checkAndHandleRequest.." + "availableVersion:" + availableVersion + ", currentVersion:" + currentVersion);
                    deviceInfo.setAvailableVersion(availableVersion);
                    deviceInfo.setFirmwareVersion(currentVersion);

                    if ("GET_DEVICE_INFO".equals(action)) {

                        Log.d(TAG, "Checking for remote information internally");
                        // Looks up details cached by an earlier successful GET_DEVICE_INFO
                        // completion.
                        final RemoteController rc = mRemoteInfoMgr.getRemoteDeviceInfo(macAddress);

                        if (rc != null) {
                            Log.d(TAG, "Handling Sending local remote info to be sent back to client : " + rc);

                            boolean disabledSilentDFU = false;
                            boolean shouldStartDFU = intent.getBooleanExtra("SHOULD_START_DFU", true);

                            // mAllowDfuDowngrade matches the build-tag test used in
                            // checkAndHandleRequestComplete, so both paths treat the property
                            // alike.
                            if (mAllowDfuDowngrade) {
                                // Only non-release builds honour the property disabling silent DFU
                                disabledSilentDFU = SystemProperties.getBoolean(SYS_PROPERTY_DISABLED_SILENT_DFU, false);
                                Log.d(TAG, "checkAndHandleRequest.." + "isNewFirmwareAvailable(deviceInfo, rc.firmwareVersion) :" + isNewFirmwareAvailable(deviceInfo, rc.firmwareVersion) + "isHostDfuReady() :" + isHostDfuReady() + "disabledSilentDFU:" + disabledSilentDFU + "mPendingDFUTask.get():" + mPendingDFUTask.get() + "isMediaPlaying(mContext): " + Utils.isMediaPlaying(mContext) + "shouldStartDFU:" + shouldStartDFU);
                            }
                            // Uses the same six conditions as checkAndHandleRequestComplete, but
                            // tested against the cached firmware version. When they hold, the
                            // request is replaced by a posted START_DFU and no reply is sent for
                            // it.
                            if (shouldStartDFU && isNewFirmwareAvailable(deviceInfo, rc.firmwareVersion) && isHostDfuReady() &&
                                    !disabledSilentDFU && !mPendingDFUTask.get() && !Utils.isMediaPlaying(mContext)) {
                                Log.d(TAG, "Handling Check and Start DFU");
                                final Intent newIntent = new Intent();
                                newIntent.setAction("START_DFU");

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkAndHandleRequest(newIntent, deviceInfo.getRemoteData(), rc.firmwareVersion, deviceInfo.getBatteryLevel());
                                    }
                                });
                                return;
                            }

                            // during a pending DFU, pass the request on to the protocol adapter
                            if (mPendingDFUTask.get()) {
                                Log.i(TAG, "Handling RDM_ACTION_GET_REMOTE_INFO during a pending DFU");
                                // mark the request so the protocol adapter knows a DFU is pending
                                intent.putExtra("check_dfu", true);
                            } else {
                                // The request is answered from the cache only when a positive
                                // version is cached; otherwise it goes to the adapter like an
                                // uncached one. The cached serial number is used only if the
                                // device info has none.
                                if (rc.firmwareVersion > 0) {
                                    Log.i(TAG, "Handling RDM_ACTION_GET_REMOTE_INFO internally");
                                    deviceInfo.setFirmwareVersion(rc.firmwareVersion);
                                    if (deviceInfo.getSerialNumber() == null || deviceInfo.getSerialNumber().isEmpty()) {
                                        deviceInfo.setSerialNumber(rc.serialNumber);
                                    }
                                    deviceInfo.setBatteryLevel(rc.batteryLevel);
                                    mServiceCallback.onRemoteInfoReady(deviceInfo);
                                    return;
                                }
                                // else get the remote info from the protocol adapter
                            }
                        } else {
                            Log.d(TAG, "Remote info not present");
                        }
                    } else if ("START_DFU".equals(action)) {
                        // Only one DFU runs at a time; a second START_DFU is dropped without a
                        // callback.
                        if (mPendingDFUTask.get()) {
                            Log.e(TAG, "A DFU task is already in progress");
                            return;
                        }
                        // hide_dfu_ux relaxes the readiness test to DCS settings only;
                        // downgrade_dfu skips both the newer-firmware test and the firmware Uri.
                        boolean forcedDfu = intent.getBooleanExtra("hide_dfu_ux", false);
                        boolean downgradeDFU = intent.getBooleanExtra("downgrade_dfu", false);

                        Log.d(TAG, "Handling RDM_ACTION_START_DFU.." + "hideUX.." + "forcedDfu:" + forcedDfu);

                        // Downgrades are refused on release-tagged builds.
                        if (!mAllowDfuDowngrade && downgradeDFU) {
                            Log.e(TAG, "Downgrade DFU can't proceed for user builds");
                            mServiceCallback.onRequestError(action, deviceInfo);
                            return;
                        } else if (!isHostDfuReady(forcedDfu) ||
                                (!downgradeDFU && !isNewFirmwareAvailable(deviceInfo, currentVersion))) {
                            // Reached when readiness fails or, without a downgrade, no newer
                            // firmware exists. Example: current 12, available 12, so
                            // isNewFirmwareAvailable is false and the request is refused.
                            Log.e(TAG, "DFU can't proceed now");
                            mServiceCallback.onRequestError(action, deviceInfo);
                            return;
                        }

                        Log.d(TAG, "Check for DFU");

                        // Battery 0 means unknown and passes; 1 to 15 is refused, so a level of 15
                        // blocks and 16 proceeds.
                        if ((batteryLevel != 0) && (batteryLevel <= 15)) {
                            Log.e(TAG, "Firmware update not possible when battery level is at r below minimum");
                            mServiceCallback.onRequestError(action, deviceInfo);
                            return;
                        }

                        Log.d(TAG, "Starting a DFU start for the remote device:[" + remote + "]");

                        if (!downgradeDFU) {

                            // A null Uri from the content manager means there is no image to send,
                            // so the request fails.
                            Uri uri = mContentMgr.getFirmwareUri(deviceInfo);
                            if (uri == null) {
                                Log.e(TAG, "Invalid firmware image");
                                mServiceCallback.onRequestError(action, deviceInfo);
                                return;
                            }
                            Log.d(TAG, "sending uri:" + uri);

                            // give the Uri permission
                            intent.setClipData(ClipData.newRawUri("", uri));
                            // The ClipData entry plus this flag pass read access along with the
                            // intent when it is delivered.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra("available_version", availableVersion);
                            // A nonzero current_version already on the intent is kept; otherwise
                            // the version given to this call is written, which may be 0.
                            int currentVersionIntentExtra = intent.getIntExtra("current_version", 0);
                            if (currentVersionIntentExtra == 0) {
                                intent.putExtra("current_version", currentVersion);
                            }

                            // Grant URI permission to the destination
                            mContext.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    } else if ("unpair".equals(action) ||
                            "REMOTE_WIPE".equals(action)) {
                        // Cached details are deleted before the request is forwarded, so the next
                        // GET_DEVICE_INFO for this address goes to an adapter.
                        mRemoteInfoMgr.deleteRemoteDeviceInfo(macAddress);
                    }

                    /*
                     * Generate a job by encapsulating the intent and the remote device data.
                     */
                    RdmJob job = new RdmJob(intent, remote);
                    // Every request that reaches here, including a GET_DEVICE_INFO with no usable
                    // cache, is sent as a job bound to the chosen adapter.
                    job.setProtocolAdapter(pa);

                    // If the command being sent is a start to a dfu task
                    // set the flags to reflect the DFU in progress.
                    if ("START_DFU".equals(action)) {
                        // The slot is claimed only after every check has passed, so a refused
                        // START_DFU never marks a DFU as in progress.
                        mPendingDFUTask.set(true);
                        mPendingDFUTaskPaService = pa.getServiceName();
                    }

                    // Delivering the job to the adapter is left to the callback.
                    mServiceCallback.onRequestReady(job);
                } else {
                    Log.e(TAG, "Invalid protocol adapter package");
                    mServiceCallback.onRequestError(action, deviceInfo);
                }
            }
        }
    }

    /**
     * True when an image is available (version above 0) and the current version is either unknown
     * (0 or less) or lower. Example: with available 12, current 10 or 0 gives true, and current 12
     * or 13 gives false; available 0 always gives false.
     */
    private boolean isNewFirmwareAvailable(RemoteDeviceInfo deviceInfo, int currentVersion) {
        int availableVersion = mContentMgr.getAvailableVersion(deviceInfo);

        Log.d(TAG, "Check for DFU.." + "availableVersion:" + availableVersion + ", currentVersion:" + currentVersion);
        return (availableVersion > 0) && ((currentVersion <= 0) || (currentVersion > 0 && currentVersion < availableVersion));
    }

    /**
     * A forced DFU needs only DCS settings to be done; a normal one also needs user setup to be
     * complete.
     */
    private boolean isHostDfuReady(boolean forcedDFU) {
        if (forcedDFU) {
            // Check if DCS is finished or not
            if (!Utils.isDCSSettingsDone(mContext)) {
                Log.e(TAG, "DFU can't proceed..forcedDfu");
                return false;
            }
        } else {
            return isHostDfuReady();
        }
        return true;
    }

    /**
     * Both user setup and DCS settings must be done.
     */
    private boolean isHostDfuReady() {
        boolean isHostDfuReady = false;
        // check if setup complete and DCS is done
        if ((Utils.isUserSetupComplete(mContext)) && (Utils.isDCSSettingsDone(mContext))) {
            isHostDfuReady = true;
        } else {
            Log.e(TAG, "DFU can't proceed");
        }
        return isHostDfuReady;
    }

    /**
     * Callbacks into the owning service. Apart from onCleanup, the callbacks this class invokes
     * are called on the handler thread.
     */
    public interface RequestReadyInterface {
        public void onInitiateUX(Intent intent);

        public void onRemoteInfoReady(RemoteDeviceInfo deviceInfo);

        public void onRequestReady(RdmJob job);

        public void onRequestError(String action, RemoteDeviceInfo deviceInfo);

        public void onJobListEmpty();

        public void onCleanup();
    }

}
