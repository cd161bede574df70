/*
 * Reads application metadata and environment settings from the middleware database over JDBC.
 * fetchAppMetadataFromDatabase switches an admin connection to a tenant schema and selects one
 * deployed or loading app by id and version, joined with its runtime configuration. It hands that
 * row to a MultiTimerCacheUpdateService, which decompresses it into the tenant app cache, and then
 * data adapters are initialized. getEnvironmentDetails starts from the tenant environment-level
 * properties and overlays the row from either the master tenant mapping table or the single
 * environment table. For a tenant it then adds the request throttle limit from that tenant's own
 * schema.
 */
package com.solvavo.middleware.service;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.tenant.impl.MultiTenantAppCache;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EnvironmentServiceImpl implements EnvironmentService {

	private static final Logger LOGGER = Logger
			.getLogger(EnvironmentServiceImpl.class);

	/**
	 * Supplies the data source and environment table name used by getEnvironmentDetails; the app
	 * metadata lookup uses the admin data source from getDataSource instead.
	 */
	private EnvironmentConfigBean environmentConfigBean;

	public EnvironmentServiceImpl(EnvironmentConfigBean configBean) {
		environmentConfigBean = configBean;
	}

	/**
	 * Method to fetch the admin data source from {@link MiddlewareDbManager}.
	 * 
	 * @return the admin data source
	 */
	protected DataSource getDataSource() {
		// Being protected, a subclass can override this to change the source that
		// fetchAppMetadataFromDatabase connects through.
		return MiddlewareDbManager.getAdminDataSource();
	};

	@Override
	public ApplicationMetadata fetchAppMetadataFromDatabase(
			AppVersion appVersion, String schemaName, String envGuid,
			MultiTenantAppCache multiTenantAppCache)
			throws AppRegistryException {
		Connection connection = null;
		PreparedStatement prepareStatement = null;
		Statement createStatement = null;
		ResultSet rs = null;
		ApplicationMetadata appMetadata = null;
		DataAdapterCache dataAdapterCache = null;
		// Built per call for the given tenant schema; it turns the fetched row into
		// ApplicationMetadata and inserts it into the caches passed to it.
		AbstractTimerCacheUpdateService updateService = new MultiTimerCacheUpdateService(
				schemaName);
		try {
			// get the connection
			if ((connection = MiddlewareDbManager
					.getConnection(getDataSource())) != null) {
				// use the tenants schema name
				createStatement = connection.createStatement();
				// Sets the connection's default schema so the unqualified table names in the query
				// below resolve inside the tenant's schema rather than the schema the admin
				// connection starts in.
				createStatement.execute(new StringBuilder("USE ").append(
						schemaName).toString());
				String appInfoTable = OnPremiseMobileFabricEnvironment.APP_INFO_TABLE;
				String appContent = OnPremiseMobileFabricEnvironment.APP_CONTENT;
				String appContentType = OnPremiseMobileFabricEnvironment.APP_CONTENT_TYPE;
				String appIdColumnName = OnPremiseMobileFabricEnvironment.APP_ID;
				String appConfigRuntimeTable = OnPremiseMobileFabricEnvironment.SERVER_APP_CONFIG;
				String configuration = OnPremiseMobileFabricEnvironment.CONFIGURATION;
				String version = OnPremiseMobileFabricEnvironment.APP_VERSION;
				StringBuilder query = new StringBuilder("select ");
				// The left join keeps an app row even when it has no runtime configuration row,
				// and the configuration column is then null. Only apps whose status is deployed or
				// app_loading_inprogress and whose id and version both match are returned.
				query.append("ai.").append(appContent).append(",").append("ai.")
						.append(appContentType).append(",").append("ai.")
						.append(appIdColumnName).append(",").append("ai.")
						.append(OnPremiseMobileFabricEnvironment.UPDATED_DATE)
						.append(",").append("ac.").append(configuration)
						.append(",ai.app_id").append(" from ")
						.append(appInfoTable).append(" ai ")
						.append(" left join " + appConfigRuntimeTable
								+ " ac on ac.app_id=ai.app_id")
						.append(" where ai.app_status in ('deployed','app_loading_inprogress') ")
						.append(" and ").append("ai.")
						.append(appIdColumnName).append(" = ?")
						.append(" and ").append("ai.").append(version)
						.append(" = ?");
				prepareStatement = connection.prepareStatement(query
						.toString());
				
				prepareStatement.setString(1, appVersion.getAppId());
				prepareStatement.setString(2, appVersion.getVersion());
				rs = prepareStatement.executeQuery();
				// Collects the adapters found while the app is decompressed, so they can be
				// initialized together after the query.
				dataAdapterCache = new DataAdapterCache();
				// Only the first matching row is used; with no match appMetadata stays null and
				// the method returns null.
				if (rs.next()) {
					appMetadata = updateService
							.decompressAndPutApplicationToCache(rs,
									appVersion, envGuid, multiTenantAppCache,
									dataAdapterCache);
				}
			}
			// Sits outside the connection check, so it runs after the lookup even when no app row
			// matched.
			DataAdapterUtil.performAdapterIntialization(multiTenantAppCache,
					dataAdapterCache);
		} catch (SQLException se) {
			LOGGER.error("Error while fetching app metadata with app version : "
					+ appVersion, se);
			// Any SQL failure is reported as "no app with this id and version" with code 10107;
			// the SQLException is logged but not attached to the thrown exception.
			String errorCode = "10107";
			String errorMessage = AppRegistryException
					.getErrorMessageForKey("no_app_exists_withid_version");
			throw new AppRegistryException(errorCode, errorMessage);
		} catch (MiddlewareDbException e) {
			LOGGER.error("Error in getting connection with database : "
					+ appVersion, e);
			// A failure to obtain a connection maps to the server-busy message with code 14048,
			// the same code prepareAndThrowException uses for TenantException.
			String errorCode = "14048";
			String errorMessage = MiddlewareException
					.getErrorMessageForKey("server_busy");
			throw new AppRegistryException(errorCode, errorMessage);
		} finally {
			// close the connection
			Closer.closeAllQuietly(rs, prepareStatement, connection,
					createStatement);
		}
		return appMetadata;
	}

	/**
	 * method to fetch the environment details of the single environment
	 * 
	 * @return {@link Map<String, String>} which holds the environment
	 *         properties; empty in a multi tenant setup.
	 * @throws TenantException
	 */
	@Override
	public Map<String, String> getEnvironmentDetails() throws TenantException {
		// if multi tenancy is enabled then fetch the environment details
		// from the request object any way.
		return TenantUtilities.isMultiTenant() ? new HashMap<String, String>()
				: this.getEnvironmentDetails(null);
	}

	/**
	 * method to fetch the environment details from the database
	 * 
	 * @param tenantIdentifier
	 *            for which the environment details to be fetched
	 * 
	 * @return {@link Map<String, String>} which holds the environment
	 *         properties.
	 * @throws TenantException
	 */
	@Override
	public Map<String, String> getEnvironmentDetails(String tenantIdentifier)
			throws TenantException {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		// These environment-level properties act as defaults. A database value overwrites one only
		// when it is non-blank, because putIfNotNull skips blank values.
		Map<String, String> envConfigProps = TenantUtilities
				.loadTenantEnvLevelProperties();
		DataSource dataSource = environmentConfigBean.getDataSource();
		try {
			if ((connection = MiddlewareDbManager.getConnection(dataSource)) != null) {
				String query = null;
				// A non-blank tenant identifier selects that tenant's row from
				// master.tenant_mappings. Otherwise the configured environment table is read in
				// full, and only its first row is used.
				if (StringUtils.isNotBlank(tenantIdentifier)) {
					//in case of multi tenant environment... have to fetch from master table
					query = "select * from master.tenant_mappings where tenant_identifier = ?";
					preparedStatement = connection.prepareStatement(query);
					preparedStatement.setString(1, tenantIdentifier);
				} else {
					//in case of one environment only has to fetch from env table
					query = "select * from "+environmentConfigBean.getEnvironmentTableName();
					preparedStatement = connection.prepareStatement(query);
				}
				rs = preparedStatement.executeQuery();
				if (rs.next()) {
					putIfNotNull(envConfigProps, Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name(), 
							rs.getString(OnPremiseMobileFabricEnvironment.ACCOUNT_ID));
					putIfNotNull(envConfigProps, Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_GUID.name(), 
							rs.getString(OnPremiseMobileFabricEnvironment.ACCOUNT_GUID));
					putIfNotNull(envConfigProps, Environment.ENV_COFIG_PROPS.ACCOUNTS_AUTH_URL.name(), 
							rs.getString(OnPremiseMobileFabricEnvironment.ACCOUNT_AUTH_URL));
					putIfNotNull(envConfigProps, Environment.ENV_COFIG_PROPS.AUTH_URL.name(), 
							rs.getString(OnPremiseMobileFabricEnvironment.ENVIRONMENT_AUTH_URL));
					// TRUST_AUTH_URL is filled from the same environment auth URL column as
					// AUTH_URL.
					putIfNotNull(envConfigProps, Environment.ENV_COFIG_PROPS.TRUST_AUTH_URL.name(), 
							rs.getString(OnPremiseMobileFabricEnvironment.ENVIRONMENT_AUTH_URL));
					putIfNotNull(envConfigProps, Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name(), 
							rs.getString(OnPremiseMobileFabricEnvironment.ENVIRONMENT_GUID));
					// TENANT_ID is taken from the environment name column.
					putIfNotNull(envConfigProps, Environment.ENV_COFIG_PROPS.TENANT_ID.name(), 
							rs.getString(OnPremiseMobileFabricEnvironment.ENVIRONMENT_NAME));
					putIfNotNull(envConfigProps, Environment.ENV_COFIG_PROPS.ENVIRONMENT_URL.name(), 
							rs.getString(OnPremiseMobileFabricEnvironment.ENVIRONMENT_SERVICE_URL));
					putIfNotNull(envConfigProps, Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_API_BASE_URL.name(), 
							rs.getString(OnPremiseMobileFabricEnvironment.ACCOUNT_API_BASE_URL));
					putIfNotNull(envConfigProps, Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_UI_BASE_URL.name(), 
							rs.getString(OnPremiseMobileFabricEnvironment.ACCOUNT_UI_BASE_URL));
					putIfNotNull(envConfigProps, Environment.ENV_COFIG_PROPS.MOBILE_FABRIC_VERSION.name(), 
							rs.getString(OnPremiseMobileFabricEnvironment.MOBILE_FABRIC_VERSION));
					// These two columns are read only for a tenant lookup, since only the master
					// mapping query is used then; schema_name later selects the schema for the
					// throttle query.
					if(StringUtils.isNotBlank(tenantIdentifier)){
						putIfNotNull(envConfigProps, "tenant_identifier", rs.getString("tenant_identifier"));
						putIfNotNull(envConfigProps, "schema_name", rs.getString("schema_name"));
					}
				}
			}
		} catch (SQLException e) {
			// SQL errors are logged and not rethrown, so the method continues and returns whatever
			// properties it had gathered by then.
			LOGGER.error(
					"Exception while fetching the environment details of tenant : "
							+ tenantIdentifier, e);
		} catch (MiddlewareDbException e) {
			prepareAndThrowException(tenantIdentifier, e);
		} finally {
			Closer.closeAllQuietly(rs, preparedStatement, connection);
		}

		// get the throttle value from the tenant schema
		try {
			String schemaName = envConfigProps.get("schema_name");
			// Short-circuit evaluation opens the second connection only when both strings are
			// non-blank. For example, with no tenant identifier no connection is taken, and the
			// defaults plus the environment table values are returned.
			if (StringUtils.isNotBlank(tenantIdentifier)
					&& StringUtils.isNotBlank(schemaName)
					&& (connection = MiddlewareDbManager.getConnection(dataSource)) != null) {
				rs = getThrottleValueFromTenantDB(connection, schemaName,
						preparedStatement);
				// When the tenant schema has no such property, any KONY_SERVER_MAX_REQUEST_PER_MIN
				// value already loaded as a default stays unchanged.
				if (rs.next()) {
					LOGGER.info(String
							.format("Throttling request limit for tenant [%s] : %s",
									envConfigProps
											.get("tenant_identifier"), rs
											.getString("prop_value")));
					putIfNotNull(envConfigProps, Environment.ENV_COFIG_PROPS.KONY_SERVER_MAX_REQUEST_PER_MIN.name(), 
							rs.getString("prop_value"));
				}
			}
		} catch (SQLException e) {
			LOGGER.error(
					"Exception while fetching the environment details of tenant : "
							+ tenantIdentifier, e);
		} catch (MiddlewareDbException e) {
			prepareAndThrowException(tenantIdentifier, e);
		} finally {
			Closer.closeAllQuietly(rs, preparedStatement, connection);
		}
		return envConfigProps;
	}

	/**
	 * Looks up the max-requests-per-minute property in the server_configuration table, qualified
	 * by the tenant's schema name. The caller reads the returned result set and closes it in its
	 * finally block.
	 */
	private ResultSet getThrottleValueFromTenantDB(Connection connection,
			String schemaName, PreparedStatement preparedStatement)
			throws SQLException {
		String query = "select prop_value from "
				+ schemaName + ".server_configuration where prop_name = ?";
		preparedStatement = connection
				.prepareStatement(query);
		preparedStatement.setString(1, Environment.ENV_COFIG_PROPS.KONY_SERVER_MAX_REQUEST_PER_MIN.name());
		return preparedStatement.executeQuery();
	}
	
	private void putIfNotNull(Map<String, String> envProps, String propertyName, String value) throws SQLException{
		// Blank strings are skipped as well as null, so an empty column leaves an existing default
		// in place.
		if(StringUtils.isNotBlank(value)){
			envProps.put(propertyName, value);
		}
	}

	/**
	 * Logs the failure and converts it into a TenantException with code 14048 and the server-busy
	 * message, keeping the original exception as its cause; it never returns normally.
	 */
	private void prepareAndThrowException(String tenantIdentifier,
			MiddlewareDbException e) throws TenantException {
		LOGGER.error("Error in getting connection with database for tenant: "
				+ tenantIdentifier, e);
		String errorCode = "14048";
		String errorMessage = MiddlewareException
				.getErrorMessageForKey("server_busy");
		throw new TenantException(errorCode, errorMessage, e);
	}
}
