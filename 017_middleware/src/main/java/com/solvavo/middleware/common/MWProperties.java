/*
 * Gives one shared instance that, when built, reads error messages, URLs and keys from classpath
 * resources and, if the file exists, a deployment configuration file in the admin directory. The
 * getters then look values up by key in these Properties objects.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the properties loaded from the bundled error message, URL and key
 * resource files and from the deployment configuration file.
 * 
 * 
 */
public final class MWProperties {

	private static final String RESOURCE_LOCATION = "/";

	private static final String ERROR_MESSAGE_PROPS_FILE = RESOURCE_LOCATION + "MWErrorMessage.properties";
	private static final String URL_PROPS_FILE = RESOURCE_LOCATION + "MWUrl.properties";
    private static final String SECRETKEY_PROPS_FILE = RESOURCE_LOCATION + "konyserver.properties";

    private Properties errorMessages = PropertiesHelper.loadQuietlyFromResource(this.getClass(), ERROR_MESSAGE_PROPS_FILE);
	private Properties urlProperties= PropertiesHelper.loadQuietlyFromResource(this.getClass(), URL_PROPS_FILE);
    private Properties keyProperties= PropertiesHelper.loadQuietlyFromResource(this.getClass(), SECRETKEY_PROPS_FILE);
    private Properties deploymentConfigProps;

	private static MWProperties props = null;

	private MWProperties() {
		// The file name is appended directly to the admin directory path, with no separator added
		// between them.
		String deployConfigFile = ConfigPathUtil.getAdminDirPath() + ConfigConstants.DEPLOY_CONFIG_PROPERTIES;
		if (new File(deployConfigFile).exists()) {
			this.deploymentConfigProps = PropertiesHelper.loadQuietlyFromFile(deployConfigFile);
		}
	}

	/**
	 * Builds the instance on the first call, while props is still null, and returns that stored
	 * object on later calls.
	 */
	public static MWProperties getInstance() {
		if (null == props) {
			props = new MWProperties();
		}
		return props;

	}
    
    public String getSecretKey(String name){
        return this.keyProperties.getProperty(name);
    }
    
    public String getUrl(String key) {
        return this.urlProperties.getProperty(key);
    }
	
	/**
	 * A null or whitespace-only key returns an empty string without a lookup, while a missing key
	 * returns null.
	 */
	public String getErrorMessage(String key) {
		if (StringUtils.isNotBlank(key)) {
			return errorMessages.getProperty(key);
		}
		return "";
	}
	
	/**
	 * When the deployment file was absent at construction, every non-blank key gives null.
	 */
	public String getDeploymentConfigProperty(String key) {
		if (StringUtils.isNotBlank(key)) {
			// the deployment configuration file may not exist
			if (deploymentConfigProps == null) {
				return null;
			}
			return deploymentConfigProps.getProperty(key);
		}
		return "";
	}
}
