/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation.config;

import mellano.acmarch.exceptions.ACMException;

/**
 * An ordered list of product types.
 */
public interface IProductTypes {

    int getProductTypeCount() throws ACMException;

    IProductType getProductType(int index) throws ACMException;
}
