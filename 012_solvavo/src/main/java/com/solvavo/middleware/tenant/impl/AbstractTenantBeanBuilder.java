package com.solvavo.middleware.tenant.impl;

import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantBeanBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract implementation for the {@link TenantBeanBuilder} interface
 *
 * @param <T> the type of cache the built tenant bean holds
 */
public abstract class AbstractTenantBeanBuilder<T extends Cacheable> implements TenantBeanBuilder {

	// environment configuration properties used to build the tenant bean
	protected Map<String, String> envConfigProps = new HashMap<String, String>();

	// cache handed to the built tenant bean
	private T appCache;

	// an existing tenant bean that build() copies with the cache above, instead of building anew
	private TenantBean<T> tenantBean;

	/**
	 * Sets the environment properties for the builder
	 * 
	 * @param environmentConfigProperties
	 *            the environment properties represented in key-value pairs
	 * @return this builder
	 */
	public AbstractTenantBeanBuilder<T> with(Map<String, String> environmentConfigProperties) {
		// The map is kept by reference, not copied, so later changes by the caller are seen by
		// build().
		this.envConfigProps = environmentConfigProperties;
		return this;
	}

	/**
	 * Sets the cache that the built tenant bean holds.
	 */
	public AbstractTenantBeanBuilder<T> with(T cache) {
		this.appCache = cache;
		return this;
	}

	/**
	 * Sets an existing tenant bean; build() then returns a copy of it that holds the cache set
	 * on this builder.
	 */
	public AbstractTenantBeanBuilder<T> with(TenantBean<T> existingTenantBean) {
		this.tenantBean = existingTenantBean;
		return this;
	}

	protected T getAppCache() {
		return appCache;
	}

	protected TenantBean<T> getTenantBean() {
		return tenantBean;
	}

	/**
	 * Copy of the existing tenant bean with the same configuration and this builder's cache.
	 */
	protected TenantBean<T> cloneTenantBean() {
		return ((TenantBeanImpl<T>) tenantBean).clone(appCache);
	}

	protected Map<String, String> getEnvironmentConfigProperties() {
		return envConfigProps;
	}

	protected String getEnvironmentConfigWithSpecificKey(String key) {
		return envConfigProps.get(key);
	}

	protected void addEnvironmentConfig(String key, String value) {
		envConfigProps.put(key, value);
	}

	/**
	 * Builds the tenant bean through the given environment properties.
	 * 
	 * @return TenantBean
	 */
	@Override
	public abstract TenantBean<T> build() throws TenantException;
}
