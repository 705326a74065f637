/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation;

import java.util.Map;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.workenv.generation.config.IGenerationConfig;

/**
 * Generates products (artifacts) from data objects according to the generation configurations.
 */
public interface IGenerationToolkit {

    /** @return the configurations read, one per configuration file, in the order the files were given. */
    IGenerationConfig[] getConfigurations();

    /** @return a data object named <code>name</code> holding <code>data</code>. */
    IDataObject createDataObject(String name, Map<String, Object> data) throws ACMException;

    /**
     * Generates the product type <code>productTypeName</code> from <code>dataObject</code>: renders each of its
     * templates into its output file and runs each of its generator classes.
     *
     * @throws ACMException if the product type is unknown or a template or generator fails
     */
    void generate(IDataObject dataObject, String productTypeName) throws ACMException;
}
