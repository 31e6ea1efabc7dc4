/*
 * Stand-in for the vendor platform's KDM metrics event (no registry serves it): it keeps its
 * program, source, value, type and dimensions, and hands itself to KdmRecorder on record().
 */
package com.amazon.android.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class KdmEvent {
    private final String mProgram;
    private final String mSource;
    private final double mValue;
    private final String mType;
    private final Map<String, String> mDimensions = new LinkedHashMap<>();

    KdmEvent(String program, String source, double value, String type) {
        mProgram = program;
        mSource = source;
        mValue = value;
        mType = type;
    }

    public void setDimension(String name, String value) {
        mDimensions.put(name, value);
    }

    public void record() {
        KdmRecorder.add(this);
    }

    public String getProgram() {
        return mProgram;
    }

    public String getSource() {
        return mSource;
    }

    public double getValue() {
        return mValue;
    }

    public String getType() {
        return mType;
    }

    public Map<String, String> getDimensions() {
        return mDimensions;
    }
}
