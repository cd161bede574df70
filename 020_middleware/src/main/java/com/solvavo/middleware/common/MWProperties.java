/*
 * Serves middleware settings through one shared instance, created on first use. When that instance
 * is built, its field initializers read three classpath property files, and the constructor then
 * adds a deployment config file only if it exists.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Handles all the middleware properties
 */
public final class MWProperties {

	private static final String RESOURCE_LOCATION = "/";

	private static final String ERROR_MESSAGE_PROPS_FILE = "/MWErrorMessage.properties";

	private static final String URL_PROPS_FILE = "/MWUrl.properties";

	private static final String SECRETKEY_PROPS_FILE = "/konyserver.properties";

	private Properties errorMessages = PropertiesHelper.loadQuietlyFromResource(getClass(), ERROR_MESSAGE_PROPS_FILE);

	private Properties urlProperties = PropertiesHelper.loadQuietlyFromResource(getClass(), URL_PROPS_FILE);

	private Properties keyProperties = PropertiesHelper.loadQuietlyFromResource(getClass(), SECRETKEY_PROPS_FILE);
	
	private Properties deploymentConfigProps;

	private static MWProperties props;

	private MWProperties() {
		// The admin directory path and the file name are joined by plain concatenation, so the
		// path returned by getAdminDirPath must already end with a separator.
		String deployConfigFile = ConfigPathUtil.getAdminDirPath() + ConfigConstants.DEPLOY_CONFIG_PROPERTIES;
		if(new File(deployConfigFile).exists()) {
			deploymentConfigProps = PropertiesHelper.loadQuietlyFromFile(deployConfigFile);
		}
	}

	/**
	 * Creates the instance on the first call and returns that same object on later calls, so the
	 * files are read only once.
	 */
	public static MWProperties getInstance() {
		if (null == props) {
			props = new MWProperties();
		}
		return props;
	}

	public String getSecretKey(String key) {
		return keyProperties.getProperty(key);
	}

	public String getUrl(String key) {
		return urlProperties.getProperty(key);
	}

	/**
	 * A blank or null key returns an empty string. A key that is not in the file returns null from
	 * Properties.getProperty.
	 */
	public String getErrorMessage(String key) {
		if (StringUtils.isNotBlank(key)) {
			return errorMessages.getProperty(key);
		}
		return "";
	}
	
	public String getDeploymentConfigProperty(String key) {
		// the deployment config file is optional, so the properties may not be loaded
		if (StringUtils.isNotBlank(key) && deploymentConfigProps != null) {
			return deploymentConfigProps.getProperty(key);
		}
		// Returns an empty string for a blank key or when no deployment file was found. A key that
		// is missing from a loaded file returns null instead.
		return "";
	}
	
}
