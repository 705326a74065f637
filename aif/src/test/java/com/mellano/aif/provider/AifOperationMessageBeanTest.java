/*
 * Deploys AifOperationMessageBean once on the provider queue with the generated application
 * classes, then starts AIF with no external providers. The consumer-side ServiceContext executes
 * calculator operations with the Jms service, so they travel as operation messages to the bean and
 * back. The tests compare whole result maps and check that an operation's exception reaches the
 * caller.
 */
package com.mellano.aif.provider;

import static com.mellano.aif.CalculatorExample.ADD;
import static com.mellano.aif.CalculatorExample.DIVIDE;
import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mellano.core.GenericCoreSession;

import com.mellano.aif.consumer.OperationInfo;
import com.mellano.aif.consumer.ServiceContext;

/**
 * AifOperationMessageBean deployed in the EJB container on the provider queue: the consumer executes the calculator's
 * operations through their JMS service (AIF's operation messages, sent and answered through the consumer's
 * JmsQueueConnection), the bean executes them through ServiceProxy on the implementation service Local.
 */
public class AifOperationMessageBeanTest {

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    /**
     * The generated classes' loader, shared by the EJB host and the test threads.
     */
    private static URLClassLoader s_application;
    private static EjbHost s_host;
    private static ServiceContext s_aif;

    @BeforeClass
    public static void deployAndStart() throws Exception {
        File dir = s_tmp.getRoot();
        ProviderExample.writeRepository(dir);
        s_application = ProviderExample.generate(dir);
        String url = ProviderExample.install(dir);
        File config = write(new File(dir, "aif.xml"), ProviderExample.configuration(url, "", "    <ExternalProviders/>\n"));
        System.setProperty(ConfigStartup.CONFIG_PATH_PN, config.getPath());

        s_host = EjbHost.start(s_application, ProviderExample.PROVIDER_QUEUE, AifOperationMessageBean.class);
        // The same loader is set here before init and again before each test in
        // findApplicationClasses.
        Thread.currentThread().setContextClassLoader(s_application);
        ConfigStartup.init();
        s_aif = ServiceContext.createContext(new GenericCoreSession());
    }

    @AfterClass
    public static void stop() throws Exception {
        // Skips teardown when setup failed before the host was assigned.
        if (s_host != null) {
            s_host.stop();
        }
    }

    @Before
    public void findApplicationClasses() {
        Thread.currentThread().setContextClassLoader(s_application);
    }

    /**
     * Pairs alternating names and values; map("quotient", 3, "remainder", 2) gives {quotient=3,
     * remainder=2}, and HashMap equality ignores order.
     */
    private static Map<String, Object> map(Object... entries) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < entries.length; i += 2) {
            map.put((String) entries[i], entries[i + 1]);
        }
        return map;
    }

    /**
     * The Jms service name makes the call go out as a JMS message instead of running locally.
     */
    private static OperationInfo overJms() {
        OperationInfo info = new OperationInfo();
        info.setServiceName("Jms");
        return info;
    }

    @Test
    public void operationMessagesAreExecutedByTheBeanAndAnsweredToTheirReplyQueue() throws Exception {
        assertEquals(map("sum", 17), s_aif.executeOperation(ADD, map("a", 7), overJms()));
        // 17 divided by 5 gives quotient 3 and remainder 2.
        assertEquals(map("quotient", 3, "remainder", 2), s_aif.executeOperation(DIVIDE, map("dividend", 17, "divisor", 5), overJms()));
    }

    @Test
    public void aFailingOperationComesBackAsItsError() throws Exception {
        try {
            // A zero divisor makes the provider throw ArithmeticException, which executeOperation
            // rethrows with the JVM's "/ by zero" message.
            s_aif.executeOperation(DIVIDE, map("dividend", 17, "divisor", 0), overJms());
            fail("divided by zero");
        } catch (ArithmeticException e) {
            assertEquals("/ by zero", e.getMessage());
        }
    }
}
