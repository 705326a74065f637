/* Stand-in for the maker's library mellano.jf.workenv.templateengine (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.templateengine.impl;

import mellano.jf.common.toolkit.IToolkitContext;
import mellano.tools.generators.templateEngine.TemplateEngine;

/**
 * The context of a template engine toolkit: its template engine and its output directory.
 */
public class TemplateEngineToolkitContextImpl implements IToolkitContext {

    private final TemplateEngine m_templateEngine;
    private final String m_outputDir;

    public TemplateEngineToolkitContextImpl(TemplateEngine templateEngine, String outputDir) {
        m_templateEngine = templateEngine;
        m_outputDir = outputDir == null || outputDir.isEmpty() ? "." : outputDir;
    }

    public TemplateEngine getTemplateEngine() {
        return m_templateEngine;
    }

    public String getOutputDir() {
        return m_outputDir;
    }
}
