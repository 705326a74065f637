/*
 * Runs calculator operations through EJB resources against a naming host started inside the JVM,
 * with everything built once in startHostAndAif and shared by all tests through static fields.
 * Setup binds the bean's home, writes a JAAS configuration and a repository of two operations
 * bound to that home, and generates classes for seven resources over six connections. Each test
 * selects a resource by suffix and checks results, how lookup and sign-on failures are reported,
 * which credentials win, reuse of a cached sign-on, and the number and timing of retries. The
 * context class loader must be set to the generated classes before every test.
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
import static com.mellano.aif.consumer.ResourceExample.retryPolicy;
import static com.mellano.aif.consumer.ResourceExample.suffix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.acme.calc.ejb.CalculatorBean;
import com.acme.calc.ejb.CalculatorHome;
import com.mellano.aif.consumer.session.AifSecureCoreSession;

import mellano.core.GenericCoreSession;
import stubhost.jndi.NamingHost;
import stubhost.jndi.StatelessBean;

/**
 * Operations executed through EJB resources. The host is the stand-in EJB container's naming service
 * (stubhost.jndi.NamingHost) started in the JVM at stubhost://127.0.0.1/calc, where the home of
 * com.acme.calc.ejb.CalculatorBean is bound as ejb/Calculator and the user calc signs on; the generic connector
 * finds it through the JVM's JNDI provider, the WebLogic and WebSphere connectors through their vendors' initial
 * context factories, after a JAAS sign-on (WLLogin, WSLogin) that the host's login module checks.
 */
public class EjbOperationTest {
    /**
     * The same URL is the connections' provider URL and the login modules' providerUrl, so lookups
     * and sign-ons both go to this host.
     */
    private static final String HOST = "stubhost://127.0.0.1/calc";

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    /**
     * Shared by all tests; one test changes a user's password on it and restores it in a finally
     * block.
     */
    private static NamingHost s_host;
    /**
     * Loader of the generated resource classes, returned by ResourceExample.start.
     */
    private static ClassLoader s_loader;
    /**
     * Built on a session with no credentials of its own, so each connection's configured sign-on
     * applies.
     */
    private static ServiceContext s_aif;

    /** A session of a user signed on elsewhere: AIF uses its subject and signs on to nothing. */
    private static class SignedOnSession extends GenericCoreSession implements AifSecureCoreSession {
        /**
         * An empty Subject with no principals; even so, the Stranger resource, whose own password
         * is refused, succeeds with this session.
         */
        private final Subject m_subject = new Subject();

        @Override
        public Subject getSubject() {
            return m_subject;
        }
    }

    @BeforeClass
    public static void startHostAndAif() throws Exception {
        s_host = NamingHost.start(HOST);
        // Bound under the name the repository's JndiHomeLookupName uses; the Retired resources
        // override JndiHome with names never bound here.
        s_host.bind("ejb/Calculator", StatelessBean.home(CalculatorHome.class, CalculatorBean::new));
        // Matches the SignedOn connection; Stranger's "guess" is refused by this entry.
        s_host.addUser("calc", "secret");
        File dir = s_tmp.getRoot();
        // One entry per login configuration name the two vendor connectors sign on with, both
        // checked against HOST.
        File jaas = write(new File(dir, "jaas.conf"),
                "WLLogin { stubhost.jndi.NamingHostLoginModule required providerUrl=\"" + HOST + "\"; };\n"
                + "WSLogin { stubhost.jndi.NamingHostLoginModule required providerUrl=\"" + HOST + "\"; };\n");
        // Must be set before any sign-on reads the JAAS configuration.
        System.setProperty("java.security.auth.login.config", jaas.getPath());
        // Default initial context factory, used by the GENERIC connector's lookups.
        System.setProperty("java.naming.factory.initial", "stubhost.jndi.NamingHostContextFactory");

        Map<String, String> operations = new LinkedHashMap<String, String>();
        // ParameterOrder maps each named input to its position in the bean method's argument list.
        operations.put("add", operation(ADD_INPUTS, ADD_OUTPUTS, "    <EjbBinding ServiceName=\"Ejb\" MethodName=\"add\">\n"
                + "      <ParameterOrder><Param name=\"a\" index=\"0\"/><Param name=\"b\" index=\"1\"/></ParameterOrder>\n"
                + "    </EjbBinding>\n"));
        operations.put("divide", operation(DIVIDE_INPUTS, DIVIDE_OUTPUTS, "    <EjbBinding ServiceName=\"Ejb\" MethodName=\"divide\">\n"
                + "      <ParameterOrder><Param name=\"dividend\" index=\"0\"/><Param name=\"divisor\" index=\"1\"/></ParameterOrder>\n"
                + "    </EjbBinding>\n"));
        // ServiceName "Ejb" in each binding refers to this EjbService; CalcEjb is its resource,
        // and the tests reach the others by passing the rest of their name to suffix().
        ResourceExample.writeRepository(dir, "    <EjbService Name=\"Ejb\" ResourceName=\"CalcEjb\" JndiHomeLookupName=\"ejb/Calculator\""
                + " HomeClassName=\"" + CalculatorHome.class.getName() + "\" RemoteClassName=\"com.acme.calc.ejb.CalculatorRemote\"/>\n",
                operations);

        String calc = "        <ProxyUsername>calc</ProxyUsername>\n        <ProxyPassword>secret</ProxyPassword>\n";
        // The third argument of resource names its connection; retryPolicy(attempts, waitSeconds)
        // sets the attempts and the wait, as the retry test traces.
        s_loader = ResourceExample.start(dir,
                resource("EJB", "CalcEjb", "Host", "        <ContainerType>GENERIC</ContainerType>\n")
                + resource("EJB", "CalcEjbWls", "SignedOn", "        <ContainerType>WebLogic</ContainerType>\n")
                + resource("EJB", "CalcEjbWas", "SignedOn", "        <ContainerType>WebSphere</ContainerType>\n")
                + resource("EJB", "CalcEjbStranger", "Stranger", "        <ContainerType>WebLogic</ContainerType>\n")
                + resource("EJB", "CalcEjbDown", "Down", "        <ContainerType>GENERIC</ContainerType>\n")
                + resource("EJB", "CalcEjbRetired", "Retry3", "        <ContainerType>GENERIC</ContainerType>\n"
                        + "        <JndiHome>ejb/RetiredCalculator</JndiHome>\n")
                + resource("EJB", "CalcEjbRetiredSlowly", "Retry2", "        <ContainerType>GENERIC</ContainerType>\n"
                        + "        <JndiHome>ejb/RetiredSlowly</JndiHome>\n"),
                connection("Host", "Anonymous", HOST, "")
                + connection("SignedOn", "ProxyUser", HOST, calc)
                + connection("Stranger", "ProxyUser", HOST,
                        "        <ProxyUsername>calc</ProxyUsername>\n        <ProxyPassword>guess</ProxyPassword>\n"
                        + retryPolicy(1, 0))
                + connection("Down", "Anonymous", "stubhost://127.0.0.1/gone", retryPolicy(2, 0))
                + connection("Retry3", "Anonymous", HOST, retryPolicy(3, 0))
                + connection("Retry2", "Anonymous", HOST, retryPolicy(2, 1)));
        // No suffix (null) runs on CalcEjb over the anonymous Host connection.
        s_aif = ServiceContext.createContext(new GenericCoreSession());
    }

    @AfterClass
    public static void stopHost() {
        // Null if starting the host failed.
        if (s_host != null) {
            s_host.stop();
        }
    }

    @Before
    public void findGeneratedClasses() {
        // Generated classes are found through the context class loader, so it is set before each
        // test.
        Thread.currentThread().setContextClassLoader(s_loader);
    }

    @Test
    public void operationsAreExecutedByTheBeanThroughEachContainersConnector() throws Exception {
        // Whenever b is left out the sum is a plus 10 (7 gives 17, later 3 gives 13), so the
        // missing input takes the same value each time.
        assertEquals(map("sum", 17), s_aif.executeOperation(ADD, map("a", 7), null));
        // 17 = 3 × 5 + 2.
        assertEquals(map("quotient", 3, "remainder", 2), s_aif.executeOperation(DIVIDE, map("dividend", 17, "divisor", 5), null));
        assertEquals(map("sum", 5), s_aif.executeOperation(ADD, map("a", 2, "b", 3), suffix("Wls")));
        // 22 = 3 × 7 + 1, through the second vendor connector.
        assertEquals(map("quotient", 3, "remainder", 1),
                s_aif.executeOperation(DIVIDE, map("dividend", 22, "divisor", 7), suffix("Was")));
        try {
            // The bean's own ArithmeticException reaches the caller unwrapped.
            s_aif.executeOperation(DIVIDE, map("dividend", 1, "divisor", 0), null);
            fail("divided by zero");
        } catch (ArithmeticException e) {
            // the bean's own exception
        }
    }

    @Test
    public void missingHostAndRefusedSignOnGiveTheirOwnErrorsAndASessionsCredentialsComeFirst() throws Exception {
        try {
            // The Down connection points to a URL where no host runs, so the lookup fails with a
            // CommunicationException.
            s_aif.executeOperation(ADD, map("a", 1), suffix("Down"));
            fail("executed on a host that isn't there");
        } catch (ExternalSystemNotAvailableException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof CommunicationException);
        }
        try {
            s_aif.executeOperation(ADD, map("a", 1), suffix("Stranger"));
            fail("signed on with a wrong password");
        } catch (ExternalSystemSecurityException e) {
            // The security error names the resource that refused the sign-on.
            assertTrue(e.getMessage(), e.getMessage().contains("CalcEjbStranger"));
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof FailedLoginException);
        }
        // the credentials of an external user's session, then a signed-on session's subject, instead of the connection's
        assertEquals(map("sum", 13), ServiceContext.createContext(ConsumerUtil.createCoreSession("calc", "secret"))
                .executeOperation(ADD, map("a", 3), suffix("Stranger")));
        // The session's wrong password is refused although the connection also has the user, so
        // the session's credentials replace the connection's.
        try {
            ServiceContext.createContext(ConsumerUtil.createCoreSession("calc", "nope"))
                    .executeOperation(ADD, map("a", 3), suffix("Stranger"));
            fail("signed on with a wrong password");
        } catch (ExternalSystemSecurityException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof FailedLoginException);
        }
        assertEquals(map("sum", 14), ServiceContext.createContext(new SignedOnSession())
                .executeOperation(ADD, map("a", 4), suffix("Stranger")));

        // after an operation the sign-on goes back to the connector's cache, and the next operation uses it
        assertEquals(map("sum", 15), s_aif.executeOperation(ADD, map("a", 5), suffix("Wls")));
        // A null password makes any new sign-on for calc fail, so success below means the previous
        // sign-on came from the cache.
        s_host.addUser("calc", null);
        try {
            assertEquals(map("sum", 16), s_aif.executeOperation(ADD, map("a", 6), suffix("Wls")));
        } finally {
            // Restored in finally because the other tests need calc to sign on.
            s_host.addUser("calc", "secret");
        }
    }

    @Test
    public void connectionErrorsAreRetriedAsTheRetryPolicySays() throws Exception {
        try {
            // Retry3 allows three attempts with no wait, each a lookup of an unbound name.
            s_aif.executeOperation(ADD, map("a", 1), suffix("Retired"));
            fail("looked up a home that isn't bound");
        } catch (ExternalSystemNotAvailableException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof NameNotFoundException);
        }
        // One lookup per attempt, counted by the host.
        assertEquals(3, s_host.lookups("ejb/RetiredCalculator"));

        // RetryWaitTime seconds after each failed attempt
        long start = System.currentTimeMillis();
        try {
            s_aif.executeOperation(ADD, map("a", 1), suffix("RetiredSlowly"));
            fail("looked up a home that isn't bound");
        } catch (ExternalSystemNotAvailableException e) {
            long took = System.currentTimeMillis() - start;
            // Two attempts with a 1 s wait after each gives at least 2000 ms; under 3000 ms shows
            // no third wait.
            assertTrue(took + " ms", took >= 2000 && took < 3000);
        }
        assertEquals(2, s_host.lookups("ejb/RetiredSlowly"));
    }
}
