/* Stand-in for the maker's library mellano.tools.generators.templateEngine (not the real product): written from how AIF calls it. */
package mellano.tools.generators.templateEngine;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.FileTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

/**
 * Template engine backed by FreeMarker 2.3. The FreeMarker {@link Configuration} is kept in the field
 * <code>engine</code>; AIF's ITemplateEngineToolkitFactoryInvocationHandler reads and replaces that field by
 * reflection to share one Configuration (and its template cache) between toolkits created with the same arguments,
 * so the field must keep this name and type and must be read at each use.
 * Templates are read and output is written as UTF-8; errors in templates are thrown, never written into the output.
 */
public class FreemarkerTemplateEngine implements TemplateEngine {

    /** Markers that start FreeMarker syntax: a text without any of them renders as itself. */
    private static final String[] s_markers = {"${", "#{", "<#", "</#", "<@", "</@", "[#", "[/#", "[@", "[/@", "[="};

    private Configuration engine;

    /**
     * Engine loading templates as class path resources relative to the package of <code>anchorClass</code>
     * (e.g. "X.ftl" next to the anchor class, "sub/Y.ftl" below it).
     */
    public FreemarkerTemplateEngine(Class<?> anchorClass) {
        if (anchorClass == null) {
            throw new IllegalArgumentException("anchor class is null");
        }
        engine = newConfiguration(new ClassTemplateLoader(anchorClass, ""));
    }

    /**
     * Engine loading templates from the directory <code>templateDir</code> if it exists in the file system,
     * otherwise (and for templates not found there) from the class path of <code>classLoader</code>, taking
     * <code>templateDir</code> as a resource path ("com/x/templates"; "." or "" is the class path root).
     *
     * @throws IOException if the directory cannot be read
     */
    public FreemarkerTemplateEngine(String templateDir, ClassLoader classLoader) throws IOException {
        String dir = templateDir == null ? "" : templateDir.trim();
        List<TemplateLoader> loaders = new ArrayList<>();
        File file = new File(dir.isEmpty() ? "." : dir);
        if (file.isDirectory()) {
            loaders.add(new FileTemplateLoader(file));
        }
        if (!file.isAbsolute()) {
            String path = dir.replace('\\', '/');
            while (path.startsWith("./")) {
                path = path.substring(2);
            }
            if (path.equals(".")) {
                path = "";
            }
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            ClassLoader loader = classLoader != null ? classLoader : FreemarkerTemplateEngine.class.getClassLoader();
            loaders.add(new ClassTemplateLoader(loader, path));
        }
        engine = newConfiguration(loaders.size() == 1 ? loaders.get(0)
                : new MultiTemplateLoader(loaders.toArray(new TemplateLoader[0])));
    }

    private static Configuration newConfiguration(TemplateLoader loader) {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_0);
        cfg.setTemplateLoader(loader);
        cfg.setDefaultEncoding("UTF-8");
        cfg.setOutputEncoding("UTF-8");
        cfg.setLocalizedLookup(false);
        cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        cfg.setLogTemplateExceptions(false);
        return cfg;
    }

    @Override
    public void process(String templateName, Object dataModel, Writer out) throws TemplateEngineException {
        Template template;
        try {
            template = engine.getTemplate(templateName);
        } catch (IOException e) {
            throw new TemplateEngineException("Cannot load template " + templateName + ": " + e.getMessage(), e);
        }
        try {
            template.process(dataModel, out);
        } catch (TemplateException | IOException e) {
            throw new TemplateEngineException("Cannot process template " + templateName + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String evaluate(String pattern, Object dataModel) throws TemplateEngineException {
        if (pattern == null || !hasMarkup(pattern)) {
            return pattern;
        }
        try {
            Template template = new Template("pattern", new StringReader(pattern), engine);
            StringWriter out = new StringWriter();
            template.process(dataModel, out);
            return out.toString();
        } catch (TemplateException | IOException e) {
            throw new TemplateEngineException("Cannot evaluate pattern \"" + pattern + "\": " + e.getMessage(), e);
        }
    }

    private static boolean hasMarkup(String text) {
        for (String marker : s_markers) {
            if (text.contains(marker)) {
                return true;
            }
        }
        return false;
    }
}
