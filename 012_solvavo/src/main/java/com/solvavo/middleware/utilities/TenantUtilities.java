/*
 * Resolves the tenant for incoming requests, builds environment-level property maps and decides
 * whether configuration must be reloaded, all through static helpers. getTenantBean maps a
 * request's server name to a TenantBean. setTenantIdentifierToThreadLocal stores that bean's
 * identifier so updateAndGetMemCacheKeyWithTenantIdentifier can later prefix cache keys with it.
 * loadTenantEnvLevelProperties fills one map in a fixed order where later steps overwrite earlier
 * ones, ending with a TENANT_ID derived from the environment URL. isEnvironmentRegistered reports
 * whether the environment table has any row, and isEnvReloadRequired compares that answer with the
 * current environment type.
 */
package com.solvavo.middleware.utilities;

import static com.solvavo.middleware.environment.Environment.ENV_COFIG_PROPS.CONSUMER_API_KEY;
import static com.solvavo.middleware.environment.Environment.ENV_COFIG_PROPS.CONSUMER_API_SECRET;
import static com.solvavo.middleware.environment.Environment.ENV_COFIG_PROPS.CORS_ENABLED;
import static com.solvavo.middleware.environment.Environment.ENV_COFIG_PROPS.DEFAULT_LOG_LOCATION;
import static com.solvavo.middleware.environment.Environment.ENV_COFIG_PROPS.ENVIRONMENT_URL;
import static com.solvavo.middleware.environment.Environment.ENV_COFIG_PROPS.GATEWAY_CACHE_CAPACITY;
import static com.solvavo.middleware.environment.Environment.ENV_COFIG_PROPS.HEALTH_CHECK_CACHE_DURATION;
import static com.solvavo.middleware.environment.Environment.ENV_COFIG_PROPS.TENANT_ID;
import static com.solvavo.middleware.utilities.LoggerUtility.DYNAMIC_LOG_MANAGER;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.PropertiesHelper;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.Environment.ENV_COFIG_PROPS;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment.S3_CONFIG_ENUM;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantThreadLocal;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.throttle.ThrottleDetails;
import com.solvavo.middleware.throttle.ThrottleException;
import com.solvavo.middleware.throttle.ThrottleManagerFactory;
import com.solvavo.middleware.throttle.ThrottleStrategy;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class TenantUtilities {
	
	private static final Logger LOGGER = Logger.getLogger(TenantUtilities.class);

	/**
	 * Reads MIDDLEWARE_HOME/conf/cloud.properties and returns only the consumer key and secret,
	 * keyed by the enum names; the file lookups use the upper-cased keys CONSUMER_KEY and
	 * CONSUMER_SECRET, and a missing entry is stored as a null value.
	 */
	public static Map<String, String> getCloudProperties() {
		String adminConfPath = MiddlewareValidationListener
				.getMIDDLEWARE_HOME() + "/conf";
		String confFileName = adminConfPath + File.separator + "cloud.properties";
		Properties props = PropertiesHelper.loadQuietlyFromFile(confFileName);
		Map<String,String> cloudProperties = new HashMap<>();
		cloudProperties.put(ENV_COFIG_PROPS.CONSUMER_API_KEY.name(), props.getProperty("consumer_key".toUpperCase()));
		cloudProperties.put(ENV_COFIG_PROPS.CONSUMER_API_SECRET.name(), props.getProperty("consumer_secret".toUpperCase()));
		return cloudProperties;
	}

	/**
	 * In multi-tenant mode a health-check path yields null instead of a bean, so callers must
	 * handle null; in single-tenant mode health checks still resolve a tenant through the server
	 * name. The resolved identifier is also fed to the dynamic log manager so tenant-filtered log
	 * levels can apply.
	 */
	public static TenantBean getTenantBean(HttpServletRequest httpServletRequest,
			ReadableTenantEnvManager tenantEnvManager) throws TenantException {
		// Matches against the servlet path, not the full URI, using a substring test.
		if (isMultiTenant() && isHealthCheckURL(httpServletRequest.getServletPath())) {
			LOGGER.debug("Received health check / html request, So setting the tenant bean as null");
			return null;
		}
		String tenantIdentifier = tenantEnvManager.getTenantIdentifierFromServerName(httpServletRequest.getServerName());
		TenantBean tenantBean = tenantEnvManager.getTenantBean(tenantIdentifier);
		DYNAMIC_LOG_MANAGER.matchAndSetLevel("KONY_SERVER_LOGFILTER_TENANT_ID",
				tenantBean.getTenantIdentifier());
		return tenantBean;
	}

	/**
	 * Case-sensitive substring match: "/services/healthcheck" gives true, "/HealthCheck" gives
	 * false, and null or blank input gives false.
	 */
	public static boolean isHealthCheckURL(String requestURI) {
		boolean isHealthCheckURL = false;
		if (StringUtils.isNotBlank(requestURI) && requestURI.contains("/healthcheck"))
			isHealthCheckURL = true;
		return isHealthCheckURL;
	}

	/**
	 * Multi-tenant only when KONY_SERVER_IS_SINGLE_TENANT is explicitly false; an absent setting
	 * defaults to single tenant.
	 */
	public static boolean isMultiTenant() {
		return !ConfigUtility.getBoolean("KONY_SERVER_IS_SINGLE_TENANT", true);
	}

	public static Map<String,String> loadTenantEnvLevelProperties() {
		Map<String,String> tenantEnvLevelProps = new HashMap<>();
		// Runs before every system-property loader, so a value they find (under the
		// SERVER_-prefixed or the plain name) replaces these fallbacks (for example CORS_ENABLED
		// or GATEWAY_CACHE_CAPACITY).
		loadDefaultPropertyValues(tenantEnvLevelProps);
		// Environment config runs last, so a SERVER_CONSUMER_API_KEY or CONSUMER_API_KEY property
		// found there replaces the credential loaded here.
		loadCloudProperties(tenantEnvLevelProps);
		loadS3ConfigProperties(tenantEnvLevelProps);
		loadEnvConfigProperties(tenantEnvLevelProps);
		String environmentURL = tenantEnvLevelProps.get(ENVIRONMENT_URL.name());
		LOGGER.debug("ENVIRONMENT_URL : " + environmentURL);
		// TENANT_ID is overwritten with the URL-derived value even if a TENANT_ID property was
		// loaded above.
		String tenantIDFromURL = MiddlewareUtils.getTenantIDFromURL(environmentURL);
		LOGGER.debug("Tenant ID From URL : " + tenantIDFromURL);
		tenantEnvLevelProps.put(TENANT_ID.name(), tenantIDFromURL);
		return tenantEnvLevelProps;
	}

	/**
	 * Returns true only when the environment table has at least one row; a null data source or
	 * connection yields false, while SQL errors propagate to the caller.
	 */
	public static boolean isEnvironmentRegistered(EnvironmentConfigBean envConfigBean)
			throws SQLException, MiddlewareDbException {
		LOGGER.debug("Checking if environment is already registered with MobileFabric or not.");
		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;
		try {
			DataSource dataSource = envConfigBean.getDataSource();
			if (dataSource == null)
				return false;
			connection = MiddlewareDbManager.getConnection(dataSource);
			if (connection == null) {
				LOGGER.warn("Unable get connection object to reload cache timer service");
				return false;
			}
			statement = connection.createStatement();
			rs = statement.executeQuery("SELECT * FROM " + envConfigBean.getEnvironmentTableName());
			if (!rs.next())
				return false;
			LOGGER.debug("Environment already registered with Mobilefabric.");
		} finally {
			// Runs on every exit, including the early returns and thrown exceptions, so the
			// connection is released in all cases.
			Closer.closeAllQuietly(rs, statement, connection);
		}
		return true;
	}
	
	/**
	 * Reload is needed when the registry and the running environment disagree: entry found but not
	 * running on-premise (true), or entry absent but running on-premise (true); the two matching
	 * cases give false.
	 */
	public static boolean isEnvReloadRequired(boolean isEnvironmentEntryFound) {
		Environment environment = EnvironmentFactory.getEnvironment();
		boolean isEnvCreated = isEnvironmentEntryFound && !(environment instanceof OnPremiseMobileFabricEnvironment);
		boolean isEnvDeleted = !isEnvironmentEntryFound && environment instanceof OnPremiseMobileFabricEnvironment;
		return isEnvCreated || isEnvDeleted;
	}
	
	/**
	 * Observers are notified only when the reload reports at least one changed property; a null or
	 * empty result is ignored.
	 */
	public static void reloadConfiguration() {
		EnvironmentConfigBean envConfigBean = EnvironmentFactory.getEnvironment().getEnvConfigBean();
		Map<String, Object> updatedConfig = DBConfigSubject.getInstance()
				.reloadDatabaseProperties(envConfigBean);
		if (updatedConfig != null && updatedConfig.size() > 0)
			DBConfigSubject.getInstance().notifyObservers(updatedConfig);
	}

	/**
	 * In single-tenant mode the thread local is left untouched, so cache keys then stay unprefixed
	 * unless an identifier was set elsewhere.
	 */
	public static void setTenantIdentifierToThreadLocal(TenantBean tenantBean) {
		if (isMultiTenant())
			TenantThreadLocal.set(tenantBean.getTenantIdentifier());
	}

	/**
	 * Example: tenant "t1" and key "session" give "t1-session"; with a blank or unset tenant the
	 * key is returned unchanged.
	 */
	public static String updateAndGetMemCacheKeyWithTenantIdentifier(String memCacheKey) {
		String tenantIdentifier = TenantThreadLocal.get();
		LOGGER.debug(String.format("Actual mem cache key : %s", memCacheKey));
		if (StringUtils.isNotBlank(tenantIdentifier)) {
			memCacheKey = tenantIdentifier.concat("-").concat(memCacheKey);
			LOGGER.debug(String.format("Updated mem cache key : %s", memCacheKey));
		}
		return memCacheKey;
	}

	/**
	 * The config map starts empty, is filled by getThottleStrategy, and is then handed to the
	 * strategy together with the tenant's throttle details; a ThrottleException from the check
	 * propagates.
	 */
	public static void checkThrottle(TenantBean tenantBean) throws ThrottleException {
		Map<String, ThrottleDetails> throttleDetails = tenantBean.getThrottleDetails();
		Map<String, String> configParams = new HashMap<>();
		ThrottleStrategy throttleStrategy = getThottleStrategy(tenantBean, configParams);
		throttleStrategy.checkThrottled(configParams, throttleDetails);
	}
	
	/**
	 * Mutates the caller's map by adding totalRateLimit, which is null when the tenant has no
	 * KONY_SERVER_MAX_REQUEST_PER_MIN property; the factory picks the manager from these params.
	 */
	public static ThrottleStrategy getThottleStrategy(TenantBean tenantBean, Map<String, String> configParams) {
		configParams.put("totalRateLimit", tenantBean.getEnvProperty(ENV_COFIG_PROPS.KONY_SERVER_MAX_REQUEST_PER_MIN.name()));
		return ThrottleManagerFactory.getThrottleManager(configParams);
	}

	public static void removeTenantFromCacheIfSchemaDoesNotExist(WritableTenantEnvManager tenantEnvManager,
			String tenantIdentifier, SQLException sqlException) {
		// Only this error code is treated as a missing schema and evicts the tenant from the
		// cache; any other SQL error is just logged and the entry stays.
		if (sqlException.getErrorCode() == 1049) {
			LOGGER.debug(String.format("Schema doesn't exist for the tenant : %s", tenantIdentifier));
			LOGGER.debug(String.format("Assuming it is decommisioned via tenant provision, removing the tenant entry %s in LRU cache", tenantIdentifier));
			tenantEnvManager.removeTenant(tenantIdentifier);
		} else
			LOGGER.error(String.format("Exception while getting connection for tenant : %s", tenantIdentifier), sqlException);
	}
	
	/**
	 * Returns an empty string, never null, when the request, its tenantBean attribute or the
	 * identifier is missing or blank.
	 */
	public static String getTenantIdentifierFromDCReq(DataControllerRequest dcRequest) {
		return dcRequest != null 
				&& dcRequest.getAttribute("tenantBean") != null
				&& StringUtils.isNotBlank(((TenantBean) dcRequest.getAttribute("tenantBean")).getTenantIdentifier()) ? 
						((TenantBean) dcRequest.getAttribute("tenantBean")).getTenantIdentifier() : "";
	}

	/**
	 * Returns whichever identifier the set's iterator yields first, so with several active tenants
	 * the choice depends on iteration order; an empty set gives null.
	 */
	public static String getSingleTenantIdentifier(ReadableTenantEnvManager tenantEnvManager) {
		Set<String> tenantIdentifierKeys = tenantEnvManager.getActiveTenants();
		return tenantIdentifierKeys.isEmpty() ? null : tenantIdentifierKeys.iterator().next();
	}
	
	/**
	 * Amazon environments take credentials from cloud.properties; every other environment reads
	 * the lower-case consumer_key and consumer_secret config properties.
	 */
	private static void loadCloudProperties(Map<String, String> tenantEnvLevelProps) {
		if(EnvironmentFactory.getEnvironment() instanceof AmazonMobileFabricEnvironment) {
			tenantEnvLevelProps.putAll(TenantUtilities.getCloudProperties());
		} else {
			tenantEnvLevelProps.put(CONSUMER_API_KEY.name(), ConfigUtility.getProperty("consumer_key"));
			tenantEnvLevelProps.put(CONSUMER_API_SECRET.name(), ConfigUtility.getProperty("consumer_secret"));
		}
	}

	/**
	 * Each default can be overridden by a config property of the same name, except the
	 * health-check duration, which is read from HEALTHCHECK.CACHE.DURATION, and the log location,
	 * which is read from SERVER_LOG_LOCATION.
	 */
	private static void loadDefaultPropertyValues(Map<String, String> tenantEnvLevelProps) {
		tenantEnvLevelProps.put(S3_CONFIG_ENUM.MAX_RETRIES.name(),
				ConfigUtility.getProperty(S3_CONFIG_ENUM.MAX_RETRIES.name(), "3"));
		tenantEnvLevelProps.put(S3_CONFIG_ENUM.READ_TIMEOUT.name(),
				ConfigUtility.getProperty(S3_CONFIG_ENUM.READ_TIMEOUT.name(), "300000"));
		tenantEnvLevelProps.put(S3_CONFIG_ENUM.CONN_TIMEOUT.name(),
				ConfigUtility.getProperty(S3_CONFIG_ENUM.CONN_TIMEOUT.name(), "50000"));
		tenantEnvLevelProps.put(S3_CONFIG_ENUM.KONY_DEVICEDB_DS.name(), ConfigUtility
				.getProperty(S3_CONFIG_ENUM.KONY_DEVICEDB_DS.name(), "java:comp/env/jdbc/KDCDB"));
		tenantEnvLevelProps.put(HEALTH_CHECK_CACHE_DURATION.name(),
				ConfigUtility.getProperty("HEALTHCHECK.CACHE.DURATION", "2000"));
		tenantEnvLevelProps.put(GATEWAY_CACHE_CAPACITY.name(),
				ConfigUtility.getProperty(GATEWAY_CACHE_CAPACITY.name(), "2000"));
		tenantEnvLevelProps.put(CORS_ENABLED.name(),
				ConfigUtility.getProperty(CORS_ENABLED.name(), "true"));
		// The backslash replacement applies only to this fallback: "C:\Users\a/konymflogs" becomes
		// "C:/Users/a/konymflogs".
		String logFileLocation = System.getProperty("user.home") + "/konymflogs";
		tenantEnvLevelProps.put(DEFAULT_LOG_LOCATION.name(),
				ConfigUtility.getProperty("SERVER_LOG_LOCATION",
						logFileLocation.replaceAll("\\\\", "/")));
	}

	/**
	 * Copies every ENV_COFIG_PROPS entry that resolves to a non-null value; a blank plain-named
	 * value is still copied because only the SERVER_ lookup is checked for blankness.
	 */
	private static void loadEnvConfigProperties(Map<String, String> tenantEnvLevelProps) {
		for (ENV_COFIG_PROPS envConfig : ENV_COFIG_PROPS.values()) {
			if (getSystemProperty(envConfig.name()) != null)
				tenantEnvLevelProps.put(envConfig.name(), getSystemProperty(envConfig.name()));
		}
	}

	/**
	 * Same rule as for environment config, applied to every S3 setting, so these can replace the
	 * S3 defaults set earlier.
	 */
	private static void loadS3ConfigProperties(Map<String, String> tenantEnvLevelProps) {
		for (S3_CONFIG_ENUM config : AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.values()) {
			if (getSystemProperty(config.name()) != null)
				tenantEnvLevelProps.put(config.name(), getSystemProperty(config.name()));
		}
	}

	/**
	 * Example: for "CORS_ENABLED" the value of SERVER_CORS_ENABLED wins if non-blank; otherwise
	 * CORS_ENABLED is returned as found, possibly null.
	 */
	private static String getSystemProperty(String paramName) {
		String paramValue = ConfigUtility.getProperty("SERVER_" + paramName);
		return StringUtils.isNotBlank(paramValue) ? paramValue : ConfigUtility.getProperty(paramName);
	}
	
	/**
	 * Private constructor, so the class is only used through its static methods.
	 */
	private TenantUtilities() {

	}

}
