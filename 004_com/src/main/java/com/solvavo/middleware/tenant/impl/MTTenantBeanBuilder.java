/*
 * Builds a tenant bean from environment configuration. If a bean is already set, it is cloned.
 * Otherwise the tenant identifier and schema name are read, blank settings are filled from global
 * properties, and a TenantBeanImpl is assembled from a config bean, the app cache and an LRU
 * workflow metadata manager. Configuration properties for the schema are then loaded into the new
 * bean, and a failure there is only logged.
 */
package com.solvavo.middleware.tenant.impl;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.metadata.LRUWorkflowMetadataManager;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.common.TenantProperties;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.service.MultiTimerCacheUpdateService;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;

public class MTTenantBeanBuilder<T extends Cacheable> extends AbstractTenantBeanBuilder<T> {

    private static final Logger LOGGER = Logger.getLogger(MTTenantBeanBuilder.class);

    @Override
    public TenantBean<T> build() throws TenantException {
        LOGGER.D().debugLog(Logger.T, "Inside multi tenant bean builder.");
        // An existing bean skips all config reading and validation, including the tenant-existence
        // check below.
        if (getTenantBean() != null) {
            LOGGER.D().debugLog(Logger.T, "Cloning tenant bean for service test flow.");
            return cloneTenantBean();
        }
        String tenantIdentifier = getEnvironmentConfigWithSpecificKey("tenant_identifier");
        String schemaName = getEnvironmentConfigWithSpecificKey("schema_name");

        // Fails when the identifier is null, empty or whitespace, or when the environment config
        // holds no properties at all.
        if (StringUtils.isBlank(tenantIdentifier) || getEnvironmentConfigProperties().size() <= 0) {
            // Tenant with specified identifier is not available.
            throw new TenantException(Opstatus.TENANT_NOT_EXIST, tenantIdentifier);
        }
        // Set property values at run time
        fetchAndSetConfigProperty(EnvironmentProperties.KONY_SERVER_MAX_REQUEST_PER_MIN.name(), "60");
        // Each fill-in only acts on a key that is blank in environment config. The
        // request-per-minute limit above falls back to "60", while this key and the two after it
        // have no default, so they are added only if global config holds a non-blank value.
        fetchAndSetConfigProperty(EnvironmentProperties.KONY_SERVER_TO_IDENTITY_AUTH_HEADER.name(), null);
        fetchAndSetConfigProperty("consumer_key", null);
        fetchAndSetConfigProperty("consumer_secret", null);
        // The workflow manager's eviction limit is cast to Integer, so that tenant property must
        // hold an Integer or a ClassCastException is thrown here.
        TenantBean<T> tenantBean = new TenantBeanImpl<>(
                // Creating TenantConfigBean
                new TenantConfigBean(tenantIdentifier, schemaName, getEnvironmentConfigProperties()),
                // Creating AppCache
                getAppCache(),
                // Creating WorkFlowMetadataManager
                new LRUWorkflowMetadataManager(
                        (Integer) TenantProperties.APP_WORKFLOW_LRU_CACHE_EVICTION_LIMIT.getFromConfig()));

        loadConfigurationProperties(schemaName, tenantBean.getConfigurationProperties());
        return tenantBean;
    }

    /**
     * Example: if "consumer_key" is blank in environment config and ConfigUtility also has no
     * value, the null default gives a blank value, so the key stays absent rather than being added
     * empty. The value that was found is logged either way.
     */
    private void fetchAndSetConfigProperty(String key, String defaultValue) {
        if (StringUtils.isBlank(getEnvironmentConfigWithSpecificKey(key))) {
            String value = ConfigUtility.getProperty(key, defaultValue);
            LOGGER.I().infoLog(Logger .T, "Value of key {} is {}", key, value);
            if (StringUtils.isNotBlank(value)) {
                addEnvironmentConfig(key, value);
            }
        }
    }

    /**
     * Although declared to throw TenantException, this catches every Exception, so build still
     * returns the bean when loading fails. A timestamp of -1 ms, one millisecond before the epoch,
     * is passed as the reference time for the reload.
     */
    private void loadConfigurationProperties(String schemaName, ConfigurationProperties configurationProperties)
            throws TenantException {
        try {
            TimerCacheUpdateService timerCacheUpdateService = new MultiTimerCacheUpdateService(schemaName,
                    configurationProperties);
            timerCacheUpdateService.reloadUpdatedConfigServiceParams(new Timestamp(-1));
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Exception while loading configurable properties", e);
        }
    }
}
