/*
 * Exercises the JMS connector's send, receive and request-reply calls against profiles read from a
 * properties file. The constructor loads that configuration, then starts an echo listener on the
 * "mqprofile2" destination that answers each text message at its reply-to address. The round-trip
 * tests depend on that listener to produce their replies. The listener's connection, session and
 * producer live in the outer instance's fields, so its callbacks and teardown share them. JUnit
 * builds a new instance for each test method, so every test starts its own listener and teardown
 * closes it.
 */
package com.solvavo.middleware.connectors.jms;

import com.solvavo.middleware.exceptions.ConnectorException;

import java.io.File;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Ignore;
import org.junit.Test;

/**
 * JMS test class to test JmsConnector functionalities
 *
 */
public class JmsConnectorTest {

	/**
	 * Set by the listener's constructor and used later from the JMS delivery thread in onMessage;
	 * they stay null if setup fails partway, which is why teardown checks each one.
	 */
	private Session session = null;
	private MessageProducer producer = null;
	private Connection connection = null;
	private String propsFile = "jmstest.properties";

	public static final Logger logger = Logger.getLogger(JmsConnectorTest.class
			.getName());
	public static final boolean isDebug = logger.isDebugEnabled();

	class TestJmsListener implements MessageListener {

		public TestJmsListener() throws ConnectorException, JMSException {

			ConnectionObject conObj = JmsConnectionUtils.getConnectionObject(
					propsFile, "mqprofile2");
			Destination destination = conObj.destination;
			connection = conObj.factory.createConnection();
			session = connection.createSession(false,
					Session.AUTO_ACKNOWLEDGE);
			// The producer has no fixed destination, so each reply can go to whatever reply-to
			// address the request carries.
			producer = session.createProducer(null);
			connection.start();
			MessageConsumer consumer = session.createConsumer(destination);
			consumer.setMessageListener(this);
			if (isDebug) {
				logger.debug("JMS test listener started");
			}
		}

		public void onMessage(Message message) {

			String messageId = null;
			try {
				messageId = message.getJMSMessageID();
				if (isDebug) {
					logger.debug("New message received: " + messageId);
				}
				// The cast assumes a text request; for a request "Hello, JMS! 0" the reply body is
				// "reply: Hello, JMS! 0".
				TextMessage response = session
						.createTextMessage("reply: "
								+ ((TextMessage) message).getText());
				// Carrying the request's message id as the correlation id lets the requester match
				// this reply to its request.
				response.setJMSCorrelationID(messageId);
				producer.send(message.getJMSReplyTo(), response);
				if (isDebug) {
					logger.debug("Reply sent to " + message.getJMSMessageID()
							+ ": " + response.getJMSMessageID());
				}
			} catch (JMSException e) {
				// Send failures are only logged, and only at debug level, so the requester then
				// gets no reply.
				if (isDebug) {
					logger.debug(
							"JMS exception: error sending reply message to "
									+ messageId, e);
				}
			}
		}

	}

	public JmsConnectorTest() {
		try {
			// Resolves the properties file on the classpath relative to JmsConnectionUtils'
			// package, then loads it into ConfigManager before the listener reads its profile.
			String propsFileStr = JmsConnectionUtils.class.getResource(propsFile).getFile();
            new ConfigManager();
			ConfigManager.loadConfig(new File(propsFileStr));
			new TestJmsListener();
		} catch (Exception e) {
			System.out.println("Error starting message listener");
			e.printStackTrace();
		}

	}

	/**
	 * Closes in reverse order of creation, with each close guarded separately so one failure
	 * doesn't keep the others from closing.
	 */
	@After
	public void teardown() {

		if (producer != null) {
			try {
				producer.close();
			} catch (JMSException e) {
				if (isDebug) {
					logger.debug("JMS Producer could not be closed", e);
				}
			}
		}
		if (session != null) {
			try {
				session.close();
			} catch (JMSException e) {
				if (isDebug) {
					logger.debug("JMS Session could not be closed", e);
				}
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (JMSException e) {
				if (isDebug) {
					logger.debug("JMS Connection could not be closed", e);
				}
			}
		}
	}

	@Test
	public void testSendReceiveMessage() throws ConnectorException,
			JMSException, InterruptedException {

		String sentMessage = null;
		Message receivedMessage = null;
		int totalSent = 1, totalReceived = 0;

		for (int i = 0; i < totalSent; i++) {
			sentMessage = "Hello, JMS! " + i;
			// Sends to "mqprofile2", where the listener consumes, and names "mqprofile3" as the
			// second profile; with totalSent = 1 this is a single round trip.
			receivedMessage = JmsConnector.sendReceiveMessage(propsFile,
					"mqprofile2", "mqprofile3", sentMessage, false);
			System.out.println(Thread.currentThread().getName() + ": " + i
					+ ") " + sentMessage + " = "
					+ ((TextMessage) receivedMessage).getText());
			if (receivedMessage != null)
				totalReceived++;
		}

		Assert.assertEquals(Thread.currentThread().getName()
				+ ": Received message count doesn't match with sent count",
				totalSent, totalReceived);
	}
	
	@Deprecated
	@Test
	@Ignore
	public void testSendReceiveMessageMultiThread() throws ConnectorException,
			JMSException, InterruptedException {

		int threadCount = 5;
		int totalSent = 10;

		// Starts five workers that each send ten messages, and returns without waiting for them to
		// finish.
		for (int ti = 0; ti < threadCount; ti++) {
			new Thread(new MessageWorkerThread(totalSent), "thread" + ti)
					.start();
		}
	}

	/**
	 * Each worker keeps its own counters, so threads never share counts and each asserts only on
	 * its own messages.
	 */
	private class MessageWorkerThread implements Runnable {

		String sentMessage = null;
		Message receivedMessage = null;
		int totalSent = 0;
		int totalReceived = 0;

		MessageWorkerThread(int totalSent) {

			this.totalSent = totalSent;
		}

		@Override
		public void run() {

			System.out.println("---------------------------- IN THREAD");

			try {
				for (int i = 0; i < totalSent; i++) {
					sentMessage = "Hello, JMS! " + i;
					receivedMessage = JmsConnector.sendReceiveMessage(propsFile,
							"mqprofile2", "mqprofile3", sentMessage, false);
					System.out.println(Thread.currentThread().getName() + ": "
							+ i + ") " + sentMessage + " = "
							+ ((TextMessage) receivedMessage).getText());
					if (receivedMessage != null)
						totalReceived++;
				}

				Assert.assertEquals(Thread.currentThread().getName()
						+ ": Received message count doesn't match with sent count",
						totalSent, totalReceived);
			} catch (Exception e) {
				logger.error("Error in message worker thread", e);
			}

			try {
				Thread.currentThread().join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Test
	public void testSendMessageToTopic() throws ConnectorException {

		// Passes only if sendMessage reports success for the "mqprofile4" profile.
		Assert.assertTrue("Failed to send message to topic",
				JmsConnector.sendMessage(propsFile, "mqprofile4", "Android",
						 false));
	}

	@Test
	public void testReceiveMessageFromTopic() throws ConnectorException,
			JMSException {

		// Passes null as the third argument; the test fails if nothing arrives from the
		// "mqprofile5" profile.
		Message message = JmsConnector.receiveMessage(propsFile,
				"mqprofile5", null,  false);
		Assert.assertNotNull("Failed to receive message from topic", message);
		System.out.println("Received message from topic: "
				+ ((TextMessage) message).getText());
	}

}
