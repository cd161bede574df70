package com.wellato.middleware.apps.tenancy;

import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantThreadLocal;
import com.solvavo.middleware.utilities.ConfigUtility;

import javax.servlet.http.HttpServletRequest;

public final class TenantUtilities {

    private TenantUtilities() {
    }

    /**
     * Check if the system is multi tenant or single tenant
     * @return true if the system is multi tenant
     */
    public static boolean isMultiTenant() {
        // The setting defaults to true, so an unconfigured system reports single tenant and this
        // returns false.
        return !ConfigUtility.getBoolean("KONY_SERVER_IS_SINGLE_TENANT", true);
    }

    /**
     * Gets tenant bean of tenant specific to HTTP request
     * 
     * @param httpServletRequest
     * @param tenantEnvManager
     * @return the tenant bean for the request's server name
     * @throws TenantException
     */
    public static TenantBean<AppConfigCache> getTenantBean(HttpServletRequest httpServletRequest,
            ReadableTenantEnvManager tenantEnvManager) throws TenantException {
        // The tenant is chosen by the request's server name (virtual host), so two hosts mapped to
        // one identifier share one tenant bean.
        String tenantIdentifier = tenantEnvManager.getTenantIdentifierFromServerName(httpServletRequest.getServerName());
        return tenantEnvManager.getTenantBean(tenantIdentifier,
                AppConfigCache.class);
    }

    /**
     * Sets schema/vhost to thread local. Make sure to remove the thread local value when req is processed
     * 
     * @param tenantBean
     */
    public static void setTenantIdentifierToThreadLocal(TenantBean<AppConfigCache> tenantBean) {

        // Don't set to thread local in single tenant because, it looks into centralized db always
        if (isMultiTenant()) {
            // Only multi tenant sets the value; the caller must clear it after the request, or a
            // pooled thread keeps the previous tenant's schema.
            TenantThreadLocal.set(tenantBean.getSchemaName());
        }
    }
}
