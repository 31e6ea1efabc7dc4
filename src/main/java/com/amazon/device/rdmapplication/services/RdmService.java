/*
 * Runs a background Android service that takes remote-device action requests and routes them to
 * protocol adapter services. Clients bind to get the IRemoteManager binder, register callbacks and
 * queue requests. Requests run on a request handler thread and go to the request manager, which
 * hands ready jobs back through mRequestCallback. Those jobs run on a second, adapter handler
 * thread that binds each adapter on demand and caches the binding in mPackageServiceBinderMap.
 * Adapter replies and errors go back to the request manager, to the client callbacks, and out as
 * permission-guarded broadcasts. onCreate must run first, since it builds the managers, threads,
 * lists and map that every other path uses.
 */
package com.amazon.device.rdmapplication.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

import com.amazon.device.rdmapplication.ProtocolAdapterInfo;
import com.amazon.device.rdmapplication.RdmJob;
import com.amazon.device.rdmapplication.managers.contentmanager.RdmContentManager;
import com.amazon.device.rdmapplication.managers.downloadmanager.RdmDownloadManager;
import com.amazon.device.rdmapplication.managers.remoteinfomanager.RemoteController;
import com.amazon.device.rdmapplication.managers.remoteinfomanager.RemoteInfoManager;
import com.amazon.device.rdmapplication.managers.requestmanager.RdmRequestManager;
import com.amazon.device.rdmapplication.utils.Utils;
import com.amazon.device.rdmframework.IPAEventCallback;
import com.amazon.device.rdmframework.IProtocolAdapter;
import com.amazon.device.rdmframework.IRMgrInfoCallback;
import com.amazon.device.rdmframework.IRemoteManager;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;
import com.google.common.collect.MapMaker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main remote manager task class. Handles initialization/disable and action requests.
 */
public class RdmService extends Service {
	private static final String TAG = "RdmService";
	private static final String HANDLER_THREAD_NAME = "RDMServiceHandler";
	/**
	 * A separate thread keeps adapter dispatch and the delayed logging runs apart from request
	 * intake on HANDLER_THREAD_NAME.
	 */
	private static final String PA_HANDLER_THREAD_NAME = "PAServiceHandler";

	/**
	 * Broadcast once a logging request finishes, is skipped or fails, with the device MAC under
	 * PARAM_MAC; only receivers holding DFU_PERMISSION get it.
	 */
	private static final String ACTION_REMOTE_ACTION_COMPLETED = "com.amazon.device.action.REMOTE_ACTION_COMPLETE";
	public static final String REMOTE_BATTERY_LEVEL_ACTION = "com.amazon.device.action.BATTERY_LEVEL";
	public static final String REMOTE_WIPE_COMPLETE_ACTION = "com.amazon.device.rdm.action.REMOTE_WIPE_COMPLETE";
	public static final String INTENT_ACTION_FORCED_DFU = "com.amazon.device.bluetoothdfu.action.FORCED_DFU";
	public static final String INTENT_ACTION_MANUAL_DFU = "com.amazon.device.bluetoothdfu.action.DFU";
	private static final String DFU_PERMISSION = "com.amazon.device.bluetoothdfu.permission.BLUETOOTH_DFU";
	/**
	 * One action serves both DFU broadcasts: EXTRA_DFU_STARTED is true from handleDfuStart and
	 * false from handleDfuComplete.
	 */
	private static final String DFU_ACTION = "com.amazon.device.DFU_ACTION";
	/**
	 * These event names reach handleDfuComplete but appear only in its log line, not in the
	 * broadcast.
	 */
	private static final String DFU_FAILURE_EVENT = "dfuFailure";
	private static final String DFU_SUCCESS_EVENT = "dfuSuccess";

	public static final String EXTRA_BATTERY = "battery";
	private static final String EXTRA_DFU_STARTED = "started";
	public static final String PARAM_MAC = "mac";
	public static final String PARAM_PID = "pid";
	public static final String PARAM_VERSION = "version";
	public static final String PARAM_VID = "vid";

	/**
	 * Read only on builds whose Build.TYPE is not "user", where it replaces DELAY_LOG as the
	 * logging throttle.
	 */
	private static final String SYS_PROPERTY_DELAY_LOG = "persist.sys.rdm.DELAY_LOG_TIMER";
	// Device can be set for logging only once in this time.
	private static final long DELAY_LOG = 21600000;  // 6 hrs
	/**
	 * Delay between accepting a logging job and passing it to the adapter.
	 */
	private static final long DELAY_LOG_SESSION = 60000;  // 1 min
	// Default Battery Level if service can not get battery for device
	public static int INVALID_BATTERY_LEVEL = -1;

	/**
	 * Client callbacks, added and removed from binder threads while updateClients iterates; the
	 * copy-on-write list lets iteration run over a snapshot.
	 */
	private List<IRMgrInfoCallback> mClientCallbacks;
	private RdmContentManager mContentManager;
	private RdmDownloadManager mDownloadManager;
	private RdmRequestManager mRequestManager;
	private RemoteInfoManager mRemoteInfoManager;
	/**
	 * Set once initializePAList has scanned the installed packages; handleIntent rescans while it
	 * is false.
	 */
	private AtomicBoolean mPAInitialized;

	private HandlerThread mRequestHandlerThread;
	/**
	 * Serialises client requests, start commands and connection resets.
	 */
	private Handler mRequestHandler;
	private HandlerThread mPAServiceHandlerThread;
	/**
	 * Runs ready jobs, delayed logging runs and adapter binding.
	 */
	private Handler mPAServiceHandler;

	/**
	 * Live adapter bindings keyed by adapter info. The map has weak keys, and Guava compares weak
	 * keys by identity, so a lookup only matches the same ProtocolAdapterInfo instance that was
	 * stored. An entry can vanish once its key or value is no longer strongly reachable.
	 */
	private ConcurrentMap<ProtocolAdapterInfo, ProtocolBinderConnection> mPackageServiceBinderMap;

	/**
	 * mAdapter stays null until onServiceConnected; mConnection is set to null after unbinding so
	 * it is never unbound twice.
	 */
	class ProtocolBinderConnection {
		public IProtocolAdapter mAdapter;
		public ServiceConnection mConnection;
	}

	/*
	 * Download Manager Validation call back
	 */
	private final RdmDownloadManager.ValidationInterface mValidationCallback = new RdmDownloadManager.ValidationInterface() {
		@Override
		public void onClientApplicationValidated(boolean isValid) {
		}

		@Override
		public void onProtocolAdapterValidated(boolean isValid) {
		}

		@Override
		public void onCleanup() {
		}
	};

	/*
	 * Content Manager Ready call back
	 */
	private final RdmContentManager.ContentReadyInterface mContentCallback = new RdmContentManager.ContentReadyInterface() {
		@Override
		public void onContentAvailable() {
		}

		@Override
		public  void onContentUpdated() {
		}

		@Override
		public void onCleanup() {
		}
	};

	/*
	 * Request Manager Request ready interface
	 */
	private final RdmRequestManager.RequestReadyInterface mRequestCallback = new RdmRequestManager.RequestReadyInterface() {
		// Checks the job and applies the logging throttle on the adapter thread rather than on the
		// caller's thread.
		@Override
		public void onRequestReady(final RdmJob job) {
			mPAServiceHandler.post(new Runnable() {
				@Override
				public void run() {
					if (job == null || job.getAction() == null || job.getAction().getAction() == null) {
						Log.e(TAG,"Invalid job");
						return;
					}
					Log.d(TAG, "onRequestReady..action:" + job.getAction().getAction());

					// A logging request never reaches the adapter if the throttle window has not
					// passed or setup is incomplete, but a completion broadcast still goes out so
					// listeners are not left waiting.
					if("REMOTE_LOGGING".equals(job.getAction().getAction())) {
						Log.d(TAG, "Logging request processing");
						// Feature-metric requests skip the throttle, but only for devices that
						// already have a stored record.
						boolean isRemoteFeatureMetricRequest = job.getAction().getBooleanExtra(
							"remote_feature_metrics", false);
						// A null record means this MAC has no stored entry, either because it was
						// never logged or because REMOTE_DEVICE_RESET deleted it.
						RemoteController rc = mRemoteInfoManager.getRemoteDeviceInfo(job.getRemoteDevice().getAddress());

						if (rc != null) {
							if (isRemoteFeatureMetricRequest) {
								Log.i(TAG, "Started Logging Remote Feature Metric request");
								// The completion broadcast goes out before dispatch, and again
								// when the adapter answers REMOTE_LOGGING in onActionResponse.
								sendRemoteActionCompletedBroadcast(job.getRemoteDevice().getAddress());
								handleAdapterRequest(job);
							} else {
								// Existing logging request for remote controls
								Log.d(TAG, "Getting log time for remote controller : "+ rc);
								long currentTime = System.currentTimeMillis();
								Log.d(TAG, "currentTime..:" + currentTime + ",rc.logTime:" + rc.logTime
									+ ", DELAY_LOG:" + DELAY_LOG);
								long delayLogTimer = DELAY_LOG;
								if (!Build.TYPE.equals("user")) {
									delayLogTimer = SystemProperties.getLong(
										SYS_PROPERTY_DELAY_LOG, DELAY_LOG);
								}
								// rc.logTime is written when a logging response arrives. With the
								// default 21,600,000 ms, a request 5 h after the last log
								// (18,000,000 ms) is not yet expired, while one after 7 h
								// (25,200,000 ms) proceeds.
								if (currentTime - rc.logTime > delayLogTimer) {
									Log.d(TAG, "Logging time expired.");
									// We haven't logged this remote controller in a while.
									sendRemoteActionCompletedBroadcast(job.getRemoteDevice().getAddress());

									// If setup is incomplete, nothing is sent; the broadcast above
									// has already told listeners the action is over.
									boolean isOOBECompleted = Utils.isUserSetupComplete(RdmService.this);
									if (isOOBECompleted) {
										Log.d(TAG, "Schedule remote logging");
										// Posted to this same thread 60,000 ms later; a
										// RESET_CONNECTION or onDestroy before then drops the
										// pending run.
										mPAServiceHandler.postDelayed(new Runnable() {
												@Override
												public void run() {
													handleAdapterRequest(job);
												}
											}, DELAY_LOG_SESSION);
									} else {
										Log.d(TAG, "Ignore remote logging as OOBE is not complete");
									}
								} else {
									Log.d(TAG, "Logging time not expired yet..");
									sendRemoteActionCompletedBroadcast(job.getRemoteDevice().getAddress());
								}
							}
						} else {
							// rc == null means that this remote has never been logged.
							// For the first time we allow logging to go through
							boolean isOOBECompleted = Utils.isUserSetupComplete(RdmService.this);
							if (isOOBECompleted) {
								Log.i(TAG, "Schedule remote logging for the first time");
								mPAServiceHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											handleAdapterRequest(job);
										}
									}, DELAY_LOG_SESSION);
							} else {
								Log.i(TAG, "Ignore remote logging as OOBE is not complete2");
								sendRemoteActionCompletedBroadcast(job.getRemoteDevice().getAddress());
							}
						}
					} else {
						Log.d(TAG, "Handling non-logging requests");
						// Non-logging actions skip both the throttle and the setup check.
						handleAdapterRequest(job);
					}
				}
			});
		}

		@Override
		public void onCleanup() {
		}

		@Override
		public void onInitiateUX(Intent action) {
		}

		public void onJobListEmpty() {
			Log.d(TAG, "onJobListEmpty called");
		}

		@Override
		public void onRemoteInfoReady(RemoteDeviceInfo device) {
			Log.d(TAG, "onRemoteInfoReady..for device:" + device);
			// Fills in the version the content manager can offer before passing the info to
			// clients as a GET_DEVICE_INFO result.
			device.setAvailableVersion(mContentManager.getAvailableVersion(device));
			updateClients("GET_DEVICE_INFO", device, false);
		}

		@Override
		public void onRequestError(String action, RemoteDeviceInfo deviceInfo) {
			// Clients get the error first. Logging errors also release listeners through the
			// completion broadcast, and DFU errors through a DFU_ACTION broadcast with started
			// false.
			Log.d(TAG, "onRequestError..action:" + action + ",deviceInfo:" +deviceInfo);
			updateClients(action, deviceInfo, true);
			if ("REMOTE_LOGGING".equals(action)) {
				Log.d(TAG, "Remote logging is not enabled, send remote action complete broadcast");
				sendRemoteActionCompletedBroadcast(deviceInfo.getRemoteData().getAddress());
			} else if ("START_DFU".equals(action)) {
				Log.d(TAG, "Sending DFU Completed broadcast");
				handleDfuComplete(deviceInfo, DFU_FAILURE_EVENT);
			}
		}
	};

	/*
	 * Binder object for Remote Manager service for client side  access
	 */
	private final IRemoteManager.Stub mBinder = new IRemoteManager.Stub() {
		@Override
		public boolean registerEventCallback(IRMgrInfoCallback callback) throws RemoteException {
			boolean result = false;
			if (callback != null) {
				Log.i(TAG,"registerEventCallback..callback:[" + callback + "]");
				ClientUndertaker servicehook = new ClientUndertaker(callback);
				// linkToDeath runs before the add, so if the client's binder is already dead it
				// throws and the callback is never stored. Registering the same callback twice
				// adds it twice, and it is then called twice per update.
				callback.asBinder().linkToDeath(servicehook, 0);
				result = mClientCallbacks.add(callback);
			}

		return result;
		}

		@Override
		public boolean unregisterEventCallback(IRMgrInfoCallback callback) throws RemoteException {
			if (callback == null) {
				return false;
			}
			Log.i(TAG, "unregisterEventCallback:[" + callback + "]");
			boolean result = false;
			for (IRMgrInfoCallback registered : mClientCallbacks) {
				// Matches by underlying binder, because a new proxy object for the same client is
				// not equal to the stored one. Every matching entry is removed.
				if (registered.asBinder() == callback.asBinder()) {
					result = mClientCallbacks.remove(registered);
				}
			}
			return result;
		}

		@Override
		public boolean validateConnection(IRMgrInfoCallback callback) throws RemoteException {
			return true;
		}

		@Override
		public boolean isDfuInProgress() throws RemoteException {
			return mRequestManager.isDfuInSession();
		}

		@Override
		public boolean requestAction(final Intent intent, final RemoteDeviceData deviceInfo) throws RemoteException {
			// The returned true only means the request was queued; all checks happen later on the
			// request thread, and the caller never learns the outcome from this return value.
			mRequestHandler.post(new Runnable() {
				@Override
				public void run() {
					// SHOULD BE HANDLING FOR REST CONNECTION REQUEST. PICKUP THAT REQUEST AND 
					// POST IT TO ALL THE EXISTING PROTOCOL ADAPTERS SO THAT THEY PICKUP THE NEXT REQUEST
					if (intent != null && intent.getAction() != null && "RESET_CONNECTION".equals(intent.getAction())) {
						handleResetConnectionRequest();
					} else if (intent == null || intent.getAction() == null || deviceInfo == null) {
						Log.d(TAG, "Invalid request");
						return;
					} else if ("REMOTE_DEVICE_RESET".equals(intent.getAction())) {
						// Deleting the record makes the next logging request for this MAC take the
						// first-time path in onRequestReady.
						mRemoteInfoManager.deleteRemoteDeviceInfo(deviceInfo.getAddress());
					} else {
						Log.d(TAG, "Initiate requestAction for intent:" + intent.getAction());
						mRequestManager.handleRequest(intent, deviceInfo);
					}
				}
			});
		return true;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "RdmService created");

		handleServiceInitialize();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		// Every binding client gets the same stub; clients are told apart only through their
		// registered callbacks.
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		/*
		 * Unbind from all PA services and clear list
		 */
		for (Map.Entry<ProtocolAdapterInfo, ProtocolBinderConnection> entry:mPackageServiceBinderMap.entrySet()) {
			ProtocolBinderConnection protocolBinderConnectionObj = entry.getValue();

			if (protocolBinderConnectionObj.mConnection != null) {
				unbindService(protocolBinderConnectionObj.mConnection);
				protocolBinderConnectionObj.mConnection = null;
			}
			mPackageServiceBinderMap.remove(entry.getKey());
		}
		// Managers are cleaned up before the threads stop. quitSafely still runs messages that are
		// already due but drops delayed ones, such as pending logging runs.
		mDownloadManager.cleanup();
		mRequestManager.cleanup();
		mContentManager.cleanup();
		mRequestHandlerThread.quitSafely();
		mPAServiceHandlerThread.quitSafely();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent may be null when the system restarts the service; handleIntent then takes its
		// default branch.
		handleIntent(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Order matters: the managers must all exist before they are wired to one another through
	 * init, and the handler threads must be running before any request is posted.
	 */
	private void handleServiceInitialize() {
		mDownloadManager = new RdmDownloadManager(this);
		mContentManager = new RdmContentManager(this);
		mRequestManager = new RdmRequestManager(this);
		mRemoteInfoManager = new RemoteInfoManager(this);
		// Identity-keyed weak map; see the field comment for how lookups match.
		mPackageServiceBinderMap = new MapMaker()
				.weakKeys()
				.weakValues()
				.concurrencyLevel(10)
				.makeMap();

		/*
		 * Init all child objects
		 */
		mDownloadManager.init(mContentManager, mValidationCallback);
		mContentManager.init(mDownloadManager, mContentCallback);
		mRequestManager.init(mContentManager, mRemoteInfoManager, mRequestCallback);
		mRequestHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
		mRequestHandlerThread.start();
		mRequestHandler = new Handler(mRequestHandlerThread.getLooper());

		mPAServiceHandlerThread = new HandlerThread(PA_HANDLER_THREAD_NAME);
		mPAServiceHandlerThread.start();
		mPAServiceHandler = new Handler(mPAServiceHandlerThread.getLooper());

		mPAInitialized = new AtomicBoolean(false);
		mClientCallbacks = new CopyOnWriteArrayList<IRMgrInfoCallback> ();
		// Called here on the main thread; handleIntent repeats the scan only if the flag is still
		// false.
		initializePAList();
	}

	private void handleResetConnectionRequest() {
		// Clears queued and delayed work on both threads, including scheduled logging runs, before
		// the adapters are told to reset.
		mRequestHandler.removeCallbacksAndMessages(null);
		mPAServiceHandler.removeCallbacksAndMessages(null);
		
		Log.i(TAG, "Inside handleResetConnectionRequest");
		// With no bound adapter, clients are told at once; otherwise they are told when an adapter
		// answers RESET_CONNECTION in onActionResponse.
		if(mPackageServiceBinderMap.size() == 0) {
			//no Protocol adapter is running, No need to reset connection
			updateClients("RESET_CONNECTION",null,false);
		} else {
			for (Map.Entry<ProtocolAdapterInfo, ProtocolBinderConnection> entry: mPackageServiceBinderMap.entrySet()) {
				IProtocolAdapter adapter = entry.getValue().mAdapter;
				if (adapter != null) {
					Log.d(TAG,"Service already bound for the protocol adapter. Requesting process for Screen off");
					try {
						// A RemoteException from one adapter is ignored so the loop still reaches
						// the remaining adapters.
						adapter.resetConnection("screen_off");
					} catch (RemoteException e) {
						/*
						 * Eat exception . No action needs to be performed
						 */
					}
				}
			}
		}
	}

	private void handleIntent(final Intent intent) {
		mRequestHandler.post(new Runnable() {
			@Override
			public void run() {
				String action = null;
				if (intent != null) {
					action = intent.getAction();
				}
				Log.i(TAG, "action: " + action);

				// Normally already true after onCreate; it is rechecked here before each command
				// is handled.
				if(!mPAInitialized.get()) {
					Log.d(TAG, "Initializing PA list now");
					initializePAList();
				}
				Log.d(TAG, "handleIntent..action:" + action);

				// Any other action, including a null one from a restart, falls through to
				// mContentManager.start().
				if (Intent.ACTION_PACKAGE_ADDED.equals(action) ||
						Intent.ACTION_PACKAGE_CHANGED.equals(action) ||
						Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					handlePackageUpdate(intent);
				} else if (REMOTE_BATTERY_LEVEL_ACTION.equals(action)) {
					handleRemoteBatteryEvent(intent);
				} else if ("com.amazon.device.mpi.install".equals(action)) {
					mContentManager.installPackages();
				} else if ("com.amazon.device.mpi.resync".equals(action)) {
					mContentManager.resync();
				} else {
					mContentManager.start();
				}
			}
		});
	}

	private void handleRemoteBatteryEvent(Intent intent) {
		int newLevel = intent.getIntExtra(EXTRA_BATTERY, INVALID_BATTERY_LEVEL);
		String address = intent.getStringExtra(PARAM_MAC);

		Log.d(TAG, "handleRemoteBatteryEvent...device address [" + address +"],newLevel:[" + newLevel + "]");

		// An address is needed to find the stored record; events without one are dropped.
		if (null == address || address.isEmpty()) {
			Log.e(TAG, "Battery event for device with invalid address");
			return;
		}

		RemoteController rc = mRemoteInfoManager.getRemoteDeviceInfo(address);
		// Only known devices are updated, and only when the level changes, so a repeated level
		// causes no write.
		if (rc == null) {
			Log.e(TAG, "Ignoring battery level event for a device with invalid address");
		} else if (rc.batteryLevel == newLevel){
			Log.e(TAG, "Ignoring  battery level as it is same as current battery level");
		} else {
			rc.batteryLevel = newLevel;
			mRemoteInfoManager.updateRemoteDeviceInfo(rc);
		}
	}


	private void handlePackageUpdate(Intent intent) {
		Log.d(TAG, "handlePackageUpdate");
		String action = intent.getAction();
		Uri uri = intent.getData();
		// Package broadcasts carry a data URI of the form "package:<name>", so the scheme-specific
		// part is the package name.
		String packageName = uri.getEncodedSchemeSpecificPart();

		if (packageName == null || packageName.length() <= 0) {
			Log.e(TAG, "Invalid Package name");
			return;
		}

		// A removal cleans up the request manager's state for the package. Added or changed
		// packages are re-initialised from their metadata without checking the two RDM keys that
		// initializePAList requires. A package already gone by lookup time is ignored.
		if(Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			mRequestManager.cleanupPackage(packageName);
		} else {
			try {
				ApplicationInfo appInfo =
					getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				if(appInfo.metaData != null) {
					mRequestManager.initializeProtocolAdapter(packageName, appInfo.metaData);
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}

	private void initializePAList() {
		Log.d(TAG, "initializePAList");
		List<ApplicationInfo> packages =
				getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo appInfo : packages) {
			Bundle bundle = appInfo.metaData;
			if (bundle != null) {
				String packageName = bundle.getString("RDM_SERVICE_PACKAGE_NAME");
				String serviceName = bundle.getString("RDM_SERVICE_NAME");
				// Only packages that declare both keys are treated as protocol adapters.
				if (packageName != null && serviceName != null) {
					Log.d(TAG, "handleProtocolAdapterInit..servicePackage:" + packageName);
					mRequestManager.initializeProtocolAdapter(packageName, appInfo.metaData);
				}
			}
		}
		// Set even when no adapters were found, so handleIntent does not rescan on every command.
		mPAInitialized.set(true);
	}

	private void sendRemoteActionCompletedBroadcast(String address) {
		Log.d(TAG, "Sending Remote action completed broadcast for device:" + address);
		Intent remoteLoggingCompletedEvent = new Intent(ACTION_REMOTE_ACTION_COMPLETED);
		remoteLoggingCompletedEvent.putExtra(PARAM_MAC, address);
		// Only receivers holding DFU_PERMISSION get this broadcast.
		sendBroadcast(remoteLoggingCompletedEvent, DFU_PERMISSION);
	}

	private void handleDfuComplete(RemoteDeviceInfo deviceInfo, String dfuEvent) {
		RemoteDeviceData rd = deviceInfo.getRemoteData();
		String address = rd.getAddress();

		Log.d(TAG, "handleDfuComplete for device:" + address + "isDfuUpdated"+dfuEvent);
		/*
		 * Send status using intent
		 */

		Intent dfuCompletedIntent = new Intent(DFU_ACTION);
		dfuCompletedIntent.putExtra(PARAM_MAC, address);
		dfuCompletedIntent.putExtra(EXTRA_DFU_STARTED, false);
		// started false tells DFU listeners the update has ended, whether it succeeded or failed.
		sendBroadcast(dfuCompletedIntent, DFU_PERMISSION);
	}

	private void handleDfuStart(RemoteDeviceData rd) {
		String address = rd.getAddress();

		Log.d(TAG, "handleDfuStart for device:" + address);
		/*
		 * Send status using intent
		 */

		Intent dfuStartedIntent = new Intent(DFU_ACTION);
		dfuStartedIntent.putExtra(PARAM_MAC, address);
		dfuStartedIntent.putExtra(EXTRA_DFU_STARTED, true);
		sendBroadcast(dfuStartedIntent, DFU_PERMISSION);
	}

	/*
	 * Below function can be made generic by using switch-case on action
	 * and calling appropriate callbacks
	 */
	private synchronized void updateClients(String action, RemoteDeviceInfo device,
			boolean isError) {
		// Synchronized so that rounds started from the handler threads and from adapter binder
		// callbacks do not interleave. A RemoteException from one client is logged and the loop
		// goes on; the dead callback stays until binderDied removes it.
		Log.d(TAG, "updateClients..action:" + action + ", device[" + device + "]");
		for (IRMgrInfoCallback callback: mClientCallbacks) {
			try {
				if (!isError) {
					callback.onActionResult(action, device);
				} else {
					callback.onActionError(action, device);
				}
			} catch (RemoteException e) {
				Log.e(TAG, "Remote exception in onPairStateChanged..");
			}
		}
	}

	private void handleAdapterRequest(RdmJob job) {
		IProtocolAdapter adapter = null;

		// The lookup matches only the identical adapter-info instance that was stored on connect.
		if (mPackageServiceBinderMap.get(job.getProtocolAdapter()) != null) {
			adapter = mPackageServiceBinderMap.get(job.getProtocolAdapter()).mAdapter;
		}
		
		if (adapter != null) {
			Log.d(TAG, "Service already bound for the protocol adapter");
			try {
				// Both a false return and a RemoteException go to the error path with firmware
				// version 0, which never raises a stored version that is zero or more.
				if (!adapter.requestAction(job.getAction(), job.getRemoteDevice())) {
					Log.i(TAG, "Error in handling request by the adapter");
					errorHandlingAdapterRequest(job.getAction(), job.getRemoteDevice(), 0);
				} else if ("START_DFU".equals(job.getAction().getAction())) {
					handleDfuStart(job.getRemoteDevice());
				}
			} catch (RemoteException e) {
				errorHandlingAdapterRequest(job.getAction(), job.getRemoteDevice(), 0);
			}
			return;
		}

		ProtocolAdapterInfo pa = job.getProtocolAdapter();
		if(pa == null) {
			Log.e(TAG, "Protocol Adapter not present for the job");
			return;
		}

		Log.d(TAG, "Binding to service..serviceName:[" + pa.getServiceName()
				+"],package name:[" + pa.getServicePackage() + "]");

		// The service class is the package name, a dot, then the service name; for example,
		// package "a.b" with name "PAService" gives "a.b.PAService".
		Intent serviceIntent = new Intent().setClassName(pa.getServicePackage(),
				pa.getServicePackage() + "." + pa.getServiceName());
		final ProtocolBinderConnection protocolBinderConnectionObj = new ProtocolBinderConnection();
		protocolBinderConnectionObj.mConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName component, IBinder service) {
				// Set before the event callback is registered, because registration goes through
				// this interface.
				protocolBinderConnectionObj.mAdapter = IProtocolAdapter.Stub.asInterface(service);

				try {
					// Adapter callbacks come in through the binder, so they may run on a binder
					// thread rather than either handler thread.
					protocolBinderConnectionObj.mAdapter.registerEventCallback(new IPAEventCallback.Stub() {
						@Override
						public void onDeviceInfoReceived(RemoteDeviceInfo deviceInfo) throws RemoteException {
						}

						@Override
						public void onDeviceBatteryLevelReceived(RemoteDeviceInfo deviceInfo)
								throws RemoteException {
						}

						@Override
						public void onDeviceLoggingRead(RemoteDeviceInfo deviceInfo, byte[] loggingMsg)
								throws RemoteException {
						}

						@Override
						public void onNewDeviceTypes(String[] deviceTypes) throws RemoteException {
						}

						@Override
						public void onActionResponse(Intent action, RemoteDeviceInfo deviceInfo)
								throws RemoteException {
							Log.d(TAG, "onActionResponse..intent:" + action.getAction() +
										",deviceInfo:[" + deviceInfo + "]");
							String intentAction = action.getAction();
							// Device-info replies complete the request and, if the dfu_updated
							// extra is true, also report DFU_COMPLETED to clients and send the DFU
							// end broadcast.
							if("GET_DEVICE_INFO".equals(intentAction)) {
								deviceInfo.setAvailableVersion(mContentManager.getAvailableVersion(deviceInfo));
								mRequestManager.handleRequestComplete(action, deviceInfo, false);
								boolean isDFUUpdated =  action.getBooleanExtra("dfu_updated", false);
								if (isDFUUpdated == true) {
									Log.d(TAG, "DFU Updated");
									updateClients("DFU_COMPLETED", deviceInfo, false);
									handleDfuComplete(deviceInfo, DFU_SUCCESS_EVENT);
								}
							} else if("REMOTE_WIPE".equals(intentAction)) {
								mRequestManager.handleRequestComplete(action, deviceInfo, false);
								updateClients("REMOTE_WIPE_COMPLETE", deviceInfo, false);
							} else if("FACTORY_RESET".equals(intentAction)) {
								mRequestManager.handleRequestComplete(action, deviceInfo, false);
								updateClients("FACTORY_RESET_COMPLETE", deviceInfo, false);
							} else if (!"FACTORY_RESET".equals(intentAction)) {
								if("REMOTE_LOGGING".equals(intentAction)) {
									Log.d(TAG, "Logging Complete");
									sendRemoteActionCompletedBroadcast(deviceInfo.getRemoteData().getAddress());

									// Save time.
									RemoteDeviceData data = deviceInfo.getRemoteData();
									// A fresh record with logTime set to now; this timestamp is
									// what the throttle in onRequestReady compares against.
									RemoteController rc = new RemoteController();
									rc.macAddress = data.getAddress();
									rc.serialNumber = deviceInfo.getSerialNumber();
									rc.firmwareVersion = deviceInfo.getFirmwareVersion();
									rc.logTime = System.currentTimeMillis();
									mRemoteInfoManager.updateRemoteDeviceInfo(rc);

								} else if ("RESET_CONNECTION".equals(intentAction)) {
									mRequestManager.handleResetConnection();
									updateClients("RESET_CONNECTION", null, false);
								} else if("START_DFU".equals(intentAction)) {
									updateClients(intentAction, deviceInfo, false);
								}
							}
						}

						public void onActionError(Intent intent, RemoteDeviceInfo deviceInfo)
								throws RemoteException {
							if((intent != null) && (deviceInfo != null)) {
								// SEND DFU COMPLETE BROADCAST IN CASE OF ERROR
								Log.d(TAG, "onActionError for intent..action:" + intent.getAction());
								// Passes the reported firmware version and flags the call as
								// adapter-reported, so a START_DFU failure also sends the DFU end
								// broadcast.
								errorHandlingAdapterRequest(intent, deviceInfo.getRemoteData(),
										deviceInfo.getFirmwareVersion(), true);
							}else{
								Log.e(TAG, "Invalid onActionError callback");
							}
						}
					});
					// Stored only after callback registration succeeds; a RemoteException before
					// this point leaves the map without an entry, so the next job binds again.
					mPackageServiceBinderMap.put(pa, protocolBinderConnectionObj);
					Log.d(TAG, "Service connected for component:" + component);
					// A DFU job is dropped, with only a log line, when initiateDFUTask refuses it.
					// Other actions skip that call because the && short-circuits.
					if ("START_DFU".equals(job.getAction().getAction())
							&& !mRequestManager.initiateDFUTask(pa)) {
						Log.d(TAG, "A DFU task is already in progress");
					} else {
						Log.d(TAG, "Sending job request to adapter for job:" + job.getAction());
						if(!protocolBinderConnectionObj.mAdapter.requestAction(job.getAction(),
																				job.getRemoteDevice())) {
							//Handle Adapter request error
							Log.i(TAG, "Error in handling request by the adapter");
							errorHandlingAdapterRequest(job.getAction(),
										job.getRemoteDevice(), 0);
						} else if("START_DFU".equals(job.getAction().getAction())) {
							handleDfuStart(job.getRemoteDevice());
						}
					}
				} catch (RemoteException e) {
					Log.e(TAG, "Error in remote service connectivity");
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName component) {
				Log.d(TAG, "Service disconnected for component:" + component);

				/*
				 * Clean up request manager for the PA associated with this service
				 */
				mRequestManager.handlePAError(pa);
				mPackageServiceBinderMap.remove(pa);
				if (protocolBinderConnectionObj.mConnection != null) {
					unbindService(protocolBinderConnectionObj.mConnection);
					protocolBinderConnectionObj.mConnection = null;
				}
			}
		};
		// bindService returns at once, and the job is sent from onServiceConnected. Two jobs for
		// the same adapter arriving before the connection completes each bind, and the later
		// connection overwrites the map entry.
		bindService(serviceIntent, protocolBinderConnectionObj.mConnection, Context.BIND_AUTO_CREATE);
	}

	private void errorHandlingAdapterRequest(Intent intent, RemoteDeviceData data,
				int firmwareVersion) {
		// Internal failures pass false, so START_DFU failures found here send no DFU end
		// broadcast.
		errorHandlingAdapterRequest(intent, data, firmwareVersion, false);
	}

	private void errorHandlingAdapterRequest(Intent intent, RemoteDeviceData data,
			int firmwareVersion, boolean onActionErrorCallback) {

		Log.d(TAG, "onActionError for intent..action:" + intent.getAction());
		RemoteDeviceInfo deviceInfo = new RemoteDeviceInfo(data);
		/*
		 * Verify if the remote firmware version can be updated
		 */
		if (mRemoteInfoManager.getRemoteDeviceInfo(data.getAddress()) != null &&
				firmwareVersion > mRemoteInfoManager.getRemoteDeviceInfo(
				data.getAddress()).firmwareVersion) {
			mRemoteInfoManager.updateRemoteVersion(firmwareVersion, data.getAddress());
		}
		deviceInfo.setAvailableVersion(mContentManager.getAvailableVersion(deviceInfo));
		updateClients(intent.getAction(), deviceInfo, true);

		// Logging errors only release listeners; every other action is completed in the request
		// manager with the error flag set.
		if("REMOTE_LOGGING".equals(intent.getAction())) {
			Log.d(TAG, "Logging Complete with error");
			sendRemoteActionCompletedBroadcast(data.getAddress());
		} else {
			if (onActionErrorCallback && "START_DFU".equals(intent.getAction())) {
				handleDfuComplete(deviceInfo, DFU_FAILURE_EVENT);
			}
			mRequestManager.handleRequestComplete(intent, deviceInfo, true);
		}
	}

	private class ClientUndertaker implements  IBinder.DeathRecipient {
		private IRMgrInfoCallback mCallback;
		public ClientUndertaker(IRMgrInfoCallback callback) {
			mCallback = callback;
		}

		@Override
		public void binderDied() {
			// The contains check only logs; remove runs either way and takes out the first
			// matching entry.
			if (!mClientCallbacks.contains(mCallback)) {
				Log.e(TAG, "ClientUndertaker callback:[" + mCallback + "] do not exist");
			}
			Log.d(TAG, "ClientUndertaker removing callback:[" + mCallback + "]");
			mClientCallbacks.remove(mCallback);
		}
	}
}
