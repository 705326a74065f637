/*
 * Runs the calculator operations and two plain-message operations through JMS queue resources on
 * an embedded ActiveMQ broker. It checks replies, one-way sends, pooled receives and error types.
 * startBrokerAndAif starts the broker with a user filter and attaches CalculatorListener to
 * calc.requests over its own connection. It also reserves a closed port, writes a jndi.properties
 * folder that start puts on the class path, writes the repository and starts AIF. add, divide and
 * notify go through the default Queue service and its message handler. post and fetch go through
 * the Mail service's custom adapters on a pool of one connection. The broker and the listener
 * connection serve every test and close in stopBroker, the listener first.
 */
package com.mellano.aif.consumer;

import static com.mellano.aif.ToolRun.write;
import static com.mellano.aif.consumer.ResourceExample.ADD;
import static com.mellano.aif.consumer.ResourceExample.ADD_INPUTS;
import static com.mellano.aif.consumer.ResourceExample.ADD_OUTPUTS;
import static com.mellano.aif.consumer.ResourceExample.DIVIDE;
import static com.mellano.aif.consumer.ResourceExample.DIVIDE_INPUTS;
import static com.mellano.aif.consumer.ResourceExample.DIVIDE_OUTPUTS;
import static com.mellano.aif.consumer.ResourceExample.INTERFACE;
import static com.mellano.aif.consumer.ResourceExample.connection;
import static com.mellano.aif.consumer.ResourceExample.map;
import static com.mellano.aif.consumer.ResourceExample.operation;
import static com.mellano.aif.consumer.ResourceExample.resource;
import static com.mellano.aif.consumer.ResourceExample.retryPolicy;
import static com.mellano.aif.consumer.ResourceExample.suffix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.command.ConnectionInfo;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.acme.calc.CalculatorListener;

import mellano.core.GenericCoreSession;

/**
 * Operations executed through JMS queue resources. The host is an ActiveMQ broker embedded in the JVM on loopback,
 * its connection factory and queues found through ActiveMQ's JNDI (a jndi.properties on the application's class
 * path); com.acme.calc.CalculatorListener answers the requests. The packaged custom adapters AifSendJmsOperation
 * and AifReceiveJmsOperation send and receive plain messages.
 */
public class JmsQueueOperationTest {
    static {
        // the ObjectMessages carry AIF's OperationExecution and maps
        System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "java.lang,java.util,com.mellano.aif");
    }

    /**
     * A class rule, so the folder exists before startBrokerAndAif and is removed after stopBroker.
     */
    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    private static BrokerService s_broker;
    /**
     * The listener's connection, also used by the one-way test to read calc.oneway.
     */
    private static Connection s_calculator;
    private static ClassLoader s_loader;
    private static ServiceContext s_aif;

    /** The broker's users: calc (password secret) may do everything, viewer (password viewer) not send requests. */
    private static class Users extends BrokerFilter {
        /**
         * Installed through Users::new, which fits BrokerPlugin's single method taking the next
         * Broker in the chain.
         */
        Users(Broker next) {
            super(next);
        }

        @Override
        public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
            // The credentials the client gave on connecting; for an anonymous client they are null
            // and fail the check below.
            String user = info.getUserName(), password = info.getPassword();
            // && binds tighter than ||, so only the pairs calc/secret and viewer/viewer pass.
            // Anything else, such as calc/guess, is refused before the connection is added, and
            // the client sees a JMSSecurityException.
            if (!("calc".equals(user) && "secret".equals(password) || "viewer".equals(user) && "viewer".equals(password))) {
                throw new SecurityException("User name [" + user + "] or password is invalid.");
            }
            super.addConnection(context, info);
        }

        @Override
        public void send(ProducerBrokerExchange exchange, org.apache.activemq.command.Message message) throws Exception {
            // Checked per message, so viewer can connect and use other destinations, but any
            // request to calc.requests fails on send.
            if ("viewer".equals(exchange.getConnectionContext().getUserName())
                    && "calc.requests".equals(message.getDestination().getPhysicalName())) {
                throw new SecurityException("User viewer may not send to calc.requests.");
            }
            super.send(exchange, message);
        }
    }

    @BeforeClass
    public static void startBrokerAndAif() throws Exception {
        s_broker = new BrokerService();
        s_broker.setBrokerName("calc");
        // No persistence and no JMX: nothing outlives the run and no management port is opened.
        s_broker.setPersistent(false);
        s_broker.setUseJmx(false);
        s_broker.setPlugins(new BrokerPlugin[] {Users::new});
        // Port 0 lets the system choose a free port; the chosen one is read back from the
        // connector after start.
        TransportConnector tcp = s_broker.addConnector("tcp://127.0.0.1:0");
        s_broker.start();
        String url = "tcp://127.0.0.1:" + tcp.getConnectUri().getPort();
        // The listener must pass the Users filter too, so it signs on as calc.
        s_calculator = new ActiveMQConnectionFactory(url).createConnection("calc", "secret");
        Session session = s_calculator.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // CalculatorListener answers each request on calc.requests; nothing reads calc.silent,
        // calc.oneway or calc.mail.
        session.createConsumer(session.createQueue("calc.requests")).setMessageListener(new CalculatorListener(session));
        // Until the connection is started the listener receives nothing.
        s_calculator.start();
        // A port that was free and is now closed, so the Down connection is refused instead of
        // reaching the broker.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }

        File dir = s_tmp.getRoot();
        // ActiveMQ's initial context creates jms/CalcFactory and maps each queue. entry's JNDI
        // name to a physical queue. prefetchPolicy.all=0 makes consumers take a message only when
        // receive asks for one. The returned jndi folder is passed to start, whose loader makes
        // jndi.properties visible.
        File jndi = write(new File(dir, "jndi/jndi.properties"),
                "java.naming.factory.initial=org.apache.activemq.jndi.ActiveMQInitialContextFactory\n"
                + "connectionFactoryNames=jms/CalcFactory\nprefetchPolicy.all=0\n"
                + "queue.jms/CalcRequests=calc.requests\nqueue.jms/CalcSilent=calc.silent\nqueue.jms/CalcMail=calc.mail\n"
                + "queue.jms/CalcOneway=calc.oneway\n")
                .getParentFile();
        Map<String, String> operations = new LinkedHashMap<String, String>();
        operations.put("add", operation(ADD_INPUTS, ADD_OUTPUTS, "    <JmsBinding ServiceName=\"Queue\"/>\n"));
        operations.put("divide", operation(DIVIDE_INPUTS, DIVIDE_OUTPUTS, "    <JmsBinding ServiceName=\"Queue\"/>\n"));
        // notify's only output is asynchronous, so AIF sends the request and waits for no reply.
        operations.put("notify", operation(ADD_INPUTS, "    <Output Name=\"sum\" DataType=\"int\" AsyncOutput=\"true\"/>\n",
                "    <JmsBinding ServiceName=\"Queue\"/>\n"));
        // post and fetch use the packaged adapters on the Mail service; BODY is required and
        // Customer optional, which the second post leaves out.
        operations.put("post", operation("    <Input Name=\"BODY\" DataType=\"java.lang.String\" Usage=\"Required\"/>\n"
                + "    <Input Name=\"Customer\" DataType=\"java.lang.String\"/>\n",
                "    <Output Name=\"MessageID\" DataType=\"java.lang.String\"/>\n",
                "    <CustomAdapterBinding ServiceName=\"Mail\" ClassName=\"" + AifSendJmsOperation.class.getName() + "\"/>\n"));
        // No inputs: fetch takes the next message off the mailbox queue and returns null outputs
        // when there is none.
        operations.put("fetch", operation("", "    <Output Name=\"BODY\" DataType=\"java.lang.String\"/>\n"
                + "    <Output Name=\"Customer\" DataType=\"java.lang.String\"/>\n"
                + "    <Output Name=\"MessageID\" DataType=\"java.lang.String\"/>\n",
                "    <CustomAdapterBinding ServiceName=\"Mail\" ClassName=\"" + AifReceiveJmsOperation.class.getName() + "\"/>\n"));
        // Queue comes first, so writeRepository makes it the interface's default service; Mail
        // points at the CalcMail resource.
        ResourceExample.writeRepository(dir, "    <JmsService Name=\"Queue\" ResourceName=\"CalcQueue\" MessageHandler=\""
                + AifJmsMessageHandler.class.getName() + "\"/>\n    <Service Name=\"Mail\" ResourceName=\"CalcMail\"/>\n",
                operations);

        // Shared by every queue resource; each adds its destination and, where a reply is awaited,
        // a ReceiveTimeout.
        String factory = "        <ContainerType>GENERIC</ContainerType>\n"
                + "        <JmsConnFactoryJndiName>jms/CalcFactory</JmsConnFactoryJndiName>\n";
        String requests = factory + "        <JmsDestinationJndiName>jms/CalcRequests</JmsDestinationJndiName>\n";
        String calc = "        <ProxyUsername>calc</ProxyUsername>\n        <ProxyPassword>secret</ProxyPassword>\n";
        // CalcQueue waits up to 5000 for a reply, and CalcQueueSilent only 200 on a queue nobody
        // reads. Down, Stranger and Viewer send to calc.requests through connections that fail in
        // different ways, with 2, 1 and 1 attempts and no wait. Mailbox's ConnPoolSize of 1 makes
        // every post and fetch share one connection.
        s_loader = ResourceExample.start(dir,
                resource("JMSQUEUE", "CalcQueue", "Broker", requests + "        <ReceiveTimeout>5000</ReceiveTimeout>\n")
                + resource("JMSQUEUE", "CalcQueueDown", "Down", requests)
                + resource("JMSQUEUE", "CalcQueueStranger", "Stranger", requests)
                + resource("JMSQUEUE", "CalcQueueViewer", "Viewer", requests)
                + resource("JMSQUEUE", "CalcQueueSilent", "Broker", factory
                        + "        <JmsDestinationJndiName>jms/CalcSilent</JmsDestinationJndiName>\n"
                        + "        <ReceiveTimeout>200</ReceiveTimeout>\n")
                + resource("JMSQUEUE", "CalcQueueOneway", "Broker", factory
                        + "        <JmsDestinationJndiName>jms/CalcOneway</JmsDestinationJndiName>\n")
                + resource("JMSQUEUE", "CalcMail", "Mailbox", factory
                        + "        <JmsDestinationJndiName>jms/CalcMail</JmsDestinationJndiName>\n"),
                connection("Broker", "ProxyUser", url, calc)
                + connection("Mailbox", "ProxyUser", url, calc + "        <ConnPoolSize>1</ConnPoolSize>\n")
                + connection("Down", "ProxyUser", "tcp://127.0.0.1:" + closed, calc + retryPolicy(2, 0))
                + connection("Stranger", "ProxyUser", url,
                        "        <ProxyUsername>calc</ProxyUsername>\n        <ProxyPassword>guess</ProxyPassword>\n"
                        + retryPolicy(1, 0))
                + connection("Viewer", "ProxyUser", url,
                        "        <ProxyUsername>viewer</ProxyUsername>\n        <ProxyPassword>viewer</ProxyPassword>\n"
                        + retryPolicy(1, 0)),
                jndi);
        // Its session has no credentials, so the connections' proxy users sign on.
        s_aif = ServiceContext.createContext(new GenericCoreSession());
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // The null checks let stopBroker run after a start that failed partway.
        if (s_calculator != null) {
            s_calculator.close();
        }
        if (s_broker != null) {
            s_broker.stop();
        }
    }

    @Before
    public void findGeneratedClasses() {
        Thread.currentThread().setContextClassLoader(s_loader);
    }

    @Test
    public void operationsAreAnsweredByTheServiceBehindTheQueue() throws Exception {
        // The default resource CalcQueue gives 7 + default 10 = 17 and 17 / 5 = 3 remainder 2,
        // both answered by CalculatorListener.
        assertEquals(map("sum", 17), s_aif.executeOperation(ADD, map("a", 7), null));
        assertEquals(map("quotient", 3, "remainder", 2), s_aif.executeOperation(DIVIDE, map("dividend", 17, "divisor", 5), null));
        try {
            // The listener's reply carries the division fault, which AIF throws as the
            // ArithmeticException itself.
            s_aif.executeOperation(DIVIDE, map("dividend", 1, "divisor", 0), null);
            fail("divided by zero");
        } catch (ArithmeticException e) {
            // the fault the service replied with
        }
    }

    @Test
    public void anOperationWhoseOutputsAreAllAsynchronousSendsItsRequest() throws Exception {
        // Suffix Oneway selects CalcQueueOneway, whose queue no listener reads; the call returns
        // without a reply, so the request must still be waiting on calc.oneway.
        s_aif.executeOperation(INTERFACE + ".notify", map("a", 7), suffix("Oneway"));
        Session session = s_calculator.createSession(false, Session.AUTO_ACKNOWLEDGE);
        try {
            // Reads through the started listener connection; receive(5000) gives null after 5
            // seconds if nothing arrived.
            assertNotNull("no request was sent", session.createConsumer(session.createQueue("calc.oneway")).receive(5000));
        } finally {
            session.close();
        }
    }

    @Test
    public void packagedAdaptersSendAndReceiveMessagesThroughOnePooledConnection() throws Exception {
        // Passed to every post and fetch below so they run through the Mail service and its
        // CalcMail resource.
        OperationInfo mail = new OperationInfo("Mail", null);
        // The first post sets Customer, and the MessageID it returns must match the one that fetch
        // reports.
        String first = (String) s_aif.executeOperation(INTERFACE + ".post", map("BODY", "order 17", "Customer", "C-17"), mail)
                .get("MessageID");
        String second = (String) s_aif.executeOperation(INTERFACE + ".post", map("BODY", "order 18"), mail).get("MessageID");
        assertNotNull(first);
        // the resource's connection pool holds one connection: each receive must give it back
        assertEquals(map("BODY", "order 17", "Customer", "C-17", "MessageID", first),
                s_aif.executeOperation(INTERFACE + ".fetch", map(), mail));
        // Messages come back in the order they were sent; the second had no Customer, so that
        // output is null.
        assertEquals(map("BODY", "order 18", "Customer", null, "MessageID", second),
                s_aif.executeOperation(INTERFACE + ".fetch", map(), mail));
        // The queue is now empty, so every output is null rather than an exception; this call
        // still needs the single pooled connection to have been returned by the fetches before it.
        assertEquals(map("BODY", null, "Customer", null, "MessageID", null), s_aif.executeOperation(INTERFACE + ".fetch", map(), mail));
    }

    @Test
    public void unreachableBrokerSilenceAndRefusalsGiveTheirOwnErrors() throws Exception {
        try {
            // Down points at the closed port: after two attempts the error names the resource and
            // has the JMS failure as cause.
            s_aif.executeOperation(ADD, map("a", 1), suffix("Down"));
            fail("executed on a broker that isn't there");
        } catch (ExternalSystemNotAvailableException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("CalcQueueDown"));
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof JMSException);
        }
        try {
            // Silent sends to calc.silent and waits 200 for a reply that never comes; the message
            // names the operation.
            s_aif.executeOperation(ADD, map("a", 1), suffix("Silent"));
            fail("a request nobody answers returned");
        } catch (JmsReceiveTimedOutException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(ADD));
        }
        try {
            // Password guess is refused on connect; assertSame requires exactly ConnectionError,
            // not any subclass of it.
            s_aif.executeOperation(ADD, map("a", 1), suffix("Stranger"));
            fail("signed on with a wrong password");
        } catch (ConnectionError e) {
            assertSame(ConnectionError.class, e.getClass());
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof JMSSecurityException);
        }
        try {
            // viewer connects but may not send to calc.requests; the refusal on send surfaces as
            // ExternalSystemSecurityException.
            s_aif.executeOperation(ADD, map("a", 1), suffix("Viewer"));
            fail("sent where the user may not");
        } catch (ExternalSystemSecurityException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof JMSSecurityException);
        }
    }
}
