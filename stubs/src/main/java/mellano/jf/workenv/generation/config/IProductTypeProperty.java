/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation.config;

import mellano.acmarch.exceptions.ACMException;

/**
 * One key/value property of a product type.
 */
public interface IProductTypeProperty {

    String getKey() throws ACMException;

    /** @return the value; an empty string if none is given. */
    String getValue() throws ACMException;
}
