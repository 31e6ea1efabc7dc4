/*
 * Stand-in for the vendor metrics client's MetricEvent (no registry serves it): it keeps the
 * counters, timers and strings that it is given, so that a recorded event can be read back.
 */
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mCounters = new LinkedHashMap<>();
    private final Map<String, String> mStrings = new LinkedHashMap<>();
    private final Map<String, Long> mTimerStarts = new LinkedHashMap<>();
    private final Map<String, Long> mTimers = new LinkedHashMap<>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public String getProgram() {
        return mProgram;
    }

    public String getSource() {
        return mSource;
    }

    public synchronized void addCounter(String name, double value) {
        mCounters.put(name, value);
    }

    public synchronized void incrementCounter(String name, double value) {
        mCounters.merge(name, value, Double::sum);
    }

    public synchronized void addString(String name, String value) {
        mStrings.put(name, value);
    }

    public synchronized void startTimer(String name) {
        mTimerStarts.put(name, System.currentTimeMillis());
    }

    public synchronized void stopTimer(String name) {
        Long start = mTimerStarts.remove(name);
        if (start != null) {
            mTimers.put(name, System.currentTimeMillis() - start);
        }
    }

    public synchronized Map<String, Double> getCounters() {
        return new LinkedHashMap<>(mCounters);
    }

    public synchronized Map<String, String> getStrings() {
        return new LinkedHashMap<>(mStrings);
    }

    public synchronized Map<String, Long> getTimers() {
        return new LinkedHashMap<>(mTimers);
    }
}
