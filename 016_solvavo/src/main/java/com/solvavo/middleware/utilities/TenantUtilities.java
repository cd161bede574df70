/*
 * Resolves and carries the tenant of each request and assembles environment-level settings for a
 * tenant. A request gets a TenantBean resolved from its server host name, and later code reads it
 * back from the "tenantBean" request attribute. The tenant id is also kept in a thread local that
 * prefixes cache keys. Environment settings are built in layers: built-in defaults, consumer
 * credentials, S3 and environment overrides from config, then a tenant id taken from the
 * environment URL. Other helpers decide when environment configuration must be reloaded and drop
 * tenants whose database schema is gone.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
import com.solvavo.middleware.common.PropertiesHelper;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.common.TenantProperties;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.config.LoggerProperties;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.devicedb.TenantException;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TenantUtilities {

	private static final Logger LOGGER = LogManager.getLogger(TenantUtilities.class);

	private static Map<String, String> getCloudProperties() {
		// Reads conf/cloud.properties under the middleware home and looks up the upper-cased keys
		// CONSUMER_KEY and CONSUMER_SECRET; a key absent from the file is stored as a null value.
		String confFileName = ConfigPathUtil.getMiddlewareHome() + "/conf" + File.separator + "cloud.properties";
		Properties props =  PropertiesHelper.loadQuietlyFromFile(confFileName);
		Map<String, String> cloudProperties = new HashMap <String, String>();
		cloudProperties.put(EnvironmentProperties.CONSUMER_API_KEY.name(), 
							props.getProperty("consumer_key".toUpperCase()));
		cloudProperties.put(EnvironmentProperties.CONSUMER_API_SECRET.name(), 
									props.getProperty("consumer_secret".toUpperCase()));
		return cloudProperties;
	}

	public static TenantBean<AppCache> getTenantBean(HttpServletRequest httpServletRequest, 
			ReadableTenantEnvManager<AppCache> tenantEnvManager) throws TenantException {
		TenantBean<AppCache> tenantBean = null;
		// Health-check paths are exempt only in multi-tenant mode, and then a null bean is
		// returned. Every other request resolves the tenant from its host name and applies any
		// dynamic log level configured for that tenant id.
		if (isMultiTenant() && isHealthCheckURL(httpServletRequest.getServletPath())) {
			LOGGER.debug("Received health check / html request, So setting the tenant bean as null");
		} else {
			String tenantIdentifier = tenantEnvManager.getTenantIdentifierFromServerName(httpServletRequest
					.getServerName());
			tenantBean = tenantEnvManager.getTenantBean(tenantIdentifier);
			LoggerUtility.matchAndSetDynamicLogLevel(LoggerProperties.TENANT_ID_LOG_CRITERIA,
					tenantBean.getTenantIdentifier());
		}
		
		
		return tenantBean;
	}

	public static boolean isHealthCheckURL(String requestURI) {
		// This is a substring match on the path, so /api/healthcheck/db also counts.
		return StringUtils.isNotBlank(requestURI) && requestURI.contains("/healthcheck");
	}

	public static boolean isMultiTenant() {
		// The config value is unboxed, so it must be a non-null Boolean.
		boolean isSingleTenant = (Boolean) TenantProperties.IS_SINGLE_TENANT.getFromConfig();
		return !isSingleTenant;
	}

	public static Map<String, String> loadTenantEnvLevelProperties() {
		// Loaders run in order and later ones overwrite earlier keys: defaults first, then
		// consumer credentials, then S3 and environment overrides. The override loaders only write
		// non-blank values and so never erase a default.
		Map<String, String> tenantEnvLevelProps = new HashMap<String, String>();
		
		//Load default values
		loadDefaultPropertyValues(tenantEnvLevelProps);
		
		//Loads from cloud properties if Amazon deployment, otherwise from config
		loadCloudProperties(tenantEnvLevelProps);
		
		//Load S3Config related properties
		loadS3ConfigProperties(tenantEnvLevelProps);
		
		//Load Environment related properties
		loadEnvConfigProperties(tenantEnvLevelProps);
		
		String environmentURL = tenantEnvLevelProps.get(EnvironmentProperties.ENVIRONMENT_URL.name());
		LOGGER.debug("ENVIRONMENT_URL : {}", environmentURL);
		
		// Extract tenant id from the environment URL
		String tenantIDFromURL = MiddlewareUtils.getTenantIDFromURL(environmentURL);
		LOGGER.debug("Tenant ID From URL : {}", tenantIDFromURL);
		
		// TENANT_ID is always set last from ENVIRONMENT_URL, replacing any value an earlier loader
		// put there.
		tenantEnvLevelProps.put(EnvironmentProperties.TENANT_ID.name(), tenantIDFromURL);
		return tenantEnvLevelProps;
	}
	
	public static boolean isEnvReloadRequired(boolean isEnvironmentEntryFound) {
		Environment environment = EnvironmentFactory.getEnvironment();
		// A reload is needed when the environment entry and the current environment type disagree.
		// An entry found while not on-premise means one was created, and no entry while on-premise
		// means it was deleted; the other two cases return false.
		boolean isEnvCreated = isEnvironmentEntryFound && !(environment instanceof OnPremiseMobileFabricEnvironment);
		boolean isEnvDeleted = !isEnvironmentEntryFound && (environment instanceof OnPremiseMobileFabricEnvironment);
		
		return isEnvCreated || isEnvDeleted;
	}

	public static void reloadConfiguration() {
		EnvironmentConfigBean envConfigBean = EnvironmentFactory.getEnvironment().getEnvConfigBean();
		Map<String, Object> updatedConfig = DBConfigSubject.getInstance().reloadDatabaseProperties(envConfigBean);
		// Observers are notified only when the reload reports at least one changed property.
		if(updatedConfig != null && updatedConfig.size() > 0) {
			LOGGER.debug("Updating following config properties: {}", updatedConfig);
			DBConfigSubject.getInstance().notifyObservers(updatedConfig);
		}
	}

	public static void setTenantIdentifierToThreadLocal(TenantBean<AppCache> tenantBean) {
		// In single-tenant mode the thread local is left untouched, so cache keys get no tenant
		// prefix from here.
		if (TenantUtilities.isMultiTenant()) {
			TenantThreadLocal.set(tenantBean.getTenantIdentifier());
		}
	}
	
	public static String updateAndGetMemCacheKeyWithTenantIdentifier (String memCacheKey) {

		String tenantIdentifier = TenantThreadLocal.get();
		LOGGER.debug ("Actual mem cache key : {}", memCacheKey);
		// E.g. tenant t1 and key apps give t1-apps; with no tenant on this thread the key is
		// returned unchanged.
		if (StringUtils.isNotBlank (tenantIdentifier)) {
			memCacheKey = tenantIdentifier.concat ("-").concat (memCacheKey);
			LOGGER.debug ("Updated mem cache key : {}", memCacheKey);
		}
		
		return memCacheKey;
	}

	public static void removeTenantFromCacheIfSchemaDoesNotExist(
			WritableTenantEnvManager<AppCache> tenantEnvManager, String tenantIdentifier, SQLException sqlException) {
		// Error code 1049 is treated as a missing schema, meaning the tenant was decommissioned,
		// and the tenant is removed from the manager; every other SQL error is only logged.
		if(sqlException.getErrorCode() == 1049) {
			// Schema doesn't exist for this tenant, treat it as decommissioned
			LOGGER.debug("Schema doesn't exist for the tenant : {}" , tenantIdentifier);
			LOGGER.debug("Assuming it is decommisioned via tenant provision, removing the tenant entry {} in LRU cache", tenantIdentifier);
			tenantEnvManager.removeTenant(tenantIdentifier);
		} else {
			LOGGER.error("Exception while getting connection for tenant : {}", tenantIdentifier, sqlException);
		}
	}


	public static String getTenantIdentifierFromDCReq(DataControllerRequest dcRequest) {
		// Returns an empty string, not null, when the request, its tenantBean attribute or the
		// bean's identifier is missing or blank.
		return dcRequest != null 
				&& dcRequest.getAttribute("tenantBean") != null
				&& StringUtils.isNotBlank(getTenantBeanFromDCRequest(dcRequest).getTenantIdentifier()) ? 
				getTenantBeanFromDCRequest(dcRequest).getTenantIdentifier() : StringUtils.EMPTY;
	}
	
	public static String getSingleTenantIdentifier(ReadableTenantEnvManager<AppCache> tenantEnvManager) {
		Set<String> tenantIdentifierKeys = tenantEnvManager.getActiveTenants();
		// With several active tenants, the choice follows the set's iteration order; an empty set
		// gives null.
		return tenantIdentifierKeys.isEmpty() ? null : tenantIdentifierKeys.iterator().next();
	}

	public static JavaScriptEngineWrapper getJavaScriptEngineFromRequest(DataControllerRequest request) {
	    // Expects the request to carry a tenantBean; the JavaScript engine comes from that
	    // tenant's app cache.
	    TenantBean<AppCache> tenantBean = getTenantBeanFromDCRequest(request);
		return tenantBean.getAppCache().getJavaScriptEngineWrapper();
	}

	private static void loadCloudProperties(Map<String, String> tenantEnvLevelProps) {
		// Amazon deployments read credentials from cloud.properties; other environments read the
		// lower-case keys consumer_key and consumer_secret from configuration.
		if (EnvironmentFactory.getEnvironment() instanceof AmazonMobileFabricEnvironment) {
			tenantEnvLevelProps.putAll(getCloudProperties());
		} else {
			//Load these properties from Environment config
			tenantEnvLevelProps.put(EnvironmentProperties.CONSUMER_API_KEY.name(), 
									ConfigUtility.getProperty("consumer_key"));
			tenantEnvLevelProps.put(EnvironmentProperties.CONSUMER_API_SECRET.name(), 
									ConfigUtility.getProperty("consumer_secret"));

		}
	}

	private static void loadDefaultPropertyValues(Map<String, String> tenantEnvLevelProps) {
		// Timeouts are in milliseconds, as the trailing notes show.
		tenantEnvLevelProps.put(S3Config.MAX_RETRIES.name(), "3"); // 3 retries
		tenantEnvLevelProps.put(S3Config.READ_TIMEOUT.name(), "300000"); // 5 mins
		tenantEnvLevelProps.put(S3Config.CONN_TIMEOUT.name(), "50000"); // 50 secs
		tenantEnvLevelProps.put(S3Config.KONY_DEVICEDB_DS.name(), "java:comp/env/jdbc/KDCDB");
		tenantEnvLevelProps.put(EnvironmentProperties.HEALTH_CHECK_CACHE_DURATION.name(), "300000");
		tenantEnvLevelProps.put(EnvironmentProperties.GATEWAY_CACHE_CAPACITY.name(), "2000");
		String logFileLocation = System.getProperty("user.home") + "/konymflogs";
		tenantEnvLevelProps.put(EnvironmentProperties.DEFAULT_LOG_LOCATION.name(), logFileLocation.replaceAll("\\\\", "/"));
	}

	public static TenantBean<AppCache> getTenantBeanFromDCRequest(DataControllerRequest request) {
		// Unchecked cast: whatever is stored under tenantBean is taken to be a TenantBean of
		// AppCache.
		return (TenantBean<AppCache>)request.getAttribute ("tenantBean");
	}

	public static TenantBean<AppCache> getTenantBeanFromRequest(ServletRequest request) {
		return (TenantBean<AppCache>)request.getAttribute ("tenantBean");
	}

	public static AppCache getAppCacheFromRequest(ServletRequest request) {
		TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
		// Expects a tenantBean attribute to have been set on the request.
		return tenantBean.getAppCache();
	}

	private static void loadEnvConfigProperties(Map<String, String> tenantEnvLevelProps) {
		
		// Each enum constant's name is used as the config key and resolved through
		// getSystemProperty.
		for (EnvironmentProperties envConfig: EnvironmentProperties.values()) {
			String value = getSystemProperty(envConfig.name());
			if (StringUtils.isNotBlank(value)) {
				tenantEnvLevelProps.put(envConfig.name(), value);
			}
		}
	}

	private static void loadS3ConfigProperties(Map<String, String> tenantEnvLevelProps) {
		for (S3Config config: S3Config.values()) {
			String value = getSystemProperty(config.name());
			if (StringUtils.isNotBlank(value)) {
				tenantEnvLevelProps.put(config.name(), value);
			}
		}
	}

	private static String getSystemProperty(String paramName) {
		// The SERVER_-prefixed key wins when non-blank, e.g. SERVER_MAX_RETRIES before
		// MAX_RETRIES; otherwise the plain key's value is returned as is, possibly blank or null.
		String paramValue = ConfigUtility.getProperty("SERVER_" + paramName);
		return StringUtils.isNotBlank(paramValue) ? paramValue :
			ConfigUtility.getProperty(paramName);
	}
	
	private TenantUtilities() {

	}
}
