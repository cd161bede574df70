/*
 * Runs a JMS send, receive, request-reply, publish or subscribe against a queue setup named in the
 * service config, and turns the outcome into a Result. execute builds the config and input maps
 * and runs the pre-processor, which can end the call early with its own Result. It then checks
 * that opcode, propertiesfile and mqconfig are set and dispatches on opcode to the static helpers,
 * which get a ConnectionObject from JmsConnectionUtils and hand the work to MessageUtils. A send
 * yields a RETURN record with a status text, a received message is flattened into headers,
 * properties and body records, and the final Result goes through the post-processor.
 */
package com.solvavo.middleware.connectors.jms;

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

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JmsConnector implements Connector {

    /**
     * Connector name passed to ConnectorJsonUtils and used as the source tag of every
     * ConnectorException raised in this class.
     */
    public static final String JMS_CONNECTOR = "jmsConnector";
    private static final Logger LOGGER = Logger.getLogger(JmsConnector.class.getName());

    @Override
    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
            throws ConnectorInitializationException, ConnectorException {
        
        ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
        Map<String, Object> config = MiddlewareUtils.populateConfigMap(service, serviceMetadata);
        HashMap<String, Object> inputParams = new ConnectorJsonUtils(JMS_CONNECTOR).processInputParam(service, request);
        Result result = new Result();
        // The pre-processor may fill result itself; when it returns false, that result is returned
        // with no JMS call and no post-processing.
        boolean excuteService = PreProcessUtils.execute(config, inputParams, request , response, result);
        if (!excuteService) {
            LOGGER.debug("Pre processor returned false; returning result");
            return result;
        }
        // The config values are cast to String, and all three must be non-blank (not null, empty
        // or whitespace), or error 8901 is thrown before any connection is looked up.
        String opCode = (String)config.get("opcode");
        String propsFile = (String)config.get("propertiesfile");
        String mqConfig = (String)config.get("mqconfig");
        if (StringUtils.isBlank(opCode) || StringUtils.isBlank(propsFile) || StringUtils.isBlank(mqConfig)) {
            throw new ConnectorException(JMS_CONNECTOR, "8901", "JMS opcode/propertiesfile/mqconfig can't be empty");
        }
        // Everything in this block, including the 8902 invalid-opcode error and any failure from
        // the helpers, is caught below and rethrown as error 8907 with the cause's message
        // appended.
        try {
            LOGGER.debug("JMS operation - opcode: " + opCode);
            // Opcodes compare case-insensitively, so "SEND" also takes this branch; an absent
            // istransacted input parses to false, as does any text other than "true" in any letter
            // case.
            if ("send".equalsIgnoreCase(opCode)) {
                boolean isSent = sendMessage(propsFile, mqConfig, (String)inputParams.get("message"), Boolean.parseBoolean((String)inputParams.get("istransacted")));
                if (isSent) {
                    buildResult(result, "Message sent successfully");
                } else {
                    buildResult(result, "Message sending failed");
                }
            } else if ("receive".equalsIgnoreCase(opCode)) {
                // The optional selector input filters which message is taken; a null return is
                // reported as a RETURN text, not as an error.
                Message message = receiveMessage(propsFile, mqConfig, (String)inputParams.get("selector"), Boolean.parseBoolean((String)inputParams.get("istransacted")));
                if (message != null) {
                    // The received message's Result replaces the one built so far, so anything the
                    // pre-processor added to result is not kept on this path.
                    result = createResultFromJmsMessage(message);
                } else {
                    buildResult(result, "Null message received or failed to receive");
                }
            } else if ("send_receive".equalsIgnoreCase(opCode)) {
                // The reply destination comes from a second config key; both connection objects
                // are looked up in the same properties file.
                String mqConfigReceive = (String)config.get("mqconfig_receive");
                Message message = sendReceiveMessage(propsFile, mqConfig, mqConfigReceive, (String)inputParams.get("message"), Boolean.parseBoolean((String)inputParams.get("istransacted")));
                if (message != null) {
                    result = createResultFromJmsMessage(message);
                } else {
                    buildResult(result, "Null message received or failed to receive");
                }
            } else if ("publish".equalsIgnoreCase(opCode)) {
                // publish runs the same send path as send and reports with the same texts.
                boolean isSent = sendMessage(propsFile, mqConfig, (String)inputParams.get("message"), Boolean.parseBoolean((String)inputParams.get("istransacted")));
                if (isSent) {
                    buildResult(result, "Message sent successfully");
                } else {
                    buildResult(result, "Message sending failed");
                }
            } else if ("subscribe".equalsIgnoreCase(opCode)) {
                // subscribe runs the same receive path as receive, including the optional
                // selector.
                Message message = receiveMessage(propsFile, mqConfig, (String)inputParams.get("selector"), Boolean.parseBoolean((String)inputParams.get("istransacted")));
                if (message != null) {
                    result = createResultFromJmsMessage(message);
                } else {
                    buildResult(result, "Null message received or failed to receive");
                }
            } else {
                //invalid opcode
                throw new ConnectorException(JMS_CONNECTOR, "8902", "Invalid JMS opcode: " + opCode);
            }
        } catch (Exception e) {
            LOGGER.error("JMS connector exception: " + opCode, e);
            throw new ConnectorException(JMS_CONNECTOR, "8907", "JMS connector exception: opcode=" + opCode + ": " + e.getMessage(), e);
        }
        // The post-processor's return value replaces result and is what the caller gets.
        if (result != null) {
            result = PostProcessUtils.execute(config, result, request, response);
        }
        return result;
    }
    
    /**
     * No-op: the calling processor is not stored.
     */
    @Override
    public void setCallingProcessor(Processor processor) {
    }
    
    /**
     * Returns true when MessageUtils.send hands back the sent Message and false when it returns
     * null; connection lookup problems surface as ConnectorException.
     */
    public static boolean sendMessage(String propertiesFile, String mqConfig, String message, boolean isTransacted) throws ConnectorException {
        ConnectionObject conObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfig);
        Message sentMsg = MessageUtils.send(conObj, message, isTransacted);
        return (sentMsg != null);
    }
    
    /**
     * Returns MessageUtils.receive's result as is; execute treats a null as a failed or empty
     * receive.
     */
    public static Message receiveMessage(String propertiesFile, String mqConfig, String selector, boolean isTransacted) throws ConnectorException {
        ConnectionObject conObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfig);
        return MessageUtils.receive(conObj, selector, isTransacted);
    }

    /**
     * Request-reply: sends on mqConfig with the receive destination as reply target, then waits on
     * that destination for the reply correlated with the sent message.
     */
    public static Message sendReceiveMessage(String propertiesFile, String mqConfig, String mqConfigReceive, String message, boolean isTransacted) throws ConnectorException {
        ConnectionObject sendConObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfig);
        ConnectionObject recConObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfigReceive);
        // the reply is expected on the receive destination
        Message sentMsg = MessageUtils.send(sendConObj, message, isTransacted, recConObj.destination);
        // Unlike sendMessage, a null from send is an error here (8908), because without the sent
        // message there is no ID to correlate the reply on.
        if (sentMsg == null) {
            throw new ConnectorException(JMS_CONNECTOR, "8908", "Failed to send message to: " + mqConfig);
        }
        String jmsMessageId = null;
        try {
            jmsMessageId = sentMsg.getJMSMessageID();
        } catch (JMSException e) {
            throw new ConnectorException(JMS_CONNECTOR, "8909", "MQ inernal error: message sent, but couldn't get message id", e);
        }
        // The reply is matched on a correlation ID equal to the sent message's ID; for an ID of
        // ID:42 the selector reads JMSCorrelationID = 'ID:42'.
        return MessageUtils.receive(recConObj, "JMSCorrelationID = '" + jmsMessageId + "'" , isTransacted);
    }

    /**
     * Builds three records in fixed order, headers, properties and body, each holding its values
     * as string params.
     */
    private Result createResultFromJmsMessage(Message message) throws JMSException, ConnectorException {
        Result result = new Result();
        Record headers = new Record();
        headers.setId("headers");
        result.addRecord(headers);
        headers.addParam(new Param("JMSCorrelationID", message.getJMSCorrelationID(), "string"));
        // Numeric and boolean headers become text by concatenation, so priority 4 becomes "4", and
        // a null JMSReplyTo becomes the text "null".
        headers.addParam(new Param("JMSDeliveryMode", message.getJMSDeliveryMode() + "", "string"));
        headers.addParam(new Param("JMSDestination", message.getJMSDestination().toString(), "string"));
        headers.addParam(new Param("JMSExpiration", message.getJMSExpiration() + "", "string"));
        headers.addParam(new Param("JMSMessageID", message.getJMSMessageID(), "string"));
        headers.addParam(new Param("JMSPriority", message.getJMSPriority() + "", "string"));
        headers.addParam(new Param("JMSRedelivered", message.getJMSRedelivered() + "", "string"));
        headers.addParam(new Param("JMSReplyTo", message.getJMSReplyTo() + "", "string"));
        headers.addParam(new Param("JMSTimestamp", message.getJMSTimestamp() + "", "string"));
        headers.addParam(new Param("JMSType", message.getJMSType(), "string"));
        // The delivery count is read as a string property, so it is null when the provider does
        // not set it.
        headers.addParam(new Param("JMSXDeliveryCount", message.getStringProperty("JMSXDeliveryCount"), "string"));

        Record props = new Record();
        props.setId("properties");
        result.addRecord(props);
        @SuppressWarnings("unchecked")
        Enumeration<String> propNames = message.getPropertyNames();
        String propName = null;
        Object propValue = null;
        // Every property the message reports is copied; each value goes through string
        // concatenation, so a null value is stored as "null".
        while (propNames.hasMoreElements()) {
            propName = propNames.nextElement();
            propValue = message.getObjectProperty(propName);
            props.addParam(new Param(propName, propValue + "", "string"));
        }
        Record body = new Record();
        body.setId("body");
        result.addRecord(body);

        // A text body becomes one "text" param (typed "String"), a map body one param per map
        // entry, and the stream, object and bytes types raise 8910, which execute wraps as 8907;
        // any other message type leaves the body record empty.
        if (message instanceof javax.jms.TextMessage) {
            body.addParam(new Param("text", ((javax.jms.TextMessage)message).getText(), "String"));
        } else if (message instanceof javax.jms.MapMessage) {
            MapMessage mapMessage = (MapMessage)message;
            @SuppressWarnings("unchecked")
            Enumeration<String> mapNames = mapMessage.getMapNames();
            String key = null;
            while (mapNames.hasMoreElements()) {
                key = mapNames.nextElement();
                body.addParam(new Param(key, mapMessage.getObject(key) + "", "string"));
            }
        } else if (message instanceof javax.jms.StreamMessage) {
            throw new ConnectorException(JMS_CONNECTOR, "8910", "JMS StreamMessage type is not handled yet");
        } else if (message instanceof javax.jms.ObjectMessage) {
            throw new ConnectorException(JMS_CONNECTOR, "8910", "JMS ObjectMessage type is not handled yet");
        } else if (message instanceof javax.jms.BytesMessage) {
            throw new ConnectorException(JMS_CONNECTOR, "8910", "JMS ByteMessage type is not handled yet");
        }
        
        return result;
    }
    
    /**
     * Adds a RETURN record holding a single "result" param with the given status text to the
     * Result passed in.
     */
    private void buildResult(Result result, String message) {
        Record record = new Record();
        record.setId("RETURN");
        record.addParam(new Param("result", message, "string"));
        result.addRecord(record);
    }
    
}
