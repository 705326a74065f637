/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation.config;

import mellano.acmarch.exceptions.ACMException;

/**
 * A template rendered for a product type, and the file it is rendered into.
 */
public interface IGenerationTemplate {

    /** @return the template name, relative to the template root of the configuration. */
    String getTemplate() throws ACMException;

    /**
     * @return the output file name relative to the output directory; itself a template text evaluated with the
     *         same data as the template (e.g. "${interface.name}Bean.java").
     */
    String getOutputFile() throws ACMException;
}
