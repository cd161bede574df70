/*
 * Loads JMS connection settings from properties files in the app registry directory whose names
 * start with jms_ and end with properties. It validates each property group and caches the file's
 * Properties under its bare file name in the shared static CACHE, which JmsConnectionUtils reads
 * when it builds connections. A group is the text before a key's first dot plus a dot, so
 * "orders.jms.source.type" belongs to group "orders.". A file with any invalid group raises a
 * RuntimeException, which stops init at that file. Files loaded before it stay cached, so init or
 * loadConfig must run before any connection lookup.
 */
package com.solvavo.middleware.connectors.jms;

import com.solvavo.middleware.common.PropertiesHelper;
import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads properties from the appregistry properties file entries starting with <code>jms_</code> .
 * 
 */
public class ConfigManager {

  /**
   * Per-group consumer wait, read with a fallback to JMS_CONSUMER_TIMEOUT_DEFAULT when the value
   * is missing or not a number.
   */
  public static final String JMS_CONSUMER_TIMEOUT = "jms.consumer.timeout";
  public static final long JMS_CONSUMER_TIMEOUT_DEFAULT = 10000; // 10 seconds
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

  /**
   * Used by JmsConnectionUtils when a group's jms.wmq.channel is null or empty.
   */
  public static final String JMS_WMQ_CHANNEL_DEFAULT = "SYSTEM.DEF.SVRCONN";
  public static final String JMS_SOURCE_TYPE_LDAP = "ldap";
  public static final String JMS_SOURCE_TYPE_FSDS = "fsds";
  /**
   * Together with ldap and fsds, the only source types validateConfig accepts; matching ignores
   * case.
   */
  private static final String JMS_SOURCE_TYPE_WMQ = "wmq";
  public static final String JMS_DESTINATION_TYPE_TOPIC = "topic";

  public static final String DS_LDAP_PREFIX = "ldap://";
  /**
   * A group whose source type is fsds must have a provider URL with this prefix.
   */
  private static final String DS_FS_PREFIX = "file:/";
  private static final String JMS_PROPERTIES_PREFIX = "jms_";

  // Map<propertiesFile, Properties>
  public static Map<String, Properties> CACHE = new HashMap<String, Properties>();
  private static final Logger LOGGER = LogManager.getLogger(ConfigManager.class.getName());

  /**
   * Scans the directory once and loads every matching file, for example jms_orders.properties,
   * into CACHE.
   */
  public static void init() {

    // Read list of files in appregistry dir starting with jms_
    LOGGER.debug("JmsConnector: Loading JMS properties file from appregistry dir...");
    String appRegDirStr = ConfigPathUtil.getAppRegistryDirPath();
    File appRegDir = new File(appRegDirStr);
    for (File file : appRegDir.listFiles()) {
      // The suffix test is on the raw name, so the file name must end in the letters "properties".
      if (file.getName().startsWith(JMS_PROPERTIES_PREFIX) & file.getName().endsWith("properties")) {
        loadConfig(file);
      }
    }
  }

  /**
   * After clearing, JmsConnectionUtils.getConnectionObject reports every file as not loaded until
   * it is loaded again.
   */
  public static void clearCache() {
    CACHE.clear();
  }

  /**
   * Loads the file and validates for mandatory properties
   * 
   * @param propsFile
   */
  public static void loadConfig(File propsFile) {
    LOGGER.debug("Loading JMS properties file: {}", propsFile);
    Properties props = PropertiesHelper.loadQuietlyFromFile(propsFile);
    if (validateConfig(props)) {
      // The key is the file name without a directory, so a later file with the same name replaces
      // the earlier entry.
      CACHE.put(propsFile.getName(), props);
    } else {
      throw new RuntimeException("Invalid JMS properties file: " + propsFile);
    }
  }

  /**
   * Returns false at the first group that fails a check. Properties with no keys have no groups
   * and pass.
   */
  private static boolean validateConfig(Properties props) {
    Set<String> groups = getPropertyGroups(props);
    LOGGER.debug("MQ groups found: {}", groups);
    for (String group : groups) {
      // validate jms.source.type and jms.destination.type
      if (!validateRequiredProperites(props, group + JMS_SOURCE_TYPE,
          group + JMS_DESTINATION_TYPE)) {
        return false;
      }
      String jmsSourceType = props.getProperty(group + JMS_SOURCE_TYPE);
      // ldap and fsds both need the three directory-lookup keys and differ only in the required
      // URL prefix.
      if (JMS_SOURCE_TYPE_LDAP.equalsIgnoreCase(jmsSourceType)
          || JMS_SOURCE_TYPE_FSDS.equalsIgnoreCase(jmsSourceType)) {
        if (!validateRequiredProperites(props, group + JMS_DS_PROVIDERURL,
            group + JMS_DS_LOOKUP_FACTORY, group + JMS_DS_LOOKUP_DESTINATION)) {
          return false;
        }
        if (JMS_SOURCE_TYPE_LDAP.equalsIgnoreCase(jmsSourceType)) {
          if (!props.getProperty(group + JMS_DS_PROVIDERURL).startsWith(DS_LDAP_PREFIX)) {
            LOGGER.debug("LDAP provider URL should start with {}", DS_LDAP_PREFIX);
            return false;
          }
        } else if (!props.getProperty(group + JMS_DS_PROVIDERURL).startsWith(DS_FS_PREFIX)) {
          LOGGER.debug("Filesystem DS provider URL should start with {}", DS_FS_PREFIX);
          return false;
        }
      } else if (JMS_SOURCE_TYPE_WMQ.equalsIgnoreCase(jmsSourceType)) {
        if (!validateRequiredProperites(props, group + JMS_WMQ_HOST, group + JMS_WMQ_PORT,
            group + JMS_WMQ_QUEUEMANAGER, group + JMS_WMQ_DESTINATION)) {
          return false;
        }
      } else {
        LOGGER.debug("Unsupported jms.source.type: {}", jmsSourceType);
        return false;
      }
    }
    return true;
  }

  /**
   * Get the groups of properties prefix.
   *
   * @param props
   * @return Set<String>
   */
  public static Set<String> getPropertyGroups(Properties props) {

    Set<String> set = new HashSet<String>();

    Enumeration<?> keys = props.propertyNames();
    String key = null;
    while (keys.hasMoreElements()) {
      key = (String) keys.nextElement();

      // "orders.jms.wmq.host" splits to "orders", giving "orders."; the set keeps each group once.
      set.add(key.split("\\.")[0] + ".");
    }
    return set;

  }

  private static boolean validateRequiredProperites(Properties props, String... keys) {
    for (String key : keys) {
      // StringUtils.isEmpty fails only on null or "", so a value made only of spaces passes.
      if (StringUtils.isEmpty(props.getProperty(key))) {
        LOGGER.debug("Required property {} is empty", key);
        return false;
      }
    }
    return true;
  }

}
