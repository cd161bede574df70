/*
 * Implements the middleware Connector that sends and receives JMS messages. execute reads the
 * service's config map, runs pre-processors, and checks that opcode, propertiesfile and mqconfig
 * are present. It then dispatches on the opcode to static helpers, each of which obtains a fresh
 * ConnectionObject from JmsConnectionUtils and delegates the transfer to MessageUtils. send and
 * publish share the sending path, and receive and subscribe share the receiving path. send_receive
 * sends on one group and waits on a second group for a reply whose correlation ID equals the sent
 * message ID. A received message becomes a Result with headers, properties and body records. Every
 * other outcome adds a RETURN status record, and post-processors run on the final Result.
 */
package com.solvavo.middleware.connectors.jms;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.ConnectorJsonUtils;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Enumeration;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides operations to send and receive messages to message queues using WMQ and LDAP/FileSystem
 * Directory service.
 * 
 */
public class JmsConnector implements Connector {

  /**
   * Identifies this connector in ConnectorJsonUtils and in every ConnectorException raised here.
   */
  public static final String NAME = "jmsConnector";
  private static final Logger LOGGER = LogManager.getLogger(JmsConnector.class);

  @Override
  public Result execute(Service service, DataControllerRequest request,
      DataControllerResponse response) throws ConnectorException {

    ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
    // Read and populate the config attributes
    Map<String, Object> config = MiddlewareUtils.populateConfigMap(service, serviceMetadata);
    Map<String, Object> inputParams =
        new ConnectorJsonUtils(NAME).processInputParam(service, request);
    Result result = new Result();
    AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
    // A false return means a pre-processor has decided the outcome and filled result, so no JMS
    // work is done.
    boolean excuteService = PreProcessUtils.execute(service, config, inputParams, request, response,
        result, appVersion, null);
    if (!excuteService) {
      LOGGER.debug("Pre processor returned false; returning result");
      return result;
    }
    // StringUtils.isBlank treats null, "" and whitespace-only values as missing, and all three
    // required keys must be set.
    String opCode = (String) config.get("opcode");
    String propsFile = (String) config.get("propertiesfile");
    String mqConfig = (String) config.get("mqconfig");
    if (StringUtils.isBlank(opCode) || StringUtils.isBlank(propsFile)
        || StringUtils.isBlank(mqConfig)) {
      throw new ConnectorException(NAME, Opstatus.CONNECTOR_JMS_CONFIG_MISSING, new Object[0]);
    }
    try {
      LOGGER.debug("JMS operation - opcode: {}", opCode);
      // Opcode comparison ignores case, so "SEND" and "send" take the same path.
      if ("send".equalsIgnoreCase(opCode)) {
        // Boolean.parseBoolean yields true only for "true" in any case; a missing istransacted
        // parameter gives false.
        boolean isSent = sendMessage(propsFile, mqConfig, (String) inputParams.get("message"),
            Boolean.parseBoolean((String) inputParams.get("istransacted")));
        if (isSent) {
          buildResult(result, "Message sent successfully");
        } else {
          buildResult(result, "Message sending failed");
        }
      } else if ("receive".equalsIgnoreCase(opCode)) {
        // The selector input is passed as given and may be null.
        Message message = receiveMessage(propsFile, mqConfig,
            (String) inputParams.get("selector"),
            Boolean.parseBoolean((String) inputParams.get("istransacted")));
        if (message != null) {
          result = createResultFromJmsMessage(message);
        } else {
          buildResult(result, "Null message received or failed to receive");
        }
      } else if ("send_receive".equalsIgnoreCase(opCode)) {
        // mqconfig_receive is not checked above. If it is absent, JmsConnectionUtils looks for
        // group "null.", which for most files fails with CONNECTOR_JMS_INVALID_MQ_CONFIG.
        String mqConfigReceive = (String) config.get("mqconfig_receive");
        Message message =
            sendReceiveMessage(propsFile, mqConfig, mqConfigReceive,
                (String) inputParams.get("message"),
                Boolean.parseBoolean((String) inputParams.get("istransacted")));
        if (message != null) {
          result = createResultFromJmsMessage(message);
        } else {
          buildResult(result, "Null message received or failed to receive");
        }
      } else if ("publish".equalsIgnoreCase(opCode)) {
        boolean isSent = sendMessage(propsFile, mqConfig, (String) inputParams.get("message"),
            Boolean.parseBoolean((String) inputParams.get("istransacted")));
        if (isSent) {
          buildResult(result, "Message sent successfully");
        } else {
          buildResult(result, "Message sending failed");
        }
      } else if ("subscribe".equalsIgnoreCase(opCode)) {
        Message message = receiveMessage(propsFile, mqConfig,
            (String) inputParams.get("selector"),
            Boolean.parseBoolean((String) inputParams.get("istransacted")));
        if (message != null) {
          result = createResultFromJmsMessage(message);
        } else {
          buildResult(result, "Null message received or failed to receive");
        }
      } else {
        // This is thrown inside the try, so the catch below rewraps it as CONNECTOR_JMS_ERROR
        // carrying the opcode.
        throw new ConnectorException(NAME, Opstatus.CONNECTOR_JMS_INVALID_OPCODE,
            new Object[] {opCode});
      }
    } catch (Exception e) {
      // Catches every exception from the dispatch, including ConnectorException and
      // IllegalArgumentException, and reports the opcode and the cause's message.
      throw new ConnectorException(NAME, e, Opstatus.CONNECTOR_JMS_ERROR,
          new Object[] {opCode, e.getMessage()});
    }
    if (result != null) {
      // Post-processors may replace the Result that execute returns.
      result = PostProcessUtils.execute(service, config, inputParams, result, request, response,
          appVersion, null);
    }
    return result;
  }

  /**
   * Sends message using producer based on the given MQ configuration group name
   * 
   * @param propertiesFile Properties file that contains the MQ property groups
   * @param mqConfig MQ configuration group name in the properties file
   * @param message Message to send
   * @param isTransacted <code>true</code> if transacted session required
   * @return true if sent else false
   * @throws ConnectorException
   */
  public static boolean sendMessage(String propertiesFile, String mqConfig, String message,
      boolean isTransacted) throws ConnectorException {
    // Each call resolves a new ConnectionObject; nothing is reused across calls.
    ConnectionObject conObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfig);
    Message sentMsg = MessageUtils.send(conObj, message, isTransacted);
    // Success is judged only by MessageUtils.send returning a non-null message.
    return sentMsg != null;
  }

  /**
   * Receives message using consumer based on the given MQ configuration name in the given
   * properties file
   * 
   * @param propertiesFile Properties file that contains MQ groups
   * @param mqConfig MQ configuration group name in the properties file
   * @param selector Message selector for the consumer
   * @param isTransacted <code>true</code> if transacted session required
   * @return message if received else null
   * @throws ConnectorException
   */
  public static Message receiveMessage(String propertiesFile, String mqConfig, String selector,
      boolean isTransacted) throws ConnectorException {
    ConnectionObject conObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfig);
    return MessageUtils.receive(conObj, selector, isTransacted);
  }

  public static Message sendReceiveMessage(String propertiesFile, String mqConfig,
      String mqConfigReceive, String message, boolean isTransacted) throws ConnectorException {
    // Both groups must exist in the same properties file; either lookup may throw before anything
    // is sent.
    ConnectionObject sendConObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfig);

    ConnectionObject recConObj =
        JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfigReceive);

    // The receive group's destination is handed to MessageUtils.send along with the message.
    Message sentMsg = MessageUtils.send(sendConObj, message, isTransacted, recConObj.destination);

    if (sentMsg == null) {
      throw new ConnectorException(NAME, Opstatus.CONNECTOR_JMS_MESSAGE_SENT_FAILED,
          new Object[] {mqConfig});
    } else {
      String jmsMessageId = null;
      try {
        jmsMessageId = sentMsg.getJMSMessageID();
      } catch (JMSException e) {
        throw new ConnectorException(NAME, e, Opstatus.CONNECTOR_JMS_MESSAGE_ID_ERROR,
            new Object[] {e.getMessage()});
      }
      // Select the reply whose correlation ID is the sent message ID
      return MessageUtils.receive(recConObj, "JMSCorrelationID = '" + jmsMessageId + "'",
          isTransacted);
    }
  }

  /**
   * Builds three records in a fixed order, with ids headers, properties and body, and stores every
   * value as a string.
   */
  private Result createResultFromJmsMessage(Message message) throws JMSException, ConnectorException {
    Result result = new Result();
    // Headers
    Record headers = new Record();
    headers.setId("headers");
    result.addRecord(headers);
    headers.addStringParam("JMSCorrelationID", message.getJMSCorrelationID());
    // Numeric and long headers are turned into text by concatenation, so a priority of 4 becomes
    // "4".
    headers.addStringParam("JMSDeliveryMode", message.getJMSDeliveryMode() + "");
    headers.addStringParam("JMSDestination", message.getJMSDestination().toString());
    headers.addStringParam("JMSExpiration", message.getJMSExpiration() + "");
    headers.addStringParam("JMSMessageID", message.getJMSMessageID());
    headers.addStringParam("JMSPriority", message.getJMSPriority() + "");
    headers.addStringParam("JMSRedelivered", String.valueOf(message.getJMSRedelivered()));
    // String.valueOf turns an absent reply-to into the text "null" rather than a null parameter.
    headers.addStringParam("JMSReplyTo", String.valueOf(message.getJMSReplyTo()));
    headers.addStringParam("JMSTimestamp", message.getJMSTimestamp() + "");
    headers.addStringParam("JMSType", message.getJMSType());
    // Additional headers
    headers.addStringParam("JMSXDeliveryCount", message.getStringProperty("JMSXDeliveryCount"));
    // Properties
    Record props = new Record();
    props.setId("properties");
    result.addRecord(props);
    Enumeration<String> propNames = message.getPropertyNames();
    String propName = null;
    Object propValue = null;
    while (propNames.hasMoreElements()) {
      propName = propNames.nextElement();
      // Each property is read as an object and stored as its String.valueOf form.
      propValue = message.getObjectProperty(propName);
      props.addStringParam(propName, String.valueOf(propValue));
    }
    // Message
    Record body = new Record();
    body.setId("body");
    result.addRecord(body);
    // A TextMessage yields one "text" parameter and a MapMessage one parameter per map entry.
    // Stream, object and bytes messages are rejected, and any other message type leaves the body
    // record empty.
    if (message instanceof TextMessage) {
      body.addStringParam("text", ((TextMessage) message).getText());
    } else if (message instanceof MapMessage) {
      MapMessage mapMessage = (MapMessage) message;
      Enumeration<String> mapNames = mapMessage.getMapNames();
      String key = null;
      while (mapNames.hasMoreElements()) {
        key = mapNames.nextElement();
        body.addStringParam(key, String.valueOf(mapMessage.getObject(key)));
      }
    } else if (message instanceof StreamMessage || message instanceof ObjectMessage
        || message instanceof BytesMessage) {
      throw new ConnectorException(NAME, Opstatus.CONNECTOR_JMS_MESSAGE_TYPE_NOT_SUPPORTED,
          new Object[] {message.getClass().getSimpleName()});
    }
    return result;
  }

  /**
   * Adds a record with id RETURN whose single "result" parameter carries the status text.
   */
  private void buildResult(Result result, String message) {
    Record record = new Record();
    record.setId("RETURN");
    record.addStringParam("result", message);
    result.addRecord(record);
  }

  /**
   * This connector keeps no reference to the calling processor.
   */
  @Override
  public void setCallingProcessor(Processor processor) {}
}
