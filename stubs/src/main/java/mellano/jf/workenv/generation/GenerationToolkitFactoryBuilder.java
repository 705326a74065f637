/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.common.environment.IProperties;
import mellano.jf.workenv.generation.impl.GenerationToolkitImpl;

/**
 * Gives access to the generation toolkit factory.
 */
public final class GenerationToolkitFactoryBuilder {

    private static final IGenerationToolkitFactory s_factory = new IGenerationToolkitFactory() {
        @Override
        public IGenerationToolkit createToolkit(IProperties properties) throws ACMException {
            return new GenerationToolkitImpl(properties);
        }
    };

    private GenerationToolkitFactoryBuilder() {
    }

    public static IGenerationToolkitFactory getFactory() {
        return s_factory;
    }
}
