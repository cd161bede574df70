/*
 * Runs a jmsConnector request-reply service end to end. setUp starts an in-memory ActiveMQ broker
 * on a free port, binds its factory and two queues in a file-system JNDI folder, and writes
 * jms_test.properties into the app registry folder under a temporary home. It then starts a
 * responder that upper-cases each request, creates the app, points the middleware home at the
 * temporary folder and starts the listener. The test sends through "echo" and through "noqueue".
 * cleanUp stops the listener, restores the home, and closes the calls, the responder and the
 * broker.
 */
package com.solvavo.middleware.connectors.jms;

import static org.junit.Assert.assertEquals;

import com.solvavo.middleware.testsupport.ServiceCalls;
import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A jmsConnector request-reply service (opcode send_receive) from the app row through the data controller:
 * the JMS listener loads the jms_*.properties of the app registry folder, the connector looks the factory
 * and queues up in a file-system JNDI context (fsds) and the reply of a responder on an embedded broker
 * comes back as the answer.
 */
public class JmsServiceCallTest {

    /**
     * mqconfig and mqconfig_receive name property groups: "request" and "reply" match the prefixes
     * written to jms_test.properties. The "orders" group of noqueue is never written, which gives
     * its 8907.
     */
    private static final String APP_XML = "<application id=\"%1$s\" name=\"%1$s\"><services>"
            + "<service id=\"echo\" type=\"jmsConnector\" endpoint=\"default\"><service-config>"
            + "<config-param name=\"opcode\" value=\"send_receive\"/>"
            + "<config-param name=\"propertiesfile\" value=\"jms_test.properties\"/>"
            + "<config-param name=\"mqconfig\" value=\"request\"/>"
            + "<config-param name=\"mqconfig_receive\" value=\"reply\"/>"
            + "</service-config><service-input passthrough=\"false\"><param name=\"message\" src=\"request\"/>"
            + "</service-input><service-output passthrough=\"false\"/></service>"
            + "<service id=\"noqueue\" type=\"jmsConnector\" endpoint=\"default\"><service-config>"
            + "<config-param name=\"opcode\" value=\"send_receive\"/>"
            + "<config-param name=\"propertiesfile\" value=\"jms_test.properties\"/>"
            + "<config-param name=\"mqconfig\" value=\"orders\"/>"
            + "<config-param name=\"mqconfig_receive\" value=\"reply\"/>"
            + "</service-config><service-input passthrough=\"false\"/><service-output passthrough=\"false\"/></service>"
            + "</services></application>";

    /**
     * This is captured at construction so that cleanUp can restore the home changed in setUp.
     */
    private final String homeBefore = ConfigPathUtil.getMiddlewareHome();
    /**
     * On contextInitialized the listener loads the jms_*.properties of the registry folder. Here
     * it is called with no servlet context.
     */
    private final JmsConnectorListener listener = new JmsConnectorListener();
    private BrokerService broker;
    private Connection responder;
    private ServiceCalls calls;

    @Before
    public void setUp() throws Exception {
        String url;
        // Opening a socket on port 0 lets the OS pick a port. The socket is closed straight away
        // so the broker can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            url = "tcp://localhost:" + socket.getLocalPort();
        }
        broker = new BrokerService();
        // Without persistence or JMX, the broker keeps messages in memory and registers no MBeans.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(url);
        broker.start();

        // bindings holds the JNDI files. registry is the app registry path under the home that
        // setMiddlewareHome points to later.
        File home = Files.createTempDirectory("jms").toFile();
        File bindings = new File(home, "jndi");
        File registry = new File(home, "middleware/middleware-bootconfig/appregistry");
        bindings.mkdirs();
        registry.mkdirs();
        Hashtable<String, String> env = new Hashtable<>();
        // RefFSContextFactory stores each binding as a file in the bindings folder. The same
        // folder URI is written as jms.ds.providerurl, so the connector looks up these objects.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, bindings.toURI().toString());
        InitialContext jndi = new InitialContext(env);
        // rebind replaces any binding of the same name. The factory connects to the broker URL
        // chosen above.
        jndi.rebind("ConnectionFactory", new ActiveMQConnectionFactory(url));
        jndi.rebind("RequestQueue", new ActiveMQQueue("RequestQueue"));
        jndi.rebind("ReplyQueue", new ActiveMQQueue("ReplyQueue"));
        StringBuilder props = new StringBuilder();
        // Each group gets five keys. For example, the request group gets
        // request.jms.source.type=fsds, request.jms.destination.type=queue, the provider URL,
        // lookup.factory=ConnectionFactory and lookup.destination=RequestQueue.
        for (String[] group : new String[][] { { "request", "RequestQueue" }, { "reply", "ReplyQueue" } }) {
            props.append(group[0]).append(".jms.source.type=fsds\n")
                    .append(group[0]).append(".jms.destination.type=queue\n")
                    .append(group[0]).append(".jms.ds.providerurl=").append(bindings.toURI()).append('\n')
                    .append(group[0]).append(".jms.ds.lookup.factory=ConnectionFactory\n")
                    .append(group[0]).append(".jms.ds.lookup.destination=").append(group[1]).append('\n');
        }
        Files.write(new File(registry, "jms_test.properties").toPath(), props.toString().getBytes(StandardCharsets.UTF_8));

        // The responder: each request's text in upper case, to its reply-to, correlated by the request's id.
        responder = new ActiveMQConnectionFactory(url).createConnection();
        // The session is non-transacted with automatic acknowledgement, so each request is
        // acknowledged once the listener returns.
        Session session = responder.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // A producer with no fixed destination lets each send go to the reply-to named by its
        // request.
        MessageProducer producer = session.createProducer(null);
        session.createConsumer(new ActiveMQQueue("RequestQueue")).setMessageListener(request -> {
            try {
                // The cast assumes a text request. For example, "hello jms" becomes "HELLO JMS".
                TextMessage reply = session.createTextMessage(((TextMessage) request).getText().toUpperCase());
                // The reply carries the message id of the request it answers as its correlation
                // id.
                reply.setJMSCorrelationID(request.getJMSMessageID());
                producer.send(request.getJMSReplyTo(), reply);
            } catch (Exception e) {
                // A MessageListener cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
        });
        // No message is delivered to the consumer until the connection is started.
        responder.start();

        String appId = "jmsapp-" + UUID.randomUUID();
        calls = new ServiceCalls(appId, String.format(APP_XML, appId));
        // The home must point at the temporary folder before the listener starts, because the
        // listener reads the properties from under it.
        ConfigPathUtil.setMiddlewareHome(home.getAbsolutePath());
        listener.contextInitialized(null);
    }

    @After
    public void cleanUp() throws Exception {
        // The listener stops first and the broker last, so the connections close while the broker
        // is still up.
        listener.contextDestroyed(null);
        ConfigPathUtil.setMiddlewareHome(homeBefore);
        calls.close();
        responder.close();
        broker.stop();
    }

    /** The reply to the message sent comes back as the body; a queue group the file lacks answers 8907. */
    @Test
    public void requestReplyAnswersTheResponder() throws Exception {
        // The responder's upper-cased text comes back under body.text of the answer.
        assertEquals("HELLO JMS", calls.call("echo", "message", "hello jms").getJSONObject("body").getString("text"));
        assertEquals(8907, calls.failure("noqueue"));
    }
}
