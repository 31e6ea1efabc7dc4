package com.amazon.device.rdmapplication.metrics;

import com.amazon.android.metrics.KdmEvent;
import com.amazon.android.metrics.KdmRecorder;

/**
 * Records the RdmMetrics counter events.
 */
public class MetricUtility {

    private static final String PROGRAM = "RdmMetrics";
    private static final String COUNTER = "counter";
    private static final String KEY = "package";

    /**
     * Records a KDM counter event
     * 
     * @param key the event source
     * @param value the value of the package dimension
     */
    public static void recordEvent(String key, String value) {
        KdmEvent kdmEvent = KdmRecorder.createEvent(PROGRAM, key, 1.0, COUNTER);
        kdmEvent.setDimension(KEY, value);
        kdmEvent.record();
    }

}
