/*
 * Exercises ConfigStartup.init across three starts in one sequence. With no config path it fails
 * and names the property. With a data map file that does not exist it fails and leaves AIF
 * uninitialized, so createContext is refused. With a valid file it starts, prints its version, and
 * after the file changes reloads it. The reload updates the same SimulationInfo instance and
 * replaces the config node. start captures standard output only while init runs.
 */
package com.mellano.aif.provider;

import static com.mellano.aif.ToolRun.read;
import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mellano.core.ConfigurationException;
import mellano.core.CoreRuntimeException;
import mellano.core.GenericCoreSession;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.consumer.ServiceContext;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.repository.SimulationInfo;
import com.mellano.config.CNode;

public class ConfigStartupTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * The AIF settings sit at /Settings/Integration/Aif, the path CONFIG_NODE_PN is set to;
     * simulate fills Simulation/Simulate and dataMapFiles goes into DatamapContext as written.
     */
    private static String configuration(String simulate, String dataMapFiles) {
        return "<Settings><Integration><Aif>\n"
                + "  <Simulation><Simulate>" + simulate + "</Simulate></Simulation>\n"
                + "  <DatamapContext>" + dataMapFiles + "</DatamapContext>\n"
                + "</Aif></Integration></Settings>\n";
    }

    /** Starts AIF and returns what it printed. */
    private static String start() {
        // The old stream is restored in finally, so an exception from init still leaves System.out
        // as it was.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ConfigStartup.init();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    private static String messages(Throwable t) {
        StringBuilder sb = new StringBuilder();
        // Follows the cause chain and writes one message per line, so a file name is found at
        // whatever level it is reported; a null message appears as "null".
        for (; t != null; t = t.getCause()) {
            sb.append(t.getMessage()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void aifStartsFromTheConfigurationFileAndReloadsItWhenItChanges() throws Exception {
        // Clearing the property makes sure this first start has no configuration file, whatever an
        // earlier test set.
        System.clearProperty(ConfigStartup.CONFIG_PATH_PN);
        try {
            start();
            fail("started without a configuration file");
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(ConfigStartup.CONFIG_PATH_PN));
        }

        File dir = m_tmp.getRoot();
        write(new File(dir, "maps.xml"), "<objects/>\n");
        String maps = "<XmlFiles><XmlFile>" + new File(dir, "maps.xml") + "</XmlFile></XmlFiles>";
        // This file is never written, so the start below must fail on it while maps.xml exists.
        String missing = "<XmlFiles><XmlFile>" + new File(dir, "missing-maps.xml") + "</XmlFile></XmlFiles>";
        System.setProperty(ConfigStartup.CONFIG_NODE_PN, "/Settings/Integration/Aif");
        System.setProperty(ConfigStartup.CONFIG_PATH_PN,
                write(new File(dir, "broken.xml"), configuration("None", maps + missing)).getPath());
        try {
            start();
            fail("started with a missing data map file");
        } catch (ConfigurationException e) {
            assertTrue(messages(e), messages(e).contains("missing-maps.xml"));
        }
        // A failed start must not leave AIF initialized.
        assertFalse(AifInitializer.isInitialized());
        try {
            ServiceContext.createContext(new GenericCoreSession());
            fail("a failed start left AIF usable");
        } catch (CoreRuntimeException e) {
            assertEquals("AIF is not initialized.", e.getMessage());
        }

        File config = write(new File(dir, "aif.xml"), configuration("None", maps));
        System.setProperty(ConfigStartup.CONFIG_PATH_PN, config.getPath());
        // The short refresh interval is set before the start, so the change made below is picked
        // up after a brief sleep.
        AifInitializer.setConfigRefreshCheckInterval(1);
        String printed = start();
        assertTrue(printed, printed.contains("AIF version: "));
        assertTrue(AifInitializer.isInitialized());
        CNode started = AifInitializer.getConfigNode();
        assertEquals("/Settings/Integration/Aif", started.getPath());
        Operation op = new Operation("com.acme.calc.Calculator.add");
        SimulationInfo simulation = SimulationInfo.get();
        assertFalse(simulation.shouldSimulate(op));

        // Switches Simulate from None to All in the running configuration file.
        write(config, read(config).replace("None", "All"));
        // Moves the timestamp two seconds ahead, so the change is detected even if both writes
        // fall within the file system's timestamp resolution.
        assertTrue(config.setLastModified(config.lastModified() + 2000));
        // Lets the refresh interval pass before the next calls look for the changed file.
        Thread.sleep(5);
        // The reload updates the existing SimulationInfo in place, so the instance read before now
        // simulates the operation, while the config node is replaced by one that reads All.
        assertSame(simulation, SimulationInfo.get());
        assertTrue(simulation.shouldSimulate(op));
        assertNotSame(started, AifInitializer.getConfigNode());
        assertEquals("All", AifInitializer.getConfigNode().getString("Simulation/Simulate"));
    }
}
