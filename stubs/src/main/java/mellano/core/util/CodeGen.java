/* Stand-in for the maker's library mellano.core.util (not the real product): written from how AIF calls it. */
package mellano.core.util;

import mellano.core.CoreRuntimeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Base class of the Velocity-based code generators. A subclass loads its
 * Velocity properties with {@link #loadProperties(String)}, hands them to
 * {@link #init(Properties)}, fills the context with {@link #addToContext} and
 * merges a template into a file with {@link #createJavaFile} or
 * {@link #createTextFile}. Templates are looked up on the class path first,
 * then as files, unless the properties configure other resource loaders.
 */
public class CodeGen {

    /** True once {@link #init(Properties)} has set up the Velocity engine. */
    protected boolean m_bVelInitDone = false;
    /** The start time as "yyyyMMdd_HHmmss", usable in file names. */
    protected String m_strStartTimeTerse;
    /** The start time in full, for headers of generated files. */
    protected String m_strStartTimeVerbose;

    private final String m_strGeneratorName;
    private VelocityEngine m_engine;
    private VelocityContext m_context = new VelocityContext();

    /**
     * @param strGeneratorName name of the generator, used in messages
     * @param nStartTimeMSec start time of the generation run (milliseconds since the epoch)
     */
    public CodeGen(String strGeneratorName, long nStartTimeMSec) {
        m_strGeneratorName = strGeneratorName;
        Date start = new Date(nStartTimeMSec);
        m_strStartTimeTerse = new SimpleDateFormat("yyyyMMdd_HHmmss").format(start);
        m_strStartTimeVerbose = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).format(start);
    }

    /** Creates and initialises the Velocity engine with the given properties. */
    protected void init(Properties props) throws Exception {
        Properties p = new Properties();
        p.setProperty("resource.loader", "class, file");
        p.setProperty("class.resource.loader.class",
            "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        p.setProperty("file.resource.loader.class",
            "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
        p.setProperty("file.resource.loader.path", ".");
        if (props != null) {
            p.putAll(props);
        }
        VelocityEngine engine = new VelocityEngine();
        engine.init(p);
        m_engine = engine;
        m_bVelInitDone = true;
    }

    /** Loads a properties file from the class path (a resource name such as "com/acme/velocity.properties"). */
    protected Properties loadProperties(String strResource) throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader != null ? loader.getResourceAsStream(strResource) : null;
        if (in == null) {
            in = CodeGen.class.getClassLoader().getResourceAsStream(strResource);
        }
        if (in == null) {
            throw new FileNotFoundException("Resource not found on the class path: " + strResource);
        }
        try (InputStream stream = in) {
            Properties props = new Properties();
            props.load(stream);
            return props;
        }
    }

    /** Puts a value into the template context under the given name. */
    protected void addToContext(String strName, Object value) {
        m_context.put(strName, value);
    }

    /** Empties the template context. */
    protected void cleanupContext() {
        m_context = new VelocityContext();
    }

    /**
     * Merges the template with the context into the Java source file of the
     * class: strDestDir/package/path/ClassName.java.
     *
     * @param strClassName fully qualified name of the generated class
     * @param strDestDir root directory of the generated sources
     * @param strTemplate template resource name
     * @return the path of the written file
     */
    protected String createJavaFile(String strClassName, String strDestDir, String strTemplate) {
        String pkg = CodeGenUtil.getPackageName(strClassName);
        File dir = new File(strDestDir == null ? "." : strDestDir);
        if (pkg.length() > 0) {
            dir = new File(dir, pkg.replace('.', File.separatorChar));
        }
        return merge(strTemplate, new File(dir, CodeGenUtil.getClassName(strClassName) + ".java"));
    }

    /**
     * Merges the template with the context into a file.
     *
     * @param strFileName name of the file, such as "package-info.java"
     * @param strDir directory the file is written in
     * @param strTemplate template resource name
     * @return the path of the written file
     */
    protected String createTextFile(String strFileName, String strDir, String strTemplate) {
        return merge(strTemplate, new File(strDir == null ? "." : strDir, strFileName));
    }

    private String merge(String strTemplate, File file) {
        if (!m_bVelInitDone) {
            throw new CoreRuntimeException(m_strGeneratorName + ": Velocity is not initialised; call init() first");
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new CoreRuntimeException(m_strGeneratorName + ": cannot create directory " + dir);
        }
        Object enc = m_engine.getProperty("output.encoding");
        String encoding = enc instanceof String && !((String) enc).isEmpty() ? (String) enc : "UTF-8";
        try {
            Template template = m_engine.getTemplate(strTemplate);
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file), encoding)) {
                template.merge(m_context, out);
            }
        } catch (Exception e) {
            throw new CoreRuntimeException(m_strGeneratorName + ": cannot generate " + file
                + " from template " + strTemplate + ": " + e, e);
        }
        return file.getPath();
    }
}
