/*
 * Runs the code generation tools as a user would, on the repository that GenRepository builds, and
 * checks the files and jars they write as well as whether the generated sources compile. One
 * repository is built for the whole class in a class-wide temporary folder and is used through
 * s_rep. Tests that change a repository first build their own copy under the per-test folder.
 * Every tool run gets m_dir as its folder, so output names such as out resolve there. Compiled
 * classes go to m_dir/classes, which is also the folder ArtifactJarGenerator packs into provider
 * and consumer jars.
 */
package com.mellano.aif.tools;

import static com.mellano.aif.ToolRun.read;
import static com.mellano.aif.ToolRun.write;
import static com.mellano.aif.tools.GenRepository.CUSTOMERS;
import static com.mellano.aif.tools.GenRepository.ORDERS;
import static com.mellano.aif.tools.GenRepository.in;
import static com.mellano.aif.tools.GenRepository.javaFiles;
import static com.mellano.aif.tools.GenRepository.op;
import static com.mellano.aif.tools.GenRepository.out;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.aif.ToolRun;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.repository.FileRepository;

/**
 * The code generation jobs run as a user runs them, on the repository of {@link GenRepository}; what they
 * generate is compiled.
 */
public class CodeGenerationJobsTest {

    /**
     * Lives for the whole class and holds the shared repository and the Java sources of its data
     * types.
     */
    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * The folder of data type sources the shared repository was imported from; generated code
     * refers to these types, so it is compiled together with them.
     */
    private static File s_types;
    /**
     * Path of dir/rep as returned by GenRepository.build.
     */
    private static String s_rep;
    private File m_dir;

    @BeforeClass
    public static void buildRepository() throws Exception {
        s_rep = GenRepository.build(s_tmp.getRoot()).getPath();
        s_types = new File(s_tmp.getRoot(), "types");
    }

    @Before
    public void setUp() {
        m_dir = m_tmp.getRoot();
    }

    @Test
    public void artifactGeneratorWritesTheSelectedArtifactsOfTheInterfaces() throws Exception {
        // Both the artifact kinds and the interface ids are colon-separated lists.
        ok(ArtifactGenerator.class, "-rep", s_rep, "-outdir", "out", "-artf",
                "BusinessInterface:ParamsBlockInputs:ParamsBlockResults:EJB", "-intf", ORDERS + ":" + CUSTOMERS);
        assertFiles("out", "com/acme/orders/OrderService.java", "com/acme/orders/OrderServiceListOrdersResults.java",
                "com/acme/orders/ejb/OrderServiceBean.java", "META-INF/com.acme.orders.OrderService_ejb-jar.xml",
                "com/acme/customers/CustomerService.java", "com/acme/customers/CustomerServicePingResults.java");
        // no results block for an operation without outputs, no inputs block for one without inputs
        assertFalse(file("out/com/acme/orders/OrderServiceCancelOrderResults.java").exists());
        assertFalse(file("out/com/acme/customers/CustomerServicePingInputs.java").exists());
        // The checked fault that GenRepository gives getOrder appears as a throws clause naming
        // the fault's exception class.
        assertTrue(read(file("out/com/acme/orders/OrderService.java"))
                .contains("getOrder(long orderId) throws com.acme.types.OrderNotFoundException"));
        // Business interfaces, parameter blocks and EJB classes must compile together with the
        // data type sources they use.
        compile(s_types, file("out"));
    }

    @Test
    public void codeGeneratorWritesBusinessInterfacesAndParameterBlocks() throws Exception {
        // With no artifact option, CodeGenerator writes the business interfaces and the input and
        // result blocks.
        ok(CodeGenerator.class, "-outdir", "out", "-rep", s_rep, "-intf", ORDERS + ":" + CUSTOMERS);
        assertFiles("out", "com/acme/orders/OrderService.java", "com/acme/orders/OrderServiceCreateOrderInputs.java",
                "com/acme/orders/OrderServiceCreateOrderResults.java", "com/acme/customers/CustomerService.java");
        compile(s_types, file("out"));

        // -b turns the business interface off
        ok(CodeGenerator.class, "-outdir", "blocks", "-rep", s_rep, "-intf", ORDERS, "-b");
        assertFalse(file("blocks/com/acme/orders/OrderService.java").exists());
        assertTrue(file("blocks/com/acme/orders/OrderServiceCreateOrderInputs.java").exists());
    }

    @Test
    public void adtGeneratorWritesTheDataTypesOfTheRepository() throws Exception {
        // AdtGenerator reads its settings from this file under the project given by -projdir; here
        // ValidTypes is empty and IsMethod is true.
        write(file("proj/.settings/com.mellano.aif.plugin.util.RepositoryPlugin.prefs"), "ValidTypes=\nIsMethod=true\n");
        ok(AdtGenerator.class, "-projdir", "proj", "-repDir", s_rep, "-outdir", "out");
        // The generated type has a setter for each property, with a fully qualified parameter
        // type.
        assertTrue(read(file("out/com/acme/types/Customer.java")).contains("public void setName(java.lang.String"));
        assertTrue(file("out/com/acme/types/OrderNotFoundException.java").exists());
        // Compiled without s_types, since the output already contains the type classes themselves.
        compile(file("out"));

        // a project without the settings file
        assertTrue(file("noproj").mkdir());
        // A project folder without the settings file makes the tool exit with 1.
        assertEquals(1, ToolRun.run(m_dir, AdtGenerator.class, "-projdir", "noproj", "-repDir", s_rep, "-outdir", "out2").exitCode);
    }

    @Test
    public void artifactJarGeneratorPutsTheVersionedAndProviderClassesIntoTheProviderJarOnly() throws Exception {
        // Its own copy of the repository, in which the orders package has version v1.
        String rep = versionedRepository();
        ok(ArtifactGenerator.class, "-rep", rep, "-outdir", "gen", "-artf", "AIF:EJB", "-intf", ORDERS);
        // The classes land in m_dir/classes, which the next run reads as -classDir.
        compile(s_types, file("gen"));
        ok(ArtifactJarGenerator.class, "-rep", rep, "-classDir", "classes", "-providerJar", "./provider.jar",
                "-consumerJar", "./consumer.jar");
        Set<String> provider = entries("provider.jar");
        Set<String> consumer = entries("consumer.jar");
        // both: the data types, the generic parameter blocks, the versioned business and EJB client interfaces
        assertTrue(consumer.containsAll(Arrays.asList("com/acme/types/Order.class", "com/acme/orders/OrderServiceGetOrderInputs.class",
                "com/acme/orders/v1/OrderService.class", "com/acme/orders/v1/ejb/OrderServiceHome.class")));
        // Every consumer entry is also in the provider jar, so removing the consumer entries
        // leaves exactly what only the provider gets.
        assertTrue(provider.containsAll(consumer));
        // the provider only: the versioned parameter blocks and the bean
        provider.removeAll(consumer);
        // Eight entries: the v1 input blocks of all four operations, results blocks for every
        // operation except cancelOrder (which has no outputs), and the bean.
        assertEquals(new HashSet<String>(Arrays.asList("com/acme/orders/v1/OrderServiceCreateOrderInputs.class",
                "com/acme/orders/v1/OrderServiceCreateOrderResults.class", "com/acme/orders/v1/OrderServiceGetOrderInputs.class",
                "com/acme/orders/v1/OrderServiceGetOrderResults.class", "com/acme/orders/v1/OrderServiceCancelOrderInputs.class",
                "com/acme/orders/v1/OrderServiceListOrdersInputs.class", "com/acme/orders/v1/OrderServiceListOrdersResults.class",
                "com/acme/orders/v1/ejb/OrderServiceBean.class")), provider);

        // an AIF web-service consumer gets the versioned parameter blocks too
        ok(ArtifactJarGenerator.class, "-rep", rep, "-classDir", "classes", "-consumerJar", "./ws.jar", "-aifWsConsumer");
        Set<String> ws = entries("ws.jar");
        assertTrue(ws.contains("com/acme/orders/v1/OrderServiceGetOrderInputs.class"));
        assertFalse(ws.contains("com/acme/orders/v1/ejb/OrderServiceBean.class"));
    }

    @Test
    public void businessInterfaceAndParameterBlockGeneratorsRunInProcess() throws Exception {
        // Loaded through a FileRepository built from the path alone, with no generation model
        // provider.
        Interface orders = new FileRepository(s_rep).loadInterface(ORDERS);
        String out = file("out").getPath();
        // In-process mode calls the generators directly instead of starting a tool run, writing
        // into the same out folder.
        new BusinessInterfaceGen(BusinessInterfaceGen.MODE_INPROC).generateBusinessInterface(orders.getBusinessInterfaceName(), orders, out);
        new ParamGen(ParamGen.MODE_INPROC).generateParamBlocks(orders, out);
        assertFiles("out", "com/acme/orders/OrderService.java", "com/acme/orders/OrderServiceGetOrderInputs.java",
                "com/acme/orders/OrderServiceListOrdersResults.java");
        compile(s_types, file("out"));

        // an input that is no Java name is refused by both
        Interface bad = new Interface("com.acme.bad.BadService");
        // The hyphen in order-id makes it an invalid Java identifier.
        Operation get = op(bad, "get", in("order-id", "long"), out("found", "boolean"));
        try {
            // The business interface generator is given the whole interface, while ParamGen below
            // is given only the operation.
            new BusinessInterfaceGen(BusinessInterfaceGen.MODE_INPROC).generateBusinessInterface("com.acme.bad.BadService", bad, out);
            fail();
        } catch (InvalidBusIntException expected) {
        }
        try {
            new ParamGen(ParamGen.MODE_INPROC).generateParamBlocks(get, out);
            fail();
        } catch (InvalidOperException expected) {
        }
        // Neither refused call left a folder behind for the bad package.
        assertFalse(file("out/com/acme/bad").exists());
    }

    @Test
    public void operationsAreSelectedByInterfaceOrByOperation() throws Exception {
        // Operation ids have the form interface.operation, and interface.* selects every operation
        // of that interface. Here that is getOrder plus findCustomer and ping, which gives five
        // blocks, with no inputs block for ping.
        ok(ArtifactGenerator.class, "-rep", s_rep, "-outdir", "out", "-artf", "BusinessInterface:ParamsBlockInputs:ParamsBlockResults",
                "-oper", ORDERS + ".getOrder:" + CUSTOMERS + ".*");
        // the operations' blocks, no business interface
        assertEquals(Arrays.asList("com/acme/customers/CustomerServiceFindCustomerInputs.java",
                "com/acme/customers/CustomerServiceFindCustomerResults.java", "com/acme/customers/CustomerServicePingResults.java",
                "com/acme/orders/OrderServiceGetOrderInputs.java", "com/acme/orders/OrderServiceGetOrderResults.java"), list("out"));

        // -intf with -oper, and an operation id without its interface
        assertEquals(1, ToolRun.run(m_dir, ArtifactGenerator.class, "-rep", s_rep, "-outdir", "out2", "-intf", ORDERS,
                "-oper", ORDERS + ".getOrder").exitCode);
        assertEquals(1, ToolRun.run(m_dir, ArtifactGenerator.class, "-rep", s_rep, "-outdir", "out2", "-oper", "getOrder").exitCode);
        // Neither refused run created its output folder.
        assertFalse(file("out2").exists());
    }

    @Test
    public void versionedPackageGetsAGenericAndAVersionedEdition() throws Exception {
        // Only the orders package is versioned; the customers package has no version.
        String rep = versionedRepository();
        ok(ArtifactGenerator.class, "-rep", rep, "-outdir", "out", "-artf", "AIF", "-intf", ORDERS + ":" + CUSTOMERS);
        assertFiles("out", "com/acme/orders/OrderService.java", "com/acme/orders/OrderServiceGetOrderInputs.java",
                "com/acme/orders/v1/OrderService.java", "com/acme/orders/v1/OrderServiceGetOrderInputs.java");
        // The versioned business interface carries a __VERSION__ constant that names its versioned
        // package.
        assertTrue(read(file("out/com/acme/orders/v1/OrderService.java")).contains("__VERSION__ = \"com.acme.orders.v1\""));
        // the unversioned package: the generic edition only
        assertEquals(Arrays.asList("CustomerService.java", "CustomerServiceFindCustomerInputs.java",
                "CustomerServiceFindCustomerResults.java", "CustomerServicePingResults.java"), list("out/com/acme/customers"));
        // The generic and the versioned editions must compile side by side.
        compile(s_types, file("out"));

        // with v1 as the baseline version the business interface of v1 is the generic one; the blocks keep both
        ok(ArtifactGenerator.class, "-rep", rep, "-outdir", "base", "-artf", "AIF", "-intf", ORDERS, "-baselineVersion", "v1");
        assertTrue(file("base/com/acme/orders/OrderService.java").exists());
        assertFalse(file("base/com/acme/orders/v1/OrderService.java").exists());
        assertFiles("base", "com/acme/orders/OrderServiceGetOrderInputs.java", "com/acme/orders/v1/OrderServiceGetOrderInputs.java");
    }

    @Test
    public void customizationLevelChoosesTheModelObjectsGeneratedFrom() throws Exception {
        // Its own repository under c, because the test changes it.
        String rep = GenRepository.build(file("c")).getPath();
        // Opened with a generation model provider, so that the objects saved below get their
        // artifacts.
        FileRepository level1 = GenRepository.open(new File(rep));
        // Changes saved after this call belong to level 1: the new Customer description and the
        // extra interface.
        level1.setCustomizationLevel(1);
        DataType customer = level1.loadDataType("com.acme.types.Customer");
        customer.setDescription("A customer of level 1.");
        level1.save(customer);
        Interface extra = new Interface("com.acme.extra.ExtraService");
        extra.setBaseCustomizationLevel(1);
        // The operation is given base level 1 as well as its interface.
        op(extra, "ping", out("alive", "boolean")).setBaseCustomizationLevel(1);
        GenRepository.save(level1, extra);

        // all interfaces of level 0 leave out the one of level 1; naming it at level 0 fails
        ok(ArtifactGenerator.class, "-rep", rep, "-outdir", "out0", "-artf", "BusinessInterface", "-custLevel", "0");
        // Without -intf, level 0 generates exactly the two interfaces of level 0.
        assertEquals(Arrays.asList("com/acme/customers/CustomerService.java", "com/acme/orders/OrderService.java"), list("out0"));
        ok(ArtifactGenerator.class, "-rep", rep, "-outdir", "out1", "-artf", "BusinessInterface", "-custLevel", "1");
        assertTrue(file("out1/com/acme/extra/ExtraService.java").exists());
        // Naming the level-1 interface explicitly at level 0 fails, and the output says why.
        ToolRun named = ToolRun.run(m_dir, ArtifactGenerator.class, "-rep", rep, "-outdir", "out2", "-custLevel", "0",
                "-intf", "com.acme.extra.ExtraService");
        assertEquals(1, named.exitCode);
        assertTrue(named.output, named.output.contains("higher than the repository customization level 0"));
        // A negative customization level is refused.
        assertEquals(1, ToolRun.run(m_dir, ArtifactGenerator.class, "-rep", rep, "-outdir", "out2", "-custLevel", "-1").exitCode);

        // the data types at the project's level: the customized description from level 1 on
        for (int level = 0; level < 2; level++) {
            // The same settings file is rewritten in each pass, first with level 0 and then with
            // level 1, and each pass writes into its own folder, adt0 and adt1.
            write(file("proj/.settings/com.mellano.aif.plugin.util.RepositoryPlugin.prefs"), "ValidTypes=\nCustomizationLevel=" + level + "\n");
            ok(AdtGenerator.class, "-projdir", "proj", "-repDir", rep, "-outdir", "adt" + level);
            // Only the level-1 output carries the description that was saved at level 1.
            assertEquals(level == 1, read(file("adt" + level + "/com/acme/types/Customer.java")).contains("A customer of level 1."));
        }
    }

    /** The repository with the package com.acme.orders at version v1. */
    private String versionedRepository() throws Exception {
        // Built fresh under m_dir/v, so the shared repository is left unchanged.
        File rep = GenRepository.build(file("v"));
        FileRepository fr = GenRepository.open(rep);
        // Qualified in full because an unqualified Package would resolve to java.lang.Package,
        // which is imported implicitly.
        com.mellano.aif.datamodel.Package orders = new com.mellano.aif.datamodel.Package("com.acme.orders", fr);
        orders.setPackageVersion("v1");
        fr.save(orders);
        return rep.getPath();
    }

    /**
     * A failing run fails the test and shows the tool's output as the message.
     */
    private void ok(Class<?> tool, String... args) throws Exception {
        ToolRun run = ToolRun.run(m_dir, tool, args);
        assertEquals(run.output, 0, run.exitCode);
    }

    private File file(String path) {
        return new File(m_dir, path);
    }

    private void assertFiles(String dir, String... paths) {
        for (String path : paths) {
            assertTrue(path, new File(file(dir), path).isFile());
        }
    }

    /** The Java files under the folder, sorted, as paths relative to it. */
    private List<String> list(String dir) throws Exception {
        List<String> paths = new ArrayList<String>();
        // Both sides are canonical paths, so the prefix strips cleanly: a root of /t/out/ and a
        // file at /t/out/a/X.java give a/X.java, with separators turned into slashes.
        String root = file(dir).getCanonicalPath() + File.separator;
        for (File f : javaFiles(file(dir))) {
            paths.add(f.getCanonicalPath().substring(root.length()).replace(File.separatorChar, '/'));
        }
        Collections.sort(paths);
        return paths;
    }

    /** Compiles the Java sources of the folders into the test's folder classes. */
    private void compile(File... dirs) throws Exception {
        // Every source of every folder is passed in one call, so sources in different folders that
        // depend on each other can compile together.
        ToolRun.compile(file("classes"), javaFiles(dirs));
    }

    /**
     * A set of entry names, so that containsAll and removeAll can be used on it.
     */
    private Set<String> entries(String jar) throws Exception {
        Set<String> names = new HashSet<String>();
        try (JarFile jarFile = new JarFile(file(jar))) {
            jarFile.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }
}
