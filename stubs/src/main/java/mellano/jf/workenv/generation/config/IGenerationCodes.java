/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation.config;

import mellano.acmarch.exceptions.ACMException;

/**
 * The generator classes (ICodeBasedGenerator implementations) run for a product type, in declaration order.
 */
public interface IGenerationCodes {

    int getGenerationCodeCount() throws ACMException;

    /** @return the fully qualified class name of the generator. */
    String getGenerationCode(int index) throws ACMException;
}
