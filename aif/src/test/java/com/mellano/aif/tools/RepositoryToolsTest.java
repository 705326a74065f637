/*
 * Tests the repository command-line tools against a repository rebuilt for every test. Before each
 * test, three Java sources in package com.acme.orders are written and imported by AdtImporter into
 * the folder rep, and each test then reads, exports or re-imports that repository. The tests cover
 * the files written for each kind of type, a round trip through an exported archive into a second
 * repository, the customization level of a services library, and the importer's refusals.
 * Everything lives in a JUnit temporary folder, so each test starts from an empty root.
 */
package com.mellano.aif.tools;

import static com.mellano.aif.ToolRun.read;
import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.aif.ToolRun;
import com.mellano.aif.tools.ant.AifServicesLibraryExporter;

public class RepositoryToolsTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private File m_dir;
    private File m_rep;

    @Before
    public void importJavaTypes() throws Exception {
        m_dir = m_tmp.getRoot();
        File src = new File(m_dir, "src/com/acme/orders");
        // The three sources differ in shape: a plain bean, a class with a string constant, and an
        // Exception subclass. The first test expects them to land as .type, .enum and .excp files.
        write(new File(src, "Order.java"), "package com.acme.orders;\n/** An order. */\npublic class Order {\n"
                + "  private int quantity;\n  public int getQuantity() { return quantity; }\n"
                + "  public void setQuantity(int quantity) { this.quantity = quantity; }\n}\n");
        write(new File(src, "Status.java"), "package com.acme.orders;\npublic class Status {\n"
                + "  public static final String OPEN = \"open\";\n  private String value;\n"
                + "  public String getValue() { return value; }\n  public void setValue(String value) { this.value = value; }\n}\n");
        write(new File(src, "OrderNotFound.java"), "package com.acme.orders;\n"
                + "public class OrderNotFound extends Exception {\n  private String orderId;\n"
                + "  public String getOrderId() { return orderId; }\n  public void setOrderId(String id) { orderId = id; }\n}\n");
        // The tool runs with m_dir as its folder, and the tests look for its output under
        // m_dir/rep. The run's captured output is the assertion message, so a failing import shows
        // what the tool printed.
        ToolRun run = ToolRun.run(m_dir, AdtImporter.class, "-indir", "src", "-outdir", "rep");
        assertEquals(run.output, 0, run.exitCode);
        m_rep = new File(m_dir, "rep");
    }

    @Test
    public void adtImporterWritesDataTypesEnumsExceptionsAndPackages() throws Exception {
        File pkg = new File(m_rep, "com/acme/orders");
        // The field quantity with getQuantity/setQuantity is expected as a property with the
        // capitalised name Quantity.
        assertTrue(read(new File(pkg, "Order.type")).contains("Name=\"Quantity\""));
        // The constant OPEN with the value "open" is expected as a Name/Value pair.
        assertTrue(read(new File(pkg, "Status.enum")).contains("Name=\"OPEN\" Value=\"open\""));
        assertTrue(read(new File(pkg, "OrderNotFound.excp")).contains("Name=\"OrderId\""));
        // The package file is named after the last package segment, orders, with the .pckg
        // extension.
        assertTrue(new File(pkg, "orders.pckg").isFile());
    }

    @Test
    public void exportedRepositoryIsImportedIntoASecondRepository() throws Exception {
        ToolRun export = ToolRun.run(m_dir, MetaFileExporter.class, "-rep", "rep", "-out", "orders.sar");
        assertEquals(export.output, 0, export.exitCode);
        // A full export is expected to carry the level "0", unlike the "-100" the services library
        // gets below.
        assertEquals("0", new JarFile(new File(m_dir, "orders.sar")).getManifest().getMainAttributes()
                .getValue("MellanoCustomizationLevel"));

        // mkdir must return true, so the second repository is new and empty before the import.
        assertTrue(new File(m_dir, "rep2").mkdir());
        ToolRun imp = ToolRun.run(m_dir, AifModelImporter.class, "-file", "orders.sar", "-rep", "rep2");
        assertEquals(imp.output, 0, imp.exitCode);
        // The round trip must leave Order.type textually identical to the file in the first
        // repository.
        assertEquals(read(new File(m_rep, "com/acme/orders/Order.type")),
                read(new File(m_dir, "rep2/com/acme/orders/Order.type")));
        assertTrue(new File(m_dir, "rep2/com/acme/orders/Status.enum").isFile());
    }

    @Test
    public void servicesLibraryIsAnSdkAtTheLibraryLevel() throws Exception {
        // This exporter takes positional arguments, not the -rep/-out flags used by the other
        // tools.
        ToolRun run = ToolRun.run(m_dir, AifServicesLibraryExporter.class, "rep", "lib.sar");
        assertEquals(run.output, 0, run.exitCode);
        JarFile lib = new JarFile(new File(m_dir, "lib.sar"));
        assertEquals("-100", lib.getManifest().getMainAttributes().getValue("MellanoCustomizationLevel"));
        assertTrue(lib.getEntry("com/acme/orders/Order.type") != null);
    }

    @Test
    public void modelImporterRefusesAMissingRepositoryAndAnEntryOutsideIt() throws Exception {
        // With -rep left out, the tool must exit with 1 and name the missing option in its output.
        ToolRun noRep = ToolRun.run(m_dir, AifModelImporter.class, "-file", "orders.sar");
        assertEquals(1, noRep.exitCode);
        assertTrue(noRep.output, noRep.output.contains("-rep"));

        File bad = new File(m_dir, "bad.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bad));
        // The entry path climbs one level above the target folder, so it would resolve to
        // m_dir/evil.type if it were extracted as named.
        zip.putNextEntry(new ZipEntry("../evil.type"));
        zip.write("<DataType/>".getBytes("UTF-8"));
        zip.close();
        assertTrue(new File(m_dir, "target").mkdir());
        ToolRun run = ToolRun.run(m_dir, AifModelImporter.class, "-file", "bad.zip", "-rep", "target");
        assertEquals(1, run.exitCode);
        // The refusal must leave nothing written outside the target repository.
        assertFalse(new File(m_dir, "evil.type").exists());
    }
}
