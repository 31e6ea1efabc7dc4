/*
 * Polls a device for status-log replies through a DFU and turns each reply into metric counters.
 * The constructor obtains a metrics factory and one concurrent metric event that all later
 * processing shares. logDeviceStatus calls getDeviceStatus repeatedly and passes each non-empty
 * reply to a processor chosen from the device type. Only TYPE_SALT gets a processor,
 * PepperLogProcessor, which counts bytes on the shared event and records it; replies for other
 * types are only logged. Failures are caught and logged, never thrown to the caller.
 */
package com.amazon.device.rdmapplication.wifidfulib.dfu;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.device.rdmapplication.wifidfulib.Utils;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuException;

public class DeviceLogProcess {

    private static final String TAG = "dfu.DeviceLogProcess";

    private static final String PROGRAM_NAME = "BluetoothDFU";
    private static final String SOURCE_NAME = "RemoteDeviceLog";
    private MetricEvent mMetricEvent;
    private MetricsFactory metricsFactory;

    /**
     * If the factory or event cannot be created, the fields stay null; processLog checks
     * mMetricEvent, so polling still runs but records nothing.
     */
    public DeviceLogProcess(Context context) {
        try {
            metricsFactory = AndroidMetricsFactoryImpl.getInstance(context);

            if (metricsFactory == null){
                Log.e(TAG, "cannot create metricsFactory");
                return;
            }

            mMetricEvent = metricsFactory.createConcurrentMetricEvent(PROGRAM_NAME, SOURCE_NAME);

            if (mMetricEvent != null) {
                Log.i(TAG, "createMetricsEvent:" + PROGRAM_NAME + " : " + SOURCE_NAME);
            }
        } catch (Exception e) {
            Log.e(TAG, " createMetricsEvent exception " + e.toString());
        }
    }

    /**
     * The loop stops at nMaxIterations calls or at the first null or empty reply, whichever comes
     * first. For example, with nMaxIterations 3 and replies of 4 bytes, 4 bytes, then empty,
     * getDeviceStatus is called three times and the total logged is 8. A DfuException from
     * getDeviceStatus ends polling at once.
     */
    public void logDeviceStatus(DFU dfu, final int nMaxIterations, DeviceType deviceType){
        boolean bFinished = false;
        int nTotalBytes = 0;

        try {
            Log.i(TAG, "logDeviceStatus enters, MaxLoop =" + nMaxIterations);
            if (dfu == null) return;

            // A null deviceType throws inside getDeviceLogProcessor and is caught by the generic
            // handler below, so nothing is polled.
            DeviceLogProcessor deviceLogProcessor = getDeviceLogProcessor(deviceType);
            for (int i = 0; i < nMaxIterations && !bFinished; i++) {
                Log.i(TAG, "Device_Status_Log loop=" + i);
                byte[] bytes = dfu.getDeviceStatus();
                if (bytes == null || bytes.length <= 0) {
                    Log.i(TAG, "logDeviceStatus empty reply.");
                    bFinished = true;
                } else {
                    Log.i(TAG, "Device_Status_Log bytes=" + bytes.length);
                    nTotalBytes += bytes.length;

                    if (deviceLogProcessor != null){
                        deviceLogProcessor.processLog(bytes);
                    }
                    Log.i(TAG, "Device_Status_Log reply_string_starts[" + Utils.toString(bytes) + "]reply_string_ends.");

                }
            }
            Log.i(TAG, "Device_Status_Log result total bytes=" + nTotalBytes + ".");
        }catch (DfuException e){
            Log.e(TAG, "logDeviceStatus DfuException " + e.toString());
        }catch (Exception e) {
            Log.e(TAG, " logDeviceStatus exception " + e.toString());
        } finally {
            Log.i(TAG, "logDeviceStatus leaves");
        }
    }

    /**
     * Returns null for every type but TYPE_SALT, which is why the loop checks the processor before
     * use.
     */
    private DeviceLogProcessor getDeviceLogProcessor(DeviceType deviceType){
        if (deviceType.typeId == DeviceType.TYPE_SALT){
            return new PepperLogProcessor();
        }
        else{
            return null;
        }
    }


    /**
     * Base processor ignores every reply.
     */
    class DeviceLogProcessor{
        public void processLog(byte[] logBuff){}        // Base
    }

    class PepperLogProcessor extends DeviceLogProcessor{
        /**
         * Only replies of exactly this many bytes are counted; any other length is logged and
         * dropped.
         */
        private int eventLogSize = 4;
        public void processLog(byte[] logBuff){
            try {
                if (logBuff == null || logBuff.length != eventLogSize){
                    Log.e(TAG, "invalid log length.");
                } else if (mMetricEvent == null){
                    Log.e(TAG, "mMetricEvent is null");
                } else {
                    // Record a separate counter for each byte that is neither 0x00 nor 0xFF
                    for (int i = 0; i < logBuff.length; i++) {
                        // The mask is needed because Java bytes are signed, so 0xFF reads as -1
                        // and would never equal 0xFF unmasked.
                        if (logBuff[i] == 0x0 || (logBuff[i] & 0xFF) == 0xFF) {
                            continue;
                        }
                        // The counter name joins the byte's index and its value as two uppercase
                        // hex digits. For example, reply {0x00, 0x1A, 0xFF, 0x03} increments
                        // Pepper_Log_1_1A and Pepper_Log_3_03.
                        String counterName = "Pepper_Log_" + i + "_" + String.format("%02X", logBuff[i]);
                        mMetricEvent.incrementCounter(counterName, 1.0);
                        Log.i(TAG, "PepperLogProcessor.processLog incrementCounter:" + counterName);
                    }

                    // Records the event even when every byte was skipped.
                    metricsFactory.record(mMetricEvent);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception " + e.toString());
            }
        }
    }
}
