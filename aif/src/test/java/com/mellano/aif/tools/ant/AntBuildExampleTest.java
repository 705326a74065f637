package com.mellano.aif.tools.ant;

import static com.mellano.aif.ToolRun.compile;
import static com.mellano.aif.ToolRun.read;
import static com.mellano.aif.ToolRun.write;
import static com.mellano.aif.tools.GenRepository.ORDERS;
import static com.mellano.aif.tools.GenRepository.javaFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import org.apache.tools.ant.Main;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.aif.ToolRun;
import com.mellano.aif.tools.GenRepository;

/**
 * The example build file (examples/build.xml) run in Ant as a user runs it: each target's task hands its
 * attributes and nested elements to its tool, which writes its output.
 */
public class AntBuildExampleTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private File m_dir;

    /** Runs the targets of the example in Ant, with a folder of the user's classes first on the class path. */
    private ToolRun ant(File classes, String... targetsAndProperties) throws Exception {
        // Resolved against the test's working directory and made canonical, so Ant gets the same
        // file whatever folder it runs in.
        List<String> args = new ArrayList<String>(Arrays.asList("-f", new File("../examples/build.xml").getCanonicalPath()));
        args.addAll(Arrays.asList(targetsAndProperties));
        // classes is null when the targets load no user classes.
        return ToolRun.runWith(m_dir, classes, Main.class, args.toArray(new String[0]));
    }

    private File file(String path) {
        return new File(m_dir, path);
    }

    /**
     * Fails the test when the entry is missing; otherwise returns its content read as UTF-8.
     */
    private static String entry(File zip, String name) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(name + " in " + zip, z.getEntry(name));
            return new String(z.getInputStream(z.getEntry(name)).readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void everyTargetRunsItsToolInAnt() throws Exception {
        m_dir = m_tmp.getRoot();
        String rep = GenRepository.build(m_dir).getPath();
        // Written under the folder passed to Ant as -Dproj.
        write(file("proj/.settings/com.mellano.aif.plugin.util.RepositoryPlugin.prefs"), "ValidTypes=\nIsMethod=true\n");
        // the classes the data map names and the class served as a web service
        File classes = file("classes");
        assertTrue(classes.mkdir());
        // with -g: java2jaxws takes the parameter names from the class files
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", classes.getPath(),
                write(file("src/demo/Customer.java"), "package demo;\npublic class Customer {\n  private long id;\n"
                        + "  public long getId() { return id; }\n  public void setId(long id) { this.id = id; }\n}\n").getPath(),
                write(file("src/demo/CustomerRec.java"), "package demo;\npublic class CustomerRec {\n  private String custId;\n"
                        + "  public String getCustId() { return custId; }\n  public void setCustId(String s) { custId = s; }\n}\n").getPath(),
                write(file("src/demo/Calculator.java"), "package demo;\npublic class Calculator {\n"
                        + "  public int add(int a, int b) { return a + b; }\n}\n").getPath()));
        // Maps Id of demo.Customer to CustId of demo.CustomerRec in both directions; with
        // -Dpackage=demo.maps the map lands in rep/demo/maps.
        write(file("CustomerMap.dat"), "addmember DataMap, \"CustomerMap\".\naddmember ValueMap, \"CustomerMap_1\".\n"
                + "DataMap:\"CustomerMap\".DomainClass := \"demo.Customer\";\n"
                + "DataMap:\"CustomerMap\".IntermediateClass := \"demo.CustomerRec\";\n"
                + "DataMap:\"CustomerMap\".Direction := bothCN;\n"
                + "DataMap:\"CustomerMap\".ValueMaps := ValueMap:\"CustomerMap_1\";\n"
                + "ValueMap:\"CustomerMap_1\".MapKind := pkMapCN;\nValueMap:\"CustomerMap_1\".Direction := bothCN;\n"
                + "ValueMap:\"CustomerMap_1\".DomainAtrs := \"Id\";\nValueMap:\"CustomerMap_1\".IntermediateAtrs := \"CustId\";\n%\n");
        // bind-jms takes the destination JNDI name jms/OpQueue from this file; the Provider's
        // reference climbs two levels to Aif.
        write(file("asc.xml"), "<AifProject><Aif><Provider><JMSResourceName type=\"reference\">"
                + "../../Resources/JmsQueue</JMSResourceName></Provider><Resources><JmsQueue><Name>ProviderQueue</Name>"
                + "<JmsConnFactoryJndiName>jms/Factory</JmsConnFactoryJndiName>"
                + "<JmsDestinationJndiName>jms/OpQueue</JmsDestinationJndiName></JmsQueue></Resources></Aif></AifProject>");
        File out = file("out");
        // Where model2wsdl writes for the interface ORDERS; document-wsdl and bind-jms read it
        // through -Dwsdl.
        File wsdl = new File(out, ORDERS + "/OrderServiceService.wsdl");

        // the data-type generator (run by generate-datatypes and inside model2wsdl) leaves its output folder in the
        // AIF configuration, where the generators run after it in the same JVM then write: these run before it
        ToolRun run = ant(classes, "export-sdk", "export-library", "import-datamap", "generate-datamaps",
                "generate-artifacts", "java2jaxws", "model2wsdl", "document-wsdl", "bind-jms", "generate-datatypes",
                "-Drep=" + rep, "-Dout=" + out, "-Dproj=" + file("proj"), "-Dintf=" + ORDERS,
                "-Ddat=" + file("CustomerMap.dat"), "-Dpackage=demo.maps", "-Dpojo=demo.Calculator", "-Dwsdl=" + wsdl,
                "-Dasc=" + file("asc.xml"));
        assertEquals(run.output, 0, run.exitCode);
        // export-sdk, export-library: the model, and the library at its customization level
        entry(new File(out, "model.sar"), "com/acme/types/Customer.type");
        assertTrue(entry(new File(out, "library.sar"), "com/acme/orders/OrderService/OrderService.intf")
                .contains("CustomizationLevel=\"-100\""));
        // import-datamap, generate-datamaps: the map in its package, its applier and the XML description
        assertTrue(new File(rep, "demo/maps/CustomerMap.dmap").isFile());
        assertTrue(new File(out, "demo/maps/valuemap/ApplierClsFor_CustomerMap.java").isFile());
        assertTrue(read(new File(out, "xml/datamaps.xml")).contains("CustomerMap"));
        // generate-datatypes, generate-artifacts: the data types; the named artifacts of the named interface only
        assertTrue(read(new File(out, "com/acme/types/Customer.java")).contains("setName("));
        assertTrue(read(new File(out, "com/acme/orders/OrderService.java")).contains("getOrder(long orderId)"));
        assertTrue(new File(out, "com/acme/orders/OrderServiceGetOrderResults.java").isFile());
        // generate-artifacts writes only what the example names: no EJB code, and nothing under
        // com/acme/customers.
        assertFalse(new File(out, "com/acme/orders/ejb").exists());
        assertFalse(new File(out, "com/acme/customers").exists());
        // java2jaxws: the class's interface in the repository, its endpoint in the output
        assertTrue(new File(rep, "demo/Calculator/add.oper").isFile());
        assertTrue(read(new File(out, "WEB-INF/sun-jaxws.xml")).contains("demo.ws.calculator.CalculatorSEI"));
        // model2wsdl, document-wsdl, bind-jms
        assertTrue(read(wsdl).contains("name=\"getOrder\""));
        assertTrue(read(new File(out, "OrderServiceService.wsdl")).contains("Places and looks up orders."));
        String jms = read(new File(out, "jms.wsdl"));
        assertTrue(jms, jms.contains("OrderService_JMSBinding") && jms.contains("jms/OpQueue"));

        // import-model: the exported model into an empty repository; jar-artifacts: its compiled classes
        File gencls = file("gencls");
        // jar-artifacts packs classes that are already compiled, so the generated sources are
        // compiled here and passed as -Dclasses.
        compile(gencls, javaFiles(new File(out, "com")));
        File rep2 = file("rep2");
        assertTrue(rep2.mkdir());
        // A second Ant run: these targets load no user classes.
        run = ant(null, "import-model", "jar-artifacts", "-Drep=" + rep2, "-Dout=" + out,
                "-Dsar=" + new File(out, "model.sar"), "-Dclasses=" + gencls);
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(new File(rep2, "com/acme/orders/OrderService/getOrder.oper").isFile());
        entry(new File(out, "provider.jar"), "com/acme/orders/OrderService.class");
        entry(new File(out, "consumer.jar"), "com/acme/types/Order.class");
    }

    @Test
    public void aTaskThatRefusesItsInputFailsTheBuild() throws Exception {
        m_dir = m_tmp.getRoot();
        // An empty map file, so the run can fail on the package name alone.
        write(file("Map.dat"), "%\n");
        ToolRun run = ant(null, "import-datamap", "-Drep=" + file("rep"), "-Dout=" + file("out"),
                "-Ddat=" + file("Map.dat"), "-Dpackage=demo-maps");
        assertEquals(run.output, 1, run.exitCode);
        assertTrue(run.output, run.output.contains("BUILD FAILED") && run.output.contains("The package name demo-maps is not valid."));
        // The package name is checked before the repository folder is created.
        assertFalse(file("rep").exists());
    }
}
