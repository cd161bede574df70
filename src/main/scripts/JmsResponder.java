/*
 * The other side of the JMS request-reply services (README, "JMS"); not part of the build. It starts an
 * ActiveMQ broker on localhost, binds the connection factory and the queues RequestQueue and ReplyQueue in
 * the file-system JNDI context that WEB-INF/middleware/middleware-bootconfig/appregistry/jms_demo.properties
 * names (file:/tmp/mw-jms), and answers each text message of RequestQueue with its text in upper case, sent
 * to the message's JMSReplyTo with the request's message id as the correlation id. Runs until killed.
 *   mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=/tmp/mw-cp.txt
 *   java -cp "$(cat /tmp/mw-cp.txt)" src/main/scripts/JmsResponder.java [brokerUrl] [bindingsDir]
 */
import java.io.File;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;

public class JmsResponder {

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "tcp://localhost:61616";
        File dir = new File(args.length > 1 ? args[1] : "/tmp/mw-jms");
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(url);
        broker.start();

        dir.mkdirs();
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, dir.toURI().toString());
        Context jndi = new InitialContext(env);
        jndi.rebind("ConnectionFactory", new ActiveMQConnectionFactory(url));
        jndi.rebind("RequestQueue", new ActiveMQQueue("RequestQueue"));
        jndi.rebind("ReplyQueue", new ActiveMQQueue("ReplyQueue"));

        Connection connection = new ActiveMQConnectionFactory(url).createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer producer = session.createProducer(null);
        session.createConsumer(new ActiveMQQueue("RequestQueue")).setMessageListener((Message request) -> {
            try {
                String text = ((TextMessage) request).getText();
                TextMessage reply = session.createTextMessage(text == null ? null : text.toUpperCase());
                reply.setJMSCorrelationID(request.getJMSMessageID());
                producer.send(request.getJMSReplyTo(), reply);
                System.out.println("answered " + request.getJMSMessageID() + ": " + text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        connection.start();
        System.out.println("JMS responder ready: " + url + ", bindings in " + dir);
    }
}
