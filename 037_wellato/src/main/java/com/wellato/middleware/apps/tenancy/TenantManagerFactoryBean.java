/*
 * Builds the tenant environment manager for Spring: createInstance reads the single-tenant system
 * property, creates the single- or multi-tenant implementation and calls initialize before
 * returning it. getObjectType lets Spring match the bean by type before creating it.
 */
package com.wellato.middleware.apps.tenancy;

import com.solvavo.middleware.tenant.WritableTenantEnvManager;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.AbstractFactoryBean;

public class TenantManagerFactoryBean extends AbstractFactoryBean<WritableTenantEnvManager> {

    private static final Logger LOGGER = Logger.getLogger(TenantManagerFactoryBean.class);

    @Override
    public Class<?> getObjectType() {
        return WritableTenantEnvManager.class;
    }

    @Override
    protected WritableTenantEnvManager createInstance() throws Exception {
        WritableTenantEnvManager tenantManager = null;

        // Only an absent property or the exact string "true" selects single tenant; any other
        // value, even "TRUE", selects multi tenant.
        if (System.getProperty("KONY_SERVER_IS_SINGLE_TENANT", "true").equals("true")) {
            LOGGER.debug("Creating single tenant environment manager");
            tenantManager = new SingleTenantManager();
        } else {
            LOGGER.debug("Creating multi tenant environment manager");
            tenantManager = new MultiTenantManager();
        }

        tenantManager.initialize();
        return tenantManager;
    }
}
