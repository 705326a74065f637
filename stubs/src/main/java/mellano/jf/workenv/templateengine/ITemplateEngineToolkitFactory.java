/* Stand-in for the maker's library mellano.jf.workenv.templateengine (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.templateengine;

import mellano.acmarch.exceptions.ACMException;

/**
 * Creates template engine toolkits.
 */
public interface ITemplateEngineToolkitFactory {

    /**
     * @param templateDir where templates are found: a directory of the file system, or else a class path
     *        resource folder ("com/x/templates"); "." is the current directory and the class path root
     * @param outputDir the directory relative output files are written to ("." = current directory)
     */
    ITemplateEngineToolkit createToolkit(String templateDir, String outputDir) throws ACMException;

    /**
     * @param anchorClass templates are class path resources in the package of this class
     * @param outputDir the directory relative output files are written to
     */
    ITemplateEngineToolkit createToolkit(Class<?> anchorClass, String outputDir) throws ACMException;
}
