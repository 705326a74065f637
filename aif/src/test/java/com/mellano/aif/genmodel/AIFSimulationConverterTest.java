/*
 * Runs the simulation converter tool and checks both its result and its argument handling. The
 * first test saves a repository interface whose operations have outputs with simulation
 * expressions. It then writes an XMLEncoder simulation file and runs the tool in the temporary
 * folder. It reads the file back to check that each matching operation got the evaluated values,
 * and that an operation absent from the repository kept its own. The second test checks the exit
 * code and output when an argument or the simulation file is absent.
 */
package com.mellano.aif.genmodel;

import static com.mellano.aif.ToolRun.read;
import static com.mellano.aif.ToolRun.write;
import static com.mellano.aif.tools.GenRepository.ORDERS;
import static com.mellano.aif.tools.GenRepository.in;
import static com.mellano.aif.tools.GenRepository.op;
import static com.mellano.aif.tools.GenRepository.out;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.aif.ToolRun;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.ParameterUsage;
import com.mellano.aif.tools.GenRepository;

public class AIFSimulationConverterTest {

    /**
     * JUnit gives each test a fresh root directory and deletes it afterwards, so repository and
     * simulation files never carry over between the two tests.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /** An AWSI simulation file (java.beans.XMLEncoder): one object per operation, named Class$operation_Suffix. */
    private static final String SCWC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<java version=\"1.6\" class=\"java.beans.XMLDecoder\">\n"
            + " <object class=\"com.acme.sim.OrderSim$getStatus_Response\">\n  <void property=\"returnValue\">\n   <string>none</string>\n  </void>\n </object>\n"
            + " <object class=\"com.acme.sim.OrderSim$countOrders_Response\">\n  <void property=\"count\">\n   <int>0</int>\n  </void>\n"
            + "  <void property=\"label\">\n   <string>none</string>\n  </void>\n </object>\n"
            + " <object class=\"com.acme.sim.OrderSim$archive_Response\">\n  <void property=\"returnValue\">\n   <string>kept</string>\n  </void>\n </object>\n"
            + "</java>\n";

    @Test
    public void simulationValuesOfTheOutputsLandInTheSimulationFile() throws Exception {
        File dir = m_tmp.getRoot();
        File rep = new File(dir, "rep");
        // mkdir returns false if the directory already exists or cannot be created, so the
        // assertion stops the test before the repository is saved somewhere unexpected.
        assertTrue(rep.mkdir());
        Interface orders = new Interface(ORDERS);
        Input orderId = in("orderId", "long");
        orderId.setUsage(ParameterUsage.REQUIRED);
        op(orders, "getStatus", orderId, simulated("status", "java.lang.String", "'SHIPPED'"));
        // The expressions use single-quoted strings and arithmetic: "40 + 2" must come out as the
        // int 42 and 'many' as the string many, as the assertions below check.
        op(orders, "countOrders", simulated("count", "int", "40 + 2"), simulated("label", "java.lang.String", "'many'"));
        GenRepository.save(GenRepository.open(rep), orders);
        File scwc = write(new File(dir, "scwc.xml"), SCWC);

        // The file arguments are names relative to dir, where the repository directory and
        // scwc.xml were just created.
        ToolRun run = ToolRun.run(dir, AIFSimulationConverter.class, "-sim", "scwc.xml", "-intf", ORDERS, "-rep", "rep");
        // The tool's captured output is the assertion message, so a failing run shows what it
        // printed.
        assertEquals(run.output, 0, run.exitCode);
        // Whitespace between tags is removed so the contains checks below do not depend on
        // indentation; for example ">\n   <" becomes "><".
        String xml = read(scwc).replaceAll(">\\s+<", "><");
        // one output (the operation has a required input): the return value; several: each by its name; an operation not in the repository: untouched
        assertTrue(xml, xml.contains("getStatus_Response\"><void property=\"returnValue\"><string>SHIPPED</string>"));
        assertTrue(xml, xml.contains("<void property=\"count\"><int>42</int></void><void property=\"label\"><string>many</string>"));
        assertTrue(xml, xml.contains("archive_Response\"><void property=\"returnValue\"><string>kept</string>"));
    }

    @Test
    public void missingArgumentsPrintTheUsageAndAMissingFileFails() throws Exception {
        File dir = m_tmp.getRoot();
        assertTrue(new File(dir, "rep").mkdir());
        // Without -rep the tool prints its usage, which names -rep, and still exits with 0.
        ToolRun usage = ToolRun.run(dir, AIFSimulationConverter.class, "-sim", "scwc.xml", "-intf", ORDERS);
        assertEquals(0, usage.exitCode);
        assertTrue(usage.output, usage.output.contains("-rep"));
        // All arguments are present but scwc.xml was never written in this test, so the run exits
        // with 1 and its output names the file.
        ToolRun missing = ToolRun.run(dir, AIFSimulationConverter.class, "-sim", "scwc.xml", "-intf", ORDERS, "-rep", "rep");
        assertEquals(1, missing.exitCode);
        assertTrue(missing.output, missing.output.contains("scwc.xml"));
    }

    /**
     * Builds an output through GenRepository.out and attaches the expression whose value the
     * converter writes for that output.
     */
    private static Output simulated(String name, String type, String expr) {
        Output o = out(name, type);
        o.setSimulationExpr(expr);
        return o;
    }
}
