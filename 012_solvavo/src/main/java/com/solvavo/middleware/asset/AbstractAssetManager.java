package com.solvavo.middleware.asset;

import com.solvavo.middleware.utilities.TenantUtilities;

/**
 * Base for asset managers that ties loading to tenancy: subclasses that do not override
 * isLoadingSupported can only load assets outside multi tenant mode.
 */
public abstract class AbstractAssetManager implements AssetManager {
    
    
    @Override
	public boolean isLoadingSupported() {
		// Loading is supported only when not running multi tenant
		return !TenantUtilities.isMultiTenant();
	}
}
