package com.amazon.device.rdmapplication.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.rdmapplication.services.RdmService;

/**
 * This class receives the Boot Complete intent that is thrown once the
 * device is up and forwards its action to RdmService.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RdmServiceBoot", "Received BootComplete");

        Intent it = new Intent(context, RdmService.class);
        // The broadcast action is passed through unchanged, so RdmService, not this receiver,
        // decides what each action means.
        it.setAction(intent.getAction());
        context.startService(it);
    }
}
