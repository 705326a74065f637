/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation.config;

import mellano.acmarch.exceptions.ACMException;

/**
 * One generation configuration (one configuration file): the template engine provider and the product type groups.
 */
public interface IGenerationConfig {

    /** @return the name of the template engine provider the templates are rendered with (see TemplateEngineToolkitFactoryBuilder). */
    String getProvider() throws ACMException;

    /** @return the top level product type groups, or <code>null</code> if the configuration declares none. */
    IProductTypeGroups getProductTypeGroups() throws ACMException;
}
