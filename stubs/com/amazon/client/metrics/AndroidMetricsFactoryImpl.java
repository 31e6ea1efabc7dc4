/*
 * Stand-in for the vendor metrics client's factory, which on a device hands events to the
 * platform's metrics service (no registry serves it). Here it keeps every recorded event in
 * memory, in order, so that what the app records can be read back.
 */
package com.amazon.client.metrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static AndroidMetricsFactoryImpl sInstance;

    private final List<MetricEvent> mRecorded = new ArrayList<>();

    public static synchronized AndroidMetricsFactoryImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AndroidMetricsFactoryImpl();
        }
        return sInstance;
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent event) {
        record(event, Priority.NORMAL);
    }

    @Override
    public synchronized void record(MetricEvent event, Priority priority) {
        mRecorded.add(event);
    }

    public synchronized List<MetricEvent> getRecordedEvents() {
        return new ArrayList<>(mRecorded);
    }
}
