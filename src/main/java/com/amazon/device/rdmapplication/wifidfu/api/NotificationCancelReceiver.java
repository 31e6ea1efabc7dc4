/*
 * Cancels the notification whose id arrives in the notification_id extra, and logs an error when
 * the extra is absent.
 */
package com.amazon.device.rdmapplication.wifidfu.api;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationCancelReceiver extends BroadcastReceiver {
    private static final String TAG = "dfu.notificationCancel";

    public static final String EXTRA_NOTIFICATION_ID = "notification_id";

    /**
     * Sentinel for a missing extra, so a notification id of -1 can't be cancelled through this
     * receiver.
     */
    private static int DEFAULT = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context
                .NOTIFICATION_SERVICE);
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, DEFAULT);
        if (notificationId != DEFAULT) {
            notificationMgr.cancel(notificationId);
        } else {
            Log.e(TAG, "Incorrect notification id received");
        }
    }
}
