/*
 * Runs the ArchiveInstaller tool on the calculator example repository and checks what ends up in
 * an archive file and in the aif_operation table of an H2 store. Before each test a fresh
 * temporary folder gets the example repository and a newly created store, and the store's JDBC URL
 * is kept for the tool options and for reading rows back. The tests drive the tool four ways:
 * writing an archive, loading an archive into the database, installing straight from the
 * repository through JDBC options or a configuration file, and failing. rows() reads the table
 * back, keyed by operation name, for the assertions.
 */
package com.mellano.aif.tools;

import static com.mellano.aif.CalculatorExample.ADD;
import static com.mellano.aif.CalculatorExample.DIVIDE;
import static com.mellano.aif.CalculatorExample.INTERFACE;
import static com.mellano.aif.ToolRun.read;
import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.aif.CalculatorExample;
import com.mellano.aif.ToolRun;

public class ArchiveInstallerTest {

    /**
     * A new folder for each test, so every test starts from its own repository and store files.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Root of the temporary folder, holding the repository under rep, any archive and any
     * configuration file.
     */
    private File m_dir;
    /**
     * URL of the store that the setup derives from m_dir, used both as a tool option and by
     * rows().
     */
    private String m_url;

    /**
     * The repository is written before the store is created, and both exist before any tool run.
     */
    @Before
    public void writeRepositoryAndStore() throws Exception {
        m_dir = m_tmp.getRoot();
        CalculatorExample.writeRepository(m_dir);
        m_url = CalculatorExample.jdbcUrl(m_dir);
        CalculatorExample.createStore(m_url);
    }

    /**
     * The tests pass relative paths such as rep and calc.oar and then look for the results under
     * m_dir, so each run is given m_dir as its folder.
     */
    private ToolRun install(String... args) throws Exception {
        return ToolRun.run(m_dir, ArchiveInstaller.class, args);
    }

    /** The store's rows: operation name to metadata. */
    private TreeMap<String, String> rows() throws Exception {
        // A TreeMap keeps the names sorted, so keySet() can be compared in order with List.of(ADD,
        // DIVIDE); a repeated name would keep only its last metadata.
        TreeMap<String, String> rows = new TreeMap<String, String>();
        try (Connection con = DriverManager.getConnection(m_url, "sa", "sa")) {
            ResultSet rs = con.createStatement().executeQuery("SELECT name, metadata FROM aif_operation");
            while (rs.next()) {
                rows.put(rs.getString(1), rs.getString(2));
            }
        }
        return rows;
    }

    @Test
    public void repositoryGoesIntoAnArchiveAndTheArchiveIntoTheDatabase() throws Exception {
        // First phase: the repository goes into calc.oar only, with no database options given.
        ToolRun archive = install("-rep", "rep", "-intf", INTERFACE, "-archive", "calc.oar");
        // The tool's output is the assertion message, so a failed run shows what the tool printed.
        assertEquals(archive.output, 0, archive.exitCode);
        List<String> entries = new ArrayList<String>();
        try (JarFile oar = new JarFile(new File(m_dir, "calc.oar"))) {
            oar.stream().forEach(e -> entries.add(e.getName()));
        }
        // Entry order in a jar is not fixed, so the names are sorted; the archive must hold
        // exactly the two operation entries and nothing else.
        Collections.sort(entries);
        assertEquals(List.of(ADD, DIVIDE), entries);

        // Second phase: the archive is given as the positional argument, together with the JDBC
        // driver, URL and login.
        ToolRun load = install("-jdbcdriver", "org.h2.Driver", "-jdbcurl", m_url, "-user", "sa", "-password", "sa", "calc.oar");
        assertEquals(load.output, 0, load.exitCode);
        TreeMap<String, String> rows = rows();
        assertEquals(List.of(ADD, DIVIDE), new ArrayList<String>(rows.keySet()));
        // Each row's metadata is the operation's own document: ADD's carries its adapter binding
        // and DIVIDE's its divisor input.
        assertTrue(rows.get(ADD), rows.get(ADD).contains("<CustomAdapterBinding ClassName=\"com.acme.calc.CalculatorAdapter\""));
        assertTrue(rows.get(DIVIDE), rows.get(DIVIDE).contains("<Input Name=\"divisor\""));
    }

    @Test
    public void repositoryIsInstalledIntoTheDatabaseOfTheOptionsOrOfTheConfigurationAndReinstalledInPlace() throws Exception {
        // Installs straight from the repository, with no archive in between.
        ToolRun jdbc = install("-rep", "rep", "-intf", INTERFACE,
                "-jdbcdriver", "org.h2.Driver", "-jdbcurl", m_url, "-user", "sa", "-password", "sa");
        assertEquals(jdbc.output, 0, jdbc.exitCode);
        assertTrue(rows().get(ADD).contains("DefaultValue=\"10\""));

        // The default of the add operation is changed from 10 to 20 on disk, so the second install
        // shows whether the stored row took the new content.
        File add = new File(m_dir, "rep/com/acme/calc/Calculator/add.oper");
        write(add, read(add).replace("DefaultValue=\"10\"", "DefaultValue=\"20\""));
        // The second run takes the store URL from aif.xml and gets no JDBC options on the command
        // line.
        write(new File(m_dir, "aif.xml"), CalculatorExample.configuration(m_url, "", ""));
        ToolRun config = install("-config", "aif.xml", "-rep", "rep", "-intf", INTERFACE);
        assertEquals(config.output, 0, config.exitCode);
        TreeMap<String, String> rows = rows();
        // The same two names remain after the reinstall, and ADD's row now holds the new default.
        assertEquals(List.of(ADD, DIVIDE), new ArrayList<String>(rows.keySet()));
        assertTrue(rows.get(ADD), rows.get(ADD).contains("DefaultValue=\"20\""));
    }

    @Test
    public void installerFailsWithoutTheStoresTableOrWithAMissingOption() throws Exception {
        // Dropping the table leaves the installer with nowhere to write.
        try (Connection con = DriverManager.getConnection(m_url, "sa", "sa")) {
            con.createStatement().execute("DROP TABLE aif_operation");
        }
        ToolRun noTable = install("-rep", "rep", "-intf", INTERFACE,
                "-jdbcdriver", "org.h2.Driver", "-jdbcurl", m_url, "-user", "sa", "-password", "sa");
        // The failure gives exit code 1, and the output passes on the database's own message
        // followed by the tool's failure line.
        assertEquals(noTable.output, 1, noTable.exitCode);
        assertTrue(noTable.output, noTable.output.contains("Table \"AIF_OPERATION\" not found"));
        assertTrue(noTable.output, noTable.output.contains("The deployment has failed."));

        // Every JDBC option except -password is given; the run stops before any deployment, and
        // the expected text keeps the tool's two spaces after the colon.
        ToolRun noPassword = install("-rep", "rep", "-intf", INTERFACE,
                "-jdbcdriver", "org.h2.Driver", "-jdbcurl", m_url, "-user", "sa");
        assertEquals(noPassword.output, 1, noPassword.exitCode);
        assertTrue(noPassword.output, noPassword.output.contains("Missing argument(s):  -password"));
    }
}
