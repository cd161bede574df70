/*
 * Provides shared behaviour for the environment implementations. Memcache settings and the central
 * data source are read from configuration, and the node count comes from a configuration property
 * with a fallback of 1. Accounts login and OAuth URLs are built by appending fixed path segments
 * to a caller-supplied base. isMemCacheEnabled calls the overridable getMemcacheCluster, so a
 * subclass that overrides the cluster lookup also changes whether memcache counts as enabled.
 */
package com.solvavo.middleware.environment.impl;

import com.wellato.mobilefabric.util.NetworkUtils;
import com.solvavo.middleware.cache.CacheProperties;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.Timestamp;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Abstract Environment implementation for Environment Interface.
 */

public abstract class AbstractEnvironment implements Environment {

	private static final String KONYCENTRAL_DS = "konycentral.datasource";
	private final EnvironmentConfigBean envConfigBean;

	public AbstractEnvironment() {
		// The no-argument constructor leaves the bean null, so getEnvConfigBean returns null for
		// instances built this way.
		envConfigBean = null;
	}

	public AbstractEnvironment(EnvironmentConfigBean configBean) {
		envConfigBean = configBean;
	}

	public String getMemcacheCluster() {
		return (String) CacheProperties.CACHE_URL.getFromConfig();
	}

	public String getKonyCentralDataSource() {
		return ConfigUtility.getProperty(KONYCENTRAL_DS);
	}

	@Override
	public EnvironmentConfigBean getEnvConfigBean() {
		return envConfigBean;
	}

	@Override
	public boolean isMemCacheEnabled() {
		String memcacheCluster = getMemcacheCluster();
		// Blank values count as disabled: a cluster setting of "   " trims to empty and yields
		// false.
		return memcacheCluster != null && !memcacheCluster.trim().isEmpty();
	}

	@Override
	public Map<String, Object> getUpdatedConfigProps(Timestamp lastModifiedTimestamp) {
		return null;
	}

	@Override
	public int getNumberOfNodes() {
		String totalNodes = ConfigUtility.getProperty("KONY_SERVER_NUMBER_OF_NODES", "1");
		// A non-numeric setting such as "two" skips parsing and falls back to 1.
		if (NumberUtils.isNumber(totalNodes)) {
			return Integer.parseInt(totalNodes);
		}
		return 1;
	}

	@Override
	public String getAccountsLoginURL(String accountsAuthUrl) {
		return new StringBuilder().append(accountsAuthUrl).append("/").append("login").toString();
	}

	@Override
	public String getAccountsOauthUrl(String accountsBaseUrl) {
		return accountsBaseUrl + "/" + "oauth/";
	}
	
	@Override
	public String getInstanceId() {
		return NetworkUtils.getMacAddress();
	}
}
