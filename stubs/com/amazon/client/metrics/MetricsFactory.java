/*
 * Stand-in for the vendor metrics client's MetricsFactory (no registry serves it).
 */
package com.amazon.client.metrics;

public interface MetricsFactory {
    MetricEvent createConcurrentMetricEvent(String program, String source);

    void record(MetricEvent event);

    void record(MetricEvent event, Priority priority);
}
