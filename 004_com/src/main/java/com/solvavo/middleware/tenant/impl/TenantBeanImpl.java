/*
 * Holds one tenant's configuration bean and application cache, and turns the tenant's environment
 * properties into account URLs and gateway settings. Each URL getter reads one raw property from
 * the config bean and passes it to the process-wide Environment from EnvironmentFactory, which
 * builds the final URL. For gateway access, getGatewayConfigParams collects tenant properties and
 * a cache capacity into a string map. Both getGatewayConfig overloads pass that map, the tenant id
 * and the environment's service type to GatewayHelper. Equality, hashing and toString depend only
 * on the tenant identifier, not on the cache.
 */
package com.solvavo.middleware.tenant.impl;

import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.middleware.servertoservercommunication.EngagementServerToServerCommunicator;
import com.wellato.middleware.servertoservercommunication.IntegrationServerToServerCommunicator;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.EqualsHelper;
import com.wellato.workflow.metadata.WorkflowMetadataManager;
import com.wellato.workflow.metadata.WorkflowMetadataManagerImpl;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.servertoservercommunication.ServerToServerCommunication;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.IdentityUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class TenantBeanImpl<T extends Cacheable> implements TenantBean<T> {

    /**
     * The Constant LOGGER.
     */
    private static final Logger LOGGER = Logger.getLogger(TenantBeanImpl.class);

    /**
     * Capacity used when the GATEWAY_CACHE_CAPACITY property is missing or cannot be parsed as an
     * int.
     */
    private static final int GATEWAY_CACHE_CAPACITY_DEFAULT_VALUE = 2000;

    private final T appCache;
    private final WorkflowMetadataManager workflowMetadataManager;
    private final TenantConfigBean tenantConfigBean;
    /**
     * Each instance creates its own ConfigurationProperties, so a bean made by clone does not
     * share this one.
     */
    private final ConfigurationProperties configProperties = new ConfigurationProperties();

    /**
     * Each call builds a new WorkflowMetadataManagerImpl, so beans built through this constructor,
     * clone included, never share a manager.
     */
    public TenantBeanImpl(TenantConfigBean tenantConfigBean, T appCache) {
        this(tenantConfigBean, appCache, new WorkflowMetadataManagerImpl());
    }

    public TenantBeanImpl(TenantConfigBean tenantConfigBean, T appCache,
            WorkflowMetadataManager workflowMetadataManager) {
        this.workflowMetadataManager = workflowMetadataManager;
        this.appCache = appCache;
        this.tenantConfigBean = tenantConfigBean;
    }

    @Override
    public T getAppCache() {
        return this.appCache;
    }

    @Override
    public String getSchemaName() {
        return this.tenantConfigBean.getSchemaName();
    }

    /**
     * Gets the env property.
     * 
     * @param propertyName the name
     * @return the property value
     */
    @Override
    public String getEnvProperty(String propertyName) {
        return this.tenantConfigBean.getEnvProperty(propertyName);
    }

    /**
     * Gets the accounts base url.
     * 
     * @return the accounts base url
     */
    public String getAccountsBaseUrl() {
        // The API base URL property is passed to the Environment as is, with no null or blank
        // check here.
        String accountsBaseUrl = this.tenantConfigBean.getEnvProperty(EnvironmentProperties.KONY_ACCOUNT_API_BASE_URL.name());
        Environment environment = EnvironmentFactory.getEnvironment();
        return environment.getAccountsBaseUrl(accountsBaseUrl);
    }

    /**
     * Gets the accounts login url.
     * 
     * @return the accounts login url
     */
    public String getAccountsLoginURL() {
        String accountsAuthUrl = this.tenantConfigBean.getEnvProperty(EnvironmentProperties.ACCOUNTS_AUTH_URL.name());
        Environment environment = EnvironmentFactory.getEnvironment();
        return environment.getAccountsLoginURL(accountsAuthUrl);
    }

    @Override
    public String getTenantId() {
        // This is the TENANT_ID environment property, which is separate from getTenantIdentifier;
        // equals and hashCode use the identifier, not this value.
        return this.tenantConfigBean.getEnvProperty(EnvironmentProperties.TENANT_ID.name());
    }

    /**
     * @return the tenantConfigBean
     */
    public TenantConfigBean getTenantConfigBean() {
        return tenantConfigBean;
    }

    @Override
    public String getTenantIdentifier() {
        return tenantConfigBean.getTenantIdentifier();
    }

    /**
     * Gets accounts url.
     * 
     * @return the accounts url
     */
    public String getAccountsOauthUrl() {
        // Uses the UI base URL property, while getAccountsBaseUrl and getLogoutUrl use the API
        // base URL property.
        String accountsBaseUrl = this.tenantConfigBean.getEnvProperty(EnvironmentProperties.KONY_ACCOUNT_UI_BASE_URL.name());
        Environment environment = EnvironmentFactory.getEnvironment();
        return environment.getAccountsOauthUrl(accountsBaseUrl);
    }

    /**
     * Gets the logout url.
     * 
     * @return the logout url
     */
    public String getLogoutUrl() {
        String accountsBaseUrl = this.tenantConfigBean.getEnvProperty(EnvironmentProperties.KONY_ACCOUNT_API_BASE_URL.name());
        Environment environment = EnvironmentFactory.getEnvironment();
        return environment.getLogoutUrl(accountsBaseUrl);
    }

    /**
     * Gets the gateway config.
     * 
     * @param authToken the auth token
     * @param requestUrl the request url
     * @return the gateway config
     */
    public GatewayConfig getGatewayConfig(String authToken, String requestUrl) {
        // Stays null when GatewayHelper throws GatewayException, so callers must handle a null
        // result.
        GatewayConfig gatewayConfig = null;
        try {
            Map<String, String> configParams = getGatewayConfigParams();

            String tenantId = this.getTenantId();
            LOGGER.I().infoLog(Logger.T, "TenantId : {}", tenantId);

            Environment env = EnvironmentFactory.getEnvironment();
            // The service type comes from the environment's config bean, not from the tenant's
            // properties.
            gatewayConfig = GatewayHelper.createGatewayConfig(env.getEnvConfigBean().getServiceType(), tenantId, configParams);

        } catch (GatewayException e) {
            LOGGER.E().errorLog(Logger.T, "gateway exception occurred while creating GatewayConfig", e);
        }
        return gatewayConfig;
    }

    /**
     * Gets the gateway config params.
     *
     * @return the gateway config params
     */
    @Override
    public Map<String, String> getGatewayConfigParams() {
        Map<String, String> configParams = new HashMap<>();
        configParams.put("ACCOUNT_ID_KEY",
                this.tenantConfigBean.getEnvProperty(EnvironmentProperties.KONY_ACCOUNT_ID.name()));
        configParams.put("ACCOUNT_GUID_KEY",
                this.tenantConfigBean.getEnvProperty(EnvironmentProperties.KONY_ACCOUNT_GUID.name()));
        configParams.put("ENV_GUID_KEY",
                this.tenantConfigBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name()));
        String accountsAuthUrl = this.tenantConfigBean.getEnvProperty(EnvironmentProperties.ACCOUNTS_AUTH_URL.name());
        configParams.put("ACCOUNTS_AUTH_URL", accountsAuthUrl);
        String trustAuthUrl = this.tenantConfigBean.getEnvProperty(EnvironmentProperties.TRUST_AUTH_URL.name());
        configParams.put("TRUST_AUTH_URL", trustAuthUrl);
        configParams.put("IDENTITY_SESSION_TOKEN_CACHE_DURATION_MINS",
                this.tenantConfigBean.getEnvProperty(EnvironmentProperties.KONY_SERVER_IDENTITY_SESSION_TOKEN_CACHE_DURATION_MIN.name()));
        configParams.put("X-Kony-Service-To-Identity-Auth",
                this.tenantConfigBean.getEnvProperty(EnvironmentProperties.KONY_SERVER_TO_IDENTITY_AUTH_HEADER.name()));
        configParams.put("CONSUMER_KEY", this.tenantConfigBean.getEnvProperty("consumer_key"));
        configParams.put("CONSUMER_SECRET", this.tenantConfigBean.getEnvProperty("consumer_secret"));
        // host_name is filled with the same TENANT_ID property value that getTenantId returns.
        configParams.put("host_name", this.tenantConfigBean.getEnvProperty(EnvironmentProperties.TENANT_ID.name()));

        // Examples: a property of "500" puts "500" in the map, a missing or non-numeric value puts
        // the default "2000", and "0" or "-5" puts "-1".
        int cacheCapacityInt = getGatewayCacheCapacity();
        if (cacheCapacityInt > 0) {
            configParams.put("CACHE_CAPACITY", String.valueOf(cacheCapacityInt));
        } else {
            configParams.put("CACHE_CAPACITY", "-1");
        }

        LOGGER.I().infoLog(Logger.T, "Gateway version : {}", IdentityUtils.getGatewayVersion());
        LOGGER.I().infoLog(Logger.T, "GATEWAY_CACHE_CAPACITY : {}", cacheCapacityInt);
        LOGGER.I().infoLog(Logger.T, "ACCOUNTS_AUTH_URL : {}", accountsAuthUrl);
        LOGGER.I().infoLog(Logger.T, "TRUST_AUTH_URL : {}", trustAuthUrl);

        return configParams;
    }

    /**
     * Gets the gateway cache capacity.
     *
     * @return the gateway cache capacity
     */
    public int getGatewayCacheCapacity() {
        String cacheCapacity = this.tenantConfigBean.getEnvProperty(EnvironmentProperties.GATEWAY_CACHE_CAPACITY.name());
        // NumberUtils.toInt returns the default for a null string or one that does not parse, so
        // this method never throws on bad input.
        return NumberUtils.toInt(cacheCapacity, GATEWAY_CACHE_CAPACITY_DEFAULT_VALUE);
    }

    @Override
    public ConfigurationProperties getConfigurationProperties() {
        return configProperties;
    }

    @Override
    public boolean equals(Object obj) {
        // A non-null result from the helper decides equality directly; only a null result goes on
        // to the cast and the identifier comparison.
        Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
        if (preCheck != null) {
            return preCheck;
        }
        TenantBeanImpl<?> other = (TenantBeanImpl<?>) obj;
        // Identifiers are compared ignoring case, so beans for "Acme" and "acme" count as equal.
        return tenantConfigBean.getTenantIdentifier().equalsIgnoreCase(other.tenantConfigBean.getTenantIdentifier());
    }

    @Override
    public int hashCode() {
        return tenantConfigBean.getTenantIdentifier().hashCode();
    }

    @Override
    public String toString() {
        return tenantConfigBean.getTenantIdentifier();
    }

    /**
     * The copy shares this tenant's config bean but holds the given cache, and through the
     * two-argument constructor it gets a new workflow manager and new ConfigurationProperties.
     */
    TenantBean<T> clone(T appCacheParam) {
        return new TenantBeanImpl<>(this.tenantConfigBean, appCacheParam);
    }

    @Override
    public GatewayConfig getGatewayConfig(CacheDirector cacheDirector) {
        // Follows the same steps as the string-based overload, but also hands the cache director
        // to GatewayHelper; it likewise returns null on GatewayException.
        GatewayConfig gatewayConfig = null;
        try {
            Map<String, String> configParams = getGatewayConfigParams();

            String tenantId = this.getTenantId();
            LOGGER.I().infoLog(Logger.T, "TenantId : {}", tenantId);

            Environment env = EnvironmentFactory.getEnvironment();
            gatewayConfig = GatewayHelper.createGatewayConfig(env.getEnvConfigBean().getServiceType(), tenantId, configParams,
                    cacheDirector);

        } catch (GatewayException e) {
            LOGGER.E().errorLog(Logger.T, "gateway exception occurred while creating GatewayConfig", e);
        }
        return gatewayConfig;
    }

    @Override
    public WorkflowMetadataManager getWorkflowMetadataManager() {
        return this.workflowMetadataManager;
    }

    @Override
    public ServerToServerCommunication getEngagementServerToServerCommunicator() {
        // A new communicator is built on every call and given this bean as its tenant.
        return new EngagementServerToServerCommunicator(this);
    }

    @Override
    public ServerToServerCommunication getIntegrationServerToServerCommunicator() {
        return new IntegrationServerToServerCommunicator(this);
    }
}
