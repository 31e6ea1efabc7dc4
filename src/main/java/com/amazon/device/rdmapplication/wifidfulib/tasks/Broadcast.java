/*
 * Announces a finished DFU for one device as a broadcast whose mac extra carries the unmasked
 * address, while the log sees only the masked form.
 */
package com.amazon.device.rdmapplication.wifidfulib.tasks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.rdmapplication.wifidfulib.Utils;

public class Broadcast
{
    private static final String TAG                                    = "dfu.broadcast";
    private static final String ACTION_DFU_COMPLETED                   =
            "com.amazon.device.bluetoothdfu.action.DFU_COMPLETED";
    private static final String PERMISSION_RECEIVE_DFU_BROADCASTS      =
            "com.amazon.device.bluetoothdfu.permission.RECEIVE_DFU_BROADCASTS";
    public static final String INTENT_ACTION_GET_DEVICE_INFO          =
            "com.amazon.device.bluetoothdfu.action.DEVICE_VERSION";
    public static final String INTENT_ACTION_GET_IMAGE_VERSIONS       =
            "com.amazon.device.bluetoothdfu.action.IMAGE_VERSIONS";

    public static void sendDfuCompleted(Context context, String mac)
    {
        Log.i(TAG,
              "Broadcast intent "
                      + ACTION_DFU_COMPLETED
                      + " to announce DFU complete for "
                      + Utils.maskMACAddress(mac));
        Intent intent = new Intent();
        intent.setAction(ACTION_DFU_COMPLETED);
        intent.putExtra("mac", mac);
        // The intent names no component, so any receiver registered for the action gets it,
        // provided it holds the RECEIVE_DFU_BROADCASTS permission.
        context.sendBroadcast(intent, PERMISSION_RECEIVE_DFU_BROADCASTS);

    }

}
