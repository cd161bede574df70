/*
 * Publishes metric messages to a JMS topic through a single, lazily created instance whose
 * connection, session and producer fields are shared by all calls. The constructor runs setUpJMS,
 * which reads the metrics.* properties and looks up the connection factory over JNDI. It then
 * opens a non-transacted, auto-acknowledge session and starts the connection, pausing and retrying
 * when setup fails. pushMessage sends text messages through those fields and rebuilds them once
 * when a send fails. Event batching returns the report's events array as a single batch.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.common.JMSTopicUtil;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JMSLogService is used to publish the logs to a JMS topic.
 */
public class JMSLogService extends AbstractQueueService {

	public static final String METRICS_LOGGING = "metrics.logging";
	public static final String METRICS_TOPIC_NAME = "metrics.TopicName";
	public static final String METRICS_TOPIC_CONNECTION_FACTORY = "metrics.TopicConnectionFactoryName";
	public static final String METRICS_INITIAL_CONTEXT_FACTORY = "metrics.initialContextFactoryName";
	public static final String METRICS_PROVIDER_URL = "metrics.providerURL";
	public static final String METRICS_URL_PACKAGE_PREFIXES = "metrics.URLPkgPrefixes";
	public static final String METRICS_SECURITYPRINCIPALNAME = "metrics.securityPrincipalName";
	public static final String METRICS_SECURITYCREDENTIALS = "metrics.securityCredentials";
	public static final String METRICS_USER_NAME = "metrics.userName";
	public static final String METRICS_PASSWORD = "metrics.password";
	public static final int MAX_RETRY_COUNT = 3;
	public static final String METRICS_CLIENTID = "metrics.clientID";
	public static final String METRICS_FAILOVER_DURATION = "metrics.FailoverDuration";
	public static final String METRICS_FAILOVER_RETRIES = "metrics.FailoverRetries";
	private static final long DEFAULT_FAILOVER_DURATION = 5000;
	private static final int DEFAULT_MAX_RETRY_COUNT = 3;

	private static Logger logger = Logger.getLogger(JMSLogService.class);
	private static JMSLogService jmslogService = null;
	private TopicPublisher topicPublisher = null;
	private MessageProducer messageProducer = null;
	private TopicConnection topicConnection = null;
	private TopicSession topicSession = null;
	/**
	 * Counts setup retries on this instance; the count persists across setUpJMS calls, including
	 * those made from pushMessage.
	 */
	private int connectionRetryCounter = 0;
	/**
	 * Read once at construction. A blank value selects the JNDI topic with a TopicPublisher; any
	 * other value selects a session-created topic with a MessageProducer, in both setUpJMS and
	 * pushMessage.
	 */
	private String activeMQClientId = ConfigUtility.getProperty(METRICS_CLIENTID);

	private JMSLogService() {
		setUpJMS();
	}

	public void setUpJMS() {
		// Enabled by default; any value other than "true" (ignoring case) skips setup entirely and
		// leaves every JMS field null.
		String metricsLogging = ConfigUtility.getProperty(METRICS_LOGGING, "true");
		if (metricsLogging != null && metricsLogging.equalsIgnoreCase("true")) {
			String topicName = ConfigUtility.getProperty(METRICS_TOPIC_NAME);
			String topicFactoryName = ConfigUtility.getProperty(METRICS_TOPIC_CONNECTION_FACTORY);
			String initialContextFactoryName = ConfigUtility.getProperty(METRICS_INITIAL_CONTEXT_FACTORY);
			String providerURL = ConfigUtility.getProperty(METRICS_PROVIDER_URL);
			String urlPkgPrefixes = ConfigUtility.getProperty(METRICS_URL_PACKAGE_PREFIXES);
			String securityPrincipalName = ConfigUtility.getProperty(METRICS_SECURITYPRINCIPALNAME);
			String securityCredentials = ConfigUtility.getProperty(METRICS_SECURITYCREDENTIALS);
			String userName = ConfigUtility.getProperty(METRICS_USER_NAME);
			String password = ConfigUtility.getProperty(METRICS_PASSWORD);
			String failoverDurationProp = ConfigUtility.getProperty(METRICS_FAILOVER_DURATION,"5000");
			String failoverRetriesProp = ConfigUtility.getProperty(METRICS_FAILOVER_RETRIES,"3");
			long failoverDuration = DEFAULT_FAILOVER_DURATION;
			int failoverRetries = DEFAULT_MAX_RETRY_COUNT;
			// Both parses share one try: an invalid duration leaves the retry count at its default
			// as well, while an invalid retry count still keeps a duration that parsed.
			try {
			  failoverDuration = Long.parseLong(failoverDurationProp);
			  failoverRetries = Integer.parseInt(failoverRetriesProp);
			}catch(NumberFormatException e){
				logger.debug(e, e);
			}
						
			Context jndi = null;
			try {
				jndi = JMSTopicUtil.getInitialContext(initialContextFactoryName, providerURL, urlPkgPrefixes,
						securityPrincipalName, securityCredentials);
				LogLog.debug("Looking up [" + topicFactoryName + "]");
				TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) jndi.lookup(topicFactoryName);
				LogLog.debug("About to create TopicConnection.");
				topicConnection = JMSTopicUtil.createTopicConnection(userName, password, topicConnectionFactory);
				LogLog.debug("Adding exception listener to the connection");
				LogLog.debug("Creating TopicSession, non-transactional, " + "in AUTO_ACKNOWLEDGE mode.");
				// false makes the session non-transacted, so sends need no commit, and
				// AUTO_ACKNOWLEDGE leaves acknowledgement to the session.
				topicSession = topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
				if (StringUtils.isBlank(activeMQClientId)) {
					LogLog.debug("Looking up topic name [" + topicName + "].");
					Topic topic = (Topic) jndi.lookup(topicName);

					LogLog.debug("Creating TopicPublisher.");
					topicPublisher = topicSession.createPublisher(topic);
				} else {
					LogLog.debug("Looking up topic name [" + topicName + "].");
					Destination destination = topicSession.createTopic(topicName);
					LogLog.debug("Creating TopicPublisher.");
					messageProducer = topicSession.createProducer(destination);
				}
				LogLog.debug("Starting TopicConnection.");
				topicConnection.start();
				jndi.close();
			} catch (Exception e) {
				// The counter is never reset after a successful setup, and on giving up it is set
				// to 1 rather than 0. Later calls therefore retry fewer times.
				if (connectionRetryCounter < failoverRetries) {
					try {
						Thread.sleep(failoverDuration);
					} catch (InterruptedException e1) {
						logger.debug(e1, e1);
					}
					logger.error("Error establishing the connection: Performing a retry. RetryCounter :  " + connectionRetryCounter);
					++connectionRetryCounter;
					// Recursive retry: each failed attempt sleeps failoverDuration and calls
					// setUpJMS again until the counter reaches failoverRetries. With the defaults
					// and a counter starting at 0, three sleeps of 5000 ms hold the caller about
					// 15 s before it gives up. The lookup error below is logged once per level as
					// the recursion unwinds.
					setUpJMS();
				} else {
					logger.error("Quiting JMS Connection  " + topicName + " after retrying for " + connectionRetryCounter + " times.");
					connectionRetryCounter = 1;
				}
				logger.error("Error while lookup Topic ", e);
			} finally {
				// Also closes the context when setup throws partway through.
				if (jndi != null) {
					try {
						jndi.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The first call creates the instance and so attempts the connection; later calls return the
	 * same instance even when that setup failed.
	 */
	public static JMSLogService getInstance() {
		if (jmslogService == null) {
			jmslogService = new JMSLogService();
		}
		return jmslogService;
	}

	@Override
	public boolean pushMessage(String message) {
		String metricsLogging = ConfigUtility.getProperty(METRICS_LOGGING, "true");
		if (metricsLogging != null && metricsLogging.equalsIgnoreCase("true")) {
			try {
				// When setup left any required field null, nothing is sent, no retry is made and
				// false is returned.
				if (topicConnection != null && topicSession != null && (topicPublisher != null || messageProducer != null)) {
					TextMessage msg = topicSession.createTextMessage(message);
					if (StringUtils.isBlank(activeMQClientId)) {
						topicPublisher.publish(msg);
					} else {
						messageProducer.send(msg);
					}

					return true;
				}
			} catch (JMSException e) {
				logger.error("Could not publish message to topic.", e);
				logger.error("Initiating a retry");
				// Rebuilds the connection, session and producer before one more send. If setup
				// fails again, the old or null fields are used, and any exception, including a
				// NullPointerException, ends in false.
				setUpJMS();
				try {
					TextMessage msg = topicSession.createTextMessage(message);
					if (StringUtils.isBlank(activeMQClientId)) {
						topicPublisher.publish(msg);
					} else {
						messageProducer.send(msg);
					}

					return true;
				} catch (Exception ex) {
					logger.error("Could not publish message: " + message + " to topic even after a retry.", ex);
				}

			}

		}
		return false;
	}

	@Override
	public List<JSONArray> getEventsMetricsJSONArrayList(JSONObject json) throws JSONException {
		List<JSONArray> eventList = new ArrayList<JSONArray>();
		if (json != null && json.has("events")) {
			JSONArray inputeventsArray = json.getJSONArray("events");
			if (inputeventsArray != null && inputeventsArray.length() > 0)
				eventList.add(inputeventsArray);
		}

		return eventList;
	}

}
