/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation.config;

import mellano.acmarch.exceptions.ACMException;

/**
 * The ordered key/value properties of a product type.
 */
public interface IProductTypeProperties {

    int getPropertyCount() throws ACMException;

    IProductTypeProperty getProperty(int index) throws ACMException;
}
