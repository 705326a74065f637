/*
 * Executes operation messages against a deployed AifOperationMessageBean while a JMX client reads
 * AIF's statistics MBeans. The class setup runs once in this order: it writes and generates the
 * repository, installs it, and writes a configuration whose Jmx section uses a free loopback port.
 * It then points the config path property at that file, starts the EJB host on the provider queue,
 * and calls ConfigStartup.init. execute sends each request straight over JMS and waits for the
 * matching reply. The single test reads counters between calls, so each assertion depends on how
 * many executions came before it.
 */
package com.mellano.aif.management;

import static com.mellano.aif.CalculatorExample.ADD;
import static com.mellano.aif.CalculatorExample.DIVIDE;
import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.aif.consumer.OperationInfo;
import com.mellano.aif.provider.AifOperationMessageBean;
import com.mellano.aif.provider.ConfigStartup;
import com.mellano.aif.provider.EjbHost;
import com.mellano.aif.provider.OperationExecution;
import com.mellano.aif.provider.ProviderExample;

/**
 * AIF's statistics MBeans on its own JSR 160 server (Aif/Jmx, ServerType JSR160: an RMI registry and connector on
 * 127.0.0.1), read by a JMX client while AifOperationMessageBean, deployed in the EJB container, executes the
 * operation messages a client sends to the provider queue.
 */
public class JmxStatisticsTest {

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    /**
     * Shared by setup and teardown; it stays null if setup fails before the host starts, which
     * stop checks.
     */
    private static EjbHost s_host;
    private static String s_serviceUrl;

    @BeforeClass
    public static void deployAndStart() throws Exception {
        // The same port goes into both RMIPort and the service URL, so the client connects to the
        // registry named in AIF's own configuration.
        int port = ProviderExample.loopbackRmiPort();
        s_serviceUrl = "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/aif";

        File dir = s_tmp.getRoot();
        ProviderExample.writeRepository(dir);
        URLClassLoader application = ProviderExample.generate(dir);
        String url = ProviderExample.install(dir);
        File config = write(new File(dir, "aif.xml"), ProviderExample.configuration(url, "",
                "    <Jmx>\n      <Enabled type=\"boolean\">true</Enabled>\n      <ServerType>JSR160</ServerType>\n"
                + "      <RMIPort>" + port + "</RMIPort>\n      <ServiceUrl>" + s_serviceUrl + "</ServiceUrl>\n    </Jmx>\n"
                + "    <ExternalProviders/>\n"));
        // ConfigStartup.init reads this property, so it must be set before init is called.
        System.setProperty(ConfigStartup.CONFIG_PATH_PN, config.getPath());

        s_host = EjbHost.start(application, ProviderExample.PROVIDER_QUEUE, AifOperationMessageBean.class);
        ConfigStartup.init();
    }

    @AfterClass
    public static void stop() throws Exception {
        // deployAndStart may have thrown before the host was assigned; without the check, teardown
        // would hide that error behind a NullPointerException.
        if (s_host != null) {
            s_host.stop();
        }
    }

    /** Sends the operation message to the provider queue and returns the reply's execution. */
    private static OperationExecution execute(String opId, Object... inputs) throws Exception {
        // Builds the execution the bean receives: the operation id, an OperationInfo naming the
        // Jms service, and the inputs map.
        OperationExecution exec = new OperationExecution();
        exec.setOperationId(opId);
        OperationInfo info = new OperationInfo();
        info.setServiceName("Jms");
        exec.setOperationInfo(info);
        Map<String, Object> map = new HashMap<String, Object>();
        // Inputs come as alternating name and value; ("a", 7, "b", 5) gives {a=7, b=5}, and an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < inputs.length; i += 2) {
            map.put((String) inputs[i], inputs[i + 1]);
        }
        exec.setOperationInputs(map);
        InitialContext jndi = new InitialContext();
        // Both the factory and the provider queue are looked up under the openejb:Resource/
        // prefix.
        ConnectionFactory factory = (ConnectionFactory) jndi.lookup("openejb:Resource/" + ProviderExample.CONNECTION_FACTORY);
        Queue queue = (Queue) jndi.lookup("openejb:Resource/" + ProviderExample.PROVIDER_QUEUE);
        try (Connection connection = factory.createConnection()) {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Each call gets its own temporary reply queue, set as JMSReplyTo so the bean answers
            // there and no reply meant for another call can be picked up.
            TemporaryQueue replies = session.createTemporaryQueue();
            ObjectMessage request = session.createObjectMessage(exec);
            request.setJMSReplyTo(replies);
            session.createProducer(queue).send(request);
            MessageConsumer consumer = session.createConsumer(replies);
            // Delivery to the consumer begins only after start; the request was already queued by
            // the send.
            connection.start();
            // Waits at most ten seconds; on timeout reply is null and the next line fails the test
            // with an exception instead of blocking.
            ObjectMessage reply = (ObjectMessage) consumer.receive(10000);
            // The reply's correlation id must equal the request's message id, which ties the
            // answer to this request.
            assertEquals(request.getJMSMessageID(), reply.getJMSCorrelationID());
            return (OperationExecution) reply.getObject();
        }
    }

    private static Object read(MBeanServerConnection jmx, String name, String attribute) throws Exception {
        // Prefixes the key properties with the fixed domain and name, so "type=SystemStatistics"
        // becomes DefaultDomain:name=AIF,type=SystemStatistics.
        return jmx.getAttribute(new ObjectName("DefaultDomain:name=AIF," + name), attribute);
    }

    @Test
    public void statisticsOfOperationsResourcesAndTheSystemAreReadWhileOperationsRun() throws Exception {
        // AIF starts its JMX server when it loads its first operation
        assertEquals(17, execute(ADD, "a", 7).getOperationResults().get("sum"));
        // The connector is opened only after the first execution above, because the JMX server
        // starts when the first operation loads.
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(s_serviceUrl))) {
            MBeanServerConnection jmx = connector.getMBeanServerConnection();
            String add = "type=OperationStatistics,interface=com.acme.calc.Calculator,operation=add";
            // One execution so far, so the count is 1; after the second add it must be 2.
            assertEquals(1L, read(jmx, add, "NumberOfExecutions"));
            assertEquals(12, execute(ADD, "a", 7, "b", 5).getOperationResults().get("sum"));
            assertEquals(2L, read(jmx, add, "NumberOfExecutions"));

            // The division by zero comes back inside the reply as the execution's fault, not as a
            // JMS failure.
            Throwable fault = execute(DIVIDE, "dividend", 1, "divisor", 0).getOperationFault();
            assertEquals(ArithmeticException.class, fault.getClass());
            String divide = "type=OperationStatistics,interface=com.acme.calc.Calculator,operation=divide";
            // The failed divide is not counted in its NumberOfExecutions, yet its stack trace is
            // recorded and starts with the exception's text.
            assertEquals(0L, read(jmx, divide, "NumberOfExecutions"));
            assertTrue((String) read(jmx, divide, "ExceptionStacktrace"), ((String) read(jmx, divide, "ExceptionStacktrace"))
                    .startsWith("java.lang.ArithmeticException: / by zero"));

            // The system counts every call: two adds plus one divide make 3, and the one divide
            // fault makes ExceptionCount 1.
            assertEquals(3L, read(jmx, "type=SystemStatistics", "NumberOfExecutions"));
            assertEquals(1L, read(jmx, "type=SystemStatistics", "ExceptionCount"));
            // Two matches the two distinct operations executed, add and divide.
            assertEquals(2, read(jmx, "type=SystemStatistics", "CacheSize"));

            // the replies went through the provider's JMS resource
            String queue = "type=ResourceStatistics,resource=AifQueue,connection=Broker";
            // The resource MBean is named by its resource and connection keys, and its usage count
            // must have grown from the replies.
            assertEquals("Anonymous", read(jmx, queue, "ConnType"));
            assertTrue((Integer) read(jmx, queue, "ConnectionUsageCount") > 0);
        }
    }
}
