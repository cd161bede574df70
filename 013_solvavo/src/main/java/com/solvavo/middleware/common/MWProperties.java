/*
 * Lazily created single instance that, when built, reads error messages, URLs and key entries from
 * three classpath resources, plus an optional deployment-config file in the admin directory; the
 * getters look keys up in those sets.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public final class MWProperties {
	private static final String RESOURCE_LOCATION = "/com/solvavo/middleware/resources/";
	private static final String ERROR_MESSAGE_PROPS_FILE = RESOURCE_LOCATION + "MWErrorMessage.properties";
	private static final String URL_PROPS_FILE = RESOURCE_LOCATION + "MWUrl.properties";
	private static final String SECRETKEY_PROPS_FILE = RESOURCE_LOCATION + "konyserver.properties";
	
	/**
	 * These initializers run before the constructor body, so the three resource sets are loaded
	 * whatever happens with the deployment file.
	 */
	private Properties errorMessages = PropertiesHelper.loadQuietlyFromResource(getClass(), ERROR_MESSAGE_PROPS_FILE);
	private Properties urlProperties = PropertiesHelper.loadQuietlyFromResource(getClass(), URL_PROPS_FILE);
	private Properties keyProperties = PropertiesHelper.loadQuietlyFromResource(getClass(), SECRETKEY_PROPS_FILE);
	private Properties deploymentConfigProps;
	private static MWProperties props;
	private MWProperties() {
		// The file name is appended with no separator, so the admin path is used exactly as
		// ConfigPathUtil returns it.
		String deployConfigFile = ConfigPathUtil.getAdminDirPath()+"deployment-config.properties";
		File deployConfig = new File(deployConfigFile);
		// When the file is absent deploymentConfigProps stays null, which
		// getDeploymentConfigProperty checks.
		if (deployConfig.exists()) {
			deploymentConfigProps = PropertiesHelper.loadQuietlyFromFile(deployConfigFile);
			
		}
	}
	
	public static MWProperties getInstance() {
		if(null == props){
			props = new MWProperties();
		}
		return props;
	}
	
	public String getSecretKey(String key){
		return keyProperties.getProperty(key);
	}
	

	public String getUrl(String key) {
		return urlProperties.getProperty(key);
	}
	
	/**
	 * A null or blank key gives ""; a key absent from the messages gives null.
	 */
	public String getErrorMessage(String key) {
		if (StringUtils.isNotBlank(key)) {
		return errorMessages.getProperty(key);
		}
		return "";
	}
	
	public String getDeploymentConfigProperty(String key) {
		if (StringUtils.isNotBlank(key)) {
		// the deployment config file is optional
		return deploymentConfigProps != null ? deploymentConfigProps.getProperty(key) : null;
		}
		return "";
	}
}
