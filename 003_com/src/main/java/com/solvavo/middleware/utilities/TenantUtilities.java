/*
 * Static helpers that resolve the tenant for an incoming request, keep its identifier in a
 * thread-local, and build the map of environment-level properties a tenant starts from.
 * getTenantBean maps the request's server name to a tenant through the supplied manager.
 * loadTenantEnvLevelProperties layers defaults, consumer credentials, S3 settings and environment
 * settings, then derives the tenant ID from the environment URL's host. Other helpers read the
 * bean back from the "tenantBean" request attribute, prefix cache keys with the thread-local
 * identifier, and drop a tenant from the manager when its schema is gone.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TenantUtilities {

	private static final Logger LOGGER = LogManager.getLogger(TenantUtilities.class);

	/**
	 * Reads the consumer key and secret from conf/cloud.properties under the middleware home,
	 * looking them up by the upper-cased names CONSUMER_KEY and CONSUMER_SECRET; a missing entry
	 * puts a null value into the returned map.
	 */
	private static Map<String, String> getCloudProperties() {
		String confFileName = ConfigPathUtil.getMiddlewareHome() + "/conf" + File.separator + "cloud.properties";
		Properties props = PropertiesHelper.loadQuietlyFromFile(confFileName);

		Map<String, String> cloudProperties = new HashMap<>();
		cloudProperties.put(EnvironmentProperties.CONSUMER_API_KEY.name(),
				props.getProperty("consumer_key".toUpperCase()));
		cloudProperties.put(EnvironmentProperties.CONSUMER_API_SECRET.name(),
				props.getProperty("consumer_secret".toUpperCase()));

		return cloudProperties;
	}

	/**
	 * Returns null for health-check paths, but only in multi-tenant mode, so callers must handle a
	 * null bean. Otherwise the host name the client addressed is mapped to a tenant identifier and
	 * looked up, and the log level may be switched when that identifier matches the tenant-ID log
	 * criteria.
	 */
	public static TenantBean<AppCache> getTenantBean(HttpServletRequest httpServletRequest,
			ReadableTenantEnvManager<AppCache> tenantEnvManager) throws TenantException {
		if (isMultiTenant() && isHealthCheckURL(httpServletRequest.getServletPath())) {
			LOGGER.debug("Received health check / html request, So setting the tenant bean as null");
			return null;
		}

		String tenantIdentifier = tenantEnvManager.getTenantIdentifierFromServerName(httpServletRequest.getServerName());
		TenantBean<AppCache> tenantBean = tenantEnvManager.getTenantBean(tenantIdentifier);
		LoggerUtility.matchAndSetDynamicLogLevel(LoggerProperties.TENANT_ID_LOG_CRITERIA, tenantBean.getTenantIdentifier());
		return tenantBean;
	}

	public static boolean isHealthCheckURL(String requestURI) {
		// Matches anywhere in the path, so "/api/healthcheck/x" counts; null or blank paths never
		// match.
		return StringUtils.isNotBlank(requestURI) && requestURI.contains("/healthcheck");
	}

	public static boolean isMultiTenant() {
		boolean isSingleTenant = (boolean) TenantProperties.IS_SINGLE_TENANT.getFromConfig();
		return !isSingleTenant;
	}

	/**
	 * The call order sets precedence: each later step overwrites keys put by earlier ones, so
	 * configured values beat the hard-coded defaults. The tenant ID is derived last, from whatever
	 * ENVIRONMENT_URL ended up in the map. It is null when no URL is set or the URL cannot be
	 * parsed.
	 */
	public static Map<String, String> loadTenantEnvLevelProperties() {

		Map<String, String> tenantEnvLevelProps = new HashMap<>();

		loadDefaultPropertyValues(tenantEnvLevelProps);

		loadCloudProperties(tenantEnvLevelProps);

		loadS3ConfigProperties(tenantEnvLevelProps);

		loadEnvConfigProperties(tenantEnvLevelProps);

		// Load Tenant ID
		String tenantIDFromURL = getTenantIDFromURL(tenantEnvLevelProps.get(EnvironmentProperties.ENVIRONMENT_URL.name()));
		LOGGER.debug("Tenant ID From URL: {}", tenantIDFromURL);
		tenantEnvLevelProps.put(EnvironmentProperties.TENANT_ID.name(), tenantIDFromURL);

		return tenantEnvLevelProps;
	}

	/**
	 * A reload is needed when the environment entry's presence disagrees with the current
	 * environment type. That happens when an entry is found but the environment is not on-premise,
	 * or when no entry is found but it is on-premise. For example, found=true with an on-premise
	 * environment returns false.
	 */
	public static boolean isEnvReloadRequired(boolean isEnvironmentEntryFound) {
		Environment environment = EnvironmentFactory.getEnvironment();

		boolean isEnvCreated = (isEnvironmentEntryFound && !(environment instanceof OnPremiseMobileFabricEnvironment));
		boolean isEnvDeleted = (!isEnvironmentEntryFound && environment instanceof OnPremiseMobileFabricEnvironment);

		return isEnvCreated || isEnvDeleted;
	}

	/**
	 * Observers are notified only when the reload reports at least one changed property.
	 */
	public static void reloadConfiguration() {
		EnvironmentConfigBean envConfigBean = EnvironmentFactory.getEnvironment().getEnvConfigBean();
		Map<String, Object> updatedConfig = DBConfigSubject.getInstance().reloadDatabaseProperties(envConfigBean);

		if (updatedConfig.size() > 0) {
			LOGGER.debug("Updating following config properties: {}", updatedConfig);
			DBConfigSubject.getInstance().notifyObservers(updatedConfig);
		}
	}

	/**
	 * In single-tenant mode the thread-local is left untouched.
	 */
	public static void setTenantIdentifierToThreadLocal(TenantBean<AppCache> tenantBean) {
		if (isMultiTenant()) {
			TenantThreadLocal.set(tenantBean.getTenantIdentifier());
		}
	}

	/**
	 * With identifier "acme" and key "session1" the result is "acme-session1". A blank or unset
	 * identifier leaves the key unchanged, as when setTenantIdentifierToThreadLocal skipped
	 * setting it.
	 */
	public static String updateAndGetMemCacheKeyWithTenantIdentifier(String memCacheKey) {
		String tenantIdentifier = TenantThreadLocal.get();

		LOGGER.debug("Actual mem cache key : {}", memCacheKey);
		if (StringUtils.isNotBlank(tenantIdentifier)) {
			memCacheKey = tenantIdentifier.concat("-").concat(memCacheKey);
			LOGGER.debug("Updated mem cache key : {}", memCacheKey);
		}
		return memCacheKey;
	}

	public static void removeTenantFromCacheIfSchemaDoesNotExist(WritableTenantEnvManager<AppCache> tenantEnvManager,
			String tenantIdentifier, SQLException sqlException) {
		// Only error code 1049, which this code treats as a missing schema, evicts the tenant from
		// the manager; every other SQL error is just logged and the tenant stays cached.
		if (sqlException.getErrorCode() == 1049) {
			LOGGER.debug("Schema doesn't exist for the tenant : {}", tenantIdentifier);
			LOGGER.debug("Assuming it is decommisioned via tenant provision, removing the tenant entry {} in LRU cache",
					tenantIdentifier);

			tenantEnvManager.removeTenant(tenantIdentifier);
		} else {
			LOGGER.error("Exception while getting connection for tenant : {}", tenantIdentifier, sqlException);
		}
	}

	public static String getTenantIdentifierFromDCReq(DataControllerRequest dcRequest) {
		// Returns an empty string rather than null when the request, its tenant bean or a
		// non-blank identifier is absent; the bean is read from the attribute again for each
		// check.
		return dcRequest != null && dcRequest.getAttribute("tenantBean") != null && StringUtils.isNotBlank(TenantUtilities.getTenantBeanFromDCRequest(dcRequest).getTenantIdentifier()) ?
				TenantUtilities.getTenantBeanFromDCRequest(dcRequest).getTenantIdentifier() : "";
	}

	/**
	 * Returns whichever identifier the set's iterator yields first, or null when no tenant is
	 * active; with more than one active tenant, the choice depends on the set's iteration order.
	 */
	public static String getSingleTenantIdentifier(ReadableTenantEnvManager<AppCache> tenantEnvManager) {
		Set<String> tenantIdentifierKeys = tenantEnvManager.getActiveTenants();
		return tenantIdentifierKeys.isEmpty() ? null : tenantIdentifierKeys.iterator().next();
	}

	/**
	 * Requires the request to carry a tenant bean attribute; no null check is made here.
	 */
	public static JavaScriptEngineWrapper getJavaScriptEngineFromRequest(DataControllerRequest request) {
		TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromDCRequest(request);
		return tenantBean.getAppCache().getJavaScriptEngineWrapper();
	}

	private static String getTenantIDFromURL(String environmentUrl) {
		LOGGER.debug("ENVIRONMENT_URL : {}", environmentUrl);
		if (environmentUrl != null) {
			try {
				return new URI(environmentUrl).getHost().split("\\.")[0];
			} catch (URISyntaxException e) {
				LOGGER.error("Unable to parse the Environment URL");
			}
		}
		return null;
	}

	private static void loadCloudProperties(Map<String, String> tenantEnvLevelProps) {
		// On the Amazon environment the credentials come from cloud.properties; elsewhere they
		// come from the configuration keys consumer_key and consumer_secret.
		if (EnvironmentFactory.getEnvironment() instanceof AmazonMobileFabricEnvironment) {
			tenantEnvLevelProps.putAll(getCloudProperties());
		} else {
			tenantEnvLevelProps.put(EnvironmentProperties.CONSUMER_API_KEY.name(), ConfigUtility.getProperty("consumer_key"));
			tenantEnvLevelProps.put(EnvironmentProperties.CONSUMER_API_SECRET.name(), ConfigUtility.getProperty("consumer_secret"));
		}
	}

	private static void loadDefaultPropertyValues(Map<String, String> tenantEnvLevelProps) {
		// These are only defaults; loadS3ConfigProperties and loadEnvConfigProperties overwrite
		// them whenever the configuration supplies non-blank values.
		tenantEnvLevelProps.put(S3Config.MAX_RETRIES.name(), "3");
		tenantEnvLevelProps.put(S3Config.READ_TIMEOUT.name(), "300000");
		tenantEnvLevelProps.put(S3Config.CONN_TIMEOUT.name(), "50000");

		// Default health check cache duration
		tenantEnvLevelProps.put(EnvironmentProperties.HEALTH_CHECK_CACHE_DURATION.name(), "300000");

		// Setting default gateway cache capacity
		tenantEnvLevelProps.put(EnvironmentProperties.GATEWAY_CACHE_CAPACITY.name(), "2000");

		// Setting default location for logging
		String logFileLocation = System.getProperty("user.home") + "/konymflogs";
		// Backslashes are converted to forward slashes, so a Windows home such as C:\Users\x
		// yields C:/Users/x/konymflogs.
		tenantEnvLevelProps.put(EnvironmentProperties.DEFAULT_LOG_LOCATION.name(), logFileLocation.replaceAll("\\\\", "/"));
	}

	/**
	 * The cast is unchecked: a missing attribute gives null, and an attribute of another type
	 * fails when it is used as a TenantBean.
	 */
	public static TenantBean<AppCache> getTenantBeanFromDCRequest(DataControllerRequest request) {
		return (TenantBean<AppCache>) request.getAttribute("tenantBean");
	}

	public static TenantBean<AppCache> getTenantBeanFromRequest(ServletRequest request) {
		return (TenantBean<AppCache>) request.getAttribute("tenantBean");
	}

	public static AppCache getAppCacheFromRequest(ServletRequest request) {
		TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
		return tenantBean.getAppCache();
	}

	private static void loadEnvConfigProperties(Map<String, String> tenantEnvLevelProps) {
		// Only non-blank values are copied, so blank settings keep the defaults put earlier.
		for (EnvironmentProperties envConfig : EnvironmentProperties.values()) {
			String value = getSystemProperty(envConfig.name());
			if (StringUtils.isNotBlank(value)) {
				tenantEnvLevelProps.put(envConfig.name(), value);
			}
		}
	}

	private static void loadS3ConfigProperties(Map<String, String> tenantEnvLevelProps) {
		for (S3Config config : S3Config.values()) {
			String value = getSystemProperty(config.name());

			if (StringUtils.isNotBlank(value)) {
				tenantEnvLevelProps.put(config.name(), value);
			}
		}
	}

	private static String getSystemProperty(String paramName) {
		// The "SERVER_"-prefixed key wins. For MAX_RETRIES, SERVER_MAX_RETRIES is read first, and
		// MAX_RETRIES is read only if that value is blank.
		String paramValue = ConfigUtility.getProperty("SERVER_" + paramName);
		return StringUtils.isNotBlank(paramValue) ? paramValue : ConfigUtility.getProperty(paramName);
	}

	/**
	 * The private constructor blocks instantiation; every member is static.
	 */
	private TenantUtilities() {
	}
}
