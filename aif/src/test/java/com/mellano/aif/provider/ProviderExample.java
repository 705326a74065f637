package com.mellano.aif.provider;

import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.rmi.server.RMISocketFactory;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.ws.Endpoint;

import com.mellano.aif.CalculatorExample;
import com.mellano.aif.ToolRun;
import com.mellano.aif.tools.ArchiveInstaller;
import com.mellano.aif.tools.ArtifactGenerator;

/**
 * The README's calculator offered by a provider: the interface com.acme.calc.Calculator with the services Local (the
 * example custom adapter com.acme.calc.CalculatorAdapter), Jms (AIF's operation messages on the provider queue) and WS
 * (its JAX-WS endpoint); each operation's implementation is configured (Aif/Implementation names its service). Also
 * the interfaces the provider side runs through: SoapInvoke (SOAP requests handed to the local web services) and
 * AbstractEventPublisher (events sent over the bridge queue, published by the target service).
 */
public class ProviderExample {
    /**
     * SOAP_INVOKE and EVENT_PUBLISHER go to the installer's -intf list next to the calculator.
     * Their repository folders under rep are these names with dots turned into slashes (see
     * writeRepository).
     */
    public static final String SOAP_INVOKE = "com.mellano.aif.provider.soap.soapinvoke.SoapInvoke";
    public static final String EVENT_PUBLISHER = "com.mellano.aif.notify.AbstractEventPublisher";
    /** The custom adapter of the events' target service (see EventPublisherContextTest). */
    public static final String EVENT_TARGET = "com.mellano.aif.notify.EventPublisherContextTest$TargetService";

    /** The queues of the EJB container (see EjbHost) and its connection factory, in its JNDI as openejb:Resource/name. */
    public static final String PROVIDER_QUEUE = "AifProviderQueue";
    public static final String BRIDGE_QUEUE = "AifBridgeQueue";
    public static final String CONNECTION_FACTORY = "AifConnectionFactory";

    /** The SOAP over JMS dialects (provider/soap), each a JMS service of SoapInvoke on the provider queue. */
    public static final String[] SOAP_DIALECTS = {"W3CTextMessageDialect", "W3CBytesMessageDialect", "WLTextMessageDialect",
        "WLBytesMessageDialect", "WASTextMessageDialect", "WASBytesMessageDialect", "AifJmsBinarySoapDialect",
        "AifJmsCompressedBinarySoapDialect"};

    /** The calculator's JAX-WS endpoint (generated), its service's name and namespace. */
    public static final String ENDPOINT = "com.acme.calc.ws.calculator.CalculatorSEI";
    public static final String WS_SERVICE = "CalculatorService";
    public static final String WS_NAMESPACE = "http://calculator.calc.acme.com";

    /** The provider's error handler (ExternalProviders/AppFramework, see ERROR_HANDLER): names a division by zero. */
    public static class DivisionErrors implements ErrorHandler {
        @Override
        public Exception handleError(Exception e, String opName, Map inputs, Map outputs, OperationContext context) {
            // Only an ArithmeticException is replaced. Its message, "opName: dividend divisé par
            // zéro", is the faultstring that AifSoapEnabledOperationMessageBeanTest matches, so
            // that assertion must change with this text.
            if (e instanceof ArithmeticException) {
                return new IllegalStateException(opName + ": " + inputs.get("dividend") + " divis\u00e9 par z\u00e9ro");
            }
            // Any other exception comes back unchanged.
            return e;
        }
    }

    /** The configuration node that gives the calculator's operations their error handler. */
    public static final String ERROR_HANDLER = "    <ExternalProviders>\n      <AppFramework>\n        <Key>UNKNOWN</Key>\n"
            + "        <ErrorHandlerClass>" + DivisionErrors.class.getName() + "</ErrorHandlerClass>\n"
            + "      </AppFramework>\n    </ExternalProviders>\n";

    /** Writes the three interfaces into dir/rep and returns that folder. */
    public static File writeRepository(File dir) throws IOException {
        File rep = new File(dir, "rep");
        // The calculator's folder is its package path followed by the interface name.
        File calc = new File(rep, "com/acme/calc/Calculator");
        // The Jms service uses the resource AifQueue, which configuration() declares as the
        // provider queue.
        write(new File(calc, "Calculator.intf"), "<Interface Version=\"2.0\" PrimaryProvider=\"UNKNOWN\" DefaultServiceName=\"Local\">\n"
                + "  <Services>\n    <Service Name=\"Local\"/>\n"
                + "    <JmsService Name=\"Jms\" ResourceName=\"AifQueue\" MessageHandler=\"com.mellano.aif.consumer.AifJmsMessageHandler\"/>\n"
                + "    <WebService Name=\"WS\" WStyle=\"wrapped-document-literal\"/>\n  </Services>\n"
                + artifacts() + "</Interface>\n");
        // b defaults to 10, so the tests' requests with only a=7 get sum 17.
        write(new File(calc, "add.oper"), calculatorOperation("add",
                "    <Input Name=\"a\" DataType=\"int\" Usage=\"Required\"/>\n"
                + "    <Input Name=\"b\" DataType=\"int\" DefaultValue=\"10\"/>\n",
                "    <Output Name=\"sum\" DataType=\"int\"/>\n"));
        // Both inputs are required. A divisor of 0 raises the ArithmeticException that
        // DivisionErrors names.
        write(new File(calc, "divide.oper"), calculatorOperation("divide",
                "    <Input Name=\"dividend\" DataType=\"int\" Usage=\"Required\"/>\n"
                + "    <Input Name=\"divisor\" DataType=\"int\" Usage=\"Required\"/>\n",
                "    <Output Name=\"quotient\" DataType=\"int\"/>\n    <Output Name=\"remainder\" DataType=\"int\"/>\n"));

        File soap = new File(rep, "com/mellano/aif/provider/soap/soapinvoke/SoapInvoke");
        StringBuilder services = new StringBuilder();
        StringBuilder bindings = new StringBuilder();
        // Each dialect gets a JmsService named after its message handler class under
        // com.mellano.aif.provider.soap, plus a matching JmsBinding on execute. All of them use
        // AifQueue, so the one bean on the provider queue receives every dialect. Callers choose
        // the dialect by service name.
        for (String dialect : SOAP_DIALECTS) {
            services.append("    <JmsService Name=\"").append(dialect).append("\" ResourceName=\"AifQueue\" MessageHandler=\"")
                    .append("com.mellano.aif.provider.soap.").append(dialect).append("\"/>\n");
            bindings.append("    <JmsBinding ServiceName=\"").append(dialect).append("\"/>\n");
        }
        write(new File(soap, "SoapInvoke.intf"), "<Interface Version=\"2.0\" PrimaryProvider=\"UNKNOWN\" DefaultServiceName=\"Local\">\n"
                + "  <Services>\n    <Service Name=\"Local\"/>\n" + services + "  </Services>\n</Interface>\n");
        String request = "    <Input Name=\"request\" DataType=\"com.mellano.aif.provider.soap.SoapRequest\" Usage=\"Required\"/>\n";
        // Only execute carries the JMS bindings. beginExecute is reached only through Local.
        write(new File(soap, "execute.oper"), operation(request, "    <Output Name=\"response\" DataType=\"java.lang.String\"/>\n",
                adapter("Local", "com.mellano.aif.provider.soap.soapinvoke.SynchSoapInvokerCustomAdapter", "") + bindings));
        write(new File(soap, "beginExecute.oper"), operation(request, "",
                adapter("Local", "com.mellano.aif.provider.soap.soapinvoke.AsynchSoapInvokerCustomAdapter", "")));

        File events = new File(rep, "com/mellano/aif/notify/AbstractEventPublisher");
        write(new File(events, "AbstractEventPublisher.intf"),
                "<Interface Version=\"2.0\" PrimaryProvider=\"UNKNOWN\" DefaultServiceName=\"Bridge\">\n"
                + "  <Services>\n    <Service Name=\"Bridge\"/>\n    <Service Name=\"Target\"/>\n  </Services>\n</Interface>\n");
        String guaranteed = "    <Input Name=\"guaranteedDelivery\" DataType=\"boolean\"/>\n";
        // Both event operations share these bindings. Bridge goes through BridgeAdapter with the
        // resource EventBridge, which configuration() declares. Target goes through EVENT_TARGET,
        // the service that EventBridge names as TargetService.
        String eventBindings = adapter("Bridge", "com.mellano.aif.notify.BridgeAdapter", "EventBridge") + adapter("Target", EVENT_TARGET, "");
        write(new File(events, "publishEvent.oper"), operation(
                "    <Input Name=\"event\" DataType=\"com.mellano.aif.notify.PublishedEvent\" Usage=\"Required\"/>\n" + guaranteed,
                "", eventBindings));
        write(new File(events, "publishEvents.oper"), operation(
                "    <Input Name=\"events\" DataType=\"com.mellano.aif.notify.PublishedEvent[]\" Usage=\"Required\"/>\n" + guaranteed,
                "", eventBindings));
        return rep;
    }

    /** The artifacts generated for the calculator: business interface, parameter blocks, JAX-WS endpoint. */
    private static String artifacts() {
        // This block is shared by the interface and by each calculator operation.
        return "  <GenerationData>\n    <Artifacts>\n      <Artifact Type=\"AIF\" Selected=\"true\"/>\n"
                + "      <Artifact Type=\"BusinessInterface\" Selected=\"true\"/>\n"
                + "      <Artifact Type=\"ParamsBlockInputs\" Selected=\"true\"/>\n"
                + "      <Artifact Type=\"ParamsBlockResults\" Selected=\"true\"/>\n"
                + "      <Artifact Type=\"JAXWS\" ServiceName=\"WS\" Selected=\"true\"/>\n"
                + "      <Artifact Type=\"JAXWSSei\" ServiceName=\"WS\" Selected=\"true\"/>\n"
                + "    </Artifacts>\n  </GenerationData>\n";
    }

    private static String calculatorOperation(String name, String inputs, String outputs) {
        // The Default implementation leaves ServiceName empty. The service it runs on comes from
        // configuration()'s Implementation node (Local).
        return "<Operation Version=\"2.0\" Status=\"DRAFT\">\n  <Inputs>\n" + inputs + "  </Inputs>\n  <Outputs>\n" + outputs
                + "  </Outputs>\n  <Bindings>\n"
                + "    <CustomAdapterBinding ServiceName=\"Local\" ClassName=\"com.acme.calc.CalculatorAdapter\"/>\n"
                + "    <JmsBinding ServiceName=\"Jms\"/>\n"
                + "    <WebServiceBinding ServiceName=\"WS\" MethodName=\"" + name + "\"/>\n"
                + "  </Bindings>\n  <Implementations>\n"
                + "    <Implementation Name=\"Default\" Configured=\"true\" ServiceName=\"\"/>\n"
                + "  </Implementations>\n" + artifacts() + "</Operation>\n";
    }

    private static String operation(String inputs, String outputs, String bindings) {
        return "<Operation Version=\"2.0\" Status=\"DRAFT\">\n  <Inputs>\n" + inputs + "  </Inputs>\n  <Outputs>\n" + outputs
                + "  </Outputs>\n  <Bindings>\n" + bindings + "  </Bindings>\n</Operation>\n";
    }

    private static String adapter(String service, String adapter, String resource) {
        return "    <CustomAdapterBinding ServiceName=\"" + service + "\" ClassName=\"" + adapter + "\" ResourceName=\""
                + resource + "\"/>\n";
    }

    /**
     * The application's classes: the calculator's business interface, parameter blocks and JAX-WS endpoint
     * (com.acme.calc.ws.calculator.CalculatorSEI), generated from the repository and compiled into dir/classes.
     */
    public static URLClassLoader generate(File dir) throws Exception {
        // Only these four artifact types are generated, and only for the calculator. rep and gen
        // are relative to dir, as writeRepository and the walk below expect.
        ToolRun gen = ToolRun.run(dir, ArtifactGenerator.class, "-rep", "rep", "-outdir", "gen",
                "-artf", "BusinessInterface:ParamsBlockInputs:ParamsBlockResults:JAXWSSei", "-intf", CalculatorExample.INTERFACE);
        // The tool's output is the failure message, so a failed run shows what the tool printed.
        assertEquals(gen.output, 0, gen.exitCode);
        List<File> sources = Files.walk(new File(dir, "gen").toPath()).filter(p -> p.toString().endsWith(".java"))
                .map(p -> p.toFile()).collect(Collectors.toList());
        File classes = new File(dir, "classes");
        ToolRun.compile(classes, sources);
        // The parent is this class's loader, so the generated classes resolve AIF and the test
        // classes. The caller owns the returned loader.
        return new URLClassLoader(new URL[] {classes.toURI().toURL()}, ProviderExample.class.getClassLoader());
    }

    /** The address of the calculator's web service on a free port of 127.0.0.1. */
    public static String freeAddress() throws IOException {
        // Port 0 takes any free port. The socket closes on return, so the endpoint can bind that
        // port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + free.getLocalPort() + "/" + WS_SERVICE;
        }
    }

    /** Makes RMI registries and connectors listen on 127.0.0.1 only; returns a free port there. */
    public static int loopbackRmiPort() throws IOException {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // A JVM can set the socket factory only once, and a second set throws. So it is set only
        // when none is. The test JVM and the EJB server JVM each call this method.
        if (RMISocketFactory.getSocketFactory() == null) {
            RMISocketFactory.setSocketFactory(new RMISocketFactory() {
                @Override
                public ServerSocket createServerSocket(int port) throws IOException {
                    // Server sockets are bound to the loopback address only, with a backlog of 50.
                    return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                }

                @Override
                public Socket createSocket(String host, int port) throws IOException {
                    return new Socket(host, port);
                }
            });
        }
        // This is a free port for the caller's RMI registry. It is free again once this socket
        // closes.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return free.getLocalPort();
        }
    }

    /**
     * Publishes the generated JAX-WS endpoint at the address with the JAX-WS RI (on the JDK's HTTP server); the
     * server's threads find the application's classes.
     */
    public static Endpoint publish(ClassLoader application, String address) throws Exception {
        // Set before publishing, because the HTTP server's threads inherit the context class
        // loader of the thread that creates them.
        Thread.currentThread().setContextClassLoader(application);
        // The endpoint class needs a public no-argument constructor.
        Object endpoint = application.loadClass(ENDPOINT).getDeclaredConstructor().newInstance();
        return Endpoint.publish(address, endpoint);
    }

    /** Creates the operation store in an H2 database of the folder and installs the interfaces; returns its URL. */
    public static String install(File dir) throws Exception {
        String url = CalculatorExample.jdbcUrl(dir);
        // The store's table must exist before installing. Without it the installer exits with 1
        // (see ArchiveInstallerTest).
        CalculatorExample.createStore(url);
        // The three interfaces are joined with ':' into one -intf option.
        ToolRun install = ToolRun.run(dir, ArchiveInstaller.class, "-rep", "rep",
                "-intf", CalculatorExample.INTERFACE + ":" + SOAP_INVOKE + ":" + EVENT_PUBLISHER,
                "-jdbcdriver", "org.h2.Driver", "-jdbcurl", url, "-user", "sa", "-password", "sa");
        assertEquals(install.output, 0, install.exitCode);
        return url;
    }

    /**
     * The provider's configuration file: the operation store, the JMS resources in the container's JNDI (AifQueue: the
     * provider queue, whose resource also carries the replies; BridgeQueue: the bridge queue), the provider node, the
     * implementations (the calculator's operations run on its service Local), the event bridge's resource; more is
     * added to the Aif node.
     */
    public static String configuration(String url, String provider, String more) {
        return CalculatorExample.configuration(url, "",
                "    <Resources>\n"
                + queue("AifQueue", PROVIDER_QUEUE) + queue("BridgeQueue", BRIDGE_QUEUE)
                + "      <EventBridge>\n        <Name>EventBridge</Name>\n        <JmsResource>BridgeQueue</JmsResource>\n"
                + "        <TargetService>Target</TargetService>\n      </EventBridge>\n"
                + "    </Resources>\n"
                + "    <Connections>\n      <Connection>\n        <Name>Broker</Name>\n        <ConnType>Anonymous</ConnType>\n"
                + "        <ProviderUrl>vm://localhost</ProviderUrl>\n      </Connection>\n    </Connections>\n"
                + "    <Provider>\n      <JMSResourceName type=\"reference\">../../Resources/JMSQUEUE[1]</JMSResourceName>\n"
                + provider + "    </Provider>\n"
                + "    <Implementation>\n      <ImplServices>\n        <Operation>" + CalculatorExample.INTERFACE
                + ".*</Operation>\n        <Service>Local</Service>\n      </ImplServices>\n    </Implementation>\n"
                + more);
    }

    private static String queue(String name, String queue) {
        // JNDI names take the openejb:Resource/ prefix that the container's JNDI uses.
        return "      <JMSQUEUE>\n        <Name>" + name + "</Name>\n        <Connection>Broker</Connection>\n"
                + "        <ContainerType>GENERIC</ContainerType>\n"
                + "        <JmsConnFactoryJndiName>openejb:Resource/" + CONNECTION_FACTORY + "</JmsConnFactoryJndiName>\n"
                + "        <JmsDestinationJndiName>openejb:Resource/" + queue + "</JmsDestinationJndiName>\n"
                + "        <ReceiveTimeout>10000</ReceiveTimeout>\n      </JMSQUEUE>\n";
    }
}
