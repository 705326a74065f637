/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.workenv.generation.config.IProductType;

/**
 * A generator written in Java, named by class in a product type's GenerationCodes. The generation toolkit
 * creates a new instance (public no-argument constructor) for each product it generates.
 */
public interface ICodeBasedGenerator {

    /**
     * @param productType the product type generated
     * @param data the data of the IDataObject being generated (a Map&lt;String, Object&gt;)
     */
    void generate(IProductType productType, Object data) throws ACMException;
}
