/*
 * Tests the tool that migrates an AWSI service descriptor for a compiled Java class into a
 * repository interface, adapter sources in out, and a report. Before each test, demo.Inventory is
 * compiled into m_classes, and runWith gives the tool those classes so it can load the class named
 * by javaClass. Each test writes a descriptor variant with descriptor, runs Main, and reads the
 * JAXWS artifact's attributes back from Inventory.intf through jaxwsAttribute.
 */
package com.mellano.aif.tools.awsi2jaxws;

import static com.mellano.aif.ToolRun.compile;
import static com.mellano.aif.ToolRun.read;
import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.aif.ToolRun;

public class Awsi2JaxwsTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private File m_dir;
    private File m_classes;

    @Before
    public void compileService() throws Exception {
        m_dir = m_tmp.getRoot();
        // stock returns a value and restock returns nothing; the descriptor marks restock as
        // one-way.
        File src = write(new File(m_dir, "src/demo/Inventory.java"), "package demo;\npublic class Inventory {\n"
                + "  public int stock(String sku) { return 0; }\n  public void restock(String sku, int quantity) { }\n}\n");
        m_classes = new File(m_dir, "classes");
        compile(m_classes, Arrays.asList(src));
    }

    /** Writes the AWSI descriptor of demo.Inventory with the given extra root attributes; makes rep and out. */
    private void descriptor(String name, String attributes) throws Exception {
        // The extra attributes are appended after javaClass. An empty string leaves only a
        // trailing space, so the root element is still well formed.
        write(new File(m_dir, name), "<ws-descriptor serviceName=\"InventoryService\" portType=\"InventoryPort\"\n"
                + "    interfaceTargetNS=\"urn:demo:store\" javaClass=\"demo.Inventory\" " + attributes + ">\n"
                + "  <operation name=\"stock\"/>\n  <operation name=\"restock\" invocationStyle=\"one-way\"/>\n"
                + "</ws-descriptor>\n");
        // mkdir only returns false when the folder already exists, so running a second migration
        // over the same rep and out needs no cleanup.
        new File(m_dir, "rep").mkdir();
        new File(m_dir, "out").mkdir();
    }

    /**
     * Finds the first Type="JAXWS" artifact, then the first Name="<name>" after it, and returns
     * the text between the next '>' and the following '<'. For example,
     * ...Name="serviceName">InventoryService< gives InventoryService.
     */
    private String jaxwsAttribute(String name) throws Exception {
        String intf = read(new File(m_dir, "rep/demo/Inventory/Inventory.intf"));
        int artifact = intf.indexOf("Type=\"JAXWS\"");
        int start = intf.indexOf('>', intf.indexOf("Name=\"" + name + "\"", artifact)) + 1;
        return intf.substring(start, intf.indexOf('<', start));
    }

    @Test
    public void awsiDescriptorIsMigratedIntoTheRepositoryWithAReport() throws Exception {
        descriptor("Inventory_descriptor.xml", "");
        ToolRun run = ToolRun.runWith(m_dir, m_classes, Main.class, "-awsiDesc", "Inventory_descriptor.xml",
                "-rep", "rep", "-out", "out");
        assertEquals(run.output, 0, run.exitCode);

        // The descriptor's portType becomes interfaceName. Compare this with the unmigrated value
        // Inventory, the class's simple name, that the unsupported-element test expects.
        assertEquals("InventoryPort", jaxwsAttribute("interfaceName"));
        assertEquals("InventoryService", jaxwsAttribute("serviceName"));
        assertEquals("urn:demo:store", jaxwsAttribute("targetNamespace"));
        // The one-way invocation style is expected as element text in restock.oper.
        assertTrue(read(new File(m_dir, "rep/demo/Inventory/restock.oper")).contains(">one-way<"));

        // The report is written under java.io.tmpdir, outside the temporary folder, so the rule
        // does not remove it. The tests only check it with contains.
        String report = read(new File(System.getProperty("java.io.tmpdir"), "migration_report_logs/report_grouped.log"));
        assertTrue(report, report.contains("Java class migration The interface demo.Inventory"));
        assertTrue(report, report.contains("Migration of Operation demo.Inventory.restock:"));

        File adapter = new File(m_dir, "out/demo/adapters/InventoryRestockAdapter.java");
        // There is one adapter per operation, named Inventory<Operation>Adapter. Both are compiled
        // against m_classes to show they build.
        compile(new File(m_dir, "gencls"), Arrays.asList(adapter, new File(m_dir, "out/demo/adapters/InventoryStockAdapter.java")),
                m_classes);
    }

    @Test
    public void javaClassServiceStaysBasedOnItsImplementationNotTheEjbService() throws Exception {
        descriptor("Inventory_descriptor.xml", "style=\"wrapped-document-literal\"");
        ToolRun run = ToolRun.runWith(m_dir, m_classes, Main.class, "-awsiDesc", "Inventory_descriptor.xml",
                "-rep", "rep", "-out", "out");
        assertEquals(run.output, 0, run.exitCode);
        // the endpoint calls the operations' implementation (the custom adapters), not the profile's EJB_Service
        assertEquals("Implementation Service", jaxwsAttribute("basedOn"));
    }

    @Test
    public void unsupportedElementStopsTheMigrationUnlessIgnored() throws Exception {
        descriptor("Inventory_descriptor.xml", "applicationId=\"INV01\"");
        ToolRun run = ToolRun.runWith(m_dir, m_classes, Main.class, "-awsiDesc", "Inventory_descriptor.xml",
                "-rep", "rep", "-out", "out");
        // applicationId is unsupported, so the run must fail with an "Error-" line. The interface
        // file is still read afterwards, and its interfaceName keeps the class name.
        assertNotEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("Error- Application ID migration"));
        assertEquals("not migrated", "Inventory", jaxwsAttribute("interfaceName"));

        // The same descriptor with -ignoreUnsupported turns the error into a "Warning-" line and
        // exits with 0. This rerun over the same rep replaces interfaceName with InventoryPort.
        ToolRun ignored = ToolRun.runWith(m_dir, m_classes, Main.class, "-awsiDesc", "Inventory_descriptor.xml",
                "-rep", "rep", "-out", "out", "-ignoreUnsupported");
        assertEquals(ignored.output, 0, ignored.exitCode);
        assertTrue(ignored.output, ignored.output.contains("Warning- Application ID migration"));
        assertEquals("InventoryPort", jaxwsAttribute("interfaceName"));
    }
}
