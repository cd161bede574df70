/*
 * Declares timer and cluster-node settings as typed config keys, each with a fallback default,
 * which are read and validated through the inherited ConfigProperty methods.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.config.ConfigProperty;

public final class TimerProperties extends ConfigProperty {
    public static final TimerProperties IS_TIMER_NOTIFICATION_MODE = new TimerProperties("kony_server_timer_notification_mode", Boolean.class,
	    true);
    /**
     * Delay and period are Long-typed, so bounded reads must pass Long bounds such as 0L; Integer
     * bounds make the compareTo call in getFromConfig fail with ClassCastException.
     */
    public static final TimerProperties TIMER_DELAY = new TimerProperties("timer.delay", Long.class, 0L);
    public static final TimerProperties TIMER_PERIOD = new TimerProperties("timer.period", Long.class, 10000L);
    public static final TimerProperties MAX_TIMEOUT_WITH_NOTIFICATION_MODE = new TimerProperties("kony_server_nodes_max_timeout_notification_enabled", Long.class, 1200L);
    public static final TimerProperties MAX_TIMEOUT_WITHOUT_NOTIFICATION_MODE = new TimerProperties("kony_server_nodes_max_timeout_notification_disbaled", Long.class, 600L);
    public static final TimerProperties NODE_STATUS_CHECK_WAIT_TIME = new TimerProperties("kony_server_wait_for_node_ack_status", Long.class, 10L);
    public static final TimerProperties NODES_LOAD_MAX_TIMEOUT = new TimerProperties("kony_server_nodes_load_wait_max_timeout", Long.class, 600L);
    public static final TimerProperties HEALTH_CHECK_WAIT_RETRY_COUNT = new TimerProperties("kony_server_nodes_healthcheck_wait_retry_count", Long.class, 3L);
    /**
     * This is the only String-typed key here, and its default is an empty string rather than null.
     */
    public static final TimerProperties NODE_ID = new TimerProperties("kony_server_node_id", String.class, "");

    private <T extends Comparable<T>> TimerProperties(final String name, final Class<T> type, final T defaultValue) {
	super(name, type, defaultValue);
    }
}
