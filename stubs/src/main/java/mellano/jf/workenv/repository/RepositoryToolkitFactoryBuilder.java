/* Stand-in for the maker's library mellano.jf.workenv.repository (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.repository;

import mellano.jf.workenv.repository.impl.RepositoryToolkitImpl;

/**
 * Gives access to the repository toolkit factory.
 */
public final class RepositoryToolkitFactoryBuilder {

    private static final IRepositoryToolkitFactory s_factory = RepositoryToolkitImpl::new;

    private RepositoryToolkitFactoryBuilder() {
    }

    public static IRepositoryToolkitFactory getFactory() {
        return s_factory;
    }
}
