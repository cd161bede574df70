package com.solvavo.middleware.tenant;

/**
 * Holds the identifier of the tenant whose request the current thread serves. The tenant filter
 * sets it at the start of a request and removes it at the end, so pooled threads do not carry a
 * tenant into the next request.
 */
public final class TenantThreadLocal {

    private static final ThreadLocal<String> TENANT = new ThreadLocal<String>();

    private TenantThreadLocal() {
    }

    public static void set(String tenantIdentifier) {
        TENANT.set(tenantIdentifier);
    }

    /** The tenant of the current thread, or null when none was set. */
    public static String get() {
        return TENANT.get();
    }

    public static void remove() {
        TENANT.remove();
    }
}
