/* Stand-in for the maker's library mellano.tools.generators.templateEngine (not the real product): written from how AIF calls it. */
package mellano.tools.generators.templateEngine;

import java.io.Writer;

/**
 * A template engine: renders named templates, or a template text given inline, against a data model.
 */
public interface TemplateEngine {

    /**
     * Renders the template <code>templateName</code> (found by the engine's template loader)
     * with <code>dataModel</code> and writes the result to <code>out</code>.
     */
    void process(String templateName, Object dataModel, Writer out) throws TemplateEngineException;

    /**
     * Renders the template text <code>pattern</code> itself with <code>dataModel</code>.
     *
     * @return the rendered text; <code>null</code> for a <code>null</code> pattern.
     */
    String evaluate(String pattern, Object dataModel) throws TemplateEngineException;
}
