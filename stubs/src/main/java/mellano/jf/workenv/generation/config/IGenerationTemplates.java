/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation.config;

import mellano.acmarch.exceptions.ACMException;

/**
 * The templates rendered for a product type, in declaration order.
 */
public interface IGenerationTemplates {

    int getGenerationTemplateCount() throws ACMException;

    IGenerationTemplate getGenerationTemplate(int index) throws ACMException;
}
