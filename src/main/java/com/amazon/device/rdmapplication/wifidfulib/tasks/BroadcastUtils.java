/*
 * Sends broadcasts for the start and the completion of a DFU update task, each carrying the device
 * MAC in the mac extra and restricted to receivers holding the RECEIVE_DFU_BROADCASTS permission.
 * The completion broadcast adds a dfuResult extra; DfuUpdateTask's completion calls pass
 * DFU_SUCCESS or DFU_FAILURE for it.
 */
package com.amazon.device.rdmapplication.wifidfulib.tasks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.rdmapplication.wifidfulib.Utils;

public class BroadcastUtils
{
    private static final String TAG                                    = "BroadcastUtils";
    private static final String ACTION_DFU_UPDATE_TASK_COMPLETED       =
            "com.amazon.device.bluetoothdfu.action.DFU_UPDATE_TASK_COMPLETED";
    private static final String ACTION_DFU_UPDATE_TASK_STARTED         =
            "com.amazon.device.bluetoothdfu.action.DFU_UPDATE_TASK_STARTED";
    private static final String PERMISSION_RECEIVE_DFU_BROADCASTS      =
            "com.amazon.device.bluetoothdfu.permission.RECEIVE_DFU_BROADCASTS";
    private static final String EXTRA_MAC_ADDRESS = "mac";
    private static final String EXTRA_DFU_RESULT = "dfuResult";
    /**
     * Values for the dfuResult extra, so receivers compare against these strings rather than
     * against ProgressLogger result codes.
     */
    public static final String DFU_SUCCESS = "SUCCESS";
    public static final String DFU_FAILURE = "FAILURE";

    /**
     * dfuResult is stored unchecked, so a receiver may see any string or null, not only
     * DFU_SUCCESS or DFU_FAILURE.
     */
    public static void sendDfuUpdateTaskCompleted(Context context, String mac, String dfuResult)
    {
        Log.d(TAG,
              "Broadcast intent "
                      + ACTION_DFU_UPDATE_TASK_COMPLETED
                      + " to announce DFU complete for "
                      + Utils.maskMACAddress(mac));
        Intent intent = new Intent();
        intent.setAction(ACTION_DFU_UPDATE_TASK_COMPLETED);
        intent.putExtra(EXTRA_MAC_ADDRESS, mac);
        intent.putExtra(EXTRA_DFU_RESULT, dfuResult);
        context.sendBroadcast(intent, PERMISSION_RECEIVE_DFU_BROADCASTS);
    }

    /**
     * The started broadcast carries only the mac extra; receivers should not expect dfuResult on
     * it.
     */
    public static void sendDfuUpdateTaskStarted(Context context, String mac)
    {
        Log.d(TAG,
              "Broadcast intent "
                      + ACTION_DFU_UPDATE_TASK_STARTED
                      + " to announce DFU started for "
                      + Utils.maskMACAddress(mac));
        Intent intent = new Intent();
        intent.setAction(ACTION_DFU_UPDATE_TASK_STARTED);
        intent.putExtra(EXTRA_MAC_ADDRESS, mac);
        context.sendBroadcast(intent, PERMISSION_RECEIVE_DFU_BROADCASTS);
    }
}
