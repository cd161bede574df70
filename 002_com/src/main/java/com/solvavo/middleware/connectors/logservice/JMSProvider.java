/*
 * Sends one text message to a JMS topic per call, over its own connection and session, which are
 * closed afterwards. create picks the subclass: the ActiveMQ context factory class name selects a
 * producer that builds the topic from its name on each send, and any other name selects a
 * publisher whose Topic is looked up once through JNDI. The shared constructor looks up the topic
 * connection factory, and send delegates only the actual publishing to the subclass's sendCore.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.JMSTopicUtil;
import com.solvavo.middleware.utilities.ConfigUtility;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

abstract class JMSProvider {
    private static final Logger LOGGER = Logger.getLogger(JMSProvider.class);

    private static final String METRICS_TOPIC_NAME = "metrics.TopicName";
    private static final String METRICS_TOPIC_CONNECTION_FACTORY = "metrics.TopicConnectionFactoryName";
    private static final String METRICS_USER_NAME = "metrics.userName";
    private static final String METRICS_PASSWORD = "metrics.password";
    private static final String ACTIVEMQ_INITIAL_CONTEXTFACTORY_CLASS =
            "org.apache.activemq.jndi.ActiveMQInitialContextFactory";

    /**
     * These initializers run after the implicit super call but before the constructor body, so
     * topicFactoryName and topicName are already set when the constructors use them.
     */
    private final boolean isEncrypted = Boolean.parseBoolean(ConfigUtility.getProperty("use.encryption"));
    private final String userName = ConfigUtility.getProperty(METRICS_USER_NAME);
    private final String password = isEncrypted ? EncryptDecryptText.decryptText(ConfigUtility.getProperty(METRICS_PASSWORD))
            : ConfigUtility.getProperty(METRICS_PASSWORD);
    private final String topicFactoryName = ConfigUtility.getProperty(METRICS_TOPIC_CONNECTION_FACTORY);
    protected final String topicName = ConfigUtility.getProperty(METRICS_TOPIC_NAME);

    protected final TopicConnectionFactory topicConnectionFactory;

    public static JMSProvider create(String contextFactoryName, Context context) throws NamingException {
        LOGGER.debug("Create JMSProvider for " + contextFactoryName);
        // A null contextFactoryName makes equalsIgnoreCase return false, so it selects the JBoss
        // variant.
        return ACTIVEMQ_INITIAL_CONTEXTFACTORY_CLASS.equalsIgnoreCase(contextFactoryName)
                ? new ActiveMQJMSProvider(context) : new JBossJMSProvider(context);
    }

    protected JMSProvider(Context context) throws NamingException {
        LOGGER.debug("Looking up [" + topicFactoryName + "]");
        // If the JNDI name is bound to an object of another type, the cast throws
        // ClassCastException.
        topicConnectionFactory = (TopicConnectionFactory) context.lookup(topicFactoryName);
    }

    /**
     * Sends a message to a JMS topic.
     *
     * @param message text to send
     * @return true, if message was sent successfully
     * @throws JMSException if the message could not be sent
     */
    public boolean send(String message) throws JMSException {
        // Starts as null so the finally block can tell whether a session was ever created.
        TopicSession topicSession = null;
        LOGGER.debug("Creating TopicConnection.");
        // The connection is created outside the try, so if creation throws there is nothing to
        // close.
        TopicConnection topicConnection = JMSTopicUtil.createTopicConnection(userName, password, topicConnectionFactory);
        try {
            LOGGER.debug("Starting TopicConnection.");
            topicConnection.start();
            LOGGER.debug("Creating TopicSession.");
            // The session is non-transacted with automatic acknowledgement, so no commit is needed
            // after sending.
            topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            LOGGER.debug("Sending message: " + message);
            sendCore(topicSession, topicSession.createTextMessage(message));
            LOGGER.debug("Message successfully sent.");
        } finally {
            // Close failures are logged rather than thrown, so they cannot hide an exception from
            // sending; send exceptions still reach the caller's retry logic.
            if (topicSession != null) {
                try {
                    topicSession.close();
                } catch (JMSException e) {
                    LOGGER.error(e, e);
                }
            }
            try {
                topicConnection.close();
            } catch (JMSException ex) {
                LOGGER.error(ex, ex);
            }
        }
        // The result is always true; a failure is reported only as an exception.
        return true;
    }

    /**
     * The session is open and owned by send, which closes it, so implementations close only what
     * they create.
     */
    protected abstract void sendCore(TopicSession topicSession, TextMessage message) throws JMSException;

    protected static void safeClose(MessageProducer producer) {
        try {
            producer.close();
        } catch (JMSException ex) {
            LOGGER.error(ex, ex);
        }
    }

    private static class JBossJMSProvider extends JMSProvider {
        private Topic topic;

        public JBossJMSProvider(Context context) throws NamingException {
            super(context);
            LOGGER.debug("Looking up topic name [" + topicName + "].");
            // The topic is looked up once here and reused for every send.
            topic = (Topic) context.lookup(topicName);
        }

        @Override
        protected void sendCore(TopicSession topicSession, TextMessage textMessage) throws JMSException {
            LOGGER.debug("Creating TopicPublisher.");
            TopicPublisher publisher = topicSession.createPublisher(topic);
            try {
                publisher.publish(textMessage);
            } finally {
                safeClose(publisher);
            }
        }
    }

    private static class ActiveMQJMSProvider extends JMSProvider {

        public ActiveMQJMSProvider(Context context) throws NamingException {
            super(context);
        }

        @Override
        protected void sendCore(TopicSession topicSession, TextMessage textMessage) throws JMSException {
            LOGGER.debug("Creating MessageProducer.");
            // The topic comes from its configured name on each send, with no JNDI lookup, so this
            // variant holds only the connection factory.
            Destination destination = topicSession.createTopic(topicName);
            MessageProducer publisher = topicSession.createProducer(destination);
            try {
                publisher.send(textMessage);
            } finally {
                safeClose(publisher);
            }
        }
    }
}
