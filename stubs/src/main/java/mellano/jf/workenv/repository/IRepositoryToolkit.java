/* Stand-in for the maker's library mellano.jf.workenv.repository (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.repository;

import mellano.acmarch.exceptions.ACMException;

/**
 * Gives access to the user-fields metadata loaded from the metadata files of a {@link RepositoryEnvironment}.
 */
public interface IRepositoryToolkit {

    /**
     * @param name the name of the user-fields definition, e.g. "JAXWSInterfaceAttributes".
     * @return the definition, or <code>null</code> if no metadata file defines it.
     */
    IUserFieldsMetaData getUserFieldsMetaData(String name) throws ACMException;
}
