/*
 * Builds a ConnectionObject (connection factory, destination and consumer timeout) for one named
 * property group in a properties file that ConfigManager has already cached. The public method
 * adds a dot to the group name and then takes one of two paths. LDAP or FSDS source types look up
 * the factory and destination through JNDI. Any other type builds an IBM MQ factory from host,
 * port, channel and queue-manager keys. Both paths turn naming or JMS failures into
 * ConnectorException and close the context or connection they opened.
 */
package com.solvavo.middleware.connectors.jms;

import com.ibm.msg.client.jms.JmsConnectionFactory;
import com.ibm.msg.client.jms.JmsFactoryFactory;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang.math.NumberUtils;

public final class JmsConnectionUtils {

  private static final String DS_FS_FACTORY = "com.sun.jndi.fscontext.RefFSContextFactory";
  private static final String DS_LDAP_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

  public static ConnectionObject getConnectionObject(String propertiesFile, String mqConfig)
      throws ConnectorException {

    // To keep it consistent
    mqConfig = mqConfig + ".";
    File propsFile = new File(propertiesFile);
    // The cache key is only the file name, not its directory, so "/a/mq.properties" and
    // "/b/mq.properties" share one entry; the file is never read here, so it must already be
    // loaded.
    Properties props = ConfigManager.CACHE.get(propsFile.getName());
    if (props == null) {
      throw new ConnectorException(JmsConnector.JMS_CONNECTOR, Opstatus.CONNECTOR_JMS_PROPERTIES_NOT_LOADED,
          new Object[] { propertiesFile });
    }
    // The group name is compared with its added dot, e.g. "orders" becomes "orders.", and every
    // key below is read as "orders." plus the key suffix.
    if (ConfigManager.getPropertyGroups(props).contains(mqConfig)) {
      String jmsSourceType = props.getProperty(mqConfig + ConfigManager.JMS_SOURCE_TYPE);
      // Any other source type, including a missing one, goes to the direct WMQ path.
      if (ConfigManager.JMS_SOURCE_TYPE_LDAP.equalsIgnoreCase(jmsSourceType)
          || ConfigManager.JMS_SOURCE_TYPE_FSDS.equalsIgnoreCase(jmsSourceType)) {
        return getConnectionObjectFromDS(props, mqConfig);
      } else {
        return createWMQConnectionObject(props, mqConfig);
      }
    } else {
      throw new ConnectorException(JmsConnector.JMS_CONNECTOR, Opstatus.CONNECTOR_JMS_INVALID_MQ_CONFIG,
          new Object[] {mqConfig});
    }
  }

  private static ConnectionObject getConnectionObjectFromDS(Properties props, String mqConfig)
      throws ConnectorException {
    String providerUrl = props.getProperty(mqConfig + ConfigManager.JMS_DS_PROVIDERURL);
    String factoryLookup = props.getProperty(mqConfig + ConfigManager.JMS_DS_LOOKUP_FACTORY);
    String destLookup = props.getProperty(mqConfig + ConfigManager.JMS_DS_LOOKUP_DESTINATION);
    Hashtable<String, String> env = new Hashtable<String, String>();
    // The provider URL is required; its prefix picks the LDAP context factory, and any other URL
    // gets the file-system factory.
    env.put(Context.INITIAL_CONTEXT_FACTORY, providerUrl.startsWith(ConfigManager.DS_LDAP_PREFIX)
        ? DS_LDAP_FACTORY : DS_FS_FACTORY);
    env.put(Context.PROVIDER_URL, providerUrl);
    InitialContext ctx = null;
    try {
      ctx = new InitialDirContext(env);
      ConnectionFactory factory = (ConnectionFactory) ctx.lookup(factoryLookup);
      Destination destination = (Destination) ctx.lookup(destLookup);
      String timeoutStr = props.getProperty(mqConfig + ConfigManager.JMS_CONSUMER_TIMEOUT);
      // NumberUtils.toLong gives the default for missing or non-numeric text, e.g. "abc" yields
      // JMS_CONSUMER_TIMEOUT_DEFAULT while "5000" yields 5000.
      long timeout = NumberUtils.toLong(timeoutStr, ConfigManager.JMS_CONSUMER_TIMEOUT_DEFAULT);
      return new ConnectionObject(factory, destination, timeout);
    } catch (NamingException e) {
      throw new ConnectorException(JmsConnector.JMS_CONNECTOR, e,
          Opstatus.CONNECTOR_JMS_CONNECTION_ERROR, new Object[] {e.getMessage()});
    } finally {
      // The context only serves the two lookups; the looked-up objects are returned after it
      // closes, and a failed close is ignored so it cannot hide the result or the original
      // exception.
      if (ctx != null) {
        try {
          ctx.close();
        } catch (NamingException ignored) {
          // nothing more to do
        }
      }
    }
  }

  private static ConnectionObject createWMQConnectionObject(Properties props, String mqConfig)
      throws ConnectorException {
    int wmqPort = 0; // default
    String wmqPortStr = props.getProperty(mqConfig + ConfigManager.JMS_WMQ_PORT);
    try {
      // A missing port also lands in this catch, because parseInt(null) throws
      // NumberFormatException; this path raises IllegalArgumentException, not ConnectorException.
      wmqPort = Integer.parseInt(wmqPortStr);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Invalid WMQ port: " + wmqPortStr);
    }
    Connection connection = null;
    try {
      JmsFactoryFactory ff = JmsFactoryFactory.getInstance("com.ibm.msg.client.wmq");
      JmsConnectionFactory factory = ff.createConnectionFactory();
      // Set the properties
      factory.setStringProperty("XMSC_WMQ_HOST_NAME",
          props.getProperty(mqConfig + ConfigManager.JMS_WMQ_HOST));
      factory.setIntProperty("XMSC_WMQ_PORT", wmqPort);
      String channel = props.getProperty(mqConfig + ConfigManager.JMS_WMQ_CHANNEL);
      if (channel == null || channel.length() == 0) {
        // Default value
        channel = ConfigManager.JMS_WMQ_CHANNEL_DEFAULT;
      }
      factory.setStringProperty("XMSC_WMQ_CHANNEL", channel);
      // Connection mode is 0 when the key is absent; a non-numeric value throws
      // NumberFormatException, which the JMSException handler below does not wrap.
      factory.setIntProperty("XMSC_WMQ_CONNECTION_MODE",
          Integer.parseInt(props.getProperty(mqConfig + ConfigManager.JMS_WMQ_CONNMODE, "0")));
      factory.setStringProperty("XMSC_WMQ_QUEUE_MANAGER",
          props.getProperty(mqConfig + ConfigManager.JMS_WMQ_QUEUEMANAGER));
      // The connection and session exist only to create the destination; the connection is closed
      // in finally, so callers receive just the factory and open their own connections.
      connection = factory.createConnection();
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      // Check whether it is Topic or Queue
      Destination destination = null;
      Object destinationObject = null;
      // Only an explicit topic type, compared case-insensitively, creates a topic; any other or
      // missing type creates a queue.
      if (ConfigManager.JMS_DESTINATION_TYPE_TOPIC
          .equalsIgnoreCase(props.getProperty(mqConfig + ConfigManager.JMS_DESTINATION_TYPE))) {
        destinationObject =
            session.createTopic(props.getProperty(mqConfig + ConfigManager.JMS_WMQ_DESTINATION));
      } else {
        destinationObject =
            session.createQueue(props.getProperty(mqConfig + ConfigManager.JMS_WMQ_DESTINATION));
      }
      String timeoutStr = props.getProperty(mqConfig + ConfigManager.JMS_CONSUMER_TIMEOUT);
      long timeout = NumberUtils.toLong(timeoutStr, ConfigManager.JMS_CONSUMER_TIMEOUT_DEFAULT);
      return new ConnectionObject(factory, (Destination) destinationObject, timeout);
    } catch (JMSException e) {
      throw new ConnectorException(JmsConnector.JMS_CONNECTOR, e,
          Opstatus.CONNECTOR_JMS_CONNECTION_ERROR, new Object[] {e.getMessage()});
    } finally {
      if (connection != null) {
        try {
          connection.close();
        } catch (JMSException ignored) {
          // nothing more to do
        }
      }
    }
  }

  /**
   * The class has only static helpers, so this private constructor blocks instances.
   */
  private JmsConnectionUtils() {}
}
