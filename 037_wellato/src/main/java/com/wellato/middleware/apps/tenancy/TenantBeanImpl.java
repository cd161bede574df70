/*
 * Tenant bean for the apps web layer that pairs a tenant's configuration with its AppConfigCache.
 * Schema name, environment properties and tenant identifier are read through to the
 * TenantConfigBean, and the tenant id is its TENANT_ID environment property. Two beans are equal
 * when their tenant identifiers match, ignoring case.
 */
package com.wellato.middleware.apps.tenancy;

import com.wellato.api.gateway.GatewayConfig;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.util.EqualsHelper;
import com.wellato.workflow.metadata.WorkflowMetadataManager;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.servertoservercommunication.ServerToServerCommunication;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.impl.TenantConfigBean;

import java.util.Map;

public class TenantBeanImpl implements TenantBean<AppConfigCache> {

    private final AppConfigCache appConfigCache;
    private final TenantConfigBean tenantConfigBean;

    public TenantBeanImpl(TenantConfigBean tenantConfigBean, AppConfigCache appCache) {
        this.appConfigCache = appCache;
        this.tenantConfigBean = tenantConfigBean;
    }

    @Override
    public AppConfigCache getAppCache() {
        return appConfigCache;
    }

    @Override
    public String getSchemaName() {
        return tenantConfigBean.getSchemaName();
    }

    @Override
	public String getEnvProperty(String propertyName) {
    	return tenantConfigBean.getEnvProperty(propertyName);
	}

    @Override
    public String getTenantId() {
        // Null when TENANT_ID is not among the environment properties. TenantInterceptor puts the
        // tenant into TenantThreadLocal only when this value is non-null.
        return tenantConfigBean.getEnvProperty(EnvironmentProperties.TENANT_ID.name());
    }

    public TenantConfigBean getTenantConfigBean() {
        return tenantConfigBean;
    }

    @Override
    public String getTenantIdentifier() {
        return tenantConfigBean.getTenantIdentifier();
    }

    @Override
    public boolean equals(Object obj) {
        // A non-null result from preCheckEquals is taken as the answer. Only otherwise is obj cast
        // and compared by identifier, so a bean for Acme equals one for acme.
        Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
        if (preCheck != null)
            return preCheck;
        TenantBeanImpl other = (TenantBeanImpl) obj;
        return this.tenantConfigBean.getTenantIdentifier()
                .equalsIgnoreCase(other.tenantConfigBean.getTenantIdentifier());
    }

    @Override
    public int hashCode() {
        return tenantConfigBean.getTenantIdentifier().hashCode();
    }

    /**
     * Shares the same TenantConfigBean and replaces only the cache, so the copy keeps this bean's
     * identifier and compares equal to it.
     */
    TenantBean<AppConfigCache> clone(AppConfigCache appConfig) {
        return new TenantBeanImpl(this.tenantConfigBean, appConfig);
    }

	/**
	 * The gateway accessors return null and the gateway cache capacity is 0. The
	 * configuration-properties and accounts URL accessors that follow also return null, so a
	 * caller reading those settings from this bean gets no value.
	 */
	@Override
	public GatewayConfig getGatewayConfig(String authToken, String requestUrl) {
		return null;
	}

	@Override
	public Map<String, String> getGatewayConfigParams() {
		return null;
	}

	@Override
	public int getGatewayCacheCapacity() {
		return 0;
	}

	@Override
	public ConfigurationProperties getConfigurationProperties() {
		return null;
	}

	@Override
	public String getAccountsBaseUrl() {
		return null;
	}

	@Override
	public String getAccountsLoginURL() {
		return null;
	}

	@Override
	public String getAccountsOauthUrl() {
		return null;
	}

	@Override
	public String getLogoutUrl() {
		return null;
	}

	// The apps war has no gateway, workflow or server-to-server set-up either.
	@Override
	public GatewayConfig getGatewayConfig(CacheDirector cacheDirector) {
		return null;
	}

	@Override
	public WorkflowMetadataManager getWorkflowMetadataManager() {
		return null;
	}

	@Override
	public ServerToServerCommunication getEngagementServerToServerCommunicator() {
		return null;
	}

	@Override
	public ServerToServerCommunication getIntegrationServerToServerCommunicator() {
		return null;
	}
}
