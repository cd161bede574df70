/*
 * Lazily creates one shared MWProperties holding four property sets. Error messages, URLs and keys
 * come from classpath resources loaded when the instance is built. deployment-config.properties
 * comes from the admin directory and is loaded only if that file exists.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class MWProperties {

	
	private static final String RESOURCE_LOCATION =
		  "/com/solvavo/middleware/resources/";
		  
	private static final String ERROR_MESSAGE_PROPS_FILE =
		  RESOURCE_LOCATION + "MWErrorMessage.properties";
		  
	private static final String URL_PROPS_FILE =
		  RESOURCE_LOCATION + "MWUrl.properties";
	
	private static final String SECRETKEY_PROPS_FILE =
			"/konyserver.properties";
	
	private Properties errorMessages =
		PropertiesHelper.loadQuietlyFromResource(getClass(), ERROR_MESSAGE_PROPS_FILE);
	
	
	private Properties urlProperties =
			PropertiesHelper.loadQuietlyFromResource(getClass(), URL_PROPS_FILE);
	private Properties keyProperties =
			PropertiesHelper.loadQuietlyFromResource(getClass(), SECRETKEY_PROPS_FILE);	
	
	private Properties deploymentConfigProps;
	
	private static MWProperties props;
	
    /**
     * Loads the deployment-config properties when an instance of MWProperies is created
     */
	private MWProperties() {
	    // The file's existence is checked once, in the constructor, so creating the file later has
	    // no effect on the shared instance.
	    String deployConfigFile = ConfigPathUtil.getAdminDirPath() + "/" + "deployment-config.properties";
	    if(new File(deployConfigFile).exists()){
	        deploymentConfigProps = PropertiesHelper.loadQuietlyFromFile(deployConfigFile);
	    }
	}
	
    /**
     * Builds the instance on the first call and returns that same instance afterwards.
     */
    public static MWProperties getInstnce() {
        if (null == props){
            props = new MWProperties();
        }
        return props;
    }
    
    public String getSecretKey(String key){
    	return keyProperties.getProperty(key);
    }
    
    public String getUrl(String key){
    	return urlProperties.getProperty(key);
    }
	
    /**
     * A blank key returns an empty string without any lookup, while an unknown non-blank key
     * returns null from Properties.
     */
    public String getErrorMessage(String key){
    	if (StringUtils.isNotBlank(key)){
    		return errorMessages.getProperty(key);
    	}
    	return "";
    }
    
    /**
     * Uses the same blank-key rule. When deployment-config.properties was absent at construction,
     * every non-blank key gives null.
     */
    public String getDeploymentConfigProperty(String key){
        if (StringUtils.isNotBlank(key)){
            // the deployment config file may not exist
            return deploymentConfigProps != null ? deploymentConfigProps.getProperty(key) : null;
        }
        return "";
    }
}
