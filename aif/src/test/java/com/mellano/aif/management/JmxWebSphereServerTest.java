package com.mellano.aif.management;

import static com.mellano.aif.CalculatorExample.ADD;
import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mellano.core.GenericCoreSession;

import com.mellano.aif.consumer.ServiceContext;
import com.mellano.aif.provider.ConfigStartup;
import com.mellano.aif.provider.ProviderExample;

/**
 * The statistics MBeans in the application server's MBean server (Aif/Jmx ServerType WebSphere: the stand-in's
 * AdminServiceFactory gives the JVM's platform MBean server), published by AIF's connector at the ServiceUrl, whose
 * name is bound in the server's RMI registry.
 */
public class JmxWebSphereServerTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Starts AIF with the server type, its connection (AdminServer: t3://127.0.0.1:7001, user weblogic, password
     * welcome1) and a connector URL in an RMI registry on 127.0.0.1; executes add twice and returns the statistics'
     * NumberOfExecutions of add and of the system, read through the connector in the MBean server's domain.
     */
    static long[] executeAndRead(File dir, String serverType, String domain) throws Exception {
        // This configuration has no RMIPort, so the registry is created here and AIF binds the
        // connector's name into it.
        int port = ProviderExample.loopbackRmiPort();
        Registry registry = LocateRegistry.createRegistry(port);
        try {
            ProviderExample.writeRepository(dir);
            // AIF loads the generated calculator classes through the thread's context class
            // loader.
            Thread.currentThread().setContextClassLoader(ProviderExample.generate(dir));
            String url = ProviderExample.install(dir);
            String serviceUrl = "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/aif";
            File config = write(new File(dir, "aif.xml"), ProviderExample.configuration(url, "",
                    "    <Connections>\n      <JmxConn>\n        <Name>AdminServer</Name>\n"
                    + "        <ProviderUrl>t3://127.0.0.1:7001</ProviderUrl>\n        <ProxyUsername>weblogic</ProxyUsername>\n"
                    + "        <ProxyPassword>welcome1</ProxyPassword>\n      </JmxConn>\n    </Connections>\n"
                    + "    <Jmx>\n      <Enabled type=\"boolean\">true</Enabled>\n      <ServerType>" + serverType + "</ServerType>\n"
                    + "      <ServiceUrl>" + serviceUrl + "</ServiceUrl>\n"
                    + "      <Connection type=\"reference\">../../Connections/JmxConn</Connection>\n    </Jmx>\n"));
            System.setProperty(ConfigStartup.CONFIG_PATH_PN, config.getPath());
            // Init runs only after the property points at this configuration.
            ConfigStartup.init();
            ServiceContext aif = ServiceContext.createContext(new GenericCoreSession());
            Map<String, Object> inputs = new HashMap<String, Object>();
            inputs.put("a", 1);
            aif.executeOperation(ADD, inputs, null);
            // Two calls, so both the add count and the system count are expected to be 2.
            aif.executeOperation(ADD, inputs, null);
            try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(serviceUrl))) {
                ObjectName add = new ObjectName(domain + ":name=AIF,type=OperationStatistics,interface=com.acme.calc.Calculator,operation=add");
                ObjectName system = new ObjectName(domain + ":name=AIF,type=SystemStatistics");
                // NumberOfExecutions is read as a Long, matching the 2L the callers compare with.
                return new long[] {(Long) connector.getMBeanServerConnection().getAttribute(add, "NumberOfExecutions"),
                    (Long) connector.getMBeanServerConnection().getAttribute(system, "NumberOfExecutions")};
            }
        } finally {
            // Forcing the unexport frees the port even if a call is still in progress. Later tests
            // can then create a registry again.
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }

    @Test
    public void statisticsAreInThePlatformMBeanServerAndReadThroughTheConnector() throws Exception {
        // The platform MBean server's default domain is DefaultDomain.
        long[] executions = executeAndRead(m_tmp.getRoot(), "WebSphere", "DefaultDomain");
        assertEquals(2L, executions[0]);
        assertEquals(2L, executions[1]);
    }
}
