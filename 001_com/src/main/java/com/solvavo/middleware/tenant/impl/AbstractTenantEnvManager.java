/*
 * Shared base type through which both tenant managers implement TenantEnvManager; it adds nothing.
 */
package com.solvavo.middleware.tenant.impl;

import com.solvavo.middleware.tenant.TenantEnvManager;

public abstract class AbstractTenantEnvManager implements TenantEnvManager {
}
