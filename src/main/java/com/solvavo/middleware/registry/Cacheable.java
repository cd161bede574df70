package com.solvavo.middleware.registry;

/**
 * Marker for the per-tenant caches (app caches, app config caches) that a tenant bean holds and
 * the tenant managers load by type.
 */
public interface Cacheable {
}
