/*
 * Static helpers that resolve and tag the tenant for each request and build the per-environment
 * property map. getTenantBean maps a request's server name to a tenant bean through a tenant
 * manager. setTenantIdentifierToThreadLocal stores that tenant's identifier so
 * updateAndGetMemCacheKeyWithTenantIdentifier can prefix cache keys on the same thread.
 * loadTenantEnvLevelProperties fills one map in layers: defaults, then consumer key and secret,
 * then S3 values, then environment values, with later layers overwriting earlier ones; it then
 * derives TENANT_ID from ENVIRONMENT_URL. Other helpers read the bean stored under the
 * "tenantBean" request attribute, decide whether the environment needs a reload, and drop tenants
 * whose schema is missing.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
import com.solvavo.middleware.common.PropertiesHelper;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantThreadLocal;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class TenantUtilities {

    private static final Logger LOGGER = Logger.getLogger(TenantUtilities.class);

    /**
     * Reads cloud.properties from the middleware home's conf directory and copies its CONSUMER_KEY
     * and CONSUMER_SECRET entries, found by their upper-cased names, into CONSUMER_API_KEY and
     * CONSUMER_API_SECRET. A key absent from the file puts null into the map.
     */
    public static Map<String, String> getCloudProperties() {
        String adminConfPath = ConfigPathUtil.getMiddlewareHome() + "/conf";
        String confFileName = adminConfPath + File.separator + "cloud.properties";
        Properties props = PropertiesHelper.loadQuietlyFromFile(confFileName);

        Map<String, String> cloudProperties = new HashMap<>();

        cloudProperties.put(EnvironmentProperties.CONSUMER_API_KEY.name(),
                props.getProperty("consumer_key".toUpperCase()));
        cloudProperties.put(EnvironmentProperties.CONSUMER_API_SECRET.name(),
                props.getProperty("consumer_secret".toUpperCase()));
        return cloudProperties;
    }

    public static TenantBean<AppCache> getTenantBean(HttpServletRequest httpServletRequest,
            ReadableTenantEnvManager tenantEnvManager) throws TenantException {

        // The health-check bypass applies only in multi-tenant mode; in single-tenant mode such
        // requests still resolve a tenant.
        if (isMultiTenant() && isHealthCheckURL(httpServletRequest.getServletPath())) {
            LOGGER.debug("Received health check / html request, So setting the tenant bean as null");
            return null;
        }
        String tenantIdentifier = tenantEnvManager
                .getTenantIdentifierFromServerName(httpServletRequest.getServerName());
        TenantBean<AppCache> tenantBean = tenantEnvManager.getTenantBean(tenantIdentifier);

        // Hands the resolved identifier to the dynamic log manager together with the tenant-ID log
        // filter key.
        LoggerUtility.DYNAMIC_LOG_MANAGER.matchAndSetLevel("KONY_SERVER_LOGFILTER_TENANT_ID",
                tenantBean.getTenantIdentifier());

        return tenantBean;
    }

    public static boolean isHealthCheckURL(String requestURI) {
        boolean isHealthCheckURL = false;
        // This is a substring test, so "/services/healthcheck/db" counts as a health check, while
        // a null or blank path never does.
        if (StringUtils.isNotBlank(requestURI) && requestURI.contains("/healthcheck")) {
            isHealthCheckURL = true;
        }
        return isHealthCheckURL;
    }

    public static boolean isMultiTenant() {
        // Single-tenant is the default: when KONY_SERVER_IS_SINGLE_TENANT is unset, getBoolean
        // returns true and this method returns false.
        return !ConfigUtility.getBoolean("KONY_SERVER_IS_SINGLE_TENANT", true);
    }

    public static Map<String, String> loadTenantEnvLevelProperties() {
        Map<String, String> tenantEnvLevelProps = new HashMap<>();

        // Runs before the S3 and environment loaders, so a value they find (under the
        // SERVER_-prefixed or the plain name) replaces these defaults.
        loadDefaultPropertyValues(tenantEnvLevelProps);

        // put cloud specific properties - CONSUMER_API_KEY and CONSUMER_API_SECRET
        loadCloudProperties(tenantEnvLevelProps);

        // S3 values found under either name replace the defaults loaded above.
        loadS3ConfigProperties(tenantEnvLevelProps);

        // Environment values load last, so a name defined in both enums ends up with its
        // environment value.
        loadEnvConfigProperties(tenantEnvLevelProps);

        String environmentURL = tenantEnvLevelProps.get(EnvironmentProperties.ENVIRONMENT_URL.name());
        LOGGER.debug("ENVIRONMENT_URL : " + environmentURL);
        // TENANT_ID always comes from the URL, so it replaces any TENANT_ID the environment loader
        // may have put.
        String tenantIDFromURL = MiddlewareUtils.getTenantIDFromURL(environmentURL);
        LOGGER.debug("Tenant ID From URL : " + tenantIDFromURL);
        tenantEnvLevelProps.put(EnvironmentProperties.TENANT_ID.name(), tenantIDFromURL);
        return tenantEnvLevelProps;
    }

    /**
     * A reload is needed only when the entry state and the current environment type disagree. A
     * found entry with a non-on-premise environment returns true, as does a missing entry with an
     * on-premise environment; the other two combinations return false.
     */
    public static boolean isEnvReloadRequired(boolean isEnvironmentEntryFound) {
        Environment environment = EnvironmentFactory.getEnvironment();
        boolean isEnvCreated = isEnvironmentEntryFound && !(environment instanceof OnPremiseMobileFabricEnvironment);
        boolean isEnvDeleted = !isEnvironmentEntryFound && environment instanceof OnPremiseMobileFabricEnvironment;
        return isEnvCreated || isEnvDeleted;
    }

    public static void reloadConfiguration() {
        EnvironmentConfigBean envConfigBean = EnvironmentFactory.getEnvironment().getEnvConfigBean();
        Map<String, Object> updatedConfig = DBConfigSubject.getInstance().reloadDatabaseProperties(envConfigBean);
        // Observers are notified only when the reload returns a non-empty map, so a reload that
        // yields null or nothing sends no notification.
        if (updatedConfig != null && updatedConfig.size() > 0) {
            DBConfigSubject.getInstance().notifyObservers(updatedConfig);
        }
    }

    public static void setTenantIdentifierToThreadLocal(TenantBean<AppCache> tenantBean) {
        // Only multi-tenant mode writes the identifier; it then stays on the thread for later
        // calls such as updateAndGetMemCacheKeyWithTenantIdentifier.
        if (isMultiTenant()) {
            TenantThreadLocal.set(tenantBean.getTenantIdentifier());
        }
    }

    public static String updateAndGetMemCacheKeyWithTenantIdentifier(String memCacheKey) {
        String tenantIdentifier = TenantThreadLocal.get();
        LOGGER.debug(String.format("Actual mem cache key : %s", memCacheKey));
        // For example, thread tenant "t1" and key "session" give "t1-session"; a null or blank
        // thread tenant returns the key unchanged.
        if (StringUtils.isNotBlank(tenantIdentifier)) {
            memCacheKey = tenantIdentifier.concat("-").concat(memCacheKey);
            LOGGER.debug(String.format("Updated mem cache key : %s", memCacheKey));
        }
        return memCacheKey;
    }

    public static void removeTenantFromCacheIfSchemaDoesNotExist(WritableTenantEnvManager tenantEnvManager,
            String tenantIdentifier, SQLException sqlException) {
        // Vendor error code 1049 is treated as a missing schema, and the tenant is removed from
        // the manager. Any other code is only logged and the tenant stays.
        if (sqlException.getErrorCode() == 1049) {
            LOGGER.debug(String.format("Schema doesn't exist for the tenant : %s", tenantIdentifier));
            LOGGER.debug(String.format(
                    "Assuming it is decommisioned via tenant provision, removing the tenant entry %s in LRU cache",
                    tenantIdentifier));
            tenantEnvManager.removeTenant(tenantIdentifier);
        } else {
            LOGGER.error(String.format("Exception while getting connection for tenant : %s", tenantIdentifier),
                    sqlException);
        }
    }

    public static String getTenantIdentifierFromDCReq(DataControllerRequest dcRequest) {
        // Returns "" rather than null when the request, its tenantBean attribute or the identifier
        // is missing or blank. The bean is read from the attribute twice.
        return (dcRequest != null && dcRequest.getAttribute("tenantBean") != null
                && StringUtils.isNotBlank(getTenantBeanFromDCRequest(dcRequest).getTenantIdentifier()))
                        ? getTenantBeanFromDCRequest(dcRequest).getTenantIdentifier()
                        : "";
    }

    public static String getSingleTenantIdentifier(ReadableTenantEnvManager tenantEnvManager) {
        Set<String> tenantIdentifierKeys = tenantEnvManager.getActiveTenants();
        // Returns whichever identifier the set's iterator yields first, or null when no tenant is
        // active; with several active tenants, the result depends on the set's iteration order.
        return tenantIdentifierKeys.isEmpty() ? null : tenantIdentifierKeys.iterator().next();
    }

    @SuppressWarnings("unchecked")
    public static JavaScriptEngineWrapper getJavaScriptEngineFromRequest(DataControllerRequest request) {
        // The engine comes from the app cache of the bean stored on the request.
        TenantBean<AppCache> tenantBean = getTenantBeanFromDCRequest(request);
        return tenantBean.getAppCache().getJavaScriptEngineWrapper();
    }

    private static void loadCloudProperties(Map<String, String> tenantEnvLevelProps) {
        // Amazon environments read the pair from cloud.properties; all others read the lowercase
        // keys from the server configuration.
        if (EnvironmentFactory.getEnvironment() instanceof AmazonMobileFabricEnvironment) {
            tenantEnvLevelProps.putAll(TenantUtilities.getCloudProperties());
        } else {
            tenantEnvLevelProps.put(EnvironmentProperties.CONSUMER_API_KEY.name(),
                    ConfigUtility.getProperty("consumer_key"));
            tenantEnvLevelProps.put(EnvironmentProperties.CONSUMER_API_SECRET.name(),
                    ConfigUtility.getProperty("consumer_secret"));
        }
    }

    private static void loadDefaultPropertyValues(Map<String, String> tenantEnvLevelProps) {
        // Each default applies only when ConfigUtility has no value under that name. The later S3
        // and environment loaders may still replace it.
        tenantEnvLevelProps.put(S3Config.MAX_RETRIES.name(),
                ConfigUtility.getProperty(S3Config.MAX_RETRIES.name(), "3"));
        tenantEnvLevelProps.put(S3Config.READ_TIMEOUT.name(),
                ConfigUtility.getProperty(S3Config.READ_TIMEOUT.name(), "300000"));
        tenantEnvLevelProps.put(S3Config.CONN_TIMEOUT.name(),
                ConfigUtility.getProperty(S3Config.CONN_TIMEOUT.name(), "50000"));
        tenantEnvLevelProps.put(S3Config.KONY_DEVICEDB_DS.name(),
                ConfigUtility.getProperty(S3Config.KONY_DEVICEDB_DS.name(), "java:comp/env/jdbc/KDCDB"));
        tenantEnvLevelProps.put(EnvironmentProperties.HEALTH_CHECK_CACHE_DURATION.name(),
                ConfigUtility.getProperty("HEALTHCHECK.CACHE.DURATION", "2000"));
        tenantEnvLevelProps.put(EnvironmentProperties.GATEWAY_CACHE_CAPACITY.name(),
                ConfigUtility.getProperty(EnvironmentProperties.GATEWAY_CACHE_CAPACITY.name(), "2000"));
        String logFileLocation = System.getProperty("user.home") + "/konymflogs";
        tenantEnvLevelProps.put(EnvironmentProperties.DEFAULT_LOG_LOCATION.name(),
                ConfigUtility.getProperty("SERVER_LOG_LOCATION", logFileLocation.replaceAll("\\\\", "/")));
    }

    public static TenantBean<AppCache> getTenantBeanFromDCRequest(DataControllerRequest request) {
        // Unchecked cast: an attribute that is not a TenantBean fails here with
        // ClassCastException, and a missing attribute returns null.
        return (TenantBean<AppCache>) request.getAttribute("tenantBean");
    }

    public static TenantBean<AppCache> getTenantBeanFromRequest(ServletRequest request) {
        return (TenantBean<AppCache>) request.getAttribute("tenantBean");
    }

    private static void loadEnvConfigProperties(Map<String, String> tenantEnvLevelProps) {
        // Copies only names whose value is non-null, so defaults survive missing entries; a blank
        // but non-null value still overwrites them.
        for (EnvironmentProperties envConfig : EnvironmentProperties.values()) {
            if (TenantUtilities.getSystemProperty(envConfig.name()) != null) {
                tenantEnvLevelProps.put(envConfig.name(), TenantUtilities.getSystemProperty(envConfig.name()));
            }
        }
    }

    private static void loadS3ConfigProperties(Map<String, String> tenantEnvLevelProps) {
        // Same rule as the environment loader, applied to every S3Config name.
        for (S3Config config : S3Config.values()) {
            if (TenantUtilities.getSystemProperty(config.name()) != null) {
                tenantEnvLevelProps.put(config.name(), TenantUtilities.getSystemProperty(config.name()));
            }
        }
    }

    private static String getSystemProperty(String paramName) {
        // A non-blank SERVER_-prefixed value wins, so SERVER_MAX_RETRIES=5 beats MAX_RETRIES=4.
        // Otherwise the plain name is read, and that value may be null or blank.
        String paramValue = ConfigUtility.getProperty("SERVER_" + paramName);
        return (StringUtils.isNotBlank(paramValue)) ? paramValue : ConfigUtility.getProperty(paramName);
    }

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private TenantUtilities() {
    }

}
