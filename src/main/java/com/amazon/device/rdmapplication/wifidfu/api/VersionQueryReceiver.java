/*
 * Answers firmware version queries that arrive as broadcasts. An image-versions query is answered
 * in place: versions of firmware images found in assets go into a Bundle that is set as the
 * broadcast's result extras, and then the broadcast is aborted. A device-version query is
 * retargeted at VersionQueryReceiverService and started there. A DfuException while reading assets
 * puts an error message into the same Bundle and sets the result code to RESULT_CANCELED.
 */
package com.amazon.device.rdmapplication.wifidfu.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.rdmapplication.wifidfulib.dfu.DeviceType;
import com.amazon.device.rdmapplication.wifidfulib.dfu.FirmwareImage;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuException;

/**
 * This class is called when there's a broadcast made by another app of type
 * com.amazon.device.bluetoothdfu.action.IMAGE_VERSIONS. It will consume the broadcast and return the
 * versions of the firmware images available on the device. Device version
 * queries are handed to VersionQueryReceiverService.
 */
public class VersionQueryReceiver extends BroadcastReceiver {
    private static final String TAG = "dfu.receiver";

    /**
     * Action answered synchronously from the asset images.
     */
    protected static final String INTENT_ACTION_GET_IMAGE_VERSIONS =
        "com.amazon.device.bluetoothdfu.action.IMAGE_VERSIONS";

    /**
     * Action passed on to VersionQueryReceiverService.
     */
    protected static final String INTENT_ACTION_GET_DEVICE_INFO =
        "com.amazon.device.bluetoothdfu.action.DEVICE_VERSION";

    /**
     * Keys of the response Bundle; only the gadget, gelato and nefario keys are written here, and
     * the rest appear only in the log line.
     */
    private final String PARAM_VERSION_THUNDER = "version_thunder";
    private final String PARAM_VERSION_HURLEY = "version_hurley";
    private final String PARAM_VERSION_INIGO = "version_inigo";
    private final String PARAM_VERSION_GELATO = "version_gelato";
    private final String PARAM_VERSION_NEFARIO = "version_nefario";
    private final String PARAM_VERSION_SCONE = "version_scone";
    private final String PARAM_VERSION_SALT  = "version_salt";
    private final String PARAM_VERSION_SNOW  = "version_snow";
    private final String PARAM_VERSION_0x0411 = "version_0x0411";
    private final String PARAM_VERSION_GADGET = "version_gadget";
    private final String PARAM_VERSION_0x0413 = "version_0x0413";
    private final String PARAM_VERSION_0x041C = "version_0x041C";
    private final String PARAM_VERSION_0x041E = "version_0x041E";
    private final String PARAM_VERSION_0x0420 = "version_0x0420";
    private final String PARAM_VERSION_0x0421 = "version_0x0421";

    /**
     * This is called when any other app tries to get the firmware version
     * @param context Context reference
     * @param intent Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received intent " +intent.getAction());

        // A fresh Bundle per broadcast, so nothing from an earlier query leaks into the reply.
        Bundle versionResponse = new Bundle();

        if (intent.getAction().contentEquals(INTENT_ACTION_GET_IMAGE_VERSIONS)) {
            returnImageVersion(context, versionResponse);
            // Set after returnImageVersion so the reply carries whatever it put in, including the
            // error string on failure.
            setResultExtras(versionResponse);
            // Stops lower-priority receivers of this ordered broadcast; it runs on failure too, so
            // the sender receives the error extras and RESULT_CANCELED.
            abortBroadcast();
        } else if (intent.getAction().contentEquals(INTENT_ACTION_GET_DEVICE_INFO)) {
            // start service and will broadcast the response
            intent.setClassName(context, VersionQueryReceiverService.class.getName());
            // The same intent object is started, so its action and extras reach the service
            // unchanged apart from the target class.
            context.startService(intent);
        }
    }

    /**
     * Puts the versions of the firmware images found in the assets into the response.
     */
    private void returnImageVersion(Context context, Bundle versionResponse) {
        try {
            // Gadget is looked up by a literal name, while the other two use their DeviceType
            // imageType.
            FirmwareImage gadgetImage = FirmwareImage.getFirmwareImageFromAssets(context, "Gadget");
            // A null image leaves its key out of the Bundle rather than writing a placeholder.
            if (gadgetImage != null) {
                versionResponse.putInt(PARAM_VERSION_GADGET, gadgetImage.getVersion());
            }
            FirmwareImage gelatoImage = FirmwareImage.getFirmwareImageFromAssets(context,
                    DeviceType.DEVICE_TYPE_GELATO.imageType);
            if (gelatoImage != null) {
                versionResponse.putInt(PARAM_VERSION_GELATO, gelatoImage.getVersion());
            }
            FirmwareImage nefarioImage = FirmwareImage.getFirmwareImageFromAssets(context,
                    DeviceType.DEVICE_TYPE_NEFARIO.imageType);
            if (nefarioImage != null) {
                versionResponse.putInt(PARAM_VERSION_NEFARIO, nefarioImage.getVersion());
            }
            // Bundle.getInt returns 0 for absent keys, so every unset version logs as 0; with only
            // a gelato image at version 7, the line shows version_gelato=7 and 0 for the other
            // fourteen keys.
            Log.i(TAG, String.format("Reply with with %s=%d, %s=%d, %s=%d, "
                            + "%s=%d, %s=%d, %s=%d, %s=%d, %s=%d, %s=%d, %s=%d %s=%d %s=%d "
                            + "%s=%d %s=%d %s=%d",
                    PARAM_VERSION_HURLEY,
                    versionResponse.getInt(PARAM_VERSION_HURLEY),
                    PARAM_VERSION_THUNDER,
                    versionResponse.getInt(PARAM_VERSION_THUNDER),
                    PARAM_VERSION_INIGO,
                    versionResponse.getInt(PARAM_VERSION_INIGO),
                    PARAM_VERSION_GELATO,
                    versionResponse.getInt(PARAM_VERSION_GELATO),
                    PARAM_VERSION_NEFARIO,
                    versionResponse.getInt(PARAM_VERSION_NEFARIO),
                    PARAM_VERSION_SCONE,
                    versionResponse.getInt(PARAM_VERSION_SCONE),
                    PARAM_VERSION_SALT,
                    versionResponse.getInt(PARAM_VERSION_SALT),
                    PARAM_VERSION_SNOW,
                    versionResponse.getInt(PARAM_VERSION_SNOW),
                    PARAM_VERSION_0x0411,
                    versionResponse.getInt(PARAM_VERSION_0x0411),
                    PARAM_VERSION_GADGET,
                    versionResponse.getInt(PARAM_VERSION_GADGET),
                    PARAM_VERSION_0x0413,
                    versionResponse.getInt(PARAM_VERSION_0x0413),
                    PARAM_VERSION_0x041C,
                    versionResponse.getInt(PARAM_VERSION_0x041C),
                    PARAM_VERSION_0x041E,
                    versionResponse.getInt(PARAM_VERSION_0x041E),
                    PARAM_VERSION_0x0420,
                    versionResponse.getInt(PARAM_VERSION_0x0420),
                    PARAM_VERSION_0x0421,
                    versionResponse.getInt(PARAM_VERSION_0x0421)));
        } catch (DfuException ex) {
            // The first failing lookup skips the rest, but versions already put stay in the Bundle
            // beside the error.
            Log.e(TAG, "Failed determining image versions with exception " + ex.getMessage());
            versionResponse.putString("error", ex.getMessage());
            // setResultCode applies to ordered broadcasts and tells the sender the version list is
            // incomplete.
            setResultCode(Activity.RESULT_CANCELED);
        }
    }
}
