/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation.config;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.workenv.repository.IElementMetaData;

/**
 * A product type (artifact type): what to generate for one model entity, by templates and by code.
 */
public interface IProductType {

    String getName() throws ACMException;

    /** @return the display name, or the name if none is declared. */
    String getDisplayName() throws ACMException;

    /** @return the description, or <code>null</code>. */
    String getDescription() throws ACMException;

    /** @return the metadata of the product type itself: its name, display name and description. */
    IElementMetaData getMetaData() throws ACMException;

    /** @return the kind of model entity the product is generated for (e.g. "Interface", "Operation"), or <code>null</code>. */
    String getSourceEntityType() throws ACMException;

    /** @return true if the product is a skeleton, to be generated only on explicit request. */
    boolean getIsSkeleton() throws ACMException;

    /** @return the free key/value properties, or <code>null</code> if none are declared. */
    IProductTypeProperties getProductTypeProperties() throws ACMException;

    /** @return the product types this one depends on, or <code>null</code> if none are declared. */
    IDependencies getDependencies() throws ACMException;

    /** @return the templates rendered for the product, or <code>null</code> if none are declared. */
    IGenerationTemplates getGenerationTemplates() throws ACMException;

    /** @return the generator classes run for the product, or <code>null</code> if none are declared. */
    IGenerationCodes getGenerationCodes() throws ACMException;
}
