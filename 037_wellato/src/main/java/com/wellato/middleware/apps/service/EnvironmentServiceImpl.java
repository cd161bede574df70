/*
 * Builds per-tenant web app configuration. fetchWebAppProperties reads an app's stored properties
 * JSON for the tenant in TenantThreadLocal and parses it into a MetaConfig, which getAppConfig
 * wraps in a KonyAppConfig. getEnvironmentDetails gathers settings through a DAO callback into one
 * map: first the general rows, then the tenant's own rows once a schema name is known.
 */
package com.wellato.middleware.apps.service;

import com.google.gson.Gson;
import com.wellato.middleware.apps.AppsUtil;
import com.wellato.middleware.apps.jdbc.dao.WebAppInfoDAO;
import com.wellato.middleware.apps.jdbc.model.WebApp;
import com.wellato.middleware.apps.tenancy.TenantUtilities;
import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.EnvironmentDetailsDAO;
import com.wellato.web.KonyAppConfig;
import com.wellato.web.meta.model.MetaConfig;
import com.solvavo.middleware.tenant.TenantThreadLocal;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class EnvironmentServiceImpl implements EnvironmentService {
	/**
	 * One Gson instance is shared by all calls; Gson is thread-safe, so concurrent requests can
	 * reuse it.
	 */
	private static final Gson GSON = new Gson();
	private static final Logger LOGGER = Logger.getLogger(EnvironmentServiceImpl.class);

	public MetaConfig fetchWebAppProperties(String appId) {
		try {
			String properties = DAOFactory.getDAO(WebAppInfoDAO.class).getWebAppProperties(appId,
					TenantThreadLocal.get());
			// A missing row becomes a 404 client error rather than a null result, so getAppConfig
			// never receives a null properties string.
			if (properties == null) {
				LOGGER.error("No Such Resource Found /" + appId);
				throw new HttpClientErrorException(HttpStatus.NOT_FOUND);
			}
			WebApp webApp = extractWebAppData(properties);
			return GSON.fromJson(webApp.getWebappProperties(), MetaConfig.class);
		} catch (SQLException se) {
			LOGGER.error("Error Occured", se);
			throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	public WebApp extractWebAppData(String properties) throws SQLException {
		WebApp webApp = new WebApp();
		webApp.setWebappProperties(properties);
		return webApp;
	}

	@Override
	public Map<String, String> getEnvironmentDetails() {
		// In multi-tenant mode, with no tenant identifier, no query runs and an empty map is
		// returned.
		return TenantUtilities.isMultiTenant() ? new HashMap<String, String>() : getEnvironmentDetails(null);
	}

	@Override
	public Map<String, String> getEnvironmentDetails(String tenantIdentifier) {
		final Map<String, String> envConfigProps = new HashMap<>();
		// Null values are dropped, so a null never erases a setting already read; a non-null value
		// for a key that is already present replaces it.
		final BiConsumer<String, String> propsUpdater = (key, value) -> {
			if (value != null) {
				envConfigProps.put(key, value);
			}
		};

		try {
			final EnvironmentDetailsDAO environmentDetailsDAO = DAOFactory.getDAO(EnvironmentDetailsDAO.class);
			environmentDetailsDAO.getEnvironmentDetails(tenantIdentifier, propsUpdater);
			final String schemaName = envConfigProps.get("schema_name");
			// The tenant query runs only when both values are non-blank: with tenant t1 and
			// schema_name s1 from the first query, it is called with (t1, s1); with a null tenant
			// it is skipped.
			if (StringUtils.isNotBlank(tenantIdentifier) && StringUtils.isNotBlank(schemaName)) {
				environmentDetailsDAO.getTenantSpecificConfigurationProperties(tenantIdentifier, schemaName,
						propsUpdater);
			}
		} catch (SQLException e) {
			// On a database error the failure is logged, and any entries collected before it are
			// still returned.
			LOGGER.error("Exception while fetching the environment details of tenant : " + tenantIdentifier, e);
		}

		return envConfigProps;
	}

	@Override
	public KonyAppConfig getAppConfig(String appid) {
		KonyAppConfig konyAppConfig = new KonyAppConfig();
		MetaConfig metaConfig = fetchWebAppProperties(appid);
		konyAppConfig.setMetaConfig(metaConfig);
		AppsUtil.buildKonyAppConfig(metaConfig.getAppconfig(), konyAppConfig);
		return konyAppConfig;
	}
}
