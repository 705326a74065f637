/* Stand-in for the maker's library mellano.jf.workenv.templateengine (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.templateengine.impl;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.common.toolkit.impl.AbstractToolkitImpl;
import mellano.jf.workenv.templateengine.ITemplateEngineToolkit;
import mellano.tools.generators.templateEngine.TemplateEngine;
import mellano.tools.generators.templateEngine.TemplateEngineException;

/**
 * Template engine toolkit working on a {@link TemplateEngineToolkitContextImpl}: renders through the context's
 * template engine and writes UTF-8 files below the context's output directory.
 */
public class TemplateEngineToolkitImpl extends AbstractToolkitImpl implements ITemplateEngineToolkit {

    public TemplateEngineToolkitImpl(TemplateEngineToolkitContextImpl context) {
        super(context);
    }

    private TemplateEngineToolkitContextImpl context() {
        return (TemplateEngineToolkitContextImpl) getToolkitContext();
    }

    /**
     * @return the file <code>outputFile</code> names: itself if absolute, else below the output directory.
     */
    public File resolveOutputFile(String outputFile) {
        File file = new File(outputFile);
        return file.isAbsolute() ? file : new File(context().getOutputDir(), outputFile);
    }

    @Override
    public void generate(String templateName, Map<String, ?> data, String outputFile) throws TemplateEngineException {
        if (templateName == null || outputFile == null) {
            throw new TemplateEngineException("Template name and output file are required (template " + templateName
                    + ", output file " + outputFile + ")");
        }
        TemplateEngine engine = context().getTemplateEngine();
        StringWriter out = new StringWriter();
        engine.process(templateName, data, out);
        File file = resolveOutputFile(outputFile);
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                Files.createDirectories(dir.toPath());
            }
            Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new TemplateEngineException("Cannot write " + file + " from template " + templateName + ": " + e, e);
        }
    }

    @Override
    public String applyPattern(String pattern, Map<String, ?> data) throws ACMException {
        try {
            return context().getTemplateEngine().evaluate(pattern, data);
        } catch (TemplateEngineException e) {
            throw new ACMException(e.getMessage(), e);
        }
    }
}
