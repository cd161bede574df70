/*
 * Sends or receives one JMS text message per call, opening a fresh connection and session from the
 * ConnectionObject's factory for the call, against its destination. Each call also creates one
 * producer or consumer, and all of these are closed in the finally block. In transacted mode the
 * session commits after the send or receive and rolls back on a JMSException; otherwise it uses
 * auto-acknowledge. Both methods return null after a JMSException, and receive also returns null
 * when nothing arrives within the timeout.
 */
package com.solvavo.middleware.connectors.jms;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class MessageUtils.
 */
public final class MessageUtils {

    /*
     * Create a logger instance
     */
    private static final Logger LOGGER = LogManager.getLogger(MessageUtils.class);

    /**
     * Sends a message.
     *
     * @param conObj the con obj
     * @param message the message
     * @return the message
     */
    public static Message send(ConnectionObject conObj, String message, boolean isTransacted) {

        // Passing a null replyTo means no JMSReplyTo header is set on the outgoing message.
        return send(conObj, message, isTransacted, null);
    }

    /**
     * Sends a message.
     *
     * @param conObj the con obj
     * @param message the message
     * @param replyTo the reply to
     * @return the message
     */
    public static Message send(ConnectionObject conObj, String message, boolean isTransacted, Destination replyTo) {

        // These start as null outside the try so the finally block can close whatever was created
        // before a failure, and skip what was not.
        Connection connection = null;
        Session session = null;
        MessageProducer producer = null;

        try {
            connection = conObj.factory.createConnection();
            if(isTransacted) {
            	LOGGER.debug("Creating new JMS transaction");
            	// In a transacted session the sent message is not delivered to consumers until the
            	// commit further down.
            	session = connection.createSession(true, Session.SESSION_TRANSACTED);
            } else {
            	session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            }
            Destination destination = conObj.destination;
            producer = session.createProducer(destination);
            TextMessage textMessage = session.createTextMessage(message);
            if (replyTo != null) {
                textMessage.setJMSReplyTo(replyTo);
            }
            connection.start();
            producer.send(textMessage);
            LOGGER.debug("Message sent: {}", textMessage.getJMSMessageID());

            // Commit only happens after a successful send, so a failure in producer.send leaves
            // nothing committed.
            if(isTransacted) {
            	session.commit();
            	LOGGER.debug("Transaction committed");
            }
            return textMessage;
        } catch (JMSException e) {
            try {
                // Session is null if creating the connection or session failed; rollback is only
                // valid on a transacted session, hence the getTransacted check.
                if (session != null && session.getTransacted()) {
                    session.rollback();
                }
            } catch (JMSException e1) {
                LOGGER.debug("Exception when rollbacking the JMS transaction", e1);
            }
        } finally {

            // Resources close in reverse order of creation, each in its own try, so one failed
            // close does not stop the others from closing.
            if (producer != null) {
                try {
                    producer.close();
                } catch (JMSException e) {
                    LOGGER.debug("JMS Producer could not be closed", e);
                }
            }

            if (session != null) {
                try {
                    session.close();
                } catch (JMSException e) {
                    LOGGER.debug("JMS Session could not be closed", e);
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (JMSException e) {
                    LOGGER.debug("JMS Connection could not be closed", e);
                }
            }
        }
        // Reached only when a JMSException was caught above, since the success path returns the
        // sent message.
        return null;
    }

    /**
     * Receives a message.
     *
     * @param conObj the con obj
     * @param selector the selector
     * @return the message
     */
    public static Message receive(ConnectionObject conObj, String selector, boolean isTransacted) {

        Connection connection = null;
        Session session = null;
        MessageConsumer consumer = null;

        try {
            connection = conObj.factory.createConnection();
            if(isTransacted) {
            	LOGGER.debug("Creating new JMS transaction");
            	session = connection.createSession(true, Session.SESSION_TRANSACTED);
            } else {
            	session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            }
            Destination destination = conObj.destination;
            // A null selector creates an unfiltered consumer that takes any message on the
            // destination.
            if (selector != null) {
                consumer = session.createConsumer(destination, selector);
            } else {
                consumer = session.createConsumer(destination);
            }
            // A consumer gets no messages until the connection is started, so receive would
            // otherwise wait for the full timeout.
            connection.start();
            // By the JMS API, a timeout of 0 blocks until a message arrives; a positive timeout
            // returns null when it elapses.
            Message message = consumer.receive(conObj.timeout);
            LOGGER.debug((message != null) ? "Message received: " + message.getJMSMessageID() : "Message receive failed");
            
            // The commit runs even when message is null; for a received message it acknowledges
            // consumption, whereas a rollback would leave it for redelivery.
            if(isTransacted) {
            	session.commit();
            	LOGGER.debug("Transaction committed");
            }
            return message;
        } catch (JMSException e) {
            try {
                if (session != null && session.getTransacted()) {
                    session.rollback();
                }
            } catch (JMSException e1) {
                LOGGER.debug("Exception when rollbacking the JMS transaction", e1);
            }
            LOGGER.error("Exception in JMS receive", e);
        } finally {

            if (consumer != null) {
                try {
                    consumer.close();
                } catch (JMSException e) {
                    LOGGER.debug("JMS Consumer could not be closed", e);
                }
            }

            if (session != null) {
                try {
                    session.close();
                } catch (JMSException e) {
                    LOGGER.debug("JMS Session could not be closed", e);
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (JMSException e) {
                    LOGGER.debug("JMS Connection could not be closed", e);
                }
            }
        }
        return null;
    }

    //To restrict instantiation
    private MessageUtils() {
    }
}
