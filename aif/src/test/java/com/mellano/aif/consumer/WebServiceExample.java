package com.mellano.aif.consumer;

import static com.mellano.aif.ToolRun.read;
import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mellano.aif.CalculatorExample;
import com.mellano.aif.ToolRun;
import com.mellano.aif.tools.ArchiveInstaller;
import com.mellano.aif.tools.CmdlnWsdlImporter;

/**
 * The web-service example: the service com.acme.calc.CalculatorEndpoint (operations add and greet) imported from
 * its WSDL as the interface com.acme.ws.Calculator, whose service names the resource Calculator, its operations
 * installed into an H2 operation store, and the configuration's web-service resources and their WS-Security
 * connections.
 */
public class WebServiceExample {
    public static final String INTERFACE = "com.acme.ws.Calculator";
    public static final String ADD = INTERFACE + ".add";
    public static final String GREET = INTERFACE + ".greet";
    /** The user and password the endpoint accepts. */
    public static final String USER = "calc";
    public static final String PASSWORD = "secret";

    /** A port of 127.0.0.1 that is free now. */
    public static int freePort() throws Exception {
        // Port 0 lets the system pick any free port on 127.0.0.1. The socket closes on return, so
        // the port is only known to have been free at that moment.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /**
     * Imports the WSDL into dir/rep (the importer's output into dir/out), names the resource Calculator on the
     * interface's service and installs the operations into a new store; returns the store's JDBC URL.
     */
    public static String importAndInstall(File dir, String wsdlUrl, String... importerOptions) throws Exception {
        // The relative paths rep and out are resolved for tools run with dir. mkdir's result is
        // ignored, so an existing rep is reused.
        new File(dir, "rep").mkdir();
        List<String> args = new ArrayList<String>(Arrays.asList("-wsdl", wsdlUrl, "-intf", INTERFACE, "-rep", "rep",
                "-outdir", "out"));
        args.addAll(Arrays.asList(importerOptions));
        ToolRun imported = ToolRun.run(dir, CmdlnWsdlImporter.class, args.toArray(new String[0]));
        // The tool's output is the assertion message, so a failing import shows what the tool
        // printed.
        assertEquals(imported.output, 0, imported.exitCode);
        File intf = new File(dir, "rep/com/acme/ws/Calculator/Calculator.intf");
        // The importer writes an empty ResourceName. Setting Calculator here makes the operations
        // run on the resource Calculator, to whose name on() appends a suffix.
        write(intf, read(intf).replace("ResourceName=\"\"", "ResourceName=\"Calculator\""));

        String url = CalculatorExample.jdbcUrl(dir);
        CalculatorExample.createStore(url);
        ToolRun install = ToolRun.run(dir, ArchiveInstaller.class, "-rep", "rep", "-intf", INTERFACE,
                "-jdbcdriver", "org.h2.Driver", "-jdbcurl", url, "-user", "sa", "-password", "sa");
        assertEquals(install.output, 0, install.exitCode);
        return url;
    }

    /** A WebService node of Aif/Resources; wsdlLocation and connection may be null. */
    public static String resource(String name, String serviceUrl, String wsdlLocation, String connection) {
        // A null wsdlLocation or connection leaves out its element entirely.
        return "      <WebService>\n        <Name>" + name + "</Name>\n        <ServiceUrl>" + serviceUrl + "</ServiceUrl>\n"
                + (wsdlLocation == null ? "" : "        <WsdlLocation>" + wsdlLocation + "</WsdlLocation>\n")
                + (connection == null ? "" : "        <Connection>" + connection + "</Connection>\n") + "      </WebService>\n";
    }

    /** A WSConnection node of Aif/Connections: the sender's and the receiver's configuration, and more. */
    public static String connection(String name, String sender, String receiver, String more) {
        return "      <WSConnection>\n        <Name>" + name + "</Name>\n        <senderConfiguration>" + sender
                + "</senderConfiguration>\n        <receiverConfiguration>" + receiver + "</receiverConfiguration>\n"
                + more + "      </WSConnection>\n";
    }

    /** A sender's configuration sending a UsernameToken of the user. */
    public static String usernameToken(String user, String password) {
        return "<Action>Authenticate</Action><User><Type>ProxyUser</Type><Name>" + user + "</Name><Password>" + password
                + "</Password></User>";
    }

    /** A configuration file of the store (a JDBC URL) and of the resources and connections. */
    public static String configuration(String store, String resources, String connections) {
        return CalculatorExample.configuration(store, "", "    <Resources>\n" + resources + "    </Resources>\n"
                + "    <Connections>\n" + connections + "    </Connections>\n");
    }

    /** Operation information executing an operation with the resource Calculator + suffix. */
    public static OperationInfo on(String suffix) {
        // For example, on("Signed") runs the operation on the resource CalculatorSigned.
        OperationInfo info = new OperationInfo();
        info.setResourceNameSuffix(suffix);
        return info;
    }

    /**
     * Entries alternate key and value. An odd count throws ArrayIndexOutOfBoundsException, a key
     * that isn't a String throws ClassCastException, and a repeated key keeps its last value.
     */
    public static Map<String, Object> map(Object... entries) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < entries.length; i += 2) {
            map.put((String) entries[i], entries[i + 1]);
        }
        return map;
    }
}
