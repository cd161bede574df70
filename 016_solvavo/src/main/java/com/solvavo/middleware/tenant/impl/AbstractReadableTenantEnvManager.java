package com.solvavo.middleware.tenant.impl;

import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;

/**
 * The readable aspect of Tenant management. This class is responsible for reading the tenant "from" the cache.
 * 
 * @param <T> the type of {@link Cacheable} whose details will be stored in this cache.
 */
public abstract class AbstractReadableTenantEnvManager<T extends Cacheable> implements ReadableTenantEnvManager<T> {
}
