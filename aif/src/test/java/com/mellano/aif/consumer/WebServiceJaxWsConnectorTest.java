/*
 * Runs the calculator's operations through AIF's JAX-WS connector with two clients built from one
 * WLS import. Class setup publishes the endpoint, imports its WSDL with -vendor WLS and installs
 * the operations. It then generates and compiles a GENERIC proxy from the same repository against
 * the WLS jar's stub classes, giving one class loader for the WebLogic client and one for the
 * generic client. Seven resources, at the endpoint's address or at an unused one, differ in their
 * connection, and tests pick one by suffix. ConfigStartup.init reads the written configuration,
 * one ServiceContext serves every test, and each test starts with the generic loader current.
 */
package com.mellano.aif.consumer;

import static com.mellano.aif.ToolRun.write;
import static com.mellano.aif.consumer.WebServiceExample.ADD;
import static com.mellano.aif.consumer.WebServiceExample.GREET;
import static com.mellano.aif.consumer.WebServiceExample.INTERFACE;
import static com.mellano.aif.consumer.WebServiceExample.PASSWORD;
import static com.mellano.aif.consumer.WebServiceExample.USER;
import static com.mellano.aif.consumer.WebServiceExample.connection;
import static com.mellano.aif.consumer.WebServiceExample.map;
import static com.mellano.aif.consumer.WebServiceExample.on;
import static com.mellano.aif.consumer.WebServiceExample.resource;
import static com.mellano.aif.consumer.WebServiceExample.usernameToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

import javax.xml.ws.Endpoint;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mellano.core.GenericCoreSession;

import com.acme.calc.CalculatorEndpoint;
import com.mellano.aif.ToolRun;
import com.mellano.aif.consumer.jaxws.JaxWsProxy;
import com.mellano.aif.provider.ConfigStartup;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.importer.GenerateJwsProxyStep;

/**
 * Operations of a WSDL imported with -vendor WLS, executed by WebServiceJaxWsConnector against the calculator
 * endpoint: through the importer's WebLogic client (WlsJaxWsConfigurator: the user as HTTP basic authentication) and
 * through the generic client the importer's proxy step writes for the vendor GENERIC (GenericJaxWsConfigurator and
 * its AuthHandler: a WS-Security UsernameToken).
 */
public class WebServiceJaxWsConnectorTest {

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    private static Endpoint s_endpoint;
    private static ClassLoader s_generic;
    private static ClassLoader s_weblogic;
    private static String s_down;
    private static ServiceContext s_aif;

    /** The importer's proxy step for the vendor GENERIC, which its -vendor option refuses. */
    private static class GenericProxyStep extends GenerateJwsProxyStep {
        /**
         * Loads the imported Calculator interface from the repository at rep and writes a GENERIC
         * proxy under outDir, taking the port interface and service class from the stubs loader;
         * setup then compiles gen/com/acme/ws/calc/Calculator_WSProxy.java.
         */
        void generate(File rep, File outDir, ClassLoader stubs) throws Exception {
            generateWsProxy(new FileRepository(rep.getPath()).loadInterface(INTERFACE), outDir.getPath(),
                    stubs.loadClass("com.acme.ws.calc.Calculator"), JaxWsProxy.JaxWsVendor.GENERIC,
                    stubs.loadClass("com.acme.ws.calc.CalculatorService"));
        }
    }

    @BeforeClass
    public static void importInstallAndStart() throws Exception {
        File dir = s_tmp.getRoot();
        int port = WebServiceExample.freePort();
        String address = "http://127.0.0.1:" + port + "/calc";
        // Published with just the user and password, without a keystore.
        s_endpoint = CalculatorEndpoint.publish(port, USER, PASSWORD);
        // -vendor WLS makes the importer write the WebLogic client jar read below.
        String store = WebServiceExample.importAndInstall(dir, address + "?wsdl", "-vendor", "WLS");

        File jar = new File(dir, "out/ws_consumer_libs/WLS/wls_com.acme.ws.Calculator_consumer.jar");
        ClassLoader tests = WebServiceJaxWsConnectorTest.class.getClassLoader();
        s_weblogic = new URLClassLoader(new URL[] {jar.toURI().toURL()}, tests);
        // Needs s_weblogic because the stub classes the proxy is generated against are in the WLS
        // jar.
        new GenericProxyStep().generate(new File(dir, "rep"), new File(dir, "gen"), s_weblogic);
        File classes = new File(dir, "classes");
        // Compiles the generated proxy into classes, with the WLS jar on the classpath for the
        // stubs it refers to.
        ToolRun.compile(classes, Collections.singletonList(new File(dir, "gen/com/acme/ws/calc/Calculator_WSProxy.java")), jar);
        // The classes directory precedes the jar, so if the jar holds a class of the same name,
        // the compiled generic one is found first.
        s_generic = new URLClassLoader(new URL[] {classes.toURI().toURL(), jar.toURI().toURL()}, tests);

        s_down = "http://127.0.0.1:" + WebServiceExample.freePort() + "/calc";
        String wsdl = address + "?wsdl";
        // Every resource names the WSDL; CalculatorOpen has no connection and so sends no token,
        // and CalculatorDown points at a port where nothing is published.
        File config = write(new File(dir, "aif.xml"), WebServiceExample.configuration(store,
                resource("Calculator", address, wsdl, "CalculatorSecurity")
                + resource("CalculatorWebLogic", address, wsdl, "CalculatorSecurity")
                + resource("CalculatorWls", address, wsdl, "CalculatorSecurity")
                + resource("CalculatorNoVendor", address, wsdl, "CalculatorSecurity")
                + resource("CalculatorBadPassword", address, wsdl, "BadPassword")
                + resource("CalculatorOpen", address, wsdl, null)
                + resource("CalculatorDown", s_down, wsdl, "CalculatorSecurity"),
                connection("CalculatorSecurity", usernameToken(USER, PASSWORD), "<Action>NoSecurity</Action>", "")
                + connection("BadPassword", usernameToken(USER, "wrong"), "<Action>NoSecurity</Action>", "")));
        // The configuration path and the generic loader are set before ConfigStartup.init runs.
        System.setProperty(ConfigStartup.CONFIG_PATH_PN, config.getPath());
        Thread.currentThread().setContextClassLoader(s_generic);
        ConfigStartup.init();
        s_aif = ServiceContext.createContext(new GenericCoreSession());
    }

    @AfterClass
    public static void stopEndpoint() {
        s_endpoint.stop();
    }

    /** The client classes are found as an application's are: through the thread's class loader. */
    @Before
    public void findGenericClient() {
        Thread.currentThread().setContextClassLoader(s_generic);
    }

    @Test
    public void operationsAreExecutedThroughTheGenericAndTheWebLogicClient() throws Exception {
        // With the generic loader the default resource's results come back under sum and greeting,
        // and the endpoint saw a UsernameToken.
        assertEquals(map("sum", 9), s_aif.executeOperation(ADD, map("a", 4, "b", 5), null));
        assertEquals(map("greeting", "Hello, Ann!"), s_aif.executeOperation(GREET, map("name", "Ann"), null));
        assertEquals("UsernameToken", CalculatorEndpoint.lastAuthentication(s_endpoint));

        // Switching the context class loader makes the call go through the WebLogic client, which
        // the endpoint sees as HTTP basic authentication.
        Thread.currentThread().setContextClassLoader(s_weblogic);
        assertEquals(map("sum", 3), s_aif.executeOperation(ADD, map("a", "1", "b", "2"), on("WebLogic")));
        assertEquals("basic", CalculatorEndpoint.lastAuthentication(s_endpoint));
    }

    @Test
    public void theVendorOfTheGenericClientIsOverriddenByTheSystemProperty() throws Exception {
        try {
            // With the vendor property set to WLS, the generic loader's client authenticates with
            // HTTP basic, as the WebLogic client does.
            System.setProperty("com.mellano.aif.jaxws.consumer.vendor", "WLS");
            assertEquals(map("sum", 5), s_aif.executeOperation(ADD, map("a", 2, "b", 3), on("Wls")));
            assertEquals("basic", CalculatorEndpoint.lastAuthentication(s_endpoint));
            // a vendor that doesn't exist leaves the generic configurator
            System.setProperty("com.mellano.aif.jaxws.consumer.vendor", "NONE");
            assertEquals(map("sum", 7), s_aif.executeOperation(ADD, map("a", 3, "b", 4), on("NoVendor")));
            assertEquals("UsernameToken", CalculatorEndpoint.lastAuthentication(s_endpoint));
        } finally {
            // Cleared in finally so the property can't leak into the other tests, which expect the
            // generic configurator.
            System.clearProperty("com.mellano.aif.jaxws.consumer.vendor");
        }
    }

    @Test
    public void aWrongPasswordOrNoTokenGivesTheEndpointsSecurityFault() throws Exception {
        try {
            // The wrong password draws the endpoint's FailedAuthentication fault.
            s_aif.executeOperation(ADD, map("a", 1, "b", 1), on("BadPassword"));
            fail("executed with a wrong password");
        } catch (SOAPFaultException e) {
            assertEquals("FailedAuthentication", e.getFault().getFaultCodeAsQName().getLocalPart());
        }
        // a resource without security sends no token, also after a call with one on the same thread
        assertEquals(map("sum", 2), s_aif.executeOperation(ADD, map("a", 1, "b", 1), null));
        try {
            // CalculatorOpen has no connection, so the endpoint gets no token and refuses with the
            // same fault code.
            s_aif.executeOperation(ADD, map("a", 1, "b", 1), on("Open"));
            fail("executed without a token");
        } catch (SOAPFaultException e) {
            assertEquals("FailedAuthentication", e.getFault().getFaultCodeAsQName().getLocalPart());
        }
    }

    @Test
    public void anEndpointThatIsNotThereIsNotAvailable() throws Exception {
        try {
            // The unused address is reported as ExternalSystemNotAvailableException naming the
            // resource and that address.
            s_aif.executeOperation(GREET, map("name", "Ann"), on("Down"));
            fail("executed without an endpoint");
        } catch (ExternalSystemNotAvailableException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("CalculatorDown") && e.getMessage().contains(s_down));
        }
    }
}
