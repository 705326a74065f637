/*
 * Runs add and divide through JMS topic resources on an embedded ActiveMQ broker without a user
 * check, and checks that replies arrive and that an unanswered request times out.
 * startBrokerAndAif starts the broker and subscribes CalculatorListener to calc.events on its own
 * anonymous connection. It then writes a jndi.properties folder mapping the two topics, writes the
 * repository with the single Topic service and starts AIF. Both resources share the anonymous
 * Broker connection and differ only in destination and ReceiveTimeout.
 */
package com.mellano.aif.consumer;

import static com.mellano.aif.ToolRun.write;
import static com.mellano.aif.consumer.ResourceExample.ADD;
import static com.mellano.aif.consumer.ResourceExample.ADD_INPUTS;
import static com.mellano.aif.consumer.ResourceExample.ADD_OUTPUTS;
import static com.mellano.aif.consumer.ResourceExample.DIVIDE;
import static com.mellano.aif.consumer.ResourceExample.DIVIDE_INPUTS;
import static com.mellano.aif.consumer.ResourceExample.DIVIDE_OUTPUTS;
import static com.mellano.aif.consumer.ResourceExample.connection;
import static com.mellano.aif.consumer.ResourceExample.map;
import static com.mellano.aif.consumer.ResourceExample.operation;
import static com.mellano.aif.consumer.ResourceExample.resource;
import static com.mellano.aif.consumer.ResourceExample.suffix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.acme.calc.CalculatorListener;

import mellano.core.GenericCoreSession;

/**
 * Operations executed through a JMS topic resource: the requests are published on a topic of an ActiveMQ broker
 * embedded in the JVM on loopback, where com.acme.calc.CalculatorListener subscribes; each reply comes back on a
 * temporary topic.
 */
public class JmsTopicOperationTest {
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
    private static Connection s_calculator;
    private static ClassLoader s_loader;
    private static ServiceContext s_aif;

    @BeforeClass
    public static void startBrokerAndAif() throws Exception {
        s_broker = new BrokerService();
        s_broker.setBrokerName("calc");
        s_broker.setPersistent(false);
        s_broker.setUseJmx(false);
        // Port 0 takes a free port; the chosen one is read back after start to build the URL.
        TransportConnector tcp = s_broker.addConnector("tcp://127.0.0.1:0");
        s_broker.start();
        String url = "tcp://127.0.0.1:" + tcp.getConnectUri().getPort();
        // No user filter is installed on this broker, so a connection without credentials is
        // accepted.
        s_calculator = new ActiveMQConnectionFactory(url).createConnection();
        Session session = s_calculator.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // A non-durable subscriber receives only what is published while it is subscribed, so it
        // is attached before AIF is started.
        session.createConsumer(session.createTopic("calc.events")).setMessageListener(new CalculatorListener(session));
        s_calculator.start();

        File dir = s_tmp.getRoot();
        // Each topic. entry maps a JNDI name to a physical topic; calc.quiet has no subscriber.
        File jndi = write(new File(dir, "jndi/jndi.properties"),
                "java.naming.factory.initial=org.apache.activemq.jndi.ActiveMQInitialContextFactory\n"
                + "connectionFactoryNames=jms/CalcFactory\ntopic.jms/CalcEvents=calc.events\ntopic.jms/CalcQuiet=calc.quiet\n")
                .getParentFile();
        Map<String, String> operations = new LinkedHashMap<String, String>();
        operations.put("add", operation(ADD_INPUTS, ADD_OUTPUTS, "    <JmsBinding ServiceName=\"Topic\"/>\n"));
        operations.put("divide", operation(DIVIDE_INPUTS, DIVIDE_OUTPUTS, "    <JmsBinding ServiceName=\"Topic\"/>\n"));
        // Topic is the only service and so the default one; add and divide resolve to CalcTopic
        // unless a suffix is given.
        ResourceExample.writeRepository(dir, "    <JmsService Name=\"Topic\" ResourceName=\"CalcTopic\" MessageHandler=\""
                + AifJmsMessageHandler.class.getName() + "\"/>\n", operations);

        String factory = "        <ContainerType>GENERIC</ContainerType>\n"
                + "        <JmsConnFactoryJndiName>jms/CalcFactory</JmsConnFactoryJndiName>\n";
        // CalcTopic waits up to 5000 for a reply, CalcTopicQuiet only 200.
        s_loader = ResourceExample.start(dir,
                resource("JMSTOPIC", "CalcTopic", "Broker", factory
                        + "        <JmsDestinationJndiName>jms/CalcEvents</JmsDestinationJndiName>\n"
                        + "        <ReceiveTimeout>5000</ReceiveTimeout>\n")
                + resource("JMSTOPIC", "CalcTopicQuiet", "Broker", factory
                        + "        <JmsDestinationJndiName>jms/CalcQuiet</JmsDestinationJndiName>\n"
                        + "        <ReceiveTimeout>200</ReceiveTimeout>\n"),
                connection("Broker", "Anonymous", url, ""), jndi);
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
        // AIF finds the generated classes through the thread's context loader, so it is set again
        // before each test.
        Thread.currentThread().setContextClassLoader(s_loader);
    }

    @Test
    public void operationsAreAnsweredByTheSubscriberOfTheTopic() throws Exception {
        assertEquals(map("sum", 17), s_aif.executeOperation(ADD, map("a", 7), null));
        // 22 / 7 gives quotient 3 and remainder 1.
        assertEquals(map("quotient", 3, "remainder", 1), s_aif.executeOperation(DIVIDE, map("dividend", 22, "divisor", 7), null));
        // a reply published before AIF subscribed to the temporary topic would be lost: call repeatedly
        for (int i = 0; i < 20; i++) {
            // a = i and b = 2i, so the sum is 3i; for i = 19, 19 + 38 = 57.
            assertEquals(map("sum", 3 * i), s_aif.executeOperation(ADD, map("a", i, "b", 2 * i), null));
        }
    }

    @Test
    public void requestNobodySubscribesToTimesOut() throws Exception {
        try {
            // Quiet publishes on calc.quiet, where nobody subscribes, so the request reaches no
            // one and the 200 wait ends in JmsReceiveTimedOutException naming the operation.
            s_aif.executeOperation(ADD, map("a", 1), suffix("Quiet"));
            fail("a request nobody answers returned");
        } catch (JmsReceiveTimedOutException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(ADD));
        }
    }
}
