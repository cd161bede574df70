/*
 * Builds one process-wide Environment whose implementation class is chosen at run time from the
 * CLOUD_MODE and STORAGE_TYPE system properties and, outside cloud mode, from whether
 * EnvironmentDao reports the config bean as registered. The instance is created reflectively and
 * cached in a static field, and reloadEnvironment clears that field to force a rebuild.
 */
package com.solvavo.middleware.environment;

import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.EnvironmentDao;

import java.lang.reflect.Constructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EnvironmentFactory {

	private static Environment environment = null;
	private static final Logger LOGGER = LogManager.getLogger(EnvironmentFactory.class);

	public static Environment getEnvironment() {
		return environment;
	}

	public static void setEnvironment(Environment environment) {
		EnvironmentFactory.environment = environment;
	}

	/**
	 * Once an instance is cached, the configBean argument is ignored and that instance is
	 * returned.
	 */
	public static Environment getEnvironmentInstance(EnvironmentConfigBean configBean) {
		try {
			if(getEnvironment() == null) {
				LOGGER.debug("Loading configuration details from database in initialization");
				// An unset CLOUD_MODE reads as false; only "true" in any case enables it, and
				// STORAGE_TYPE "s3" also counts.
				boolean cloudMode = Boolean.valueOf(System.getProperty("CLOUD_MODE")) || "S3".equalsIgnoreCase(System.getProperty("STORAGE_TYPE"));
                String envClassName = "com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment";
                if(cloudMode) {
                	LOGGER.debug("Environment instance is AmazonS3Environment");
                	envClassName = "com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment";
                } else if(!((EnvironmentDao) DAOFactory.getDAO(EnvironmentDao.class)).isEnvironmentRegistered(configBean)) {
                	LOGGER.debug("Enviornment instance is Default Environment");
                	envClassName = "com.solvavo.middleware.environment.impl.DefaultEnvironment"; //NOSONAR
                }
                LOGGER.debug("Environment instance class name : {}", envClassName);
                Class<?> cl = Class.forName(envClassName);
                // The chosen class needs a public constructor taking EnvironmentConfigBean; any
                // failure here leaves the cached field unchanged.
                Constructor<?> cons = cl.getConstructor(EnvironmentConfigBean.class);
                environment = (Environment) cons.newInstance(configBean);
			}
		} catch (Exception ex) {
			LOGGER.error("Caught Error Instantiating the Environment", ex);
			throw new IllegalStateException("Error instantiating the Environment", ex);
		}
		return environment;
	}

	public static Environment reloadEnvironment(EnvironmentConfigBean configBean) {
		Environment previous = getEnvironment();
		setEnvironment(null);
		try {
			return EnvironmentFactory.getEnvironmentInstance(configBean);
		} catch (RuntimeException ex) {
			// A failed reload puts back the last working instance instead of leaving null.
			setEnvironment(previous);
			throw ex;
		}
	}

}
