/* Stand-in for the maker's library mellano.jf.workenv.repository (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.repository;

import mellano.acmarch.exceptions.ACMException;

/**
 * Creates repository toolkits.
 */
public interface IRepositoryToolkitFactory {

    /**
     * Creates a toolkit and reads the metadata files of the environment.
     *
     * @throws ACMException if a metadata file cannot be found or read.
     */
    IRepositoryToolkit createToolkit(RepositoryEnvironment environment) throws ACMException;
}
