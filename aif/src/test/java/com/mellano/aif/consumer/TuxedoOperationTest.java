/*
 * Runs Tuxedo-bound operations against a Jolt domain started inside the test JVM. Class setup
 * listens on DOMAIN, adds the user calc and registers ADD and CALC as lambdas. It then writes a
 * repository whose add operation binds ADD directly and whose divide operation binds CALC
 * indirectly, with the field SVC set to DIVIDE. Three Tuxedo resources are started and one
 * ServiceContext is shared by every test. Each test first sets the thread's context class loader
 * to the loader from ResourceExample.start, and the listener is stopped after the last test.
 */
package com.mellano.aif.consumer;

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
import static com.mellano.aif.consumer.ResourceExample.retryPolicy;
import static com.mellano.aif.consumer.ResourceExample.suffix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;
import bea.jolt.ServiceException;

import mellano.core.GenericCoreSession;

/**
 * Operations executed through a Tuxedo resource. The host is the Jolt stand-in's domain (bea.jolt): its listener
 * started at //127.0.0.1:7001, the user calc, and the services ADD and CALC registered in the JVM. add calls ADD
 * directly; divide is bound indirectly: CALC is called with the field SVC naming DIVIDE.
 */
public class TuxedoOperationTest {
    /**
     * The listener's address, which is also the address of the Domain and Stranger connections.
     */
    private static final String DOMAIN = "//127.0.0.1:7001";

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    private static ClassLoader s_loader;
    private static ServiceContext s_aif;

    /**
     * Reads the first value of a named input, since each field arrives as a list; an absent name
     * throws NullPointerException and a non-Integer value throws ClassCastException.
     */
    private static int first(Map<String, List<Object>> inputs, String name) {
        return (Integer) inputs.get(name).get(0);
    }

    @BeforeClass
    public static void startDomainAndAif() throws Exception {
        JoltSession.listen(DOMAIN);
        JoltSession.addUser("calc", "secret");
        JoltRemoteService.register("ADD", in -> Collections.singletonMap("sum", first(in, "a") + first(in, "b")));
        // CALC dispatches on SVC and throws for any other value, so divide succeeds only when the
        // indirect binding fills SVC with DIVIDE.
        JoltRemoteService.register("CALC", in -> {
            if (!"DIVIDE".equals(in.get("SVC").get(0))) {
                throw new IllegalArgumentException("unknown SVC " + in.get("SVC"));
            }
            Map<String, Object> out = new HashMap<String, Object>();
            // Integer arithmetic: dividend 17 and divisor 5 give quotient 3 and remainder 2;
            // divisor 0 throws ArithmeticException here, which the error test then finds as a
            // ServiceException cause.
            out.put("quotient", first(in, "dividend") / first(in, "divisor"));
            out.put("remainder", first(in, "dividend") % first(in, "divisor"));
            return out;
        });

        Map<String, String> operations = new LinkedHashMap<String, String>();
        operations.put("add", operation(ADD_INPUTS, ADD_OUTPUTS,
                "    <TuxedoBinding ServiceName=\"Tux\" SvcName=\"ADD\" TuxedoBindingType=\"DIRECT\"/>\n"));
        operations.put("divide", operation(DIVIDE_INPUTS, DIVIDE_OUTPUTS, "    <TuxedoBinding ServiceName=\"Tux\" SvcName=\"DIVIDE\""
                + " TuxedoBindingType=\"INDIRECT\" IndirectSvcName=\"CALC\" IndirectFmlField=\"SVC\"/>\n"));
        ResourceExample.writeRepository(s_tmp.getRoot(), "    <Service Name=\"Tux\" ResourceName=\"CalcTux\"/>\n", operations);

        String calc = "        <ProxyUsername>calc</ProxyUsername>\n        <ProxyPassword>secret</ProxyPassword>\n";
        // CalcTux signs on as calc with the role clerk; CalcTuxDown points at port 7002, where
        // nothing listens; CalcTuxStranger reaches DOMAIN with the password guess, which differs
        // from the one given to user calc.
        s_loader = ResourceExample.start(s_tmp.getRoot(),
                resource("TUXEDO", "CalcTux", "Domain", "        <JoltUserRole>clerk</JoltUserRole>\n")
                + resource("TUXEDO", "CalcTuxDown", "Down", "")
                + resource("TUXEDO", "CalcTuxStranger", "Stranger", ""),
                connection("Domain", "ProxyUser", DOMAIN, calc)
                + connection("Down", "ProxyUser", "//127.0.0.1:7002", calc + retryPolicy(1, 0))
                + connection("Stranger", "ProxyUser", DOMAIN,
                        "        <ProxyUsername>calc</ProxyUsername>\n        <ProxyPassword>guess</ProxyPassword>\n"
                        + retryPolicy(1, 0)));
        s_aif = ServiceContext.createContext(new GenericCoreSession());
    }

    @AfterClass
    public static void stopDomain() {
        // Frees the listener's address once all tests have run.
        JoltSession.stopListening(DOMAIN);
    }

    @Before
    public void findGeneratedClasses() {
        // The classes behind start's loader are looked up through the thread's context class
        // loader, so every test runs with it set.
        Thread.currentThread().setContextClassLoader(s_loader);
    }

    @Test
    public void operationsAreExecutedByTheDomainsServices() throws Exception {
        // Add with a as 7 returns a sum of 17; dividing 17 by 5 goes through CALC and returns both
        // quotient and remainder.
        assertEquals(map("sum", 17), s_aif.executeOperation(ADD, map("a", 7), null));
        assertEquals(map("quotient", 3, "remainder", 2), s_aif.executeOperation(DIVIDE, map("dividend", 17, "divisor", 5), null));
    }

    @Test
    public void missingListenerRefusedSignOnAndFailedServiceGiveTheirOwnErrors() throws Exception {
        try {
            // suffix("Down") selects CalcTuxDown; assertSame demands ConnectionError itself rather
            // than a subclass, with the refused socket two causes deep.
            s_aif.executeOperation(ADD, map("a", 1), suffix("Down"));
            fail("executed where no Jolt listener is");
        } catch (ConnectionError e) {
            assertSame(ConnectionError.class, e.getClass());
            assertEquals("The Jolt session of Tuxedo resource CalcTuxDown has failed.", e.getMessage());
            assertTrue(String.valueOf(e.getCause()), e.getCause().getCause() instanceof ConnectException);
        }
        try {
            // Stranger reaches the listener but its sign-on is refused, which surfaces as a
            // ConnectionError whose direct cause is a SecurityException.
            s_aif.executeOperation(ADD, map("a", 1), suffix("Stranger"));
            fail("signed on with a wrong password");
        } catch (ConnectionError e) {
            assertSame(ConnectionError.class, e.getClass());
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SecurityException);
        }
        try {
            // A null operation info uses CalcTux; the zero divisor makes CALC throw, and the
            // message names CALC, the indirect service actually called, not DIVIDE.
            s_aif.executeOperation(DIVIDE, map("dividend", 1, "divisor", 0), null);
            fail("divided by zero");
        } catch (OperationInvocationException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("The invocation of service CALC has failed"));
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ServiceException);
        }
    }
}
