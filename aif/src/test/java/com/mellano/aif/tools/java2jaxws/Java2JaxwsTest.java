/*
 * Tests the tool that turns a compiled class of package demo into a repository interface, adapter
 * classes, a JAX-WS endpoint and, optionally, a resource entry in a configuration file. The
 * operations come either from an XML descriptor given with -desc or from a class named with
 * -class. Each test compiles its class with compileClass, runs Main with those classes, and checks
 * the files written. The first test then compiles the generated sources against the same classes
 * to show they build.
 */
package com.mellano.aif.tools.java2jaxws;

import static com.mellano.aif.ToolRun.compile;
import static com.mellano.aif.ToolRun.read;
import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.aif.ToolRun;

public class Java2JaxwsTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /** Compiles one class of package demo into dir/classes. */
    private File compileClass(File dir, String name, String body) throws Exception {
        // The source goes to src/demo/<name>.java with body placed inside the class. Classes are
        // written to dir/classes, which is returned for the tool's class path.
        File src = write(new File(dir, "src/demo/" + name + ".java"), "package demo;\npublic class " + name + " {\n"
                + body + "}\n");
        File classes = new File(dir, "classes");
        compile(classes, Arrays.asList(src));
        return classes;
    }

    /**
     * Collects every .java file below dir, at any depth. Files.walk keeps directory handles open,
     * so the stream is closed by try-with-resources.
     */
    private static List<File> javaFiles(File dir) throws Exception {
        try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
            return s.filter(p -> p.toString().endsWith(".java")).map(java.nio.file.Path::toFile)
                    .collect(Collectors.toList());
        }
    }

    @Test
    public void descriptorOfAPojoBecomesAnInterfaceAnEndpointAndAConfiguredResource() throws Exception {
        File dir = m_tmp.getRoot();
        File classes = compileClass(dir, "Calculator", "  public int add(int a, int b) { return a + b; }\n"
                + "  public String greet(String name) { return \"Hello \" + name; }\n"
                + "  public int twice(int a) { return 2 * a; }\n  public void reset() { }\n");
        // add is listed as it is. greet is renamed sayHello and given a String parameter class.
        // twice is renamed doubled with no parameter list. reset is left out, so it must get no
        // operation.
        write(new File(dir, "calc.xml"), "<jaxws-descriptor xmlns=\"http://tools.example/aif/tools/java2jaxws/descriptor\">\n"
                + "  <java-class>demo.Calculator</java-class>\n  <operation name=\"add\"/>\n"
                + "  <operation name=\"greet\" ws-name=\"sayHello\"><parameter class=\"java.lang.String\"/></operation>\n"
                + "  <operation name=\"twice\" ws-name=\"doubled\"/>\n"
                + "</jaxws-descriptor>\n");
        // The configuration starts with empty Resources; the tool is expected to add its resource
        // entry to this file in place.
        write(new File(dir, "config.xml"), "<AifProject><Aif><Resources/></Aif></AifProject>\n");

        ToolRun run = ToolRun.runWith(dir, classes, Main.class, "-desc", "calc.xml", "-rep", "rep", "-out", "out",
                "-conf", "config.xml");
        assertEquals(run.output, 0, run.exitCode);

        File intf = new File(dir, "rep/demo/Calculator");
        assertTrue(read(new File(intf, "Calculator.intf")).contains("ProviderProfile=\"Service/Custom Adapter Implementation\""));
        assertTrue(new File(intf, "add.oper").isFile());
        // The operation file and the adapter class take the web service name: Calculator +
        // SayHello + Adapter, in package demo.adapters.
        assertTrue(read(new File(intf, "sayHello.oper")).contains("ClassName=\"demo.adapters.CalculatorSayHelloAdapter\""));
        assertFalse("reset is not in the descriptor", new File(intf, "reset.oper").exists());

        File out = new File(dir, "out");
        // The renamed adapter still calls the class's original method greet.
        assertTrue(read(new File(out, "demo/adapters/CalculatorSayHelloAdapter.java")).contains("impl.greet("));
        // The endpoint interface goes in package demo.ws plus the lowercased class name, and is
        // named <class>SEI.
        String sei = read(new File(out, "demo/ws/calculator/CalculatorSEI.java"));
        assertTrue(sei.contains("operationName = \"sayHello\""));
        // a web service name is kept for an operation that lists no parameters
        assertTrue(sei.contains("operationName = \"doubled\""));
        assertTrue(read(new File(out, "WEB-INF/sun-jaxws.xml")).contains("demo.ws.calculator.CalculatorSEI"));
        compile(new File(dir, "gencls"), javaFiles(out), classes);

        // The resource entry added to config.xml is named <class>_WS_Service.
        assertTrue(read(new File(dir, "config.xml")).contains("<Name>demo.Calculator_WS_Service</Name>"));
    }

    @Test
    public void overloadedMethodsAreRenamedUnlessFailOnOverloaded() throws Exception {
        File dir = m_tmp.getRoot();
        File classes = compileClass(dir, "Catalog", "  public String find(int id) { return null; }\n"
                + "  public String find(String name) { return null; }\n  public int count() { return 0; }\n");

        // Without a descriptor, the overloads find(int) and find(String) get the capitalised
        // parameter type appended (findInt, findString), while the adapter still calls find.
        ToolRun run = ToolRun.runWith(dir, classes, Main.class, "-class", "demo.Catalog", "-rep", "rep", "-out", "out");
        assertEquals(run.output, 0, run.exitCode);
        File intf = new File(dir, "rep/demo/Catalog");
        assertTrue(new File(intf, "findInt.oper").isFile());
        assertTrue(new File(intf, "findString.oper").isFile());
        assertTrue(read(new File(dir, "out/demo/adapters/CatalogFindIntAdapter.java")).contains("impl.find("));

        // A separate rep2 and out2 keep the first run's files from hiding what this run writes.
        // With -failOnOverloaded, the run must fail, name find in its output, and write nothing
        // for Catalog.
        ToolRun strict = ToolRun.runWith(dir, classes, Main.class, "-class", "demo.Catalog", "-rep", "rep2",
                "-out", "out2", "-failOnOverloaded");
        assertNotEquals(strict.output, 0, strict.exitCode);
        assertTrue(strict.output, strict.output.contains("The web service name find"));
        assertFalse(new File(dir, "rep2/demo/Catalog").exists());
    }
}
