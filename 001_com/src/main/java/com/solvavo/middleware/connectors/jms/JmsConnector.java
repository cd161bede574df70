/*
 * Runs one JMS operation per request, chosen by the service's "opcode" config. execute builds the
 * config and input maps and runs the pre-processors, which can end the call with their own result.
 * It then calls static helpers that get a ConnectionObject from JmsConnectionUtils by properties
 * file and mq config name and send or receive through MessageUtils. A received message becomes a
 * Result with headers, properties and body records, and the post-processors run last. "send" and
 * "publish" take the same path, as do "receive" and "subscribe". "send_receive" sends with the
 * receive destination and then waits for the reply that matches the sent message's ID.
 */
package com.solvavo.middleware.connectors.jms;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.ConnectorJsonUtils;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Concrete implementation of {@link com.solvavo.middleware.connectors.Connector}
 * interface which is responsible for using JMS clients to interact with JMS
 * providers like IBM MQ Series
 * 
 * @see com.solvavo.middleware.dataobject.Result
 */

public class JmsConnector implements Connector {

	public static final String JMS_CONNECTOR = "jmsConnector";
	private static final Logger LOGGER = Logger.getLogger(JmsConnector.class.getName());

	@Override
	public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
			throws ConnectorInitializationException, ConnectorException {

		// Get metadata service configured and populate to config from service
		ServiceMetadata serviceMetadata = MiddlewareUtils
				.getServiceMetadata(service);

		Map<String, Object> config = MiddlewareUtils.populateConfigMap(service,
				serviceMetadata);
		// "message", "selector" and "istransacted" are later read from this map and cast to
		// String.
		HashMap<String, Object> inputParams = new ConnectorJsonUtils(JMS_CONNECTOR)
				.processInputParam(service, request);

		// Invoke pre-processor
		Result result = new Result();
		AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
		boolean excuteService = PreProcessUtils.execute(config, inputParams, request, response,
				result, appVersion);
		// Post-processors are skipped on this path as well.
		if (!excuteService) {
			LOGGER.debug("Pre processor returned false; returning result");
			return result; // returning since the result is set by the
							// pre-processor extension
		}
		
		String opCode = (String) config.get("opcode");
		String propsFile = (String) config.get("propertiesfile");
		String mqConfig = (String) config.get("mqconfig");
		// Blank covers null, empty and whitespace-only values. These keys are checked only after
		// pre-processing, so a pre-processor can end the call even when they are missing.
		if (StringUtils.isBlank(opCode) || StringUtils.isBlank(propsFile) || StringUtils.isBlank(mqConfig)) {
			throw new ConnectorException(JMS_CONNECTOR, "8901",
					"JMS opcode/propertiesfile/mqconfig can't be empty");
		}
		
		// Any exception thrown in this block is rethrown as code 8907 with its message appended.
		// That includes the 8902 for an unknown opcode, the 8908 and 8909 from sendReceiveMessage,
		// and the 8910 from createResultFromJmsMessage.
		try {
			LOGGER.debug("JMS operation - opcode: " + opCode );
			if("send".equalsIgnoreCase(opCode)){
				// parseBoolean gives true only for "true" in any case, so a missing "istransacted"
				// means a non-transacted call.
				boolean isSent =  sendMessage(propsFile, mqConfig, (String) inputParams.get("message"), Boolean.parseBoolean((String) inputParams.get("istransacted")));
				if(isSent){
					buildResult(result, "Message sent successfully");
				} else {
					buildResult(result, "Message sending failed");
				}
			} else if ("receive".equalsIgnoreCase(opCode)) {
				// The selector can be null when the request does not supply one.
				Message message = receiveMessage(propsFile, mqConfig, (String) inputParams.get("selector"), Boolean.parseBoolean((String) inputParams.get("istransacted")));
				if(message != null){
					result = createResultFromJmsMessage(message);
				} else {
					buildResult(result, "Null message received or failed to receive");
				}
			} else if ("send_receive".equalsIgnoreCase(opCode)) {
				// This key is not among those checked above.
				String mqConfigReceive = (String) config.get("mqconfig_receive");
				Message message = sendReceiveMessage(propsFile, mqConfig, mqConfigReceive, 
						(String) inputParams.get("message"), Boolean.parseBoolean((String) inputParams.get("istransacted")));
				if(message != null){
					result = createResultFromJmsMessage(message);
				} else {
					buildResult(result, "Null message received or failed to receive");
				}
			} else if ("publish".equalsIgnoreCase(opCode)) {
				boolean isSent =  sendMessage(propsFile, mqConfig, (String) inputParams.get("message"), Boolean.parseBoolean((String) inputParams.get("istransacted")));
				if(isSent){
					buildResult(result, "Message sent successfully");
				} else {
					buildResult(result, "Message sending failed");
				}
			} else if ("subscribe".equalsIgnoreCase(opCode)) {
				Message message = receiveMessage(propsFile, mqConfig, (String) inputParams.get("selector"), Boolean.parseBoolean((String) inputParams.get("istransacted")));
				if(message != null){
					result = createResultFromJmsMessage(message);
				} else {
					buildResult(result, "Null message received or failed to receive");
				}
			} else {
				throw new ConnectorException(JMS_CONNECTOR, "8902",
						"Invalid JMS opcode: " + opCode);
			}
		}catch (Exception e) {
			LOGGER.error("JMS connector exception: " + opCode, e);
			throw new ConnectorException(JMS_CONNECTOR, "8907",
					"JMS connector exception: opcode=" + opCode + ": " + e.getMessage(), e);
		}
		
		// Execute post processors if any configured
		if (result != null) {
			// Post-processors may return a different Result, and the returned one replaces it.
			result = PostProcessUtils.execute(config, result, request, response, appVersion);
		}
		return result;

	}

	@Override
	public void setCallingProcessor(Processor processor) {
		// No need to implement; not used by this connector
	}
	
	public static boolean sendMessage(String propertiesFile, String mqConfig, String message, boolean isTransacted) throws ConnectorException {
		ConnectionObject conObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfig);
		Message sentMsg = MessageUtils.send(conObj, message, isTransacted);
		// True exactly when MessageUtils.send returned a message, whatever the reason for a null.
		return sentMsg == null ? false : true;
	}
	
	public static Message receiveMessage(String propertiesFile, String mqConfig, String selector, boolean isTransacted) throws ConnectorException {
		ConnectionObject conObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfig);
		return MessageUtils.receive(conObj, selector, isTransacted);
	}
	
	public static Message sendReceiveMessage(String propertiesFile, String mqConfig, String mqConfigReceive,
			String message, boolean isTransacted) throws ConnectorException {
		ConnectionObject sendConObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfig);
		// Both connections come from the same properties file and differ only in group name.
		ConnectionObject recConObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfigReceive);
		// The receive side's destination is passed with the send, so the sent message names where
		// the reply goes.
		Message sentMsg = MessageUtils.send(sendConObj, message, isTransacted, recConObj.destination);
		if(sentMsg == null){
			throw new ConnectorException(JMS_CONNECTOR, "8908",
					"Failed to send message to: " + mqConfig);
		}
		
		String jmsMessageId = null;
		try {
			jmsMessageId = sentMsg.getJMSMessageID();
		} catch (JMSException e) {
			throw new ConnectorException(JMS_CONNECTOR, "8909",
					"MQ inernal error: message sent, but couldn't get message id", e);
		}
		
		// For a sent ID "ID:abc", the selector is "JMSCorrelationID = 'ID:abc'", so only a reply
		// whose correlation ID is the request's message ID is taken.
		return MessageUtils.receive(recConObj, "JMSCorrelationID = '" + jmsMessageId + "'", isTransacted);
	}
	
	/**
	 * Records are added in a fixed order: headers, then properties, then body. All values are
	 * turned into strings, for example priority 4 becomes "4".
	 */
	private Result createResultFromJmsMessage(Message message ) throws JMSException, ConnectorException {
		
		Result result = new Result();
		
		Record  headers = new Record();
		headers.setId("headers");
		result.addRecord(headers);
		headers.addParam(new Param("JMSCorrelationID", message.getJMSCorrelationID(), "string"));
		headers.addParam(new Param("JMSDeliveryMode", message.getJMSDeliveryMode() + "", "string"));
		headers.addParam(new Param("JMSDestination", message.getJMSDestination().toString(), "string"));
		headers.addParam(new Param("JMSExpiration", message.getJMSExpiration() + "", "string"));
		headers.addParam(new Param("JMSMessageID", message.getJMSMessageID(), "string"));
		headers.addParam(new Param("JMSPriority", message.getJMSPriority() + "", "string"));
		headers.addParam(new Param("JMSRedelivered", String.valueOf(message.getJMSRedelivered()), "string"));
		// String.valueOf turns a missing reply-to into the text "null".
		headers.addParam(new Param("JMSReplyTo", String.valueOf(message.getJMSReplyTo()), "string"));
		headers.addParam(new Param("JMSTimestamp", message.getJMSTimestamp() + "" , "string"));
		headers.addParam(new Param("JMSType", message.getJMSType(), "string"));
		// Null when the provider does not set this property.
		headers.addParam(new Param("JMSXDeliveryCount", message.getStringProperty("JMSXDeliveryCount"), "string"));
		
		Record  props = new Record();
		props.setId("properties");
		result.addRecord(props);
		// Each property becomes a string param, and a null value becomes "null".
		Enumeration<String> propNames = message.getPropertyNames();
		String propName = null;
		Object propValue = null;
		while(propNames.hasMoreElements()) {
			propName = propNames.nextElement();
			propValue = message.getObjectProperty(propName);
			props.addParam(new Param(propName, String.valueOf(propValue), "string"));
		}
		
		// Build message body
		Record  body = new Record();
		body.setId("body");
		result.addRecord(body);
		// A text message gives one "text" param. A map message gives one param per entry. A plain
		// Message of none of the listed types leaves the body record empty.
		if (message instanceof TextMessage) {
			body.addParam(new Param("text", ((TextMessage) message).getText(), "String"));
		} else if (message instanceof MapMessage) {
			MapMessage mapMessage = (MapMessage) message;
			Enumeration<String> mapNames = mapMessage.getMapNames();
			String key = null;
			while(mapNames.hasMoreElements()) {
				key = (String)mapNames.nextElement();
				body.addParam(new Param(key, String.valueOf(mapMessage.getObject(key)), 
						"string"));
			}
		} else if (message instanceof StreamMessage) {
			// This and the next two throws reach the caller of execute as 8907.
			throw new ConnectorException(JMS_CONNECTOR, "8910",
					"JMS StreamMessage type is not handled yet");
		} else if (message instanceof ObjectMessage) {
			throw new ConnectorException(JMS_CONNECTOR, "8910",
					"JMS ObjectMessage type is not handled yet");
		} else if (message instanceof BytesMessage) {
			throw new ConnectorException(JMS_CONNECTOR, "8910",
					"JMS ByteMessage type is not handled yet");
		} 

		return result;
	}
	
	/**
	 * Used for send outcomes and empty receives, so callers always get a "RETURN" record with a
	 * "result" param.
	 */
	private void buildResult(Result result, String message){
		Record record = new Record();
		record.setId("RETURN");
		record.addParam(new Param("result", message, "string"));
		result.addRecord(record);
	}
}
