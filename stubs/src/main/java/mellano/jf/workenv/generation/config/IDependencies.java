/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation.config;

import mellano.acmarch.exceptions.ACMException;

/**
 * The product types a product type depends on, in declaration order.
 */
public interface IDependencies {

    int getProductTypeDependencyCount() throws ACMException;

    IProductTypeDependency getProductTypeDependency(int index) throws ACMException;
}
