/* Stand-in for the maker's library mellano.jf.workenv.templateengine (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.templateengine;

import java.util.Map;

import mellano.acmarch.exceptions.ACMException;
import mellano.tools.generators.templateEngine.TemplateEngineException;

/**
 * Renders templates into files below the toolkit's output directory, and evaluates template patterns.
 */
public interface ITemplateEngineToolkit {

    /**
     * Renders the template <code>templateName</code> with the data model <code>data</code> into
     * <code>outputFile</code> (relative to the toolkit's output directory unless absolute); missing directories
     * are created and an existing file is replaced. Nothing is written if the template fails.
     */
    void generate(String templateName, Map<String, ?> data, String outputFile) throws TemplateEngineException;

    /**
     * Evaluates <code>pattern</code> as a template text (e.g. "${interface.name}Bean") against <code>data</code>.
     *
     * @return the evaluated text; a text without template markup is returned unchanged, <code>null</code> as null.
     */
    String applyPattern(String pattern, Map<String, ?> data) throws ACMException;
}
