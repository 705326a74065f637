/* Stand-in for the maker's library mellano.jf.common (not the real product): written from how AIF calls it. */
package mellano.jf.common.environment;

/**
 * Creates environment toolkits.
 */
public interface IEnvironmentToolkitFactory {

    IEnvironmentToolkit createToolkit();
}
