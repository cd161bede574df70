/*
 * Declares the typed configuration keys for metrics, each with its default value, as constants of
 * a ConfigProperty subclass. The private constructor keeps the set fixed to these seven entries.
 * The in-memory queue service reads the capacity, consumer-count and batch-size entries through
 * getFromConfig.
 */
package com.solvavo.middleware.metrics;

import com.solvavo.middleware.config.ConfigProperty;

public final class MetricsProperties<T extends Comparable<T>>
        extends ConfigProperty<T> {
    public final static MetricsProperties<Boolean> ENABLED = new MetricsProperties<>(
            "metrics.logging", Boolean.class, true);
    public final static MetricsProperties<Boolean> ENCODE_PII = new MetricsProperties<>(
            "encode.pII", Boolean.class, false);
    public final static MetricsProperties<Boolean> LOG_CLIENT_CRASH_EVENTS = new MetricsProperties<>(
            "metrics.LogClientCrashEvents", Boolean.class, true);
    public final static MetricsProperties<Boolean> LOG_CLIENT_EVENTS = new MetricsProperties<>(
            "metrics.LogClientEvents", Boolean.class, false);

    /**
     * Number of consumer threads the in-memory queue service starts; defaults to five.
     */
    public final static MetricsProperties<Integer> METRICS_MEMORY_QUEUE_CONSUMERS_COUNT = new MetricsProperties<>(
            "METRICS_MEMORY_QUEUE_CONSUMERS_COUNT", Integer.class, 5);

    /**
     * Upper bound on messages held in the in-memory queue; defaults to 500,000. When an enqueue is
     * refused, pushMessage logs that the queue is at maximum depth and returns false.
     */
    public final static MetricsProperties<Integer> METRICS_QUEUE_MAX_CAPACITY = new MetricsProperties<>(
            "METRICS_QUEUE_MAX_CAPACITY", Integer.class, 500_000);

    /**
     * Number of messages a consumer takes from the queue per batch; defaults to ten.
     */
    public final static MetricsProperties<Integer> METRICS_MEMORY_QUEUE_BATCH_FETCH_SIZE = new MetricsProperties<>(
            "METRICS_MEMORY_QUEUE_BATCH_FETCH_SIZE", Integer.class, 10);

    private MetricsProperties(String propertyName, Class<T> propertyType,
            T defaultValue) {
        super(propertyName, propertyType, defaultValue);
    }
}
