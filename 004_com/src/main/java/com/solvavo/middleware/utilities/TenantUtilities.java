/*
 * Resolves which tenant a request belongs to and builds the tenant-level environment settings.
 * getTenantBean maps a request's server name to a tenant through the manager, and
 * setTenantIdentifierToThreadLocal stores that tenant's identifier in a thread-local.
 * updateAndGetMemCacheKeyWithTenantIdentifier later reads that thread-local to prefix cache keys,
 * so the set must happen earlier on the same thread. loadTenantEnvLevelProperties fills one map in
 * layers: defaults, then consumer credentials, then S3 and environment settings from config, and
 * last a tenant ID taken from the environment URL; a later layer can overwrite an earlier key.
 * Other helpers read the bean stored under the "tenantBean" request attribute, decide on
 * environment reloads and evict tenants whose schema is gone.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.PropertiesHelper;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.common.TenantProperties;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.config.LoggerProperties;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.tenant.TenantThreadLocal;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public final class TenantUtilities {

    private static final Logger LOGGER = Logger.getLogger(TenantUtilities.class);

    private static Map<String, String> getCloudProperties() {
        // With a middleware home of "/opt/mw" on a Unix host this gives
        // "/opt/mw/conf/cloud.properties".
        String confFileName = ConfigPathUtil.getMiddlewareHome() + "/conf" + File.separator + "cloud.properties";
        Properties props = PropertiesHelper.loadQuietlyFromFile(confFileName);
        Map<String, String> cloudProperties = new HashMap<String, String>();
        // The file is looked up with upper-case keys ("CONSUMER_KEY", "CONSUMER_SECRET"); a key
        // missing from the file puts a null value into the map.
        cloudProperties.put(EnvironmentProperties.CONSUMER_API_KEY.name(),
                props.getProperty("consumer_key".toUpperCase()));
        cloudProperties.put(EnvironmentProperties.CONSUMER_API_SECRET.name(),
                props.getProperty("consumer_secret".toUpperCase()));
        return cloudProperties;
    }

    public static TenantBean<AppCache> getTenantBean(final HttpServletRequest httpServletRequest,
            final ReadableTenantEnvManager<AppCache> tenantEnvManager) throws TenantException {
        // Only multi-tenant deployments skip tenant resolution for health checks, and they return
        // null, so callers must handle a null bean; single-tenant health checks resolve a tenant
        // like any other request.
        if (TenantUtilities.isMultiTenant() && TenantUtilities.isHealthCheckURL(httpServletRequest.getServletPath())) {
            LOGGER.D().debugLog(Logger.T, "Received health check / html request, So setting the tenant bean as null");
            return null;
        }

        String tenantIdentifier = tenantEnvManager.getTenantIdentifierFromServerName(httpServletRequest
                .getServerName());
        TenantBean<AppCache> tenantBean = tenantEnvManager.getTenantBean(tenantIdentifier);
        // The per-tenant log level is chosen only after the tenant is known, using its identifier
        // as the match criterion.
        LoggerUtility.matchAndSetDynamicLogLevel(LoggerProperties.TENANT_ID_LOG_CRITERIA, tenantBean.getTenantIdentifier());

        return tenantBean;
    }

    public static boolean isHealthCheckURL(final String requestURI) {
        // This is a substring match, so "/api/healthcheck/status" also counts; a null or blank
        // path returns false.
        return StringUtils.isNotBlank(requestURI) && requestURI.contains("/healthcheck");
    }

    public static boolean isMultiTenant() {
        // Multi-tenancy is the inverse of the single-tenant config flag, which is unboxed here.
        boolean isSingleTenant = (Boolean) TenantProperties.IS_SINGLE_TENANT.getFromConfig();
        return !isSingleTenant;
    }

    public static Map<String, String> loadTenantEnvLevelProperties() {
        Map<String, String> tenantEnvLevelProps = new HashMap<String, String>();
        // The order matters: defaults go in first so that any non-blank configured value loaded
        // after them replaces them.
        loadDefaultPropertyValues(tenantEnvLevelProps);
        loadCloudProperties(tenantEnvLevelProps);
        loadS3ConfigProperties(tenantEnvLevelProps);
        loadEnvConfigProperties(tenantEnvLevelProps);
        String tenantIDFromURL = getTenantIDFromURL(tenantEnvLevelProps
                .get(EnvironmentProperties.ENVIRONMENT_URL.name()));
        LOGGER.D().debugLog(Logger.T, "Tenant ID From URL: {}", tenantIDFromURL);
        // This put comes last, so the URL-derived ID replaces any TENANT_ID from config, even when
        // it is null because the URL was missing or unparsable.
        tenantEnvLevelProps.put(EnvironmentProperties.TENANT_ID.name(), tenantIDFromURL);
        return tenantEnvLevelProps;
    }

    public static boolean isEnvReloadRequired(boolean isEnvironmentEntryFound) {
        Environment environment = EnvironmentFactory.getEnvironment();
        // If db entry available and if environment created is not from
        // Database, then trigger reload
        boolean isEnvCreated = isEnvironmentEntryFound && !(environment instanceof OnPremiseMobileFabricEnvironment);
        // If db entry not available and if environment created if from
        // Database, then trigger reload
        boolean isEnvDeleted = !isEnvironmentEntryFound && environment instanceof OnPremiseMobileFabricEnvironment;
        // Reload happens only when the database entry and the environment type disagree; for
        // example, an entry found while the environment is already on-premise gives false.
        return isEnvCreated || isEnvDeleted;
    }

    public static void reloadConfiguration() {
        EnvironmentConfigBean envConfigBean = EnvironmentFactory.getEnvironment().getEnvConfigBean();
        Map<String, Object> updatedConfig = DBConfigSubject.getInstance().reloadDatabaseProperties(envConfigBean);
        // Observers are notified only when the reload changed at least one property; an empty map
        // means no notification.
        if (updatedConfig.size() > 0) {
            LOGGER.D().debugLog(Logger.T, "Updating following config properties: {}", updatedConfig);
            DBConfigSubject.getInstance().notifyObservers(updatedConfig);
        }
    }

    public static void setTenantIdentifierToThreadLocal(TenantBean<AppCache> tenantBean) {
        // In single-tenant mode the thread-local is left untouched, so cache keys stay unprefixed.
        if (isMultiTenant()) {
            TenantThreadLocal.set(tenantBean.getTenantIdentifier());
        }
    }

    public static String updateAndGetMemCacheKeyWithTenantIdentifier(String memCacheKey) {
        String tenantIdentifier = TenantThreadLocal.get();
        LOGGER.D().debugLog(Logger.T, "Actual mem cache key : {}", memCacheKey);
        // With tenant "t1" and key "session" the result is "t1-session"; a null or blank
        // thread-local value returns the key unchanged.
        if (StringUtils.isNotBlank(tenantIdentifier)) {
            memCacheKey = tenantIdentifier.concat("-").concat(memCacheKey);
            LOGGER.D().debugLog(Logger.T, "Updated mem cache key : {}", memCacheKey);
        }
        return memCacheKey;
    }
    
    public static void removeTenantFromCacheIfSchemaDoesNotExist(WritableTenantEnvManager<AppCache> tenantEnvManager,
            String tenantIdentifier, final SQLException sqlException) {
        // 1049: unknown database (schema not found)
        if (sqlException.getErrorCode() == 1049) {
            LOGGER.D().debugLog(Logger.T, "Schema doesn't exist for the tenant : {}", tenantIdentifier);
            LOGGER.D().debugLog(
                    Logger.T,
                    "Assuming it is decommisioned via tenant provision, removing the tenant entry {} in LRU cache",
                    tenantIdentifier);
            tenantEnvManager.removeTenant(tenantIdentifier);
        } else {
            // For any other error code the tenant stays cached and the exception is only logged.
            LOGGER.E().errorLog(Logger.T, "Exception while getting connection for tenant : {}", tenantIdentifier,
                    sqlException);
        }
    }

    public static String getTenantIdentifierFromDCReq(final DataControllerRequest dcRequest) {
        // Returns an empty string rather than null when the request is null, has no bean, or the
        // bean's identifier is blank; the attribute is read again for each check.
        return dcRequest != null && dcRequest.getAttribute("tenantBean") != null
                && StringUtils.isNotBlank(getTenantBeanFromDCRequest(dcRequest).getTenantIdentifier()) ? getTenantBeanFromDCRequest(
                dcRequest).getTenantIdentifier()
                : "";
    }

    /**
     * Returns null when no tenant is active yet.
     */
    public static String getSingleTenantIdentifier(final ReadableTenantEnvManager<AppCache> tenantEnvManager) {
        Set<String> tenantIdentifierKeys = tenantEnvManager.getActiveTenants();
        // There will be only be one tenant in memory cache in case of single
        // tenant. So return first entry.
        return tenantIdentifierKeys.isEmpty() ? null : tenantIdentifierKeys.iterator().next();
    }

    public static JavaScriptEngineWrapper getJavaScriptEngineFromRequest(DataControllerRequest request) {
        // This depends on the "tenantBean" attribute having been set on the request earlier.
        TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromDCRequest(request);
        return tenantBean.getAppCache().getJavaScriptEngineWrapper();
    }

    private static String getTenantIDFromURL(final String environmentUrl) {

        LOGGER.D().debugLog(Logger.T, "ENVIRONMENT_URL : {}", environmentUrl);

        if (environmentUrl != null) {

            try {
                URI uri = new URI(environmentUrl);
                String host = uri.getHost();
                String[] splitHost = host.split("\\.");
                return splitHost[0];

            } catch (URISyntaxException exception) {
                LOGGER.E().errorLog(Logger.T, "Unable to parse the Environment URL");
            }
        }

        // A null URL or one that fails URI parsing yields null.
        return null;
    }

    private static void loadCloudProperties(Map<String, String> tenantEnvLevelProps) {
        // The AmazonMobileFabricEnvironment type reads the credentials from cloud.properties;
        // every other environment reads the lower-case keys through ConfigUtility.
        if (EnvironmentFactory.getEnvironment() instanceof AmazonMobileFabricEnvironment) {
            tenantEnvLevelProps.putAll(getCloudProperties());
        } else {
            tenantEnvLevelProps.put(EnvironmentProperties.CONSUMER_API_KEY.name(),
                    ConfigUtility.getProperty("consumer_key"));
            tenantEnvLevelProps.put(EnvironmentProperties.CONSUMER_API_SECRET.name(),
                    ConfigUtility.getProperty("consumer_secret"));
        }
    }

    private static void loadDefaultPropertyValues(Map<String, String> tenantEnvLevelProps) {
        tenantEnvLevelProps.put(S3Config.MAX_RETRIES.name(), "3");
        tenantEnvLevelProps.put(S3Config.READ_TIMEOUT.name(), "300000");
        tenantEnvLevelProps.put(S3Config.CONN_TIMEOUT.name(), "50000");
        tenantEnvLevelProps.put(EnvironmentProperties.HEALTH_CHECK_CACHE_DURATION.name(), "300000");
        tenantEnvLevelProps.put(EnvironmentProperties.GATEWAY_CACHE_CAPACITY.name(), "2000");
        // Backslashes are turned into forward slashes, so a Windows home such as "C:\Users\x"
        // becomes "C:/Users/x/...".
        String logFileLocation = System.getProperty("user.home") + "/konymflogs";
        tenantEnvLevelProps.put(EnvironmentProperties.DEFAULT_LOG_LOCATION.name(),
                logFileLocation.replaceAll("\\\\", "/"));
    }
    
    public static TenantBean<AppCache> getTenantBeanFromDCRequest(final DataControllerRequest request) {
        return (TenantBean<AppCache>) request.getAttribute("tenantBean");
    }

    public static TenantBean<AppCache> getTenantBeanFromRequest(final ServletRequest request) {
        // This is an unchecked cast of the attribute; for a ServletRequest a missing attribute
        // gives null.
        return (TenantBean<AppCache>) request.getAttribute("tenantBean");
    }

    public static AppCache getAppCacheFromRequest(final ServletRequest request) {
        // Assumes the tenant bean attribute was set earlier in request handling.
        TenantBean<AppCache> tenantBean = getTenantBeanFromRequest(request);
        return tenantBean.getAppCache();
    }

    private static void loadEnvConfigProperties(Map<String, String> tenantEnvLevelProps) {
        // Every EnvironmentProperties constant is looked up, and blank values are skipped so the
        // defaults and credentials already in the map survive.
        for (EnvironmentProperties envConfig : EnvironmentProperties.values()) {
            String value = getSystemProperty(envConfig.name());
            if (StringUtils.isNotBlank(value)) {
                tenantEnvLevelProps.put(envConfig.name(), value);
            }
        }
    }

    private static void loadS3ConfigProperties(Map<String, String> tenantEnvLevelProps) {
        // Runs before the environment properties load, with the same rule of skipping blank
        // values.
        for (S3Config config : S3Config.values()) {
            String value = getSystemProperty(config.name());
            if (StringUtils.isNotBlank(value)) {
                tenantEnvLevelProps.put(config.name(), value);
            }
        }
    }

    private static String getSystemProperty(final String paramName) {
        String paramValue = ConfigUtility.getProperty("SERVER_" + paramName);
        // A "SERVER_"-prefixed key wins; for MAX_RETRIES, SERVER_MAX_RETRIES is checked first and
        // plain MAX_RETRIES is used only if it is blank.
        return StringUtils.isNotBlank(paramValue) ? paramValue : ConfigUtility.getProperty(paramName);
    }

    /**
     * Only static helpers are offered, so no instances are created.
     */
    private TenantUtilities() {
    }

}
