/*
 * Runs one JMS operation per service call, chosen by the service's "opcode" config value. It
 * flattens the service config into a name-value map and builds the input parameters, then lets a
 * pre-processor cut the call short. Otherwise it dispatches to static send, receive or
 * send-and-wait helpers, which get a ConnectionObject from JmsConnectionUtils for a properties
 * file plus a queue config name and hand it to MessageUtils. A received message becomes a Result
 * with "headers", "properties" and "body" records, a send becomes a single "RETURN" status record,
 * and the Result then passes through the post-processor.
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
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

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
 * Holds no per-call state: everything an execute call needs is read from its arguments, and
 * setCallingProcessor ignores the processor it is given.
 */
public class JmsConnector implements Connector {

    /**
     * Connector name passed to ConnectorJsonUtils for input processing and used in every
     * ConnectorException this class raises.
     */
    public static final String JMS_CONNECTOR = "jmsConnector";
    private static final Logger LOGGER = Logger.getLogger(JmsConnector.class.getName());

    @Override
    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
            throws ConnectorInitializationException, ConnectorException {

        ArrayList<ConfigParam> configParams = service.getServiceConfig().getServiceConfig();
        HashMap<String, String> config = new HashMap<String, String>(5);
        // If two config entries share a name, the later one overwrites the earlier one. The
        // capacity of 5 is only a sizing hint, and the map grows as needed.
        for (ConfigParam configParam : configParams) {
            config.put(configParam.getName(), configParam.getValue());
        }

        // Inputs are read below under the keys "message", "selector" and "istransacted", and each
        // is cast to String. A non-String value fails that cast inside the try and ends as an 8907
        // error.
        HashMap<String, Object> inputParams = new ConnectorJsonUtils(JMS_CONNECTOR).processInputParam(service, request);
        Result result = new Result();

        // Invoke pre-process
        boolean excuteService = PreProcessUtils.execute(config, inputParams, request, response, result);
        // When the pre-processor returns false, whatever it put in the Result is returned as is.
        // Neither the JMS call nor the post-processor runs.
        if (false == excuteService) {
            LOGGER.debug("Pre processor returned false; returning result");
            return result;
        }

        String opCode = config.get("opcode");
        String propsFile = config.get("propertiesfile");
        String mqConfig = config.get("mqconfig");

        // All three keys are required for every opcode. Blank means null, empty or whitespace
        // only, and fails with 8901 before any connection lookup.
        if (StringUtils.isBlank(opCode) || StringUtils.isBlank(propsFile) || StringUtils.isBlank(mqConfig)) {
            throw new ConnectorException(JMS_CONNECTOR, "8901", "JMS opcode/propertiesfile/mqconfig can't be empty");
        }

        try {
            LOGGER.debug("JMS operation - opcode: " + opCode);

            // Opcode matching ignores case. Boolean.parseBoolean yields true only for "true" in
            // any case, so a missing istransacted input means a non-transacted call.
            if ("send".equalsIgnoreCase(opCode)) {
                boolean isSent = this.sendMessage(propsFile, mqConfig, (String) inputParams.get("message"),
                        Boolean.parseBoolean((String) inputParams.get("istransacted")));

                if (isSent) {
                    this.buildResult(result, "Message sent successfully");
                } else {
                    this.buildResult(result, "Message sending failed");
                }

            } else if ("receive".equalsIgnoreCase(opCode)) {

                Message message = this.receiveMessage(propsFile, mqConfig, (String) inputParams.get("selector"),
                        Boolean.parseBoolean((String) inputParams.get("istransacted")));

                if (message != null) {
                    result = this.createResultFromJmsMessage(message);
                } else {
                    this.buildResult(result, "Null message received or failed to receive");
                }

            } else if ("send_receive".equalsIgnoreCase(opCode)) {
                // The reply config name comes from "mqconfig_receive" and is used only by this
                // opcode. The send and reply connections share one properties file.
                String mqConfigReceive = config.get("mqconfig_receive");

                Message message = this.sendReceiveMessage(propsFile, mqConfig, mqConfigReceive,
                        (String) inputParams.get("message"), Boolean.parseBoolean((String) inputParams.get("istransacted")));

                if (message != null) {
                    result = this.createResultFromJmsMessage(message);
                } else {
                    this.buildResult(result, "Null message received or failed to receive");
                }

            } else if ("publish".equalsIgnoreCase(opCode)) {
                // Publish uses the same sendMessage call and the same status texts as send.
                boolean isSent = this.sendMessage(propsFile, mqConfig, (String) inputParams.get("message"),
                        Boolean.parseBoolean((String) inputParams.get("istransacted")));

                if (isSent) {
                    this.buildResult(result, "Message sent successfully");
                } else {
                    this.buildResult(result, "Message sending failed");
                }

            } else if ("subscribe".equalsIgnoreCase(opCode)) {

                // Subscribe likewise reuses receiveMessage with the "selector" input.
                Message message = this.receiveMessage(propsFile, mqConfig, (String) inputParams.get("selector"),
                        Boolean.parseBoolean((String) inputParams.get("istransacted")));

                if (message != null) {
                    result = this.createResultFromJmsMessage(message);
                } else {
                    this.buildResult(result, "Null message received or failed to receive");
                }

            } else {
                throw new ConnectorException(JMS_CONNECTOR, "8902", "Invalid JMS opcode: " + opCode);
            }

        } catch (Exception e) {
            // Any failure in the branch, including a ConnectorException from the helpers, is
            // logged and rethrown as 8907. The new exception carries the opcode and the original
            // message, and keeps the original exception as its cause.
            LOGGER.error("JMS connector exception: " + opCode, e);
            throw new ConnectorException(JMS_CONNECTOR, "8907", "JMS connector exception: opcode=" + opCode + ": "
                    + e.getMessage(), e);
        }

        // Invoke postprocessor only if result is not null
        if (result != null) {
            // The post-processor may hand back a different Result, and that returned object is
            // what execute returns.
            result = PostProcessUtils.execute(config, result, request, response);
        }

        return result;
    }

    /**
     * Reports only whether MessageUtils.send returned a message. A null return gives false, which
     * execute turns into "Message sending failed"; exceptions from the lookup or the send
     * propagate to the caller.
     */
    public static boolean sendMessage(String propertiesFile, String mqConfig, String message, boolean isTransacted)
            throws ConnectorException {

        ConnectionObject conObj = null;

        conObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfig);
        Message sentMsg = MessageUtils.send(conObj, message, isTransacted);

        return (sentMsg != null);
    }

    /**
     * Returns whatever MessageUtils.receive gives, which execute treats as possibly null. The
     * selector is passed through unchanged.
     */
    public static Message receiveMessage(String propertiesFile, String mqConfig, String selector, boolean isTransacted)
            throws ConnectorException {

        ConnectionObject conObj = null;

        conObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfig);

        return MessageUtils.receive(conObj, selector, isTransacted);
    }

    /**
     * Request-reply: sends on the mqConfig connection while passing the reply connection's
     * destination to MessageUtils.send. It then waits on the reply connection for a message whose
     * JMSCorrelationID equals the sent message's JMSMessageID. Both lookups run before sending, so
     * a failing reply lookup stops the call before anything is sent.
     */
    public static Message sendReceiveMessage(String propertiesFile, String mqConfig, String mqConfigReceive,
            String message, boolean isTransacted) throws ConnectorException {

        ConnectionObject sendConObj, recConObj;

        sendConObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfig);
        recConObj = JmsConnectionUtils.getConnectionObject(propertiesFile, mqConfigReceive);

        Message sentMsg = MessageUtils.send(sendConObj, message, isTransacted, recConObj.destination);

        // Unlike sendMessage, a null send result here is an error (8908), because there would be
        // no message id to match the reply against.
        if (sentMsg == null) {
            throw new ConnectorException(JMS_CONNECTOR, "8908", "Failed to send message to: " + mqConfig);
        }

        // get the message id
        String jmsMessageId = null;
        try {
            // The id is read from the message returned by send, since a JMS provider assigns the
            // message id while sending.
            jmsMessageId = sentMsg.getJMSMessageID();
        } catch (JMSException e) {
            throw new ConnectorException(JMS_CONNECTOR, "8909",
                    "MQ inernal error: message sent, but couldn't get message id", e);
        }

        // receive the reply message based on correlation id
        return MessageUtils.receive(recConObj, "JMSCorrelationID = '" + jmsMessageId + "'", isTransacted);
    }

    /**
     * Builds three records in this order. "headers" holds the standard JMS header fields as text,
     * "properties" holds every message property as text, and "body" holds the payload. Text bodies
     * become one "text" param and map bodies one param per map entry; stream, object and bytes
     * bodies raise 8910, and any other message type gets an empty "body" record.
     */
    private Result createResultFromJmsMessage(Message message) throws JMSException, ConnectorException {
        Result result = new Result();

        // append headers
        Record headers = new Record();
        headers.setID("headers");
        result.setRecord(headers);

        headers.setParam(new Param("JMSCorrelationID", message.getJMSCorrelationID(), "string"));
        // Numeric headers become text by concatenation, e.g. delivery mode 2 gives "2".
        headers.setParam(new Param("JMSDeliveryMode", message.getJMSDeliveryMode() + "", "string"));
        headers.setParam(new Param("JMSDestination", message.getJMSDestination().toString(), "string"));
        headers.setParam(new Param("JMSExpiration", message.getJMSExpiration() + "", "string"));
        headers.setParam(new Param("JMSMessageID", message.getJMSMessageID(), "string"));
        headers.setParam(new Param("JMSPriority", message.getJMSPriority() + "", "string"));
        headers.setParam(new Param("JMSRedelivered", String.valueOf(message.getJMSRedelivered()), "string"));
        // String.valueOf turns an absent reply-to destination into the text "null" rather than
        // failing.
        headers.setParam(new Param("JMSReplyTo", String.valueOf(message.getJMSReplyTo()), "string"));
        headers.setParam(new Param("JMSTimestamp", message.getJMSTimestamp() + "", "string"));
        headers.setParam(new Param("JMSType", message.getJMSType(), "string"));
        // Read as a string property, so a provider that does not set it leaves a null value in
        // this param.
        headers.setParam(new Param("JMSXDeliveryCount", message.getStringProperty("JMSXDeliveryCount"), "string"));

        // append properties
        Record props = new Record();
        props.setID("properties");
        result.setRecord(props);

        Enumeration<String> propNames = message.getPropertyNames();
        String propName = null;
        Object propValue = null;
        while (propNames.hasMoreElements()) {
            propName = propNames.nextElement();

            // property value can be String, int, long, ...
            propValue = message.getObjectProperty(propName);
            // A null property value becomes the text "null"; an int property 3 becomes "3".
            props.setParam(new Param(propName, String.valueOf(propValue), "string"));
        }

        // append body
        Record body = new Record();
        body.setID("body");
        result.setRecord(body);

        if (message instanceof TextMessage) {
            body.setParam(new Param("text", ((TextMessage) message).getText(), "String"));

        } else if (message instanceof MapMessage) {
            MapMessage mapMessage = (MapMessage) message;
            Enumeration<String> mapNames = mapMessage.getMapNames();

            String key = null;
            while (mapNames.hasMoreElements()) {
                key = mapNames.nextElement();
                // Each map entry is read with getObject and turned to text, so numbers and
                // booleans keep their printed form.
                body.setParam(new Param(key, String.valueOf(mapMessage.getObject(key)), "string"));
            }

        } else if (message instanceof StreamMessage) {
            throw new ConnectorException(JMS_CONNECTOR, "8910", "JMS StreamMessage type is not handled yet");
        } else if (message instanceof ObjectMessage) {
            throw new ConnectorException(JMS_CONNECTOR, "8910", "JMS ObjectMessage type is not handled yet");
        } else if (message instanceof BytesMessage) {
            throw new ConnectorException(JMS_CONNECTOR, "8910", "JMS ByteMessage type is not handled yet");
        }

        return result;
    }

    /**
     * Adds a "RETURN" record whose "result" param carries a status text. It is used for send
     * outcomes and for null receives.
     */
    private void buildResult(Result result, String message) {
        Record record = new Record();
        record.setID("RETURN");
        record.setParam(new Param("result", message, "string"));

        result.setRecord(record);
    }

    @Override
    public void setCallingProcessor(Processor processor) {
        // Do nothing for now
    }
}
