/*
 * Builds and caches one process-wide Environment. It picks the implementation class from system
 * properties and a database registration check, then creates it by reflection from the config
 * bean. The static field holds the cached instance for all methods. getEnvironmentInstance builds
 * only while that field is null, reloadEnvironment clears it to force a rebuild, and
 * setEnvironment replaces it directly.
 */
package com.solvavo.middleware.environment;

import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.dbcommons.dao.EnvironmentDao;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.lang.reflect.Constructor;

public final class EnvironmentFactory {

	private static final Logger LOGGER = Logger.getLogger(EnvironmentFactory.class);

	/**
	 * Stays null until a build succeeds, and is cleared again while reloadEnvironment rebuilds.
	 */
	private static Environment environment = null;

	private EnvironmentFactory() {

	}

	public static Environment getEnvironment() {
		return environment;
	}

	public static void setEnvironment(Environment environment) {
		EnvironmentFactory.environment = environment;
	}

	@SuppressWarnings("unchecked")
	public static Environment getEnvironmentInstance(EnvironmentConfigBean configBean) {

		try {
			// Once an instance is cached, later calls return it unchanged and ignore their
			// configBean.
			if (environment == null) {
				LOGGER.D().debugLog(Logger.T, "Loading configuration details from database in initialization");
				// Boolean.valueOf is true only for "true" in any case, and a missing property
				// gives false, so on-premise is chosen unless either property is set.
				boolean isCloudMode = Boolean.valueOf(System.getProperty("CLOUD_MODE"))
						|| ("S3".equalsIgnoreCase(System.getProperty("STORAGE_TYPE")));
				String environmentClassName = "com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment";
				if (isCloudMode) {
					LOGGER.D().debugLog(Logger.T, "Environment instance is AmazonS3Environment");
					environmentClassName = "com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment";
				} else {
					// The database is consulted only outside cloud mode, and an unregistered
					// environment falls back to the default class.
					EnvironmentDao environmentDao = DAOFactory.getDAO(EnvironmentDao.class);
					boolean isEnvironmentRegistered = environmentDao.isEnvironmentRegistered(configBean);
					if (!isEnvironmentRegistered) {
						LOGGER.D().debugLog(Logger.T, "Enviornment instance is Default Environment");
						environmentClassName = "com.solvavo.middleware.environment.impl.DefaultEnvironment";
					}
				}
				LOGGER.D().debugLog(Logger.T, "Environment instance class name : {}", environmentClassName);
				Class<Environment> cl = (Class<Environment>) Class.forName(environmentClassName);
				// Every class chosen above must have a public constructor taking one
				// EnvironmentConfigBean.
				Constructor<Environment> cons = cl.getConstructor(new Class<?>[] { EnvironmentConfigBean.class });
				environment = cons.newInstance(configBean);
			}
		} catch (Exception e) {
			// Any failure, such as a missing class or constructor, is only logged, so the caller
			// gets null if nothing was cached before.
			LOGGER.E().errorLog(Logger.T, "Caught Error Instantiating the Environment", e);
		}

		return environment;
	}

	public static Environment reloadEnvironment(EnvironmentConfigBean configBean) {
		// Clearing first forces a fresh build; if that build fails, the previous instance is
		// restored.
		Environment previous = getEnvironment();
		setEnvironment(null);
		Environment reloaded = getEnvironmentInstance(configBean);
		if (reloaded == null) {
			setEnvironment(previous);
			return previous;
		}
		return reloaded;
	}

	/**
	 * Value of an environment config property (the name() of an ENV_COFIG_PROPS or S3_CONFIG_ENUM
	 * constant), read from the server configuration like the environments read it; null when unset.
	 */
	public static String getConfigPropValue(String name) {
		return ConfigUtility.getProperty(name);
	}

}
