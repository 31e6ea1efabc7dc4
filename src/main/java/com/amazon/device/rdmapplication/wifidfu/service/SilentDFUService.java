/*
 * Runs one silent firmware update at a time for a device given by MAC and type, optionally from a
 * firmware file. onStartCommand checks the intent and binds TaskRunnerService; once it connects,
 * startDFU acquires a DFU connection, starts a DfuUpdateTask and registers this service for its
 * progress. onCompletion shows success or error UI, then stopSelf leads to onDestroy, which
 * cancels the task, unbinds and clears the busy flag. For non-ASPEN devices, a keyguard-type
 * dialog is dismissed by a handler timer and followed by a completion broadcast. ASPEN gets a
 * system notification and toasts, and no UI is shown while setup (OOBE) is incomplete.
 */
package com.amazon.device.rdmapplication.wifidfu.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.rdmapplication.R;
import com.amazon.device.rdmapplication.wifidfulib.Utils;
import com.amazon.device.rdmapplication.wifidfulib.dfu.DFU;
import com.amazon.device.rdmapplication.wifidfulib.dfu.DeviceType;
import com.amazon.device.rdmapplication.wifidfulib.dfu.FirmwareImage;
import com.amazon.device.rdmapplication.wifidfulib.dfu.ProgressLogger;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuException;
import com.amazon.device.rdmapplication.wifidfulib.service.TaskRunnerService;
import com.amazon.device.rdmapplication.wifidfulib.tasks.DfuUpdateTask;

import java.util.concurrent.TimeUnit;

public class SilentDFUService extends Service implements ProgressLogger.EventListener {

    private static final String TAG = "dfu.service.SilentDFU";
    private static final String USER_DEBUG_BUILD = "userdebug";
    /**
     * True only on userdebug builds, compared case-insensitively; it gates the extra OOBE debug
     * logs.
     */
    private static final boolean DBG = Build.TYPE.equalsIgnoreCase(USER_DEBUG_BUILD);

    /**
     * Event kinds for showNotification; only DFU_COMPLETED_EVENT schedules the delayed completion
     * broadcast.
     */
    private static final int DFU_START_EVENT = 1;
    private static final int DFU_COMPLETED_EVENT = 2;

    private static final String MAC_ADDRESS = "mac";

    private static final String DFU_START = "com.amazon.device.bluetoothdfu.action.DFU_START_TTS";
    private static final String DFU_SUCCESS = "com.amazon.device.bluetoothdfu.action.DFU_SUCCESS_TTS";
    private static final String DFU_LOW_BATTERY = "com.amazon.device.bluetoothdfu.action.DFU_LOW_BATTERY_TTS";

    // Permission required to receive DFU status events.
    private static final String DFU_EVENT_PERMISSION = "com.amazon.device.bluetoothdfu.permission.BLUETOOTH_DFU";

    /**
     * Action of the broadcast sent by the Dismiss button on the ASPEN notification.
     */
    private static final String ACTION_CANCEL_NOTIFICATION = "com.amazon.internal.bluetoothdfu.CANCEL_NOTIFICATION";

    private static final String DFU_ACTION = "com.amazon.device.DFU_ACTION";

    /**
     * Sent as false in every completion broadcast.
     */
    private static final String EXTRA_DFU_STARTED = "started";

    /**
     * Value of the user_setup_complete secure setting that means setup is done; any other value,
     * including the default 0 when the setting is missing, counts as being in OOBE.
     */
    private static final int OOBE_COMPLETED = 1;
    private static final String OOBE_COMPLETED_SETTING = "user_setup_complete";

    private static final int NOTIFICATION_ID = 1;
    /**
     * ASPEN success notifications use id 0, so they are posted and cancelled apart from id 1.
     */
    private static final int ASPEN_NOTIFICATION_ID = 0;
    /**
     * The start dialog stays up 300 seconds; success uses DFU_START_TIMEOUT_S/100, which is 3
     * seconds.
     */
    private static final int DFU_START_TIMEOUT_S = 300;
    // number of times to display Aspen update succeeded toast message
    private static final int MAX_TOAST_LOOP = 2;

    /**
     * Per-request state set in onStartCommand and read by startDFU and the UI helpers; -1 means no
     * type was given.
     */
    private String mDeviceMAC = null;
    private int mDeviceType = -1;

    private FirmwareImage mFirmwareImage;
    private final Object mBusyLock = new Object();
    /**
     * Guarded by mBusyLock; true from a successful bind until onDestroy, so a second start request
     * is dropped while an update runs.
     */
    private boolean mBusy = false;

    /**
     * Created when the service is constructed, so it posts to that thread's looper; it carries the
     * dialog timeout and the delayed completion broadcast.
     */
    private final Handler mHandler = new Handler();
    private DFU mDfu;
    private AlertDialog mUpdateDialog;
    /**
     * Captured at start; when true, the start, success and toast UI are suppressed.
     */
    private boolean mInOOBE;

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    // Releases dfu connection instance on SCREEN_OFF event
    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Releases only the connection; the update task and this service keep running.
            if ((intent != null) && (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))) {
                if (mDfu != null) {
                    Log.d(TAG, "Releasing dfu connection due to SCREEN_OFF event");
                    mDfu.release();
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every early return reports START_NOT_STICKY, so the system does not restart a rejected
        // request.
        int result = START_NOT_STICKY;

        synchronized (mBusyLock) {
            // While busy, the request is ignored without stopSelf, so the running update
            // continues.
            if (mBusy) {
                Log.e(TAG, "Silent DFU already in progress, ignoring request");
                return result;
            }
            // Cleared so that an image from an earlier request is not reused when this intent has
            // no fileUri.
            mFirmwareImage = null;

            mDeviceMAC = intent.getStringExtra("address");
            if (mDeviceMAC == null) {
                Log.e(TAG, "No MAC address included in intent.");
                stopSelf();
                return result;
            }

            // -1 is both the default and the rejection value.
            mDeviceType = intent.getIntExtra("type", -1);
            if (mDeviceType == -1) {
                Log.e(TAG, "No device type included in intent.");
                stopSelf();
                return result;
            }

            // Optional; without fileUri, startDFU builds the task from the DFU connection alone.
            String filePath = intent.getStringExtra("fileUri");
            if (filePath != null) {
                try {
                    Log.i(TAG, "file uri from rdm: " + filePath);
                    mFirmwareImage = FirmwareImage.getFromFileUri(this, filePath);
                } catch (DfuException e) {
                    Log.e(TAG, "Exception while getting FWImage from path: " + filePath, e);
                    stopSelf();
                    return result;
                }
            }

            // A missing setting reads as 0, which differs from OOBE_COMPLETED (1), so the device
            // is then treated as still in setup.
            int OOBEStatus = Settings.Secure.getInt(getContentResolver(), OOBE_COMPLETED_SETTING, 0);
            mInOOBE = OOBEStatus != OOBE_COMPLETED;
            Log.v(TAG, "type=" + mDeviceType  +  " inOOBE=" + mInOOBE);

            Intent taskService = new Intent(this, TaskRunnerService.class);
            // The update starts asynchronously in onServiceConnected, not here.
            bindService(taskService, mConnection, Context.BIND_AUTO_CREATE);
            mBusy = true;
            // An accepted request is redelivered if the process dies, so the same update is
            // started again.
            result = START_REDELIVER_INTENT;
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (mBusyLock) {
            // Runs only if the binding connected: the task keyed by this MAC is cancelled and this
            // listener removed before unbinding.
            if (mBoundService != null) {
                mBoundService.cancelTask(mDeviceMAC);
                mBoundService.removeListener(mDeviceMAC, this);
                unbindService(mConnection);
            }
            // Cleared last, so a new request can be accepted afterwards.
            mBusy = false;
        }
        unregisterReceiver(mScreenOffReceiver);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null; // No binding allowed
    }

    private TaskRunnerService mBoundService;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to TaskRunnerService.DFUBinder, and startDFU runs right away on
            // the main thread.
            mBoundService = ((TaskRunnerService.DFUBinder) binder).getService();
            startDFU();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only clears the reference; onDestroy then skips cancel and unbind.
            mBoundService = null;
        }
    };

    private void startDFU() {
        try {
            // TYPE_GELATO is passed to acquire explicitly; every other type is acquired by MAC
            // alone.
            if (mDeviceType == DeviceType.TYPE_GELATO) {
                mDfu = DFU.acquire(mDeviceMAC, DeviceType.TYPE_GELATO);
            } else {
                mDfu = DFU.acquire(mDeviceMAC);
            }
            if (mDfu == null) {
                // Without a connection no task is started; the service stops itself and onDestroy
                // unbinds.
                Log.e(TAG, "startDFUTask dfu is null");
                stopSelf();
                return;
            }
            mDfu.setContext(this);

            DfuUpdateTask task;
            // With a firmware file, the task gets the image and true; otherwise DfuUpdateTask
            // receives only the DFU.
            if (mFirmwareImage == null) {
                task = new DfuUpdateTask(this, mDfu);
            } else {
                task = new DfuUpdateTask(this, mDfu, mFirmwareImage, true);
            }

            // The task is keyed by MAC, the same key onDestroy uses to cancel it and remove this
            // listener.
            mBoundService.startTask(mDeviceMAC, task);
            mBoundService.addListener(mDeviceMAC, this);
        } catch (DfuException e) {
            Log.e(TAG, "Exception while trying to start dfu task", e);
            stopSelf();
            return;
        }

        // The start UI appears only if acquiring and starting raised no DfuException.
        showStartNotification();
        Log.i(TAG, "Firmware update begins");
    }

    @Override
    public void onEvent(ProgressLogger.Event event) {
        Log.v(TAG, event.toString());

        // Every event is logged at verbose level; only REBOOT events call showRebootNotification.
        if (event.getEventType() == ProgressLogger.EventType.REBOOT) {
            showRebootNotification();
        }
    }

    @Override
    public void onLowMemory() {
        // Dismissing also sends the completion broadcast, unless in OOBE with no dialog up.
        dissmissDialog();
    }

    @Override
    public void onCompletion(ProgressLogger.UpdateResult result, String firmwareVersion) {
        // Any result other than SUCCESS takes the error path, which only dismisses the dialog and
        // broadcasts completion.
        if (result == ProgressLogger.UpdateResult.SUCCESS) {
            showSuccessNotification();
            if (isAspen()) {
                showToastMsg();
            }
        } else {
            showErrorNotification();
        }

        Log.i(TAG, "Firmware update ends");
        // Stopping leads to onDestroy, which cancels the task and unbinds from TaskRunnerService.
        stopSelf();
    }

    private boolean isGameController() {
        return (mDeviceType == DeviceType.TYPE_NEFARIO ||
                mDeviceType == DeviceType.THUNDER);
    }

    public boolean isInigo() {
        return (mDeviceType == DeviceType.INIGO);
    }

    public boolean isAspen() {
        // This value must match the ASPEN case in showStartNotification.
        return mDeviceType == DeviceType.ASPEN;
    }

    public boolean isScone() {
        return (mDeviceType == DeviceType.TYPE_SCONE);
    }

    public boolean isPepper() {
        return (mDeviceType == DeviceType.TYPE_SALT);
    }

    public boolean is0x0411() {
        return mDeviceType == DeviceType.TYPE_0x0411;
    }

    private int getDeviceIconId() {
        return isGameController() ? R.drawable.ic_thunder
                : R.drawable.ic_hurley;
    }

    /**
     * Checks run in order: game controller, INIGO, TYPE_SALT or TYPE_0x0411 (short remote name),
     * ASPEN, and otherwise the full remote name.
     */
    private String getDeviceFullName() {
        return isGameController() ? getString(R.string.controller_name_full)
                : isInigo() ? getString(R.string.inigo_name_full)
                        : (isPepper() || is0x0411()) ? getString(R.string.remote_name_short)
                            : isAspen() ? getString(R.string.aspen_name_full)
                                    : getString(R.string.remote_name_full);
    }

    private String getHostTypeName() {
        return Utils.getHostTypeName(this);
    }

    private void showStartNotification() {
        if (mInOOBE) {
            if (DBG) {
              Log.d(TAG, "OOBE is not yet completed. So returning.");
            }
        } else {
            switch (mDeviceType) {
                // ASPEN shows nothing at start; its only UI comes on success.
                case DeviceType.ASPEN: // No update notification for aspen
                    break;

                default:
                // A start dialog with a 300-second auto-dismiss; as a start event it schedules no
                // completion broadcast.
                showNotification(DFU_START_EVENT,
                        String.format(getString(R.string.dfu_updating_title), getDeviceFullName()),
                        String.format(getString(R.string.dfu_updating_description), getDeviceFullName(), getHostTypeName()),
                        getDeviceIconId(),
                        false,
                        NOTIFICATION_ID, DFU_START_TIMEOUT_S);
                Log.v(TAG, " showNotification with timer " + DFU_START_TIMEOUT_S +  " seconds.");
                break;
            }
        }
        return;
    }

    private void showRebootNotification() {
    }

    private void showSuccessNotification() {
        if (mInOOBE) {
            if (DBG) {
              Log.d(TAG, "OOBE is not yet completed. So returning.");
            }
        } else {
            String title;
            String description;
            boolean sustainable = false;
            int notificationID = NOTIFICATION_ID;

            // set notification
            if (isGameController()) {
                title = String.format(getString(R.string.controller_update_successful_title),
                        getDeviceFullName());
                description = String.format(getString(R.string.controller_update_successful_silent),
                        getDeviceFullName());
            } else if (isAspen()) {
                title = String.format(getString(R.string.aspen_update_successful_title),
                        getDeviceFullName());
                description = String.format(getString(R.string.aspen_update_successful_silent),
                        getDeviceFullName());
                // The ASPEN notification is ongoing and uses id 0, the id its Dismiss action
                // carries.
                sustainable = true;
                notificationID = ASPEN_NOTIFICATION_ID;
            } else {
                title = String.format(getString(R.string.remote_update_successful_title),
                        getDeviceFullName());
                description = String.format(getString(R.string.remote_update_successful_silent),
                        getDeviceFullName());
            }

            Log.v(TAG, " to show success toast");
            // For non-ASPEN devices this is a 3-second dialog (300/100), followed by a completion
            // broadcast after 3010 ms.
            showNotification(DFU_COMPLETED_EVENT, title, description,
                    getDeviceIconId(),
                    sustainable,
                    notificationID, DFU_START_TIMEOUT_S/100);
        }
    }

    private void showErrorNotification() {
        // 1. Dismiss the dialog, if shown.
       dissmissDialog();
    }

    private void showNotification(int eventType, String title, String description, int iconId,
            boolean ongoing, int notificationID, int timerInSeconds) {

        // The broadcast delay in ms is the dialog timeout plus 10; for success, 3 s gives 3010 ms,
        // just after the timeout runnable scheduled at 3000 ms has dismissed the dialog.
        int sendCompleteBroadcatTimer = (1000 * timerInSeconds) + 10; //added extra 10ms to make sure it won't go first..

        if (isAspen()) {
            // ASPEN takes the notification path and never gets a dialog or a scheduled completion
            // broadcast here.
            showNotificationImp(title, description, iconId, ongoing, notificationID, 5);
        } else {
            // Dismiss
            if (mUpdateDialog != null) {
                // Replaces any dialog still up and removes its pending timeout; the timeout is one
                // shared runnable, so the old timer would otherwise dismiss the new dialog early.
                mUpdateDialog.dismiss();
                Log.i(TAG, " Dismissed mUpdateDialog");
                mUpdateDialog = null;
                if (mHandler != null) {
                    mHandler.removeCallbacks(mDfuTimedOutRunnable);
                }
            }
            showDialogImp(title, description, iconId, timerInSeconds);
            if (eventType == DFU_COMPLETED_EVENT) {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        sendDfuCompleteBroadcast();
                    }
                }, sendCompleteBroadcatTimer); // Just to ensure that the notification was already shown.
            }
        }
    }

    private void showNotificationImp(String title, String description, int iconId,
            boolean ongoing, int notificationID, int timeInSeconds) {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentText(
                    description).setContentTitle(title)
                    .setSmallIcon(iconId)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setOngoing(ongoing);

        // ASPEN adds expandable text and a Dismiss action whose broadcast carries the notification
        // id; FLAG_CANCEL_CURRENT replaces an earlier pending intent for the same request.
        if (isAspen()) {
            Intent intent = new Intent(ACTION_CANCEL_NOTIFICATION);
            intent.putExtra("notification_id", ASPEN_NOTIFICATION_ID);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                                            getApplicationContext(),
                                            0,
                                            intent,
                                            PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setStyle(new Notification.BigTextStyle().bigText(description));
            builder.addAction(R.drawable.ic_thunder, getString(R.string.dismiss), pendingIntent);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the existing notification with that id.
        notificationManager.notify(notificationID, builder.build());
    }

    private void showDialogImp(String title, String description, int iconId, int timerInSeconds) {

        // The timer starts before the dialog exists; the runnable checks mUpdateDialog for null
        // when it fires.
        startTimeout(timerInSeconds);

        mUpdateDialog = new AlertDialog.Builder(getApplicationContext())
                                                    .setTitle(title + "\n")
                                                    .setMessage(description + "\n")
                                                    .setIcon(iconId)
                                                    .setCancelable(false).create();

        // The dialog is built on the application context rather than an activity, so it gets a
        // system window type before show().
        mUpdateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        mUpdateDialog.show();
        // The message view is looked up after show(), once the dialog's layout has been created.
        TextView messageText = mUpdateDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.LEFT);
        messageText.setTextSize(16);
    }

    private void dissmissDialog() {
        // In OOBE with no dialog up, nothing was shown, so the completion broadcast is skipped
        // too.
        if (mInOOBE && (mUpdateDialog == null)) {
            if (DBG) {
              Log.d(TAG, "OOBE is not yet completed. So returning.");
            }
            return;
        }
        // 1. Dismiss the dialog, if shown.
        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
            Log.i(TAG, " Dismissed mUpdateDialog");
            mUpdateDialog = null;
            if (mHandler != null) {
                mHandler.removeCallbacks(mDfuTimedOutRunnable);
            }
        }

        // 2. Broadcast that DFU has completed
        sendDfuCompleteBroadcast();
    }

    private void sendDfuCompleteBroadcast() {
        Intent dfuCompletedIntent = new Intent(DFU_ACTION);
        // The MAC comes from the DFU instance, so it is absent if acquire never succeeded.
        if (mDfu != null) {
            dfuCompletedIntent.putExtra(MAC_ADDRESS, mDfu.getDeviceMac());
        }
        dfuCompletedIntent.putExtra(EXTRA_DFU_STARTED, false);
        // Only receivers holding DFU_EVENT_PERMISSION get this broadcast.
        sendBroadcast(dfuCompletedIntent, DFU_EVENT_PERMISSION);
    }

    private final Runnable mDfuTimedOutRunnable = new Runnable() {
        public void run() {
            // Only dismisses; for success dialogs the completion broadcast comes from the separate
            // delayed runnable.
            if (mUpdateDialog != null) {
                mUpdateDialog.dismiss();
                Log.i(TAG, " Timer dismissed mUpdateDialog");
                mUpdateDialog = null;
            }
        }
    };

    private void startTimeout(int timeoutInSeconds) {
        if (mHandler != null) {
            // Seconds are converted to milliseconds, so 300 becomes 300000.
            mHandler.postDelayed(mDfuTimedOutRunnable, TimeUnit.SECONDS.toMillis(timeoutInSeconds));
        }
    }

    private void showToastMsg() {
        if (mInOOBE) {
            if (DBG) {
              Log.d(TAG, "OOBE is not yet completed. So returning.");
            }
        } else if (isAspen()) {

            final String toastMsg = String.format(getString(R.string.aspen_update_successful_toast), 
                                    getDeviceFullName());
    // must use main looper for Toast
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
            @Override
            public void run() {
                // Two identical LONG toasts are queued one after the other, so the message stays
                // up about twice as long as a single toast.
                for (int i = 0; i < MAX_TOAST_LOOP; i++) {
                    Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG) .show();
                }
            }
        }
    );
}
        return;
    }
}
