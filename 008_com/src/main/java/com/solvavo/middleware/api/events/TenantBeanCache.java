/*
 * Keeps one TenantBean per tenant key in a static map, held through soft references so the garbage
 * collector may drop entries under memory pressure. Callers must be ready to rebuild a bean
 * whenever get returns null.
 */
package com.solvavo.middleware.api.events;

import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.Optional;

import org.ehcache.impl.internal.concurrent.ConcurrentHashMap;

@SuppressWarnings("AlibabaClassOrInterfaceRequireJavadoc")
public final class TenantBeanCache {

    private TenantBeanCache() {
    }

    // Using ConcurrentHashMap to handle multi-threaded environment.
    private static final Map<String, SoftReference<TenantBean<AppCache>>> TENANT_BEAN_CACHE = new ConcurrentHashMap<>();

    public static void add(String tenant, TenantBean<AppCache> tenantBean) {
        // A null bean is ignored, so it never replaces or clears an existing entry; remove does
        // that.
        if (tenantBean != null) {
            TENANT_BEAN_CACHE.put(tenant, new SoftReference<>(tenantBean));
        }
    }

    public static void remove(String tenant) {
        TENANT_BEAN_CACHE.remove(tenant);
    }

    public static TenantBean<AppCache> get(String tenant) {
        // Null both when the tenant was never added and when its bean has been collected.
        return Optional.ofNullable(TENANT_BEAN_CACHE.get(tenant)).map(SoftReference::get).orElse(null);
    }

}
