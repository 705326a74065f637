/*
 * Deploys the generated provider example with JmsSoapEnabled switched on, publishes the
 * calculator's JAX-WS endpoint at a free local address and starts the SOAP-enabled message bean on
 * the provider queue, all once for the class. invoke wraps a body in a SOAP envelope and sends it
 * through SoapInvoke, whose service name in OperationInfo picks the JMS dialect, then returns the
 * raw response text. Tests check responses and faults per dialect, that AIF's own JMS operations
 * still work, and that the compressed dialect refuses foreign objects.
 */
package com.mellano.aif.provider.soap;

import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InvalidClassException;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.ws.Endpoint;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mellano.awsi.wstunneling.server.J2EEContainerAwsiServletInvoker;
import mellano.core.GenericCoreSession;

import com.mellano.aif.CalculatorExample;
import com.mellano.aif.consumer.OperationInfo;
import com.mellano.aif.consumer.ServiceContext;
import com.mellano.aif.provider.ConfigStartup;
import com.mellano.aif.provider.EjbHost;
import com.mellano.aif.provider.ProviderExample;
import com.mellano.aif.provider.soap.soapinvoke.SoapInvoke;

/**
 * AifSoapEnabledOperationMessageBean on the provider queue with Aif/Provider/JmsSoapEnabled: a SOAP request sent in
 * each SOAP over JMS dialect (by the consumer, through SoapInvoke's JMS service of that dialect) is handed by
 * SoapInvoke's SynchSoapInvokerCustomAdapter to the calculator's web service (the generated JAX-WS endpoint, published
 * on 127.0.0.1 as the container's local web service) and its SOAP response or fault comes back in the same dialect.
 */
public class AifSoapEnabledOperationMessageBeanTest {

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    private static URLClassLoader s_application;
    private static EjbHost s_host;
    private static Endpoint s_endpoint;
    private static ServiceContext s_aif;

    @BeforeClass
    public static void deployAndStart() throws Exception {
        File dir = s_tmp.getRoot();
        ProviderExample.writeRepository(dir);
        s_application = ProviderExample.generate(dir);
        String url = ProviderExample.install(dir);
        // Adds the JaxWs and error handler elements; the error handler shapes the fault string
        // checked in failuresComeBackAsSoapFaults.
        File config = write(new File(dir, "aif.xml"), ProviderExample.configuration(url,
                "      <JmsSoapEnabled type=\"boolean\">true</JmsSoapEnabled>\n", "    <JaxWs/>\n" + ProviderExample.ERROR_HANDLER));
        // Read by ConfigStartup.init below, so it is set first.
        System.setProperty(ConfigStartup.CONFIG_PATH_PN, config.getPath());

        String address = ProviderExample.freeAddress();
        // The base URL is the endpoint address without the service path, so a bare service name
        // resolves against it.
        System.setProperty(J2EEContainerAwsiServletInvoker.BASE_URL_PROPERTY, address.replace(ProviderExample.WS_SERVICE, ""));
        s_endpoint = ProviderExample.publish(s_application, address);
        s_host = EjbHost.start(s_application, ProviderExample.PROVIDER_QUEUE, AifSoapEnabledOperationMessageBean.class);
        ConfigStartup.init();
        s_aif = ServiceContext.createContext(new GenericCoreSession());
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null checks cover a setup that failed partway.
        if (s_host != null) {
            s_host.stop();
        }
        if (s_endpoint != null) {
            s_endpoint.stop();
        }
    }

    @Before
    public void findApplicationClasses() {
        Thread.currentThread().setContextClassLoader(s_application);
    }

    /** Sends the SOAP body to the service through the dialect, returns the SOAP response. */
    private static String invoke(String dialect, String service, String body) {
        // The request's service name is the target web service, either a name relative to the base
        // URL or an absolute URL.
        SoapRequest request = new SoapRequest();
        request.setServiceName(service);
        request.setSoapBody("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + body + "</soapenv:Body></soapenv:Envelope>");
        OperationInfo info = new OperationInfo();
        // Here the service name selects the JMS dialect, not the web service.
        info.setServiceName(dialect);
        return ((SoapInvoke) s_aif.createBusinessInterface(SoapInvoke.class, info)).execute(request);
    }

    private static String calculator(String operation, String parameters) {
        // calculator("add", "<a>7</a><b>5</b>") gives "<c:add
        // xmlns:c=\"…\"><a>7</a><b>5</b></c:add>" in the example's namespace.
        return "<c:" + operation + " xmlns:c=\"" + ProviderExample.WS_NAMESPACE + "\">" + parameters + "</c:" + operation + ">";
    }

    @Test
    public void eachDialectCarriesTheRequestToTheWebServiceAndItsResponseBack() throws Exception {
        for (String dialect : ProviderExample.SOAP_DIALECTS) {
            // 7 + 5 gives sum 12 in every dialect.
            String response = invoke(dialect, ProviderExample.WS_SERVICE, calculator("add", "<a>7</a><b>5</b>"));
            assertTrue(dialect + ": " + response, response.contains("<sum>12</sum>"));
        }
        // AIF's own operation messages still reach the operations
        OperationInfo overJms = new OperationInfo();
        overJms.setServiceName("Jms");
        Map<String, Object> inputs = new HashMap<String, Object>();
        inputs.put("a", 7);
        // Only a is sent, and the sum is 17, a plus 10.
        assertEquals(17, s_aif.executeOperation(CalculatorExample.ADD, inputs, overJms).get("sum"));
    }

    @Test
    public void failuresComeBackAsSoapFaults() throws Exception {
        // the web service's fault (the provider's error handler names the error)
        for (String dialect : new String[] {"W3CTextMessageDialect", "WASBytesMessageDialect"}) {
            // A text-message and a bytes-message dialect both carry the web service's fault back.
            String fault = invoke(dialect, ProviderExample.WS_SERVICE, calculator("divide", "<dividend>7</dividend><divisor>0</divisor>"));
            assertTrue(fault, fault.contains("<faultstring>" + CalculatorExample.DIVIDE + ": 7 divis\u00e9 par z\u00e9ro</faultstring>"));
        }
        // the bean's fault when the service can't be reached
        String fault = invoke("WLBytesMessageDialect", "http://127.0.0.1:1/" + ProviderExample.WS_SERVICE, calculator("add", "<a>1</a>"));
        assertTrue(fault, fault.contains("<faultcode>soapenv:Server.userException</faultcode>"));
        assertTrue(fault, fault.contains("Connection refused"));
    }

    @Test
    public void aCompressedPayloadIsReadOnlyAsTheDialectsOwnObjects() throws Exception {
        AifJmsCompressedBinarySoapDialect dialect = new AifJmsCompressedBinarySoapDialect();
        try {
            // A Date is packed in the dialect's format; reading it back fails with
            // InvalidClassException instead of returning the object.
            dialect.fromMessageObject(dialect.pack(new java.util.Date(0)));
            fail("a Date was read from the compressed payload");
        } catch (InvalidClassException e) {
            // refused before the object is made
        }
    }
}
