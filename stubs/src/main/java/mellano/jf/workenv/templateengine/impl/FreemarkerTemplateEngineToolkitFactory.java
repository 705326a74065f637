/* Stand-in for the maker's library mellano.jf.workenv.templateengine (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.templateengine.impl;

import java.io.IOException;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.workenv.templateengine.ITemplateEngineToolkit;
import mellano.jf.workenv.templateengine.ITemplateEngineToolkitFactory;
import mellano.tools.generators.templateEngine.FreemarkerTemplateEngine;

/**
 * Creates toolkits rendering with a new {@link FreemarkerTemplateEngine} each. Templates given by folder are
 * also looked up on the class path of the current thread's context class loader.
 * (The class implements ITemplateEngineToolkitFactory directly: AIF proxies factories by the interfaces their
 * class declares.)
 */
public class FreemarkerTemplateEngineToolkitFactory implements ITemplateEngineToolkitFactory {

    @Override
    public ITemplateEngineToolkit createToolkit(String templateDir, String outputDir) throws ACMException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = FreemarkerTemplateEngineToolkitFactory.class.getClassLoader();
        }
        try {
            FreemarkerTemplateEngine engine = new FreemarkerTemplateEngine(templateDir, loader);
            return new TemplateEngineToolkitImpl(new TemplateEngineToolkitContextImpl(engine, outputDir));
        } catch (IOException e) {
            throw new ACMException("Cannot use template folder " + templateDir + ": " + e.getMessage(), e);
        }
    }

    @Override
    public ITemplateEngineToolkit createToolkit(Class<?> anchorClass, String outputDir) throws ACMException {
        if (anchorClass == null) {
            throw new ACMException("No anchor class given for the templates");
        }
        FreemarkerTemplateEngine engine = new FreemarkerTemplateEngine(anchorClass);
        return new TemplateEngineToolkitImpl(new TemplateEngineToolkitContextImpl(engine, outputDir));
    }
}
