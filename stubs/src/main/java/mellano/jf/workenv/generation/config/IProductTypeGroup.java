/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation.config;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.workenv.repository.IElementMetaData;

/**
 * A named group of product types (artifact types) and of sub groups.
 */
public interface IProductTypeGroup {

    String getName() throws ACMException;

    /** @return the display name, or the name if none is declared. */
    String getDisplayName() throws ACMException;

    /** @return the description, or <code>null</code>. */
    String getDescription() throws ACMException;

    /** @return the metadata of the group itself: its name, display name and description. */
    IElementMetaData getMetaData() throws ACMException;

    /** @return the product types of the group, or <code>null</code> if it declares none. */
    IProductTypes getProductTypes() throws ACMException;

    /** @return the sub groups, or <code>null</code> if the group declares none. */
    IProductTypeGroups getSubGroups() throws ACMException;
}
