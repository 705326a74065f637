/* Stand-in for the maker's library mellano.jf.common (not the real product): written from how AIF calls it. */
package mellano.jf.common.environment;

/**
 * The environment toolkit: creates the objects that describe the environment of the other toolkits.
 */
public interface IEnvironmentToolkit {

    /**
     * @return a new, empty property set.
     */
    IProperties createProperties();
}
