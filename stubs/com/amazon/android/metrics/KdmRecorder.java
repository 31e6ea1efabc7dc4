/*
 * Stand-in for the vendor platform's KDM metrics recorder (no registry serves it): it creates
 * events and keeps every recorded one in memory, in order.
 */
package com.amazon.android.metrics;

import java.util.ArrayList;
import java.util.List;

public final class KdmRecorder {
    private static final List<KdmEvent> sRecorded = new ArrayList<>();

    private KdmRecorder() {
    }

    public static KdmEvent createEvent(String program, String source, double value, String type) {
        return new KdmEvent(program, source, value, type);
    }

    static synchronized void add(KdmEvent event) {
        sRecorded.add(event);
    }

    public static synchronized List<KdmEvent> getRecordedEvents() {
        return new ArrayList<>(sRecorded);
    }
}
