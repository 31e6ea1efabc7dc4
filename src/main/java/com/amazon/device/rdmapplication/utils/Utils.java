/*
 * Answers yes/no questions about device state from Secure settings, the media codec logger, active
 * media sessions and a vendor power manager service. Each method queries the system afresh, and
 * isMediaPlaying(Context) combines the codec and wake-lock check with the AIV session check.
 */
package com.amazon.device.rdmapplication.utils;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;

import com.amazon.android.mediacodeclogger.MediaCodecLoggerInfo;
import com.android.server.power.IAmazonPowerManagerService;

import java.util.List;

/**
 * Helper class for device setup and media playback state checks.
 */
public final class Utils {

    private static final String TAG = "RdmUtils";
    // dc_notification_active is set to ON when the DCS flow is active
    private static final String STANDBY_BLOCKED_LEARNING_MODE  = "dc_notification_active";
    private static final String AIV_PACKAGE_NAME = "com.amazon.avod";

    /**
     * True only when the Secure setting is exactly 1; a missing setting reads as 0 and gives
     * false.
     */
    public static boolean isUserSetupComplete(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(),"user_setup_complete", 0)== 1;
    }

    /**
     * Returns false only while the DCS flag reads 1; when the setting is absent it reads 0 and the
     * result is true.
     */
    public static boolean isDCSSettingsDone(Context context) {
        boolean dcsSettingsDone = true;
        boolean isDCSRunning = (Settings.Secure.getInt(context.getContentResolver(),
                STANDBY_BLOCKED_LEARNING_MODE, 0) == 1);
        if (isDCSRunning) {
            Log.d(TAG, "DCS Settings is running. Ignore DFU");
            dcsSettingsDone = false;
        }
        return dcsSettingsDone;
    }

    /**
     * True if either check passes; the session check runs only when the codec and wake-lock check
     * is false.
     */
    public static boolean isMediaPlaying(Context context) {
        return isMediaPlaying() || isAivSessionPresent(context);
    }

    /**
     * Both must hold: a full wake lock is held and the video resolution query succeeds. For
     * example, a held wake lock with a failing query gives false.
     */
    public static boolean isMediaPlaying() {
        boolean result = hasFullWakeLock();
        // Clear the calling identity while querying the media codec logger.
        long id = Binder.clearCallingIdentity();
        MediaCodecLoggerInfo mediaObj = new MediaCodecLoggerInfo();
        try {
            mediaObj.getVideoResolution();
        } catch (MediaCodecLoggerInfo.MediaCodecLoggerException exception) {
            result = false;
        }
        // Restore the calling identity once the query is done.
        Binder.restoreCallingIdentity(id);

        // A failed query means no video is being decoded.
        return result;
    }

    // True when an AIV media session is active.
    private static boolean isAivSessionPresent(Context context) {

        if (context == null) {
            return false;
        }

        MediaSessionManager mediaSessionManager =
                (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);

        if (mediaSessionManager == null) {
            return false;
        }

        List<MediaController> sessions =
                mediaSessionManager.getActiveSessions(null);
        // Null entries are skipped, and the first session owned by the AIV package ends the scan
        // with true.
        for (int i = 0; i < sessions.size(); i++) {
            MediaController item = sessions.get(i);
            if (item != null &&
                    (AIV_PACKAGE_NAME.equals(sessions.get(i).getPackageName()))) {

                return true;
            }
        }
        return false;
    }

    /**
     * False when the vendor service isn't registered or the remote call fails.
     */
    private static boolean hasFullWakeLock() {
        boolean isHoldingFullWakeLock = false;
        IBinder pmBinder = ServiceManager.getService("amazonpowermanagerservice");
        IAmazonPowerManagerService amazonPowerManagerService = IAmazonPowerManagerService.Stub
                .asInterface(pmBinder);
        if (amazonPowerManagerService != null) {
            try {
                IBinder powerManagerBinder = ServiceManager.getService("power");
                // The platform power service binder is passed as the argument of the query.
                isHoldingFullWakeLock = amazonPowerManagerService.hasFullWakeLock(powerManagerBinder);
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to retrieve wakelock information AmazonPowerManagerService");
            }
        }
        return isHoldingFullWakeLock;
    }
}
