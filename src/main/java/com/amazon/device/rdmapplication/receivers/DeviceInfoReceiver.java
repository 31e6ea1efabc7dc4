/*
 * Each non-null broadcast it receives is passed on to RdmService, with the same intent object
 * retargeted and used to start that service, so the intent's action and extras go along unchanged.
 */
package com.amazon.device.rdmapplication.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.rdmapplication.services.RdmService;

/**
 * This class forwards the received intent to the RDM Service and starts it.
 */
public class DeviceInfoReceiver extends BroadcastReceiver {

    private static final String TAG = "DeviceInfoReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.e(TAG, "Invalid intent received");
            return;
        }

        Log.d(TAG, "DeviceInfoReceiver receiver");
        // Setting the class name makes the intent explicit for the service.
        intent.setClassName(context, RdmService.class.getName());
        context.startService(intent);
    }
}
