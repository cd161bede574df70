/*
 * Declares typed configuration settings, each made of a property key, the class its value is read
 * as and a default, all passed to the ConfigProperty constructor. The constructor is private and
 * the class final, so the nine static instances here are the only ones that can exist.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.config.ConfigProperty;

public final class TenantProperties extends ConfigProperty {

    public static final TenantProperties TENANT_LRU_CACHE_EVICTION_LIMIT = new TenantProperties("KONY_SERVER_TENANT_LRU_CACHE_EVICTION_LIMIT", Integer.class, 200);

    public static final TenantProperties APP_LRU_CACHE_EVICTION_LIMIT = new TenantProperties("KONY_SERVER_APP_LRU_CACHE_EVICTION_LIMIT", Integer.class, 5);

    public static final TenantProperties TIMER_THREAD_COUNT = new TenantProperties("KONY_SERVER_TIMER_TENANT_BACKGROUND_THREADS", Integer.class, 10);

    public static final TenantProperties TIMER_THREAD_TIMEOUT = new TenantProperties("TIMER_THREAD_TIMEOUT", Integer.class, 5);

    public static final TenantProperties IS_SINGLE_TENANT = new TenantProperties("KONY_SERVER_IS_SINGLE_TENANT", Boolean.class, true);

    public static final TenantProperties NS_JS_MONITOR_THREAD_POOL_SIZE = new TenantProperties("KONY_NS_JS_MONITOR_THREAD_POOL_SIZE", Integer.class, 30);

    public static final TenantProperties NS_JS_MONITOR_CPU_LIMIT = new TenantProperties("KONY_NS_JS_MONITOR_CPU_LIMIT", Integer.class, 300000);

    public static final TenantProperties NS_JS_MONITOR_MEMORY_LIMIT = new TenantProperties("KONY_NS_JS_MONITOR_MEMORY_LIMIT", Integer.class, 5242880);

    public static final TenantProperties NS_JS_ALLOWED_CLASSES = new TenantProperties("KONY_NS_JS_ALLOWED_CLASSES", String.class, "");

    /**
     * Binding the class and the default to the same T makes the compiler reject a mismatched pair,
     * such as Integer.class with the default "5"; T must be Comparable, which Integer, Boolean and
     * String all are.
     */
    private <T extends Comparable<T>> TenantProperties(String key, Class<T> clazz, T defaultValue) {
        super(key, clazz, defaultValue);
    }
}
