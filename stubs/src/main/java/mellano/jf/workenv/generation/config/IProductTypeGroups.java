/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation.config;

import java.util.List;

import mellano.acmarch.exceptions.ACMException;

/**
 * An ordered list of product type groups.
 */
public interface IProductTypeGroups {

    int getProductTypeGroupCount() throws ACMException;

    IProductTypeGroup getProductTypeGroup(int index) throws ACMException;

    /** @return the groups in declaration order (a copy). */
    List<IProductTypeGroup> getProductTypeGroupList() throws ACMException;
}
