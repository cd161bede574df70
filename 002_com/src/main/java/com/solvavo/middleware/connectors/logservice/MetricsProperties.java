/*
 * Declares typed configuration keys with default values for metrics, handing each key, type and
 * default to ConfigProperty. They cover logging switches and JNDI lookup settings such as initial
 * context factory, provider URL and URL package prefixes. They also cover failover, retry and
 * in-memory queue sizing. The JNDI string settings default to null, while the boolean and integer
 * ones have concrete defaults.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.config.ConfigProperty;

/**
 * The Constant MetricsProperties.
 * 
 */
public final class MetricsProperties extends ConfigProperty {

	/**
	 * Metrics logging is enabled by default.
	 */
	public static final MetricsProperties ENABLED = new MetricsProperties("metrics.logging", Boolean.class, true);

	/**
	 * Defaults to false, unlike ENABLED and LOG_CLIENT_CRASH_EVENTS, which default to true.
	 */
	public static final MetricsProperties ENCODE_PII = new MetricsProperties("encode.pII", Boolean.class, false);

	public static final MetricsProperties LOG_CLIENT_CRASH_EVENTS = new MetricsProperties("metrics.LogClientCrashEvents", Boolean.class, true);

	public static final MetricsProperties LOG_CLIENT_EVENTS = new MetricsProperties("metrics.LogClientEvents", Boolean.class, false);

	public static final MetricsProperties INITIAL_CONTEXT_FACTORY = new MetricsProperties("metrics.initialContextFactoryName", String.class, null);

	public static final MetricsProperties PROVIDER_URL = new MetricsProperties("metrics.providerURL", String.class, null);

	public static final MetricsProperties URL_PACKAGE_PREFIXES = new MetricsProperties("metrics.URLPkgPrefixes", String.class, null);

	public static final MetricsProperties SECURITY_PRINCIPAL_NAME = new MetricsProperties("metrics.securityPrincipalName", String.class, null);

	public static final MetricsProperties SECURITY_CREDENTIALS = new MetricsProperties("metrics.securityCredentials", String.class, null);
	
	/**
	 * Defaults to 5000; the unit depends on how consumers of this property read it.
	 */
	public static final MetricsProperties FAILOVER_DURATION = new MetricsProperties("metrics.FailoverDuration", Integer.class, 5000);
	
	public static final MetricsProperties FAILOVER_RETRIES = new MetricsProperties("metrics.FailoverRetries", Integer.class, 3);
	
	/**
	 * Unlike the dotted metrics keys above, this and the following keys are upper-case names.
	 */
	public static final MetricsProperties MAX_RETRY_COUNT_LIMIT = new MetricsProperties("METRICS_MAX_RETRY_COUNT_LIMIT", Integer.class, 25);
	
	public static final MetricsProperties METRICS_MEMORY_QUEUE_CONSUMERS_COUNT = new MetricsProperties("METRICS_MEMORY_QUEUE_CONSUMERS_COUNT", Integer.class, 5);
	
	/**
	 * Default capacity is 500000, set separately from the consumer count (5) and the batch fetch
	 * size (10).
	 */
	public static final MetricsProperties METRICS_QUEUE_MAX_CAPACITY = new MetricsProperties("METRICS_QUEUE_MAX_CAPACITY", Integer.class, 500000);
	
	public static final MetricsProperties METRICS_MEMORY_QUEUE_BATCH_FETCH_SIZE = new MetricsProperties("METRICS_MEMORY_QUEUE_BATCH_FETCH_SIZE", Integer.class, 10);

	/**
	 *  private constructor
	 *
	 * @param key item
	 * @param type item
	 * @param defaultValue item
	 */
	private <T extends Comparable<T>> MetricsProperties(String key, Class<T> type, T defaultValue) {
		// The generic bound makes the compiler check that each default matches its declared type,
		// e.g. Integer.class with 3.
		super(key, type, defaultValue);
	}
}
