/* Stand-in for the vendor library weblogic (WebLogic Server's clientgen Ant task weblogic.wsee.tools.anttasks.ClientGenTask; not the real product): written from how AIF calls it. */
package weblogic.wsee.tools.anttasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * A plain stand-in for WebLogic's clientgen task: it generates the JAX-WS client classes of a WSDL with the
 * JAX-WS RI wsimport (com.sun.tools.ws.WsImport, run in this JVM) and packs the compiled classes into the
 * destination jar. Only the JAX-WS type is supported. The attributes are those AIF sets: wsdl, type, destfile,
 * packageName, classpath (handed to wsimport's compiler), fork (ignored: it always runs in this JVM), failonerror,
 * verbose, and nested binding file sets (JAX-WS or JAXB binding files).
 */
public class ClientGenTask extends Task {

    private static final String WSIMPORT = "com.sun.tools.ws.WsImport";

    private String m_wsdl;
    private String m_type = "JAXWS";
    private File m_destfile;
    private String m_packageName;
    private org.apache.tools.ant.types.Path m_classpath;
    private boolean m_fork;
    private boolean m_failonerror = true;
    private boolean m_verbose;
    private final List<FileSet> m_bindings = new ArrayList<>();

    public void setWsdl(String wsdl) {
        m_wsdl = wsdl;
    }

    public void setType(String type) {
        m_type = type;
    }

    public void setDestfile(File destfile) {
        m_destfile = destfile;
    }

    public void setPackageName(String packageName) {
        m_packageName = packageName;
    }

    public void setClasspath(org.apache.tools.ant.types.Path classpath) {
        m_classpath = classpath;
    }

    public void setFork(boolean fork) {
        m_fork = fork;
    }

    public void setFailonerror(boolean failonerror) {
        m_failonerror = failonerror;
    }

    public void setVerbose(boolean verbose) {
        m_verbose = verbose;
    }

    public void addBinding(FileSet binding) {
        m_bindings.add(binding);
    }

    @Override
    public void execute() throws BuildException {
        try {
            generate();
        } catch (BuildException e) {
            if (m_failonerror) {
                throw e;
            }
            log(e.getMessage(), Project.MSG_ERR);
        }
    }

    private void generate() throws BuildException {
        if (m_wsdl == null || m_wsdl.length() == 0) {
            throw new BuildException("clientgen: the wsdl attribute is required", getLocation());
        }
        if (m_destfile == null) {
            throw new BuildException("clientgen: the destfile attribute is required", getLocation());
        }
        if (m_type != null && !"JAXWS".equalsIgnoreCase(m_type)) {
            throw new BuildException("clientgen: only the JAXWS type is supported, not " + m_type, getLocation());
        }
        java.nio.file.Path work = null;
        try {
            work = Files.createTempDirectory("clientgen");
            List<String> args = new ArrayList<>();
            args.add("-d");
            args.add(work.toString());
            if (m_classpath != null && m_classpath.size() > 0) {
                args.add("-classpath");
                args.add(m_classpath.toString());
            }
            if (m_packageName != null && m_packageName.length() > 0) {
                args.add("-p");
                args.add(m_packageName);
            }
            for (FileSet fs : m_bindings) {
                DirectoryScanner ds = fs.getDirectoryScanner(getProject());
                for (String name : ds.getIncludedFiles()) {
                    args.add("-b");
                    args.add(new File(ds.getBasedir(), name).getAbsolutePath());
                }
            }
            args.add(m_verbose ? "-verbose" : "-quiet");
            args.add(m_wsdl);
            log("clientgen: wsimport " + String.join(" ", args), m_verbose ? Project.MSG_INFO : Project.MSG_VERBOSE);

            Method doMain = Class.forName(WSIMPORT, true, ClientGenTask.class.getClassLoader())
                    .getMethod("doMain", String[].class);
            int status = (Integer) doMain.invoke(null, (Object) args.toArray(new String[0]));
            if (status != 0) {
                throw new BuildException("clientgen: wsimport failed on " + m_wsdl + " (status " + status + ")",
                        getLocation());
            }
            writeJar(work, m_destfile);
            log("clientgen: " + m_destfile + " written", Project.MSG_INFO);
        } catch (InvocationTargetException e) {
            throw new BuildException("clientgen: wsimport failed on " + m_wsdl, e.getCause(), getLocation());
        } catch (ReflectiveOperationException | IOException e) {
            throw new BuildException("clientgen: " + e, e, getLocation());
        } finally {
            delete(work);
        }
    }

    /** Packs the class files of the folder into the jar. */
    private static void writeJar(java.nio.file.Path dir, File jar) throws IOException {
        if (jar.getAbsoluteFile().getParentFile() != null) {
            Files.createDirectories(jar.getAbsoluteFile().getParentFile().toPath());
        }
        List<java.nio.file.Path> classes;
        try (Stream<java.nio.file.Path> walk = Files.walk(dir)) {
            classes = walk.filter(p -> p.toString().endsWith(".class")).sorted().collect(Collectors.toList());
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        try (OutputStream out = new FileOutputStream(jar); JarOutputStream jos = new JarOutputStream(out, manifest)) {
            for (java.nio.file.Path p : classes) {
                jos.putNextEntry(new JarEntry(dir.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, jos);
                jos.closeEntry();
            }
        }
    }

    private static void delete(java.nio.file.Path dir) {
        if (dir == null) {
            return;
        }
        try (Stream<java.nio.file.Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // a temporary folder left behind
        }
    }
}
