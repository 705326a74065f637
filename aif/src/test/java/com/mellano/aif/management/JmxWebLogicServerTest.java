package com.mellano.aif.management;

import static org.junit.Assert.assertEquals;

import javax.management.MBeanServerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubhost.jndi.NamingHost;

/**
 * The statistics MBeans in WebLogic's runtime MBean server (Aif/Jmx ServerType WebLogic): AIF finds it at
 * java:comp/env/jmx/runtime in the server's naming service (the stand-in naming host at the connection's ProviderUrl,
 * signed on as the connection's user) and publishes it with its connector at the ServiceUrl.
 */
public class JmxWebLogicServerTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void statisticsAreInTheRuntimeMBeanServerAndReadThroughTheConnector() throws Exception {
        // This URL, the user and the password must match the JmxConn that executeAndRead writes
        // into the configuration.
        NamingHost weblogic = NamingHost.start("t3://127.0.0.1:7001");
        try {
            weblogic.addUser("weblogic", "welcome1");
            // The server's default domain is weblogic, so the statistics are read under that
            // domain.
            weblogic.bind("java:comp/env/jmx/runtime", MBeanServerFactory.newMBeanServer("weblogic"));
            long[] executions = JmxWebSphereServerTest.executeAndRead(m_tmp.getRoot(), "WebLogic", "weblogic");
            assertEquals(2L, executions[0]);
            assertEquals(2L, executions[1]);
        } finally {
            weblogic.stop();
        }
    }
}
