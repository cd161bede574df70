/*
 * Builds a tenant bean whose config bean is keyed by the environment id with no schema name. It
 * pairs that with the builder's app cache and a fresh WorkflowMetadataManagerImpl, or clones an
 * existing bean instead.
 */
package com.solvavo.middleware.tenant.impl;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.metadata.WorkflowMetadataManagerImpl;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.tenant.TenantBean;

public class STTenantBeanBuilder<T extends Cacheable> extends AbstractTenantBeanBuilder<T> {

    private static final Logger LOGGER = Logger.getLogger(STTenantBeanBuilder.class);

    @Override
    public TenantBean<T> build() {
        LOGGER.D().debugLog(Logger.T, "Inside single tenant bean builder.");
        // Runs before the clone check, so the app cache is registered as the shared instance on
        // both paths.
        KonyAppCache.setInstance(getAppCache());
        if (getTenantBean() != null) {
            LOGGER.D().debugLog(Logger.T, "Cloning tenant bean for service test flow.");
            return cloneTenantBean();
        }
        // The environment id becomes the tenant identifier without any blank check, so a null or
        // empty value is passed through unchanged.
        String envGuid = getEnvironmentConfigWithSpecificKey(EnvironmentProperties.ENVIRONMENT_ID.name());
        return new TenantBeanImpl<>(
                // Creating TenantConfigBean
                new TenantConfigBean(envGuid, null, getEnvironmentConfigProperties()),
                // Creating AppCache
                getAppCache(),
                // Creating WorkFlowMetadataManager
                new WorkflowMetadataManagerImpl());
    }
}
