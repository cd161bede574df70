package com.solvavo.middleware.tenant.impl;

import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantBeanBuilder;

import java.util.Map;

/**
 * Abstract implementation for the {@link TenantBeanBuilder} interface
 */
public abstract class AbstractTenantBeanBuilder implements TenantBeanBuilder {

	// environment configuration properties used to build the tenant bean
	protected Map<String, String> envConfigProperties;

	/**
	 * Sets the environment properties for the builder
	 * 
	 * @param environmentConfigProperties
	 *            the environment properties represented in key-value pairs
	 * @return this builder
	 */
	public AbstractTenantBeanBuilder with(Map<String, String> environmentConfigProperties) {
		// The map is kept by reference, not copied, so later changes by the caller are seen by
		// build().
		this.envConfigProperties = environmentConfigProperties;
		return this;
	}

	/**
	 * Builds the tenant bean through the given environment properties.
	 * 
	 * @return TenantBean
	 */
	@Override
	public abstract TenantBean build() throws TenantException;
}
