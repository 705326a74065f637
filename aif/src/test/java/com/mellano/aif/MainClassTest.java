/*
 * Checks that MainClass with -version prints the product, version, build date and build number on
 * one line. It reads these values from the manifest of the jar that java.class.path names. The
 * test builds a jar that holds only such a manifest and captures what is printed.
 */
package com.mellano.aif;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainClassTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void versionPrintsTheFourManifestValuesOfTheJar() throws Exception {
        Manifest manifest = new Manifest();
        Attributes attrs = manifest.getMainAttributes();
        attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attrs.putValue("Mellano-Product", "AIF");
        attrs.putValue("Mellano-Version", "7.1");
        attrs.putValue("Build-Date", "2026-01-02");
        attrs.putValue("Build-Number", "42");
        File jar = m_tmp.newFile("aif.jar");
        // The jar has no entries; closing the stream is enough to write its manifest.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();

        // java.class.path and System.out are shared by the whole JVM, so both are saved here and
        // restored in finally; otherwise later tests would run against the empty jar and write to
        // the buffer.
        String classPath = System.getProperty("java.class.path");
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setProperty("java.class.path", jar.getPath());
        System.setOut(new PrintStream(buffer, true));
        try {
            MainClass.main(new String[] {"-version"});
        } finally {
            System.setOut(out);
            System.setProperty("java.class.path", classPath);
        }
        // trim makes a trailing line break irrelevant to the comparison.
        assertEquals("Product:AIF Version:7.1 Build-Date:2026-01-02 Build-Number:42", buffer.toString().trim());
    }
}
