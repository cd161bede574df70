package com.solvavo.middleware.tenant;

import com.solvavo.middleware.devicedb.TenantException;

/**
 * Creates a TenantBean, reporting failures as TenantException.
 */
public interface TenantBeanBuilder {

	TenantBean build() throws TenantException ;
}
