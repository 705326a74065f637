/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation.config;

import mellano.acmarch.exceptions.ACMException;

/**
 * A dependency on another product type.
 */
public interface IProductTypeDependency {

    /** @return the name of the product type depended on. */
    String getProductType() throws ACMException;
}
