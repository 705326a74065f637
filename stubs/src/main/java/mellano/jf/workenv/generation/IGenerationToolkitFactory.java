/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.common.environment.IProperties;

/**
 * Creates generation toolkits.
 */
public interface IGenerationToolkitFactory {

    /**
     * Creates a toolkit and reads its generation configurations. Properties read:
     * <ul>
     * <li>mellano.jf.generation.configFiles (required): the configuration files separated by ';', each a file
     * path or else a class path resource</li>
     * <li>mellano.jf.generation.userClassPath: class path entries separated by ';' added for finding
     * configurations, templates and generator classes</li>
     * <li>mellano.jf.generation.outputDir: where output files are written (default: the current directory)</li>
     * <li>mellano.jf.generation.createDirectories: "false" to refuse writing into a directory that does not
     * exist (default true)</li>
     * </ul>
     *
     * @throws ACMException if a configuration cannot be found or read
     */
    IGenerationToolkit createToolkit(IProperties properties) throws ACMException;
}
