package com.mellano.aif.consumer;

import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.mellano.aif.CalculatorExample;
import com.mellano.aif.ToolRun;
import com.mellano.aif.provider.ConfigStartup;
import com.mellano.aif.tools.ArchiveInstaller;
import com.mellano.aif.tools.CodeGenerator;

/**
 * The README's example of operations executed through a resource: the interface com.acme.calc.Calculator (as in
 * CalculatorExample: add with b defaulting to 10, divide giving quotient and remainder) bound to the services that
 * name the resources of a host, installed into an H2 operation store, and AIF started on a configuration whose
 * Resources and Connections nodes the test gives.
 */
public class ResourceExample {
    /**
     * The constants come from CalculatorExample, so both examples use the same interface and
     * operation names.
     */
    public static final String INTERFACE = CalculatorExample.INTERFACE;
    public static final String ADD = CalculatorExample.ADD;
    public static final String DIVIDE = CalculatorExample.DIVIDE;

    /** The inputs of add. */
    public static final String ADD_INPUTS = "    <Input Name=\"a\" DataType=\"int\" Usage=\"Required\"/>\n"
            + "    <Input Name=\"b\" DataType=\"int\" DefaultValue=\"10\"/>\n";
    public static final String ADD_OUTPUTS = "    <Output Name=\"sum\" DataType=\"int\"/>\n";
    public static final String DIVIDE_INPUTS = "    <Input Name=\"dividend\" DataType=\"int\" Usage=\"Required\"/>\n"
            + "    <Input Name=\"divisor\" DataType=\"int\" Usage=\"Required\"/>\n";
    public static final String DIVIDE_OUTPUTS = "    <Output Name=\"quotient\" DataType=\"int\"/>\n"
            + "    <Output Name=\"remainder\" DataType=\"int\"/>\n";

    /**
     * Writes the repository into dir/rep: the interface with the services (XML elements; the first one's name is
     * the default service) and the operations, name to operation XML.
     */
    public static File writeRepository(File dir, String services, Map<String, String> operations) throws Exception {
        File intf = new File(dir, "rep/com/acme/calc/Calculator");
        // (?s) lets . span lines and the lazy .*? stops at the first Name=" in the text, e.g.
        // <JmsService Name="Queue" ResourceName=...> gives Queue; if nothing matches, the whole
        // services text is kept unchanged.
        String defaultService = services.replaceFirst("(?s)^.*?Name=\"([^\"]*)\".*$", "$1");
        write(new File(intf, "Calculator.intf"), "<Interface Version=\"2.0\" PrimaryProvider=\"UNKNOWN\" DefaultServiceName=\""
                + defaultService + "\">\n  <Services>\n" + services + "  </Services>\n</Interface>\n");
        for (Map.Entry<String, String> oper : operations.entrySet()) {
            // Each operation goes to its own file, named after the map key with .oper appended.
            write(new File(intf, oper.getKey() + ".oper"), oper.getValue());
        }
        return new File(dir, "rep");
    }

    /** An operation with its inputs, outputs and bindings. */
    public static String operation(String inputs, String outputs, String bindings) {
        // The operation is written with Status DRAFT.
        return "<Operation Version=\"2.0\" Status=\"DRAFT\">\n  <Inputs>\n" + inputs + "  </Inputs>\n  <Outputs>\n" + outputs
                + "  </Outputs>\n  <Bindings>\n" + bindings + "  </Bindings>\n</Operation>\n";
    }

    /**
     * Generates the classes of the operations' inputs and results and compiles them into dir/classes, installs the
     * interface into a new store in dir, writes dir/aif.xml with the resources and connections (the children of the
     * Aif node's Resources and Connections) and starts AIF on it. The generated classes and the folders given are
     * put on the thread's class loader, which is returned.
     */
    public static ClassLoader start(File dir, String resources, String connections, File... classPath) throws Exception {
        // The tools run with dir as working folder, so gen and rep are relative to it; a non-zero
        // exit fails with the tool's output as the message.
        ToolRun gen = ToolRun.run(dir, CodeGenerator.class, "-outdir", "gen", "-rep", "rep", "-intf", INTERFACE);
        assertEquals(gen.output, 0, gen.exitCode);
        // Every .java file under gen is compiled, whatever package it was generated into.
        List<File> sources = Files.walk(new File(dir, "gen").toPath()).filter(p -> p.toString().endsWith(".java"))
                .map(p -> p.toFile()).collect(Collectors.toList());
        File classes = new File(dir, "classes");
        ToolRun.compile(classes, sources);

        String url = CalculatorExample.jdbcUrl(dir);
        // The store is created before the installer writes the interface into it.
        CalculatorExample.createStore(url);
        ToolRun install = ToolRun.run(dir, ArchiveInstaller.class, "-rep", "rep", "-intf", INTERFACE,
                "-jdbcdriver", "org.h2.Driver", "-jdbcurl", url, "-user", "sa", "-password", "sa");
        assertEquals(install.output, 0, install.exitCode);

        File config = write(new File(dir, "aif.xml"), CalculatorExample.configuration(url, "",
                "    <Resources>\n" + resources + "    </Resources>\n    <Connections>\n" + connections + "    </Connections>\n"));
        List<URL> path = new ArrayList<URL>();
        path.add(classes.toURI().toURL());
        for (File f : classPath) {
            path.add(f.toURI().toURL());
        }
        // The test's own class loader is the parent, so the generated classes see AIF's classes
        // and share them with the test.
        ClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), ResourceExample.class.getClassLoader());
        // The configuration path and the context class loader are set before init, which starts
        // AIF from that file.
        System.setProperty(ConfigStartup.CONFIG_PATH_PN, config.getPath());
        Thread.currentThread().setContextClassLoader(loader);
        ConfigStartup.init();
        return loader;
    }

    /** A resource node: its type (EJB, JMSQUEUE, JMSTOPIC, TUXEDO), name, connection and more children. */
    public static String resource(String type, String name, String connection, String more) {
        // The type is used as the element name, so it must be one of the resource node names.
        return "      <" + type + ">\n        <Name>" + name + "</Name>\n        <Connection>" + connection + "</Connection>\n"
                + more + "      </" + type + ">\n";
    }

    /** A connection node: its name, ConnType, ProviderUrl and more children. */
    public static String connection(String name, String connType, String providerUrl, String more) {
        return "      <Connection>\n        <Name>" + name + "</Name>\n        <ConnType>" + connType + "</ConnType>\n"
                + "        <ProviderUrl>" + providerUrl + "</ProviderUrl>\n" + more + "      </Connection>\n";
    }

    /** The RetryPolicy node of a connection. */
    public static String retryPolicy(int maxRetryCount, int retryWaitTime) {
        return "        <RetryPolicy>\n          <MaxRetryCount>" + maxRetryCount + "</MaxRetryCount>\n          <RetryWaitTime>"
                + retryWaitTime + "</RetryWaitTime>\n        </RetryPolicy>\n";
    }

    /** An OperationInfo that has the resource name of the binding's service take a suffix. */
    public static OperationInfo suffix(String resourceNameSuffix) {
        OperationInfo info = new OperationInfo();
        info.setResourceNameSuffix(resourceNameSuffix);
        return info;
    }

    public static Map<String, Object> map(Object... entries) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < entries.length; i += 2) {
            // Arguments alternate key, value: keys must be Strings, an odd count throws
            // ArrayIndexOutOfBoundsException, null values are kept and a repeated key keeps its
            // last value.
            map.put((String) entries[i], entries[i + 1]);
        }
        return map;
    }
}
