/*
 * Loads JMS connection settings from properties files in the app registry directory, checks them,
 * and keeps the valid ones in the shared static CACHE, keyed by file name. init lists the
 * directory and passes each file whose name starts with "jms_" and ends with "properties" to
 * loadConfig. loadConfig checks the file through validateConfig, which splits keys into groups by
 * the text before the first dot and checks the required keys of each group by its source type. An
 * invalid file makes loadConfig throw, so init stops at that file, and files loaded before it stay
 * cached.
 */
package com.solvavo.middleware.connectors.jms;

import com.solvavo.middleware.common.PropertiesHelper;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * JMS configuration manager
 * 
 */

public class ConfigManager {

	/**
	 * Key suffixes that follow a group prefix: with group "mq1.", the source type is read from
	 * "mq1.jms.source.type".
	 */
	public static final String JMS_CONSUMER_TIMEOUT = "jms.consumer.timeout";
	public static final long JMS_CONSUMER_TIMEOUT_DEFAULT = 10000L;
	public static final String JMS_MSG_EXPIRE = "jms.msg.expire";
	public static final String JMS_MSG_PERSISTENT = "jms.msg.persistent";
	public static final String JMS_DESTINATION_TYPE = "jms.destination.type";
	public static final String JMS_SOURCE_TYPE = "jms.source.type";
	public static final String JMS_DS_PROVIDERURL = "jms.ds.providerurl";
	public static final String JMS_DS_LOOKUP_FACTORY = "jms.ds.lookup.factory";
	public static final String JMS_DS_LOOKUP_DESTINATION = "jms.ds.lookup.destination";
	
	public static final String JMS_WMQ_HOST = "jms.wmq.host";
	public static final String JMS_WMQ_PORT = "jms.wmq.port";
	public static final String JMS_WMQ_CHANNEL = "jms.wmq.channel";
	public static final String JMS_WMQ_CONNMODE = "jms.wmq.connmode";
	public static final String JMS_WMQ_QUEUEMANAGER = "jms.wmq.queuemanager";
	public static final String JMS_WMQ_DESTINATION = "jms.wmq.destination";
	public static final String JMS_WMQ_CHANNEL_DEFAULT = "SYSTEM.DEF.SVRCONN";
	
	
	public static final String JMS_SOURCE_TYPE_LDAP = "ldap";
	public static final String JMS_SOURCE_TYPE_FSDS = "fsds";
	public static final String JMS_SOURCE_TYPE_WMQ = "wmq";
	
	public static final String JMS_DESTINATION_TYPE_QUEUE = "queue";
	public static final String JMS_DESTINATION_TYPE_TOPIC = "topic";
	
	public static final String DS_FS_PREFIX = "file:/";
	public static final String DS_LDAP_PREFIX= "ldap://";
	
	public static final String JMS_PROPERTIES_PREFIX = "jms_";
	/**
	 * A second load of a file with the same name replaces the earlier entry; clearCache empties
	 * the map.
	 */
	public static Map<String, Properties> CACHE = new HashMap<String, Properties>();
	private static Logger LOGGER = Logger.getLogger(ConfigManager.class.getName());

	public static void init() {

		String appRegDirStr = null;
		System.out.println("JmsConnector: Loading JMS properties file from appregistry dir...");
		appRegDirStr = ConfigPathUtil.getMiddlewareHome() + "/middleware/middleware-bootconfig/"
				+ ConfigUtility.getProperty("appregistry.dir");
		File appRegDir = new File(appRegDirStr);
		// If the directory does not exist, listFiles returns null and the loop throws a
		// NullPointerException.
		for (File file : appRegDir.listFiles()) {
			// The test has no dot before "properties": "jms_orders.properties" matches, and so
			// does "jms_xproperties".
			if (file.getName().startsWith(JMS_PROPERTIES_PREFIX) & file.getName().endsWith("properties")) {
				loadConfig(file);
			}
		}
	}

	/**
	 * Clear the cache
	 */
	public static void clearCache() {
		CACHE.clear();
	}

	/**
	 * Load JMS configuration
	 * 
	 * @param propsFile
	 */
	public static void loadConfig(File propsFile) {

		LOGGER.debug("Loading JMS properties file: " + propsFile);

		Properties props = PropertiesHelper.loadQuietlyFromFile(propsFile);
		if (validateConfig(props)) {
			CACHE.put(propsFile.getName(), props);
		} else {
			// Thrown instead of caching, so no partly valid file is ever stored.
			throw new RuntimeException("Invalid JMS properties file: " + propsFile);
		}
	}
	

	/**
	 * Returns false at the first group that fails; a file with no keys has no groups and passes.
	 */
	private static boolean validateConfig(Properties props) {
		
		Set<String> groups = getPropertyGroups(props);
		LOGGER.debug("MQ groups found: " + groups);
		for (String group : groups) {
			
			if(!validateRequiredProperites(props, group + JMS_SOURCE_TYPE, group + JMS_DESTINATION_TYPE)) {
				return false;
			}
	
			// Validate sourcetype properties
			String jmsSourceType = props.getProperty(group + JMS_SOURCE_TYPE);
			// Source types match without regard to case; ldap and fsds both need the provider URL
			// and both lookup keys.
			if (JMS_SOURCE_TYPE_LDAP.equalsIgnoreCase(jmsSourceType) || JMS_SOURCE_TYPE_FSDS.equalsIgnoreCase(jmsSourceType)) {
	
				if(!validateRequiredProperites(props, group + JMS_DS_PROVIDERURL, group + JMS_DS_LOOKUP_FACTORY, group + JMS_DS_LOOKUP_DESTINATION)) {
					return false;
				}
				
				if(JMS_SOURCE_TYPE_LDAP.equalsIgnoreCase(jmsSourceType)){
					if(!props.getProperty(group + JMS_DS_PROVIDERURL).startsWith(DS_LDAP_PREFIX)) {
						LOGGER.debug("LDAP provider URL should start with ldap://");
						return false;
					}
				} else {
					if(!props.getProperty(group + JMS_DS_PROVIDERURL).startsWith(DS_FS_PREFIX)) {
						LOGGER.debug("Filesystem DS provider URL should start with file:/");
						return false;
					}
				}
				
			} else if (JMS_SOURCE_TYPE_WMQ.equalsIgnoreCase(jmsSourceType)) {
				// Channel and connection mode are not required here.
				if(!validateRequiredProperites(props, group + JMS_WMQ_HOST, group + JMS_WMQ_PORT,
						group + JMS_WMQ_QUEUEMANAGER, group + JMS_WMQ_DESTINATION)) {
					return false;
				}
			} else {
				LOGGER.debug("Unsupported " + JMS_SOURCE_TYPE + ": " + jmsSourceType);
				return false;
			}
		}
		return true;
	}


	/**
	 * Collect the MQ group prefixes of all property keys
	 * 
	 * @param props
	 * @return
	 */
	public static Set<String> getPropertyGroups(Properties props) {
		Set<String> set = new HashSet<>();
		Enumeration<?> keys = props.propertyNames();
		String key = null;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			// Treat all till first dot as a group
			set.add(key.split("\\.")[0] + ".");
		}

		return set;
	}
	
	private static boolean validateRequiredProperites(Properties props, String ... keys) {
		
		for (String key : keys) {
			// isEmpty counts both a missing key (null) and an empty value as absent, but a value
			// of only spaces passes.
			if(StringUtils.isEmpty(props.getProperty(key))) {
				LOGGER.debug("Required property " + key + " is empty");
				return false;
			}
		}
		return true;
	}
}
