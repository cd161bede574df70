/*
 * Produces a TenantBean and fails with TenantException when it cannot.
 */
package com.solvavo.middleware.tenant;


public interface TenantBeanBuilder {

	TenantBean build() throws TenantException ;
}
