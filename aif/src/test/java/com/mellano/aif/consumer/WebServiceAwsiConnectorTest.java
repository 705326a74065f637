/*
 * Publishes a SOAP calculator endpoint and executes its operations through AIF's AWSI client under
 * each WS-Security setting. Class setup generates an RSA key pair with the JRE's keytool and
 * publishes the endpoint with that keystore. It then imports the endpoint's WSDL, installs the
 * operations and loads the generated client jar in its own class loader. The configuration it
 * writes has six resources whose connections choose a UsernameToken, a signature, encryption, a
 * wrong password or a response token that won't match. ConfigStartup.init reads that
 * configuration, one ServiceContext serves every test, and each test first makes the client loader
 * current.
 */
package com.mellano.aif.consumer;

import static com.mellano.aif.ToolRun.write;
import static com.mellano.aif.consumer.WebServiceExample.ADD;
import static com.mellano.aif.consumer.WebServiceExample.GREET;
import static com.mellano.aif.consumer.WebServiceExample.PASSWORD;
import static com.mellano.aif.consumer.WebServiceExample.USER;
import static com.mellano.aif.consumer.WebServiceExample.connection;
import static com.mellano.aif.consumer.WebServiceExample.map;
import static com.mellano.aif.consumer.WebServiceExample.on;
import static com.mellano.aif.consumer.WebServiceExample.resource;
import static com.mellano.aif.consumer.WebServiceExample.usernameToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;

import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mellano.core.GenericCoreSession;

import com.acme.calc.CalculatorEndpoint;
import com.mellano.aif.provider.ConfigStartup;

/**
 * Operations of a WSDL imported with its AWSI client proxy, executed by WebServiceAwsiConnector against the
 * calculator endpoint, with the WS-Security of the resource's connection: a UsernameToken sent and one checked on the
 * responses, a signature made with the key of the private key configuration and the response's signature checked
 * with the public key configuration, or the body encrypted for the public key configuration's certificate and the
 * response decrypted with the private key configuration's key.
 */
public class WebServiceAwsiConnectorTest {

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    /**
     * Published in setup and stopped by stopEndpoint.
     */
    private static Endpoint s_endpoint;
    private static ClassLoader s_client;
    /**
     * An address on a port found free but never published on, used by CalculatorDown.
     */
    private static String s_down;
    private static ServiceContext s_aif;

    @BeforeClass
    public static void importInstallAndStart() throws Exception {
        File dir = s_tmp.getRoot();
        File keys = new File(dir, "client.p12");
        // Creates the RSA pair under alias client in a PKCS12 file, with one password for store
        // and key; setup stops unless keytool exits with 0.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=client", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "keys-pw", "-keypass", "keys-pw").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The endpoint is given the same keystore that both key configurations of the client point
        // at, so both sides hold the one key pair.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            keyStore.load(in, "keys-pw".toCharArray());
        }

        int port = WebServiceExample.freePort();
        String address = "http://127.0.0.1:" + port + "/calc";
        s_endpoint = CalculatorEndpoint.publish(port, USER, PASSWORD, keyStore, "keys-pw");
        // The WSDL is fetched from the running endpoint, so the endpoint must be published before
        // this import.
        String store = WebServiceExample.importAndInstall(dir, address + "?wsdl");
        File jar = new File(dir, "out/ws_consumer_libs/awsi/awsi_com.acme.ws.Calculator_consumer.jar");
        // The AWSI client jar written by the importer, loaded with the test classes' loader as its
        // parent.
        s_client = new URLClassLoader(new URL[] {jar.toURI().toURL()}, WebServiceAwsiConnectorTest.class.getClassLoader());

        s_down = "http://127.0.0.1:" + WebServiceExample.freePort() + "/calc";
        // A receiver configuration expecting SERVICE_USER's UsernameToken on responses; %s becomes
        // PASSWORD for the trusted connection and other for Untrusted.
        String responseToken = "<Action>Authenticate</Action><Users><name>" + CalculatorEndpoint.SERVICE_USER
                + "</name><password>%s</password></Users>";
        String keyConfigurations = "";
        // Both key configurations name the same file, alias and passwords; they are appended as
        // the extra part of the Signed and Encrypted connections.
        for (String kind : new String[] {"PrivateKeyConfiguration", "PublicKeyConfiguration"}) {
            keyConfigurations += "        <" + kind + "><keyStoreFile>" + keys.getPath() + "</keyStoreFile>"
                    + "<keyStorePassword>keys-pw</keyStorePassword><keyStoreAlias>client</keyStoreAlias>"
                    + "<keyStoreKeyPassword>keys-pw</keyStoreKeyPassword></" + kind + ">\n";
        }
        // All resources except CalculatorDown share the endpoint's address; each test picks one by
        // the suffix passed to on, and a null operation info uses Calculator.
        File config = write(new File(dir, "aif.xml"), WebServiceExample.configuration(store,
                resource("Calculator", address, null, "CalculatorSecurity")
                + resource("CalculatorSigned", address, null, "Signed")
                + resource("CalculatorEncrypted", address, null, "Encrypted")
                + resource("CalculatorBadPassword", address, null, "BadPassword")
                + resource("CalculatorUntrusted", address, null, "Untrusted")
                + resource("CalculatorDown", s_down, null, "CalculatorSecurity"),
                connection("CalculatorSecurity", usernameToken(USER, PASSWORD), String.format(responseToken, PASSWORD), "")
                + connection("Signed", "<Action>Signature</Action><signatureKeyIdentifier>DirectReference"
                        + "</signatureKeyIdentifier><User><Type>ProxyUser</Type></User>", "<Action>Signature</Action>",
                        keyConfigurations)
                + connection("Encrypted", "<Action>Encrypt</Action><encriptionKeyIdentifier>SKIKeyIdentifier"
                        + "</encriptionKeyIdentifier><User><Type>ProxyUser</Type></User>", "<Action>Encrypt</Action>",
                        keyConfigurations)
                + connection("BadPassword", usernameToken(USER, "wrong"), "<Action>NoSecurity</Action>", "")
                + connection("Untrusted", usernameToken(USER, PASSWORD), String.format(responseToken, "other"), "")));
        // The configuration path is set, and the client loader made current, before
        // ConfigStartup.init runs.
        System.setProperty(ConfigStartup.CONFIG_PATH_PN, config.getPath());
        Thread.currentThread().setContextClassLoader(s_client);
        ConfigStartup.init();
        s_aif = ServiceContext.createContext(new GenericCoreSession());
    }

    @AfterClass
    public static void stopEndpoint() {
        // Stops the published endpoint after the last test.
        s_endpoint.stop();
    }

    /** The client classes are found as an application's are: through the thread's class loader. */
    @Before
    public void findClient() {
        Thread.currentThread().setContextClassLoader(s_client);
    }

    @Test
    public void operationsAreExecutedThroughTheAwsiClientWithAUsernameTokenASignatureOrEncryption() throws Exception {
        // With no operation info the Calculator resource sends a UsernameToken, and each result
        // comes back under retType.
        assertEquals(map("retType", 9), s_aif.executeOperation(ADD, map("a", 4, "b", 5), null));
        assertEquals(map("retType", "Hello, Ann!"), s_aif.executeOperation(GREET, map("name", "Ann"), null));
        assertEquals("UsernameToken", CalculatorEndpoint.lastAuthentication(s_endpoint));
        // The inputs 1 and 2 arrive as strings and still sum to 3; lastAuthentication reports how
        // the endpoint accepted the latest request.
        assertEquals(map("retType", 3), s_aif.executeOperation(ADD, map("a", "1", "b", "2"), on("Signed")));
        assertEquals("signature", CalculatorEndpoint.lastAuthentication(s_endpoint));
        assertEquals(map("retType", "Hello, Bo!"), s_aif.executeOperation(GREET, map("name", "Bo"), on("Encrypted")));
        assertEquals("encryption", CalculatorEndpoint.lastAuthentication(s_endpoint));
    }

    @Test
    public void aWrongPasswordGivesTheEndpointsSecurityFaultAndAnUntrustedResponseIsRefused() throws Exception {
        try {
            // The endpoint rejects the wrong password with a SOAP fault whose code has the local
            // part FailedAuthentication.
            s_aif.executeOperation(ADD, map("a", 1, "b", 1), on("BadPassword"));
            fail("executed with a wrong password");
        } catch (SOAPFaultException e) {
            assertEquals("FailedAuthentication", e.getFault().getFaultCodeAsQName().getLocalPart());
        }
        try {
            s_aif.executeOperation(ADD, map("a", 1, "b", 1), on("Untrusted"));
            fail("took a response whose token has another password");
        } catch (WebServiceException e) {
            // the endpoint took the request: the client refused the response, and AIF passes the refusal on
            assertFalse(e.toString(), e instanceof SOAPFaultException);
        }
    }

    @Test
    public void anEndpointThatIsNotThereIsNotAvailable() throws Exception {
        try {
            // With no endpoint at s_down, the failure is reported as
            // ExternalSystemNotAvailableException naming both the resource and its address.
            s_aif.executeOperation(GREET, map("name", "Ann"), on("Down"));
            fail("executed without an endpoint");
        } catch (ExternalSystemNotAvailableException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("CalculatorDown") && e.getMessage().contains(s_down));
        }
    }
}
